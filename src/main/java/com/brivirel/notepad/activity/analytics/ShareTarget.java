package com.brivirel.notepad.activity.analytics;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.ViewUtils;

public enum ShareTarget {
    SM_MAIL(R.string.share_mail),
    /**
     * The label is picked once, when the enum is initialised. Later results of isAmazonDevice do not
     * change it.
     */
    SM_PHOTOS(ViewUtils.isAmazonDevice() ? R.string.share_photos : R.string.share_gallery),
    SM_PRINT(R.string.share_print),
    SM_OTHERS(R.string.share_more_apps);

    private int stringResId;

    private ShareTarget(int stringResId) {
        this.stringResId = stringResId;
    }

    public String getTitle() {
        return NotepadApplication.getInstance().getString(stringResId);
    }
}
