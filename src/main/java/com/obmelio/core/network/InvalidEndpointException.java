/*
 * Checked exception for endpoint problems, built with or without a detail message.
 */
package com.obmelio.core.network;

public class InvalidEndpointException extends Exception {

    public InvalidEndpointException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidEndpointException() {
        super();
    }
}
