package me.TalneVex.LockClient.core.exceptions;

public class CoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoreException(String message) {
        super(message);
    }

    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The message meant for a reader: what went wrong, without the cause's stack. */
    public String getCoreMessage() {
        return getMessage();
    }
}
