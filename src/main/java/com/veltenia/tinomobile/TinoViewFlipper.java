/*
 * Shows one app page at a time inside a ViewFlipper. showPage takes a cached or newly inflated
 * layout and wires clicks, fonts and feeds into it before adding it. It then animates from the
 * previous page in the requested direction, keeping at most two children. Inflated views and
 * loaded animations sit in soft-reference caches keyed by resource id, so the garbage collector
 * may drop them and they are rebuilt on the next request. When the application reports test or
 * trial mode on the splash page, dispatchDraw paints a diagonal word over the children.
 */
package com.veltenia.tinomobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.veltenia.tinomobile.action.TinoActionResolver;
import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.font.TinoFontManager;
import com.veltenia.tinomobile.rss.TinoFeedManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class TinoViewFlipper extends ViewFlipper {

  /**
   * Single direction values: setAnimations compares with ==, so a combined value such as LEFT | UP
   * (0x000A) is rejected.
   */
  public final static int LEFT = 0x0002;
  public final static int RIGHT = 0x0004;
  public final static int UP = 0x0008;
  public final static int DOWN = 0x0010;

  private LayoutInflater inflater;
  /**
   * Soft references let memory pressure reclaim pages; getView then re-inflates a fresh copy that
   * has no earlier bindings.
   */
  private Map<Integer, SoftReference<View>> viewCache = new HashMap<Integer, SoftReference<View>>();
  private Map<Integer, SoftReference<Animation>> animationCache =
      new HashMap<Integer, SoftReference<Animation>>();

  private TinoActionResolver actionResolver;
  private TinoFeedManager feedManager;
  private TinoFontManager fontManager;
  private TinoApplication application;

  private static final String TEST_TEXT = "TEST";
  private static final String TRIAL_TEXT = "TRIAL";

  private Path overlayPath;
  private Paint overlayPaint;
  private String overlayText;

  public TinoViewFlipper(Context context) {
    this(context, null);
  }

  public TinoViewFlipper(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Factory failures, checked ones included, surface as an unchecked RuntimeException, so
    // construction either gets all four helpers or fails.
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    try {
      actionResolver = TinoActionResolver.Factory.getInstance(context);
      feedManager = TinoFeedManager.Factory.getInstance(context);
      fontManager = TinoFontManager.Factory.getInstance(context);
      application = TinoApplication.Factory.getInstance(context);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * pageKey is a layout resource id. Requests arriving while a transition is still animating are
   * dropped, not queued.
   */
  public void showPage(int pageKey, int direction) {
    if (!animationsRunning()) {
      int childCount = getChildCount();
      // childCount keeps the count from before this removal, so the check further down still sees
      // 2 and animates; only the very first page (count 0) is added without animation and without
      // checking direction.
      if (childCount == 2) removeViewAt(0);
      View view = getView(pageKey);
      // The page on show is a child already, and stays as it is.
      if (view.getParent() == this) return;
      // Runs on every add, so a cached view that was detached gets its listeners, fonts and feeds
      // applied again.
      actionResolver.bindEvents(getContext(), view);
      fontManager.setFonts(view);
      try {
        feedManager.populateFeeds(view);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      addView(view);
      if (childCount != 0) {
        setAnimations(direction);
        showNext();
      }
    }
  }

  /**
   * Returns the cached view while its reference still holds one, otherwise inflates and caches
   * anew; a returned view may still be attached, which showPage checks.
   */
  private View getView(int key) {
    SoftReference<View> r = viewCache.get(key);
    if (r != null) {
      View v = r.get();
      if (v != null) return v;
    }
    View v = inflateView(key);
    viewCache.put(key, new SoftReference<View>(v));
    return v;
  }

  private Animation getAnimation(int key) {
    SoftReference<Animation> r = animationCache.get(key);
    if (r != null) {
      Animation a = r.get();
      if (a != null) return a;
    }
    Animation a = AnimationUtils.loadAnimation(getContext(), key);
    animationCache.put(key, new SoftReference<Animation>(a));
    return a;
  }

  /**
   * Both animations are null until the first animated switch, which counts as not running.
   */
  private boolean animationsRunning() {
    Animation inAnimation = getInAnimation();
    Animation outAnimation = getOutAnimation();
    return (inAnimation != null && inAnimation.hasStarted() && !inAnimation.hasEnded()) ||
        (outAnimation != null && outAnimation.hasStarted() && !outAnimation.hasEnded());
  }

  /**
   * Each direction pairs an entering animation with the opposite exiting one; any other value
   * throws IllegalArgumentException.
   */
  private void setAnimations(int direction) {
    int inAnimation;
    int outAnimation;
    if (direction == LEFT) {
      inAnimation = R.anim.infromleft;
      outAnimation = R.anim.outtoright;
    } else if (direction == RIGHT) {
      inAnimation = R.anim.infromright;
      outAnimation = R.anim.outtoleft;
    } else if (direction == UP) {
      inAnimation = R.anim.infromfront;
      outAnimation = R.anim.outtoback;
    } else if (direction == DOWN) {
      inAnimation = R.anim.infromback;
      outAnimation = R.anim.outtofront;
    } else throw new IllegalArgumentException("no direction");
    setInAnimation(getAnimation(inAnimation));
    setOutAnimation(getAnimation(outAnimation));
  }

  private View inflateView(int layoutId) {
    // Inflated with no parent, so the view starts detached and showPage's addView attaches it.
    return inflater.inflate(layoutId, null);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if ((application.isTest() || application.isTrial()) && application.isSplashPage()) {
      // Built once per instance. Text size is half the canvas width, e.g. 240 px on a 480 px
      // canvas, and the word is fixed by test mode taking precedence over trial.
      if (overlayPaint == null || overlayPath == null || overlayText == null) {
        overlayPaint = new Paint();
        overlayPaint.setColor(0x99000000);
        overlayPaint.setTypeface(Typeface.SANS_SERIF);
        overlayPaint.setTextSize(canvas.getWidth()/2);
        overlayPaint.setAntiAlias(true);
        overlayPaint.setTextAlign(Paint.Align.CENTER);
        overlayPath = new Path();
        if (application.isTest()) {
          overlayText = TEST_TEXT;
        } else {
          overlayText = TRIAL_TEXT;
        }
      }
      // The path is rebuilt each draw from the top-left to the bottom-right corner so it follows
      // size changes; the text is centred along it and offset by a fifth of the width, e.g. 96 px
      // on a 480 px canvas.
      overlayPath.reset();
      overlayPath.moveTo(0, 0);
      overlayPath.lineTo(canvas.getWidth(), canvas.getHeight());
      canvas.drawTextOnPath(overlayText, overlayPath, 0, canvas.getWidth()/5, overlayPaint);
    }
  }

}
