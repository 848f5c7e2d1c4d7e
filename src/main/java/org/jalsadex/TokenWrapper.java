/*
 * Logs in to a PKCS#11 token through a SunPKCS11 provider configured for each driver library, then
 * keeps the first key entry's private key, certificate and chain for signing. The getters return
 * null until initToken succeeds. destroy logs out, removes the provider and clears all state, so
 * the same wrapper can be initialised again. Signing code also gets an OCSP client, a CRL client
 * built from the chain, and no TSA client.
 */
package org.jalsadex;

import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.FailedLoginException;

/**
 * PKCS#11 signing token reached through the SunPKCS11 provider. PKCS#11 login state is per
 * process, so one wrapper is logged in to a library at a time: destroy it before the next.
 */
public class TokenWrapper {

    /**
     * Result of initToken: OK once a key entry is loaded, PIN_INCORRECTO as soon as one library
     * rejects the pin (later libraries are not tried), and TOKEN_NO_ENCONTRADO when no library
     * yields a key.
     */
    public enum RESULTADOS_TOKEN {
        OK, PIN_INCORRECTO, TOKEN_NO_ENCONTRADO
    }

    /**
     * Empty by default, so initToken called before setDriverPath skips the loop and returns
     * TOKEN_NO_ENCONTRADO.
     */
    private String[] driverPath = new String[0];
    private Provider provider;
    private PrivateKey pk;
    private X509Certificate signCert;
    private Certificate[] chain;
    private boolean initialized = false;

    public void setDriverPath(String[] driverPath) {
        this.driverPath = driverPath;
    }

    /**
     * Tries the driver libraries in order, skipping those that don't exist, and takes the first
     * key entry of the first token that logs in with pin.
     */
    public RESULTADOS_TOKEN initToken(String pin) {
        for (String library : driverPath) {
            if (!new File(library).isFile())
                continue;
            Provider p = null;
            try {
                // Each library gets its own configured copy of the provider, named SunPKCS11-Token
                // from the name Token, which is why only one wrapper at a time can have it
                // registered.
                p = Security.getProvider("SunPKCS11").configure("--name=Token\nlibrary=" + library);
                Security.addProvider(p);
                KeyStore ks = KeyStore.getInstance("PKCS11", p);
                // Loading with the pin performs the token login; a rejected pin surfaces as an
                // exception with a FailedLoginException somewhere in its cause chain.
                ks.load(null, pin.toCharArray());
                for (String alias : Collections.list(ks.aliases())) {
                    if (!ks.isKeyEntry(alias))
                        continue;
                    provider = p;
                    // The key password is null because access to the key comes from the login
                    // above.
                    pk = (PrivateKey) ks.getKey(alias, null);
                    signCert = (X509Certificate) ks.getCertificate(alias);
                    chain = ks.getCertificateChain(alias);
                    initialized = true;
                    return RESULTADOS_TOKEN.OK;
                }
                // Reached when the token has no key entry; the finally block then removes this
                // provider and the loop moves on to the next library.
                System.out.println("Token sin clave de firma: " + library);
            } catch (Exception e) {
                // The FailedLoginException may be wrapped by the keystore, so the whole cause
                // chain is searched rather than only e itself.
                for (Throwable t = e; t != null; t = t.getCause())
                    if (t instanceof FailedLoginException)
                        return RESULTADOS_TOKEN.PIN_INCORRECTO;
                System.out.println("Token no disponible en " + library + ": " + e);
            } finally {
                // Runs on every exit from the attempt; the provider stays registered only when a
                // key was loaded, because initialized is set just before that return.
                if (p != null && !initialized)
                    Security.removeProvider(p.getName());
            }
        }
        return RESULTADOS_TOKEN.TOKEN_NO_ENCONTRADO;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public X509Certificate getSignCert() {
        return signCert;
    }

    public PrivateKey getPk() {
        return pk;
    }

    public Certificate[] getChain() {
        return chain;
    }

    public String getProviderName() {
        return provider == null ? null : provider.getName();
    }

    public OcspClient getOcspClient() {
        return new OcspClientBouncyCastle(null);
    }

    /** CRLs are fetched only from the distribution points that the chain's certificates name. */
    public List<CrlClient> getCrlList() {
        List<CrlClient> crlList = new ArrayList<CrlClient>();
        crlList.add(new CrlClientOnline(chain));
        return crlList;
    }

    /** No time-stamp server is configured. */
    public TSAClient getTsaClient() {
        return null;
    }

    public void destroy() {
        if (provider != null) {
            try {
                ((AuthProvider) provider).logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Security.removeProvider(provider.getName());
        }
        // Fields are cleared even when no provider was set, so repeated calls leave the same empty
        // state.
        provider = null;
        pk = null;
        signCert = null;
        chain = null;
        initialized = false;
    }
}
