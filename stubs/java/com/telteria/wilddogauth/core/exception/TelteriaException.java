// Stands in for com.telteria.wilddogauth.core.exception.TelteriaException of the Telteria (Wilddog) auth SDK (not served).
package com.telteria.wilddogauth.core.exception;

public class TelteriaException extends Exception {
    public TelteriaException(String message) {
        super(message);
    }
}
