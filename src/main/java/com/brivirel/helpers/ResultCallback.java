package com.brivirel.helpers;

/**
 * Reports exactly one outcome: success, failure with the locale of the bundled page to show (null:
 * the current one), or cancellation.
 */
public interface ResultCallback {
    void onSuccess();

    void onFailure(String locale);

    void onCancel();
}
