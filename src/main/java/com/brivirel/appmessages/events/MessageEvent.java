package com.brivirel.appmessages.events;

/**
 * An event reported to the messages client (AppMessagesManager.addMessageEvent), kept as a type only.
 */
public class MessageEvent {
}
