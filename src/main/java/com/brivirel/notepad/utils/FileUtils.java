/*
 * File helpers built on java.io and the Android media APIs. readHeader reports what a stored
 * folder holds through two static fields, which reset must clear before each read. The copy
 * methods go down folders recursively and end in one stream copy that always closes its streams.
 * decodeBitmap reads an image's size first, then decodes it downsampled to fit the screen. getPath
 * turns a picked image URI into a file path, copying the content into the cache when the provider
 * gives no path.
 */
package com.brivirel.notepad.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.data.entity.Notepad;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers: copies, deletes, bitmaps on disk, picked-image paths and stored notepad folders. */
public class FileUtils {

    /** Folder type that readHeader reports for a notepad folder. */
    public static final int TYPE_NOTEPAD = 2;
    /** Folder type that readHeader reports for a page folder. */
    public static final int TYPE_PAGE = 3;

    /** Set by readHeader: pages in a notepad folder. */
    public static int pageCount;
    /** Set by readHeader: TYPE_NOTEPAD or TYPE_PAGE, 0 when nothing was read. */
    public static int fileType;

    /**
     * readHeader only counts up and sets values and never clears them, so without this call the
     * counts of earlier reads add together.
     */
    public static void reset() {
        pageCount = 0;
        fileType = 0;
    }

    /**
     * Reads a stored folder: a notepad folder (notepads/<id>/) counts its page folders; a page
     * folder (notepads/<id>/<page id>/) is TYPE_PAGE. A missing path leaves the values reset.
     */
    public static void readHeader(String path) {
        // A null path, or one that is not a folder, leaves both values as they were.
        File file = path == null ? null : new File(path);
        if (file == null || !file.isDirectory()) {
            return;
        }
        File parent = file.getParentFile();
        // A numeric parent means a page folder. notepads/12/34 has parent 12 and is TYPE_PAGE,
        // while notepads/12 has parent notepads and is TYPE_NOTEPAD.
        if (parent != null && isNumber(parent.getName())) {
            fileType = TYPE_PAGE;
            return;
        }
        fileType = TYPE_NOTEPAD;
        for (File child : file.listFiles()) {
            // Only folders with numeric names count as pages. Plain files and other folders are
            // skipped.
            if (child.isDirectory() && isNumber(child.getName())) {
                pageCount++;
            }
        }
    }

    private static boolean isNumber(String name) {
        // The whole name must be digits, so 12a and an empty name don't match.
        return name.matches("\\d+");
    }

    public static void deleteRecursively(String path) {
        deleteRecursively(new File(path));
    }

    public static void deleteRecursive(String path) {
        deleteRecursively(path);
    }

    /**
     * Children are removed before their folder, because File.delete fails on a folder that isn't
     * empty. A plain file has no children. Failed deletes are silent.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /** Copies a file, or a folder with its content. */
    public static void copy(File from, File to) throws IOException {
        // A folder is recreated at the target and each entry is copied under the same name.
        if (from.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        to.getParentFile().mkdirs();
        // The private copy closes this stream.
        copy(new FileInputStream(from), to);
    }

    /** Copies a stream into a file and closes it. */
    private static void copy(InputStream in, File to) throws IOException {
        // The nested try blocks close the output before the input, and close the input even when
        // the output file can't be opened.
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read gives -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Copies a picked image as the notepad's custom background; null on failure. */
    public static File copyTemplate(File image, long notepadId) {
        // Any earlier background at this path is overwritten.
        File target = new File(Notepad.getBackgroundPath(notepadId));
        try {
            copy(image, target);
            return target;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * PNG is lossless, so the quality value has no effect here. Any IOException, including one
     * from close, gives false.
     */
    public static boolean saveBitmap(File file, Bitmap bitmap) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** An image to decode: a file or an open descriptor. */
    public static class BitmapSource {
        /**
         * Exactly one of file and descriptor is set, and decode picks the matching decoder.
         */
        private final File file;
        private final FileDescriptor descriptor;

        public BitmapSource(File file) {
            this.file = file;
            this.descriptor = null;
        }

        public BitmapSource(FileDescriptor descriptor) {
            this.file = null;
            this.descriptor = descriptor;
        }

        /**
         * The new Rect only takes padding that the decoder reports, and it is discarded.
         */
        Bitmap decode(BitmapFactory.Options options) {
            return file != null ? BitmapFactory.decodeFile(file.getAbsolutePath(), options)
                    : BitmapFactory.decodeFileDescriptor(descriptor, new Rect(), options);
        }
    }

    /** Decodes the image downsampled by powers of two until it fits the screen. */
    public static Bitmap decodeBitmap(BitmapSource source) {
        // The first pass reads only the size into outWidth and outHeight and returns no bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        source.decode(options);
        Point screen = AppSettings.getInstance().getScreenSize();
        int sampleSize = 1;
        // The sample size doubles until both sides fit. A 4000x3000 image on a 1080x1920 screen
        // gives 4000, then 2000, then 1000, so the sample size is 4 and the result is 1000x750.
        while (options.outWidth / sampleSize > screen.x || options.outHeight / sampleSize > screen.y) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return source.decode(options);
    }

    /** The image's EXIF orientation, ExifInterface.ORIENTATION_UNDEFINED when unknown. */
    public static int getOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            // A file that can't be read counts as having no known orientation.
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /** True when the orientation turns the image by a quarter, swapping width and height. */
    public static boolean isRotated(int orientation) {
        // Transpose and transverse also turn the image by a quarter, on top of a flip.
        return orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    /**
     * The file path behind a file or media URI. A content URI without one is copied into the
     * cache, whose copy is given; null when it can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        String path = getDataPath(context, uri);
        if (path == null && "content".equalsIgnoreCase(uri.getScheme())) {
            // Every fallback copy goes to the same cache file, so a path given earlier then points
            // at the newest copy.
            File copy = new File(context.getCacheDir(), "picked_image");
            try {
                copy(context.getContentResolver().openInputStream(uri), copy);
                path = copy.getPath();
            } catch (Exception e) {
                // The provider can't be read.
            }
        }
        return path;
    }

    /** The file path that a file URI or the provider's data column gives, null when none. */
    private static String getDataPath(Context context, Uri uri) {
        // A file URI already holds the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Only the first row of the media data column is read. Providers without that column
            // either throw or give no row, and both cases give null.
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // This provider gives no file path.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** True for a content URI with no file behind it: it must be read through the resolver. */
    public static boolean isContentProviderUri(Context context, Uri uri) {
        // Runs the same provider query as getPath, so the two agree on which URIs have no file
        // path.
        return "content".equalsIgnoreCase(uri.getScheme()) && getDataPath(context, uri) == null;
    }
}
