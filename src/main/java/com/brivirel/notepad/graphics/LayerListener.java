/*
 * Callback through which a page learns that one of its layers has loaded.
 */
package com.brivirel.notepad.graphics;

/**
 * Told by each layer once it has finished loading its content.
 */
public interface LayerListener {
    void onLayerLoaded();
}
