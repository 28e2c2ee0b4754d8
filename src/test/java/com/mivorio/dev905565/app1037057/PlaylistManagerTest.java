/*
 * Exercises the per-screen playlist manager IntentServices by calling their protected
 * onHandleIntent through reflection and collecting the local broadcasts they send. Action and
 * broadcast names are built from each manager's own prefix, while extras share a single prefix.
 * loadExpandAndLoad runs the same three requests for any manager: a load that finds no file, an
 * expand of the screen's resource arrays that also saves, and a load of the saved file. The
 * Audio597123 test adds a max-age check and a cancel, and the other test runs the sequence for
 * four more managers.
 */
package com.mivorio.dev905565.app1037057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String KEY = "Audio597123/playlist_1037057_905565_597123";
    /**
     * Extra names are this prefix plus a suffix, for every manager; action names use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev905565.app1037057.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcast intents are kept whole so extra() can read their extras.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Lets broadcasts that carry the default category match; a filter must contain each
        // category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // One request on the manager's worker, as IntentService hands it over; the broadcast names it gave
    private List<String> handle(IntentService manager, Intent request) {
        // Clearing first makes index 0 in extra() refer to this request's first broadcast.
        broadcasts.clear();
        // onHandleIntent is protected, so reflection calls it synchronously on the test thread
        // instead of on the service's worker.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
        // Delivers the broadcasts queued during the request.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private static Intent request(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private String extra(int index, String name) {
        // The index counts among the current request's broadcasts, as in extra(0, "STATUS").
        return broadcasts.get(index).getStringExtra(EXTRA + name);
    }

    // A screen's first start finds no saved playlist, has it expanded and saved; the next start loads it
    private <T extends IntentService> T loadExpandAndLoad(Class<T> managerClass, String prefix, Consumer<Playlist> setPlaylist)
            throws Exception {
        // Each manager gets its own file named after its class, such as
        // "Audio597123_PlaylistManager.json", which the Audio597123 test then uses by name.
        String filename = managerClass.getSimpleName() + ".json";
        T manager = Robolectric.buildService(managerClass).create().get();
        listen(prefix);
        // A new manager finds no file yet, so the load reports NOT_FOUND instead of a playlist.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(manager, request(prefix, "LOAD", filename)));
        assertEquals("NOT_FOUND", extra(0, "STATUS"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = KEY;
        // Hands the key-only playlist to the manager through its own static setter before the
        // expand request is sent.
        setPlaylist.accept(builder.build());
        // Resource ids of the screen's four arrays; SAVE_AFTER_EXPANDING lets one request both
        // expand and save.
        Intent expand = request(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio597123_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio597123_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio597123_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio597123_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The expansion is broadcast before the save.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand));
        assertEquals(KEY, extra(0, "PLAYLIST_ID"));

        assertEquals(List.of("PLAYLIST_LOADED"), handle(manager, request(prefix, "LOAD", filename)));
        assertEquals(KEY, extra(0, "PLAYLIST_ID"));
        // Reads the saved file directly rather than through the manager, to count what was
        // written.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(context, filename);
        // The two tones, the one from the .m3u and the stream
        assertEquals(4, saved.readPlaylist(context).size());
        return manager;
    }

    @Test
    public void audio597123ManagerLoadsExpandsSavesAndCancels() throws Exception {
        String prefix = Audio597123_PlaylistManager.getActionPrefix();
        Audio597123_PlaylistManager manager = loadExpandAndLoad(Audio597123_PlaylistManager.class, prefix,
                Audio597123_PlaylistManager::setLoadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio597123_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Saved longer ago than the max age
        Thread.sleep(5);
        // At least five milliseconds have passed since the save, so a one-millisecond max age
        // makes the file too old and the load reports STALE.
        Intent stale = request(prefix, "LOAD", "Audio597123_PlaylistManager.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(manager, stale));
        assertEquals("STALE", extra(0, "STATUS"));

        // A cancel stops the service, and the request still queued reports that it was cancelled
        manager.onStartCommand(new Intent(Audio597123_PlaylistManager.ACTION_CANCEL), 0, 1);
        // Only the request sent after the cancel is checked; it is handled and answered with ERROR
        // instead of loading.
        assertTrue(shadowOf(manager).isStoppedBySelf());
        assertEquals(List.of("ERROR"), handle(manager, request(prefix, "LOAD", "Audio597123_PlaylistManager.json")));
        assertEquals("CANCELLED_LOADING", extra(0, "STATUS"));
    }

    @Test
    public void theOtherManagersLoadAndExpand() throws Exception {
        // Audio597093's manager exposes its prefix through getPackagePrefix and the others through
        // getActionPrefix; each passes its own static setter.
        loadExpandAndLoad(Audio597093_PlaylistManager.class, Audio597093_PlaylistManager.getPackagePrefix(),
                Audio597093_PlaylistManager::setCurrentPlaylist);
        loadExpandAndLoad(Audio597108_PlaylistManager.class, Audio597108_PlaylistManager.getActionPrefix(),
                Audio597108_PlaylistManager::setCurrentPlaylist);
        loadExpandAndLoad(Audio597118_PlaylistManager.class, Audio597118_PlaylistManager.getActionPrefix(),
                Audio597118_PlaylistManager::setCurrentPlaylist);
        loadExpandAndLoad(Audio600548_PlaylistManager.class, Audio600548_PlaylistManager.getActionPrefix(),
                Audio600548_PlaylistManager::setSharedPlaylist);
    }
}
