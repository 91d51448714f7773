/*
 * Serves notepad pages to other apps as PNG images through content uris, rendering a page on
 * demand when no cached copy exists. parseShareUri turns a four-segment share uri into the notepad
 * and page loaded from NotepadRepository. renderPage draws the template or custom background with
 * the page's saved snapshot on top. openFile returns a cached file from the share directory when
 * one exists and otherwise streams a fresh render through a pipe fed by PageWriterThread; query
 * instead renders into the share directory, so later reads find the file.
 */
package com.brivirel.notepad.data.provider;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.utils.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Provides access to notepad page snapshots to different apps.
 * <br />
 * Supported uris have four path segments: "share", the notepad id and the page id
 * (each after a four-character prefix), and the file name.
 */
public class NotepadFileProvider extends FileProvider {

    /**
     * Rendering runs off the caller's thread so that openFile can return the read end of the pipe
     * at once; the reader receives PNG bytes as they are compressed.
     */
    private static class PageWriterThread extends Thread {

        PageRef pageRef;
        OutputStream output;

        private PageWriterThread(PageRef pageRef, OutputStream output) {
            this.pageRef = pageRef;
            this.output = output;
        }

        @Override
        public void run() {
            Bitmap bmp = null;
            try {
                bmp = renderPage(pageRef.notepad, pageRef.page);
                // Render or compress errors, including OutOfMemoryError, are swallowed, so the
                // reader simply gets a short or empty stream.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
            } catch (OutOfMemoryError e) {
                System.gc();
            } catch (Exception e) {

            } finally {
                if (output != null) {
                    try {
                        // Closing the write end is what ends the stream for the reader; it sits in
                        // finally so a failed render does not leave the reader waiting.
                        output.close();
                    } catch (Exception e) {
                    } finally {
                        output = null;
                    }

                }
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
    }

    private static final HashMap<String, String> mimeTypes = new HashMap<String, String>();

    static {
        // Only PNG is mapped, so getType returns null for any other uri.
        mimeTypes.put(".png", "image/png");
    }

    /**
     * Called from GallerySnapshotProvider; it throws FileNotFoundException for a malformed uri or
     * a missing notepad or page, and the caller owns the returned bitmap.
     */
    static Bitmap renderSnapshot(Uri uri) throws FileNotFoundException {
        PageRef pageRef = parseShareUri(uri);
        return renderPage(pageRef.notepad, pageRef.page);
    }

    /**
     * Builds share uri from file path
     */
    public static Uri buildShareUri(String filePath) {
        Uri.Builder builder = new Uri.Builder();
        // The path is set as already encoded, so filePath must be uri-encoded and shaped the way
        // parseShareUri expects.
        builder.scheme(ContentResolver.SCHEME_CONTENT).authority("com.brivirel.notepad.free.fileprovider")
                .encodedPath(filePath);
        return builder.build();
    }

    public static void clearShareCache() {
        try {
            // Deleting the directory forces the next openFile or query to render again;
            // ensureShareDirectory recreates it.
            FileUtils.deleteRecursively(getShareDirectoryPath());
        } catch (Exception e) {
            Logger.logError(NotepadFileProvider.class, e);
        }
    }

    private void writeBitmap(Bitmap bitmap, File output) throws IOException {
        try {
            FileOutputStream fos = new FileOutputStream(output);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            try {
                fos.close();
            } catch (IOException e) {

            }
            if (bitmap != null) {
                // The bitmap is recycled only after a successful write, so the caller must not
                // draw with it afterwards.
                bitmap.recycle();
            }
        } catch (Exception e) {
            // The partial file is deleted before rethrowing, so openFile and query never treat it
            // as a cached image.
            if (output.exists())
                output.delete();
            throw e;
        }

    }

    private static class PageRef {
        Notepad notepad;
        NotepadPage page;
    }

    private static Bitmap renderPage(Notepad notepad, NotepadPage page) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The canvas uses the notepad's stored size; for example, 800 by 1200 takes 800*1200*4
        // bytes, about 3.8 MB, which is why callers catch OutOfMemoryError.
        Bitmap bmp = Bitmap.createBitmap(notepad.getWidth(), notepad.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        TemplateCatalog.Template template = TemplateCatalog.findTemplate(notepad.getTemplateId());
        Resources res = NotepadApplication.getInstance().getResources();
        if (!notepad.isCustomTemplate()) {
            // Built-in templates stretch a resource drawable over the whole page; custom ones draw
            // the decoded background at the origin and recycle it at once.
            Drawable background = res.getDrawable(template.getColorResId());
            background.setBounds(0, 0, notepad.getWidth(), notepad.getHeight());
            background.draw(canvas);
        } else {
            Bitmap background = Notepad.decodeBackground(notepad.getBackground());
            canvas.drawBitmap(background, 0, 0, null);
            background.recycle();
        }
        String snapshotName = page.getSnapshotName();
        if (snapshotName != null) {
            String snapshotPath = Notepad.buildSnapshotPath(page.getNotepadId(), page.getId(), snapshotName);
            // The snapshot is loaded at page size so that it lines up with the background drawn at
            // 0,0.
            ImageSize targetSize = new ImageSize(notepad.getWidth(), notepad.getHeight());
            Bitmap bmpSnapshot = null;
            int i = 0;
            // Try to load the snapshot up to three times, waiting between attempts
            do {
                bmpSnapshot = ImageLoader.getInstance().loadImageSync(snapshotPath, targetSize);
                if (bmpSnapshot == null) {
                    try {
                        // A miss sleeps even after the third try, so a page with no loadable
                        // snapshot costs about 300 ms and comes back with only its background.
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {

                    }
                }
                i++;
                if (i >= 3)
                    break;
            } while (bmpSnapshot == null);
            if (bmpSnapshot != null)
                canvas.drawBitmap(bmpSnapshot, 0, 0, paint);
        }
        return bmp;
    }

    private static PageRef parseShareUri(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Segments exclude the authority; for example, share/abcd12/abcd34/x.png passes and yields
        // notepad 12 and page 34, and the first segment only has to contain share.
        if (segments.size() != 4 || !segments.get(0).contains("share")) {
            throw new FileNotFoundException("Wrong uri scheme: " + uri.toString());
        }
        String strNotepadId = segments.get(1);
        String strPageId = segments.get(2);
        long notepadId = -1;
        long pageId = -1;
        // Ids follow a four-character prefix in their segments
        try {
            // A segment shorter than four characters makes substring throw
            // StringIndexOutOfBoundsException, which this catch does not handle, so it reaches the
            // caller.
            notepadId = Long.parseLong(strNotepadId.substring(4));
            pageId = Long.parseLong(strPageId.substring(4));
        } catch (NumberFormatException e) {

        }
        // -1 marks a failed parse, so a segment whose number really is -1 is rejected the same
        // way.
        if (notepadId == -1 || pageId == -1) {
            throw new FileNotFoundException("Wrong uri scheme: " + uri.toString());
        }
        Notepad notepad = NotepadRepository.getNotepad(notepadId);
        if (notepad == null) {
            throw new FileNotFoundException("Could not find note: " + notepadId);
        }
        NotepadPage page = NotepadRepository.getPage(notepadId, pageId);
        if (page == null) {
            throw new FileNotFoundException("Could not find page: " + pageId);
        }
        PageRef pageRef = new PageRef();
        pageRef.notepad = notepad;
        pageRef.page = page;
        return pageRef;
    }

    private static String getShareDirectoryPath() {
        return new StringBuilder().append(NotepadApplication.getInstance().getExternalFilesDir(null).getAbsolutePath()).append(File.separator)
                .append("share").toString();
    }

    private static File resolveShareFile(File shareDirectory, String name) throws FileNotFoundException {
        File file = new File(shareDirectory, name);
        String basePath;
        String filePath;
        try {
            // Canonical paths resolve .. and links, and the trailing separator makes a sibling
            // such as share2 fail the prefix test, so any name leading outside the share directory
            // is refused.
            basePath = shareDirectory.getCanonicalPath() + File.separator;
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException("Could not resolve file: " + name);
        }
        if (!filePath.startsWith(basePath)) {
            throw new FileNotFoundException("Wrong file name: " + name);
        }
        return file;
    }

    private File ensureShareDirectory() {
        File shareDirectory = new File(getShareDirectoryPath());
        if (!shareDirectory.exists())
            shareDirectory.mkdirs();
        return shareDirectory;
    }

    @Override
    public String getType(Uri uri) {
        // Matching is by case-sensitive suffix of the whole uri string, so x.PNG gets no type.
        String path = uri.toString();
        Iterator<String> it = mimeTypes.keySet().iterator();
        while (it.hasNext()) {
            String ext = it.next();
            if (path.endsWith(ext)) {
                return mimeTypes.get(ext);
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File shareDirectory;
        try {
            shareDirectory = ensureShareDirectory();
        } catch (Exception e) {
            Logger.logError(NotepadFileProvider.class, e);
            throw new RuntimeException(e);
        }
        // Only the last segment names the cache file, so uris with the same file name but
        // different ids share one cached image.
        String path = uri.getLastPathSegment();
        File shareFileLink = resolveShareFile(shareDirectory, path);
        ParcelFileDescriptor result;
        if (shareFileLink.exists()) {
            // The mode argument is not consulted; cached files are always opened read-only.
            result = ParcelFileDescriptor.open(shareFileLink, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            PageRef pageRef = parseShareUri(uri);
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                // AutoCloseOutputStream closes the pipe's write descriptor together with the
                // stream, which PageWriterThread does when it finishes.
                PageWriterThread t = new PageWriterThread(pageRef, new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]));
                t.start();
                result = pipe[0];
            } catch (Exception e) {
                throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
            }
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null)
            return null;
        if (projection == null) {
            // These are the default columns when none are requested: the file and its size in
            // bytes.
            projection = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.SIZE
            };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File shareDir = ensureShareDirectory();
            File shareFileLink = resolveShareFile(shareDir, uri.getLastPathSegment());
            if (!shareFileLink.exists()) {
                try {
                    // Writing the render here fills the cache, so a later openFile for the same
                    // name reads the file instead of rendering again.
                    Bitmap bmp = renderSnapshot(uri);
                    writeBitmap(bmp, shareFileLink);
                } catch (OutOfMemoryError e) {
                    // Any failure yields a cursor with the requested columns but no rows.
                    return cursor;
                } catch (Exception e) {
                    return cursor;
                }
            }
            Object[] rowValue = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns._ID) == 0) {
                    // The current time is reported for _ID and DATE_TAKEN, so these values change
                    // between queries.
                    rowValue[i] = System.currentTimeMillis();
                } else if (projection[i].compareToIgnoreCase(MediaStore.Images.ImageColumns.ORIENTATION) == 0) {
                    rowValue[i] = 0;
                } else if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns.MIME_TYPE) == 0) {
                    rowValue[i] = getType(uri);
                } else if (projection[i].compareToIgnoreCase(MediaStore.Images.ImageColumns.DATE_TAKEN) == 0) {
                    rowValue[i] = System.currentTimeMillis();
                } else if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns.DISPLAY_NAME) == 0) {
                    rowValue[i] = uri.getLastPathSegment();
                } else if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns.DATA) == 0) {
                    // The File object itself is stored rather than a path string; columns not
                    // matched below stay null.
                    rowValue[i] = shareFileLink;
                } else if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns.SIZE) == 0) {
                    rowValue[i] = shareFileLink.length();
                }
            }
            cursor.addRow(rowValue);
        } catch (Exception e) {
            Logger.logError(NotepadFileProvider.class, e);
            return cursor;
        }

        return cursor;
    }

}
