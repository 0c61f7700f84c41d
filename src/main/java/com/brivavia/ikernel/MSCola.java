package com.brivavia.ikernel;

import com.brivavia.ikernel.internal.LogKernel;

/** <P> Coleccion FIFO automatica sincronizada.

	Clase destinada a funcionar como una cola de mensajes para ser utilizada
	por varios hilos de ejecucion simultaneamente de manera asincronica

	<P> Si tiempoEspera es -1 el bloqueo en los metodos addItem y removeItem
	sera indefinido. Si es distinto de -1, al vencer la espera se lanza
	TimeOut tanto al hilo que quiere remover el objeto como al hilo
	que trata de agregarlo
*/

public class MSCola
{
	// estructura para guardar los objetos en memoria
	private Object[] objetos;

	// para saber cuantos puso y cuantos saco
	private int in,out;

	// chunk especificado para crecimientos
	private int chunk;

	// cantidad de objetos que hay actualmente en la coleccion
	private int numObjetos;

	// flag de cerrada para ver si todos tiene que retornar
	private volatile boolean closed=false;

	// tiempo para timeout
	private int tiempoEspera=-1;
	/**
	 * Minimum starts at Long.MAX_VALUE and maximum at -1 so the first recorded wait sets both;
	 * until an add has waited, the getters return these values.
	 */
	private long tiempoMinimoEspera=Long.MAX_VALUE;
	private long tiempoMaximoEspera=-1;

	// flag para definir si queremos crecimiento dinamico
	private boolean crecer=false;

	// contructor por default. viene a ser que es un buffer circular
	public MSCola()
	{
		LogKernel.traza("creada instancia con chunk="+13,this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_SERVER);
		// Default capacity 13, which is also the growth step when growth is enabled.
		chunk=13;
		objetos=new Object[chunk];
	}

	// constructor que especifica el tamaño de la cola circular o el chunk
	public MSCola(int size)
	{
		LogKernel.traza("creada instancia con chunk="+size,this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_SERVER);
		// size must be at least 1: it is both the capacity and the growth step, and the first add
		// indexes slot 0.
		chunk=size;
		objetos=new Object[chunk];
	}

	// constructor que especifica el tamaño de la cola circular o chunk y
	// el tiempo de espera
	public MSCola(int size, int tiempoEspera)
	{
		LogKernel.traza("creada instancia con chunk="+size+" tiempo espera="+tiempoEspera,this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_SERVER);
		this.chunk=size;
		this.tiempoEspera=tiempoEspera;
		objetos=new Object[this.chunk];
	}

	public MSCola(int size, int tiempoEspera, boolean crecer)
	{
		LogKernel.traza("creada instancia con chunk="+size+" tiempo espera="+tiempoEspera+" grow="+crecer,this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_SERVER);
		this.chunk=size;
		this.tiempoEspera=tiempoEspera;
		objetos=new Object[this.chunk];
		// With growth on, a full queue grows instead of blocking, so addItem never waits or throws
		// TimeOut.
		this.crecer=crecer;
	}

	public MSCola(int size, boolean crecer)
	{
		LogKernel.traza("creada instancia con chunk="+size+" grow="+crecer,this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_SERVER);
		this.chunk=size;
		objetos=new Object[this.chunk];
		this.crecer=crecer;
	}

	// agrega un objeto a la cola usando el tiempo de espera por defecto
	public final synchronized void addItem(Object objeto) throws Closed,InterruptedException,TimeOut
	{
		addItem(objeto,tiempoEspera);
	}

	// agrega un objeto a la cola esperando como maximo timeout
	public final synchronized void addItem(Object objeto,int timeout)
		throws Closed,InterruptedException,TimeOut
	{
		long t1=0;
		long espera=timeout;
		LogKernel.traza("agregando objeto "+objeto,this,"addItem",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

		// si esta cerrada genera una exception de cerrada
		if (closed)
		{
			LogKernel.traza("agregando "+objeto+" pero cola cerrada!",this,"addItem",
				LogKernel.LOG_COLA,LogKernel.LOG_COLA_WARNING);
			throw new Closed("Cola cerrada");
		}

		// Fullness is detected by the slot at in still holding an item, not by the count; this
		// relies on removeItem nulling each slot it empties.
		while (objetos[in]!=null)
		{
			LogKernel.traza("posicion "+in+" no vacia para agregar "+objeto,this,"addItem",
				LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

			// si esta cerrada genera una exception de cerrada
			if (closed)
			{
				LogKernel.traza("esperando por posicion "+in+" pero cola cerrada!",this,"addItem",
					LogKernel.LOG_COLA,LogKernel.LOG_COLA_WARNING);
				throw new Closed("Cola cerrada");
			}

			// me guardo cuando empeze a esperar por un lugar
			if (t1==0) t1=System.currentTimeMillis();

			// si esta en crecimiento dinamico le agrego espacio y vuelvo a verificar
			if (crecer)
			{
				LogKernel.traza("incrementando tama\u00f1o de cola para agregar "+objeto,this,"addItem",
					LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);
				// Only reached when full. After grow, in points at the first free slot of the
				// larger array, so the loop test passes on the next round.
				grow();
				LogKernel.traza("nueva posicion "+in+" para "+objeto,this,"addItem",
					LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);
				continue;
			}

			// -1 means wait with no limit; any other value is a wait in milliseconds.
			if (timeout!=-1)
			{
				LogKernel.traza("esperando "+espera+" para agregar "+objeto,this,"addItem",
					LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

				// espero lo que queda del timeout
				wait(espera);

				// si cuando vuelvo de la espera el slot sigue ocupado y se vencio el timeout
				// genero TimeOut; si no, vuelvo a esperar lo que queda
				espera=timeout-(System.currentTimeMillis()-t1);
				if (objetos[in]!=null && espera<=0)
				{
					LogKernel.traza("fin de espera slot "+in+" para agregar "+objeto+" por timeout",this,"addItem",
						LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);
					throw new TimeOut("Vencido tiempo de espera de "+timeout+" tratando de agregar item");
				}
			}
			else
			{
				LogKernel.traza("esperando para agregar "+objeto,this,"addItem",
					LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);
				wait();
			}

			// me fijo si cuando me desperte era para cerrarme o sigo normalmente o
			// genero una exception para que no siga
			if (closed)
			{
				LogKernel.traza("espera slot "+in+" para agregar "+objeto+" pero cola cerrada!",this,"addItem",
					LogKernel.LOG_COLA,LogKernel.LOG_COLA_WARNING);
				throw new Closed();
			}
			LogKernel.traza("fin de espera slot "+in+" para agregar "+objeto,this,"addItem",
				LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);
		}

		// se me libero un slot al que llenar. Registro el tiempo de espera
		if (t1>0)
		{
			t1=System.currentTimeMillis()-t1;
			tiempoMinimoEspera = t1<tiempoMinimoEspera?t1:tiempoMinimoEspera;
			tiempoMaximoEspera = t1>tiempoMaximoEspera?t1:tiempoMaximoEspera;
		}

		LogKernel.traza("guardando objeto "+objeto+" en slot "+in,this,"addItem",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

		// guardo el objeto
		objetos[in]=objeto;
		// in wraps to 0 past the end, keeping the array circular.
		in=(in+1)%objetos.length;
		numObjetos++;

		LogKernel.traza("hay "+numObjetos+" guardados",this,"addItem",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

		// aviso que hay uno para remover; notifyAll porque en el monitor esperan tambien los que
		// agregan, y un notify podria despertar a uno de ellos
		notifyAll();
	}

	// remueve un objeto de la cola usando el tiempo de espera por defecto
	public final synchronized Object removeItem() throws InterruptedException,Closed,TimeOut
	{
		return removeItem(tiempoEspera);
	}

	// remueve un objeto de la cola esperando como maximo timeout
	public final synchronized Object removeItem(int timeout) throws InterruptedException,Closed,TimeOut
	{
		Object o;
		long t1=System.currentTimeMillis();
		long espera=timeout;

		LogKernel.traza("cantidad de objetos: "+numObjetos,this,"removeItem",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

		// si esta cerrada genera una exception de cerrada
		if (closed)
		{
			LogKernel.traza("remueve objeto pero cola cerrada!",this,"addItem",
				LogKernel.LOG_COLA,LogKernel.LOG_COLA_WARNING);
			throw new Closed("Cola cerrada");
		}

		while (numObjetos<=0)
		{
			LogKernel.traza("esperando por objeto timeout="+timeout,this,"removeItem",
				LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

			// si tiene timeout esperamos ese tiempo
			if (timeout!=-1)
			{
				wait(espera);

				// si despues de la espera no hay un objeto y se vencio el tiempo
				// se genera TimeOut; si no, se espera lo que queda
				espera=timeout-(System.currentTimeMillis()-t1);
				if (numObjetos<=0 && espera<=0)
				{
					LogKernel.traza("retornando objeto null por timeout",this,"removeItem",
						LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);
					throw new TimeOut("retornando por timeout en removeItem");
				}
			}
			// si no tiene timeout esperamos indefinidamente
			else wait();

			// desperto. Si es por ser cerrada genero una exception
			if (closed)
			{
				LogKernel.traza("cola cerrada!",this,"removeItem",
					LogKernel.LOG_COLA,LogKernel.LOG_COLA_WARNING);
				throw new Closed();
			}
		}

		// encontre un lugar con objeto para sacar y lo tomo
		o=objetos[out];
		// Must be cleared: addItem treats any non-null slot as occupied, so a stale reference
		// would make the queue look full.
		objetos[out]=null;

		LogKernel.traza("fin de espera de objetos en "+out+" "+o,this,"removeItem",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

		// avisamos que hay un lugar libre
		out=(out+1)%objetos.length;
		numObjetos--;

		LogKernel.traza("hay "+numObjetos+" guardados",this,"removeItem",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_OBJETOS);

		// Wakes every waiter: a single notify could wake a remover instead of the adder waiting for
		// the slot just freed.
		notifyAll();
		return o;
	}

	// me fijo si la cola esta vacia
	public final synchronized boolean isEmpty()
	{
		return numObjetos <= 0;
	}

	// cierro la cola
	public synchronized void close()
	{
		// pongo como que me cerre
		closed=true;
		// para que remueva tengo que despertarlo
		notifyAll();
	}

	// crezco un chunk mas la cola y le acomodo todo para que siga igual
	private synchronized void grow()
	{
		// Only called when full, so numObjetos equals the old length and the array grows by
		// exactly one chunk.
		Object[] objetos_tmp=new Object[numObjetos+chunk];
		// copio en orden desde out hasta el final y luego desde el inicio hasta out
		int primeros=objetos.length-out;
		System.arraycopy(objetos,out,objetos_tmp,0,primeros);
		System.arraycopy(objetos,0,objetos_tmp,primeros,out);
		LogKernel.traza("creciendo cola de "+objetos.length+" a "+objetos_tmp.length,this,"grow",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_SERVER);

		// el in queda despues de todo el final de la cola y el out al inicio
		in=objetos.length;
		// Items now sit oldest first from slot 0. Example: length 13, out 5: old slots 5..12 go to
		// 0..7, old 0..4 go to 8..12, in becomes 13 in an array of 26.
		out=0;
		objetos=objetos_tmp;
	}

	public synchronized long getMinimoEspera()
	{
		return tiempoMinimoEspera;
	}

	public synchronized long getMaximoEspera()
	{
		return tiempoMaximoEspera;
	}

	public synchronized int getCountObjects()
	{
		return numObjetos;
	}

	public synchronized int getSize()
	{
		// Capacity of the array, not the number of items; see getCountObjects.
		return objetos.length;
	}
}
