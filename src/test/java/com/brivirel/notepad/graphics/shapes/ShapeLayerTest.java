/*
 * Drives the smart shape layer through the editor: the smart button's picker places a square,
 * which is then styled through its settings dialog, moved, resized and rotated with its pins, and
 * flattened onto the page by a tap outside it. Checks read the shape view's current style, the
 * layer's rendered screen, the paint layer's snapshot, ImageItemManager's count, the repository's
 * images and the saved page. Two tests use the layer directly, for its hit test and for a snapshot
 * taken on another thread.
 */
package com.brivirel.notepad.graphics.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.LayersAppTest;
import com.brivirel.notepad.graphics.imagetmp.ImageItemManager;
import com.brivirel.notepad.graphics.shapes.items.SmartShapeView;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.toolbar.ShapePickPanel;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.FutureTask;

/** Shapes: picking, styling, editing and flattening, through the editor. */
public class ShapeLayerTest extends LayersAppTest {

    private SmartItemView layer() {
        // The shape layer is searched for from the decor view; the shape is searched for inside
        // it.
        return find(activity.getWindow().getDecorView(), SmartItemView.class);
    }

    private SmartShapeView shape() {
        return find(layer(), SmartShapeView.class);
    }

    /** The smart button opens the picker; a shape button of it is tapped. */
    private void pickerButton(int id) throws Exception {
        tap(R.id.tool_type_smart);
        waitFor(() -> popup() != null && popup().isShowing());
        Thread.sleep(160);
        find(popup().getContentView(), ShapePickPanel.class).findViewById(id).performClick();
        idle();
    }

    private SmartShapeView pickSquare() throws Exception {
        pickerButton(R.id.popup_button_square);
        // Waits until the shape has been laid out with a width.
        waitFor(() -> shape() != null && shape().getWidth() > 0);
        return shape();
    }

    @Test
    public void aPickedShapeIsPlacedInTheLastUsedStyle() throws Exception {
        // Only the saved style carries over: the stroke is red and 8 wide, while the placed shape
        // stays a square.
        SmartItem last = new SmartItem(SmartItem.ShapeType.OVAL);
        last.setStrokeColor(Color.RED);
        last.setStrokeWidth(8);
        AppPreferences.getInstance().saveShapeObject(last);
        open();
        SmartShapeView shape = pickSquare();
        assertTrue(shape.isSelected());
        assertEquals(SmartItem.ShapeType.SQUARE, shape.getSmartItem().getShapeType());
        assertEquals(8, shape.getCurrentLineWidth());
        Bitmap screen = screen(layer());
        float[] c = centre(shape);
        boolean red = false;
        // Scans left from the centre, as far as half the width, and stops at the first pure red
        // pixel of the stroke.
        for (int x = (int) c[0]; x > c[0] - shape.getWidth() / 2 && !red; x--) {
            red = screen.getPixel(x, (int) c[1]) == Color.RED;
        }
        assertTrue(red);
    }

    @Test
    public void theSettingsPinsDialogStylesTheShapeAsItChanges() throws Exception {
        open();
        SmartShapeView shape = pickSquare();
        // Child 9 is the settings pin, which opens the style dialog.
        shape.getChildAt(9).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.findViewById(R.id.picker_line_size);
        // width 5 shows as step 4; one step up gives 1.5^5, two down 1.5^3
        ViewGroup picker = (ViewGroup) content;
        // Children 2 and 0 step up and down: 1.5^5 ≈ 7.59 gives 7 and 1.5^3 ≈ 3.38 gives 3, so the
        // width is the power cut down to an int.
        picker.getChildAt(2).performClick();
        assertEquals(7, shape.getCurrentLineWidth());
        picker.getChildAt(0).performClick();
        picker.getChildAt(0).performClick();
        assertEquals(3, shape.getCurrentLineWidth());

        ViewGroup lines = (ViewGroup) dialog.findViewById(R.id.container_stroke_color);
        lines.getChildAt(2).performClick();
        assertEquals(Color.parseColor("#d91718"), shape.getCurrentLineColor());
        ViewGroup fills = (ViewGroup) dialog.findViewById(R.id.container_shape_fill_color);
        fills.getChildAt(5).performClick();
        assertEquals(Color.parseColor("#fbd81c"), shape.getCurrentFillColor());
        DiscreteSeekBar opacity = (DiscreteSeekBar) dialog.findViewById(R.id.discrete1);
        // Opacity runs in steps of 10; setting 5 gives 255 × 5 / 10 = 127.5, stored as 127.
        assertEquals(10, opacity.getProgress());
        opacity.setProgress(5);
        assertEquals(127, shape.getCurrentFillColorAlpha());
        fills.getChildAt(0).performClick();
        // The first fill swatch sets the fill colour to 0.
        assertEquals(0, shape.getCurrentFillColor());
        dialog.dismiss();
    }

    @Test
    public void theShapeIsEditedAndATapOutsidePutsItOnThePageAsAnImage() throws Exception {
        open();
        SmartShapeView shape = pickSquare();
        float[] c = centre(shape);
        // The first tap selects the shape, and the drag then moves it by (-40, 60); only the
        // vertical move is checked.
        touch(c[0], c[1]);
        touch(c[0], c[1], c[0] - 20, c[1] + 30, c[0] - 40, c[1] + 60);
        float[] moved = centre(shape);
        assertEquals(c[1] + 60, moved[1], 2);
        int width = shape.getWidth();
        float[] pin = centre(shape.getChildAt(2));
        touch(pin[0], pin[1], pin[0] + 30, pin[1] + 30);
        assertEquals(width + 30, shape.getWidth(), 2);
        float[] rotate = centre(shape.getChildAt(8));
        float[] middle = centre(shape);
        // The target turns the pin's offset from the centre a quarter turn, as in the image test,
        // for a reading near 90 degrees.
        touch(rotate[0], rotate[1], middle[0] - (rotate[1] - middle[1]), middle[1] + (rotate[0] - middle[0]));
        assertEquals(90, shape.getRotationAngle() % 360, 5);

        // The stroke's top edge, now turned to the right side of the square.
        middle = centre(shape.getChildAt(0));
        // Child 0's width is the square's side, used to reach a point 30 px inside its right edge.
        int side = shape.getChildAt(0).getWidth();
        // A tap far from the shape flattens it: it becomes one image in the manager and the
        // repository, and the shape view goes away.
        touch(10, 10);
        waitFor(() -> ImageItemManager.getInstance().getItemCount() == 1);
        assertNull(shape());
        assertEquals(1, NotepadRepository.getImageItems(pageId).size());
        int edge = (int) (middle[0] + side / 2f - 30);
        int paint = fragment().getPaintLayer().getSnapshot().getPixel(edge, (int) middle[1]);
        assertEquals(Color.BLACK, paint);
        // The same pixel is black both on the live paint layer and on the page read back after
        // saving.
        assertEquals(Color.BLACK, leaveAndReadPage().getPixel(edge, (int) middle[1]));
    }

    @Test
    public void aTouchJustInsideTheSelectedShapeHitsItAndAFailedFlattenSaysSo() throws Exception {
        open();
        Rect bounds = ViewUtils.getGlobalRect(pickSquare());
        // A point 5 px inside the top-left corner of the shape's global rectangle counts as inside
        // the selected shape.
        assertTrue(layer().isTouchInsideSelected(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bounds.left + 5, bounds.top + 5, 0)));
        // The page's image folder can't be made: the flattened shape's picture is not written.
        File folder = new File(Notepad.getPageCachePath(notepad.getId(), pageId) + NotepadRepository.getImagesFolderName());
        folder.getParentFile().mkdirs();
        // A plain file put at the folder's path stops the folder from being made; it is removed
        // after the toast appears.
        assertTrue(folder.createNewFile());
        // The first tap on the page closes the picker, the second puts the shape on the page.
        touch(10, 10);
        touch(10, 10);
        waitFor(() -> activity.getString(R.string.importing_image_fail).equals(ShadowToast.getTextOfLatestToast()));
        folder.delete();
    }

    @Test
    public void aKeptSnapshotIsNotTheOneTakenNext() throws Exception {
        open();
        pickSquare();
        Bitmap first = snapshot();
        // Two snapshots taken one after the other are different Bitmap objects, so a kept snapshot
        // is not reused for the next.
        assertNotSame(first, snapshot());
    }

    /** The layer's snapshot, asked for off the main thread as the save does. */
    private Bitmap snapshot() throws Exception {
        // The task runs on a new thread; waitFor polls isDone, and get then returns the bitmap or
        // rethrows the task's failure.
        FutureTask<Bitmap> task = new FutureTask<>(layer()::getSnapshot);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    @Test
    public void thePickersPictureButtonStartsTheImageInsert() throws Exception {
        open();
        pickerButton(R.id.popup_image);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
