/*
 * Runs the same set of playlist-screen checks against each of five screen classes, which are found
 * by name through reflection and started on an AndroidHost. Each test calls start(), then drives
 * the screen through small helpers that click views, pick options or context items, or move the
 * main looper's clock, and each helper calls host.run() before the test reads anything back. The
 * test then checks the screen, the host's AudioService, toasts, dialogs, saved files or started
 * intents. Resources that differ per screen are found by prefixing the screen's name. Stream tests
 * start a local HttpServer and write a saved playlist before start(), and tearDown stops that
 * server.
 */
package com.mivorio.dev905565.app1037057;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of an audio-playlist screen, run on each screen as the start runs it: the screen, the
 * services it starts and binds, and the player, on AndroidHost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Five parameter rows, so every test runs once per screen; the "{0}" in the parameters
		// annotation puts the screen name, such as Audio597093, into each test's display name.
		return Arrays.asList(new Object[][] {{"Audio597093"}, {"Audio597108"}, {"Audio597118"}, {"Audio597123"}, {"Audio600548"}});
	}

	/**
	 * The screen class's simple name, used to build the class name, resource names, broadcast
	 * actions, asset paths and saved-file names.
	 */
	private final String name;
	private final Context context = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	/**
	 * Set only by savedPlaylistWithStream, so it stays null in tests that use no stream.
	 */
	private HttpServer server;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public ScreenJobsTest(String name) {
		this.name = name;
	}

	/**
	 * Stops the local server after each test so the next test can bind a new free port.
	 */
	@After
	public void tearDown() {
		if (server != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	private void start() throws Exception {
		// Resolves the screen in this test's package, for example name Audio597118 gives
		// com.mivorio.dev905565.app1037057.Audio597118; asSubclass fails if that class is not an
		// Activity.
		Class<?> cls = Class.forName(getClass().getPackage().getName() + "." + name);
		controller = host.startScreen(cls.asSubclass(Activity.class));
		screen = controller.get();
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	/**
	 * Looks up a per-screen resource by prefixing the screen name, so id("string",
	 * "_activity_title") on Audio597093 finds Audio597093_activity_title; getIdentifier returns 0
	 * when no such resource exists.
	 */
	private int id(String type, String suffix) {
		return context.getResources().getIdentifier(name + suffix, type, context.getPackageName());
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * RecyclerView creates view holders only during layout, so the list is measured and laid out
	 * at a fixed 1080 by 1920 before the row is fetched; a position that gets no holder returns
	 * null and fails on itemView.
	 */
	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void option(int id) {
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
		host.run();
	}

	/** A long press on the row, then the context menu item with that title. */
	private MenuItem contextMenuItem(int position, int titleId) {
		// Builds a real context menu for the row by letting the row's own context-menu code fill
		// it, then matches items by their displayed title rather than by id.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(screen.getString(titleId))) {
				return menu.getItem(i);
			}
		}
		// Fails the test with the missing title when the row's menu has no such entry.
		throw new AssertionError("no context item " + screen.getString(titleId));
	}

	private void contextItem(int position, int titleId) {
		screen.onContextItemSelected(contextMenuItem(position, titleId));
		host.run();
	}

	private void playOn(long millis) {
		// Moves the paused main looper's clock forward by the given time, so delayed work such as
		// the end of a track runs, then lets the host run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog was shown or the latest one has closed, so a test that
		// expects a dialog fails on getWindow() if none is open.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void opensWithTitleTracksAndControls() throws Exception {
		start();

		assertEquals(screen.getString(id("string", "_activity_title")), screen.getActionBar().getTitle());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone Three", text(row(2), R.id.row_title));
		assertEquals("Example Radio", text(row(3), R.id.row_title));
		// A fresh start plays the first track
		assertTrue(row(0).isActivated());
		assertEquals("Tone One", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void aFreshStartLeavesTheTrackThatPlays() throws Exception {
		start();
		row(2).performClick();
		host.run();

		// Started again, the screen has its playlist back before the player connects, as it may on a device
		controller = Robolectric.buildActivity(screen.getClass()).create().start().postCreate(null).resume();
		screen = controller.get();
		// sendBroadcastSync delivers to every registered receiver at once on this thread; the
		// action name is built from the screen name, for example
		// ...Audio597093.PlaylistManager.broadcast.PLAYLIST_LOADED.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.mivorio.dev905565.app1037057."
				+ name + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		controller.visible();
		host.run();
		assertEquals("Tone Three", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Playing, player().getState());
	}

	@Test
	public void playsPausesSeeksSkipsAndStops() throws Exception {
		start();
		assertEquals(AudioService.PlayerState.Playing, player().getState());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(AndroidHost.TRACK_MILLIS, seekBar.getMax());
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, player().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, player().getState());

		// Calls the seek bar's listener directly with fromUser true, the same path a drag takes;
		// 1200 ms then shows as 0:01 on the current-time label.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		host.run();
		assertEquals(1200, player().getPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.next);
		assertEquals("Tone Two", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertEquals("Tone One", text(R.id.track_title));

		row(2).performClick();
		host.run();
		assertEquals("Tone Three", text(R.id.track_title));

		option(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, player().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void repeatAndShuffleByButtonAndMenu() throws Exception {
		start();
		// Repeat one: after a full track length has passed, the same track is still current.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		playOn(AndroidHost.TRACK_MILLIS);
		assertEquals("Tone One", text(R.id.track_title));

		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		// Row 3 is the last of four rows, so with repeat all its end wraps the list back to the
		// first track.
		row(3).performClick();
		host.run();
		playOn(AndroidHost.TRACK_MILLIS);
		assertEquals("Tone One", text(R.id.track_title));

		option(R.id.repeat_mode_off);
		// With repeat off, the end of the last row stops the player instead of wrapping.
		row(3).performClick();
		host.run();
		playOn(AndroidHost.TRACK_MILLIS);
		assertEquals(AudioService.PlayerState.Stopped, player().getState());
		// The repeat mode is read back from the preferences file named after AudioActivity; the
		// prefix keeps the failure message readable if the stored value is null.
		assertEquals("REPEAT_MODE OFF", "REPEAT_MODE " + context.getSharedPreferences(
				"com.mivorio.dev905565.app1037057.AudioActivity", 0).getString("REPEAT_MODE", null));

		// Shuffled from the playing track, the four tracks each play once before the list ends
		row(0).performClick();
		host.run();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		// The options menu is not refreshed on its own here, so onPrepareOptionsMenu is called by
		// hand before the checked state is read.
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		// Collects one title for each of the four track lengths; four distinct titles mean no
		// track repeated, and the Stopped check then shows the shuffled list ended instead of
		// starting over.
		java.util.Set<String> played = new java.util.HashSet<>();
		for (int i = 0; i < 4; i++) {
			played.add(text(R.id.track_title));
			playOn(AndroidHost.TRACK_MILLIS);
		}
		assertEquals(4, played.size());
		assertEquals(AudioService.PlayerState.Stopped, player().getState());
		option(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
	}

	@Test
	public void sharesFromTheMenuAndFromARow() throws Exception {
		start();
		option(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Tone One", shared.getStringExtra(Intent.EXTRA_TEXT));

		// The row's context-menu share uses that row's track, here row 1, not the one that is
		// playing.
		contextItem(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone Two", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A saved playlist of a tone and a live stream served here, on 127.0.0.1, with the given 7.html. */
	private void savedPlaylistWithStream(String statusPage) throws Exception {
		// Port 0 lets the system choose a free port, which is then read back into the stream URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			// An empty status page is answered with 404 and a length of -1, meaning no body;
			// otherwise 200 with the exact byte count.
			exchange.sendResponseHeaders(statusPage.isEmpty() ? 404 : 200, statusPage.isEmpty() ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Builds the playlist key from the screen name and the digits after "Audio", for example
		// Audio600548 gives Audio600548/playlist_1037057_905565_600548.
		String key = name + "/playlist_1037057_905565_" + name.substring("Audio".length());
		Playlist saved = new Playlist.PlaylistExpander(key, "saved").expand(
				new String[] {"tone_one.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
				new String[] {"Tone One", "Example Radio"}, new String[] {"", "A live stream"},
				new String[] {"audio", "stream"}).build();
		// Writing the playlist into the screen's JSON file before start() makes the screen open
		// with these two items instead of its default four.
		new Playlist.PlaylistLoader(saved).save(context, name + "_playlist.json");
	}

	@Test
	public void showsTheTagsOfAnAssetTrack() throws Exception {
		start();

		contextItem(0, R.string.audio_context_menu_track_info);
		View info = dialog().getWindow().getDecorView();
		assertEquals("Tone One", text(info, R.id.title_text));
		assertEquals("Tone Generator", text(info, R.id.artist_text));
		assertEquals("2024", text(info, R.id.year_text));

		// Turned while the lookup runs, the screen is given its progress dialog again before its
		// playlist is back (Android restores it; Robolectric's showDialog leaves that out)
		controller = Robolectric.buildActivity(screen.getClass()).setup();
		screen = controller.get();
		host.run();
		// Replacing the AsyncTask executor with one that does nothing keeps the info lookup from
		// finishing before the recreate.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running
		screen.onContextItemSelected(contextMenuItem(1, R.string.audio_context_menu_track_info));
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3);
		host.run();
		assertEquals("Tone Two", text(dialog().getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void showsTheStatusOfALiveStream() throws Exception {
		// The last field of the status page holds a comma, and the test expects the title to end
		// with that whole text, so the comma must not split it.
		savedPlaylistWithStream("<html><body>12,1,40,100,9,128,Song, with comma</body></html>");
		start();

		contextItem(1, R.string.audio_context_menu_track_info);
		View info = dialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Song, with comma"));
		// The listener line is expected to show the first and fifth numbers of the status page, 12
		// and 9.
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
	}

	@Test
	public void trackInfoOfAnUnreadableStreamShowsTheItemAlone() throws Exception {
		// An empty page makes the server answer 404, so the dialog has only the playlist item's
		// own title and description to show.
		savedPlaylistWithStream("");
		start();

		contextItem(1, R.string.audio_context_menu_track_info);
		View info = dialog().getWindow().getDecorView();
		assertEquals("Example Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A live stream", text(info, R.id.description_text));
	}

	@Test
	public void setsARingtoneWithThePermissionsGranted() throws Exception {
		// Mounted external storage and both permissions let the alarm-sound item copy the track
		// without asking for anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();

		contextItem(1, R.string.audio_context_menu_alarm_sound);
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		try (InputStream copy = context.getContentResolver().openInputStream(alarm);
				InputStream track = context.getAssets().open(name + "/tone_two.mp3")) {
			// The alarm ringtone must be a byte-for-byte copy of row 1's asset, tone_two.mp3.
			assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void asksForWriteSettingsBeforeSettingARingtone() throws Exception {
		// Sets the WRITE_SETTINGS app op to errored for this app, so the screen has to ask for the
		// setting before it can change a ringtone.
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();

		contextItem(0, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(dialog().getWindow().getDecorView(), android.R.id.message));
		((android.support.v7.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.run();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		// Only the settings screen was opened, so the notification ringtone is still unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refreshExpandsAgainWithProgressAndSaves() throws Exception {
		start();
		File saved = new File(context.getFilesDir(), name + "_playlist.json");
		// Deleting the saved file first means its presence afterwards can only come from the
		// refresh.
		saved.delete();

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// While the refresh runs, the menu item carries an action view as its progress display;
		// after host.run() the view is removed again.
		assertNotNull(refresh.getActionView());
		host.run();
		assertNull(refresh.getActionView());
		assertTrue(saved.isFile());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() throws Exception {
		start();
		option(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
