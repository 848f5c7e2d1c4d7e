/*
 * Resolves schema imports and includes: absolute paths load from the classpath and everything else
 * is handed to the wrapped resolver.
 */
package org.jalsadex;

import java.io.InputStream;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class ResourceResolver implements LSResourceResolver {
    LSResourceResolver original;

    public ResourceResolver(LSResourceResolver original) {
        this.original = original;
    }

    @Override
    public LSInput resolveResource(String type, String namespaceURI,
                                   String publicId, String systemId, String baseURI) {
        InputStream resourceAsStream = null;

        System.out.println("SystemId: " + systemId);
        try {
            // Only ids beginning with "/" count as classpath resources; a null or relative id goes
            // to the wrapped resolver.
            if (systemId != null && systemId.startsWith("/")) {
                resourceAsStream = this.getClass().getResourceAsStream(systemId);
                System.out.println("stream: " + resourceAsStream);
            } else {
                return original.resolveResource(type, namespaceURI, publicId,
                        systemId, baseURI);
            }
        } catch (Exception e) {
            System.out.println("resolveResource error ");
            e.printStackTrace();
        }
        // Runs for classpath ids and after a caught exception. The stream may be null, either when
        // the resource is missing or when loading failed.
        return new Input(publicId, systemId, resourceAsStream);

    }
}
