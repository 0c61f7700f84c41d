/*
 * Configures LogKernel once to write under logkernel-test with prefix lk-, with the POOL and COLA
 * types on at levels MED and MAX, then checks that log writes only lines whose type is on and
 * whose level is allowed, and the line formats of showMsg and showErr. Output is read back from
 * every matching file.
 */
package com.brivavia.ikernel.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogKernelTest
{
    static File dir = new File("logkernel-test");

    @BeforeClass
    public static void prepara()
    {
        dir.mkdirs();
        // Old files are deleted so the assertions see only this run.
        for (File f : dir.listFiles()) f.delete();
        LogKernel.setRuta(dir.getPath() + File.separator + "lk-");
        // The active types are a bitwise OR of the type flags; LOG_EVENT is left out.
        LogKernel.setTipoLog(LogKernel.LOG_POOL | LogKernel.LOG_COLA);
        // POOL gets MED, so its MAX lines are dropped, while COLA at MAX admits MAX lines.
        LogKernel.setNivelLog(LogKernel.LOG_POOL, LogKernel.LOG_MED);
        LogKernel.setNivelLog(LogKernel.LOG_COLA, LogKernel.LOG_MAX);
    }

    /** Contenido de los archivos con la extension dada bajo el prefijo de setRuta. */
    static String archivo(String extension) throws Exception
    {
        StringBuilder texto = new StringBuilder();
        // File names only start with the lk-Log prefix, so every matching file is read and joined.
        for (File f : dir.listFiles())
            if (f.getName().startsWith("lk-Log") && f.getName().endsWith(extension))
                texto.append(new String(Files.readAllBytes(f.toPath())));
        return texto.toString();
    }

    @Test
    public void escribeSoloTiposYNivelesActivos() throws Exception
    {
        LogKernel.log("pool-med", "Origen", "m", LogKernel.LOG_POOL, LogKernel.LOG_MED);
        LogKernel.log("pool-max", "Origen", "m", LogKernel.LOG_POOL, LogKernel.LOG_MAX);
        LogKernel.log("cola-max", "Origen", "m", LogKernel.LOG_COLA, LogKernel.LOG_MAX);
        LogKernel.log("event-med", "Origen", "m", LogKernel.LOG_EVENT, LogKernel.LOG_MED);
        String log = archivo(".log");
        // A log line holds origin, method, a 0000000 field and then the text.
        assertTrue(log.contains("|Origen|m|0000000|pool-med|"));
        assertTrue(log.contains("|cola-max|"));
        // pool-max is over the POOL level and event-med has an inactive type, so neither is
        // written.
        assertFalse(log.contains("pool-max"));
        assertFalse(log.contains("event-med"));
    }

    @Test
    public void showMsgYShowErrNombranModuloYClase() throws Exception
    {
        LogKernel.showMsg("modulo", "Clase", "met", "mensaje");
        LogKernel.showErr(new Exception("x"), "modulo", "Clase", "met", "fallo");
        assertTrue(archivo(".log").contains("|modulo|Clase|met|0000000|mensaje|"));
        // showErr writes to the .err file, with the exception's message after Error:.
        assertTrue(archivo(".err").contains("|modulo|Clase|0000000|met|fallo|Error: x"));
    }
}
