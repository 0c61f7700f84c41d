package com.brivavia.ikernel;

import com.brivavia.ikernel.internal.LogKernel;

/** <P> Clase TimeOut. Excepcion que se lanza cuando hay un tiempo de timeout
* */

public class TimeOut extends Exception
{
	/**
	 * Checked, unlike Closed, so callers of the timed addItem and removeItem must handle or
	 * declare it.
	 */
	public TimeOut()
	{
		super("Timeout");
		LogKernel.traza("creada instancia",this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_EXCEPTION);
	}

	public TimeOut(String m)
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
