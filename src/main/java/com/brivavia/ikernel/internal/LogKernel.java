/*
 * Writes timestamped, delimiter-separated lines to three rotating files (trace .out, log .log,
 * error .err), all through static state guarded by one shared lock. A call passes two filters
 * before anything is written: its bit mask must overlap tipoLog, and for some set bit i,
 * niveles[i] must share a bit with the call's level. Every log and error entry point funnels into
 * traza, log or the private error method, which build the line, stamp it with the shared formatter
 * and hand it to print. print opens the first set of files and later rotates them on a schedule
 * built from chgDias, chgHoras and chgMinutos.
 */
package com.brivavia.ikernel.internal;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Esta clase es usada para la impresión de logs
 */
public class LogKernel 
{
  /**
   * One formatter and one Date are shared by every thread, so they are only used together inside
   * synchronized(lock); SSSS pads milliseconds to four digits.
   */
  protected static SimpleDateFormat formato = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss.SSSS" );
  protected static Date d = new Date( );

  /**
   * Sets the formatter to the JVM default time zone once, when the class loads; a failure is only
   * printed and the class stays usable.
   */
  static
  {
    try
    {
      formato.setTimeZone( TimeZone.getDefault( ) );
    }
    catch( Exception e )
    {
      e.printStackTrace( );
    }
  }
  // Tipos de Log -----------------------------------------------------
  public static final int LOG_UTIL = 1;
  public static final int LOG_UTIL_SOCKET = 1;
  public static final int LOG_POOL = 2;
  public static final int LOG_POOL_WARNING = 1;
  public static final int LOG_POOL_SERVER = 2;
  public static final int LOG_POOL_OBJETOS = 4;
  public static final int LOG_POOL_LISTA = 8;
  public static final int LOG_COLA = 4;
  public static final int LOG_COLA_WARNING = 1;
  public static final int LOG_COLA_SERVER = 2;
  public static final int LOG_COLA_OBJETOS = 4;
  public static final int LOG_COLA_EXCEPTION = 8;
  public static final int LOG_ServerList = 8;
  public static final int LOG_ServerList_WARNING = 1;
  public static final int LOG_ServerList_SERVER = 2;
  public static final int LOG_ServerList_OBJETOS = 4;
  public static final int LOG_ServerList_EXCEPTION = 8;
  public static final int LOG_MSThreadPool = 16;
  public static final int LOG_MSThreadPool_WARNING = 1;
  public static final int LOG_MSThreadPool_SERVER = 2;
  public static final int LOG_MSThreadPool_OBJETOS = 4;
  public static final int LOG_MSThreadPool_EXCEPTION = 8;
  public static final int LOG_MSThreadPool_THREAD_SERVER = 16;
  public static final int LOG_MSThreadPool_THREAD_EXECUTE = 32;
  public static final int LOG_MSThreadPool_THREAD = 64;
  public static final int LOG_MSGenServer = 32;
  public static final int LOG_MSGenServer_WARNING = 1;
  public static final int LOG_MSGenServer_SERVER = 2;
  public static final int LOG_MSGenServer_OBJETOS = 4;
  public static final int LOG_MSGenServer_EXCEPTION = 8;
  public static final int LOG_MSGenServer_REQUEST = 16;
  public static final int LOG_MSGenServer_MSClient = 32;
  public static final int LOG_MSGenSocketServer = 64;
  public static final int LOG_MSGenSocketServer_WARNING = 1;
  public static final int LOG_MSGenSocketServer_SERVER = 2;
  public static final int LOG_MSGenSocketServer_REQUEST = 4;
  public static final int LOG_MSGenSocketServer_MSClient = 8;
  private static final int TRAZA = 0;
  private static final int LOG = 1;
  private static final int ERROR = 2;

  // Otros tipos de logs, aqui se pueden agregar tipos adicionales
  public static final int LOG_EVENT = 8;
  public static final int LOG_DB = 16;
  public static final int LOG_SERVER = 32;

  /**
   * Rotation schedule: the next switch is chgDias days ahead, at chgHoras:chgMinutos:00. These
   * values are read only when nuevoArchivo runs, so changing them does not move a switch already
   * scheduled.
   */
  protected static int chgHoras = 0;
  protected static int chgMinutos = 0;
  protected static int chgDias = 1;

  protected static char delimitador = '|';

  /**
   * Level flags are bit masks, so a category can enable several at once, e.g. LOG_MIN|LOG_MAX = 5.
   */
  public static final int LOG_MIN = 0x01;
  public static final int LOG_MED = 0x02;
  public static final int LOG_MAX = 0x04;

  //----------------------- hasta 32 tipos ---------------------------------
  protected static PrintWriter pt;
  protected static FileOutputStream ft;
  protected static PrintWriter pe;
  protected static FileOutputStream fe;
  protected static PrintWriter pl;
  protected static FileOutputStream fl;

  /**
   * Level mask per category bit: index i holds the levels enabled for bit 1<<i of a call's bit
   * argument.
   */
  private static int[] niveles = new int[ 32 ];
  protected static int tipoLog = 0;
  protected static String ruta = "";

  /**
   * Starts at class-load time, so the first print always finds the deadline passed and opens the
   * files before writing anything.
   */
  protected static long tiempoCambioLog = System.currentTimeMillis( );

  /**
   * Stores nivel for every bit set in tipo. Example: tipo = LOG_POOL|LOG_COLA = 6 sets niveles[1]
   * and niveles[2]; a zero tipo changes nothing.
   */
  public static void setNivelLog( int tipo, int nivel )
  {
    for( int i = 0; i < 32; i++ )
      if( ( ( tipo >> i ) & 1 ) != 0 )
        niveles[ i ] = nivel;
  }

  /**
   * Replaces the whole mask of enabled categories; 0 turns off all traza and log output.
   */
  public static void setTipoLog( int tipo )
  {
    tipoLog = tipo;
  }


  //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< sincronizar >>>>>>>>>>>>>>>>>>>>>>>>>>>>>
  protected static Object lock = new Object( );

  //-------------------------------------------------------------------

  public static void setLogOutputStream( OutputStream o )
  {
    // Closes the previous log writer before replacing it. The lock is reentrant, so nuevoArchivo
    // can call this while already holding it.
    synchronized( lock )
    {
      if( pl != null ) pl.close( );
      pl = new PrintWriter( o );
    }
  }

  private static void setErrOutputStream( OutputStream o )
  {
    synchronized( lock )
    {
      if( pe != null ) pe.close( );
      pe = new PrintWriter( o );
    }
  }

  private static void setTrazaOutputStream( OutputStream o )
  {
    synchronized( lock )
    {
      if( pt != null ) pt.close( );
      pt = new PrintWriter( o );
    }
  }

  public static void setSystemOut( )
  {
    synchronized( lock )
    {
      if( ft != null ) ;
    }
  }

  public static void setSystemErr( )
  {
    synchronized( lock )
    {
      if( fe != null ) ;
    }
  }


  //------------------- para log con información ----------------------------
  public static void log( String s, Object objeto, String metodo, int bit, int nivel )
  {
    // A String source is logged by its own text with a fixed id; any other object by its class
    // name and hex hash code.
    if( objeto instanceof String )
      log( s, ( String ) objeto, metodo, bit, nivel, "0000000" );
    else
      log( s, objeto.getClass( ).getName( ), metodo, bit, nivel, Integer.toHexString( objeto.hashCode( ) ) );
  }

  //------------------- para log con información ----------------------------
  public static void log( String s, Class clase, String metodo, int bit, int nivel )
  {
    // A null class is logged with an empty name.
    log( s, clase != null ? clase.getName( ) : "", metodo, bit, nivel, "00000000" );
  }

  public static void log( String s, String c, String metodo, int bit, int nivel, String id )
  {
    try
    {
      boolean doIt = false;
      // Two filters: the call must share a bit with tipoLog, and some bit i set in bit must have
      // niveles[i] & nivel != 0. E.g. bit=2, niveles[1]=LOG_MED, nivel=LOG_MAX gives no output.
      if( ( bit & tipoLog ) == 0 ) return;
      for( int i = 0; i < 32; i++ )
        if( ( ( bit >> i ) & 1 ) != 0 && ( ( niveles[ i ] & nivel ) != 0 ) )
        {
          doIt = true;
          break;
        }
      if( !doIt ) return;
      // Every line that passes the filters is written twice: first by traza into the .out file,
      // then here into the .log file.
      traza( s, c, metodo, bit, nivel, id );

      StringBuffer buffer = new StringBuffer( 100 );
      buffer.append( delimitador ).append( Thread.currentThread( ).getName( ) ).append( delimitador ).append( c ).append( delimitador ).append( metodo ).append( delimitador ).append( id ).append( delimitador ).append( s ).append( delimitador );
      synchronized( lock )
      {
        d.setTime( System.currentTimeMillis( ) );
        // The timestamp is prepended last, under the lock, because the formatter and Date are
        // shared.
        buffer.insert( 0, formato.format( d ) );
      }
      print( buffer.toString( ), LOG );
    }
    catch( Exception e )
    {
      // Any failure while logging is reported to the error writer, if one is open, and then
      // swallowed, so callers never see an exception from logging.
      if( pe != null ) try
      {
        e.printStackTrace( pe );
      }
      catch( Exception e2 )
      {}
    }
  }

  //-------------------------- para log de excepciones -----------------------
  public static void error( Exception e, String m )
  {
    error( e, m, null );
  }

  public static void error( Exception ex, String msg, Object objeto )
  {
    // With a null source the class name is empty and the id is "000000".
    if( objeto != null )
      error( ex, msg, objeto.getClass( ), "", Integer.toHexString( objeto.hashCode( ) ) );
    else
      error( ex, msg, ( Class ) null, "", "000000" );
  }

  public static void error( Exception ex, String msg, Object objeto, String metodo )
  {
    // objeto must be non-null here; its class and hash code identify the source.
    error( ex, msg, objeto.getClass( ), metodo, Integer.toHexString( objeto.hashCode( ) ) );
  }

  public static void error( Exception ex, String msg, Class clase, String metodo, String id )
  {
    error( ex, msg, clase != null ? clase.getName( ) : "", metodo, id );
  }

  private static void error( Exception ex, String msg, String classname, String metodo, String id )
  {
    try
    {
      // MAX_VALUE sets bits 0 to 30 and every level bit, so this trace/log copy passes whenever
      // tipoLog has any of those bits and some matching niveles entry is non-zero. The error-file
      // line below is written unconditionally.
      log( "Error:" + msg, classname, metodo, Integer.MAX_VALUE, Integer.MAX_VALUE, id );
      StringBuffer buffer = new StringBuffer( 100 );
      // Field order here is thread, class, id, method, message and the exception message, so id
      // comes before method, unlike the log and trace lines.
      buffer.append( delimitador ).append( Thread.currentThread( ).getName( ) ).append( delimitador ).append( classname ).append( delimitador ).append( id ).append( delimitador ).append( metodo ).append( delimitador ).append( msg ).append( delimitador ).append( "Error: " ).append( ex.getMessage( ) );
      synchronized( lock )
      {
        d.setTime( System.currentTimeMillis( ) );
        buffer.insert( 0, formato.format( d ) );
      }
      print( buffer.toString( ), ERROR );
      // The stack trace follows the summary line in the .err file, and the flush makes it visible
      // at once.
      ex.printStackTrace( pe );
      pe.flush( );
    }
    catch( Exception e )
    {
      if( pe != null )
        try
        {
          e.printStackTrace( pe );
          pe.flush( );
        }
        catch( Exception e2 )
        {}
    }
  }

  /**
   * Applies the same two filters as log, but writes only to the trace writer. log calls this
   * before its own output.
   */
  public static final void traza( String msg, String clase, String metodo, int bit, int nivel, String id )
  {
    try
    {
      boolean doIt = false;
      if( ( bit & tipoLog ) == 0 ) return;
      for( int i = 0; i < 32; i++ )
        if( ( ( bit >> i ) & 1 ) != 0 && ( ( niveles[ i ] & nivel ) != 0 ) )
        {
          doIt = true;
          break;
        }
      if( !doIt ) return;

      StringBuffer buffer = new StringBuffer( 100 );
      buffer.append( delimitador ).append( Thread.currentThread( ).getName( ) ).append( delimitador ).append( clase ).append( delimitador ).append( metodo ).append( delimitador ).append( id ).append( delimitador ).append( msg ).append( delimitador );
      synchronized( lock )
      {
        d.setTime( System.currentTimeMillis( ) );
        buffer.insert( 0, formato.format( d ) );
      }
      print( buffer.toString( ), TRAZA );
    }
    catch( Exception e )
    {
      if( pe != null )
        try
        {
          e.printStackTrace( pe );
          pe.flush( );
        }
        catch( Exception e2 )
        {}
    }
  }

  //------------------- para traza ----------------------------
  public static final void traza( String s, Object objeto, String metodo, int bit, int nivel )
  {
    // A null source gives an empty class name and an all-zero id instead of failing.
    if( objeto != null )
      traza( s, objeto.getClass( ).getName( ), metodo, bit, nivel, Integer.toHexString( objeto.hashCode( ) ) );
    else
      traza( s, "", metodo, bit, nivel, "00000000" );
  }

  //------------------- para traza ----------------------------
  public static final void traza( String s, String clase, String metodo, int bit, int nivel )
  {
    // clase must be non-null; the id is the hash code of the string.
    traza( s, clase, metodo, bit, nivel, Integer.toHexString( clase.hashCode( ) ) );
  }

  //------------------- para traza ----------------------------
  public static final void traza( String msg, Class clase, String metodo, int bit, int nivel )
  {
    // clase must be non-null; the id is the Class object's hash code, not an instance's.
    traza( msg, clase.getName( ), metodo, bit, nivel, Integer.toHexString( clase.hashCode( ) ) );
  }

  //-------------------------- para log de excepciones -----------------------
  public static void dumpStack( PrintStream p, Throwable e )
  {
    e.printStackTrace( p );
    p.flush( );
  }


  protected static void print( String buffer, int type )
  {
    // Rotation is checked on every print, before writing, under the lock so that no thread
    // rotates the files while another writes to them.
    synchronized( lock )
    {
      // Rotation happens on the first print at or after the deadline; with no output the old files
      // stay open past it.
      if( System.currentTimeMillis( ) >= tiempoCambioLog )
        nuevoArchivo( );
      // TRAZA, LOG and ERROR are the private constants 0, 1 and 2; any other type writes nothing.
      switch( type )
      {
        case TRAZA:
          pt.println( buffer );
          pt.flush( );
          break;
        case LOG:
          pl.println( buffer );
          pl.flush( );
          break;
        case ERROR:
          pe.println( buffer );
          pe.flush( );
          break;
      }
    }
  }

  /**
   * Opens three files in append mode, all named from one minute-resolution stamp, so a rotation
   * within the same minute reopens the same files. Any I/O failure is printed to the console, and
   * tiempoCambioLog keeps its old value.
   */
  protected static void nuevoArchivo( )
  {
    try
    {
      synchronized( lock )
      {
        d.setTime( System.currentTimeMillis( ) );
        // A local formatter, separate from the shared timestamp one, used only for the file names.
        SimpleDateFormat formato = new SimpleDateFormat( "yyyyMMddHHmm" );
        //-------------------------------nuevo log---------------------------------------
        fl = new FileOutputStream( ruta + "Log" + formato.format( d ) + ".log", true );
        setLogOutputStream( fl );
        //-------------------------------nuevo err---------------------------------------
        fe = new FileOutputStream( ruta + "Log" + formato.format( d ) + ".err", true );
        setErrOutputStream( fe );
        //-------------------------------nuevo out-------------------------------------------
        ft = new FileOutputStream( ruta + "Log" + formato.format( d ) + ".out", true );
        setTrazaOutputStream( ft );
        //------------------------------------------------------------------------------------
        Calendar fecha = Calendar.getInstance( );
        //------------------------------ setear fecha de cambio de archivo ---------------------
        fecha.add( Calendar.DAY_OF_YEAR, chgDias );
        fecha.set( Calendar.HOUR_OF_DAY, chgHoras );
        fecha.set( Calendar.MINUTE, chgMinutos );
        fecha.set( Calendar.SECOND, 0 );
        //--------------------------------------------------------------------------------------
        tiempoCambioLog = fecha.getTime( ).getTime( );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace( );
    }
  }

  /**
   * A null path becomes "". The value is prepended directly to the file name, so a path without a
   * trailing separator, e.g. "logs", yields files named logsLog....
   */
  public static void setRuta( String rutaT )
  {
    if( rutaT == null ) rutaT = "";
    ruta = rutaT;
  }

  //----------modificadores de la variable delimitador--------------------------------------
  public static void setDelimitador( char del )
  {
    // Applies to lines built from now on, including the package/class join in showMsg and showErr.
    delimitador = del;
  }

  public static char getDelimitador( )
  {
    return delimitador;
  }
  //---------------------------------------------------------------------------------------------
  //----------modificadores de la variable chgHoras------------------------------------------------
  public static void setChgHoras( int horas )
  {
    chgHoras = horas;
  }

  public static int getChgHoras( )
  {
    return chgHoras;
  }
  //--------------------------------------------------------------------------------------------
  //----------modificadores de la variable chgMinutos----------------------------------------------
  public static void setChgMinutos( int minutos )
  {
    chgMinutos = minutos;
  }

  public static int getChgMinutos( )
  {
    return chgMinutos;
  }
  //--------------------------------------------------------------------------------------------
  //----------modificadores de la variable chgDias-------------------------------------------------
  public static void setChgDias( int dias )
  {
    chgDias = dias;
  }

  public static int getChgDias( )
  {
    return chgDias;
  }
  //--------------------------------------------------------------------------------------------------------

  public static void showMsg( String packageName, String className, String method, String msg )
  {
    // -1 sets all 32 category bits and all level bits, so the message is written whenever tipoLog
    // is non-zero and any niveles entry with a matching bit is non-zero.
    log( msg, packageName + delimitador + className, method, -1, -1 );
  }

  /**
   * Uses a seven-zero id, the same one log gives a String source.
   */
  public static void showErr( Exception e, String packageName, String className, String method, String msg )
  {
    // The joined name goes in the class field, with the id log gives a String source.
    error( e, msg, packageName + delimitador + className, method, "0000000" );
  }

}
