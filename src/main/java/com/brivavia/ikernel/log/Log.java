package com.brivavia.ikernel.log;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * La clase Log es el Logger para las aplicaciones en iKernel
 */
public class Log
{
  /**
   * Shared by every thread, so it is only used inside synchronized(lock), because SimpleDateFormat
   * and Date are not safe for concurrent use. "SSSS" pads the milliseconds to four digits, so 7 ms
   * prints as "0007".
   */
  private static SimpleDateFormat formato = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss.SSSS" );
  private static Date d = new Date();

  /**
   * Define un mensaje de traza
   */
  public static final int TRAZA = 0;
  /**
   * Define un mensaje de log nornal
   */
  public static final int LOG = 1;
  /**
   * Define un mensaje de error
   */
  public static final int ERROR = 2;

  /**
   * With the defaults (0 hours, 0 minutes, 1 day), the next file change is midnight of the day
   * after the files are opened.
   */
  protected static int chgHoras = 0;
  protected static int chgMinutos = 0;
  protected static int chgDias = 1;
  protected static char delimitador = '|';

  /**
   * Define mensajes de prioridad baja
   */
  public static final int LOG_MIN = 1;
  /**
   * Define mensajes de prioridad media
   */
  public static final int LOG_MED = 2;
  /**
   * Define mensajes de prioridad alta
   */
  public static final int LOG_MAX = 4;

  /**
   * One writer and stream per log kind: pt/ft for traces (.out), pe/fe for errors (.err), pl/fl
   * for the normal log (.log). All stay null until the first print opens the files.
   */
  protected static PrintWriter pt;
  protected static FileOutputStream ft;

  protected static PrintWriter pe;
  protected static FileOutputStream fe;

  protected static PrintWriter pl;
  protected static FileOutputStream fl;

  /**
   * Niveles de traza de los mensajes a imprimir
   */
  private static int[] niveles = new int[32];
  /**
   * Tipos de mensajes de log
   */
  protected static int tipoLog = 0;

  /**
   * Prepended to the file name with no separator added, so a directory must end with its
   * separator. For example "logs/" gives "logs/Log<yyyyMMddHHmm>.log".
   */
  protected static String ruta = "";
  /**
   * Starts at the load time, so the first print always calls nuevoArchivo and opens the files.
   */
  protected static long tiempoCambioLog = System.currentTimeMillis();

  static
  {
    try
    {
      formato.setTimeZone( TimeZone.getDefault() );
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
    }
  }

  /**
   * Especifica el tipo y nivel de trazas a activar.
   * @param tipo Tipo de traza a especificar.
   * @param nivel Nivel a activar.
   */
  public static void setNivelLog( int tipo, int nivel )
  {
    // Each set bit i of tipo selects niveles[i], and nivel replaces that slot rather than being
    // OR-ed in. tipo=5 sets slots 0 and 2; tipo=-1 sets all 32.
    for( int i = 0; i < 32; i++ )
    {
      if( (( tipo >> i ) & 1) != 0 )
        niveles[i] = nivel;
    }
  }

  /**
   * Especifica los tipos de mensajes de Log a guardar.
   * @param tipo Mascara de tipos de mensajes.
   */
  public static void setTipoLog( int tipo )
  {
    // A log or traza message passes only if its tipo shares a bit with this mask. The default 0
    // drops every log and traza message. Error messages ignore the mask.
    tipoLog = tipo;
  }

  /**
   * Especifica un objeto <CODE>OutputStream</CODE> al cual se enviara el contenido del Log normal.
   * @param o Objeto para guardar el contenido generado.
   */
  public static void setLogOutputStream( OutputStream o )
  {
    // Closing the old writer also closes its stream. The lock is reentrant, so nuevoArchivo can
    // call this while it already holds the lock.
    synchronized( lock )
    {
      if( pl != null )
        pl.close();
      // No autoflush; print flushes after each line instead.
      pl = new PrintWriter( o );
    }
  }

  /**
   * Especifica un objeto <CODE>OutputStream</CODE> al cual se enviara el contenido del Log de errores.
   * @param o Objeto para guardar el contenido generado.
   */
  private static void setErrOutputStream( OutputStream o )
  {
    synchronized( lock )
    {
      if( pe != null )
        pe.close();
      pe = new PrintWriter( o );
    }
  }

  /**
   * Especifica un objeto <CODE>OutputStream</CODE> al cual se enviara el contenido del Log de traza.
   * @param o Objeto para guardar el contenido generado.
   */
  private static void setTrazaOutputStream( OutputStream o )
  {
    synchronized( lock )
    {
      if( pt != null )
        pt.close();
      pt = new PrintWriter( o );
    }
  }

  /**
   * No realiza ninguna accion.
   */
  public static void setSystemOut()
  {
    synchronized( lock )
    {
      if( ft != null )
      {
      }
    }
  }

  /**
   * No realiza ninguna accion.
   */
  public static void setSystemErr()
  {
    synchronized( lock )
    {
      if( fe != null )
      {
      }
    }
  }

  /**
   * Guarda en el Log normal un contenido determinado.
   * Este metodo considera el nivel de prioridad del mensaje.
   * @param s Mensaje a guardar en el Log.
   * @param objeto Objeto generador del mensaje.
   * @param metodo Metodo en el cual se imprime el registro.
   * @param tipo Tipo de Log en el cual es guardado.
   * @param nivel Nivel de impresion del mensaje de Log.
   */
  public static void log( String s, Object objeto, String metodo, int tipo, int nivel )
  {
    // A String is used as the source name as it stands; any other object contributes its class
    // name. A null objeto throws NullPointerException here, outside any catch.
    if( objeto instanceof String )
      log( s, (String)objeto, metodo, tipo, nivel );
    else
      log( s, objeto.getClass().getName(), metodo, tipo, nivel );
  }

  /**
   * Guarda en el Log normal un contenido determinado.
   * Este metodo considera el nivel de prioridad del mensaje.
   * @param s Mensaje a guardar en el Log.
   * @param c Clase objeto generador del mensaje.
   * @param metodo Metodo en el cual se imprime el registro.
   * @param tipo Tipo de Log en el cual es guardado.
   * @param nivel Nivel de impresion del mensaje de Log.
   */
  public static void log( String s, Class c, String metodo, int tipo, int nivel )
  {
    // A null Class leaves the source field empty.
    log( s, c != null ? c.getName() : "", metodo, tipo, nivel );
  }

  /**
   * Guarda en el Log normal un contenido determinado.
   * Este metodo considera el nivel de prioridad del mensaje.
   * @param s Mensaje a guardar en el Log.
   * @param c Objeto generador del mensaje.
   * @param metodo Metodo en el cual se imprime el registro.
   * @param tipo Tipo de Log en el cual es guardado.
   * @param nivel Nivel de impresion del mensaje de Log.
   */
  public static void log( String s, String c, String metodo, int tipo, int nivel )
  {
    try
    {
      boolean doIt = false;
      if( ( tipo & tipoLog ) == 0 )
        return;

      // The message is written if any bit set in tipo selects a slot of niveles that shares a bit
      // with nivel. Example: after setNivelLog(2, 3), a call with tipo 2 and nivel LOG_MED (2) is
      // written, but nivel LOG_MAX (4) is dropped.
      for( int i = 0; i < 32; i++ )
      {
        if( ( ( tipo >> i ) & 1 ) != 0 )
        {
          if( ( ( niveles[i] & nivel ) ) != 0 )
          {
            doIt = true;
            break;
          }
        }
      }

      if( doIt == false )
        return;

      // Line layout is timestamp|thread|source|method|message|. The timestamp is inserted at the
      // front afterwards, so the first delimiter follows it directly.
      StringBuffer buffer = new StringBuffer( 100 );
      buffer.append( delimitador ).append( Thread.currentThread().getName() ).
                 append( delimitador ).append( c ).append( delimitador ).append( metodo ).
                 append( delimitador ).append( s ).append( delimitador );

      // Guards the shared d and formato.
      synchronized( lock )
      {
        d.setTime( System.currentTimeMillis() );
        buffer.insert( 0, formato.format( d ) );
      }

      print( buffer.toString(), LOG );
    }
    catch( Exception ex )
    {
      // Logging exceptions never reach the caller. They go to the error writer only if it is open,
      // and a failure while reporting them is ignored.
      if( pe != null )
      {
        try
        {
          ex.printStackTrace( pe );
          pe.flush();
        }
        catch( Exception e )
        {}
      }
    }
  }

  /**
   * Guarda en el Log de errores un mensaje.
   * Imprime el stacktrace de la excepcion recibida.
   * No se considera si el mensaje es de alta, media o baja prioridad.
   * @param ex Excepcion con el error generado.
   * @param s Mensaje a guardar en el Log.
   */
  public static void error( Exception ex, String s )
  {
    error( ex, s, null );
  }

  /**
   * Guarda en el Log de errores un mensaje.
   * Imprime el stacktrace de la excepcion recibida.
   * No se considera si el mensaje es de alta, media o baja prioridad.
   * @param ex Excepcion con el error generado.
   * @param s Mensaje a guardar en el Log.
   * @param o Objeto generador del error.
   */
  public static void error( Exception ex, String s, Object o )
  {
    if( o != null )
      error( ex, s, o.getClass(), "" );
    else
      error( ex, s, (Class)null, "" );
  }

  /**
   * Guarda en el Log de errores un mensaje.
   * Imprime el stacktrace de la excepcion recibida.
   * No se considera si el mensaje es de alta, media o baja prioridad.
   * @param ex Excepcion con el error generado.
   * @param s Mensaje a guardar en el Log.
   * @param o Objeto generador del error.
   * @param metodo Metodo en el cual se guarda el error.
   */
  public static void error( Exception ex, String s, Object o, String metodo )
  {
    // Unlike the three-argument overload, o must not be null here.
    error( ex, s, o.getClass(), metodo );
  }

  /**
   * Guarda en el Log de errores un mensaje.
   * Imprime el stacktrace de la excepcion recibida.
   * No se considera si el mensaje es de alta, media o baja prioridad.
   * @param ex Excepcion con el error generado.
   * @param s Mensaje a guardar en el Log.
   * @param c Clase generadora del error.
   * @param metodo Metodo en el cual se guarda el error.
   */
  public static void error( Exception ex, String s, Class c, String metodo )
  {
    error( ex, s, c != null ? c.getName() : "", metodo );
  }

  /**
   * Guarda en el Log de errores un mensaje, con el nombre de su origen.
   * @param c Nombre del origen del error.
   */
  private static void error( Exception ex, String s, String c, String metodo )
  {
    try
    {
      // No mask or level check: errors are always written. The line ends with "Error: " and
      // ex.getMessage(), which appends "null" when there is no message.
      StringBuffer buffer = new StringBuffer( 100 );
      buffer.append( delimitador ).append( Thread.currentThread().getName() ).
                 append( delimitador ).append( c ).
                 append( delimitador ).append( metodo ).append( delimitador ).
                 append( s ).append( delimitador ).append( "Error: " ).append( ex.getMessage() );

      synchronized( lock )
      {
        d.setTime( System.currentTimeMillis() );
        buffer.insert( 0, formato.format( d ) );
      }

      // print runs first so that nuevoArchivo has opened pe before the stack trace is written to
      // it.
      print( buffer.toString(), ERROR );
      ex.printStackTrace( pe );
      pe.flush();
    }
    catch( Exception e )
    {
      if( pe != null )
      {
        try
        {
          e.printStackTrace( pe );
          pe.flush();
        }
        catch( Exception e1 )
        {}
      }
    }
  }

  /**
   * Guarda en el Log de traza un mensaje.
   * @param s Mensaje a guardar en el Log.
   * @param c Clase generadora del mensaje.
   * @param metodo Metodo en el cual se imprime el registro.
   * @param tipo Tipo de Log en el cual es guardado.
   * @param nivel Nivel de impresion del mensaje de Log.
   */
  public final static void traza( String s, Class c, String metodo, int tipo, int nivel )
  {
    // Same two filters as log: first the tipoLog mask, then the level slots.
    try
    {
      boolean doIt = false;
      if( ( tipo & tipoLog ) == 0 )
        return;

      for( int i = 0; i < 32; i++ )
      {
        if( ( ( tipo >> i ) & 1 ) != 0 )
        {
          if( ( ( niveles[i] & nivel ) ) != 0 )
          {
            doIt = true;
            break;
          }
        }
      }

      if( doIt == false )
        return;

      StringBuffer buffer = new StringBuffer( 100 );
      buffer.append( delimitador ).append( Thread.currentThread().getName() ).
                 append( delimitador ).append( c != null ? c.getName() : "" ).
                 append( delimitador ).append( metodo ).append( delimitador ).append( s ).
                 append( delimitador );

      synchronized( lock )
      {
        d.setTime( System.currentTimeMillis() );
        buffer.insert( 0, formato.format( d ) );
      }

      print( buffer.toString(), TRAZA );
    }
    catch( Exception ex )
    {
      if( pe != null )
      {
        try
        {
          ex.printStackTrace( pe );
          pe.flush();
        }
        catch( Exception e )
        {}
      }
    }
  }

  /**
   * Guarda en el Log de traza un mensaje.
   * @param s Mensaje a guardar en el Log.
   * @param o Objeto generador del mensaje.
   * @param metodo Metodo en el cual se imprime el registro.
   * @param tipo Tipo de Log en el cual es guardado.
   * @param nivel Nivel de impresion del mensaje de Log.
   */
  public final static void traza( String s, Object o, String metodo, int tipo, int nivel )
  {
    // A null o throws NullPointerException before the try in the other overload.
    traza( s, o.getClass(), metodo, tipo, nivel );
  }

  /**
   * Imprime en el log un stack trace.
   * @param p Objeto en el cual se imprimen los datos de stack trace.
   * @param e Error generado con stack trace.
   */
  public static void dumpStack( PrintStream p, Throwable e )
  {
    e.printStackTrace( p );
  }

  /**
   * Imprime un contenido en el log especificado.
   * @param s Contenido a imprimir.
   * @param type Tipo de log.
   */
  protected static void print( String s, int type )
  {
    // Runs under the lock, so no thread reopens the files while another writes to them. This
    // check opens the first files and every later rollover.
    synchronized( lock )
    {
      if( System.currentTimeMillis() >= tiempoCambioLog )
        nuevoArchivo();

      // Any type other than TRAZA, LOG or ERROR writes nothing.
      switch( type )
      {
        case TRAZA:
          pt.println( s );
          pt.flush();
          break;
        case LOG:
          pl.println( s );
          pl.flush();
          break;
        case ERROR:
          pe.println( s );
          pe.flush();
          break;
      }
    }
  }

  /**
   * Cierra los archivos que esten activos para el Log y crea
   * nuevos archivos de acuerdo a la especificacion del Log.
   */
  protected static void nuevoArchivo()
  {
    try
    {
      synchronized( lock )
      {
        d.setTime( System.currentTimeMillis() );
        // This local formatter shadows the static one. Names have minute resolution and all three
        // files share one timestamp; reopening within the same minute appends to the same files
        // (append=true).
        SimpleDateFormat formato = new SimpleDateFormat( "yyyyMMddHHmm" );

        fl = new FileOutputStream( ruta + "Log" + formato.format( d ) + ".log", true );
        // Each setter closes the previous writer for that kind.
        setLogOutputStream( fl );

        fe = new FileOutputStream( ruta + "Log" + formato.format( d ) + ".err", true );
        setErrOutputStream( fe );

        ft = new FileOutputStream( ruta + "Log" + formato.format( d ) + ".out", true );
        setTrazaOutputStream( ft );

        // Next change is chgDias days from now at chgHoras:chgMinutos:00, keeping the current
        // milliseconds. If that moment is already past, for example chgDias=0 with an earlier
        // hour, every print reopens the files.
        Calendar fecha = Calendar.getInstance();
        fecha.add( Calendar.DAY_OF_YEAR, chgDias );
        fecha.set( Calendar.HOUR_OF_DAY, chgHoras );
        fecha.set( Calendar.MINUTE, chgMinutos );
        fecha.set( Calendar.SECOND, 0 );
        tiempoCambioLog = fecha.getTime().getTime();
      }
    }
    catch( Exception ex )
    {
      // If opening fails before tiempoCambioLog is updated, the next print tries again.
      ex.printStackTrace();
    }
  }

  /**
   * Especifica la ruta en donde Log seguardara los archivos generados.
   * @param rutaT Ruta en la cual se guardan los archivos.
   */
  public static void setRuta( String rutaT )
  {
    // Null is treated as the current working directory.
    if( rutaT == null )
      rutaT = "";
    ruta = rutaT;
  }

  /**
   * Especifica el delimitador entre los campos del Log.
   * Este puede ser faciilmente especificado y cambiado para diferentes operaciones.
   * @param del Delimitador de campo.
   */
  public static void setDelimitador( char del )
  {
    // Affects only lines built afterwards, including the module/class join in showMsg and showErr.
    delimitador = del;
  }

  /**
   * Retorna el delimitador en uso de los mensajes.
   * @return Delimitador de campos.
   * @see setDelimitador
   */
  public static char getDelimitador()
  {
    return delimitador;
  }

  /**
   * Define la hora en que la creacion  de archivos se llevara a cabo.
   */
  public static void setChgHoras( int horas )
  {
    // Calendar.set is lenient by default, so out-of-range values roll over: 25 becomes 01:00 of
    // the following day.
    chgHoras = horas;
  }

  /**
   * Retorna la hora en que la creacion  de archivos se llevara a cabo.
   */
  public static int getChgHoras()
  {
    return chgHoras;
  }

  /**
   * Define los minutos en que la creacion  de archivos se llevara a cabo.
   */
  public static void setChgMinutos( int minutos )
  {
    chgMinutos = minutos;
  }

  /**
   * Retorna los minutos en que la creacion  de archivos se llevara a cabo.
   */
  public static int getChgMinutos()
  {
    return chgMinutos;
  }

  /**
   * Define los dias en que la creacion  de archivos se llevara a cabo.
   */
  public static void setChgDias( int dias )
  {
    // Added to the day of the year when computing the next file change.
    chgDias = dias;
  }

  /**
   * Retorna los dias en que la creacion  de archivos se llevara a cabo.
   */
  public static int getChgDias()
  {
    return chgDias;
  }

  // Sincronizador del objeto
  protected static Object lock = new Object();

  /**
   * Guarda en el Log un mensaje
   * @param modulo Nombre del modulo generador
   * @param clase Nombre clase que genera el error
   * @param metodo Nombre del metodo que genera el error
   * @param mensaje Mensaje a guardar en el log
   */
  public static void showMsg( String modulo, String clase, String metodo, String mensaje )
  {
    // tipo -1 and nivel -1 match every bit, so the line is written whenever tipoLog is nonzero and
    // any niveles slot is nonzero. Module and class take two delimited fields.
    log( mensaje, modulo + delimitador + clase, metodo, -1, -1 );
  }

  /**
   * Guarda en el Log de errores la traza de un error
   * @param ex Excepcion con el error generado
   * @param modulo Nombre del modulo generador
   * @param clase Nombre clase que genera el error
   * @param metodo Nombre del metodo que genera el error
   * @param mensaje Mensaje a guardar en el log
   */
  public static void showErr( Exception ex,
                              String modulo,
                              String clase,
                              String metodo,
                              String mensaje )
  {
    // A String source takes the error overload that writes it as the name.
    error( ex, mensaje, modulo + delimitador + clase, metodo );
  }
}
