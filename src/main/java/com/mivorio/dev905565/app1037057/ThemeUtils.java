package com.mivorio.dev905565.app1037057;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that the attribute names in the context's theme, or 0. */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// 0 when the theme does not resolve the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context's theme with the style laid over it. */
	static Resources.Theme resolveTheme(Context context, int styleId) {
		Resources.Theme theme = context.getResources().newTheme();
		// A fresh theme, so applying the style leaves the context's theme unchanged.
		theme.setTo(context.getTheme());
		theme.applyStyle(styleId, true);
		return theme;
	}

	/** The theme's primary text colour. */
	static int getForegroundColor(Resources.Theme theme) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		// Black when the theme gives no such colour.
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/** The colour faded by the theme's alpha for disabled items. */
	static int getDimmedColor(Resources.Theme theme, int color) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Scales the existing alpha: 0xff at 0.5 gives round(127.5) = 128, so 0xff112233 becomes
		// 0x80112233.
		return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
	}

	/** The colour of the attribute in the context's theme. */
	static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}
}
