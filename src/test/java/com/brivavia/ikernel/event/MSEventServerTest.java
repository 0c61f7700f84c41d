/*
 * Checks MSEventServer delivery: messages sent back to back to a slow listener all arrive in send
 * order, and a listener removed before sending receives nothing.
 */
package com.brivavia.ikernel.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class MSEventServerTest
{
    @Test(timeout = 10000)
    public void mensajesSeguidosLleganTodosEnOrden() throws Exception
    {
        LinkedBlockingQueue<String> recibidos = new LinkedBlockingQueue<>();
        MSEventServer eventos = new MSEventServer();
        // Each notification takes 50 ms, so the later messages are sent while the first is still
        // being handled.
        eventos.addNotificable(m -> {
            try { Thread.sleep(50); } catch (InterruptedException e) { }
            recibidos.add(m.getTexto());
        });
        for (int i = 1; i <= 3; i++) eventos.sendMensaje(new MSMensaje(this, "m" + i));
        // Each message is awaited up to 5 s and must come in the order m1, m2, m3.
        for (int i = 1; i <= 3; i++) assertEquals("m" + i, recibidos.poll(5, TimeUnit.SECONDS));
        eventos.finaliza();
    }

    @Test(timeout = 10000)
    public void removeNotificableDejaDeRecibir() throws Exception
    {
        LinkedBlockingQueue<MSMensaje> quitado = new LinkedBlockingQueue<>(), sigue = new LinkedBlockingQueue<>();
        MSINotificable q = quitado::add;
        MSEventServer eventos = new MSEventServer();
        eventos.addNotificable(q);
        eventos.addNotificable(sigue::add);
        // Removed before any message is sent, so only the second listener should receive m.
        eventos.removeNotificable(q);
        MSMensaje m = new MSMensaje(this, "m");
        eventos.sendMensaje(m);
        assertEquals(m, sigue.poll(5, TimeUnit.SECONDS));
        // poll without waiting: quitado must be empty once sigue has the message.
        assertNull(quitado.poll());
        eventos.finaliza();
    }
}
