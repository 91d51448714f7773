/*
 * Holds four integer thresholds, three event flags, a version and a key, together with the JSON
 * text they came from. Instances come either from the field defaults or from parse, which reads
 * every field from a JSON object. rawJson is kept so AppPreferences can store the text and later
 * call parse on it again. A default instance has an empty rawJson, which makes a stored default
 * read back as defaults.
 */
package com.brivirel.notepad.remoteconfig;

import com.brivirel.notepad.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InterConfig {

    /**
     * Field defaults apply to the no-argument constructor and to any parse that fails. They are 2
     * for each threshold, true for each flag, version 1 and key "INITIAL".
     */
    private int daysAfterFirstLaunch = 2;
    private int sessionsAfterFirstLaunch = 2;
    private int timesPerSession = 2;
    private int multiplicity = 2;

    private boolean isOnStartEvent = true;
    private boolean isOnBackEvent = true;
    private boolean isOnShareEvent = true;

    private int version = 1;
    private String key = "INITIAL";

    private String rawJson = "";

    public InterConfig() {
    }

    public InterConfig(int daysAfterFirstLaunch, int sessionsAfterFirstLaunch, int timesPerSession,
                       int multiplicity, boolean isOnStartEvent, boolean isOnBackEvent,
                       boolean isOnShareEvent, int version, String key, String rawJson) {
        this.daysAfterFirstLaunch = daysAfterFirstLaunch;
        this.sessionsAfterFirstLaunch = sessionsAfterFirstLaunch;
        this.timesPerSession = timesPerSession;
        this.multiplicity = multiplicity;
        this.isOnStartEvent = isOnStartEvent;
        this.isOnBackEvent = isOnBackEvent;
        this.isOnShareEvent = isOnShareEvent;
        this.version = version;
        this.key = key;
        this.rawJson = rawJson;
    }

    /**
     * Parses the given JSON; falls back to the defaults when it cannot be parsed.
     */
    public static InterConfig parse(String rawConfig) {
        // Starts as defaults so a parse failure still returns a usable object.
        InterConfig result = new InterConfig();
        // Logs the whole input text at debug level before parsing.
        Logger.debug("NotepadAndroidInterConf", "Config: " + rawConfig);

        try {
            JSONObject rootObject = new JSONObject(rawConfig);
            // All nine keys are required. If any is missing or cannot be read as the requested
            // type, a JSONException is thrown before this assignment, so none of the parsed values
            // are kept. On success the exact input text is stored as rawJson.
            result = new InterConfig(rootObject.getInt("daysAfterFirstLaunch"),
                    rootObject.getInt("sessionsAfterFirstLaunch"),
                    rootObject.getInt("timesPerSession"),
                    rootObject.getInt("multiplicity"),
                    rootObject.getBoolean("isOnStartEvent"),
                    rootObject.getBoolean("isOnBackEvent"),
                    rootObject.getBoolean("isOnShareEvent"),
                    rootObject.getInt("version"),
                    rootObject.getString("key"),
                    rawConfig
            );


        } catch (JSONException e) {
            // The exception stops here, and the caller receives the defaults with an empty
            // rawJson, never an error.
            e.printStackTrace();
        }

        return result;
    }

    public int getDaysAfterFirstLaunch() {
        return daysAfterFirstLaunch;
    }

    public int getSessionsAfterFirstLaunch() {
        return sessionsAfterFirstLaunch;
    }

    public int getTimesPerSession() {
        return timesPerSession;
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public boolean isOnStartEvent() {
        return isOnStartEvent;
    }

    public boolean isOnBackEvent() {
        return isOnBackEvent;
    }

    public boolean isOnShareEvent() {
        return isOnShareEvent;
    }

    public String getRawJson() {
        return rawJson;
    }

    @Override
    public String toString() {
        // Includes rawJson, so the output repeats the full JSON text.
        return "NotepadAndroidInterConf{" +
                "daysAfterFirstLaunch=" + daysAfterFirstLaunch +
                ", sessionsAfterFirstLaunch=" + sessionsAfterFirstLaunch +
                ", timesPerSession=" + timesPerSession +
                ", multiplicity=" + multiplicity +
                ", isOnStartEvent=" + isOnStartEvent +
                ", isOnBackEvent=" + isOnBackEvent +
                ", isOnShareEvent=" + isOnShareEvent +
                ", version=" + version +
                ", key='" + key + '\'' +
                ", rawJson='" + rawJson + '\'' +
                '}';
    }

}
