/*
 * Replaces Movie's native decoding in Robolectric: decodeStream makes a Movie through its
 * constructor and keeps the header's size and colour in that movie's shadow, which width, height
 * and draw read back; setTime always answers false.
 */
package com.veltenia.tinomobile.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's GIF Movie decoder, which Robolectric lacks (decodeStream gives null there):
 * a Robolectric shadow of android.graphics.Movie. It reads only the GIF header: the logical screen
 * size and the background colour of the global colour table. It decodes no frames, so the movie is
 * a still of duration 0, drawn as a solid rectangle of that size in that colour (grey without a
 * colour table). Streams that are not GIFs give null, as the real decoder does.
 */
@Implements(Movie.class)
public class ShadowMovie {

    private int width;
    private int height;
    private int color = Color.GRAY;

    @Implementation
    protected static Movie decodeStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            byte[] header = new byte[13];
            in.readFully(header);
            String signature = new String(header, 0, 6, "US-ASCII");
            if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
                return null;
            }
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            shadow.width = (header[6] & 0xff) | (header[7] & 0xff) << 8;
            shadow.height = (header[8] & 0xff) | (header[9] & 0xff) << 8;
            int flags = header[10] & 0xff;
            int background = header[11] & 0xff;
            if ((flags & 0x80) != 0 && background < 2 << (flags & 7)) {
                byte[] table = new byte[3 * (2 << (flags & 7))];
                in.readFully(table);
                int i = 3 * background;
                shadow.color = Color.rgb(table[i] & 0xff, table[i + 1] & 0xff, table[i + 2] & 0xff);
            }
            return movie;
        } catch (IOException exc) {
            return null;
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return 0;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        return false;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }
}
