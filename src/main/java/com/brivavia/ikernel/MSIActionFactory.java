package com.brivavia.ikernel;

/** <P> Interface MSIActionFactory. Factoria de las acciones de cada thread
* de MSGenServer
* */

public interface MSIActionFactory
{
	/**
	 * Crea la accion de un nuevo thread.
	 */
	public MSIClientAction create() throws Exception;
}
