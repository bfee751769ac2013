/*
 * Converts dp to pixels using the display density, rounded to the nearest pixel; for example, 10dp
 * at density 1.5 gives 15.
 */
package com.dravera.download;

import android.content.Context;

public class DensityUtil {

	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
