/*
 * Stand-in for Mac OS X's Java runtime (com.apple.eawt), which only exists on
 * that host. It keeps the registered listeners; this host sends no events.
 */
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

/**
 * The running application, as seen by the host's menus and events.
 */
public class Application {

    private static final Application application = new Application();

    private final List<ApplicationListener> listeners =
            new ArrayList<ApplicationListener>();

    /**
     * @return the one instance for this program
     */
    public static Application getApplication() {
        return application;
    }

    /**
     * Removes Preferences from the host's application menu; there is no such menu here.
     */
    public void removePreferencesMenuItem() {
    }

    /**
     * Enables About in the host's application menu; there is no such menu here.
     *
     * @param enabled true to enable
     */
    public void setEnabledAboutMenu(boolean enabled) {
    }

    /**
     * @param listener receives the host's application events
     */
    public void addApplicationListener(ApplicationListener listener) {
        listeners.add(listener);
    }
}
