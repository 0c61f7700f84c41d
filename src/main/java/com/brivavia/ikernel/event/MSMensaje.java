package com.brivavia.ikernel.event;

/**
 * Mensaje que MSEventServer entrega a los objetos notificables
 */
public class MSMensaje
{
  private Object origen;
  private String texto;

  /**
   * @param origen objeto que envia el mensaje
   * @param texto contenido del mensaje
   */
  public MSMensaje( Object origen, String texto )
  {
    this.origen = origen;
    this.texto = texto;
  }

  public Object getOrigen( )
  {
    return origen;
  }

  public String getTexto( )
  {
    return texto;
  }
}
