/*
 * Holds two flags for the whole process, thumbnails and preview, both on by default, with reset
 * returning them to those defaults. The single instance is created on first use by double-checked
 * locking on a volatile field, so every caller shares the same flags.
 */
package com.brivirel.notepad.graphics.imagetmp;

public class ImageTmpSettings {

	private static volatile ImageTmpSettings instance;

	private boolean thumbnailsEnabled;

	private boolean previewEnabled;

	private ImageTmpSettings() {
		thumbnailsEnabled = true;
		previewEnabled = true;
	}

	public static ImageTmpSettings getInstance() {
		// Reading the volatile field once into a local keeps the common path to a single read once
		// the instance exists.
		ImageTmpSettings localInstance = instance;
		if (localInstance == null) {
			synchronized (ImageTmpSettings.class) {
				// Checked again under the lock, because another thread may have created the
				// instance while this one waited.
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new ImageTmpSettings();
				}
			}
		}
		return localInstance;
	}

	public void setThumbnailsEnabled(boolean thumbnailsEnabled) {
		this.thumbnailsEnabled = thumbnailsEnabled;
	}

	public void setPreviewEnabled(boolean previewEnabled) {
		this.previewEnabled = previewEnabled;
	}

	public boolean isThumbnailsEnabled() {
		return thumbnailsEnabled;
	}

	public boolean isPreviewEnabled() {
		return previewEnabled;
	}

	public void reset(){
		thumbnailsEnabled = true;
		previewEnabled = true;
	}
}
