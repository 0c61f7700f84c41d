package com.brivavia.ikernel.event;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Esta clase implementa el servidor de Eventos, el Coordinador de los
 * objetos que notifican, y los que deben recibir la notificacion
 */
public  class MSEventServer extends Thread
{
  private Vector notificadores = new Vector();
  private Vector notificables = new Vector();
  private MSMensaje mensaje;
  /**
   * True while the server runs; finaliza() sets it to false, and run() then returns.
   */
  private volatile boolean activo = true;

  public MSEventServer( )
  {
    super( "Servidor Eventos" );
    setDaemon( true );
    // The thread starts from the constructor and is a daemon, so it never keeps the JVM alive;
    // finaliza() ends it.
    start( );
  }

  /**
   * Agregar un objeto notificador
   */
  public void addNotificador( MSINotificador notificador )
  {
    notificadores.addElement( notificador );
  }

  /**
   * Agregar un objeto notificable
   */
  public void addNotificable( MSINotificable notificable )
  {
    notificables.addElement( notificable );
  }

  /**
   * Remover un objeto notificador
   */
  public void removeNotificador( MSINotificador notificador )
  {
    notificadores.removeElement( notificador );
  }

  /**
   * Remover un objeto notificable
   */
  public void removeNotificable( MSINotificable notificable )
  {
    notificables.removeElement( notificable );
  }

  /**
   * Enviar la notificacion
   */
  public void sendMensaje( MSMensaje msg )
  {
    synchronized( this )
    {
      // Only one message is held: the sender waits until run() takes the previous one.
      while( mensaje != null && activo ) try
      {
        wait( );
      }
      catch( InterruptedException i )
      {
        return;
      }
      mensaje = msg;
      notifyAll( );
    }
  }

  /**
   * Metodo que se ejecuta despues de un start( )
   * Recibe mensajes y los distribuye a los objetos notificables.
   */
  public void run( )
  {
    MSINotificable n;
    MSMensaje msg;
    for( ; ; )
    {
      try
      {
        synchronized( this )
        {
          while( mensaje == null && activo ) try
          {
            wait( );
          }
          catch( InterruptedException i )
          {
            return;
          }
          if( !activo )
            return;
          // The slot is read and cleared under the lock; delivery below runs outside it, so
          // sendMensaje is not blocked by slow receivers.
          msg = mensaje;
          mensaje = null;
          notifyAll( );
        }
        // An exception from one receiver does not keep the message from the rest.
        for( Enumeration e = notificables.elements( ); e.hasMoreElements( ); )
        {
          n = ( MSINotificable ) e.nextElement( );
          try
          {
            n.recibeNotificacion( msg );
          }
          catch( Exception x )
          {}
        }
      }
      catch( Exception e )
      {}
    }
  }

  private void notifica( MSMensaje msg )
  {
  }

  /**
   * Finalizar el proceso de enviar notificaciones
   */
  public synchronized void finaliza( )
  {
    activo = false;
    notifyAll( );
  }

}
