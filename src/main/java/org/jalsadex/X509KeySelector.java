/*
 * Picks the key used to validate an XML signature. select walks every X509Data entry of the
 * KeyInfo and returns the public key of the first X509Certificate whose key algorithm fits the
 * signature method's URI. When nothing fits, or the KeyInfo is null, it throws
 * KeySelectorException.
 */
package org.jalsadex;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the public key of the X509Certificate in the signature's KeyInfo/X509Data whose
 * algorithm fits the signature method (RSA or EC).
 */
public class X509KeySelector extends KeySelector {

    public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose,
                                    AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
        if (keyInfo != null) {
            for (Object info : keyInfo.getContent()) {
                if (!(info instanceof X509Data))
                    continue;
                for (Object o : ((X509Data) info).getContent()) {
                    if (!(o instanceof X509Certificate))
                        continue;
                    final PublicKey key = ((X509Certificate) o).getPublicKey();
                    // The cast expects method to be a SignatureMethod; purpose and context are not
                    // consulted.
                    if (algEquals(((SignatureMethod) method).getAlgorithm(), key.getAlgorithm()))
                        return new KeySelectorResult() {
                            public Key getKey() {
                                return key;
                            }
                        };
                }
            }
        }
        throw new KeySelectorException("No se encontro la clave publica");
    }

    static boolean algEquals(String algURI, String algName) {
        return (algName.equalsIgnoreCase("RSA") && algURI.contains("#rsa-"))
                || (algName.equalsIgnoreCase("EC") && algURI.contains("#ecdsa-"));
    }
}
