/*
 * Exercises MSCola through JUnit: FIFO order when indices wrap and when the queue grows, TimeOut
 * on an empty or full queue, close waking a blocked reader, progress with many producers and
 * consumers, and timed adders racing for one slot. Where a second thread must be blocked first,
 * the test polls Thread.getState until it reports WAITING or TIMED_WAITING, so the action under
 * test happens only while that thread waits.
 */
package com.brivavia.ikernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class MSColaTest
{
    @Test
    public void fifoAlDarLaVueltaYAlCrecer() throws Exception
    {
        // Capacity 3 with add, add, remove, add, add: the fourth item goes in after the third slot
        // is used, so the order check covers wrap-around.
        MSCola cola = new MSCola(3);
        cola.addItem("a");
        cola.addItem("b");
        assertEquals("a", cola.removeItem());
        cola.addItem("c");
        cola.addItem("d");
        assertEquals("b", cola.removeItem());
        assertEquals("c", cola.removeItem());
        assertEquals("d", cola.removeItem());
        assertTrue(cola.isEmpty());

        // With true as second argument the queue must take more than 2 items: after 1 is removed,
        // items 2 to 6 are held, five in all, and getSize is expected to report 6.
        MSCola crece = new MSCola(2, true);
        crece.addItem(1);
        crece.addItem(2);
        assertEquals(1, crece.removeItem());
        for (int i = 3; i <= 6; i++) crece.addItem(i);
        assertEquals(6, crece.getSize());
        for (int i = 2; i <= 6; i++) assertEquals(i, crece.removeItem());
    }

    @Test
    public void tiempoDeEsperaVencido() throws Exception
    {
        try {
            // removeItem(50) on an empty queue must throw TimeOut after 50 ms; reaching fail means
            // it returned instead.
            new MSCola(2).removeItem(50);
            fail();
        } catch (TimeOut e) { }

        // One slot already filled, so the next add can only wait.
        MSCola llena = new MSCola(1, 5000);
        llena.addItem("x");
        try {
            llena.addItem("y", 100);
            fail();
        } catch (TimeOut e) {
            // The message carries the 100 ms limit given to addItem, not the 5000 given to the
            // constructor.
            assertEquals("Vencido tiempo de espera de 100 tratando de agregar item", e.getMessage());
        }
    }

    @Test(timeout = 10000)
    public void closeDespiertaAlQueEsperaYRechazaLoQueSigue() throws Exception
    {
        MSCola cola = new MSCola(2);
        AtomicReference<Throwable> recibido = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                cola.removeItem();
            } catch (Throwable e) {
                recibido.set(e);
            }
        });
        t.start();
        while (t.getState() != Thread.State.WAITING) Thread.sleep(10);
        // close is called only after the reader is parked inside removeItem, so this checks waking
        // a waiter rather than refusing a new call.
        cola.close();
        t.join();
        // The woken reader must get Closed, not an item or a normal return.
        assertTrue(recibido.get() instanceof Closed);

        // After close, both add and remove fail with Closed instead of blocking.
        try {
            cola.addItem("x");
            fail();
        } catch (Closed e) { }
        try {
            cola.removeItem();
            fail();
        } catch (Closed e) { }
    }

    @Test(timeout = 30000)
    public void variosProductoresYConsumidoresNoSeBloquean() throws Exception
    {
        // Capacity 1 makes almost every call wait; four producers and four consumers each do 2000
        // calls, so totals match and every thread can finish only if no wake-up is lost.
        MSCola cola = new MSCola(1);
        Thread[] hilos = new Thread[8];
        for (int h = 0; h < hilos.length; h++) {
            boolean productor = h % 2 == 0;
            hilos[h] = new Thread(() -> {
                try {
                    for (int i = 0; i < 2000; i++) {
                        if (productor) cola.addItem(i);
                        else cola.removeItem();
                    }
                } catch (Exception e) { }
            });
            hilos[h].start();
        }
        for (Thread t : hilos) {
            // A bounded join plus isAlive reports a stuck thread as a failure instead of running
            // into the 30 s test timeout.
            t.join(10000);
            assertFalse("hilo bloqueado", t.isAlive());
        }
    }

    @Test(timeout = 10000)
    public void quienAgregaConTimeOutEsperaLoQueLeQueda() throws Exception
    {
        // The queue is full before both adders start, so each blocks with a 5000 ms limit.
        MSCola cola = new MSCola(1);
        cola.addItem("x");
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread[] hilos = new Thread[2];
        for (int h = 0; h < hilos.length; h++) {
            String item = "a" + h;
            hilos[h] = new Thread(() -> {
                try {
                    cola.addItem(item, 5000);
                } catch (Throwable e) {
                    error.set(e);
                }
            });
            hilos[h].start();
        }
        for (Thread t : hilos) while (t.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
        // Removing x frees one slot for two waiting adders; the loser must keep waiting out the
        // rest of its 5000 ms rather than fail.
        assertEquals("x", cola.removeItem());
        // the adder that loses the freed slot to the other wakes to a full queue and keeps waiting
        Thread.sleep(200);
        // Each timed remove must get one of the adders' items, a0 or a1, in either order.
        assertTrue(((String) cola.removeItem(3000)).startsWith("a"));
        assertTrue(((String) cola.removeItem(3000)).startsWith("a"));
        for (Thread t : hilos) t.join();
        // Neither adder may have thrown, TimeOut included.
        assertEquals(null, error.get());
    }
}
