/*
 * Lets enum constants expose a message key string.
 */
package org.jalsadex;

public interface NamedEnum {

    String messageKey();
}
