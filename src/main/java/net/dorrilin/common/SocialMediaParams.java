/*
 * Static helpers that resize a social-media item's views by editing each view's existing
 * LayoutParams in place and reapplying them. Each view must already have LayoutParams; otherwise
 * getLayoutParams returns null and the assignment fails.
 */
package net.dorrilin.common;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SocialMediaParams {

    public static void setImageParams(LinearLayout layout) {
        ViewGroup.LayoutParams imageLayoutParam = layout.getLayoutParams();
        // LayoutParams sizes are in pixels, so this is 300 px whatever the screen density.
        imageLayoutParam.height= 300;
        layout.setLayoutParams(imageLayoutParam);
    }

    public static void setTextParams(LinearLayout layout){
        ViewGroup.LayoutParams textlayoutParam = layout.getLayoutParams();
        textlayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        textlayoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(textlayoutParam);
    }

    public static void modifyTextOnNoImage(TextView tv) {
        ViewGroup.LayoutParams textParam = tv.getLayoutParams();
        textParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        textParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tv.setLayoutParams(textParam);
    }

    public static void modifyTextWithImage(TextView tv) {
        ViewGroup.LayoutParams textParam = tv.getLayoutParams();
        // Zero width with full height. In a LinearLayout parent, this leaves the width to any
        // layout weight set on the view.
        textParam.width = 0;
        textParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        tv.setLayoutParams(textParam);
    }
}
