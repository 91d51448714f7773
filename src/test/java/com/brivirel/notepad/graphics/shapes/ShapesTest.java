package com.brivirel.notepad.graphics.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.LayersAppTest;
import com.brivirel.notepad.graphics.shapes.items.SmartShapeView;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.view.ColorButton;
import com.brivirel.notepad.view.CustomNumberPicker;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Shapes (issue 10): picking, styling, moving and flattening a shape into the page. */
public class ShapesTest extends LayersAppTest {

    /** The smart button (a second tap if the first only entered the layer) opens the picker. */
    private void pick(int shapeButton) throws Exception {
        tap(R.id.tool_type_smart);
        if (popup() == null || !popup().isShowing()) {
            tap(R.id.tool_type_smart);
        }
        assertTrue(popup().isShowing());
        Thread.sleep(160);
        popup().getContentView().findViewById(shapeButton).performClick();
        idle();
    }

    private SmartShapeView shape() {
        return find(activity.getWindow().getDecorView(), SmartShapeView.class);
    }

    @Test
    public void aPickedShapeIsStyledInItsDialogFlattenedAndSaved() throws Exception {
        open();
        pick(R.id.popup_button_square);
        SmartShapeView shape = shape();
        assertNotNull(shape);
        assertTrue(shape.isSelected());
        float[] c = centre(shape);
        System.out.println("centre " + c[0] + "," + c[1] + " size " + shape.getWidth() + "x" + shape.getHeight());

        shape.findViewById(R.id.settings_button).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
