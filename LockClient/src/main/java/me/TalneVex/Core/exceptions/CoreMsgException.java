/*
 * Checked throwable with a message and cause; catch (Exception) blocks do not catch it.
 */
package me.TalneVex.Core.exceptions;

public class CoreMsgException extends Throwable {

    private static final long serialVersionUID = -1887125626224947L;

    public CoreMsgException(String message, Throwable cause) {
        super(message, cause);
    }

}
