/*
 * Stand-in for Cordova's CallbackContext: it keeps the answer that would go back to the JavaScript
 * caller, so that the host can read it.
 */
package org.apache.cordova;

public class CallbackContext {
    private String message;
    private boolean error;

    /**
     * Only records the answer; Cordova's own success and error send a PluginResult to the web
     * view.
     */
    public void success(String message) {
        this.message = message;
        this.error = false;
    }

    public void error(String message) {
        this.message = message;
        this.error = true;
    }

    /** The answer sent, or null while none has been. */
    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }
}
