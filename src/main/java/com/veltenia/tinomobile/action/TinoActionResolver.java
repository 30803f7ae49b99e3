/*
 * Maps view ids to click actions read from the R.xml.actions resource and turns clicks on those
 * views into Android intents. The constructor parses the XML once: each action element is keyed by
 * the resource id named in its id attribute, with optional early and late variants, extras and
 * start and end dates. bindEvents walks a view tree and registers this object as the click
 * listener on every view that has an action. onClick and runAction ask the action for its variant
 * at the current time and start the matching intent. Factory shares one instance and updates its
 * context on each call.
 */
package com.veltenia.tinomobile.action;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.veltenia.tinomobile.ResourceUtils;
import com.veltenia.tinomobile.TinoCarousel;
import com.veltenia.tinomobile.app354.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TinoActionResolver implements View.OnClickListener {

  private static final String ACTION_COMPONENT = "id";
  private static final String ACTION_TYPE = "type";
  private static final String ACTION_DATA = "data";
  private static final String ACTION_TAG = "action";
  private static final String EXTRA_TAG = "extra";
  private static final String EXTRA_KEY = "key";
  private static final String WRONGTIMEACTION_TAG = "wrongtimeaction";
  private static final String EARLYACTION_TAG = "earlyaction";
  private static final String LATEACTION_TAG = "lateaction";
  private static final String STARTDATE_TAG = "startdate";
  private static final String ENDDATE_TAG = "enddate";
  /**
   * No time zone in the pattern, so dates are read in the device's default zone; the one parser is
   * shared by every resolver.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Keys are R.id values resolved by name from each action element's id attribute.
   */
  private Map<Integer, TinoAction> actions = new HashMap<Integer, TinoAction>();
  private Context context;

  /**
   * Parsing is order dependent: extras and dates attach to the most recent action element. A date
   * links only the variant already read for that action, so earlyaction, lateaction or
   * wrongtimeaction must come before startdate or enddate to take effect.
   */
  private TinoActionResolver(Context context) throws XmlPullParserException, IOException, ParseException {
    this.context = context;
    XmlResourceParser resourceParser = context.getResources().getXml(R.xml.actions);
    int eventType;
    TinoAction action = null;
    TinoAction earlyaction = null;
    TinoAction lateaction = null;
    while ((eventType = resourceParser.next()) != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG) {
        if (ACTION_TAG.equals(resourceParser.getName()) || WRONGTIMEACTION_TAG.equals(resourceParser.getName()) ||
            EARLYACTION_TAG.equals(resourceParser.getName()) || LATEACTION_TAG.equals(resourceParser.getName())) {
          TinoAction elementAction = null;
          if (ACTION_TAG.equals(resourceParser.getName())) {
            String actionId = resourceParser.getAttributeValue(null, ACTION_COMPONENT);
            elementAction = new TinoAction();
            action = elementAction;
            // Cleared so a variant from a previous action is never linked to this one's dates.
            earlyaction = null;
            lateaction = null;
            actions.put(ResourceUtils.getResourceByName(R.class, "id", actionId), elementAction);
          } else if (WRONGTIMEACTION_TAG.equals(resourceParser.getName())) {
            lateaction = new TinoAction();
            elementAction = lateaction;
            // One object serves as both variants, so the same action runs before the start date
            // and after the end date.
            earlyaction = lateaction;
          } else if (EARLYACTION_TAG.equals(resourceParser.getName())) {
            earlyaction = new TinoAction();
            elementAction = earlyaction;
          } else if (LATEACTION_TAG.equals(resourceParser.getName())) {
            lateaction = new TinoAction();
            elementAction = lateaction;
          }
          String type = resourceParser.getAttributeValue(null, ACTION_TYPE);
          String data = resourceParser.getAttributeValue(null, ACTION_DATA);
          // Upper-cased to match the enum, e.g. type="web" gives Type.WEB; a missing type
          // attribute throws NullPointerException and an unknown name throws
          // IllegalArgumentException.
          elementAction.setType(TinoAction.Type.valueOf(type.toUpperCase()));
          elementAction.setData(data);

        } else if (EXTRA_TAG.equals(resourceParser.getName())) {
          String key = resourceParser.getAttributeValue(null, EXTRA_KEY);
          // Only text directly after the start tag is used; an empty element yields END_TAG and
          // adds nothing.
          eventType = resourceParser.next();
          if (eventType == XmlPullParser.TEXT) {
            String value = resourceParser.getText();
            action.addExtra(key, value);
          }
        } else if (STARTDATE_TAG.equals(resourceParser.getName())) {
          eventType = resourceParser.next();
          if (eventType == XmlPullParser.TEXT) {
            String value = resourceParser.getText();
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTime(DATE_FORMAT.parse(value));
            // Passes the current early variant, which is null when none was declared before this
            // date.
            action.setStartDate(calendar, earlyaction);
          }
        } else if (ENDDATE_TAG.equals(resourceParser.getName())) {
          eventType = resourceParser.next();
          if (eventType == XmlPullParser.TEXT) {
            String value = resourceParser.getText();
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTime(DATE_FORMAT.parse(value));
            action.setEndDate(calendar, lateaction);
          }
        }
      }
    }
    resourceParser.close();

  }

  /**
   * The context parameter is only passed down the recursion. Carousels are checked before
   * ViewGroup, so their adapter items (cast to View) are bound rather than their current children.
   */
  public void bindEvents(Context context, View view) {
    TinoAction action = actions.get(view.getId());
    if (action != null) {
      view.setOnClickListener(this);
      view.setFocusable(true);
    }
    if (view instanceof TinoCarousel) {
      Adapter adapter = ((TinoCarousel)view).getAdapter();
      for (int i = 0; i < adapter.getCount(); i++) {
        bindEvents(context, (View)adapter.getItem(i));
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup root = (ViewGroup)view;
      for(int i = 0; i < root.getChildCount(); i++) {
        bindEvents(context, root.getChildAt(i));
      }
    }
  }

  /**
   * Uses the context of the latest Factory call, not the clicked view's context.
   */
  public void onClick(View view) {
    // A view registered by bindEvents always has an entry here, since listeners are only set on
    // views found in the map.
    runAction(context, actions.get(view.getId()));
  }

  /**
   * Returns true whenever an action exists for the id, even if no variant applies at the current
   * time and nothing starts.
   */
  public boolean runAction(Context context, int id) {
    boolean result = false;
    TinoAction action = actions.get(id);
    if (action != null) {
      result = true;
      runAction(context, action);

    }
    return result;
  }

  private void runAction(Context context, TinoAction action) {
    Intent intent = null;
    if (action != null) {
      // Replaces the action with the variant for now; a null result means none applies and no
      // intent is sent.
      action = action.getAction(Calendar.getInstance());
      if (action != null) {
        Map<String,String> extras = action.getExtras();
        // CALL, SMS, MAILTO, WEB, SOUND and VIDEO build intents for other apps from the action's
        // data. PAGE, PREV, NEXT, EXIT, PLAY and PAUSE target the context's own class with a
        // custom URI, e.g. PAGE with data "home" becomes "page:home". PREV, NEXT and EXIT use the
        // reserved pages _prev, _next and _exit.
        switch (action.getType()) {
          case CALL:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tel:" + action.getData()));
            break;
          case SMS:
            intent = new Intent(Intent.ACTION_VIEW);
            if (extras != null) {
              String extra = extras.get("body");
              if (extra != null && extra.length() > 0) {
                intent.putExtra("sms_body", extra);
              }
            }
            intent.putExtra("address", action.getData());
            intent.setType("vnd.android-dir/mms-sms");
            break;
          case MAILTO:
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{action.getData()});
            if (extras != null) {
              String extra = extras.get("body");
              if (extra != null && extra.length() > 0) {
                intent.putExtra(Intent.EXTRA_TEXT, extra);
              }
              extra = extras.get("subject");
              if (extra != null && extra.length() > 0) {
                intent.putExtra(Intent.EXTRA_SUBJECT, extra);
              }
            }
            break;
          case PAGE:
            intent = new Intent(context, context.getClass());
            intent.setData(Uri.parse("page:" + action.getData()));
            break;
          case PREV:
            intent = new Intent(context, context.getClass());
            intent.setData(Uri.parse("page:_prev"));
            break;
          case NEXT:
            intent = new Intent(context, context.getClass());
            intent.setData(Uri.parse("page:_next"));
            break;
          case EXIT:
            intent = new Intent(context, context.getClass());
            intent.setData(Uri.parse("page:_exit"));
            break;
          case WEB:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(action.getData()));
            break;
          case SOUND:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(action.getData()), "audio/*");
            break;
          case VIDEO:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(action.getData()), "video/*");
            break;
          case PLAY:
            intent = new Intent(context, context.getClass());
            intent.setData(Uri.parse("play:" + action.getData()));
            break;
          case PAUSE:
            intent = new Intent(context, context.getClass());
            // Pause takes no data: the URI is always "pause:null".
            intent.setData(Uri.parse("pause:null"));
            break;
          default:
            // Any enum value without a case above fails here instead of starting an intent.
            throw new IllegalArgumentException(action.getType() + " isn't implemented yet");
        }
        context.startActivity(intent);
      }
    }
  }

  /**
   * Builds one shared resolver from the context of the first call. Each call hands it the context
   * that clicks then use, so a recreated activity gets them.
   */
  public static abstract class Factory {
    private static TinoActionResolver tinoActionResolver = null;
    /**
     * Synchronized so concurrent first calls build only one resolver; if the constructor throws,
     * the field stays null and the next call parses again.
     */
    public synchronized static TinoActionResolver getInstance(Context context) throws XmlPullParserException, IOException, ParseException {
      if (tinoActionResolver == null) {
        tinoActionResolver = new TinoActionResolver(context);
      }
      tinoActionResolver.context = context;
      return tinoActionResolver;
    }
  }
}
