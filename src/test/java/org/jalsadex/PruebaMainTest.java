/*
 * Runs PruebaMain's main with the pin, source, destination and driver paths. With a wrong pin it
 * must leave no output file. With a missing driver listed before the real one it must still
 * produce a file whose summary shows a valid signature in field firma_1.
 */
package org.jalsadex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PruebaMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signsTheGivenFileWithTheGivenTokenAndPin() throws Exception {
        File src = new File(tmp.getRoot(), "entrada.pdf");
        Files.copy(new File(FirmaPDFTest.PDFA).toPath(), src.toPath());
        String dest = new File(tmp.getRoot(), "salida.pdf").getPath();

        PruebaMain.main(new String[]{TokenWrapperTest.PIN + "0", src.getPath(), dest, TokenWrapperTest.LIBRARY});
        assertFalse(new File(dest).exists());

        PruebaMain.main(new String[]{TokenWrapperTest.PIN, src.getPath(), dest, "/no/such/driver.so", TokenWrapperTest.LIBRARY});
        // A FirmaPDF built without a token is enough to verify.
        String resumen = new FirmaPDF().verifyAllSigns(dest);
        assertTrue(resumen, resumen.startsWith("Firma v"));
        assertTrue(resumen, resumen.contains("campo: firma_1"));
    }
}
