package com.brivavia.ikernel.event;

/**
 * Objeto que notifica a traves de MSEventServer
 */
public interface MSINotificador
{
  /**
   * Retorna el nombre del notificador.
   */
  public String nombreNotificador( );
}
