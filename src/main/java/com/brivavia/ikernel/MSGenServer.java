package com.brivavia.ikernel;

import com.brivavia.ikernel.event.MSEventFinalizar;
import com.brivavia.ikernel.event.MSEventServer;
import com.brivavia.ikernel.event.MSINotificable;
import com.brivavia.ikernel.event.MSINotificador;
import com.brivavia.ikernel.event.MSMensaje;
import com.brivavia.ikernel.internal.LogKernel;

import java.io.InterruptedIOException;
import java.util.Calendar;

/**
 * Servidor generico de peticiones concurrente.
 * Cada vez que es invocado el server a traves de su metodo start o run invoca al metodo
 * <code>MSIServer.runInicio</code> y este metodo debe devolver inmediatamente su ejecucion,
 * acto seguido obtiene la instancia de un thread a traves de un pool interno.
 * El server invoca al metodo <code>MSIServer.getRequest</code> en el cual
 * se bloquea en espera por una nueva peticion, en el instante en que el metodo
 * <code>MSIServer.getRequest</code> devuelve un objeto, este se entrega al thread obtenido
 * del pool, el cual invoca al metodo <code>MSIClientAction.action</code> pasandole como
 * argumento dicho objeto, cuando <code>MSIClientAction.action</code> finaliza la ejecucion
 * el thread se devuelve al pool, y se vuelve al ciclo, invocando acto seguido el metodo
 * <code>MSIServer.getRequest</code>.
 * Cada instancia del servidor (de esta clase) tiene la particularidad de que tiene un 
 * metodo <code> finaliza() </code> el cual obliga a que todos los threads finalicen
 * su ejecucion advirtiendo tal evento a traves de las instancias de <code>MSIClientAction</code>.
 *
 * @see MSIClientAction
 */
public class MSGenServer extends Thread implements MSINotificador, MSINotificable {
    protected boolean cleaned = false;

    /**
     * interruptor para la finalizacion del trabajo del server.
     */
    protected volatile boolean running = true;

    /**
     * indica que crezca el pool
     */
    private volatile boolean flgCrecer = false;

    /**
     * pool de instancias de clienteEspecifico.
     */
    private MSCola listaThread;

    /**
     * clase encargada de la accion.
     */
    private Class action;

    /**
     * server.
     */
    private MSIServer server;

    /**
     * el servidor de eventos
     */
    private MSEventServer eventServer;

    /**
     * la factoria.
     */
    private MSIActionFactory factory;

    /**
     * cada thread se asocia a este grupo
     */
    private ThreadGroup grupo;

    /**
     * nueva prioridad de los threads de clienteEspecifico.
     */
    private int newPriority = Thread.NORM_PRIORITY;

    /**
     * numero de objetos requestprocesados.
     */
    private long cantidadRequest = 0;

    /**
     * numero de request nulos
     */
    private long cantidadNullRequest = 0;

    /**
     * tiempo minimo en procesar un objeto.
     */
    private long tiempoMinimoProcesamiento = Long.MAX_VALUE;

    /**
     * tiempo maximo en procesar un objeto.
     */
    private long tiempoMaximoProcesamiento = -1;

    /**
     * tiempo minimo en esperar por un request.
     */
    private long tiempoMinimoEspera = Long.MAX_VALUE;

    /**
     * tiempo maximo en esperar por un request.
     */
    private long tiempoMaximoEspera = -1;

    /**
     * cantidad de thread creados.
     */
    private volatile long cantidadThreadCreados = 0;

    /**
     *cantidadThreads activos
     */
    private volatile int cantidadThreadsActivos;

    /**
     * cuantos threads en ejecucion (orrespondientes a requests de clientes
     * que se estan ejecutando en el action y no de MSIServer.getRequest
     */
    private volatile int currentThreads = 0;

    /**
     * cantidad maxima de threads
     */
    private int maxRequest;

    /**
     * nombre de la poll de workers
     */
    private String nombreWorkers;

    /**
     * tiempo hasta agotamiento de un thread que espera.
     */
    private int TIMEOUT = 120000;

    /**
     * hilos minimos
     */
    private int hilosMinimos;

    /**
     * hilos maximos
     */
    private int hilosMaximos;

    /**
     * Constructor.
     * @param action Clase con la accion a realizar
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     */
    public MSGenServer(Class action, MSIServer server) throws Exception {
        // Defaults to 5 initial workers and a maximum of 0, a fixed pool that never grows.
        this(5, 0, action, server);
    }

    /**
     * Constructor.
     * @param action Clase con la accion a realizar
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     * @param eventServer el objeto especializado en recibir y emitir eventos de estado.
     */
    public MSGenServer(Class action, MSIServer server, MSEventServer eventServer) throws Exception {
        this(5, 0, action, server, eventServer);
    }

    /**
     * Constructor.
     * @param requestProm es la cantidad inicial de threads que se crearam
     * @param action Clase con la accion a realizar
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     */
    public MSGenServer(int requestProm, Class action, MSIServer server) throws Exception {
        this(requestProm, 0, action, server);
    }

    /**
     * Constructor.
     * @param requestProm es la cantidad inicial de threads que se crearam
     * @param action Clase con la accion a realizar
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     * @param eventServer el objeto especializado en recibir y emitir eventos de estado.
     */
    public MSGenServer(int requestProm, Class action, MSIServer server, MSEventServer eventServer) throws Exception {
        this(requestProm, 0, action, server, eventServer);
    }

    /**
     * Constructor.
     * @param requestProm es la cantidad inicial de threads que se crearam
     * @param MaxRequest es la cantidad maxima de threads activos
     * @param action Clase con la accion a realizar
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     */
    public MSGenServer(int requestProm, int MaxRequest, Class action,
        MSIServer server) throws Exception {
        this(requestProm, MaxRequest, action, server, "Worker");
    }

    /**
     * Constructor.
     * @param requestProm es la cantidad inicial de threads que se crearam
     * @param MaxRequest es la cantidad maxima de threads activos
     * @param action Clase con la accion a realizar
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     * @param eventServer el objeto especializado en recibir y emitir eventos de estado.
     */
    public MSGenServer(int requestProm, int MaxRequest, Class action,
        MSIServer server, MSEventServer eventServer) throws Exception {
        this(requestProm, MaxRequest, action, server, "Worker", eventServer);
    }

    /**
     * Constructor.
     * @param requestProm es la cantidad inicial de threads que se crearam
     * @param MaxRequest es la cantidad maxima de threads activos
     * @param action Clase con la accion a realizar
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     * @param nombreWorkers para el nombre de los threads en el pool
     */
    public MSGenServer(int requestProm, int MaxRequest, Class action,
        MSIServer server, String nombreWorkers) throws Exception {
        this(requestProm, MaxRequest, action, server, nombreWorkers, null);
    }

    /**
     * Constructor.
     * @param requestProm es la cantidad inicial de threads que se crearan
     * @param MaxRequest es la cantidad maxima de threads activos
     * @param factory la factoria.
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     * @param nombreWorkers para el nombre de los threads en el pool
     * @param eventServer el objeto especializado en recibir y emitir eventos de estado.
     */
    public MSGenServer(int requestProm, int MaxRequest, MSIServer server,
        MSIActionFactory factory, String nombreWorkers,
        MSEventServer eventServer) throws Exception {
        this.factory = factory;
        this.server = server;
        this.eventServer = eventServer;
        this.nombreWorkers = nombreWorkers;
        hilosMinimos = requestProm;
        hilosMaximos = MaxRequest;
        // Daemon status must be set before start(). Workers created from this thread inherit it,
        // so an active pool does not keep the JVM alive.
        setDaemon(true);
    }

    /**
     * Constructor.
     * @param requestProm es la cantidad inicial de threads que se crearan
     * @param MaxRequest es la cantidad maxima de threads activos
     * @param action Clase con la accion a realizar
     * @param server el objeto especializado MSIServer que se encarga de obtener requests.
     * @param nombreWorkers para el nombre de los threads en el pool
     */
    public MSGenServer(int requestProm, int MaxRequest, Class action,
        MSIServer server, String nombreWorkers, MSEventServer eventServer)
        throws Exception {
        this.action = action;
        this.server = server;
        this.eventServer = eventServer;
        this.nombreWorkers = nombreWorkers;
        hilosMinimos = requestProm;
        hilosMaximos = MaxRequest;
        setDaemon(true);
    }

    //*************************************************************************
    // El incializar de la clase
    //*************************************************************************

    /**
     * Metodo inicial:
     *  Crea los threads de usuario y los encola.
     */
    private void starter(int requestProm, int MaxRequest) throws Exception {
        try {
            LogKernel.traza("creando instancia, size inicial=" + requestProm +
                " max size=" + MaxRequest + " class action=" +
                ((action == null) ? "null" : action.getName()) +
                " class factory=" +
                ((factory == null) ? "null" : factory.getClass().getName()) +
                " server=" + server.getClass().getName() +
                " nombre workers=" + nombreWorkers + " event server=" +
                ((eventServer == null) ? "null"
                                       : eventServer.getClass().getName()),
                this, "starter", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
            // grupo must exist before any MSClient is created, since each one joins it.
            grupo = new ThreadGroup("ThreadPool-" + nombreWorkers);

            if (eventServer != null) {
                eventServer.addNotificable(this);
            }

            maxRequest = MaxRequest;

            // instanciamos la cola de clientes
            if (MaxRequest < 1) {
                listaThread = new MSCola(requestProm, TIMEOUT, true);
            } else {
                listaThread = new MSCola(MaxRequest, TIMEOUT, false);
            }

            // Creamos las instancias de MSClient y las agregamos a la lista.
            LogKernel.traza("creando " + requestProm + " instancias de ejecucion",
                this, "starter", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);

            MSClient c = null;

            // Runs requestProm times, counting down to 0. A zero or negative value creates no
            // initial workers.
            for (int i = requestProm; --i >= 0;) {
                LogKernel.traza("creando instancia de MSClient", this, "starter",
                    LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);

                try {
                    c = new MSClient(this, false,
                            nombreWorkers + "-" + cantidadThreadCreados);
                    Thread.yield();
                    c.setPriority(newPriority);
                    c.start();
                } catch (Exception ex) {
                    LogKernel.error(ex,
                        "Iniciando MSClient " + nombreWorkers + "-" +
                        cantidadThreadCreados, this, "starter");
                }
            }

            LogKernel.traza("invocando metodo runInicio", this, "starter",
                LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
            // The main loop only starts after runInicio returns, and by then the initial workers
            // are already queued.
            server.runInicio();
        } catch (Exception e) {
            LogKernel.error(e, "Iniciando el server", this, "starter");
            // Rethrowing sends the failure to run's catch, and the finally block there calls
            // finaliza.
            throw e;
        }
    }

    /**
     * Cambio de crecimiento.
     * @param valor true crece,false no crece
     */
    public synchronized void setCrecer(boolean valor) {
        flgCrecer = valor;
    }

    /**
     * Prioridad de los threads de clienteEspecifico.
     * @param newPriority nueva prioridad
     */
    public void setThreadPriority(int newPriority) {
        // The new priority also applies to workers created later. A value outside
        // Thread.MIN_PRIORITY..MAX_PRIORITY makes setPriority throw IllegalArgumentException here
        // and at each later creation.
        this.newPriority = newPriority;

        if (grupo != null) {
            // Oversized by half because enumerate drops threads that do not fit; for example, 8
            // active gives an array of 12.
            MSClient[] c = new MSClient[(int) (grupo.activeCount() * 1.5)];
            int cuantos = grupo.enumerate(c);

            for (int i = 0; i < cuantos; i++) {
                LogKernel.traza("cambiando prioridad a " + c[i], this,
                    "setThreadPriority", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
                c[i].setPriority(newPriority);
            }
        }
    }

    /**
     * This is used for queue waits, worker waits and retry sleeps. 0 makes workers wait without
     * limit, and a negative value makes their wait throw.
     */
    public void setTimeOut(int t) {
        TIMEOUT = t;
    }

    public int getTimeOut() {
        return TIMEOUT;
    }

    //*************************************************************************
    // Descripcion:
    //       Inicializa el thread con el run principal del thread.
    //*************************************************************************
    public void run() {
        MSClient client = null;
        Object obj = null;
        // The server thread is named from the worker pool name, for example SVR-Worker.
        setName("SVR-" + nombreWorkers);

        try {
            // Creamos las instancias de MSClient y las agregamos a la lista.
            starter(hilosMinimos, hilosMaximos);

            //**********************************************************
            // Ciclo principal:
            //   Obtiene la instancia de MSClient, invoca al metodo
            //   getRequest() del MSIServer que retorna el request, luego a
            //   traves de la instancia de MSClient es invocado el metodo
            //   action() del MSIClientAction.
            //**********************************************************
            while (running) {
                long t1 = System.currentTimeMillis();
                // Cleared so the inner loop takes a fresh free worker on every request.
                client = null;

                while ((client == null) && running) {
                    try {
                        LogKernel.traza("procediendo a obtener instancia de la lista",
                            this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);

                        if (listaThread.isEmpty()) {
                            LogKernel.traza("no hay thread disponible", this,
                                "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                            LogKernel.traza("threads activos=" +
                                cantidadThreadsActivos + " maxThreads=" +
                                hilosMaximos, this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);

                            // A new worker is created only when none is free and fewer than
                            // hilosMaximos are alive. With the default maximum of 0 this never
                            // happens, so the pool stays at its initial size. For example, min 5
                            // and max 0 gives exactly 5 workers.
                            if (cantidadThreadsActivos < hilosMaximos) {
                                try {
                                    // Below hilosMinimos the replacement is permanent. Between the
                                    // minimum and the maximum it is temporal and exits after about
                                    // a minute without work. For example, with min 2 and max 6,
                                    // workers 3 to 6 are temporal.
                                    if (cantidadThreadsActivos < hilosMinimos) {
                                        LogKernel.traza(
                                            "creando MSClient thread NO temporal",
                                            this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                                        // The new client has already queued itself in its
                                        // constructor. This reference is overwritten by removeItem
                                        // below, so the server takes whichever free client the
                                        // queue yields.
                                        client = new MSClient(this, false,
                                                nombreWorkers + "-" +
                                                cantidadThreadCreados);
                                        Thread.yield();
                                        client.setPriority(newPriority);
                                        client.start();
                                    } else { // thread temporal
                                        LogKernel.traza(
                                            "creando MSClient thread temporal",
                                            this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                                        client = new MSClient(this, true,
                                                nombreWorkers + "-" +
                                                cantidadThreadCreados + "-" +
                                                "Adicional");
                                        Thread.yield();
                                        client.setPriority(newPriority);
                                        client.start();
                                    }
                                } catch (Exception ex) {
                                    LogKernel.error(ex,
                                        "Iniciando MSClient " + nombreWorkers +
                                        "-" + cantidadThreadCreados, this, "run");
                                    Thread.yield();
                                    LogKernel.traza("Esperando " +
                                        ((TIMEOUT > 0) ? TIMEOUT : 2000) +
                                        " para intentar de nuevo", this, "run",
                                        LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                                    // Retry waits TIMEOUT ms, or 2000 ms when TIMEOUT is 0 or
                                    // less. With the default 120000 that is two minutes.
                                    sleep((TIMEOUT > 0) ? TIMEOUT : 2000);
                                    continue;
                                }
                            } else {
                                LogKernel.traza("alcanzado limite de threads",
                                    this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                            }
                        } else {
                            LogKernel.traza("hay thread disponible", this, "run",
                                LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                        }

                        LogKernel.traza("Esperando por un objeto MSCLient timeout=" +
                            TIMEOUT, this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                        // Blocks up to TIMEOUT for a free worker; a TimeOut just repeats the inner
                        // loop.
                        client = (MSClient) listaThread.removeItem(TIMEOUT);

                        // A worker that already retired or was told to finish is dropped, never
                        // used or queued again.
                        if (!client.reserva(true)) {
                            client = null;
                        }
                    } catch (TimeOut ex1) {
                        LogKernel.traza(
                            "Timeout esperando por MSClient disponible", this,
                            "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                        continue;
                    } catch (InterruptedException ex2) {
                        continue;
                    } catch (Closed ex3) {
                        LogKernel.traza("Cola de requests ha sido cerrada", this,
                            "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                        LogKernel.log("Cola de requests ha sido cerrada", this,
                            "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                        LogKernel.error(ex3, "Esperando por objeto MSClient",
                            this, "run");
                        // A closed queue means the pool is gone, so the server stops too rather
                        // than loop without workers.
                        running = false;

                        break;
                    }
                }

                // si el servidor esta cerrando la lista entonces algo fallo
                // debemos cerrar el servidor tambien, sino "grupo" puede ser
                // null.
                t1 = System.currentTimeMillis() - t1;

                // Returning here still runs the finally block, so finaliza is always called when
                // the loop stops, including after a Closed queue.
                if (!this.running) {
                    return;
                }

                // Wait statistics cover only the time spent obtaining a free worker, not the time
                // in getRequest. The initial extremes make the first sample, say 30 ms, set both
                // min and max to 30.
                tiempoMinimoEspera = tiempoMinimoEspera > t1
                    ? t1 : tiempoMinimoEspera;
                tiempoMaximoEspera = tiempoMaximoEspera > t1
                    ? tiempoMaximoEspera : t1;

                try {
                    LogKernel.traza("Thread disponible [" + client + "]", this,
                        "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);

                    if (running) {
                        LogKernel.traza("esperando por request en el servidor",
                            this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                        obj = server.getRequest();

                        // A null request gives the reserved worker back, unless it was told to
                        // finish, in which case it is interrupted instead.
                        if (obj == null) {
                            cantidadNullRequest++;
                            LogKernel.traza(
                                "objeto recibido es null continua en while...",
                                this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);

                            if (client.isFinalizar()) {
                                LogKernel.traza("client finalizando, interrumpimos",
                                    this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                                client.interrupt();
                            } else {
                                LogKernel.traza("client agegado de nuevo a la lista",
                                    this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                                client.reserva(false);
                                listaThread.addItem(client, TIMEOUT);
                            }

                            client = null;

                            continue;
                        }

                        LogKernel.traza("Recibido request " + obj +
                            ", procediendo a ejecutar", this, "run",
                            LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                        cantidadRequest++;
                        // execute throws a plain Exception if this client still holds an object.
                        // No inner catch handles that type, so it ends the main loop and the
                        // finally block shuts the server down.
                        client.execute(obj);
                        LogKernel.traza("colocado el request " + obj +
                            " en thread " + client + " para su ejecucion", this,
                            "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                        client = null;
                    }
                } catch (TimeOut e1) {
                    LogKernel.traza(
                        "Time out, continuamos en ciclo principal con client " +
                        client, this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);

                    if (client != null) {
                        if (client.isFinalizar()) {
                            LogKernel.traza("client finalizando, interrumpimos",
                                this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                            client.interrupt();
                        } else {
                            LogKernel.traza("agegado de nuevo a la lista client " + client,
                                this, "run",
                                LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
                            client.reserva(false);
                            listaThread.addItem(client, TIMEOUT);
                        }

                        client = null;
                    }

                    continue;
                } catch (InterruptedIOException e2) {
                    LogKernel.traza("recibida IOInterrupt", this, "run",
                        LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);

                    break;
                } catch (InterruptedException e3) {
                    LogKernel.traza("recibido InterruptedException", this, "run",
                        LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);

                    break;
                } catch (Closed e4) {
                    LogKernel.traza("recibido Closed", this, "run",
                        LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);

                    break;
                }
            }
        } catch (Exception e) {
            LogKernel.error(e, "en while, fin del servicio", this, "run");
        } finally {
            LogKernel.traza("finalizando (finally)...", this, "run",
                LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_REQUEST);
            finaliza();
            LogKernel.traza("finalizado", this, "run", LogKernel.LOG_MSGenServer,
                LogKernel.LOG_MSGenServer_REQUEST);
        }
    }

    public synchronized long getcantidadThreadCreados() {
        return cantidadThreadCreados;
    }

    public synchronized int getCurrentFreeThreads() {
        return listaThread.getCountObjects();
    }

    public synchronized int getCurrentThreads() {
        return currentThreads;
    }

    public synchronized long getCantidadRequest() {
        return cantidadRequest;
    }

    public synchronized long getCantidadNullRequest() {
        return cantidadNullRequest;
    }

    public synchronized long getTiempoMinimoEspera() {
        return tiempoMinimoEspera;
    }

    public synchronized long getTiempoMaximoEspera() {
        return tiempoMaximoEspera;
    }

    public synchronized int getCountThreads() {
        return cantidadThreadsActivos;
    }

    public synchronized long getTiempoMinimoProcesamiento() {
        return tiempoMinimoProcesamiento;
    }

    public synchronized long getTiempoMaximoProcesamiento() {
        return tiempoMaximoProcesamiento;
    }

    /**
     * indica si el service esta activo
     * @return boolean running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * interface MSINotificador
     * nombreNotificador implementacion de la interface.
     * @return String nombre del notificador.
     */
    public String nombreNotificador() {
        return "MSGenServer";
    }

    /**
     * recibe un mensaje de notificacion.
     * @param msj el mensaje a ser procesado.
     */
    public void recibeNotificacion(MSMensaje msj) {
    }

    /**
     * Finalizacion del trabajo.
     */
    public void finaliza() {
        try {
            if (cleaned) {
                LogKernel.traza("Server ya finalizado, retorna", this,
                    "finaliza", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);

                return;
            }

            // Clearing running first makes workers leave their loops instead of returning to the
            // queue. Marking cleaned makes later calls return early.
            synchronized (this) {
                running = false;
                cleaned = true;
            }

            LogKernel.traza("Finalizando...", this, "finaliza", LogKernel.LOG_MSGenServer,
                LogKernel.LOG_MSGenServer_SERVER);

            LogKernel.traza("llamado a finaliza del servidor especializado",
                this, "finaliza", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
            // The specialized server is told to stop before the queue is closed and the workers
            // are woken.
            server.finaliza(null);

            // Cerramos el pool de threads
            LogKernel.traza("cerrando pool...", this, "finaliza",
                LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
            // Closing the queue makes a removeItem blocked in run end with Closed, which stops the
            // main loop.
            listaThread.close();

            // el siguiente codigo es para evitar que ciertos threads queden
            // esperando por conexiones asociadas.
            if (grupo != null) {
                // enumerate silently drops threads that do not fit, so the array is oversized to
                // catch workers created meanwhile. It stores into an MSClient array, so any other
                // kind of thread in grupo makes it throw ArrayStoreException.
                MSClient[] c = new MSClient[grupo.activeCount() * 2];
                int cuantos = grupo.enumerate(c);

                for (int i = 0; i < cuantos; i++) {
                    LogKernel.traza("llamando a finaliza de objeto " + c[i], this,
                        "finaliza", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
                    c[i].finaliza();
                    Thread.yield();

                    int x = 0;

                    try {
                        // Each worker is checked up to 5 times, 500 ms apart, so the wait is at
                        // most 2.5 s per worker. With 10 workers that is up to 25 s.
                        for (; x < 5; x++) {
                            LogKernel.traza(
                                "verificando limpieza de objeto " + c[i], this,
                                "finaliza", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);

                            if (c[i].isCleaned()) {
                                LogKernel.traza("objeto " + c[i] +
                                    " is cleaned", this, "finaliza",
                                    LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);

                                break;
                            } else {
                                LogKernel.traza(
                                    "esperando por clean up de " + c[i], this,
                                    "finaliza", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
                                sleep(500);
                            }
                        }

                        // Interrupt is sent whether or not the worker finished cleaning, to break
                        // any blocking call still inside its action.
                        c[i].interrupt();
                    } catch (Exception ex) {
                        LogKernel.traza("ocurrio error en limpieza " +
                            ex.getMessage(), this, "finaliza", LogKernel.LOG_MSGenServer,
                            LogKernel.LOG_MSGenServer_SERVER);
                    }
                }
            }

            // Finalizamos el evento eventServer
            if (eventServer != null) {
                LogKernel.traza("enviando mensaje", this, "finaliza",
                    LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
                // The end event is sent only after the workers have been told to stop.
                eventServer.sendMensaje(new MSEventFinalizar(this, "Finalizando"));
            }
        } catch (Exception e) {
            LogKernel.error(e, "finalizando", this, "finaliza");
        }

        LogKernel.traza("saliendo de finaliza", this, "finaliza",
            LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
    }

    /**
     * The JVM ignores exceptions thrown from finalize, so this only stops finalization of an
     * object whose finaliza never ran.
     */
    public void finalize() throws RuntimeException, Throwable {
        if (!cleaned) {
            throw new RuntimeException(getClass().getName() +
                ": no hay sido limpiado adecuadamente!");
        }

        super.finalize();
    }

    //*****************************************************************************
    // Descripcion:
    //     Metodo para el test del server.
    //*****************************************************************************
    public static void main(String[] arg) {
        try {
            LogKernel.setNivelLog(LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
            LogKernel.setTipoLog(LogKernel.LOG_MSGenServer);
            LogKernel.setRuta("./kernel-");
            // The test uses the factory constructor with 10 initial and 10 maximum workers.
            // getRequest always returns a value, so the loop never blocks.
            MSGenServer server = new MSGenServer(10, 10,
                    new MSIServer() {
                    int cuenta;

                    public void runInicio() {
                        LogKernel.log("inicio", this, "test", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
                    }

                    public Object getRequest() {
                        return "TEST";
                    }

                    public void finaliza(Exception e) {
                        LogKernel.log("finaliza", this, "test", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
                    }
                }, new MSIActionFactory() {
                    public MSIClientAction create() {
                        return new MSIClientAction() {
                                public void action(Object client) {
                                }

                                public void starting(MSGenServer serv, MSClient entorno) {
                                    LogKernel.log("starting", this, "test", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
                                }

                                public void ending() {
                                    LogKernel.log("ending", this, "test", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_SERVER);
                                }

                                public void ready() {
                                    LogKernel.log("ready", this, "test", 64, 2);
                                }
                            };
                    }
                }, "testWorker-", null);
            server.start();

            try {
                // The test runs for 60 s before shutting down and printing the statistics.
                sleep(60000);
            } catch (Exception ex) {
            }

            server.finaliza();

            LogKernel.log("\n cantidadNullRequest " +
                server.getCantidadNullRequest() + "\n cantidadRequest " +
                server.getCantidadRequest() + "\n cantidadThreadCreados " +
                server.getcantidadThreadCreados() + "\n getCountThreads " +
                server.getCountThreads() + "\n getCurrentFreeThreads " +
                server.getCurrentFreeThreads() + "\n getTiempoMaximoEspera " +
                server.getTiempoMaximoEspera() + "\n getTiempoMinimoEspera " +
                server.getTiempoMinimoEspera() +
                "\n getTiempoMaximoProcesamiento " +
                server.getTiempoMaximoProcesamiento() +
                "\n getTiempoMinimoProcesamiento " +
                server.getTiempoMinimoProcesamiento() + "\n getCurrentThreads " +
                server.getCurrentThreads(), new Object(), "test", LogKernel.LOG_MSGenServer,
                LogKernel.LOG_MSGenServer_SERVER);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * clase donde se realiza la accion.
     * Invoca al metodo action del MSIClientAction pasandosele
     * un objeto especificado en un evento.
     * @see MSIClientAction
     */
    public static class MSClient extends Thread {
        /**
         * interfaz de accion.
         */
        MSIClientAction clt_action;

        /**
         * indicador de temporal.
         */
        boolean blMSClient_temporal;
        private boolean cleaned;

        /**
         * finalizacion del thread.
         */
        private boolean __ejecutar;

        /**
         * objeto a ejecutar.
         */
        Object obj;

        /**
         * objeto candado.
         */
        Object lock;

        /**
         * instante en milisegundos en que expira el thread temporal.
         */
        private long tiempoCambio;

        /**
         * el server tiene el thread mientras espera en getRequest: no se retira.
         */
        private boolean reservado;

        /**
         * para poder usar las variables del server.
         */
        private final MSGenServer gen;

        /**
         * Constructor:
         * Crea el thread con el run().
         * @param tempo thread temporal para eviar lo que crecer el pool para
         * siempre.
         * @param nombre indica el nombre del cliente.
         */
        public MSClient(MSGenServer gen, boolean tempo, String nombre)
            throws Exception {
            // The pool's ThreadGroup must already exist, so an MSClient can only be built after
            // starter has created grupo. Every worker joins that group, and that is how
            // setThreadPriority and finaliza find them.
            super(gen.grupo, nombre);
            this.gen = gen;
            blMSClient_temporal = false;
            cleaned = false;
            __ejecutar = true;
            lock = new Object();
            tiempoCambio = -1;

            LogKernel.traza("creando instancia de MSClient", this,
                "constructor", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
            blMSClient_temporal = tempo;

            // A factory takes precedence over an action class. The class path needs a public
            // no-argument constructor and must produce an MSIClientAction.
            if (gen.factory != null) {
                LogKernel.traza(
                    "creando instancia de MSIClientAction mediante factory",
                    this, "constructor", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                clt_action = gen.factory.create();
            } else {
                LogKernel.traza("creando instancia de MSIClientAction", this,
                    "constructor", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                clt_action = (MSIClientAction) gen.action.newInstance();
            }

            // Inicializamos la clase de comportamiento.
            synchronized (gen) {
                // Counters are raised under the server's monitor only after the action object was
                // created. A failing factory or newInstance leaves them unchanged.
                gen.cantidadThreadCreados++;
                gen.cantidadThreadsActivos++;
            }

            clt_action.starting(gen, this);

            if (blMSClient_temporal) {
                setCambio();
            }

            // The client queues itself here, before start() is called. The server can hand it a
            // request before its run loop begins. That works because run checks obj before
            // waiting, so an object set by execute beforehand is still processed.
            gen.listaThread.addItem(this, gen.TIMEOUT);
        }

        /**
         * Run principal:
         * La clase espera en un wait a que le sea asignado un objeto
         * a traves de execute.
         * Cuando obtiene el objeto invoca al metodo action de la interfaz
         * definida en MSIClientAction pasandose el objeto.
         * @see MSIClientAction
         */
        public void run() {
            try {
                clt_action.ready();

                long t1;

                while (gen.running && __ejecutar) {
                    synchronized (lock) {
                        while ((obj == null) && gen.running && __ejecutar) {
                            LogKernel.traza("procediendo a esperar por request " +
                                gen.TIMEOUT + " miliseg", this, "run",
                                LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                            // A TIMEOUT of 0 makes this wait without limit, and a negative value
                            // makes Object.wait throw IllegalArgumentException.
                            lock.wait(gen.TIMEOUT);

                            // Expiry is checked only when wait returns, so a temporal worker can
                            // outlive its deadline by up to one TIMEOUT. With a one-minute
                            // deadline and TIMEOUT 120000, it may exit as late as about three
                            // minutes after its last job.
                            if ((obj == null) && blMSClient_temporal && !reservado &&
                                    (System.currentTimeMillis() >= tiempoCambio)) {
                                // salimos para reducir el tamano del pool
                                LogKernel.traza("thread temporal finalizando******",
                                    this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                                // Decided under lock, so the server sees it in reserva.
                                finalizar();
                                throw new EndThread();
                            }
                        }
                    }

                    // revisamos si esta finalizando o finalizando.
                    if (!gen.running || !__ejecutar) {
                        LogKernel.traza("finalizada la ejecucion del thread por running=falso o no ejecutar",
                            this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);

                        break;
                    }

                    LogKernel.traza("procediendo a ejecutar accion sobre el request recibido",
                        this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);

                    // currentThreads counts only workers inside action, not the one reserved while
                    // the server waits in getRequest.
                    synchronized (gen) {
                        gen.currentThreads++;
                    }

                    t1 = System.currentTimeMillis();

                    try {
                        // Ejecutamos la accion.
                        clt_action.action(obj);
                    } catch (Exception exTmp) {
                        // The in-action counter is restored before rethrowing. The exception then
                        // ends this worker's run loop.
                        synchronized (gen) {
                            gen.currentThreads--;
                        }

                        throw exTmp;
                    }

                    t1 = System.currentTimeMillis() - t1;

                    // Despues de atendida la invocacion
                    // quitamos el objeto, indicando que ya esta disponible
                    // para recibir nuevamente otro evento para la accion.
                    synchronized (lock) {
                        obj = null;
                        lock.notifyAll();
                    }

                    LogKernel.traza("finalizada la ejecucion del action", this,
                        "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);

                    synchronized (gen) {
                        gen.currentThreads--;
                        gen.tiempoMinimoProcesamiento = (gen.tiempoMinimoProcesamiento > t1)
                            ? t1 : gen.tiempoMinimoProcesamiento;
                        gen.tiempoMaximoProcesamiento = (gen.tiempoMaximoProcesamiento > t1)
                            ? gen.tiempoMaximoProcesamiento : t1;
                    }

                    // antes de agregar el objeto nuevamente a la lista
                    // de libres debe revisarse que el server no este
                    // finalizando o el thread ya haya recibidio finalizacion.
                    if (gen.running && __ejecutar) {
                        if (blMSClient_temporal) {
                            setCambio();
                        }

                        LogKernel.traza("devolviendo thread a la lista de libres",
                            this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                        gen.listaThread.addItem(this, gen.TIMEOUT);
                    } else {
                        LogKernel.traza("server o thread finalizado no agrega a la lista de threads",
                            this, "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                    }
                }

                LogKernel.traza("saliendo del ciclo", this, "run",
                    LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
            } catch (EndThread et) {
                LogKernel.traza(
                    "finalizada la ejecucion del action por EndThread", this,
                    "run", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
            } catch (Exception e) {
                LogKernel.error(e, "en run", this, "run");
            } finally {
                LogKernel.traza("llamando a ending", this, "run",
                    LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                ending();
            }
        }

        /**
         * Cambio de finalizar.
         */
        public void finalizar() {
            __ejecutar = false;
            LogKernel.traza("cambiado __ejecutar a false", this, "finalizar",
                LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
        }

        /**
         * obtiene valor de finalizar.
         * @return true finalizando
         */
        public boolean isFinalizar() {
            LogKernel.traza("retornando " + !__ejecutar, this, "isFinalizar",
                LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);

            return !__ejecutar;
        }

        /**
         * El server toma (true) o devuelve (false) el thread, bajo el mismo candado con que el
         * thread decide retirarse.
         * @param valor true lo toma
         * @return false si el thread ya se retiro
         */
        boolean reserva(boolean valor) {
            synchronized (lock) {
                reservado = valor;

                return __ejecutar;
            }
        }

        /**
         * Asigna un objeto a la variable local para su posterior ejecucion.
         * @param obj <code>Object</code> el objeto.
         * @throws Exception
         */
        void execute(Object obj) throws Exception {
            synchronized (lock) {
                // A client runs one object at a time, and a second assignment while one is pending
                // is refused.
                if (this.obj != null) {
                    LogKernel.traza("Error tratando de ejecutar objeto " + obj +
                        " mientras ejecuta " + this.obj, this, "execute",
                        LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_WARNING);
                    throw new Exception("Error tratando de ejecutar objeto " +
                        obj + " mientras ejecuta " + this.obj);
                }

                this.obj = obj;
                reservado = false;
                // Wakes this worker's wait in run so it picks up the object.
                lock.notify();
            }

            LogKernel.traza("recibido objeto para ejecucion " + obj, this,
                "execute", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
        }

        /**
         * calcula nuevo tiempo hasta cambio.
         */
        void setCambio() {
            // Deadline is one minute from now in epoch milliseconds; for example, now 1000000
            // gives 1060000.
            Calendar fecha = Calendar.getInstance();
            fecha.add(Calendar.MINUTE, 1);
            tiempoCambio = fecha.getTime().getTime();

            LogKernel.traza("nuevo cambio para " + tiempoCambio, this,
                "setCambio", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
        }

        /**
         * indica si es temporal el  thred.
         * @param t boolean true temporal
         */
        void setTemporal(boolean t) {
            blMSClient_temporal = t;
        }

        /**
         * indica si el objeto haya efectuado limpieza.
         * @return boolean cleaned
         */
        boolean isCleaned() {
            return cleaned;
        }

        /**
         * Finalizacion del thread.
         */
        synchronized void ending() {
            // ending can run from both run's finally and finalize, and the cleaned flag keeps the
            // active count from being decremented twice.
            if (cleaned) {
                LogKernel.traza("Ya ha sido finalizada esta instancia, retornando",
                    this, "ending", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);

                return;
            }

            synchronized (lock) {
                // Called from run, no action is in progress: a request that was never run, or
                // whose action threw, is dropped.
                if (Thread.currentThread() == this) {
                    obj = null;
                }

                // Wait for any action in progress to clear obj, polling every 250 ms.
                while (obj != null) {
                    LogKernel.traza("Esperando por finalizacion de ejecucion",
                        this, "ending", LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                    lock.notifyAll();

                    try {
                        lock.wait(250);
                    } catch (Exception ex) {
                    }
                }
            }

            // destruimos la clase del clienteEspecifico.
            synchronized (gen) {
                // Lowering the active count lets the server loop create a replacement while under
                // hilosMaximos.
                gen.cantidadThreadsActivos--;
            }

            if (clt_action != null) {
                LogKernel.traza("llamando a ending de action", this, "ending",
                    LogKernel.LOG_MSGenServer, LogKernel.LOG_MSGenServer_MSClient);
                clt_action.ending();
            }

            cleaned = true;
        }

        /**
         * despierta al thread que espera por un request.
         */
        void finaliza() {
            // This only wakes the waiting worker. It stops because it then sees running or
            // __ejecutar cleared.
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public String toString() {
            if (obj != null) {
                return super.getName() + "-" + clt_action + "#" + obj;
            } else {
                return super.getName() + "-" + clt_action + "#null";
            }
        }

        /**
         * Releases the active count for a worker that never reached ending.
         */
        public void finalize() {
            if (!cleaned) {
                ending();
            }
        }
    }
}
