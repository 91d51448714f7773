/*
 * Maps the help library's layout and view id names to this app's generated R values.
 */
package com.brivirel.helpmore;

import com.brivirel.notepad.free.R;

/**
 * The app's resources that the help library inflates and looks up.
 */
public class AppResources {

    public static class Layouts {
        public static final int help_fragment = R.layout.help_fragment;
    }

    public static class Ids {
        public static final int web_view = R.id.web_view;
    }
}
