package com.brivavia.ikernel.pool;

/**
 *  Interface de los objetos dentro de un Pool.
 */

public interface MSIObjPool
{
}
