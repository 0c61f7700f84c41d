package com.brivavia.ikernel.pool;

import com.brivavia.ikernel.internal.LogKernel;
import com.brivavia.ikernel.log.Log;

/**
 * Esta clase implementa un manejador de un pool de Objetos MSObjPool.
 */
public class MSPool implements MSIPool
{
  /**
   * Indica si el pool fue limpiado.
   */
  private boolean cleaned = true;
  /**
   * Numero de Objetos bloqueados actualmente.
   */
  private int objetosBloqueados;
  /**
   * Tama&ntilde;o actual del Pool.
   */
  private int size;
  /**
   * Controla los estados de cada uno de sus elementos.
   */
  private int[] estado;
  /**
   * Pool de Objetos.
   */
  private MSObjPool pool[];
  /**
   * Controla si todos los elementos del Pool estan ocupados.
   */
  private boolean estaLlena;
  /**
   * Numero de Objetos inactivos de MSObjPool
   */
  private int objetosInactivos;

  // estados para elementos contenidos en el pool
  private static final int LIBRE = 0;
  private static final int OCUPADO = 1;
  /**
   * INACTIVO slots are never handed out by bloqueaObj until activaObj returns them to LIBRE.
   */
  private static final int INACTIVO = -1;

  /**
   * Crea un nuevo pool de Objetos MSObjPool.
   * @param size Tama&ntilde;o del Pool.
   * @param obj Implementa el metodo creaObj.
   * @see IMSPoolCreaObj
   * @exception ArrayIndexOutOfBoundsException Si el tama&ntilde;o es menor a 1.
   * @exception Exception  Si ocurre un error al crear el Pool, se lanza una excepcion.
   */
  public MSPool( int size, IMSPoolCreaObj obj )
    throws ArrayIndexOutOfBoundsException, Exception
  {
    // Runs before the size check, so invalid sizes are traced too.
    LogKernel.traza( "creada instancia con size " + size, this, "constructor", LogKernel.LOG_POOL, Log.LOG_MED );

    this.size = size;

    if( size < 1 )
      throw new ArrayIndexOutOfBoundsException( "Tamaño invalido" );

    try
    {
      pool = new MSObjPool[size];
      estado = new int[size];
      cleaned = false;

      for( int i = 0; i < size; i++ )
      {
        // creaObj must return a non-null object; a null causes NullPointerException on setIndice,
        // which is logged and rethrown.
        pool[i] = obj.creaObj();
        pool[i].setIndice( i );
        LogKernel.traza( "creado objeto con indice=" + Integer.toString( i ), this, "constructor", LogKernel.LOG_POOL, Log.LOG_MAX );
      }
    }
    catch( Exception ex )
    {
      LogKernel.error( ex, "creando pool de objetos", this, "constructor" );
      // finaliza los objetos ya creados, que nadie mas podra finalizar
      cleanup();
      throw ex;
    }
  }

  /**
   * Returna el tamano del pool
   */
  public int getSize()
  {
    return size;
  }

  /**
   * Libera un objeto que ya no es utilizado.
   * <P>
   * Si ocurre un error al liberar el objeto MSObjPool del pool
   * el objeto es inactivado en el pool, de lo contrario el estado del objeto
   * es regresado a LIBRE.
   * @param indice Indice del objeto a liberar
   * @exception ArrayIndexOutOfBoundsException Si el indice esta fuera del rango del pool
   */
  public synchronized void liberaObj( int indice )
  {
    // The slot's state is not checked. Callers must release only indices they got from bloqueaObj,
    // and only once, or objetosBloqueados drifts.
    if( indice < 0 || indice >= size )
    {
      LogKernel.log( "indice recibido invalido, indice=" + Integer.toString( indice ), this, "liberaObj", LogKernel.LOG_POOL, Log.LOG_MAX );
      throw new ArrayIndexOutOfBoundsException( "Indice invalido" );
    }
    try
    {
      // libera runs before the state change. If it throws, the slot goes INACTIVO and stays
      // counted in objetosBloqueados.
      pool[indice].libera();
      objetosBloqueados--;
      estado[indice] = LIBRE;
      LogKernel.traza( "liberando objeto del pool con indice=" + Integer.toString( indice ), this, "liberaObj", LogKernel.LOG_POOL, Log.LOG_MAX );
      // Any release makes the pool not full; notifyAll wakes threads waiting in bloqueaObj.
      estaLlena = false;
      notifyAll();
    }
    catch( Exception ex )
    {
      LogKernel.error( ex, "liberando objeto con indice " + indice, this, "liberaObj" );
      inactivaObj( indice );
    }
  }

  /**
   * Bloquea el siguiente objeto del Pool que tenga el estado LIBRE.
   * Si no existen objetos con estado LIBRE en el Pool, este metodo espera
   * a que alguno se libere.
   * @return Objeto MSObjPool sino se encontraron objetos disponibles retorna null
   */
  public synchronized Object bloqueaObj()
  {
    LogKernel.traza( "antes while estaLlena=" + estaLlena + " objetosInactivos=" + objetosInactivos +
                     " bloqueados=" + objetosBloqueados + " tamañoTotal=" + size, this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );

    // Waits only while no slot is LIBRE and not all are inactive, that is while some is OCUPADO:
    // INACTIVO slots count among the blocked ones.
    while( estaLlena && objetosInactivos < size )
    {
      LogKernel.traza( "en while inicial", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
      try
      {
        wait();
      }
      catch( InterruptedException ex )
      {
        // Returns null on interruption; wait clears the thread's interrupt status.
        LogKernel.log( "Exception recibida mientras esperaba por un objeto", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MIN );
        return null;
      }
    }

    if( objetosInactivos == size )
    {
      LogKernel.log( "objetosInactivos == tamañoTotal", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
      LogKernel.traza( "objetosInactivos == tamañoTotal", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
      return null;
    }

    // First fit from index 0.
    for( int numObj = 0; numObj < size; numObj++ )
    {
      if( estado[numObj] == LIBRE )
      {
        LogKernel.traza( "objeto libre: " + numObj, this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MAX );
        // Marked and counted before bloquea, so a failing object goes to inactivaObj and stays
        // counted as blocked.
        estado[numObj] = OCUPADO;
        objetosBloqueados++;
        LogKernel.traza( "bloqueando objeto indice=" + Integer.toString( numObj ) + " para un total de: " +
                           Integer.toString( objetosBloqueados ) + " objetos bloqueados", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
        try
        {
          pool[numObj].bloquea();
        }
        catch( Exception ex )
        {
          LogKernel.error( ex, "bloqueando objeto indice=" + Integer.toString( numObj ), this, "bloqueaObj" );
          inactivaObj( numObj );
          return null;
        }

        // Full only when every slot is OCUPADO.
        if( objetosBloqueados == size )
          estaLlena = true;
        notifyAll();

        LogKernel.traza( "retornando objeto indice=" + numObj, this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MAX );
        return pool[numObj];
      }

      LogKernel.traza( "objeto bloqueado: " + numObj, this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MAX );
    }

    LogKernel.traza( "retornando null", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
    return null;
  }

  /**
   * Bloquea el siguiente objeto del Pool que tenga el estado LIBRE.
   * Si no existen objetos con estado LIBRE en el Pool, este metodo espera
   * a que alguno se libere.
   * @param timeout Tiempo maximo para esperar por un objeto.
   * @return Objeto MSObjPool sino se encontraron objetos disponibles retorna null
   */
  public synchronized Object bloqueaObj( long timeout )
  {
    LogKernel.traza( "antes while estaLlena=" + estaLlena + " objetosInactivos=" + objetosInactivos +
                     " bloqueados=" + objetosBloqueados + " tamañoTotal=" + size, this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MAX );

    long fin = System.currentTimeMillis() + timeout;
    while( estaLlena && objetosInactivos < size )
    {
      LogKernel.traza( "en while inicial", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
      try
      {
        // A timeout of 0 waits until notified, and then returns null if the pool is still full.
        // Otherwise a notification that leaves the pool full waits again for what remains.
        wait( timeout );
        timeout = fin - System.currentTimeMillis();
        //Si despues del wait todavía sigue todo ocupado y se vencio el tiempo salgo del método
        if( estaLlena && timeout <= 0 )
        {
          LogKernel.traza( "finalizacion por timeout y estaLlena == true", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
          return null;
        }
      }
      catch( InterruptedException ex )
      {
        LogKernel.error( ex, "Exception recibida mientras esperaba por un objeto", this, "bloqueaObj" );
        return null;
      }
    }

    if( objetosInactivos == size )
    {
      LogKernel.traza( "objetosInactivos == tamañoTotal", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
      LogKernel.log( "objetosInactivos == tamañoTotal", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );

      return null;
    }

    for( int numObj = 0; numObj < size; numObj++ )
    {
      if( estado[numObj] == LIBRE )
      {
        LogKernel.traza( "objeto libre indice=" + numObj, this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MAX );

        estado[numObj] = OCUPADO;
        objetosBloqueados++;

        LogKernel.traza( "bloqueando objeto indice=" + Integer.toString( numObj ) + " para un total de: " +
                           Integer.toString( objetosBloqueados ) + " objetos bloqueados", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MAX );
        try
        {
          pool[numObj].bloquea();
        }
        catch( Exception ex )
        {
          LogKernel.error( ex, "bloqueando objeto indice=" + numObj, this, "bloqueaObj" );
          inactivaObj( numObj );
          return null;
        }

        if( objetosBloqueados == size )
          estaLlena = true;
        notifyAll();

        LogKernel.traza( "retornando objeto indice=" + numObj, this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MAX );
        return pool[numObj];
      }
      LogKernel.traza( "objeto bloqueado indice=" + numObj, this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MAX );
    }
    LogKernel.traza( "retornando null", this, "bloqueaObj", LogKernel.LOG_POOL, Log.LOG_MED );
    return null;
  }

  /**
   * Cuando ocurre un error en un objeto de MSObjPool el objeto es Inactivado.
   * @param indice Indice del objeto a inactivar.
   */
  public synchronized void inactivaObj( int indice )
  {
    if( indice < 0 || indice >= size )
      throw new ArrayIndexOutOfBoundsException( "Indice invalido" );

    // A slot already INACTIVO is not counted again.
    if( estado[indice] == INACTIVO )
      return;
    // An INACTIVO slot stays counted among the blocked ones, so estaLlena stays right while it is
    // out.
    if( estado[indice] == LIBRE )
      objetosBloqueados++;
    estaLlena = objetosBloqueados == size;
    estado[indice] = INACTIVO;

    LogKernel.traza( "inactiva objeto indice=" + Integer.toString( indice ), this, "inactivaObj", LogKernel.LOG_POOL, Log.LOG_MAX );

    objetosInactivos++;
    // Wakes waiters only when the last slot goes inactive, so they return null.
    if( objetosInactivos == size )
      notifyAll();
  }

  /**
   * Finaliza todos los objetos del Pool.
   */
  public void finaliza()
  {
    // Not synchronized itself; cleanup takes the pool's lock.
    LogKernel.traza( "en finaliza", this, "finaliza", LogKernel.LOG_POOL, Log.LOG_MED );
    cleanup();
  }

  /**
   * Metodo para limpiar el Pool.
   */
  protected synchronized void cleanup()
  {
    LogKernel.traza( "en cleanup", this, "cleanup", LogKernel.LOG_POOL, Log.LOG_MED );
    if( pool == null )
    {
      cleaned = true;
      return;
    }

    for( int i = 0; i < pool.length; i++ )
    {
      if( pool[i] != null )
      {
        try
        {
          LogKernel.traza( "finalizando objeto del pool indice=" + i, this, "cleanup", LogKernel.LOG_POOL, Log.LOG_MED );
          pool[i].finaliza();
        }
        catch( Exception ex )
        {
          LogKernel.error( ex, "finalizando objeto indice=" + Integer.toString( i ), this, "bloqueaObj" );
        }
        finally
        {
          // The slot is cleared even if finaliza throws. estado is left unchanged.
          pool[i] = null;
        }
      }
    }

    cleaned = true;
  }

  /**
   * Activa todos los objetos del Pool que estan marcados como INACTIVO.
   */
  public synchronized void activaObj()
  {
    LogKernel.traza( "Activando Objetos", this, "activaObj", LogKernel.LOG_POOL, Log.LOG_MED );
    LogKernel.traza( "MaxNumObjetos:" + size, this, "activaObj", LogKernel.LOG_POOL, Log.LOG_MED );
    for( int i = 0; i < size; i++ )
    {
      LogKernel.traza( "Revisando Objetos indice=" + i, this, "activaObj", LogKernel.LOG_POOL, Log.LOG_MED );
      if( estado[i] == INACTIVO )
      {
        LogKernel.traza( "Activando Objeto indice=" + i, this, "activaObj", LogKernel.LOG_POOL, Log.LOG_MED );
        estado[i] = LIBRE;
        objetosInactivos--;
        objetosBloqueados--;
        estaLlena = false;
      }
    }

    // Resets the count to 0 whatever the loop left.
    objetosInactivos = 0;
    // Wakes waiters so they can take the reactivated slots.
    notifyAll();
  }

  /**
   * Interface utilizada por MSPool.
   * <P>
   * Cualquier objeto que implemente esta interface
   * puede ser utilizado por el Pool.
   */
  public interface IMSPoolCreaObj
  {
    /**
     * Crea un objeto MSObjPool.
     * <BR>
     * Los objetos que implementan esta interface deben crear
     * arhivos, conexiones SQL o algun otro objeto necesario que sea compartido por el pool
     * @return MSObjPool
     */
    public MSObjPool creaObj()
      throws Exception;
  }
}
