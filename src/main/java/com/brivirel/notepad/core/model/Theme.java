/*
 * AppSettings.getTheme returns DEFAULT in this build, so only the regular previews are selected
 * through it.
 */
package com.brivirel.notepad.core.model;

/** S1..S3 select the alternate template previews; DEFAULT keeps the regular ones. */
public enum Theme {
    DEFAULT, S1, S2, S3
}
