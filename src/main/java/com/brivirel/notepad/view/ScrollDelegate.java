/*
 * Lets a layer read and set the page's vertical scroll offset and ask for a refresh, without
 * knowing which view scrolls.
 */
package com.brivirel.notepad.view;

/**
 * Vertical scroll of the page, as the text layer moves it to keep a box above the keyboard.
 */
public interface ScrollDelegate {
    void refresh();

    void setCurrentScroll(float scrollY);

    float getCurrentScroll();
}
