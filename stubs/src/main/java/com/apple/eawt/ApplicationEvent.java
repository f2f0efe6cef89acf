/*
 * Stand-in for Mac OS X's Java runtime (com.apple.eawt), which only exists on
 * that host.
 */
package com.apple.eawt;

import java.util.EventObject;

/**
 * An event from the host: About, Quit, Open File and the like.
 */
public class ApplicationEvent extends EventObject {

    private final String filename;
    private boolean handled;

    /**
     * @param source where the event comes from
     * @param filename file named by the event, or null
     */
    public ApplicationEvent(Object source, String filename) {
        super(source);
        this.filename = filename;
    }

    /**
     * @return file to open or print, or null
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param handled true once the listener has dealt with the event
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    /**
     * @return true if the listener has dealt with the event
     */
    public boolean isHandled() {
        return handled;
    }
}
