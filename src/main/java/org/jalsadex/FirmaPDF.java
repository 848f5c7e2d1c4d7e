/*
 * Signs PDF documents with a certificate chain and private key taken from a TokenWrapper, can
 * pre-create empty signature fields, and reports on the signatures already in a file. The signing
 * entry points open or download the source, and signWithToken passes the wrapper's chain, key,
 * provider and OCSP/TSA/CRL clients to signPDF. signPDF counts existing signatures to choose
 * between a full rewrite and append mode, lays the visible box out in a grid at the bottom of the
 * page, and builds the box text from the certificate subject. It then sets the certification level
 * and signs detached. The rectangle fields and coordenadasFijas are instance state shared across
 * calls, so coordinates fixed by one call stay in force for later calls on the same object.
 */
package org.jalsadex;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAStamper;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSigLockDictionary;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.LtvTimestamp;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class FirmaPDF {

	/**
	 * Supplies the chain, key, provider and revocation/timestamp clients; it stays null with the
	 * no-argument constructor, so signWithToken, verifyAlreadySigned and verify then throw
	 * NullPointerException.
	 */
	private TokenWrapper tokenWrapper;
	/**
	 * Default corners of the signature box in points; addSignFields always uses them, and signPDF
	 * uses them only when coordenadasFijas is true.
	 */
	protected float LLY = 265;
	protected float LLX = 195;
	protected float URY = 242;
	protected float URX = 340;
	/**
	 * Set to true only by the coordinate overload of signWithTokenFromFile and never reset, so
	 * every later signPDF on this instance keeps those coordinates.
	 */
	protected boolean coordenadasFijas = false;
	/**
	 * Prefixes for generated field names, which always get a "_N" suffix, for example firma_1 or
	 * firma_invisible_3.
	 */
	protected static String DEFAULT_FIELD_NAME = "firma";
	protected static String DEFAULT_FIELD_NAME_HIDDEN = "firma_invisible";
	/**
	 * Classpath font loaded by FontFactory for the text inside visible signatures.
	 */
	public static final String FONT = "/fonts/Hasklig-Regular.otf";
	/**
	 * Gap in points between neighbouring boxes in a row, also subtracted from each row's vertical
	 * position.
	 */
	protected static float SEPARATION = 2;
	
	/**
	 * Registers Bouncy Castle so the digest and signature code can use it; Security.addProvider
	 * returns -1 and adds nothing when a provider with that name is already installed, so building
	 * several instances is harmless.
	 */
	public  FirmaPDF(){
		
		// registrar el bouncy castle provider
        BouncyCastleProvider providerBC = new BouncyCastleProvider();
        Security.addProvider(providerBC);
	}

	/**
	 * Chains to the no-argument constructor first so the provider is registered before the wrapper
	 * is stored.
	 */
	public FirmaPDF(TokenWrapper tw) {
		this();
		tokenWrapper = tw;
	}
	
	/**
	 * Añade campos de firma al PDF de entrada para luego usarlos en la firma
	 */
	public String addSignFields(InputStream src, String dest, String field,
			Integer cantFirmas) throws IOException, DocumentException {

		System.out.println("addSignFields");
		// Writes a PDF/A-1A copy of src to dest, adding cantFirmas empty signature fields to page
		// 1; the loop counts down, so each field i is moved 40 points left and down per step, e.g.
		// i=3 gives llx 115, lly 185, urx 260, ury 162.
		PdfReader reader = new PdfReader(src);
		PdfAStamper stamper = new PdfAStamper(reader, new FileOutputStream(dest), PdfAConformanceLevel.PDF_A_1A);

		String newFieldName = null;
		// A null count becomes 0, so no field is added and the method returns null.
		int cantidad = (cantFirmas == null) ? 0 : cantFirmas;
		
		for (int i = cantidad; i > 0; i--) {

			PdfFormField sig = PdfFormField.createSignature(stamper.getWriter());

			newFieldName = field + "_" + i;

			sig.setFieldName(newFieldName);

			float lly = LLY - ((i - 1) * 40);
			float ury = URY - ((i - 1) * 40);
			float llx = LLX - ((i - 1) * 40);
			float urx = URX - ((i - 1) * 40);

			sig.setWidget(new Rectangle(llx, lly, urx, ury),
					PdfAnnotation.HIGHLIGHT_OUTLINE);
			sig.setFlags(PdfAnnotation.FLAGS_PRINT);
			stamper.addAnnotation(sig, 1);

		}

		stamper.close();
		// Because the loop runs from the count down to 1, the name returned is the last one
		// created, field + "_1".
		return newFieldName;
	}

	public void signWithTokenFromURL(String url, String dest, String digestAlgorithm, CryptoStandard subfilter, boolean firstSigner,
			boolean lock, String fieldName, Integer cantidadFirmas, boolean visible, boolean lastPage,boolean checkSameSigner ) 
				throws GeneralSecurityException, IOException, DocumentException {
		// Downloads the source and builds the output path by appending the downloaded name
		// directly to dest, so dest needs a trailing separator to act as a directory.
		InputStream srcStream = HttpClientUtils.getFileFromUrl(url);
		String fullpathAndName = dest + nombreDescargado(HttpClientUtils.lastDownloadedName);
		signWithToken(srcStream, fullpathAndName, digestAlgorithm, subfilter,
				firstSigner, lock, fieldName, cantidadFirmas, visible, lastPage,checkSameSigner);
	}

	/**
	 * Keeps only the text after the last '/' or '\\', e.g. "a/b\\doc.pdf" gives "doc.pdf";
	 * lastIndexOf returns -1 when neither appears, so the whole name is kept. Empty, "." and ".."
	 * are rejected with IOException.
	 */
	private static String nombreDescargado(String nombre) throws IOException {
		if (nombre == null)
			return null;
		String base = nombre.substring(Math.max(nombre.lastIndexOf('/'), nombre.lastIndexOf('\\')) + 1);
		if (base.isEmpty() || base.equals(".") || base.equals(".."))
			throw new IOException("Nombre de archivo invalido: " + nombre);
		return base;
	}

	public void signWithTokenFromFile(String path, String dest, String digestAlgorithm, CryptoStandard subfilter,
			boolean firstSigner, boolean lock, String fieldName, Integer cantidadFirmas, boolean visible, boolean lastPage,boolean checkSameSigner) 
				throws GeneralSecurityException, IOException,DocumentException {
		// Opens the file and delegates; the stream is handed on and not closed here.
		InputStream srcStream = new FileInputStream(path);
		signWithToken(srcStream, dest, digestAlgorithm, subfilter, firstSigner,
				lock, fieldName, cantidadFirmas, visible, lastPage,checkSameSigner);
	}
	public void signWithTokenFromFile(String path, String dest, 
			boolean firstSigner, boolean lock, String fieldName, Integer cantidadFirmas, boolean visible, boolean lastPage,boolean checkSameSigner) 
				throws GeneralSecurityException, IOException,DocumentException {
		InputStream srcStream = new FileInputStream(path);
		// Fixes SHA-256 and CAdES, the values the explicit overload otherwise takes as arguments.
		signWithToken(srcStream, dest, "SHA-256", CryptoStandard.CADES, firstSigner,
				lock, fieldName, cantidadFirmas, visible, lastPage,checkSameSigner);
	}
	public void signWithTokenFromFile(String path, String dest, 
			boolean firstSigner, boolean lock, String fieldName, Integer cantidadFirmas, 
			boolean visible, boolean lastPage,boolean checkSameSigner,
			float LLY, float LLX, float URY, float URX) 
				throws GeneralSecurityException, IOException,DocumentException {
		InputStream srcStream = new FileInputStream(path);
		// Stores the caller's box on the instance and switches signPDF from the computed
		// bottom-of-page layout to these values; the column offset for later signers is still
		// added horizontally.
		this.LLY = LLY;
		this.LLX = LLX;
		this.URY = URY;
		this.URX = URX;
		this.coordenadasFijas = true;
		signWithToken(srcStream, dest, "SHA-256", CryptoStandard.CADES, firstSigner,
				lock, fieldName, cantidadFirmas, visible, lastPage,checkSameSigner);
	}

	public void signWithToken(InputStream srcStream, String dest, String digestAlgorithm, CryptoStandard subfilter, boolean firstSigner,
			boolean lock, String fieldName, Integer cantidadFirmas, boolean visible, boolean lastPage,boolean checkSameSigner) 
					throws GeneralSecurityException, IOException, DocumentException {
		// Returns silently without writing anything when the token is not initialized.
		if(!tokenWrapper.isInitialized())
			return;
		
		// The firstSigner argument is not forwarded; signPDF decides first-signer status from the
		// signatures already in the document.
		signPDF(srcStream, dest, tokenWrapper.getChain(), tokenWrapper.getPk(), digestAlgorithm,
			tokenWrapper.getProviderName(), subfilter, tokenWrapper.getOcspClient(), tokenWrapper.getTsaClient(),
			tokenWrapper.getCrlList(), fieldName, lock, visible, lastPage, cantidadFirmas, checkSameSigner);
		
	}
	

	
	public void signPDF(InputStream src, String dest, Certificate[] chain, PrivateKey pk,
			String digestAlgorithm, String provider, CryptoStandard subfilter, OcspClient ocsp, TSAClient tsa,
			List<CrlClient> crlList, String fieldName, boolean lock, boolean visible,boolean lastPage,Integer cantidadFirmas,boolean checkSameSigner)
					throws GeneralSecurityException, IOException, DocumentException {

		File srcFile = null;
		// With a count and no field name, empty fields are first written to dest + "_temp",
		// fieldName becomes the name addSignFields returns (firma_1), and that file replaces src
		// as the input.
		if (cantidadFirmas != null && fieldName == null) {

			// Añadir campos vacíos para la firma
			String fileWithFieldSignature = dest + "_temp";
			fieldName = addSignFields(src, fileWithFieldSignature, DEFAULT_FIELD_NAME, cantidadFirmas);
			
			srcFile = new File(fileWithFieldSignature);
			// Backup cleanup only; the temp file is also deleted explicitly once signing finishes.
			srcFile.deleteOnExit(); // para que se borre el temporal al cerrar el app
			src = new FileInputStream(srcFile);
		}

		boolean useTempFile = false;

		if (src == null)
			throw new RuntimeException("Archivo no encontrado");

		// Verificar conformidad PDF/A
		PdfReader reader = new PdfReader(src);
		boolean validPdfA = false;

		// PDF/A compliance is judged from the XMP metadata and only produces a console message; a
		// non-compliant file is still signed.
		byte[] metadata = reader.getMetadata();

		if (metadata != null) {
			String xmlMetadata = new String(metadata);
			validPdfA = Util.isPdfACompliant(xmlMetadata);
		}

		// Verify if the document is already signed by the signer
		
		if (checkSameSigner && verifyAlreadySigned(reader))
			throw new RuntimeException("Ya ha firmado este documento");
		
		if (!validPdfA)
			System.out.println("El archivo no es PDF/A Compliant");
		
		
		FileOutputStream os = null;
		try {
			// The output is opened before any stamping, so a locked or unwritable destination
			// fails early with a RuntimeException.
			os = new FileOutputStream(dest);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("No se puede crear el archivo " + dest
					+ ". Verifique que no estÃ© abierto con otra aplicaciÃ³n");
		}

		int firmas = 0;
		boolean firstSigner = true;

		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();
		// The number of existing signatures drives both the first-signer decision and the grid
		// position of the new box.
		firmas = names.size();
		System.out.println("Cantidad de firmas: " + firmas);
		if (firmas > 0)
			firstSigner = false;

		PdfStamper stamper;

		
		// A first signature may rewrite the file, but later ones use append mode, an incremental
		// update that leaves the bytes covered by earlier signatures untouched.
		if (firstSigner) { // a partir de la segunda firma se agrega en modo append
			stamper = PdfAStamper.createSignature(reader, os, '\0');
		} else {
			stamper = PdfAStamper.createSignature(reader, os, '\0',  null, true);
		}
		float alto = 35; // alto de la firma
		float columnas = 5;
		// Layout uses the last page's size: boxes are alto points high and a fifth of the page
		// wide, rows hold 5 boxes and fila = firmas / 5, e.g. the seventh signature (firmas 6)
		// goes in row 1. For a 595x842 page, rawLly = 35, rawLlx = 35 and ancho = 119.
		Rectangle pageSize = reader.getPageSize(reader.getNumberOfPages());
		
		float rawLly = pageSize.getBottom() + alto;
		float rawLlx = pageSize.getLeft() + alto;
		float ancho = pageSize.getWidth() / columnas;
		
		/**
		 * Siempre en la parte inferior, ordenado de izquierda a derecha
		 */
		int fila = firmas / (int) columnas;

		Rectangle rectangle = null;
		
		/**
		 * ********************* lly **********************
		 * 
		 * fila 1 (imagen abajo de las demás firmas) : lly + (1.5*alto) -
		 * (0*alto + SEPARATION) fila 2 (imagen arriba de las demás firmas) :
		 * lly + (1.5*alto) - (1*alto + SEPARATION) fila 3 (imagen arriba de las
		 * demás firmas): lly + (1.5*alto) - (2*alto + SEPARATION)
		 */

		float LLY = coordenadasFijas ? this.LLY : rawLly +(alto*1.5f)  -  ( fila*alto + SEPARATION);
		
		// The local LLY, URY, LLX and URX shadow the fields; computed values for row 0 are LLY =
		// 35 + 52.5 - 2 = 85.5 and URY = 85.5 - 35 = 50.5, and each further row moves both 35
		// points down.
		float URY = coordenadasFijas ? this.URY : rawLly + ( alto*1.5f) - ( alto + (fila * alto + SEPARATION));
		float LLX = coordenadasFijas ? this.LLX : rawLlx;
		float URX = coordenadasFijas ? this.URX : rawLlx+ancho;

		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

		if (visible) {
			if (fieldName == null) {
				// Primero crear campo de firma vacio

				fieldName = DEFAULT_FIELD_NAME + "_" + (firmas + 1);

				// The column is firmas % 5, shifting the box by (ancho + SEPARATION) per column;
				// with firmas 6 on a 595-wide page, llx = 35 + 121 = 156 and urx = 154 + 121 =
				// 275.
				float llx = LLX + (firmas % columnas) * (ancho + SEPARATION);
				float urx = URX + (firmas % columnas) * (ancho + SEPARATION);

				// The box goes on page 1 unless lastPage is set, although its geometry always
				// comes from the last page's size.
				int page = 1;

				if (lastPage)
					page = reader.getNumberOfPages();

				rectangle = new Rectangle(llx, LLY, urx, URY);
				appearance.setVisibleSignature(rectangle, page, fieldName);

			} else
				appearance.setVisibleSignature(fieldName);

			// Stays "Firmante" when the chain is empty or its first certificate is not X.509.
			String firmante = "Firmante";

			if (chain.length > 0) {
				Certificate x = chain[0];
				if (x instanceof X509Certificate) {
					X509Certificate cert = (X509Certificate) x;
					X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
					RDN subjectO = (subject.getRDNs(BCStyle.O).length > 0) ? subject.getRDNs(BCStyle.O)[0] : null;

					RDN subjectG = (subject.getRDNs(BCStyle.GIVENNAME).length > 0) ? subject.getRDNs(
							BCStyle.GIVENNAME)[0] : null;
					RDN subjectSN = (subject.getRDNs(BCStyle.SURNAME).length > 0) ? subject.getRDNs(
							BCStyle.SURNAME)[0] : null;

					// The subject must contain a CN; the first one is taken without a length
					// check, even when given name and surname are present.
					RDN subjectCN = subject.getRDNs(BCStyle.CN)[0];

					RDN subjectOU = (subject.getRDNs(BCStyle.OU).length > 0) ? subject.getRDNs(BCStyle.OU)[0] : null;

					// Given name and surname go on two lines when both exist; otherwise the CN is
					// shown.
					if (subjectG != null && subjectSN != null) {
						String gString = IETFUtils.valueToString(subjectG.getFirst().getValue());
						String snString = IETFUtils.valueToString(subjectSN.getFirst().getValue());
						firmante = gString + "\n" + snString;
					} else
						firmante = IETFUtils.valueToString(subjectCN.getFirst().getValue());
					System.out.println("firmante : " + firmante);
				}
			}

			// Six-point text, WinAnsi-encoded and embedded so the appearance renders without
			// system fonts.
			float fontSize2 = 6;
			Font font2 = FontFactory.getFont(FONT, BaseFont.WINANSI, BaseFont.EMBEDDED, fontSize2);
			appearance.setLayer2Text(firmante);
			appearance.setLayer2Font(font2);

		} else {

			// Invisible signatures always get a new hidden name and a zero-size box on page 1,
			// replacing any fieldName passed in or created above.
			fieldName = DEFAULT_FIELD_NAME_HIDDEN + "_" + (firmas + 1);

			appearance.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1,
					fieldName);
		}

		// Lock plus first signer certifies with no changes allowed. Lock for a later signer adds
		// an approval signature with a field lock dictionary. Unlocked first signers certify with
		// form filling allowed, so later signatures remain possible, and other signers add a plain
		// approval signature.
		PdfSigLockDictionary lockDic = null;
		if (lock && firstSigner) {
			// No Changes Allowed para cerrar campos
			appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		} else if (lock) {
			appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
			lockDic = new PdfSigLockDictionary(PdfSigLockDictionary.LockPermissions.NO_CHANGES_ALLOWED);
			appearance.setFieldLockDict(lockDic);
		}
		else if (firstSigner) {
			appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
		} else {
			appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
		}

		ExternalDigest digest = new BouncyCastleDigest();
		// The private key signs with the requested digest through the named provider, while
		// hashing of the document uses Bouncy Castle.
		ExternalSignature signature = new PrivateKeySignature(pk, digestAlgorithm, provider);

		// Firmar
		try {

			// An estimated size of 0 lets iText size the signature container itself, allowing room
			// for the CRL, OCSP and timestamp data.
			MakeSignature.signDetached(appearance, digest, signature, chain, crlList, ocsp, tsa, 0, subfilter);
			
		} catch (ExceptionConverter e) {
			System.out.println(e.getCause().toString() + " cause");
			// A connection failure reaching the TSA or CRL server is turned into a readable
			// RuntimeException; any other cause is rethrown unchanged.
			if (e.getCause().toString().startsWith("java.net.ConnectException"))
				throw new RuntimeException("Problemas de comunicaciÃ³n con el servidor TSA/CRL");
			else
				throw e;
		} finally {
			// The output stream is closed even when signing fails, releasing the destination file.
			os.close();
		}

		reader.close();
		stamper.close();
		
		// borrar archivo temporal si se generó
		if (srcFile != null) {
			// Deletion failures are only printed, so cleanup never makes a finished signature
			// fail.
			try {
				if (srcFile.delete()) { // returns Boolean value
					System.out.println(srcFile.getName() + " borrado");
				} else {
					System.out.println("No se pudo borrar el archivo temporal: " + srcFile.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls getLtvVerification on the stamper, discarding its result, then adds a document
	 * timestamp from the TSA in fieldName; the ocsp and crl arguments are not used.
	 */
	public void addLtv(PdfStamper stp, PdfSignatureAppearance appearance, OcspClient ocsp, CrlClient crl, TSAClient tsa,
			String fieldName) throws IOException, DocumentException, GeneralSecurityException {
		stp.getLtvVerification();

		LtvTimestamp.timestamp(appearance, tsa, fieldName);

	}

	/**
	 * Compares the subject fields of the wrapper's certificate with each existing signer's as
	 * strings and returns true at the first match, so a different certificate with the same
	 * subject also counts.
	 */
	public boolean verifyAlreadySigned(PdfReader reader) throws IOException, GeneralSecurityException {
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();
		
		for (String name : names) {
			PdfPKCS7 pk = af.verifySignature(name);
			if (CertificateInfo.getSubjectFields(tokenWrapper.getSignCert()).toString()
					.equals(CertificateInfo.getSubjectFields(pk.getSigningCertificate()).toString())) {
				System.out.println("Ya hay firma de: "
						+ CertificateInfo.getSubjectFields(tokenWrapper.getSignCert()).toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "certInfo" built from the token's own certificate, not from the document,
	 * "nro_firma" as the signature count, and "mensaje". The message is "OK" when every signature
	 * verifies, including when there are none; otherwise it lists the failing signers' subjects,
	 * one per line.
	 */
	public Map<String, Object> verify(String documentoFirmado) throws IOException, GeneralSecurityException {

		PdfReader reader = new PdfReader(documentoFirmado);
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();
		String mensaje = "";
		
		Map<String, Object> result = new HashMap<String,Object>();
		boolean ok = true;
		for (String name : names) {
			PdfPKCS7 pk = af.verifySignature(name);

			if (!pk.verify()) {
				ok = false;
				mensaje += "\n"+CertificateInfo.getSubjectFields(pk.getSigningCertificate());
			}

			Calendar cal = pk.getSignDate();

			// verify() is evaluated again here only for logging.
			System.out.println(name + " - Verificación de integridad OK? " + pk.verify());
			System.out.println("Fecha " + Util.calendarToSimpleDate(cal));
		}

		System.out.println("Cantidad de firmas: " + names.size());

		X509Certificate cert = tokenWrapper.getSignCert();
		
		result.put("certInfo", Util.getCertInfo(cert));
		result.put("nro_firma", names.size());
		if(ok)
			mensaje = "OK";
		
		reader.close();
		result.put("mensaje", mensaje);
		return result;
	}

	/**
	 * Produces one line per signature with the signer and whether its integrity check passed, or
	 * an empty list for an unsigned file; the signer is "given surname" when both exist, else the
	 * CN.
	 */
	public List<String> verifyAllSignsForWeb(String documentoFirmado) throws IOException, GeneralSecurityException {

		PdfReader reader = new PdfReader(documentoFirmado);
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();

		List<String> resumen = new ArrayList<String>();

		for (String name : names) {
			PdfPKCS7 pk = af.verifySignature(name);

			Calendar cal = pk.getSignDate();

			X509Certificate cert = pk.getSigningCertificate();

			X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
			RDN subjectO = (subject.getRDNs(BCStyle.O).length > 0) ? subject.getRDNs(BCStyle.O)[0] : null;

			RDN subjectG = (subject.getRDNs(BCStyle.GIVENNAME).length > 0) ? subject.getRDNs(BCStyle.GIVENNAME)[0] : null;
			RDN subjectSN = (subject.getRDNs(BCStyle.SURNAME).length > 0) ? subject.getRDNs(BCStyle.SURNAME)[0] : null;

			RDN subjectCN = subject.getRDNs(BCStyle.CN)[0];

			RDN subjectOU = (subject.getRDNs(BCStyle.OU).length > 0) ? subject.getRDNs(BCStyle.OU)[0] : null;

			String firmante = IETFUtils.valueToString(subjectCN.getFirst().getValue());
			if (subjectG != null && subjectSN != null) {
				String gString = IETFUtils.valueToString(subjectG.getFirst().getValue());
				String snString = IETFUtils.valueToString(subjectSN.getFirst().getValue());
				firmante = gString + " " + snString;
			}

			String validez = "Firma de \"" + firmante + "\": ";

			if (!pk.verify()) {
				validez += "NO vÃ¡lida. ";
				resumen.add(validez);
				continue;
			} else {
				validez += "vÃ¡lida. ";
				resumen.add(validez);
			}

		}
		 

		reader.close();

		return resumen;
	}

	/**
	 * Builds a multi-line report per signature giving validity, field name, signing date and
	 * signer, separated by blank lines; an unsigned file yields "Archivo no firmado".
	 */
	public String verifyAllSigns(String documentoFirmado) throws IOException, GeneralSecurityException {

		PdfReader reader = new PdfReader(documentoFirmado);
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();

		String resumen = "";

		if (names.size() == 0)
			resumen = "Archivo no firmado";

		for (String name : names) {
			PdfPKCS7 pk = af.verifySignature(name);

			String validez = "Firma vÃ¡lida en campo: " + name + "\n";
			if (!pk.verify()) {
				validez = "Firma NO vÃ¡lida en campo: " + name + "\n";
			}

			// The date is the one claimed inside the signature, formatted by
			// Util.calendarToSimpleDate.
			Calendar cal = pk.getSignDate();

			validez += "Fecha de firmado: " + Util.calendarToSimpleDate(cal) + "\n";

			X509Certificate cert = pk.getSigningCertificate();

			X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
			RDN subjectO = (subject.getRDNs(BCStyle.O).length > 0) ? subject.getRDNs(BCStyle.O)[0] : null;

			RDN subjectG = (subject.getRDNs(BCStyle.GIVENNAME).length > 0) ? subject.getRDNs(BCStyle.GIVENNAME)[0] : null;
			RDN subjectSN = (subject.getRDNs(BCStyle.SURNAME).length > 0) ? subject.getRDNs(BCStyle.SURNAME)[0] : null;

			RDN subjectCN = subject.getRDNs(BCStyle.CN)[0];

			RDN subjectOU = (subject.getRDNs(BCStyle.OU).length > 0) ? subject.getRDNs(BCStyle.OU)[0] : null;

			String firmante = IETFUtils.valueToString(subjectCN.getFirst().getValue());
			if (subjectG != null && subjectSN != null) {
				String gString = IETFUtils.valueToString(subjectG.getFirst().getValue());
				String snString = IETFUtils.valueToString(subjectSN.getFirst().getValue());
				firmante = gString + " " + snString;
			}

			validez += "Firmante: " + firmante + "\n";

			resumen += validez + "\n";
		}

		reader.close();

		return resumen;
	}

}
