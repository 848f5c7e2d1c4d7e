/*
 * Hands a schema resource to the XML parser as an LSInput. Only the public id, system id, byte
 * stream and base URI are stored, so a parser reads the resource through getByteStream. The
 * setters for character stream, string data and encoding discard their values, those getters
 * return null, and certified text is always false.
 */
package org.jalsadex;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * LSInput holding a schema resource's ids and byte stream, as returned by ResourceResolver.
 */
public class Input implements LSInput {

    private String publicId;
    private String systemId;
    private InputStream byteStream;
    private String baseURI;

    public Input(String publicId, String systemId, InputStream byteStream) {
        this.publicId = publicId;
        this.systemId = systemId;
        this.byteStream = byteStream;
    }

    /**
     * Always null, so the parser has to decode the bytes from byteStream itself.
     */
    public Reader getCharacterStream() {
        return null;
    }

    public void setCharacterStream(Reader characterStream) {
    }

    public InputStream getByteStream() {
        return byteStream;
    }

    public void setByteStream(InputStream byteStream) {
        this.byteStream = byteStream;
    }

    public String getStringData() {
        return null;
    }

    public void setStringData(String stringData) {
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * No encoding is declared, so the parser works it out from the bytes in byteStream.
     */
    public String getEncoding() {
        return null;
    }

    public void setEncoding(String encoding) {
    }

    public boolean getCertifiedText() {
        return false;
    }

    public void setCertifiedText(boolean certifiedText) {
    }
}
