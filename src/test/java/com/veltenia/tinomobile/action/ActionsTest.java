/*
 * Checks what the app's action buttons do: most tests open a page through Host, click a button and
 * compare the intents handed to other apps, or the page reached, with what the action should
 * produce. The last two tests drive TinoAction and TinoActionResolver directly: one checks the
 * date window that picks a variant, the other how element order in the actions XML assigns extras
 * and variants.
 */
package com.veltenia.tinomobile.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.veltenia.tinomobile.AppTest;
import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.launcher.Host;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

public class ActionsTest extends AppTest {

  private Host host;

  /** From the start, opens the page and clicks the button. */
  private void press(String page, int button) {
    // JUnit makes a new instance for each test, so each test's first press starts a fresh Host and
    // its later presses reuse it.
    if (host == null) {
      host = new Host();
    }
    host.open("page:" + page);
    host.finishTransition();
    // performClick is true only when the view has a click listener, so a button without an action
    // fails here.
    assertTrue(host.activity().findViewById(button).performClick());
  }

  /** Presses the button and returns the intents for other apps once the app has settled. */
  private List<Intent> click(String page, int button) {
    press(page, button);
    List<Intent> external = host.settle();
    host.finishTransition();
    return external;
  }

  /**
   * Requires exactly one intent; a null argument requires that intent to have no data or no type.
   * The intent is returned so callers can check its extras.
   */
  private Intent one(List<Intent> intents, String action, String data, String type) {
    assertEquals(1, intents.size());
    Intent intent = intents.get(0);
    assertEquals(action, intent.getAction());
    assertEquals(data, intent.getDataString());
    assertEquals(type, intent.getType());
    return intent;
  }

  @Test
  public void callDials() {
    one(click("page653", R.id.id14521838), Intent.ACTION_VIEW, "tel:+15550100", null);
  }

  @Test
  public void smsCarriesAddressAndBody() {
    Intent sms = one(click("page653", R.id.id20705735), Intent.ACTION_VIEW, null, "vnd.android-dir/mms-sms");
    assertEquals("+15550101", sms.getStringExtra("address"));
    assertEquals("Please call me back.", sms.getStringExtra("sms_body"));
  }

  @Test
  public void mailtoCarriesSubjectAndBody() {
    Intent mail = one(click("page653", R.id.id3127501), Intent.ACTION_SEND, null, "plain/text");
    assertArrayEquals(new String[] {"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("A question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hello,", mail.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void webOpensTheSite() {
    one(click("page653", R.id.id4211868), Intent.ACTION_VIEW, "https://www.example.com/", null);
  }

  @Test
  public void soundAndVideoKeepTheirTypes() {
    one(click("page654", R.id.id4703860), Intent.ACTION_VIEW, "https://www.example.com/media/sound.mp3", "audio/*");
    one(click("page654", R.id.id12350154), Intent.ACTION_VIEW, "https://www.example.com/media/video.mp4", "video/*");
  }

  @Test
  public void pageNextPrevAndExitMoveTheApp() {
    // Each click opens its page first, so these are single moves: page646 to page653 with no
    // outside intent, page645 to page646, page657 to page656 and page656 to page657. The last
    // page646 button sends the task to the back.
    assertEquals(0, click("page646", R.id.id13045563).size());
    assertEquals("page653", host.pageName());
    click("page645", R.id.id9544412);
    assertEquals("page646", host.pageName());
    click("page657", R.id.id8313128);
    assertEquals("page656", host.pageName());
    click("page656", R.id.id18932597);
    assertEquals("page657", host.pageName());
    click("page646", R.id.id4256240);
    assertTrue(shadowOf(host.activity()).isTaskMovedToBack());
  }

  @Test
  public void offersRunTheVariantForToday() {
    one(click("page655", R.id.id2449951), Intent.ACTION_VIEW, "https://www.example.com/offer/ended", null);
    click("page655", R.id.id2564180);
    assertEquals("page656", host.pageName());
    click("page655", R.id.id28675124);
    assertEquals("page646", host.pageName());
    one(click("page655", R.id.id32814674), Intent.ACTION_VIEW, "https://www.example.com/offer/current", null);
  }

  /**
   * set(year, month, day) leaves the time fields at the current moment taken by getInstance, so
   * clear() makes each value midnight of the first day of the year; without it, two calls could
   * differ by milliseconds.
   */
  private static Calendar day(int year) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, Calendar.JANUARY, 1);
    return calendar;
  }

  @Test
  public void dateWindowPicksTheVariant() {
    TinoAction early = new TinoAction();
    TinoAction late = new TinoAction();
    TinoAction offer = new TinoAction();
    offer.setStartDate(day(2000), early);
    offer.setEndDate(day(2010), late);
    // Both bounds are inclusive: the start and end days give the offer itself, a year before the
    // start gives early and a year after the end gives late.
    assertSame(early, offer.getAction(day(1999)));
    assertSame(offer, offer.getAction(day(2000)));
    assertSame(offer, offer.getAction(day(2010)));
    assertSame(late, offer.getAction(day(2011)));
    offer.setStartDate(day(2000), null);
    offer.setEndDate(day(2010), null);
    assertNull(offer.getAction(day(1999)));
    assertNull(offer.getAction(day(2011)));
  }

  /**
   * The first action's extra and startdate follow its nested earlyaction, yet must belong to the
   * main action; the second action has enddate before lateaction. Both dates lie in the past, so
   * the first action runs itself and the second runs its late variant.
   */
  private static final String ORDER = "<actions>"
      + "<action id='id14521838' type='sms' data='+15550199'>"
      + "<earlyaction type='web' data='https://www.example.com/early'/><extra key='body'>Main</extra>"
      + "<startdate>2000-01-01T00:00:00</startdate></action>"
      + "<action id='id20705735' type='web' data='https://www.example.com/main'>"
      + "<enddate>2001-01-01T00:00:00</enddate><lateaction type='web' data='https://www.example.com/late'/>"
      + "</action></actions>";

  @Test
  public void elementOrderDecidesWhereExtrasAndVariantsGo() throws Exception {
    XmlPullParser xml = Xml.newPullParser();
    xml.setInput(new StringReader(ORDER));
    // getXml must return an XmlResourceParser, but Xml.newPullParser gives a plain XmlPullParser.
    // The proxy forwards each call by name and parameter types to the parser over ORDER, and makes
    // close, which XmlPullParser lacks, a no-op.
    XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> method.getName().equals("close") ? null
            : XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(xml, args));
    Context app = RuntimeEnvironment.getApplication();
    Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
        app.getResources().getConfiguration()) {
      @Override
      public XmlResourceParser getXml(int id) {
        return parser;
      }
    };
    List<Intent> started = new ArrayList<Intent>();
    Context context = new ContextWrapper(app) {
      @Override
      public Resources getResources() {
        return resources;
      }

      @Override
      public void startActivity(Intent intent) {
        started.add(intent);
      }
    };
    TinoActionResolver resolver = TinoActionResolver.Factory.getInstance(context);
    assertTrue(resolver.runAction(context, R.id.id14521838));
    assertEquals("Main", started.get(0).getStringExtra("sms_body"));
    // runAction reports true for the late variant too, yet started keeps only the first intent.
    assertTrue(resolver.runAction(context, R.id.id20705735));
    assertEquals(1, started.size());
  }
}
