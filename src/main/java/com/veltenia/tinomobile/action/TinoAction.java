/*
 * Holds one action with its type, data and extras, and picks among itself and its early and late
 * variants by the date it is given.
 */
package com.veltenia.tinomobile.action;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * One action from R.xml.actions: a type, its data and extras, and an optional date window with
 * the variants that run before and after it.
 */
public class TinoAction {

  public enum Type {
    CALL, SMS, MAILTO, PAGE, PREV, NEXT, EXIT, WEB, SOUND, VIDEO, PLAY, PAUSE
  }

  private Type type;
  private String data;
  /**
   * Returned as is by getExtras, so callers see later additions; addExtra with a key already
   * present replaces its value.
   */
  private Map<String, String> extras = new HashMap<String, String>();
  private Calendar startDate;
  private Calendar endDate;
  private TinoAction earlyAction;
  private TinoAction lateAction;

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public void addExtra(String key, String value) {
    extras.put(key, value);
  }

  public Map<String, String> getExtras() {
    return extras;
  }

  /**
   * The date and its variant are set together; a null date leaves that side of the window open.
   */
  public void setStartDate(Calendar startDate, TinoAction earlyAction) {
    this.startDate = startDate;
    this.earlyAction = earlyAction;
  }

  public void setEndDate(Calendar endDate, TinoAction lateAction) {
    this.endDate = endDate;
    this.lateAction = lateAction;
  }

  /**
   * The action itself inside its dates, the early variant before the start and the late variant
   * after the end; null where that variant is not given.
   */
  public TinoAction getAction(Calendar now) {
    // The start is checked first. With a window of 1 May to 31 May, 20 April gives earlyAction and
    // 5 June gives lateAction. A moment equal to the start is not before it, so it gives this
    // action.
    if (startDate != null && now.before(startDate)) {
      // The variant is returned as it is, without asking it for its own dates.
      return earlyAction;
    }
    if (endDate != null && now.after(endDate)) {
      return lateAction;
    }
    return this;
  }
}
