/*
 * Tests MSPool: objects are borrowed with bloqueaObj and returned by index with liberaObj,
 * bloqueaObj gives null on timeout or when no object is active, inactivaObj and activaObj change
 * availability, and finaliza reaches every object. Objects come from a factory lambda that records
 * them in creados; the tests assume creados.get(i) is the object at index i.
 */
package com.brivavia.ikernel.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class MSPoolTest
{
    /** Objeto cuyo libera falla las veces indicadas. */
    static class Objeto extends MSObjPool
    {
        int fallas;
        boolean finalizado;

        public void libera() throws Exception
        {
            // fallas counts down on each call, so fallas = 1 makes the first libera throw and
            // later ones succeed.
            if (fallas-- > 0) throw new Exception("falla libera");
        }

        protected void finaliza() { finalizado = true; }
    }

    List<Objeto> creados = new ArrayList<>();

    MSPool pool(int size) throws Exception
    {
        return new MSPool(size, () -> {
            Objeto o = new Objeto();
            creados.add(o);
            return o;
        });
    }

    @Test(timeout = 10000)
    public void prestaYDevuelve() throws Exception
    {
        MSPool p = pool(2);
        MSObjPool a = (MSObjPool) p.bloqueaObj();
        assertNotNull(p.bloqueaObj());
        // Both objects are lent, so a 100 ms wait ends with null rather than an exception.
        assertNull(p.bloqueaObj(100));
        p.liberaObj(a.getIndice());
        // The returned object is the one lent next.
        assertSame(a, p.bloqueaObj());

        p.finaliza();
        assertTrue(creados.get(0).finalizado && creados.get(1).finalizado);
    }

    @Test(timeout = 10000)
    public void esperaConTimeOutSigueTrasUnAvisoConElPoolLleno() throws Exception
    {
        MSPool p = pool(1);
        MSObjPool a = (MSObjPool) p.bloqueaObj();
        Object[] obtenido = new Object[1];
        Thread t = new Thread(() -> obtenido[0] = p.bloqueaObj(5000));
        t.start();
        while (t.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
        // A notifyAll on the pool's monitor while it is full must not end the timed wait; the
        // waiter has to keep waiting until the real return.
        synchronized (p) { p.notifyAll(); }
        Thread.sleep(200);
        p.liberaObj(a.getIndice());
        t.join();
        assertSame(a, obtenido[0]);
    }

    @Test(timeout = 10000)
    public void objetoQueFallaVuelveConActivaObj() throws Exception
    {
        MSPool p = pool(2);
        // The first object's libera will fail once.
        creados.get(0).fallas = 1;
        MSObjPool a = (MSObjPool) p.bloqueaObj();
        // After its libera fails, the object is not lent again: the next borrow yields the second
        // object and a third finds none.
        p.liberaObj(a.getIndice());
        MSObjPool b = (MSObjPool) p.bloqueaObj();
        assertSame(creados.get(1), b);
        assertNull(p.bloqueaObj(100));

        p.liberaObj(b.getIndice());
        // activaObj brings the failed object back, so two borrows succeed again.
        p.activaObj();
        assertNotNull(p.bloqueaObj());
        assertNotNull(p.bloqueaObj(300));
    }

    @Test(timeout = 10000)
    public void todosInactivosDaNull() throws Exception
    {
        MSPool p = pool(2);
        // Inactivating the same index twice is accepted.
        p.inactivaObj(0);
        p.inactivaObj(0);
        assertSame(creados.get(1), p.bloqueaObj());
        p.inactivaObj(1);
        // With every object inactive, bloqueaObj without a limit returns null instead of waiting.
        assertNull(p.bloqueaObj());
    }

    @Test
    public void indicesFueraDeRango() throws Exception
    {
        try {
            // A size of 0 is rejected with ArrayIndexOutOfBoundsException.
            pool(0);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) { }
        MSPool p = pool(1);
        try {
            // Index 1 is out of range for a pool of size 1.
            p.liberaObj(1);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) { }
        try {
            p.inactivaObj(-1);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) { }
    }
}
