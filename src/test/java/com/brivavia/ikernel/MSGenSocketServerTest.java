/*
 * Starts MSGenSocketServer on a free port with an echo action, once given the class and once given
 * an instance, talks to it with ProgramasTest.conversa, and checks that the constructor rejects
 * port zero and a null class.
 */
package com.brivavia.ikernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class MSGenSocketServerTest
{
    /** Responde "eco " y la linea recibida. */
    public static class Eco implements MSIClientAction
    {
        public void action(Object client)
        {
            // try-with-resources closes the socket after replying, which ends the stream the
            // client reads.
            try (Socket s = (Socket) client) {
                String linea = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                new PrintStream(s.getOutputStream(), true).println("eco " + linea);
            } catch (Exception e) {
                // Checked exceptions are wrapped because action declares none.
                throw new RuntimeException(e);
            }
        }

        public void starting(MSGenServer server, MSGenServer.MSClient entorno) { }

        public void ending() { }

        public void ready() { }
    }

    static int puertoLibre() throws Exception
    {
        // Port 0 lets the system pick a free port; the socket is closed before returning so the
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test(timeout = 60000)
    public void respondeConClaseYConInstancia() throws Exception
    {
        int puerto = puertoLibre();
        MSGenSocketServer porClase = new MSGenSocketServer(puerto, Eco.class);
        assertEquals("eco uno", ProgramasTest.conversa(puerto, "uno"));
        porClase.finaliza(null);

        puerto = puertoLibre();
        MSGenSocketServer porInstancia = new MSGenSocketServer(puerto, new Eco(), 1, 2, 2, "Eco", null);
        assertEquals("eco dos", ProgramasTest.conversa(puerto, "dos"));
        porInstancia.finaliza(null);
    }

    @Test
    public void rechazaPuertoCeroYFaltaDeAccion() throws Exception
    {
        try {
            // Port 0 must be refused with IllegalArgumentException rather than bound to a
            // system-chosen port.
            new MSGenSocketServer(0, Eco.class);
            fail();
        } catch (IllegalArgumentException e) { }
        try {
            // The cast selects the overload taking a Class, so null reaches that constructor.
            new MSGenSocketServer(puertoLibre(), (Class) null);
            fail();
        } catch (IllegalArgumentException e) { }
    }
}
