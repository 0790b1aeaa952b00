package com.garlevel.matrood;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the screen's theme, for tinting the controls to match the action bar.
 */
public final class ThemeUtils {

    /** The resource id (a style, a colour...) the theme gives the attribute, 0 when none. */
    public static int resolveThemeAttr(Context context, int attr) {
        // With resolveRefs true, references are followed to the final value; a literal colour or
        // size has no resource id and gives 0.
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The background colour the style gives, 0 when it gives none. */
    public static int resolveStyle(Context context, int style) {
        // Reads the style's colorBackground at index 0 of the array, so a style without one gives
        // 0, a fully transparent colour.
        return firstColor(context.obtainStyledAttributes(style, new int[] { android.R.attr.colorBackground }));
    }

    /** The colour of a theme attribute, 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return firstColor(context.obtainStyledAttributes(new int[] { attr }));
    }

    /** Black or white, whichever reads on the background. */
    public static int contrastColor(int background) {
        // Luminance runs from 0 to 1; exactly 0.5 counts as dark and gets white.
        return Color.luminance(background) > 0.5f ? Color.BLACK : Color.WHITE;
    }

    /** The foreground blended halfway toward the background: the dim "off" colour. */
    public static int blendColor(int background, int foreground) {
        // Each channel is the mean rounded down: opaque white and opaque black give argb(255, 127,
        // 127, 127).
        return Color.argb((Color.alpha(background) + Color.alpha(foreground)) / 2,
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }

    /**
     * Recycles the array after reading it, since a recycled TypedArray cannot be read again;
     * callers must not reuse it.
     */
    private static int firstColor(TypedArray array) {
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
