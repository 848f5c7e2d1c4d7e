/*
 * JUnit tests that sign a PDF/A fixture with a SoftHSM token through FirmaPDF and read the results
 * back with iText's PdfReader and AcroFields. One logged-in token and one FirmaPDF are shared by
 * the whole class: they are opened before the tests and destroyed after all of them, while each
 * test writes into its own temporary folder. The tests cover empty signature fields, certified and
 * locked signatures, invisible and placed fields, signing downloaded files, detecting changed
 * content and adding a document time stamp from a local BouncyCastle TSA.
 */
package org.jalsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.TSAClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmaPDFTest {

    /**
     * PDF/A fixture whose last page is page 2 and whose raw bytes contain the text Documento de
     * prueba.
     */
    static final String PDFA = "src/test/resources/pdfa.pdf";

    /**
     * Static because the token stays logged in across all tests; TokenWrapper allows only one
     * login to the library per process.
     */
    static TokenWrapper token;
    static FirmaPDF firmador;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void open() {
        token = TokenWrapperTest.openToken();
        firmador = new FirmaPDF(token);
    }

    @AfterClass
    public static void close() {
        token.destroy();
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /** Signs the PDF/A fixture once: certified for form filling, visible on the last page. */
    private String signedOnce() throws Exception {
        String dest = path("firmado.pdf");
        firmador.signWithTokenFromFile(PDFA, dest, "SHA-256", CryptoStandard.CMS,
                true, false, null, null, true, true, false);
        return dest;
    }

    @Test
    public void addSignFieldsAddsEmptyFieldsToPdfA() throws Exception {
        String dest = path("campos.pdf");
        // addSignFields returns the first field's name; with prefix firma and a count of 2 it
        // creates the blank signature fields firma_1 and firma_2.
        assertEquals("firma_1", firmador.addSignFields(new FileInputStream(PDFA), dest, "firma", 2));
        AcroFields af = new PdfReader(dest).getAcroFields();
        assertTrue(af.getBlankSignatureNames().contains("firma_1"));
        assertTrue(af.getBlankSignatureNames().contains("firma_2"));
    }

    @Test
    public void firstSignatureIsCertifiedAndVisibleOnLastPage() throws Exception {
        String dest = signedOnce();
        PdfReader reader = new PdfReader(dest);
        assertEquals(PdfSignatureAppearance.CERTIFIED_FORM_FILLING, reader.getCertificationLevel());
        AcroFields af = reader.getAcroFields();
        // Page 2 is the fixture's last page, where the visible field is placed.
        assertEquals(2, af.getFieldPositions("firma_1").get(0).page);
        assertTrue(af.verifySignature("firma_1").verify());
        // verifyAllSigns returns a text summary beginning Firma v for a valid signature and Firma
        // NO v for an invalid one.
        assertTrue(firmador.verifyAllSigns(dest).startsWith("Firma v"));
        assertTrue(firmador.verifyAllSigns(dest).contains("Firmante: Juan Perez"));
        assertEquals("OK", firmador.verify(dest).get("mensaje"));
    }

    @Test
    public void laterLockedSignatureIsAppendedWithFieldLock() throws Exception {
        String first = signedOnce();
        String dest = path("dos.pdf");
        firmador.signWithTokenFromFile(first, dest, "SHA-256", CryptoStandard.CADES,
                false, true, null, null, true, true, false);
        AcroFields af = new PdfReader(dest).getAcroFields();
        assertEquals(2, af.getSignatureNames().size());
        // The new signature covers the whole file while firma_1 covers only the earlier revision,
        // which shows the second signature was appended as an incremental update.
        assertTrue(af.signatureCoversWholeDocument("firma_2"));
        assertFalse(af.signatureCoversWholeDocument("firma_1"));
        // The field lock ends up in the field's merged dictionary, so getMerged(0) finds /Lock.
        assertNotNull(af.getFieldItem("firma_2").getMerged(0).get(PdfName.LOCK));
        Map<String, Object> result = firmador.verify(dest);
        assertEquals("OK", result.get("mensaje"));
        // verify reports 2 under nro_firma for the two signatures in the file.
        assertEquals(2, result.get("nro_firma"));
    }

    @Test
    public void invisibleSignatureAndSameSignerRefused() throws Exception {
        String dest = path("invisible.pdf");
        // This overload takes no digest or crypto standard; the signature it makes has a
        // zero-width field named firma_invisible_1.
        firmador.signWithTokenFromFile(PDFA, dest, true, false, null, null, false, true, false);
        AcroFields af = new PdfReader(dest).getAcroFields();
        assertEquals("firma_invisible_1", af.getSignatureNames().get(0));
        assertEquals(0, af.getFieldPositions("firma_invisible_1").get(0).position.getWidth(), 0);
        try {
            // With the last flag set to true, a second signature by the token's certificate is
            // refused, and no output file is created.
            firmador.signWithTokenFromFile(dest, path("otra.pdf"), false, false, null, null, false, true, true);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Ya ha firmado este documento", e.getMessage());
        }
        assertFalse(new File(path("otra.pdf")).exists());
    }

    @Test
    public void signatureFillsFieldAddedAtGivenRectangle() throws Exception {
        String dest = path("campo.pdf");
        // The trailing numbers 100, 50, 150, 250 come back as bottom 100, left 50, top 150 and
        // right 250, so they are read as bottom, left, top, right.
        new FirmaPDF(token).signWithTokenFromFile(PDFA, dest, true, false, null, 1, true, true, false,
                100, 50, 150, 250);
        AcroFields af = new PdfReader(dest).getAcroFields();
        assertEquals("firma_1", af.getSignatureNames().get(0));
        Rectangle r = af.getFieldPositions("firma_1").get(0).position;
        assertEquals(50, r.getLeft(), 0.01);
        assertEquals(100, r.getBottom(), 0.01);
        assertEquals(250, r.getRight(), 0.01);
        assertEquals(150, r.getTop(), 0.01);
        // No dest_temp file may remain after signing.
        assertFalse(new File(dest + "_temp").exists());
        String visible = path("visible.pdf");
        // Passing null instead of the field count with the same numbers puts the signature at
        // exactly the same rectangle as the added field above.
        new FirmaPDF(token).signWithTokenFromFile(PDFA, visible, true, false, null, null, true, true, false,
                100, 50, 150, 250);
        assertEquals(lados(r), lados(new PdfReader(visible).getAcroFields().getFieldPositions("firma_1").get(0).position));
        FirmaPDF porDefecto = new FirmaPDF(token);
        // After a signing call without coordinates, addSignFields on the same FirmaPDF places its
        // field at the default rectangle left 195, bottom 242, right 340, top 265.
        porDefecto.signWithTokenFromFile(PDFA, visible, true, false, null, null, true, true, false);
        porDefecto.addSignFields(new FileInputStream(PDFA), dest, "firma", 1);
        assertEquals(lados(new Rectangle(195, 242, 340, 265)),
                lados(new PdfReader(dest).getAcroFields().getFieldPositions("firma_1").get(0).position));
    }

    /**
     * Joins left, bottom, right and top into one string so rectangles are compared by value and a
     * failure shows all four sides.
     */
    private static String lados(Rectangle r) {
        return r.getLeft() + " " + r.getBottom() + " " + r.getRight() + " " + r.getTop();
    }

    @Test
    public void signerWithoutNameAttributesIsShownByCommonName() throws Exception {
        // Self-signed certificate whose subject has only a common name and a country, so the
        // signer summary has to fall back to the CN.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Sin Nombre, C=PY");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
                name, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        String dest = path("sin_nombre.pdf");
        // signPDF takes the chain and private key directly, here with the BC provider, instead of
        // the token.
        firmador.signPDF(new FileInputStream(PDFA), dest, new Certificate[]{cert}, kp.getPrivate(), "SHA-256", "BC",
                CryptoStandard.CMS, null, null, null, null, false, true, true, null, false);
        assertTrue(firmador.verifyAllSigns(dest).contains("Firmante: Sin Nombre\n"));
        assertTrue(firmador.verifyAllSignsForWeb(dest).get(0).startsWith("Firma de \"Sin Nombre\": v"));
    }

    @Test
    public void signsDownloadedFileUnderItsName() throws Exception {
        byte[] pdf = Files.readAllBytes(new File(PDFA).toPath());
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/docs/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only doc.pdf and bajar are served; any other path under /docs/ gets a 404 with no
            // body, as length -1 means.
            boolean found = path.equals("/docs/doc.pdf") || path.equals("/docs/bajar");
            if (path.equals("/docs/bajar"))
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"bajado.pdf\"");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? pdf.length : -1);
            if (found)
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(pdf);
                }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
        try {
            // dest is a directory ending in the separator. The downloaded name is added to it,
            // taken from the URL path for doc.pdf and from the Content-Disposition filename for
            // bajar, which gives bajado.pdf.
            String dest = tmp.getRoot().getPath() + File.separator;
            firmador.signWithTokenFromURL(base + "doc.pdf", dest, "SHA-256", CryptoStandard.CADES,
                    true, false, null, null, true, true, false);
            assertTrue(firmador.verifyAllSigns(dest + "doc.pdf").startsWith("Firma v"));
            firmador.signWithTokenFromURL(base + "bajar", dest, "SHA-256", CryptoStandard.CADES,
                    true, false, null, null, false, true, false);
            assertTrue(firmador.verifyAllSigns(dest + "bajado.pdf").startsWith("Firma v"));
            try {
                // The server answers 404, which is reported as Archivo no encontrado.
                firmador.signWithTokenFromURL(base + "falta.pdf", dest, "SHA-256", CryptoStandard.CADES,
                        true, false, null, null, true, true, false);
                fail();
            } catch (RuntimeException e) {
                assertEquals("Archivo no encontrado", e.getMessage());
            }
        } finally {
            // stop(0) shuts the server down at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void changedContentIsReportedNotValid() throws Exception {
        String signed = signedOnce();
        // ISO-8859-1 maps each byte to one char and back, so in the written file only the replaced
        // characters change.
        String text = new String(Files.readAllBytes(new File(signed).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("Documento de prueba"));
        String changed = path("cambiado.pdf");
        // A replacement of the same length (prueba to pruebo) keeps every byte offset, so the PDF
        // still parses and only the signature's digest check fails.
        Files.write(new File(changed).toPath(),
                text.replace("Documento de prueba", "Documento de pruebo").getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(firmador.verifyAllSigns(changed).startsWith("Firma NO v"));
        assertTrue(firmador.verify(changed).get("mensaje").toString().contains("Juan Perez"));
        List<String> web = firmador.verifyAllSignsForWeb(changed);
        assertEquals(1, web.size());
        assertTrue(web.get(0).startsWith("Firma de \"Juan Perez\": NO v"));
        assertTrue(firmador.verifyAllSignsForWeb(signed).get(0).startsWith("Firma de \"Juan Perez\": v"));
        // A PDF without signatures gives Archivo no firmado rather than an empty summary.
        assertEquals("Archivo no firmado", firmador.verifyAllSigns("src/test/resources/simple.pdf"));
    }

    @Test
    public void addLtvAddsDocumentTimeStamp() throws Exception {
        String signed = signedOnce();
        String dest = path("ltv.pdf");
        PdfReader reader = new PdfReader(signed);
        // Append mode keeps the bytes covered by firma_1 unchanged, so firma_1 still verifies
        // after the time stamp is added.
        PdfStamper stp = PdfStamper.createSignature(reader, new FileOutputStream(dest), '\0', null, true);
        // The document time stamp is stored in a field named sello, which the assertions below
        // look up.
        firmador.addLtv(stp, stp.getSignatureAppearance(), null, null, new TestTsa(), "sello");
        AcroFields af = new PdfReader(dest).getAcroFields();
        assertEquals(2, af.getSignatureNames().size());
        assertEquals(PdfName.ETSI_RFC3161, af.getSignatureDictionary("sello").get(PdfName.SUBFILTER));
        assertTrue(af.signatureCoversWholeDocument("sello"));
        assertTrue(af.verifySignature("firma_1").verify());
    }

    /** The caller's time-stamp authority: BouncyCastle's generator with a throwaway certificate. */
    static class TestTsa implements TSAClient {
        /**
         * Space reserved for the token in the signature; 8192 bytes leaves room for the embedded
         * certificate.
         */
        public int getTokenSizeEstimate() {
            return 8192;
        }

        public MessageDigest getMessageDigest() throws java.security.GeneralSecurityException {
            return MessageDigest.getInstance("SHA-256");
        }

        /**
         * Each call makes a fresh key and a self-signed certificate whose critical extended key
         * usage allows only time stamping, which TimeStampTokenGenerator requires of its signing
         * certificate.
         */
        public byte[] getTimeStampToken(byte[] imprint) throws Exception {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            X500Name name = new X500Name("CN=TSA de prueba");
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
            X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
                    name, kp.getPublic())
                    .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                    .build(signer);
            TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
                    new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(signer, cert),
                    new JcaDigestCalculatorProviderBuilder().build().get(
                            new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                    new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3.4"));
            gen.addCertificates(new CollectionStore<X509CertificateHolder>(Collections.singletonList(cert)));
            // The request carries the SHA-256 imprint that iText computed with getMessageDigest;
            // the token gets serial number 10 and the current time.
            return gen.generate(new TimeStampRequestGenerator().generate(NISTObjectIdentifiers.id_sha256, imprint),
                    BigInteger.TEN, new Date()).getEncoded();
        }
    }
}
