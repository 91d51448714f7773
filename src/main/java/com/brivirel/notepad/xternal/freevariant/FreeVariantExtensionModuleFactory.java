/*
 * Single-method factory instantiated by class name; the module it returns may be null.
 */
package com.brivirel.notepad.xternal.freevariant;

/**
 * Factory of FreeVariantExtensionModule, connected by class name from
 * {@link FreeVariantExtensionManager}.
 */
public interface FreeVariantExtensionModuleFactory {

    FreeVariantExtensionModule factory();
}
