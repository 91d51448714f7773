package com.brivirel.notepad.events;

/**
 * Posted when the cut button is tapped again in the cut layer: a fresh cut frame is wanted.
 */
public class CutEvent {
}
