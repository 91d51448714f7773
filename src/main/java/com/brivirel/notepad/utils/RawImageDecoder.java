/*
 * Lets the image loader read the editor's headerless pixel dumps as well as ordinary image files.
 * decode reads the whole stream into memory and probes it with a bounds-only BitmapFactory pass. A
 * recognised format is passed back, with the same info, to the base decoder, which reads the
 * source on its own. Otherwise the byte count is matched against the screen and thumbnail sizes in
 * both orientations. setup must run before the loader is used.
 */
package com.brivirel.notepad.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.brivirel.notepad.core.AppSettings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Image loader decoding for the editor's files: the page image and its thumbnail are raw
 * ARGB_8888 pixels with no header, at the screen size or at the thumbnail size (either
 * orientation). Real image files go to the usual decoder.
 */
public class RawImageDecoder extends BaseImageDecoder {

    public RawImageDecoder() {
        // False turns off the base decoder's logging.
        super(false);
    }

    /** Sets up the app's image loader with this decoder. */
    public static void setup(Context context) {
        // Configures the shared loader instance, so every image it loads from then on goes through
        // decode below.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .imageDecoder(new RawImageDecoder()).build());
    }

    @Override
    public Bitmap decode(ImageDecodingInfo info) throws IOException {
        InputStream in = getImageStream(info);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[64 * 1024];
            // Copies until read reports the end of the stream; a zero-length read also ends the
            // loop.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] data = out.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header: outWidth stays at zero or below when BitmapFactory does not
        // recognise the data.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth > 0) {
            return super.decode(info);
        }
        AppSettings settings = AppSettings.getInstance();
        for (Point size : new Point[]{settings.getScreenSize(), settings.getThumbnailSize()}) {
            for (int[] wh : new int[][]{{size.x, size.y}, {size.y, size.x}}) {
                // Each pixel takes four bytes, so a 1080 x 1920 dump is 8,294,400 bytes. The first
                // size and orientation whose product matches wins; a square size matches both
                // orientations with the same result.
                if (wh[0] * wh[1] * 4 == data.length) {
                    Bitmap bitmap = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);
                    // The bytes are copied in order, so the stored layout must match the ARGB_8888
                    // bitmap's own buffer layout.
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                    return bitmap;
                }
            }
        }
        // No size matched, so the loader gets null.
        return null;
    }
}
