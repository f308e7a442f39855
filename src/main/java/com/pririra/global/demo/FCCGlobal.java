/*
 * Application subclass that holds state shared by FCCDemo and FCCSetup for the life of the
 * process: the single CQClient, the display language, the custom-number mode, and a serviceChanged
 * flag that FCCSetup sets and FCCDemo clears.
 */
package com.pririra.global.demo;

import android.app.Application;

import com.pririra.cqclient.CQClient;

/**
 * This class stores CQClient object.
 *
 * (Application)
 */
public class FCCGlobal extends Application {

    public CQClient cqClient;
    private String Locale = null;
    private boolean customMDN = false;
    /**
     * Set by FCCSetup after a custom number is saved; FCCDemo.onResume resets it and
     * re-initializes the client.
     */
    private boolean serviceChanged = false;

    /* Constructor */
    public FCCGlobal() {
        super();
    }

    public void setLocale (String locale) {
        Locale = locale;
    }

    public String getLocale () {
        return Locale;
    }

    public void setCustomMDN (boolean mode) {
        customMDN = mode;
    }

    public boolean getCustomMDN () {
        return customMDN;
    }

    public void setServiceChanged (boolean mode) {
        serviceChanged = mode;
    }

    public boolean getServiceChanged () {
        return serviceChanged;
    }
}
