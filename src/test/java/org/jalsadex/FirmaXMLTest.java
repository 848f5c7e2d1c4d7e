/*
 * JUnit tests for FirmaXML at two stages. At the COD stage the fixture is signed with a Signature
 * placed after the COD element. At the CODEH stage a COD-signed document is signed only after that
 * first signature is checked, and the new Signature follows CODEH. Verification uses a FirmaXML
 * built without a token; it enforces the stage's schema and rejects changed content. One logged-in
 * SoftHSM token is shared by the class and destroyed after all tests.
 */
package org.jalsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmaXMLTest {

    static final String COD_XML = "src/test/resources/cod.xml";
    /**
     * Algorithm URIs for SHA-256 digests and RSA-SHA256 signatures; the #rsa- in METHOD is what
     * X509KeySelector matches against the certificate's RSA key.
     */
    static final String DIGEST = "http://www.w3.org/2001/04/xmlenc#sha256";
    static final String METHOD = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    static TokenWrapper token;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void open() {
        token = TokenWrapperTest.openToken();
    }

    @AfterClass
    public static void close() {
        token.destroy();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The fixture signed at the COD stage. */
    private String codSigned() throws Exception {
        File dest = tmp.newFile();
        Map<String, Object> result = new FirmaXML(token, "COD").sign(new FileInputStream(COD_XML), dest.getPath(),
                DIGEST, METHOD, "COD");
        assertEquals("OK", result.get("mensaje"));
        assertEquals("Juan Perez", ((Map<?, ?>) result.get("certInfo")).get("subjectCN"));
        // Lists the process's open file descriptors through Linux /proc to check that sign closed
        // its output file; the test fails if any descriptor still points at dest.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals("output file left open", dest.getCanonicalPath(), fd.getCanonicalPath());
        return read(dest);
    }

    @Test
    public void codSignatureIsVerified() throws Exception {
        String xml = codSigned();
        assertTrue(xml.contains("Exportadora Asunci\u00f3n S.A."));
        // A Signature element, with or without a namespace prefix, must follow the closing COD tag
        // inside CODEH.
        assertTrue(xml.matches("(?s).*</COD>\\s*<(\\w+:)?Signature .*</CODEH>.*"));
        assertTrue(new FirmaXML("COD").verify(xml));
        // Changing the document number after signing breaks the digest, so verify returns false.
        assertFalse(new FirmaXML("COD").verify(xml.replace("0001-2026", "0002-2026")));
    }

    @Test
    public void codehSignsAfterCheckingTheCodSignature() throws Exception {
        String cod = codSigned();
        File dest = tmp.newFile();
        Map<String, Object> result = new FirmaXML(token, "CODEH").sign(stream(cod), dest.getPath(), DIGEST, METHOD, "CODEH");
        assertEquals("OK", result.get("mensaje"));
        String xml = read(dest);
        assertTrue(xml.matches("(?s).*</CODEH>\\s*<(\\w+:)?Signature .*</CertificadoOrigen>.*"));
        assertTrue(new FirmaXML("CODEH").verify(xml));
        assertFalse(new FirmaXML("CODEH").verify(xml.replace("0001-2026", "0002-2026")));
        try {
            // When the COD signature no longer matches the content, the input is refused before
            // any CODEH signature is made.
            new FirmaXML(token, "CODEH").sign(stream(cod.replace("0001-2026", "0002-2026")), tmp.newFile().getPath(),
                    DIGEST, METHOD, "CODEH");
            fail();
        } catch (RuntimeException e) {
            assertEquals("No se puede comproboar la integridad de la firma del exportador", e.getMessage());
        }
    }

    @Test
    public void schemaStageIsEnforced() throws Exception {
        String unsigned = read(new File(COD_XML));
        for (String stage : new String[]{"COD", "CODEH"}) {
            try {
                // An unsigned document fails the schema of both stages, so verify throws
                // ValidateException instead of returning false.
                new FirmaXML(stage).verify(unsigned);
                fail(stage);
            } catch (ValidateException e) {
                assertEquals("El XML no respeta el XSD", e.getMessage());
            }
        }
        try {
            // Removing the Numero element also fails the schema check at signing time.
            new FirmaXML(token, "COD").sign(stream(unsigned.replace("<Numero>0001-2026</Numero>", "")),
                    tmp.newFile().getPath(), DIGEST, METHOD, "COD");
            fail();
        } catch (RuntimeException e) {
            assertEquals("El XML no respeta el XSD", e.getMessage());
        }
    }

    @Test
    public void signsDownloadedFile() throws Exception {
        byte[] xml = Files.readAllBytes(new File(COD_XML).toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cod.xml", exchange -> {
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(xml);
            }
        });
        server.start();
        try {
            File dest = tmp.newFile();
            // This overload takes a URL instead of a stream and has no stage argument.
            Map<String, Object> result = new FirmaXML(token, "COD").sign(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/cod.xml", dest.getPath(), DIGEST, METHOD);
            assertEquals("OK", result.get("mensaje"));
            assertTrue(new FirmaXML("COD").verify(read(dest)));
        } finally {
            server.stop(0);
        }
    }
}
