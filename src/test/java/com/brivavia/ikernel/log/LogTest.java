/*
 * Repeats the LogKernel checks for Log, whose types here are plain numbers: types 2 and 4 are on,
 * 2 at LOG_MED and 4 at LOG_MAX, with files under log-test and prefix app-.
 */
package com.brivavia.ikernel.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogTest
{
    static File dir = new File("log-test");

    @BeforeClass
    public static void prepara()
    {
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        Log.setRuta(dir.getPath() + File.separator + "app-");
        // The mask 2 | 4 equals 6; type 8 is outside it, so tipo8-med is not written.
        Log.setTipoLog(2 | 4);
        Log.setNivelLog(2, Log.LOG_MED);
        Log.setNivelLog(4, Log.LOG_MAX);
    }

    /** Contenido de los archivos con la extension dada bajo el prefijo de setRuta. */
    static String archivo(String extension) throws Exception
    {
        StringBuilder texto = new StringBuilder();
        for (File f : dir.listFiles())
            if (f.getName().startsWith("app-Log") && f.getName().endsWith(extension))
                texto.append(new String(Files.readAllBytes(f.toPath())));
        return texto.toString();
    }

    @Test
    public void escribeSoloTiposYNivelesActivos() throws Exception
    {
        Log.log("tipo2-med", "Origen", "m", 2, Log.LOG_MED);
        Log.log("tipo2-max", "Origen", "m", 2, Log.LOG_MAX);
        Log.log("tipo4-max", "Origen", "m", 4, Log.LOG_MAX);
        Log.log("tipo8-med", "Origen", "m", 8, Log.LOG_MED);
        String log = archivo(".log");
        // Unlike LogKernel, the line has no 0000000 field between method and text.
        assertTrue(log.contains("|Origen|m|tipo2-med|"));
        assertTrue(log.contains("|tipo4-max|"));
        // tipo2-max is above the MED level set for type 2.
        assertFalse(log.contains("tipo2-max"));
        assertFalse(log.contains("tipo8-med"));
    }

    @Test
    public void showMsgYShowErrNombranModuloYClase() throws Exception
    {
        Log.showMsg("modulo", "Clase", "met", "mensaje");
        Log.showErr(new Exception("x"), "modulo", "Clase", "met", "fallo");
        assertTrue(archivo(".log").contains("|modulo|Clase|met|mensaje|"));
        // showErr puts the exception's message after Error: in the .err file.
        assertTrue(archivo(".err").contains("|modulo|Clase|met|fallo|Error: x"));
    }
}
