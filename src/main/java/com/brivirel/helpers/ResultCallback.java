package com.brivirel.helpers;

/**
 * Reports exactly one outcome: success, failure with a message, or cancellation.
 */
public interface ResultCallback {
    void onSuccess();

    void onFailure(String error);

    void onCancel();
}
