package com.brivavia.ikernel.pool;

/**
 * Interface de los manejadores de un pool de Objetos.
 */
public interface MSIPool
{
}
