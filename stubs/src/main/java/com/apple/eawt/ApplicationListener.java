/*
 * Stand-in for Mac OS X's Java runtime (com.apple.eawt), which only exists on
 * that host.
 */
package com.apple.eawt;

import java.util.EventListener;

/**
 * Receives the host's application events.
 */
public interface ApplicationListener extends EventListener {

    void handleAbout(ApplicationEvent event);

    void handleOpenApplication(ApplicationEvent event);

    void handleReOpenApplication(ApplicationEvent event);

    void handlePreferences(ApplicationEvent event);

    void handlePrintFile(ApplicationEvent event);

    void handleQuit(ApplicationEvent event);

    void handleOpenFile(ApplicationEvent event);
}
