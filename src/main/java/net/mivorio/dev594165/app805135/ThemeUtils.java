/*
 * Answers theme questions through static calls on the context's theme; getThemeStyle gives a
 * context whose theme other calls can then read.
 */
package net.mivorio.dev594165.app805135;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads resources and colours out of the current theme, or out of a style applied on top of it. */
public class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (such as a style) a theme attribute refers to, 0 when the theme has none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at another attribute ends at
        // the resource itself.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The context with the style applied over its theme. */
    public static Context getThemeStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's accent colour (android:colorAccent). */
    public static int getThemeAccentColor(Context context) {
        return getThemeColor(context, android.R.attr.colorAccent, 0);
    }

    /**
     * The colour dimmed the way the theme dims secondary content (android:secondaryContentAlpha);
     * the colour itself when the theme gives no such alpha.
     */
    public static int getThemeDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Only a float attribute is used; any other type leaves the colour unchanged.
        if (!context.getTheme().resolveAttribute(android.R.attr.secondaryContentAlpha, value, true)
                || value.type != TypedValue.TYPE_FLOAT)
            return color;
        // The unsigned shift keeps the alpha in 0 to 255: 0xFF112233 with 0.5 gives round(127.5) =
        // 128, so 0x80112233.
        int alpha = Math.round((color >>> 24) * value.getFloat());
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** The colour of a theme attribute, 0 when the theme has none. */
    public static int getThemeColor(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    /** The colour of a theme attribute (a colour list gives its default), fallback when the theme has none. */
    static int getThemeColor(Context context, int attr, int fallback) {
        // Reads the attribute through the context's current theme; the TypedArray is recycled
        // straight after the single read.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
