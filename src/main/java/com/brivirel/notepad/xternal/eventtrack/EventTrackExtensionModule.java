/*
 * Contract for one tracking backend: it names its ModuleId and forwards an event with price
 * details, given a context.
 */
package com.brivirel.notepad.xternal.eventtrack;

import android.content.Context;

import com.brivirel.notepad.billing.PriceInfo;
import com.brivirel.notepad.utils.Event;

/**
 * Sends tracked events to one tracking service.
 */
public interface EventTrackExtensionModule {

    EventTrackExtensionManager.ModuleId getModuleId();

    void trackEvent(Context context, Event event, PriceInfo priceInfo);
}
