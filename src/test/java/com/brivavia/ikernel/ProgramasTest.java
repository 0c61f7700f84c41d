/*
 * Runs the two main methods of the library as a user would. MSGenServer.main must leave a
 * kernel-Log file with statistics in the working directory, and MSGenSocketServer.main must answer
 * on port 12000 and exit when Enter is read from standard input, which the test feeds through a
 * pipe. conversa is shared with MSGenSocketServerTest.
 */
package com.brivavia.ikernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/**
 * Los dos main de la libreria, como los ejecuta un usuario.
 */
public class ProgramasTest
{
    @Test(timeout = 120000)
    public void mainDeMSGenServerRegistraEstadisticas() throws Exception
    {
        // One second is subtracted so a log written within the same second still counts when file
        // times are coarse.
        long inicio = System.currentTimeMillis() - 1000;
        MSGenServer.main(new String[0]);

        String estadisticas = null;
        // Only recently changed kernel-Log files are read; the last cantidadNullRequest marks the
        // start of the latest statistics block.
        for (File f : new File(".").listFiles())
            if (f.getName().startsWith("kernel-Log") && f.getName().endsWith(".log")
                && f.lastModified() >= inicio) {
                String texto = new String(Files.readAllBytes(f.toPath()));
                int i = texto.lastIndexOf("cantidadNullRequest");
                if (i >= 0) estadisticas = texto.substring(i);
            }
        assertTrue("sin estadisticas", estadisticas != null);
        Matcher m = Pattern.compile("cantidadRequest (\\d+)").matcher(estadisticas);
        assertTrue(m.find());
        assertTrue(Long.parseLong(m.group(1)) > 0);
        // At the end of the run no worker thread may remain.
        assertTrue(estadisticas, estadisticas.contains("getCountThreads 0\n"));
    }

    @Test(timeout = 60000)
    public void mainDeMSGenSocketServerRespondeYTerminaConEnter() throws Exception
    {
        PipedOutputStream teclado = new PipedOutputStream();
        // System.in becomes a pipe, so writing a newline to it acts as pressing Enter.
        System.setIn(new PipedInputStream(teclado));
        // main runs in its own thread because it blocks until the newline arrives.
        Thread main = new Thread(() -> MSGenSocketServer.main(new String[0]));
        main.start();

        // Sending mundo must return hola mundo from the server that main starts.
        assertEquals("hola mundo", conversa(12000, "mundo"));

        teclado.write('\n');
        teclado.flush();
        main.join(20000);
        assertFalse(main.isAlive());
    }

    /**
     * Envia una linea al puerto, reintentando mientras el servidor no escucha, y lee la respuesta.
     */
    static String conversa(int puerto, String linea) throws Exception
    {
        // Only ConnectException is retried, 100 ms apart, while the server is not yet listening;
        // attempts 0 to 51 run, 52 in all, before the error is rethrown.
        for (int intento = 0; ; intento++) {
            try (Socket s = new Socket("127.0.0.1", puerto)) {
                // An 8 s read timeout makes a server that never replies fail the test.
                s.setSoTimeout(8000);
                new PrintStream(s.getOutputStream(), true).println(linea);
                return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            } catch (java.net.ConnectException e) {
                if (intento > 50) throw e;
                Thread.sleep(100);
            }
        }
    }
}
