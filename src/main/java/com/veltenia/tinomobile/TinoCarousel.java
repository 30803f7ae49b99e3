/*
 * A Gallery that keeps its inflated children out of the view tree and shows them as adapter items.
 * Every addView overload stores the view in the private ViewAdapter. onFinishInflate installs the
 * adapter and selects the middle item. Each item is sized to a share of the carousel width set by
 * the "elements" attribute, and the carousel is as tall as its tallest item. Single taps are
 * turned into clicks on the selected item.
 */
package com.veltenia.tinomobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

public class TinoCarousel extends Gallery {

    private class ViewAdapter extends BaseAdapter {

        /**
         * Views in inflation order; the addView overloads insert here.
         */
        public List<View> views = new LinkedList<View>();

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            return views.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View inflatedView, ViewGroup parent) {
            View result = (View)getItem(position);

            // A view that already has a parent is returned through it, the wrapper from an earlier
            // call, so each view is wrapped once.
            if (result.getParent() != null) {
                result = (View)result.getParent();
            } else {
                FrameLayout layout = (FrameLayout)inflatedView;
                if (layout == null) {
                    layout = new FrameLayout(TinoCarousel.this.getContext()) {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                            if (getChildCount() > 0) {
                                View child = getChildAt(0);
                                measureView(child, widthMeasureSpec, heightMeasureSpec);
                                setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
                            } else {
                                setMeasuredDimension(0, 0);
                            }
                        }
                    };
                }
                // The recycled wrapper is emptied first because a view can have only one parent.
                layout.removeAllViews();
                layout.addView(result);
                result = layout;
            }
            return result;
        }

        /**
         * The width is the available width plus a tenth, split among elements and made exact: 480
         * with 3 elements gives (480 + 48) / 3 = 176. The height spec 0 is UNSPECIFIED, so the
         * child takes its natural height, and with no elements the width is unspecified too.
         */
        void measureView(View view, int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            if (elements > 0) {
                w = (w + (w / 10)) / elements;
                w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            } else {
                w = 0;
            }
            view.measure(w, 0);
        }
    }

    /**
     * Taken from the "elements" XML attribute; it stays 0 when that is absent or the view is built
     * in code.
     */
    private int elements = 0;
    private ViewAdapter viewAdapter = new ViewAdapter();
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // If the tap falls inside any on-screen child, the selected item is clicked, or the
            // first child of a LinearLayout item, when clickable; which child was hit does not
            // pick the item.
            int x = (int)event.getX();
            for (int i = 0, cc = getChildCount(); i < cc; i++) {
                View v = getChildAt(i);
                View s = (View)getSelectedItem();
                if (s instanceof LinearLayout) {
                    s = ((LinearLayout)s).getChildAt(0);
                }
                if (x > v.getLeft() && x < v.getLeft() + v.getWidth() && s.isClickable()) {
                    return s.performClick();
                }
            }
            return false;
        }
    });

    public TinoCarousel(Context context) {
        super(context);
    }

    public TinoCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TinoCarousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        for (int i = 0, cc = attrs.getAttributeCount(); i < cc; i++) {
            if ("elements".equals(attrs.getAttributeName(i))) {
                String value = attrs.getAttributeValue(i);
                elements = Integer.parseInt(value);
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gallery sets the width; the height is replaced by the tallest item, measured by the same
        // rule the wrappers use.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewAdapter adapter = (ViewAdapter)getAdapter();
        int height = 0;
        if (adapter != null) {
            for (int i = 0, cc = adapter.getCount(); i < cc; i++) {
                View v = (View)adapter.getItem(i);
                adapter.measureView(v, widthMeasureSpec, heightMeasureSpec);
                height = Math.max(v.getMeasuredHeight(), height);
            }
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children receive the event only when the detector reports it handled; otherwise the
        // carousel takes it for its own scrolling.
        return !gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event first, and Gallery's own handling applies when it does not
        // consume it.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Item spacing is half a percent of the width: 400 px wide gives 2 px.
        setSpacing(w / 200);
    }

    /**
     * All addView overloads drop layout params and store the view in the adapter, so inflated
     * children never become direct children of the Gallery.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        addView(child, index);
    }

    @Override
    public void addView(View child, int index) {
        viewAdapter.views.add(index, child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, viewAdapter.getCount());
    }

    @Override
    public void addView(View child) {
        addView(child, viewAdapter.getCount());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The adapter is set only when children exist, and the middle item is selected: with 5
        // views, index 2.
        if (viewAdapter.getCount() > 0) {
            setAdapter(viewAdapter);
            setSelection(viewAdapter.getCount() / 2);
        }
    }
}
