/*
 * Single-method factory whose implementation is created by reflection and asked for its module.
 */
package com.brivirel.notepad.xternal.eventtrack;

/**
 * Factory of EventTrackExtensionModule, connected by class name from
 * {@link EventTrackExtensionManager}.
 */
public interface EventTrackExtensionModuleFactory {

    EventTrackExtensionModule factory();
}
