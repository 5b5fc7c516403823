package net.dorrilin.widget;

import net.dorrilin.common.R;

/**
 * The look of a mash's entries.
 */
public class MashEntry {

    private static final int[] BACKGROUND_COLORS = {
            R.color.mash_blue, R.color.mash_green, R.color.mash_orange, R.color.mash_purple };

    /**
     * @return the colour resource behind an entry, the same for the same index.
     */
    public static int backgroundColorForIndex(int index) {
        return BACKGROUND_COLORS[Math.abs(index % BACKGROUND_COLORS.length)];
    }
}
