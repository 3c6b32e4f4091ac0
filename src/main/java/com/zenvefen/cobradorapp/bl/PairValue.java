package com.zenvefen.cobradorapp.bl;

/**
 * Status and message of a background step, as the backup workers report them.
 */
public class PairValue {

    // A listener sets them on another thread while the worker polls them
    private volatile String status;
    private volatile String message;

    public PairValue(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

}
