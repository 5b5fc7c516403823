/*
 * Shows a string resource as a short toast centered on screen instead of at the usual bottom
 * position.
 */
package net.dorrilin.common.util;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    public static void showToastOnCenter(Activity activity, int messageResId) {
        Toast toast = Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
