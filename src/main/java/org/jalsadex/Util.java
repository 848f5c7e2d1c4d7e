/*
 * Static helpers for formatting dates with one shared formatter, for file names and labels, for a
 * PDF/A metadata test, and for pulling subject and issuer attributes from an X.509 certificate
 * into a string map. FirmaXML uses getCertInfo to fill the certificate info it returns. Every date
 * method resets the shared formatter's time zone before formatting, so each call depends on
 * setting it first.
 */
package org.jalsadex;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class Util {


    public static Locale pyLocale = new Locale("es", "PY");
    /**
     * A shared mutable instance: each date method sets its own time zone on it before formatting.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", pyLocale);

    /**
     * Date to simple date string in specific format (yyyy-MM-dd HH:mm:ss Z).
     *
     * @param date the date
     * @return the string
     */
    public static String fromDateToSimpleDate(Date date) {
        // Formats in GMT; epoch 0 gives "1970-01-01 00:00:00 +0000". A null date is caught and
        // yields null.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String stringDate = null;
        try {
            stringDate = formatter.format(date);
        } catch (Exception e) {
            stringDate = null;
        }
        return stringDate;
    }

    /**
     * Formats in the calendar's own time zone. A null calendar throws before the try block, so it
     * is not caught.
     */
    public static String calendarToSimpleDate(Calendar cal) {
        formatter.setTimeZone(cal.getTimeZone());
        String stringDate = null;
        try {
            stringDate = formatter.format(cal.getTime());
        } catch (Exception e) {
            stringDate = null;
        }
        return stringDate;
    }

    /**
     * Date to simple date string in specific format (yyyy-MM-dd HH:mm:ss Z).
     *
     * @param time date in string format
     * @return the string
     */
    public static String fromDateToSimpleDate(String time) {
        // A non-numeric string throws NumberFormatException, which is not caught here; epoch
        // milliseconds are expected.
        return fromDateToSimpleDate(Long.parseLong(time));
    }


    /**
     * Treats the value as epoch milliseconds and formats it in the America/Asuncion zone.
     */
    public static String fromDateToSimpleDate(long time) {
        Date date = new Date();
        date.setTime(time);
        formatter.setTimeZone(TimeZone.getTimeZone("America/Asuncion"));
        String stringDate = null;
        try {
            stringDate = formatter.format(date);
        } catch (Exception e) {
            stringDate = null;
        }
        return stringDate;

    }

    /**
     * Writes the text to a file with this name in the system temp directory, overwriting any
     * existing file, using the platform default charset. The path is returned even when writing
     * failed.
     */
    public static String stringToFile(String resource, String name) {
        String tmpDir = System.getProperty("java.io.tmpdir");
        String resourcePath = tmpDir + System.getProperty("file.separator") + name;
        try (BufferedWriter out = new BufferedWriter(
                new FileWriter(resourcePath))) {
            out.write(resource);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Exception ---------");
        }
        return resourcePath;
    }


    /**
     * Checks if is pdf a compliant file.
     *
     * @param xmlMetadata the XML metadata
     * @return true, if is pdf compliant
     */
    public static boolean isPdfACompliant(String xmlMetadata) {
        String partA = "<pdfaid:conformance>A</pdfaid:conformance>";
        String partB = "<pdfaid:conformance>B</pdfaid:conformance>";
        if (xmlMetadata.contains(partA) || xmlMetadata.contains(partB))
            return true;
        else
            return false;
    }

    /**
     * Cuts at the last dot and lowercases the extension, so "Acta.Final.PDF" becomes
     * "Acta.Final_firmado.pdf". A name without a dot, such as "acta", becomes "acta_firmado.",
     * with a trailing dot.
     */
    public static String signedFileName(String fileName) {
        String extension = "";
        String nombreOriginal = fileName;
        int posIniExtension = nombreOriginal.lastIndexOf(".");
        //determino en nombre sin la extension
        if (posIniExtension != -1) {
            extension = nombreOriginal.substring(posIniExtension + 1).toLowerCase();
            nombreOriginal = nombreOriginal.substring(0, posIniExtension);
        }
        return nombreOriginal + "_firmado." + extension;
    }

    /**
     * Keeps the first fileNameMaxLength characters and appends "...", so ("abcdef", 3) gives
     * "abc..."; names at or under the limit come back unchanged.
     */
    public static String getNombreAcotadoLabel(String selectedFile, int fileNameMaxLength) {
        String nombreAcotado = selectedFile;
        if (selectedFile.length() > fileNameMaxLength) {
            nombreAcotado = selectedFile.substring(0, fileNameMaxLength) + "..."; // se acota para mostrarlo en una etiqueta
        }
        return nombreAcotado;
    }

    /**
     * Indexes the first RDN of each attribute directly, so a certificate missing any of the eight
     * attributes throws instead of filling in a default.
     */
    public static Map<String, String> getCertInfoAnt(X509Certificate cert) throws CertificateEncodingException {
        X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
        Map<String, String> certInfo = new HashMap<String, String>();
        RDN subjectO = subject.getRDNs(BCStyle.O)[0];
        RDN subjectG = subject.getRDNs(BCStyle.GIVENNAME)[0];
        RDN subjectSURNAME = subject.getRDNs(BCStyle.SURNAME)[0];
        RDN subjectSN = subject.getRDNs(BCStyle.SN)[0];
        RDN subjectCN = subject.getRDNs(BCStyle.CN)[0];
        RDN subjectOU = subject.getRDNs(BCStyle.OU)[0];

        X500Name issuer = new JcaX509CertificateHolder(cert).getIssuer();
        RDN issuerO = issuer.getRDNs(BCStyle.O)[0];
        RDN issuerSERIALNUMBER = issuer.getRDNs(BCStyle.SERIALNUMBER)[0];

        certInfo.put("subjectO", IETFUtils.valueToString(subjectO.getFirst().getValue()));
        certInfo.put("subjectCN", IETFUtils.valueToString(subjectCN.getFirst().getValue()));
        certInfo.put("subjectOU", IETFUtils.valueToString(subjectOU.getFirst().getValue()));
        certInfo.put("subjectG", IETFUtils.valueToString(subjectG.getFirst().getValue()));
        certInfo.put("subjectSURNAME", IETFUtils.valueToString(subjectSURNAME.getFirst().getValue()));
        certInfo.put("subjectSN", IETFUtils.valueToString(subjectSN.getFirst().getValue()));
        certInfo.put("issuerO", IETFUtils.valueToString(issuerO.getFirst().getValue()));
        certInfo.put("issuerSERIALNUMBER", IETFUtils.valueToString(issuerSERIALNUMBER.getFirst().getValue()));
        certInfo.put("time", new Date().getTime() + "");
        return certInfo;
    }

    /**
     * Fills the same keys as getCertInfoAnt, but a missing attribute becomes "NO_ESPECIFICADO".
     * "time" is the current epoch milliseconds as a string, not a certificate date.
     */
    public static Map<String, String> getCertInfo(X509Certificate cert) throws CertificateEncodingException {
        X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
        Map<String, String> certInfo = new HashMap<String, String>();
        X500Name issuer = new JcaX509CertificateHolder(cert).getIssuer();

        certInfo.put("subjectO", RDNStringValue(subject, BCStyle.O));
        certInfo.put("subjectCN", RDNStringValue(subject, BCStyle.CN));
        certInfo.put("subjectOU", RDNStringValue(subject, BCStyle.OU));
        certInfo.put("subjectG", RDNStringValue(subject, BCStyle.GIVENNAME));
        certInfo.put("subjectSURNAME", RDNStringValue(subject, BCStyle.SURNAME));
        certInfo.put("subjectSN", RDNStringValue(subject, BCStyle.SN));
        certInfo.put("issuerO", RDNStringValue(issuer, BCStyle.O));
        certInfo.put("issuerSERIALNUMBER", RDNStringValue(issuer, BCStyle.SERIALNUMBER));

        certInfo.put("time", new Date().getTime() + "");
        return certInfo;
    }


    /**
     * Takes the first value of the first matching RDN, so only the first entry is kept when
     * several are present.
     */
    public static String RDNStringValue(X500Name subject, ASN1ObjectIdentifier attributeType) {
        if (subject.getRDNs(attributeType) == null || subject.getRDNs(attributeType).length <= 0)
            return "NO_ESPECIFICADO";
        return IETFUtils.valueToString(subject.getRDNs(attributeType)[0].getFirst().getValue());
    }


}
