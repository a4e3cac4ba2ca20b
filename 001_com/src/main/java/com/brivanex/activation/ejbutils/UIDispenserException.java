/*
 * Checked exception UIDispenser throws when it cannot obtain a high key, optionally carrying the
 * cause.
 */
package com.brivanex.activation.ejbutils;

public class UIDispenserException extends java.lang.Exception {
    public UIDispenserException() {
    }

    public UIDispenserException(String message) {
        super(message);
    }

    public UIDispenserException(String message, Throwable cause) {
        super(message, cause);
    }
}
