/*
 * Reads the theme's primary colour and formats colours as hex text.
 */
package net.mivorio.dev594165.app805135;

import android.content.Context;

import java.util.Locale;

/** The screens' default colour and its text form. */
public class ColorUtils {

    private ColorUtils() {
    }

    /** The theme's colorPrimary, -1 when the theme has none. */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorPrimary, -1);
    }

    /** The colour as "#RRGGBB" text (alpha dropped). */
    public static String getColor(Context context, int color) {
        // The mask keeps the low 24 bits, so 0x803366CC gives "#3366CC" and -1 gives "#FFFFFF".
        return String.format(Locale.US, "#%06X", color & 0x00FFFFFF);
    }
}
