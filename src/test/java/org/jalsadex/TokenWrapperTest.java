/*
 * Tests TokenWrapper against a SoftHSM library at a fixed Linux path, with the pin read from the
 * system property token.pin. Each test uses its own wrapper, which is destroyed afterwards, and
 * openToken gives the other test classes a wrapper that is already logged in.
 */
package org.jalsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TokenWrapperTest {

    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * If the property is unset, pin.toCharArray() throws inside initToken's try block, and the
     * result is TOKEN_NO_ENCONTRADO rather than a pin error.
     */
    static final String PIN = System.getProperty("token.pin");

    private final TokenWrapper token = new TokenWrapper();

    /** The SoftHSM token made by stubs/softhsm-token.sh, logged in; destroy it after use. */
    static TokenWrapper openToken() {
        TokenWrapper tw = new TokenWrapper();
        tw.setDriverPath(new String[]{LIBRARY});
        assertEquals(TokenWrapper.RESULTADOS_TOKEN.OK, tw.initToken(PIN));
        return tw;
    }

    @After
    public void destroy() {
        token.destroy();
    }

    @Test
    public void rightPinSkipsMissingDriversAndFindsTheKey() {
        token.setDriverPath(new String[]{"/no/such/driver.so", LIBRARY});
        assertEquals(TokenWrapper.RESULTADOS_TOKEN.OK, token.initToken(PIN));
        assertTrue(token.isInitialized());
        assertTrue(token.getSignCert().getSubjectX500Principal().getName().contains("CN=Juan Perez"));
        assertEquals(token.getSignCert(), token.getChain()[0]);
        assertEquals("RSA", token.getPk().getAlgorithm());
        token.destroy();
        assertFalse(token.isInitialized());
        // SunPKCS11-Token is the name of the provider initToken registers; destroy must have
        // removed it.
        assertEquals(null, java.security.Security.getProvider("SunPKCS11-Token"));
    }

    @Test
    public void wrongPinIsReported() {
        token.setDriverPath(new String[]{LIBRARY});
        // Appending 0 gives a pin the token rejects.
        assertEquals(TokenWrapper.RESULTADOS_TOKEN.PIN_INCORRECTO, token.initToken(PIN + "0"));
        assertFalse(token.isInitialized());
    }

    @Test
    public void missingDriversFindNoToken() {
        // Neither path is a file on the test machine, so both are skipped without a provider being
        // configured.
        token.setDriverPath(new String[]{"/no/such/driver.so", "C:\\Windows\\System32\\eTPKCS11.dll"});
        assertEquals(TokenWrapper.RESULTADOS_TOKEN.TOKEN_NO_ENCONTRADO, token.initToken(PIN));
        assertFalse(token.isInitialized());
    }
}
