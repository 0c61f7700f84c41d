package com.brivavia.ikernel.pool;

/**
 *  Clase base para cualquier objeto dentro de un Pool.
 */

public class MSObjPool implements MSIObjPool
{
  /**
   * Stays -1 until the pool assigns a slot right after creaObj.
   */
  private int indicePool = -1;

  /**
   * Retorna el indice o posición que ocupa el objeto con respecto a su Pool.
   * @return Indice del objeto dentro del Pool
   */
  public final int getIndice()
  {
    return indicePool;
  }

  /**
   * Modifica el indice del Pool
   * @param indice Indice o posición que ocuparà el objeto en su Pool.
   */
  public final void setIndice( int indice )
  {
    // Must equal the position in the owning pool's arrays, because liberaObj and inactivaObj act
    // on that index.
    indicePool = indice;
  }

  /**
   * Finaliza objetos generados para un MSObjPool.
   * De manera especial este metodo debe ser redefinido para que finalize el objeto.
   */
  protected void finaliza()
  {}

  /**
   * Este metodo es llamado antes de que se retorne el objeto al pool.
   * Es llamado desde la clase MSPool en el método liberaObj.
   * Si se produce una Exception mientras se está ejecutando este método,
   * el objeto es inactivado en el pool.
   * MSObjPool should override it for resource cleaning.
   * @throws Exception Any exception occurring in this method inactivates the object at pool.
   */

  public void libera() throws Exception
  {}

  /**
   * Este metodo es llamado por MSPool.bloqueaObj()
   * antes de que un objeto sea entregado a otro hilo.
   * Si se produce una Exception mientras se está ejecutando este método,
   * el objeto es inactivado en el pool.
   * Los objetos que extienden MSObjPool pueden sobreescribir este metodo y hacer
   * cualquier preparación
   * @throws Exception Cualquier Exception que ocurra dentro de este metodo
   * inactivará el objectoo en el pool.
   */

  public void bloquea() throws Exception
  {}

  /**
   * Returna una cadena con el indice del objeto en el pool
   */

  public String toString()
  {
    // Shows only the pool index, -1 if the object was never placed in a pool.
    return "Objeto en pool con indice " + indicePool;
  }
}
