/*
 * Runs MSGenServer with a test MSIServer whose getRequest reads an MSCola the test fills, and an
 * action class whose instances record which one handled each request. Static fields of Accion
 * gather created instances, handled requests and ending calls from the worker threads, so the
 * @Before method resets them for each test. Tests check that requests reach instances of the class
 * and that finaliza sends an MSEventFinalizar, that a failing action ends its worker without a
 * replacement, and that the pool grows under slow requests and shrinks back.
 */
package com.brivavia.ikernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivavia.ikernel.event.MSEventFinalizar;
import com.brivavia.ikernel.event.MSEventServer;
import com.brivavia.ikernel.event.MSMensaje;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;

public class MSGenServerTest
{
    /** Accion creada por clase: registra quien atiende cada request. */
    public static class Accion implements MSIClientAction
    {
        /**
         * Thread-safe collections because workers write these from their own threads while the
         * test reads them.
         */
        static List<Accion> creadas = new Vector<>();
        static LinkedBlockingQueue<Object[]> atendidos = new LinkedBlockingQueue<>();
        static AtomicInteger finalizadas = new AtomicInteger();

        /**
         * Every instance registers itself, so the test can count how many the server created from
         * the class.
         */
        public Accion() { creadas.add(this); }

        public void action(Object client)
        {
            // The request falla throws out of action, which the tests use to end one worker.
            if ("falla".equals(client)) throw new IllegalStateException("falla");
            if (((String) client).startsWith("lento")) {
                // Requests starting with lento hold their worker for 1.5 s, so requests sent
                // meanwhile find it busy.
                try { Thread.sleep(1500); } catch (InterruptedException e) { }
            }
            atendidos.add(new Object[] {this, client});
        }

        public void starting(MSGenServer server, MSGenServer.MSClient entorno) { }

        public void ending() { finalizadas.incrementAndGet(); }

        public void ready() { }
    }

    /** Entrega los requests que el test pone en su cola. */
    static class ColaServer implements MSIServer
    {
        MSCola requests = new MSCola(4, true);

        public void runInicio() { }

        /**
         * removeItem(200) throws TimeOut when nothing arrives within 200 ms, so getRequest does
         * not block indefinitely.
         */
        public Object getRequest() throws Exception { return requests.removeItem(200); }

        public void finaliza(Exception e) { }
    }

    @Before
    public void limpia()
    {
        Accion.creadas.clear();
        Accion.atendidos.clear();
        Accion.finalizadas.set(0);
    }

    static Object[] atendido() throws InterruptedException
    {
        // Waits up to 5 s per request, so a lost request fails the assertion instead of hanging
        // the test.
        Object[] a = Accion.atendidos.poll(5, TimeUnit.SECONDS);
        assertNotNull("request no atendido", a);
        return a;
    }

    static void espera(java.util.function.BooleanSupplier condicion, long ms) throws InterruptedException
    {
        // espera only waits until the condition holds or the deadline passes, checking every 50
        // ms; the caller asserts afterwards.
        long fin = System.currentTimeMillis() + ms;
        while (!condicion.getAsBoolean() && System.currentTimeMillis() < fin) Thread.sleep(50);
    }

    @Test(timeout = 30000)
    public void requestsLleganAInstanciasDeLaClaseYFinalizaNotifica() throws Exception
    {
        LinkedBlockingQueue<MSMensaje> recibidos = new LinkedBlockingQueue<>();
        MSEventServer eventos = new MSEventServer();
        eventos.addNotificable(recibidos::add);
        ColaServer svr = new ColaServer();
        MSGenServer gen = new MSGenServer(2, Accion.class, svr, eventos);
        gen.start();

        Set<Object> enviados = new HashSet<>(), llegados = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            enviados.add("r" + i);
            svr.requests.addItem("r" + i);
        }
        for (int i = 0; i < 4; i++) {
            Object[] a = atendido();
            assertTrue(Accion.creadas.contains(a[0]));
            llegados.add(a[1]);
        }
        assertEquals(enviados, llegados);
        // Four requests handled by just two instances shows that workers are reused and the count
        // matches the first argument.
        assertEquals(2, Accion.creadas.size());

        gen.finaliza();
        MSMensaje m = recibidos.poll(5, TimeUnit.SECONDS);
        assertTrue(m instanceof MSEventFinalizar);
        // The event's origin is the MSGenServer itself.
        assertSame(gen, m.getOrigen());
    }

    @Test(timeout = 30000)
    public void workerCuyaAccionFallaTermina() throws Exception
    {
        ColaServer svr = new ColaServer();
        MSGenServer gen = new MSGenServer(2, Accion.class, svr);
        gen.start();
        // Both workers must be running before the failing request is sent.
        espera(() -> gen.getCountThreads() == 2, 5000);

        svr.requests.addItem("falla");
        // The falla request should end exactly one worker, calling ending once.
        espera(() -> Accion.finalizadas.get() == 1, 5000);
        assertEquals(1, Accion.finalizadas.get());
        // The ended worker is not replaced: one thread remains and still serves sigue.
        assertEquals(1, gen.getCountThreads());

        svr.requests.addItem("sigue");
        assertEquals("sigue", atendido()[1]);

        gen.finaliza();
        // After finaliza no worker remains and ending ran for both.
        assertEquals(0, gen.getCountThreads());
        assertEquals(2, Accion.finalizadas.get());
    }

    @Test(timeout = 150000)
    public void creceHastaElMaximoYTrasRetirarseSigueAtendiendo() throws Exception
    {
        ColaServer svr = new ColaServer();
        // Per the assertions below, arguments 1 and 3 give one resident worker and up to three in
        // all.
        MSGenServer gen = new MSGenServer(1, 3, Accion.class, svr);
        gen.setTimeOut(500);
        gen.start();

        // Three slow requests at once keep each worker busy 1.5 s, so the server must create
        // workers until three exist.
        for (int i = 0; i < 3; i++) svr.requests.addItem("lento" + i);
        for (int i = 0; i < 3; i++) atendido();
        assertEquals(3, gen.getcantidadThreadCreados());

        // the two extra workers retire a minute after their last request
        espera(() -> gen.getCountThreads() == 1, 100000);
        // Allows up to 100 s for the two extra workers to end.
        assertEquals(1, gen.getCountThreads());
        assertEquals(2, Accion.finalizadas.get());

        // The remaining worker still serves each request, one by one.
        for (int i = 0; i < 4; i++) {
            svr.requests.addItem("r" + i);
            assertEquals("r" + i, atendido()[1]);
        }
        gen.finaliza();
    }
}
