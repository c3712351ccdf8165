/*
 * Checked exception that carries only a message.
 */
package com.obmelio.core.network;

public class InvalidCredentialsException extends Exception {

    public InvalidCredentialsException(final String message) {
        super(message);
    }
}
