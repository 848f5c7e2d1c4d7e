/*
 * Signs an XML certificate-of-origin document with an enveloped XML Signature, using a key and
 * certificate from a TokenWrapper, and checks such signatures. Each constructor maps the signer id
 * (COD or CODEH) to an XSD on the classpath and to a reference name. That name is both the element
 * to sign and the "#name" URI. Signing parses and schema-validates the input and requires exactly
 * one element with that name. For CODEH it first checks the last existing signature, then signs,
 * writes the document and checks the last signature again. The verify methods reuse the same
 * parsing and the same check on the last Signature element.
 */
package org.jalsadex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xerces.util.XMLCatalogResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FirmaXML {

    /**
     * Set only by the two-argument constructor, and sign calls it without a null check, so signing
     * needs that constructor.
     */
    private TokenWrapper tokenWrapper;

    /**
     * Classpath locations of the three schema variants, and each constructor picks one of them by
     * signer type. Because these are public, static and not final, reassigning them changes which
     * schema later instances load.
     */
    public static String schemaResourcePath = "/xsd/cod_ver_1.8.0.xsd";

    public static String preSchemaResourcePath = "/xsd/pre-cod_ver_1.8.0.xsd";

    public static String postSchemaResourcePath = "/xsd/post-cod_ver_1.8.0.xsd";

    /**
     * Built once per instance and applied twice per parse: on the parser factory and again through
     * an explicit Validator.
     */
    Schema schema;

    /**
     * Holds the enum constant name, so it is "COD" or "CODEH". It serves as the tag looked up in
     * the document and as the fragment of the signature reference URI.
     */
    String reference;

    public enum XMLSignerType implements NamedEnum {
        /**
         * The constructors resolve the id with valueOf, so only these exact, case-sensitive names
         * are accepted; any other id throws IllegalArgumentException.
         */
        COD("nombre.cod"), CODEH("nombre.eh");

        private String messageKey;

        XMLSignerType(String messageKey) {
            this.messageKey = messageKey;
        }

        @Override
        public String messageKey() {
            return this.messageKey;
        }
    }

    /**
     * No token is set here, so instances built this way can only verify. COD checks against the
     * post schema and CODEH against the full schema.
     */
    public FirmaXML(String signerId) {
        XMLSignerType signer = XMLSignerType.valueOf(signerId);
        URL schemaResource = null;
        if (signer.equals(XMLSignerType.COD)) {
            schemaResource = this.getClass().getResource(postSchemaResourcePath);
            reference = XMLSignerType.COD.name();
        } else if (signer.equals(XMLSignerType.CODEH)) {
            schemaResource = this.getClass().getResource(schemaResourcePath);
            reference = XMLSignerType.CODEH.name();
        }
        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        try {
            // An empty catalog list, wrapped so that absolute classpath paths in schema imports
            // load from the jar and other ids go to the catalog resolver.
            XMLCatalogResolver catalogResolver = new XMLCatalogResolver(new String[0]);
            sf.setResourceResolver(new ResourceResolver(catalogResolver));
            // If the schema resource is not on the classpath, schemaResource stays null and
            // toExternalForm throws a NullPointerException, which this catch does not handle.
            schema = sf.newSchema(new Source[]{new StreamSource(schemaResource.toExternalForm())});
        } catch (SAXException e) {
            e.printStackTrace();
            throw new RuntimeException("No se pudo crear el SCHEMA del " + signerId + " para la verficaci\u00c3\u00b3n de la integridad");
        }
    }


    /**
     * Token-bearing constructor used for signing. COD validates against the pre schema and CODEH
     * against the post schema, so the same id picks a different XSD than the one-argument
     * constructor does.
     */
    public FirmaXML(TokenWrapper tw, String signerId) {
        tokenWrapper = tw;
        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        XMLCatalogResolver catalogResolver = new XMLCatalogResolver(new String[0]);
        sf.setResourceResolver(new ResourceResolver(catalogResolver));
        System.out.println("Signer: " + signerId);
        XMLSignerType signer = XMLSignerType.valueOf(signerId);
        URL schemaResource = null;
        if (signer.equals(XMLSignerType.COD)) {
            schemaResource = this.getClass().getResource(preSchemaResourcePath);
            reference = XMLSignerType.COD.name();
        } else if (signer.equals(XMLSignerType.CODEH)) {
            schemaResource = this.getClass().getResource(postSchemaResourcePath);
            reference = XMLSignerType.CODEH.name();
        }

        try {
            schema = sf.newSchema(new Source[]{new StreamSource(schemaResource.toExternalForm())});
        } catch (SAXException e) {
            e.printStackTrace();
            throw new RuntimeException("No se pudo crear el SCHEMA del " + signerId);
        }
    }

    /**
     * Returns null, without opening the source, when the token is not initialized. Otherwise it
     * fetches the source through HttpClientUtils and signs it under this instance's reference.
     */
    public Map<String, Object> sign(String src, String dest, String digestMethod, String signatureMethod)
            throws GeneralSecurityException, IOException {
        if (!tokenWrapper.isInitialized())
            return null;

        InputStream srcStream = HttpClientUtils.getFileFromUrl(src);

        if (srcStream == null)
            throw new RuntimeException("Archivo no encontrado");

        return sign(srcStream, dest, digestMethod, signatureMethod, reference);
    }

    public XMLSignatureFactory getFac() {
        // Sets a JVM-wide system property before creating the factory, so that the XML security
        // implementation writes base64 signature and certificate values without line breaks.
        System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
        return XMLSignatureFactory.getInstance("DOM");
    }


    /**
     * Returns a map with "certInfo" (subject and issuer fields of the signing certificate) and
     * "mensaje". "mensaje" is "OK" only when the signed document passes the final check, and ""
     * when signing, writing or checking fails. Parse, schema and structure errors throw
     * RuntimeException instead.
     */
    public Map<String, Object> sign(InputStream src, String dest, String digestMethod, String signatureMethod, String reference)
            throws GeneralSecurityException, IOException {
        Map<String, Object> result = new HashMap<String, Object>();
        XMLSignatureFactory fac = getFac();
        // Points at the element whose ID equals the reference name, for example "#CODEH", using
        // the caller's digest algorithm URI and the enveloped transform.
        Reference ref = fac.newReference("#" + reference,
                fac.newDigestMethod(digestMethod, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED,
                        (TransformParameterSpec) null)),
                null, null);
        // Inclusive canonicalization without comments is applied to SignedInfo, with the caller's
        // signature algorithm URI.
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(
                        CanonicalizationMethod.INCLUSIVE,
                        (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(signatureMethod, null),
                Collections.singletonList(ref));
        X509Certificate cert = tokenWrapper.getSignCert();
        // Stored before the document is parsed, so every map returned from this method carries the
        // certificate info, including the early returns with an empty "mensaje".
        result.put("certInfo", Util.getCertInfo(cert));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        List keyInfoList = new ArrayList();
        List x509Content = new ArrayList();
        // X509Data holds the subject DN string and the certificate, and a KeyValue with the public
        // key is added next to it, so the signer's key travels in two forms.
        x509Content.add(cert.getSubjectX500Principal().getName());
        x509Content.add(cert);
        X509Data xd = kif.newX509Data(x509Content);
        keyInfoList.add(xd);
        KeyValue kv = kif.newKeyValue(cert.getPublicKey());
        keyInfoList.add(kv);
        KeyInfo ki = kif.newKeyInfo(keyInfoList);
        Document doc = null;


        try {
            doc = getXmlDocument(src, schema);
        } catch (ValidateException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        // A null document happens only when getXmlDocument swallowed an I/O error.
        if (doc == null)
            throw new RuntimeException("Archivo de Certificado de Origen XML mal formado");
        NodeList nodes = doc.getElementsByTagName(reference);
        System.out.println("node length: " + nodes.getLength());
        System.out.println("reference: " + reference);


        // Zero matches and duplicate matches are both rejected, so the signature always targets a
        // single element.
        if (nodes.getLength() != 1) {
            throw new RuntimeException("Archivo de Certificado de Origen XML mal formado");
        }

        Node node = nodes.item(0);

        //verificar si es firmar a continuacion de la firma anterior
        System.out.println("Verificando firma anterior");
        // A CODEH signature is added only after the earlier signature checks out: an exception
        // during the check or a false result both abort with a RuntimeException.
        if (reference.equals("CODEH")) {
            boolean valid = false;
            try {
                valid = verify(doc, fac);
            } catch (Exception e) {
                System.out.println("Verificacion de firma COD fallo");
                e.printStackTrace();
            }
            if (!valid)
                throw new RuntimeException("No se puede comproboar la integridad de la firma del exportador");
        }


        // Using the parent as the sign context appends the new Signature as the parent's last
        // child, beside the signed element rather than inside it.
        DOMSignContext dsc = new DOMSignContext(tokenWrapper.getPk(),
                node.getParentNode());

        // Create the XMLSignature, but don't sign it yet.
        XMLSignature signature = fac.newXMLSignature(si, ki);
        try {
            // Marshal and signature errors are not rethrown; they return the map with an empty
            // "mensaje" and no file is written.
            signature.sign(dsc);
        } catch (MarshalException m) {
            System.err.println("Error en la formacion del XML");
            m.printStackTrace();
            result.put("mensaje", "");
            return result;
        } catch (XMLSignatureException e) {
            if (e.getCause() instanceof URIReferenceException)
                System.err.println("Error en la referencia");
            e.printStackTrace();
            result.put("mensaje", "");
            return result;
        }
        File file = new File(dest);
        // The destination file is deleted when the JVM exits normally, so it only lasts for the
        // rest of this run.
        file.deleteOnExit();
        TransformerFactory tf = TransformerFactory.newInstance();
        try (OutputStream os = new FileOutputStream(file)) {
            Transformer transformer = tf.newTransformer();
            // Output uses ISO-8859-1, the same encoding that parsing forces on input.
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            transformer.transform(new DOMSource(doc), new StreamResult(os));
        } catch (TransformerConfigurationException e1) {

            e1.printStackTrace();
            result.put("mensaje", "");
            return result;
        } catch (TransformerException e) {

            e.printStackTrace();
            result.put("mensaje", "");
            return result;
        }

        String mensaje = "";
        try {
            // Checks the in-memory document. The last Signature element is now the one just
            // appended, so this confirms the new signature rather than an earlier one.
            boolean valid = verify(doc, fac);
            if (valid)
                mensaje = "OK";
        } catch (Exception e) {
            System.err.println("Fallo validacin");

            e.printStackTrace();
        }
        result.put("mensaje", mensaje);
        return result;
    }

    /**
     * Parses the text and checks its last signature. Parse and schema errors, and exceptions from
     * the check, all surface as ValidateException, while a signature that fails core validation
     * returns false.
     */
    public boolean verify(String xml) throws ValidateException {


        // The bytes are produced as ISO-8859-1 to match the encoding the parser forces. Characters
        // outside Latin-1 turn into '?', which changes the signed content.
        InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1));
        Document doc = getXmlDocument(stream, schema);
        if (doc == null)
            throw new ValidateException("Archivo XML mal formado");
        boolean valid = false;

        try {
            valid = verify(doc, getFac());
        } catch (Exception e) {
            e.printStackTrace();
            throw new ValidateException("No se comprueba la integridad de la firma");
        }
        return valid;
    }

    /**
     * Checks only the last Signature element in document order. The key comes from
     * X509KeySelector, and the method throws when the document holds no signature at all.
     */
    public boolean verify(Document doc, XMLSignatureFactory fac) throws Exception {

        NodeList nl = doc.getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#", "Signature");
        System.out.println("Node Signature list : " + nl.getLength());
        if (nl.getLength() == 0)
            throw new Exception("Cannot find Signature element");
        DOMValidateContext valContext =
                new DOMValidateContext(new X509KeySelector(), nl.item(nl.getLength() - 1));
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);
        boolean coreValidity = signature.validate(valContext);
        // These diagnostics print the signature value status and, when that fails, the status of
        // each reference. They do not change the returned result.
        if (!coreValidity) {
            System.err.println("Signature failed core validation");
            boolean sv = signature.getSignatureValue().validate(valContext);
            System.out.println("signature validation status: " + sv);
            if (!sv) {
                // Check the validation status of each Reference.
                Iterator i = signature.getSignedInfo().getReferences().iterator();
                int j = 0;
                while (i.hasNext()) {
                    boolean refValid =
                            ((Reference) i.next()).validate(valContext);
                    System.out.println("ref[" + j + "] validity status: " + refValid);
                    j++;
                }
            }


        } else {
            System.out.println("Signature passed core validation");
        }
        return coreValidity;
    }

    /**
     * Returns the parsed document, or null when an I/O error is swallowed. Configuration and SAX
     * errors, including schema violations and any DOCTYPE, become ValidateException.
     */
    private static Document getXmlDocument(InputStream fileInputStream,
                                           Schema schema) throws ValidateException {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the getElementsByTagNameNS lookup in verify and for
        // schema validation.
        dbf.setNamespaceAware(true);
        dbf.setSchema(schema);
        try {
            // no se admiten DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            InputSource is = new InputSource(fileInputStream);
            // Forcing the encoding overrides whatever the XML declaration states.
            is.setEncoding("ISO-8859-1");

            doc = dbf.newDocumentBuilder().parse(is);

            // A second, explicit schema pass over the built DOM. Violations found here also raise
            // SAXException and map to the same ValidateException.
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(doc));
        } catch (ParserConfigurationException ex) {
            System.out.println("ParserConfigurationException");
            ex.printStackTrace();
            throw new ValidateException("Error en el parseo del XML");
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (SAXException ex) {
            System.out.println("SAXException");
            ex.printStackTrace();
            throw new ValidateException("El XML no respeta el XSD");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return doc;
    }

}
