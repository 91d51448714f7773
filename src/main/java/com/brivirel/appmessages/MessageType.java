/*
 * The two campaign kinds; loadCampaigns drops RATE ones once the app is rated.
 */
package com.brivirel.appmessages;

/**
 * Kinds of campaign: RATE asks for a rating of this version, INFO just tells something.
 */
public enum MessageType {
    RATE,
    INFO
}
