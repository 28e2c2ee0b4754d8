package com.mivorio.dev905565.app1037057;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the ad layout stays empty and hidden.
 */
final class AdLoader {

	private AdLoader() {
	}

	static void load(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Nothing is shown, so there is nothing to refresh. */
	static void refresh() {
	}
}
