/*
 * Unchecked exception for a failure while writing messages; it keeps the cause.
 */
package com.ai.aif.log4x.message.producer;

public class ProducerException extends RuntimeException {
    public ProducerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
