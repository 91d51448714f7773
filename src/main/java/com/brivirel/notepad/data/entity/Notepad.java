package com.brivirel.notepad.data.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A notepad row (table notepad) plus, when listed, its first page's id and file names.
 * Files live under <external files>/notepads/<notepad id>/: the custom background there, each
 * page's files in the sub-folder <page id>/.
 */
public class Notepad implements Serializable {

    /**
     * Fixed names, so each notepad folder holds one background file and one preview file under
     * these names.
     */
    private static final String BACKGROUND_FILE_NAME = "background.png";
    private static final String PREVIEW_FILE_NAME = "preview.png";

    private long id;
    private String name;
    private int style;
    private long bornTime;
    private long updateTime;
    /**
     * Name of a TemplateCatalog template; getTemplate looks it up on every call rather than
     * keeping the result.
     */
    private String templateId;
    private int width;
    private int height;
    /**
     * -1 marks "first page not known", as for a notepad built by the constructor and not yet read
     * back with its pages.
     */
    private long pageId = -1;
    /**
     * File name of the first page's thumbnail, null until that page is saved; hasPages and
     * getThumbnailPath both depend on it.
     */
    private String thumbnail;
    private String snapshot;
    private boolean passcodeEnabled;
    private boolean customTemplate;
    private String templateFileName;

    public Notepad() {
    }

    /** A new notepad of the screen's size, created now. */
    public Notepad(String title, TemplateCatalog.Template template) {
        this.name = title;
        this.templateId = template.getName();
        this.bornTime = System.currentTimeMillis();
        // The update time starts equal to the creation time, so a new notepad sorts as both just
        // made and just changed; its size is the screen's at creation.
        this.updateTime = bornTime;
        Point size = AppSettings.getInstance().getScreenSize();
        this.width = size.x;
        this.height = size.y;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return getName();
    }

    public void setTitle(String title) {
        setName(title);
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public long getBornTime() {
        return bornTime;
    }

    public void setBornTime(long bornTime) {
        this.bornTime = bornTime;
    }

    public Date getCreationDate() {
        return new Date(bornTime);
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public TemplateCatalog.Template getTemplate() {
        return TemplateCatalog.findTemplate(templateId);
    }

    public TemplateCatalog.Template getPaperStyle() {
        return getTemplate();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** The first page's id, -1 when not known. */
    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    /** Key of the progress shown on the notepad's tile: its first page. */
    public long getGuid() {
        // Same value as the first page's NotepadPage.getGuid, so progress reported for that page
        // shows on this notepad's tile.
        return pageId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    /** True once the first page has been saved (it then has a thumbnail). */
    public boolean hasPages() {
        return thumbnail != null;
    }

    /** The first page's thumbnail as an image URI, null when there is none. */
    public String getThumbnailPath() {
        return getPageThumbnailPath(id, pageId, thumbnail);
    }

    public boolean isLocked() {
        return passcodeEnabled;
    }

    public void setPasscodeEnabled(boolean passcodeEnabled) {
        this.passcodeEnabled = passcodeEnabled;
    }

    public boolean isCustomTemplate() {
        return customTemplate;
    }

    public boolean hasCustomBackground() {
        return isCustomTemplate();
    }

    public void setCustomTemplate(boolean customTemplate) {
        this.customTemplate = customTemplate;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    /** Path of the custom background image. */
    public String getBackground() {
        // The path is built from the id alone, so it comes back even when isCustomTemplate is
        // false.
        return getBackgroundPath(id);
    }

    public static String getBackgroundPath(long notepadId) {
        return getDirectory(notepadId).append(BACKGROUND_FILE_NAME).toString();
    }

    /** Decodes a custom background as a mutable bitmap. */
    public static Bitmap decodeBackground(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable so the result can be drawn on; BitmapFactory.decodeFile returns null when the
        // file is missing or can't be decoded.
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadBackgroundBitmap(long notepadId) {
        return decodeBackground(getBackgroundPath(notepadId));
    }

    public static Bitmap loadBackground(long notepadId) {
        return loadBackgroundBitmap(notepadId);
    }

    /** The notepad's folder, ending with '/'. */
    public static StringBuilder getDirectory(long notepadId) {
        // Each call returns a new StringBuilder, so callers can append to it freely; for id 7 it
        // holds <external files>/notepads/7/.
        File root = NotepadApplication.getInstance().getExternalFilesDir(null);
        return new StringBuilder(root.getAbsolutePath()).append("/notepads/").append(notepadId).append('/');
    }

    public static File getNotepadPath(long notepadId) {
        return new File(getDirectory(notepadId).toString());
    }

    public static String getPreviewFileName() {
        return PREVIEW_FILE_NAME;
    }

    /** The page's folder, ending with '/'. */
    public static String getPageFolderPath(long notepadId, long pageId) {
        // For notepad 7 and page 12 this gives <external files>/notepads/7/12/.
        return getDirectory(notepadId).append(pageId).append('/').toString();
    }

    public static String getPagePath(long notepadId, long pageId) {
        return getPageFolderPath(notepadId, pageId);
    }

    public static String getSourcePagePath(long notepadId, long pageId) {
        return getPagePath(notepadId, pageId);
    }

    /** Folder for the page's working files (downloaded images), ending with '/'. */
    public static String getPageCachePath(long notepadId, long pageId) {
        return getPageFolderPath(notepadId, pageId) + "cache/";
    }

    /** A page file as an image URI. */
    public static String getPageFilePath(long notepadId, long pageId, String fileName) {
        return "file://" + getPageFolderPath(notepadId, pageId) + fileName;
    }

    public static String buildSnapshotPath(long notepadId, long pageId, String fileName) {
        return getPageFilePath(notepadId, pageId, fileName);
    }

    /** The page's thumbnail as an image URI; version is its thumbnail file name, null when none. */
    public static String getPageThumbnailPath(long notepadId, long pageId, String version) {
        // A null version means the page was never saved, so null is passed on instead of a path to
        // a file that isn't there.
        return version == null ? null : getPageFilePath(notepadId, pageId, version);
    }

    public static void deleteFiles(long notepadId) {
        // Removes the whole notepad folder, with its page folders and background.
        FileUtils.deleteRecursively(getDirectory(notepadId).toString());
    }
}
