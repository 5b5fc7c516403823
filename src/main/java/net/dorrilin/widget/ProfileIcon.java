/*
 * init resets the view for a new person and then either starts a bitmap load for the URL or leaves
 * the view empty. The load is sized by the view's layout params.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLUtil;

/**
 * A person's or organization's picture, named by their first and last name for accessibility.
 */
public class ProfileIcon extends ImageView {

    public ProfileIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(String firstName, String lastName, String imageUrl) {
        // Trimming removes the separating space when one name is empty, so "Ann" plus "" becomes
        // "Ann".
        setContentDescription((firstName + " " + lastName).trim());
        // Cleared first so a reused view never shows the previous person's picture while the new
        // one loads.
        setImageDrawable(null);
        if (PLUtil.validateString(imageUrl)) {
            // The requested size comes from the layout params, so they must be set before init is
            // called.
            PLBitmapLoader.getLoader(imageUrl, getLayoutParams().width, getLayoutParams().height).intoImageView(this).load(null);
        } else {
            // With no valid URL, the image_url tag is cleared as well as the drawable.
            setTag(net.dorrilin.common.R.id.image_url, null);
        }
    }
}
