package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme for the music controls.
 */
final class ThemeUtils {

    /**
     * The resource id the attribute points at, or 0 when the theme does not set it.
     */
    static int getAttrResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    static int getSecondaryTextColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    static int getColorAttr(Context context, int attrId) {
        return getColor(context, attrId, 0);
    }

    static int getPrimaryColor(Context context, int themeResId) {
        return getPrimaryColor(createThemedContext(context, themeResId));
    }

    static int getContrastColor(int color) {
        return color;
    }

    /**
     * The tint at 70 % of its alpha: textColorSecondary to textColorPrimary in the dark overlay.
     */
    static int getDimColor(int primaryColor, int tintColor) {
        return (tintColor & 0x00FFFFFF) | (Math.round(Color.alpha(tintColor) * 0.7f) << 24);
    }

    private static int getColor(Context context, int attrId, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }
}
