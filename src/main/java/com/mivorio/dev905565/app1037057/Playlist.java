/*
 * Keeps an ordered, fixed list of tracks with a current index, and moves through it by a play
 * order that is either the list order or a drawn permutation, stopping or wrapping as the repeat
 * mode says. PlaylistBuilder makes a playlist straight from resource string arrays, and in doing
 * so sets the static application context and records which screen class owns each id.
 * PlaylistExpander does the same work on the calling thread but replaces each .m3u or .pls entry
 * with the tracks it lists, and can be cancelled from another thread. An expander that reads an
 * asset playlist needs a builder to have been created first, and it takes its ownerClass from the
 * builder that built the same id. PlaylistLoader writes a playlist to the app's private files as
 * JSON and reads it back; load must succeed before readPlaylist is called.
 */
package com.mivorio.dev905565.app1037057;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, its current track, and the shuffle and repeat modes that decide which
 * track comes next. The id is "<assets folder>/<name>".
 */
public class Playlist {

    /**
     * SEQUENTIAL plays items in list order; SHUFFLE plays them in the order array that shuffle
     * draws.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Playlist entries are expanded by the playlist manager, without asking. */
    public enum ExpandMode { AUTOMATIC }

    /** The listener moved on, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * Matches lines such as "File3=song.mp3" in any case: group 1 is the field, group 2 the entry
     * number and group 3 the value. A number too large for an int makes Integer.valueOf throw
     * NumberFormatException, which expand catches as a RuntimeException and treats as a failure.
     */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

    // The expander is handed only an id, so asset playlists are read through the application
    // context that the screen gave the builder of the playlist being expanded.
    private static Context appContext;
    // The expander is handed no owner either: the screen that built a playlist id owns its expansion
    private static final Map<String, String> owners = new ConcurrentHashMap<>();

    /**
     * Null when the builder had no key; folder is then "".
     */
    public final String id;
    /**
     * From a builder, the key's text after its first '/'; from an expander or loader, whatever
     * title they were given.
     */
    public final String title;
    public final String folder;
    /**
     * These four fields are set only by an expander or a loader; a builder leaves them null.
     */
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public String ownerClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Never changed after construction; every caller passes a list of its own, so later additions
     * to a builder or expander do not reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so the getters go
     * through isValidIndex.
     */
    private int currentIndex = -1;
    // The play order in shuffle mode, as item indexes
    private int[] order;

    /**
     * The callers set shuffle, repeat and the metadata afterwards; order stays null until a
     * shuffle is needed.
     */
    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folderOf(id);
        this.items = items;
    }

    /**
     * Text before the first '/': "music/Morning" gives "music", while a null id or one without a
     * slash gives "".
     */
    private static String folderOf(String id) {
        return id == null || id.indexOf('/') < 0 ? "" : id.substring(0, id.indexOf('/'));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any value is accepted; an out-of-range index reads as no current track, and advance then
     * starts from the first track of the play order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // Index -1 never counts as current, even when currentIndex is -1.
        return index == currentIndex && isValidIndex(index);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Returns the first item that isSameAs the argument, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses Objects.equals, so a null uri matches the first item whose uri is null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id and the same tracks in the same order. */
    public boolean matches(Playlist other) {
        // The cheap id and size checks come first; the play order is not compared here.
        if (other == null || !Objects.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same list, to be played in the same order. */
    public boolean isIdentical(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two sequential lists that were never
        // shuffled are identical; once either is shuffled they must have drawn the same order.
        return matches(other) && Arrays.equals(order, other.order);
    }

    /**
     * Returns true at the first PLAYLIST entry; a types array shorter than files hands Type.of a
     * null type for the rest.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.of(at(types, i), files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Playlists share no state, so there is nothing to check before a sync. */
    public static void validate() {
    }

    /**
     * Moves to the next track and tells whether there is one to play. At a track's end, repeat
     * ONE_TRACK stays on it; past the last track only ALL_TRACKS starts again.
     */
    public boolean advance(AdvanceReason reason) {
        // Example in list order with 3 tracks and currentIndex 2: with OFF the next position is 3,
        // equal to the length, so it returns false and currentIndex stays 2; with ALL_TRACKS it
        // becomes 0.
        int[] sequence = playOrder();
        if (sequence.length == 0) {
            return false;
        }
        // Repeat ONE_TRACK holds only at a track's end; a MANUAL advance moves on, and at the last
        // track returns false as with OFF.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A current index that is absent from the sequence gives -1 here, so +1 starts at the
        // first track of the play order.
        int position = positionOf(sequence, currentIndex) + 1;
        if (position == sequence.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // currentIndex changes only on the paths that return true.
        currentIndex = sequence[position];
        return true;
    }

    /** Moves to the previous track; before the first, only ALL_TRACKS goes round to the last. */
    public boolean previous() {
        int[] sequence = playOrder();
        if (sequence.length == 0) {
            return false;
        }
        // Example with sequence [2,0,1] and current track 2 at position 0: OFF returns false,
        // ALL_TRACKS moves to track 1. With no current track (-1) it goes to the first track, not
        // the last.
        int position = positionOf(sequence, currentIndex);
        if (position > 0) {
            position--;
        } else if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = sequence.length - 1;
        } else {
            position = 0;
        }
        currentIndex = sequence[position];
        return true;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        // Draws a permutation of 0..n-1 from the inside out: each i goes to a random slot j at or
        // below i, and the value that was in slot j moves up to slot i; when j equals i, slot i
        // simply gets i.
        Random random = new Random();
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }
        // Example: drawn [1,2,0] with current track 0 at position 2 gives [0,2,1]. An invalid
        // current index (-1) leaves the order as drawn, and position 0 needs no swap.
        int position = positionOf(shuffled, currentIndex);
        if (position > 0) {
            shuffled[position] = shuffled[0];
            shuffled[0] = currentIndex;
        }
        // Calling this in SEQUENTIAL mode still replaces order, which isIdentical compares, though
        // playOrder ignores it.
        order = shuffled;
    }

    /**
     * The list order is rebuilt on each call; an empty playlist yields an empty array, so advance
     * and previous return false.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * -1 when the index is absent, which includes -1 itself.
     */
    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives null for a null array or an index past its end; callers only pass indexes from 0 to
     * files.length - 1.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    // Titles, descriptions and types may be missing at the end of their arrays
    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int index) {
        // The files array sets the count; a track's type comes from Type.of with its type string,
        // which may be null, and its file.
        return new AudioItem(files[index], at(titles, index), at(descriptions, index),
                AudioItem.Type.of(at(types, index), files[index]));
    }

    /** Builds a screen's playlist from its key, its modes and its track arrays. */
    public static class PlaylistBuilder {
        /**
         * "<folder>/<name>": "music/Morning Mix" gives the title "Morning Mix" and the folder
         * "music", and a key without '/' is its own title.
         */
        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Replaces the static context that every expander reads assets through, so the latest
         * builder's context is the one used.
         */
        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Appends, so calling this twice concatenates both sets of tracks; titles, descriptions or
         * types missing at an array's end become null.
         */
        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            String name = key == null ? null : key.substring(key.indexOf('/') + 1);
            Playlist playlist = new Playlist(key, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            // The owner stays in the shared map; a later build of the same key with another owner
            // replaces it.
            if (key != null && ownerClass != null) {
                owners.put(key, ownerClass);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from track arrays, replacing each playlist entry (an .m3u or .pls file,
     * an asset or an http(s) URL) by its tracks. Asset playlists are read from the id's folder.
     */
    public static class PlaylistExpander {
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel runs on another thread while expand runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Kept so that cancel can disconnect a blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Runs on the calling thread, and items gather across calls. A cancel that arrives between
         * entries ends the loop; the later move to FINISHED is ignored, so build returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem entry = track(files, titles, descriptions, types, i);
                    // A playlist entry is replaced in place by its tracks; these come back only as
                    // AUDIO or STREAM, so a playlist listed inside a playlist is not expanded
                    // again.
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        items.addAll(read(entry));
                    } else {
                        items.add(entry);
                    }
                }
                moveTo(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException | RuntimeException e) {
                // A bad entry fails the expansion; so does a cancel, which closes the connection
                // under a blocked read (some connections report that as a RuntimeException)
                e.printStackTrace();
                // Stays CANCELLED if a cancel came first.
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.FINISHED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            // Null unless a PlaylistBuilder has built this same id with an owner.
            playlist.ownerClass = id != null ? owners.get(id) : null;
            return playlist;
        }

        public void cancel() {
            // Locked together with moveTo, so a moveTo that has already checked the state cannot
            // overwrite CANCELLED after it is set.
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // Read into a local once, since read may clear the field at the same moment.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private synchronized void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        private List<AudioItem> read(AudioItem entry) throws IOException {
            InputStream in;
            if (entry.isRemote()) {
                // The connection is stored before the cancel check: a cancel that ran earlier saw
                // null and is caught by the check, and a later one disconnects this connection.
                connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                if (isCancelled()) {
                    throw new IOException("Expansion cancelled");
                }
                in = connection.getInputStream();
            } else {
                // Example: id "music/Mix" and entry "lists/a.m3u" open the asset
                // "music/lists/a.m3u".
                String folder = folderOf(id);
                in = appContext.getAssets().open(folder.isEmpty() ? entry.uri : folder + "/" + entry.uri);
            }
            List<String> lines = new ArrayList<>();
            boolean pls = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // A cancel stops the reading; the lines read so far are still parsed, but the
                // state stays CANCELLED and build returns null.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    lines.add(line.trim());
                    // The file counts as PLS if any line is "[playlist]" in any case, wherever it
                    // appears.
                    pls |= "[playlist]".equalsIgnoreCase(line.trim());
                }
            } finally {
                // Cleared so that a later cancel does not disconnect a finished read; closing the
                // reader closes the stream.
                connection = null;
            }

            List<AudioItem> tracks = new ArrayList<>();
            if (pls) {
                // FileN, TitleN and LengthN, in the order of N
                Map<Integer, String[]> entries = new TreeMap<>();
                for (String line : lines) {
                    Matcher matcher = PLS_LINE.matcher(line);
                    if (matcher.matches()) {
                        Integer number = Integer.valueOf(matcher.group(2));
                        if (!entries.containsKey(number)) {
                            entries.put(number, new String[3]);
                        }
                        // The pattern admits only these three names, so the field index is always
                        // 0, 1 or 2.
                        int field = Arrays.asList("file", "title", "length").indexOf(matcher.group(1).toLowerCase(Locale.ROOT));
                        entries.get(number)[field] = matcher.group(3);
                    }
                }
                for (String[] fields : entries.values()) {
                    // An entry that has only a Title or a Length is dropped.
                    if (fields[0] != null) {
                        tracks.add(entryTrack(entry, fields[0], fields[1], fields[2]));
                    }
                }
            } else {
                // M3U: each path or URL may follow an "#EXTINF:<length>,<title>" line
                String info = null;
                for (String line : lines) {
                    // "#EXTINF:" is 8 characters long. "#EXTINF:-1,Radio" gives length "-1" and
                    // title "Radio"; info without a comma gives neither. Other "#" lines are
                    // skipped and leave info as it was.
                    if (line.startsWith("#EXTINF:")) {
                        info = line.substring(8);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        int comma = info == null ? -1 : info.indexOf(',');
                        tracks.add(entryTrack(entry, line, comma < 0 ? null : info.substring(comma + 1),
                                comma < 0 ? null : info.substring(0, comma)));
                        // Reset so that the info applies only to the next path.
                        info = null;
                    }
                }
            }
            return tracks;
        }

        // A track without a title of its own takes the entry's; a length of -1 marks a live stream
        private static AudioItem entryTrack(AudioItem entry, String uri, String title, String length)
                throws MalformedURLException {
            String location = uri.trim();
            if (!location.contains("://")) {
                location = entry.isRemote() ? new URL(new URL(entry.uri), location).toString()
                        : entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1) + location;
            }
            // Only a length that is exactly "-1" after trimming makes a STREAM.
            boolean live = length != null && "-1".equals(length.trim());
            // The description always comes from the playlist entry.
            String name = title == null || title.trim().isEmpty() ? entry.title : title.trim();
            return new AudioItem(location, name, entry.description, live ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files: {"timestamp": <ms of the save>,
     * "playlist": {...}}. The timestamp can be read after load, before the playlist is built.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED, which moveTo then keeps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        /**
         * The playlist to save; the constructor without arguments leaves it null, so save needs
         * the other constructor.
         */
        private Playlist playlist;
        /**
         * Set only by a load that succeeds; readPlaylist parses it.
         */
        private JSONObject data;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            // A cancel during the read returns with no exception; data and timestamp keep their
            // old values and the state stays CANCELLED.
            moveTo(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp is a JSONException, which turns into an
                // IOException and FAILED.
                timestamp = data.getLong("timestamp");
                moveTo(LoaderState.FINISHED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /**
         * The state is left unchanged. The current index and shuffle order are not saved, so a
         * loaded playlist has no current track and draws a new order when shuffled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = data.getJSONObject("playlist");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // An unknown type, shuffle or repeat name makes valueOf throw
                    // IllegalArgumentException, which is reported as bad data.
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                            AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(text(json, "id"), text(json, "title"), items);
                result.artist = text(json, "artist");
                result.artwork = text(json, "artwork");
                result.album = text(json, "album");
                result.genre = text(json, "genre");
                result.ownerClass = text(json, "ownerClass");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist data", e);
            }
        }

        /** Writes to a temporary file that then replaces the named one; stamps the time of the save. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            String temporary = filename + ".tmp";
            try {
                // Stamped before writing so the file and the field agree; the field keeps the new
                // time even if the save fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json leaves out a key whose value is null, and text reads a missing key
                    // back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("artist", playlist.artist).put("artwork", playlist.artwork).put("album", playlist.album)
                        .put("genre", playlist.genre).put("ownerClass", playlist.ownerClass)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
                    JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", json);
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Checked only after the write; a cancel skips the rename, so the named file keeps
                // its previous save.
                if (isCancelled()) {
                    throw new IOException("Saving cancelled");
                }
                // The named file changes only through this rename, so any failure before it leaves
                // the previous save in place.
                if (!new File(context.getFilesDir(), temporary).renameTo(new File(context.getFilesDir(), filename))) {
                    throw new IOException("Unable to replace " + filename);
                }
                moveTo(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                moveTo(LoaderState.FAILED);
                // The temporary file is removed on every failure.
                context.deleteFile(temporary);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        // A cancel set from another thread is never overwritten
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * isNull is true both for a missing key and for JSON null; any other value comes back as a
         * string, so a numeric year 2004 reads as "2004".
         */
        private static String text(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
