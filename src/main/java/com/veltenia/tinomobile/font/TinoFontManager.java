/*
 * Builds, once per process, a table from view id to Typeface and applies it to view trees. The
 * constructor loads every font file in the assets fonts folder, reads the style-to-font map from
 * R.xml.fonts, then parses every layout listed in R.layout by reflection. For each tag that has
 * both an id and a style, it records the font of the most specific mapped style part. setFonts
 * only reads that table, so it never touches assets or XML again. Factory.getInstance creates and
 * holds the single instance and must be called first.
 */
package com.veltenia.tinomobile.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.veltenia.tinomobile.TinoCarousel;
import com.veltenia.tinomobile.app354.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * Sets the fonts for the TextViews defined in the layout files
 * 
 * the fonts are mapped to style names in fonts.xml:
 * 
 * <pre>
 * <fontmap>
 *     <font style="tinomobile" name="BacastaDemo-Regular" />
 *     <font style="other" name="Alwyn" />
 * </fontmap>
 * </pre>
 * 
 * a view with an id gets the font of the last dot separated part of its style name that is mapped
 * 
 * <pre>
 * <TextView android:id="@+id/text"
 *     style="@style/tinomobile.black"
 *     ...
 * </pre>
 * 
 * the font files are read from the "fonts" assets folder as name + ".ttf"
 */
public class TinoFontManager {

    /**
     * Used both to list the assets folder and as the path prefix passed to createFromAsset.
     */
    private static final String FONT_PATH = "fonts"; 
    private static final String STYLE_START = "@style/"; 
    /**
     * Stripped from the end as well, so "tinomobile.black.NoInherit" is matched as
     * "tinomobile.black".
     */
    private static final String STYLE_END = ".NoInherit"; 
    /**
     * Filled only by the constructor and read only by setFonts. An id that appears in several
     * layouts keeps the font from the layout parsed last.
     */
    private Map<Integer, Typeface> viewFonts = new HashMap<Integer, Typeface>();

    /**
     * Any exception thrown here reaches Factory.getInstance before the field is assigned, so a
     * failed load leaves no instance cached and the next call tries again.
     */
    private TinoFontManager(Context context) throws IOException, Resources.NotFoundException, IllegalArgumentException, IllegalAccessException, XmlPullParserException {
        // Read the fonts that are available for tinomobile.
        Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
        AssetManager assets = context.getAssets();
        // The names returned are relative to the folder and keep their extension, so the map keys
        // look like "Alwyn.ttf" and the lookup below appends ".ttf" to the name from fonts.xml.
        String[] fontFiles = assets.list(FONT_PATH);
        for (String fontFile : fontFiles) {
            Typeface typeface = Typeface.createFromAsset(assets, FONT_PATH + File.separator + fontFile); 
            if (typeface != null) {
                typefaces.put(fontFile, typeface);
            }
        }

        // Get the styling of the fonts
        Map<String, String> styleFonts = new HashMap<String, String>();
        // Each font tag maps its style attribute to its name attribute. If a style is listed
        // twice, the later entry replaces the earlier one.
        XmlResourceParser xml = context.getResources().getXml(R.xml.fonts);
        int next;
        while ((next=xml.next()) != XmlPullParser.END_DOCUMENT) {
            if (next == XmlPullParser.START_TAG) {
                if (xml.getName().equals("font")) {
                    styleFonts.put(xml.getAttributeValue(null, "style"), xml.getAttributeValue(null, "name"));
                }
            }
        }
        xml.close();
        
        // Every public int field of R.layout is a layout resource id, so every layout in the app
        // is parsed here, including ones that never use a mapped style.
        for (Field layoutId : R.layout.class.getFields()) {
            xml = context.getResources().getXml(layoutId.getInt(null));
            while ((next=xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (next == XmlPullParser.START_TAG) {
                    // The android:id value is expected as "@" followed by decimal digits. The
                    // substring and parseInt below depend on that form, and a non-numeric value
                    // throws NumberFormatException out of the constructor.
                    String resId = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                    String styleName = xml.getAttributeValue(null, "style");
                    if (resId != null && resId.length() > 0 &&
                            styleName != null && styleName.length() > 0) {
                        if (styleName.startsWith(STYLE_START)) {
                            styleName = styleName.substring(STYLE_START.length());
                        }
                        if (styleName.endsWith(STYLE_END)) {
                            styleName = styleName.substring(0, styleName.length() - STYLE_END.length());
                        }
                        resId = resId.substring(1);

                        // Parts are tried from last to first, so the most specific mapped part
                        // wins. For "tinomobile.black", "black" is tried first. If it is unmapped,
                        // "tinomobile" maps to BacastaDemo-Regular and the font loaded from
                        // BacastaDemo-Regular.ttf is used. A mapped name whose file was not loaded
                        // falls through to the next earlier part.
                        String[] styles = styleName.split("\\.");
                        Typeface typeface = null;
                        for (int i = styles.length - 1; i >= 0; --i) {
                            if (styleFonts.containsKey(styles[i])) {
                                typeface = typefaces.get(styleFonts.get(styles[i]) + ".ttf");
                                if (typeface != null) {
                                        break;
                                }
                            }
                        }
                        
                        if (typeface != null) {
                            this.viewFonts.put(Integer.parseInt(resId), typeface);
                        }
                    }
                }
            }
            // Each layout gets its own parser, and each is closed before the next field is read.
            xml.close();
        }
    } 

    /**
     * Setup the fonts for the view tree to use the styles assigned (if no style is assigned then the
     * system default font is used)
     * @param view
     */
    public void setFonts(View view) {
        // A view whose id is not in the table, including one with no id, keeps its current
        // typeface.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface typeface = viewFonts.get(textView.getId());
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
        }

        // Carousel children are reached through the adapter instead of the child list, and each
        // adapter item is cast to View, so the adapter's items must be View instances. The
        // carousel's own child views are not visited.
        if (view instanceof TinoCarousel) {
            Adapter adapter = ((TinoCarousel) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); ++i) {
                setFonts((View) adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                setFonts(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Holds the process-wide instance; the class is never instantiated.
     */
    public static abstract class Factory {
        private static TinoFontManager fontManager;

        /**
         * Synchronized so that two callers cannot build two instances. Only the context from the
         * first successful call is used for loading.
         */
        public synchronized static TinoFontManager getInstance(Context context) throws IllegalArgumentException, IOException, Resources.NotFoundException, XmlPullParserException, IllegalAccessException {
            if (fontManager == null) {
                fontManager = new TinoFontManager(context);
            }
            return fontManager;
        }
    }
}
