package com.brivavia.ikernel.event;

/**
 * Mensaje que envia un servidor al finalizar
 */
public class MSEventFinalizar extends MSMensaje
{
  public MSEventFinalizar( Object origen, String texto )
  {
    super( origen, texto );
  }
}
