/*
 * Runs a multi-threaded TCP server. A constructor stores the port, the pool sizes and one way of
 * building client actions, then start() passes them to an MSGenServer with this object as its
 * MSIServer. runInicio opens the listening socket with a 10-second accept timeout. getRequest
 * returns each accepted Socket as the request for a worker. finaliza closes the socket and then
 * the MSGenServer. An accept timeout becomes a null request and a socket error becomes Closed, so
 * the close done by finaliza ends a blocked accept with Closed.
 */
package com.brivavia.ikernel;

import com.brivavia.ikernel.event.MSEventServer;
import com.brivavia.ikernel.internal.LogKernel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/** <P> MSGenSocketServer.

	<P> Clase para implementacion de servidor Socket con multiple threads

	<P> Cada request entregado a los workers es el Socket conectado

*/

public class MSGenSocketServer implements MSIServer {
	protected int puerto;
	protected int backlog=50;
	protected int threadsIniciales=1;
	protected int maxThreads=2;
	protected ServerSocket ss=null;
	/**
	 * Accept timeout in milliseconds, given to setSoTimeout in runInicio; no constructor changes
	 * it.
	 */
	protected int tiempoEspera=10000;
	protected MSGenServer servidor;
	/**
	 * Constructors set only one of objectAction, claseAction and factory; start checks them in the
	 * order claseAction, factory, objectAction.
	 */
	protected MSIClientAction objectAction;
	protected Class claseAction;
	protected MSIActionFactory factory;
	protected String nombreWorkers;
	protected MSEventServer es;
	/**
	 * Set by the first finaliza call so that later calls return at once.
	 */
	private boolean flgErrLlamada=false;

	public MSGenSocketServer(int puerto,Class clase) throws Exception {
		this(puerto,clase,2);
	}

	/**
	 * maxThreads defaults to threadsIniciales*1.5 truncated: 2 gives 3, and 3 gives 4.
	 */
	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales) throws Exception {
		this(puerto,clase,threadsIniciales,(int)(threadsIniciales*1.5));
	}

	/**
	 * backlog defaults to maxThreads, so maxThreads 4 allows 4 pending connections.
	 */
	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales,int maxThreads) throws Exception {
		this(puerto,clase,threadsIniciales,maxThreads,maxThreads);
	}

	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales,int maxThreads,int backlog) throws Exception {
		this(puerto,clase,threadsIniciales,maxThreads,backlog,null);
	}

	public MSGenSocketServer(int puerto,Class clase,int threadsIniciales,int maxThreads,int backlog,MSEventServer es) throws Exception {
		this(puerto,clase,threadsIniciales,maxThreads,backlog,"SocketWorker",es);
	}

	/**
	 * Ends by calling start, so a bad port or a missing action class throws out of the
	 * constructor.
	 */
	public MSGenSocketServer(int puerto, Class clase, int threadsIniciales, int maxThreads, int backlog, String nombreWorkers, MSEventServer es) throws Exception {
		this.puerto=puerto;
		this.claseAction=clase;
		this.threadsIniciales=threadsIniciales;
		this.maxThreads=maxThreads;
		this.backlog=backlog;
		this.nombreWorkers=nombreWorkers;
		this.es=es;
		this.start();
	}

	// constructores usando factories

	public MSGenSocketServer(int puerto, MSIActionFactory factory) throws Exception {
		this(puerto,factory,2);
	}

	public MSGenSocketServer(int puerto, MSIActionFactory factory, int threadsIniciales) throws Exception {
		this(puerto,factory,threadsIniciales,(int)(threadsIniciales*1.5));
	}

	public MSGenSocketServer(int puerto, MSIActionFactory factory, int threadsIniciales, int maxThreads) throws Exception {
		this(puerto,factory,threadsIniciales,maxThreads,maxThreads);
	}

	public MSGenSocketServer(int puerto, MSIActionFactory factory, int threadsIniciales, int maxThreads, int backlog) throws Exception {
		this(puerto,factory,threadsIniciales,maxThreads,backlog,null);
	}

	public MSGenSocketServer(int puerto, MSIActionFactory factory, int threadsIniciales, int maxThreads, int backlog, MSEventServer es) throws Exception {
		this(puerto,factory,threadsIniciales,maxThreads,backlog,"SocketWorker",es);
	}

	public MSGenSocketServer(int puerto, MSIActionFactory factory, int threadsIniciales, int maxThreads, int backlog, String nombreWorkers, MSEventServer es) throws Exception {
		this.puerto=puerto;
		this.factory=factory;
		this.threadsIniciales=threadsIniciales;
		this.maxThreads=maxThreads;
		this.backlog=backlog;
		this.nombreWorkers=nombreWorkers;
		this.es=es;
		this.start();
	}

	// constructor usando action
	public MSGenSocketServer(int puerto,MSIClientAction objectAction,int threadsIniciales,int maxThreads,int backlog, String nombreWorkers,MSEventServer es) throws Exception {
		// start passes only the class of objectAction to MSGenServer, not this instance.
		this.puerto=puerto;
		this.objectAction=objectAction;
		this.threadsIniciales=threadsIniciales;
		this.maxThreads=maxThreads;
		this.backlog=backlog;
		this.nombreWorkers=nombreWorkers;
		this.es=es;
		this.start();
	}

	protected void start() throws IllegalArgumentException,Exception {
		// Ports below 1 are rejected here; the ServerSocket itself is only created later, in
		// runInicio.
		if (puerto<1) throw new IllegalArgumentException("Argumento invalido puerto: "+puerto);
		// Exactly one branch runs; if none of the three sources is set, there is nothing to build
		// workers from, so it throws.
		if (claseAction!=null) servidor=new MSGenServer(threadsIniciales,maxThreads,claseAction,this,nombreWorkers,es);
		else
		if (factory!=null) servidor=new MSGenServer(threadsIniciales,maxThreads,this,factory,nombreWorkers,es);
		else
		if (objectAction!=null) servidor=new MSGenServer(threadsIniciales,maxThreads,objectAction.getClass(),this,nombreWorkers,es);
		else throw new IllegalArgumentException("Argumento invalido para clase action");
		servidor.start();
	}

	public void runInicio() throws Exception {
		// creo el socket server
		ss=new ServerSocket(this.puerto,this.backlog);
		LogKernel.traza("Iniciando servidor socket en el puerto: "+puerto,this,"runInicio",
			LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_SERVER);
		// A failure to set the timeout is only logged; accept then blocks with no limit, and
		// getRequest returns no null during idle periods.
		try {
			this.ss.setSoTimeout(this.tiempoEspera);
		} catch (SocketException e) {
			LogKernel.error(e,"Activando tiempo de timeout al server",this,"runInicio");
		}
	}

	public Object getRequest() throws Exception {
		try {
			// SocketTimeoutException extends InterruptedIOException, so the first catch turns each
			// 10-second idle wait into a null request; that catch must stay before the IOException
			// one.
			return ss.accept();
		} catch (InterruptedIOException iox) {
			return null;
		} catch (SocketException se) {
			// When finaliza closes ss, a blocked accept throws SocketException, which is passed on
			// here as the unchecked Closed.
			LogKernel.traza("Recibida Exception retorna un Closed en su lugar "+se.getMessage(),this,"getRequest",
				LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_WARNING);
			throw new Closed(se.getMessage());
		} catch (IOException ioe) {
			LogKernel.traza("Recibida Exception retorna un Closed en su lugar "+ioe.getMessage(),this,"getRequest",
				LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_WARNING);
			throw new Closed(ioe.getMessage());
		} catch (Exception e) {
			throw e;
		}
	}

	public int getPuerto(){
		return this.puerto;
	}

	public MSGenServer getServidor(){
		return this.servidor;
	}

	public void finaliza(Exception e){
		// Only the first call does the work; every later call returns at once, whatever it is
		// passed.
		if (flgErrLlamada) return;
		flgErrLlamada=true;
		// The log line is written only when an exception is passed, so finaliza(null) in main
		// closes without it.
		if (e!=null) LogKernel.traza("Llamado finaliza",this,"finaliza",
			LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_SERVER);
		try {
			if (ss!=null) ss.close();
		} catch (Exception e1){
			LogKernel.traza("Recibida Exception cerrando socket "+e1.getMessage(),this,"finaliza",
				LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_WARNING);
		}
		// Runs even if closing the socket failed, because that exception is caught above; start
		// sets servidor during construction.
		servidor.finaliza();
	}

	public static void main(String[] arg)
	{
		try
		{
			LogKernel.setNivelLog(LogKernel.LOG_MSGenSocketServer,65535);
			LogKernel.setTipoLog(LogKernel.LOG_MSGenSocketServer);
			LogKernel.setRuta("./kernel-");
			// Demo echo server on port 12000 with 2 initial threads, at most 10, a backlog of 50
			// and workers named Test-Server.
			MSGenSocketServer svr = new MSGenSocketServer(12000, new MSIActionFactory()
			{
				// Returns a new action on each call, so each action has its own socket, stream and
				// str fields.
				public MSIClientAction create() throws Exception
				{
					return new MSIClientAction()
					{
						Socket s;
						BufferedReader in;
						PrintStream out;
						String str;

						public void action(Object client)
						{
							try
							{
								s=(Socket)client;
								in = new BufferedReader(new InputStreamReader(s.getInputStream()));
								out = new PrintStream(s.getOutputStream());
								// Reads one line and answers with "hola " in front of it; a client
								// that sends "x" gets "hola x".
								str=in.readLine();
								LogKernel.log("recibido request "+str,this,"test",LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_SERVER);
								out.println("hola "+str);
								in=null;
								out=null;
								s.close();
								s=null;
							}
							catch (Exception ex)
							{
								LogKernel.error(ex,"error procesando "+str,this,"action");
								// el socket del cliente se cierra tambien si fallo
								try { ((Socket)client).close(); } catch (IOException e) { }
							}
						}

						public void starting(MSGenServer serv, MSGenServer.MSClient entorno)
						{
							LogKernel.log("starting",this,"test",LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_SERVER);
						}

						public void ending()
						{
							LogKernel.log("ending",this,"test",LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_SERVER);
						}

						public void ready()
						{
							LogKernel.log("ready",this,"test",LogKernel.LOG_MSGenSocketServer,LogKernel.LOG_MSGenSocketServer_SERVER);
						}
					};
				}
			},2,10,50,"Test-Server",null);

			// Blocks until a byte arrives on standard input, then shuts the server down.
			System.in.read();

			svr.finaliza(null);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
