/*
 * Adds nothing to its base except a single context constructor, for handles built in code.
 */
package com.brivirel.notepad.view;

import android.content.Context;

/**
 * The handle view that ResizeableViewContainer creates for its pins.
 */
public class ReverseScaleImageView extends BaseReverseScaleImageView {

    public ReverseScaleImageView(Context context) {
        super(context);
    }
}
