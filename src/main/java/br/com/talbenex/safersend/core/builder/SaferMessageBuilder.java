/*
 * Declares an empty class with no fields and no methods of its own.
 */
package br.com.talbenex.safersend.core.builder;

public class SaferMessageBuilder {
}
