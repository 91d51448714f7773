package com.brivirel.notepad.xternal;

/**
 * Factory of ExtensionModule
 * Factories are version-specific so they are connected by class name from {@link ExtensionManager} using reflection
 */
public interface ExtensionModuleFactory {

    /**
     * Create actual module
     */
    ExtensionModule factory();
}
