package org.jalsadex;

/**
 * Checked exception for XML parsing, schema or signature check failures.
 */
public class ValidateException extends java.lang.Exception {
    public ValidateException() {
        super("Errores en el XML");
    }

    public ValidateException(String message) {
        super(message);
    }

}
