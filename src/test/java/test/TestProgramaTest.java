/*
 * Runs MSGenServer with one test.Test object passed in two argument positions, captures System.out
 * until a line action de TestAc followed by a number appears, then calls finaliza and expects
 * getRequest de Test fin in the output.
 */
package test;

import static org.junit.Assert.assertTrue;

import com.brivavia.ikernel.MSGenServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class TestProgramaTest
{
    @Test(timeout = 30000)
    public void servidorDeTestEjecutaTestAc() throws Exception
    {
        PrintStream original = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // Standard output goes to a buffer; the finally block restores it even when the test
        // fails.
        System.setOut(new PrintStream(salida, true));
        MSGenServer server = null;
        try {
            test.Test t = new test.Test();
            server = new MSGenServer(2, 5, t, t, "TestWorker", null);
            server.start();
            // (?s) lets .* cross line breaks, so the phrase may appear on any line.
            while (!salida.toString().matches("(?s).*action de TestAc \\d+.*"))
                Thread.sleep(100);
        } finally {
            if (server != null) server.finaliza();
            System.setOut(original);
        }
        // getRequest de Test fin must appear once finaliza has run.
        assertTrue(salida.toString().contains("getRequest de Test fin"));
    }
}
