/*
 * Exercises the image layer through the editor. Solid-colour PNGs are written to the cache
 * directory and given to the editor as the answer of the system picker that the smart button
 * starts. The tests then check the image tool view, the ImageItems stored in NotepadRepository,
 * ImageItemManager's item list and the paint layer's pixels. A nested content provider serves a
 * picture either as an address on a local HTTP server or as a file it opens. The final test calls
 * the manager's hit test directly, with no views involved.
 */
package com.brivirel.notepad.graphics.imagetmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.Robolectric;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.LayersAppTest;
import com.brivirel.notepad.view.toolbar.ShapePickPanel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/** Images on a page: picking, editing, switching, deleting and saving, through the editor. */
public class ImageLayerTest extends LayersAppTest {

    private File png(String name, int color, int width, int height) throws Exception {
        // An ARGB_8888 bitmap filled with one colour; PNG is lossless, so every decoded pixel
        // keeps exactly that colour.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file goes in the activity's cache directory, and a repeated name overwrites the
        // earlier file.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private ImageToolView tool() {
        // The image tool view is searched for inside the image layer view, both found from the
        // window's decor view.
        return find(find(activity.getWindow().getDecorView(), ImageLayerView.class), ImageToolView.class);
    }

    private int paint(float x, float y) {
        // Coordinates are cut to ints before the snapshot lookup.
        return fragment().getPaintLayer().getSnapshot().getPixel((int) x, (int) y);
    }

    /** The smart button's picture action, the system picker (request 1) and its answer. */
    private void pick(Uri uri) throws Exception {
        tap(R.id.tool_type_smart);
        waitFor(() -> popup() != null && popup().isShowing());
        // Clicks the picture entry of the ShapePickPanel shown in the smart button's popup.
        find(popup().getContentView(), ShapePickPanel.class).findViewById(R.id.popup_image).performClick();
        idle();
        // Takes the next activity started for a result, as recorded by Robolectric.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        // Only the low 16 bits are compared, so request code 1 is matched whatever is set in the
        // higher bits.
        assertEquals(1, request.requestCode & 0xffff);
        // The chooser wraps the real GET_CONTENT intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers that request with RESULT_OK and the picked uri as its data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private ImageToolView insert(int color) throws Exception {
        // A 90 × 60 picture whose file name carries the colour, so each colour gets its own file.
        pick(Uri.fromFile(png("pick" + color + ".png", color, 90, 60)));
        // The content view has width 0 until it is laid out, so the wait also covers layout and
        // not only loading.
        waitFor(() -> tool() != null && tool().getVisibility() == View.VISIBLE && tool().getContent() != null
                && tool().getContentView().getWidth() > 0);
        return tool();
    }

    private void clickDialogItem(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
    }

    @Test
    public void aTallPictureWiderThanTheLimitIsShrunkToTheWidthLimit() throws Exception {
        open();
        Point screen = AppSettings.getInstance().getScreenSize();
        // wider than two thirds of the screen, within two thirds of its height, taller than wide
        pick(Uri.fromFile(png("tall.png", Color.GREEN, screen.x * 3 / 4, screen.x * 5 / 6)));
        waitFor(() -> tool() != null && tool().getContentView().getWidth() > 0);
        // For example, a 480 px wide screen gives a 360 × 400 picture, and the placed width is 480
        // × 2 / 3 = 320.
        assertEquals(screen.x * 2 / 3, tool().getContentView().getWidth(), 1);
    }

    @Test
    public void aPickedImageIsStoredAndShownAsAnEditableImage() throws Exception {
        open();
        ImageToolView tool = insert(Color.GREEN);
        List<ImageItem> stored = NotepadRepository.getImageItems(pageId);
        assertEquals(1, stored.size());
        // The stored item has a database id above 0 and a picture file that exists on disk.
        assertTrue(stored.get(0).getId() > 0);
        assertTrue(new File(stored.get(0).getImagePath()).exists());
        // A 90 px picture fits within the limit and is shown unscaled.
        assertEquals(90, tool.getContentView().getWidth());
        float[] c = centre(tool.getContentView());
        assertColor(Color.GREEN, screen(find(activity.getWindow().getDecorView(), ImageLayerView.class)).getPixel((int) c[0], (int) c[1]));
    }

    /** A gallery whose picture is a web address (served on this machine), or with none a file it opens. */
    public static class WebGallery extends ContentProvider {
        /**
         * The static fields are shared between the test and the provider instance Robolectric
         * creates.
         */
        static String url;
        static File file;
        static ParcelFileDescriptor opened;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the configured file read-only and keeps the descriptor, so a test can later
            // check that it was closed.
            return opened = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A one-column cursor with a single row holding url in the DATA column; with url null,
            // that column is null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{url});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every uri reports image/png; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedUrlIsDownloadedFirst() throws Exception {
        open();
        byte[] png = Files.readAllBytes(png("web.png", Color.MAGENTA, 40, 30).toPath());
        // Port 0 lets the system pick a free port, which is read back when the address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/web.png", exchange -> {
            // Sends status 200 with the exact body length, writes the PNG bytes and closes the
            // exchange.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            WebGallery.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/web.png";
            // Registers the provider under the authority used in the content uri below.
            Robolectric.setupContentProvider(WebGallery.class, "layers.web");
            pick(Uri.parse("content://layers.web/1"));
            waitFor(() -> tool() != null && tool().getContent() != null);
        } finally {
            // Stopping in finally shuts the server even when the wait fails; 0 means no delay.
            server.stop(0);
        }
        // A 40 px wide content proves the downloaded bytes were decoded, not some other picture.
        assertEquals(40, tool().getContent().getWidth());
        assertColor(Color.MAGENTA, tool().getContent().getPixel(5, 5));
        assertEquals(1, NotepadRepository.getImageItems(pageId).size());
    }

    @Test
    public void aPickedProvidersFileIsReadAndClosed() throws Exception {
        open();
        // Clearing url takes away the address, so the picture has to come from the file the
        // provider opens.
        WebGallery.url = null;
        WebGallery.file = png("opened.png", Color.YELLOW, 40, 30);
        Robolectric.setupContentProvider(WebGallery.class, "layers.file");
        pick(Uri.parse("content://layers.file/1"));
        waitFor(() -> tool() != null && tool().getContent() != null);
        assertColor(Color.YELLOW, tool().getContent().getPixel(5, 5));
        // An invalid file descriptor shows the editor closed the file after reading it.
        assertFalse(WebGallery.opened.getFileDescriptor().valid());
    }

    @Test
    public void aPickedUriThatCannotBeReadAddsNoImage() throws Exception {
        open();
        pick(Uri.fromFile(new File(activity.getCacheDir(), "missing.png")));
        // A missing file ends with the failure toast, and neither the repository nor the manager
        // gains an item.
        waitFor(() -> activity.getString(R.string.importing_image_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, NotepadRepository.getImageItems(pageId).size());
        assertEquals(0, ImageItemManager.getInstance().getItemCount());
    }

    @Test
    public void theImageIsMovedResizedRotatedTurnedAndMerged() throws Exception {
        open();
        ImageToolView tool = insert(Color.BLUE);
        float[] c = centre(tool.getContentView());
        // The first tap selects the image, and the three-point drag then moves it by (-60, -100).
        touch(c[0], c[1]);
        touch(c[0], c[1], c[0] - 40, c[1] - 80, c[0] - 60, c[1] - 100);
        assertEquals(c[0] - 60, centre(tool.getContentView())[0], 2);

        float[] pin = centre(tool.getChildAt(2));
        // Dragging the resize pin, child 2, 30 px right takes the width from 90 to 120.
        touch(pin[0], pin[1], pin[0] + 30, pin[1] + 20);
        assertEquals(120, tool.getContentView().getWidth(), 2);

        // The rotate pin, dragged a quarter turn around the centre.
        float[] middle = centre(tool);
        float[] rotate = centre(tool.getChildAt(8));
        // The target is the pin's offset from the centre turned a quarter turn: an offset (0, -80)
        // above the centre becomes (80, 0), to its right, which reads as about 90 degrees.
        touch(rotate[0], rotate[1], middle[0] + (rotate[1] - middle[1]) * -1, middle[1] + (rotate[0] - middle[0]));
        assertEquals(90, tool.getRotationAngle() % 360, 5);

        // The settings pin: turn by 90 degrees (a new tool with the turned image), then merge.
        tool.getChildAt(9).performClick();
        // Item 0 turns the picture; the result comes back in a new tool whose content height
        // equals the old content's width.
        clickDialogItem(0);
        ImageToolView turned = tool();
        assertEquals(turned.getContent().getHeight(), tool.getContent().getWidth());
        turned.getChildAt(9).performClick();
        // Item 1 merges the image, and the dialog's positive button confirms it; the item leaves
        // the repository and its blue stays on the paint layer.
        clickDialogItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, NotepadRepository.getImageItems(pageId).size());
        float[] merged = centre(turned.getContentView());
        assertColor(Color.BLUE, paint(merged[0], merged[1]));
    }

    @Test
    public void tappingAnotherImageSwitchesAndTheClosePinDeletes() throws Exception {
        open();
        ImageToolView first = insert(Color.RED);
        float[] a = centre(first.getContentView());
        ImageToolView second = insert(Color.BLUE);
        float[] b = centre(second.getContentView());
        touch(b[0], b[1]);
        touch(b[0], b[1], b[0], b[1] + 60, b[0], b[1] + 120);
        b = centre(second.getContentView());
        // The red image, not selected, is still drawn on the page at its own centre.
        assertColor(Color.RED, paint(a[0], a[1]));

        // A tap on the red image puts the blue one on the page and lifts the red one out.
        touch(a[0], a[1] - 20);
        waitFor(() -> tool() != second && tool().getContent() != null);
        assertColor(Color.BLUE, paint(b[0], b[1]));
        // The red image, now lifted into the tool, leaves its old place on the paint layer fully
        // transparent.
        assertEquals(0, Color.alpha(paint(a[0], a[1])));

        ImageItem red = ImageItemManager.getInstance().getSelectedItem();
        String file = red.getImagePath();
        // The close pin, child 1, deletes the selected red image: its row and its file go away,
        // and only the blue image remains.
        float[] close = centre(tool().getChildAt(1));
        touch(close[0], close[1]);
        assertEquals(1, NotepadRepository.getImageItems(pageId).size());
        assertFalse(new File(file).exists());
        assertEquals(1, ImageItemManager.getInstance().getItemCount());
        assertColor(Color.BLUE, paint(b[0], b[1]));
    }

    @Test
    public void imagesAreSavedWithThePageAndComeBackInOrder() throws Exception {
        open();
        ImageToolView first = insert(Color.RED);
        float[] a = centre(first.getContentView());
        insert(Color.BLUE);
        Bitmap saved = leaveAndReadPage();
        // The blue picture, added second, covers the red one's centre on the saved page.
        assertColor(Color.BLUE, saved.getPixel((int) a[0], (int) a[1]));

        open();
        // Reopened images are drawn later, so the test waits until the pixel is fully opaque.
        waitFor(() -> Color.alpha(paint(a[0], a[1])) == 255);
        assertColor(Color.BLUE, paint(a[0], a[1]));
        assertEquals(2, NotepadRepository.getImageItems(pageId).size());
    }

    @Test
    public void theHitTestFollowsARotatedImageAndPicksTheTopOne() {
        ImageItem wide = new ImageItem();
        wide.setId(1);
        wide.setCenterX(100);
        wide.setCenterY(100);
        wide.setWidth(100);
        wide.setHeight(20);
        // Turned 90 degrees, the 100 × 20 image spans x 90–110 and y 50–150; the small one spans x
        // 95–105 and y 125–135.
        wide.setRotationAngle(90);
        ImageItem small = new ImageItem();
        small.setId(2);
        small.setCenterX(100);
        small.setCenterY(130);
        small.setWidth(10);
        small.setHeight(10);
        ImageItemManager manager = ImageItemManager.getInstance();
        // Clears the singleton manager of items left by earlier tests.
        manager.setItems(Collections.<ImageItem>emptyList());
        manager.addItem(wide);
        manager.addItem(small);
        // (100,130) lies in both images and the small one, added last, wins; (140,100) would be
        // inside the wide image unturned but misses it turned; (100,145) lies only in the turned
        // wide image.
        assertSame(small, manager.findItemAt(at(100, 130)));
        assertNull(manager.findItemAt(at(140, 100)));
        assertSame(wide, manager.findItemAt(at(100, 145)));
        // the image hit last is now the top one
        assertSame(wide, manager.findItemAt(at(100, 130)));
    }

    private static MotionEvent at(float x, float y) {
        // An ACTION_DOWN at (x, y) with no meta state, timed at the current uptime.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
    }
}
