package com.brivavia.ikernel;

/** <P> Interface MSIServer. Servidor especializado que entrega los requests
* a MSGenServer
* */

public interface MSIServer
{
	/**
	 * Invocado por MSGenServer al iniciar, debe retornar inmediatamente.
	 */
	public void runInicio() throws Exception;

	/**
	 * Se bloquea en espera por un nuevo request y lo retorna, null si no hubo request.
	 */
	public Object getRequest() throws Exception;

	/**
	 * Invocado por MSGenServer al finalizar.
	 * @param e la causa, o null
	 */
	public void finaliza(Exception e);
}
