package com.brivavia.ikernel;

import com.brivavia.ikernel.internal.LogKernel;

/** <P> Clase Closed. Excepcion que se lanza cuando la clase esta cerrada
* y se trata de realizar una operacion
* */

public class Closed extends RuntimeException
{
	/**
	 * Unchecked, unlike TimeOut. MSCola throws it once closed, and getRequest throws it in place
	 * of socket I/O errors.
	 */
	public Closed()
	{
		super("Tratando de ejecutar una operacion estando finalizado");
		LogKernel.traza("creada instancia",this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_EXCEPTION);
	}

	public Closed(String m)
	{
		super(m);
		LogKernel.traza("creada instancia "+m,this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_EXCEPTION);
	}

	public void finalize() throws RuntimeException,Throwable
	{
		LogKernel.traza("finalize",this,"finalize",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_EXCEPTION);
		super.finalize();
	}
}
