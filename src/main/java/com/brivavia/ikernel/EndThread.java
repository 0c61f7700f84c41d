package com.brivavia.ikernel;

import com.brivavia.ikernel.internal.LogKernel;

/** <P> Clase EndThread. Excepcion que lanza un thread temporal de MSGenServer
* para salir de su ciclo y reducir el pool
* */

public class EndThread extends RuntimeException
{
	public EndThread()
	{
		super("Finalizando thread temporal");
		LogKernel.traza("creada instancia",this,"constructor",
			LogKernel.LOG_COLA,LogKernel.LOG_COLA_EXCEPTION);
	}
}
