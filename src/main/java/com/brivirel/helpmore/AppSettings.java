/*
 * Fixed answers the help library asks for. Only the help page address can change after
 * construction; everything else is set when the object is made or is constant.
 */
package com.brivirel.helpmore;

import android.content.Context;
import android.graphics.Color;

import com.brivirel.core.DebugConfig;
import com.brivirel.helpers.JsBridge;
import com.brivirel.notepad.free.R;

/**
 * What the host app tells the help library: where the pages are, the support mail and the
 * JavaScript bridge.
 */
public class AppSettings {

    private final JsBridge jsBridge;
    private final String mailSubject;
    private String helpPageUrl;

    public AppSettings(Context context) {
        // The bridge is built once per settings object and reused by every getJsBridge call.
        jsBridge = new JsBridge(context);
        // The subject is read from resources once, in the constructor.
        mailSubject = context.getString(R.string.help_mail_subject);
    }

    public String getMailSubject() {
        return mailSubject;
    }

    /**
     * None is set, so the mail text is DeviceInfo.getInfo.
     */
    public String getMailText() {
        return null;
    }

    public JsBridge getJsBridge() {
        return jsBridge;
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    /**
     * The server's page address less the locale and ".html", e.g. "http://host/help_"; null (the
     * default) shows only the bundled pages.
     */
    public String getHelpPageUrl() {
        return helpPageUrl;
    }

    public void setHelpPageUrl(String helpPageUrl) {
        this.helpPageUrl = helpPageUrl;
    }

    /**
     * The folder under assets/ that holds help_<locale>.html.
     */
    public String getAssetFolder() {
        return "help";
    }

    public boolean isLogToFile() {
        // Reads DebugConfig.debug on each call, so a later change to the switch takes effect.
        return DebugConfig.debug;
    }
}
