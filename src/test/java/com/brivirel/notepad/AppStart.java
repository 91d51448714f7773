/*
 * Up to five activities are followed, one per loop round: each is built from the intent that led
 * to it, shown, and settled before its window is saved. The newest dialog is saved once, and the
 * next started activity inside the app becomes the following round's intent. A finishing activity
 * is not drawn, and output goes to the start.out property, target/start by default.
 */
package com.brivirel.notepad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.activity.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test: its name is outside surefire's test patterns). It opens the app from its
 * launcher under Robolectric as a person would, follows each activity that the one on screen
 * starts, and saves what every screen and dialog shows as PNG files in target/start/.
 *
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.mode=NEW_NOTE] [-Dstart.image=/path/img.png]
 *
 * start.mode is the launch intent's MODE extra (NEW_NOTE, LATEST_NOTES, NEW_PAGE); start.image is
 * an image shared into the app (ACTION_SEND image/*), delivered to the grid as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    private final File out = new File(System.getProperty("start.out", "target/start"));
    /**
     * Numbers the files in save order, so the names sort as the screens were seen.
     */
    private int shot;
    /**
     * The last dialog written: ShadowDialog keeps returning the same latest dialog across later
     * activities, and this stops it from being saved twice.
     */
    private Dialog saved;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        String image = System.getProperty("start.image", "");
        Intent intent;
        Class<? extends Activity> first;
        if (image.length() > 0) {
            intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
            first = ActivityNotePadGrid.class;
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            first = ActivitySplash.class;
        }
        String mode = System.getProperty("start.mode", "");
        if (mode.length() > 0) {
            intent.putExtra("MODE", mode);
        }
        // Naming the class here lets the loop load it back from the component name.
        intent.setClassName("com.brivirel.notepad.free", first.getName());

        // At most five screens; the loop also ends once a screen starts no activity inside the
        // app.
        for (int i = 0; i < 5 && intent != null; i++) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            System.out.println("start: " + type.getSimpleName());
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().visible().get();
            settle();
            // An activity that finished during setup is not drawn.
            if (!activity.isFinishing()) {
                save(activity.getWindow().getDecorView(), type.getSimpleName());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != saved && dialog.isShowing()) {
                save(dialog.getWindow().getDecorView(), type.getSimpleName() + "-dialog");
                saved = dialog;
            }
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            // Intents with no component or with another package are logged and dropped until an
            // in-app intent or null is left.
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals("com.brivirel.notepad.free"))) {
                System.out.println("start: leaves the app: " + intent);
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /** Lets the loaders and tasks finish and the main thread run what they post. */
    private static void settle() throws InterruptedException {
        // 20 rounds of 50 ms give other threads about a second in all; the final idle runs what
        // they posted during the last sleep.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(View view, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
        // is skipped.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The third save, on the grid for example, becomes 03-ActivityNotePadGrid.png.
        File file = new File(out, String.format("%02d-%s.png", ++shot, name));
        FileOutputStream stream = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("start: saved " + file);
    }
}
