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
			4,8);
	}

	public TimeOut(String m)
	{
		super(m);
		LogKernel.traza("creada instancia "+m,this,"constructor",
			4,8);
	}

	public void finalize() throws RuntimeException,Throwable
	{
		LogKernel.traza("finalize",this,"finalize",
			4,8);
		super.finalize();
	}
}
