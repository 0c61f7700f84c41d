package com.brivavia.ikernel.event;

/**
 * Objeto que recibe las notificaciones de MSEventServer
 */
public interface MSINotificable
{
  /**
   * Recibe un mensaje de notificacion.
   */
  public void recibeNotificacion( MSMensaje msg );
}
