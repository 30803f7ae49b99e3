/*
 * Plays an animated image (android.graphics.Movie) decoded from a raw resource, drawn horizontally
 * centred at the top of the view. The resource id comes either from a "movie" XML attribute or
 * from the programmatic constructor. The decoded Movie is cached behind a SoftReference shared by
 * onMeasure and onDraw, and is decoded again if the garbage collector clears it. Each onDraw picks
 * the frame from the time elapsed since the first draw and schedules another invalidate about 100
 * ms later, so the view keeps redrawing itself.
 */
package com.veltenia.tinomobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class MovieView extends View {

    /**
     * Cached decoded movie, held softly so memory pressure can drop it; the next measure or draw
     * then decodes it again.
     */
    private SoftReference<Movie> movieRef;
    private int resource;
    /**
     * Wall-clock time of the first draw, or zero before any draw; frame times are measured from
     * it.
     */
    private long startTime;

    public MovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        for (int i = 0, cc = attrs.getAttributeCount(); i < cc; i++) {
            if ("movie".equals(attrs.getAttributeName(i))) {
                String value = attrs.getAttributeValue(i);
                // The attribute value is read as a reference string, "@" followed by a decimal id;
                // substring(1) drops the first character, and a non-numeric remainder throws
                // NumberFormatException.
                resource = Integer.parseInt(value.substring(1));
                break;
            }
        }
        // Zero means no "movie" attribute was found, so inflation from XML fails at once rather
        // than at draw time.
        if (resource == 0) {
            throw new RuntimeException("movie resource not found");
        }
    }

    public MovieView(Context context, int resource) {
        super(context);
        this.resource = resource;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Same lazy decode as in onMeasure, for a cache cleared between measuring and drawing.
        Movie movie = movieRef == null ? null : movieRef.get();
        if (movie == null) {
            movie = decodeMovie();
            movieRef = new SoftReference<Movie>(movie);
        }
        long now = System.currentTimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        if (movie != null) {
            // The cast applies to the elapsed time before the modulo, so playback loops within the
            // duration: 2500 ms elapsed with a 1000 ms movie shows the frame at 500 ms.
            // Math.max(1, ...) avoids a modulo by zero when the movie reports no duration, leaving
            // it on frame 0.
            movie.setTime((int) (now - startTime) % Math.max(1, movie.duration()));
            // The x offset centres the movie: measured width 300 and movie width 200 draw it at x
            // = 50.
            movie.draw(canvas, (getMeasuredWidth() - movie.width()) / 2, 0);
        }
        // Sleeps off the UI thread, then invalidates on the UI thread; that triggers another
        // onDraw and another task, giving roughly ten frames per second while the view keeps
        // drawing.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exc) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                invalidate();
            }
        }.execute();

    }

    /** Decodes the raw resource and closes its stream. */
    private Movie decodeMovie() {
        InputStream stream = getContext().getResources().openRawResource(resource);
        // Movie.decodeStream returns null for data it cannot decode; onDraw then draws nothing and
        // onMeasure reports 0x0.
        Movie movie = Movie.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException exc) {
        }
        return movie;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Movie movie = movieRef == null ? null : movieRef.get();
        if (movie == null) {
            movie = decodeMovie();
            movieRef = new SoftReference<Movie>(movie);
        }
        int widthSize = 0;
        int heightSize = 0;
        // Without a movie the view measures 0x0 whatever the offered spec.
        if (movie != null) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
            heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // UNSPECIFIED takes the movie's own size, AT_MOST caps the offered size by it, and
            // EXACTLY keeps the offered size; AT_MOST 480 with a 320 wide movie gives 320.
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                widthSize = movie.width();
            } else if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(widthSize, movie.width());
            }
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                heightSize = movie.height();
            } else if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(heightSize, movie.height());
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }
}
