/*
 * Thrown when a flow's configuration or script cannot be used.
 */
package com.calvatro.util.flow.core;

public class FlowConfigException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FlowConfigException(String message) {
        super(message);
    }

    public FlowConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
