/*
 * Small working replacement for the TypefaceManager font library. initialize reads a fonts XML
 * resource, <fonts><font name="..." asset="fonts/..."/></fonts>, and loads each listed font from
 * the app's assets.
 */
package com.innovattic.font;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static void initialize(Context context, int xmlResId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "font".equals(parser.getName())) {
                    typefaces.put(parser.getAttributeValue(null, "name"),
                            Typeface.createFromAsset(context.getAssets(), parser.getAttributeValue(null, "asset")));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable fonts resource", e);
        }
    }
}
