/*
 * Runs one playlist screen on an AndroidHost outside a normal test run and prints what it shows as
 * plain text. main stores the chosen screen name in a system property and then runs the nested Run
 * class through JUnitCore, so the property has to be set before runClasses. Run reads the property
 * back, starts that screen and prints describe's text; failures go to standard error. describe
 * walks the title, list rows, track line, visible controls, visible menu items and any open
 * dialog, in that order.
 */
package com.mivorio.dev905565.app1037057;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs one screen on the host (AndroidHost) and prints it as text.
 * Usage: Start [screen], the screen's class name, Audio597123 by default.
 */
public class Start {

	public static void main(String[] args) {
		// The name is passed through a system property because JUnitCore creates Run itself and
		// gives it no arguments.
		System.setProperty("start.screen", args.length > 0 ? args[0] : "Audio597123");
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Robolectric leaves a thread running
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void start() throws Exception {
			Class<?> screen = Class.forName(Start.class.getPackage().getName() + "." + System.getProperty("start.screen"));
			System.out.print(describe(new AndroidHost().startScreen(screen.asSubclass(Activity.class)).get()));
		}
	}

	/** The screen as text: title, rows, controls, menu and any dialog. */
	static String describe(Activity screen) {
		StringBuilder text = new StringBuilder();
		text.append("== ").append(screen.getActionBar().getTitle()).append('\n');
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = list.getAdapter();
		// A screen without an adapter prints no rows at all.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			// A holder is created and bound for each position, instead of laying the list out, so
			// every item is printed whether or not it would fit on screen; the playing row is
			// marked, as in " > 1. Title - Description".
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			text.append(row.itemView.isActivated() ? " > " : "   ").append(i + 1).append(". ")
					.append(textOf(row.itemView, R.id.row_title)).append(" - ").append(textOf(row.itemView, R.id.row_description)).append('\n');
		}
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		text.append("[").append(textOf(screen.getWindow().getDecorView(), R.id.track_title)).append("] ")
				.append(textOf(screen.getWindow().getDecorView(), R.id.time_current)).append(" / ")
				.append(textOf(screen.getWindow().getDecorView(), R.id.time_total))
				.append(" seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append('\n');
		text.append("controls:");
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			View control = screen.findViewById(id);
			if (control.getVisibility() == View.VISIBLE) {
				// Each visible control is printed by its resource entry name, for example pause
				// while a track plays.
				text.append(' ').append(screen.getResources().getResourceEntryName(id));
			}
		}
		text.append('\n');
		Menu menu = shadowOf(screen).getOptionsMenu();
		text.append("menu:");
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				text.append(" [").append(menu.getItem(i).getTitle()).append(']');
			}
		}
		text.append('\n');
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("dialog: ").append(textOf(dialog.getWindow().getDecorView(), android.R.id.message)).append('\n');
		}
		return text.toString();
	}

	private static CharSequence textOf(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		// A view the layout lacks prints as empty text instead of failing.
		return view != null ? view.getText() : "";
	}
}
