package com.mivorio.dev905565.app1037057;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the screens: sets their content, their toolbar as the action bar and Up to a parent screen.
 */
public abstract class MivorioActivity extends Activity {

	/** The toolbar's background and title colours; -1 when unknown. */
	private int swatchColor = -1;
	private int titleColor = -1;

	/** Answers whether the device has a platform theme family, such as "material". */
	static class ThemeChecker {

		boolean isThemeSupported(Activity activity, String themeName) {
			// Only "material" needs Lollipop; any other name is answered true.
			return !"material".equals(themeName) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	/** Analytics are not part of this build; the screens name themselves here. */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Whether the screen colours the window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens that Up may go to; the first one is used. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called once the toolbar is set up: its background and title colours, -1 when unknown. */
	protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

	/** Sets the screen's layout; called first in onCreate. */
	protected abstract void setContentView();

	/** Called when ads may be loaded; ads are a stand-in here. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes first, so findViewById below can find the toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			swatchColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
			toolbar.setBackgroundColor(swatchColor);
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// 0 means the theme has no toolbar theme; the title colour then stays -1.
			if (themeId != 0) {
				titleColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
				toolbar.setTitleTextColor(titleColor);
			}
			setActionBar(toolbar);
			String[] parents = getParentClassNamesArray();
			// Up is shown only when there is a parent screen and it can be reached.
			getActionBar().setDisplayHomeAsUpEnabled(parents.length > 0 && isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screens finish their views (the music controls) in onCreate, so the colours go out after it.
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(swatchColor, titleColor);
		}
	}

	/** Shows the title on the toolbar. */
	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	/** The screens have inflated their menu; there are no common items to add. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		// The inflater and addCommonItems are ignored.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes to the first parent; CLEAR_TOP brings back a running instance and drops the
			// screens above it, and finish closes this one in case it lies below.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** What the screen keeps across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Null means the screen keeps nothing.
		return onRetainCustomNonConfigurationInstance();
	}
}
