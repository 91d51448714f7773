/*
 * Plain settings object for the messages client; the constructor sets the code and the server, and
 * the other fields keep their defaults unless assigned.
 */
package com.brivirel.appmessages;

/**
 * Settings of the app-messages client, handed to AppMessagesManager.init.
 */
public class SdkConfig {

    /** A pause longer than this (ms) makes the next resume a new session. */
    public long sessionTimeout = 30 * 60 * 1000L;
    /** The application's code on the messages server. */
    public String applicationCode;
    /** Where requests are posted; empty: no server is set and no campaigns are fetched. */
    public String serverUrl;
    /**
     * Set by NotepadApplication from AppConfig.isDebug.
     */
    public boolean debugLogging;

    public SdkConfig(String applicationCode, String serverUrl) {

        this.applicationCode = applicationCode;
        this.serverUrl = serverUrl;
    }
}
