package com.brivavia.ikernel;

/** <P> Interface MSIClientAction. Accion que cada thread de MSGenServer
* ejecuta sobre los requests
* */

public interface MSIClientAction
{
	/**
	 * Atiende un request obtenido por MSIServer.getRequest.
	 */
	public void action(Object client);

	/**
	 * Invocado al crear el thread, antes de que reciba requests.
	 */
	public void starting(MSGenServer server,MSGenServer.MSClient entorno) throws Exception;

	/**
	 * Invocado cuando el thread finaliza.
	 */
	public void ending();

	/**
	 * Invocado cuando el thread comienza a ejecutarse.
	 */
	public void ready();
}
