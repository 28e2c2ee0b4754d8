/*
 * Handles each intent on the IntentService worker thread, one at a time. It inserts a media-store
 * row for the track, with a folder and ringtone flags chosen from the requested type. It then
 * streams the track's bytes into that row and makes the row the system default for that type. It
 * always sends a local broadcast with the item and type, whose action is BROADCAST_RINGTONE_SET
 * only when every step succeeded and BROADCAST_ERROR otherwise.
 */
package com.mivorio.dev905565.app1037057;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the media
 * store, in the shared folder for that type, and makes the copy the default.
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.mivorio.dev905565.app1037057.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.mivorio.dev905565.app1037057.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.mivorio.dev905565.app1037057.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type means TYPE_RINGTONE; any type other than notification or alarm is stored
		// in the ringtones folder.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// The action starts as the error and is switched only after the copy and the default both
		// succeed, so a null insert uri or any thrown exception still broadcasts an error.
		Intent result = new Intent(BROADCAST_ERROR);
		try {
			ContentValues values = new ContentValues();
			// The display name is the uri's last path segment, e.g. "song.mp3" for
			// "/music/song.mp3".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
			if (uri != null) {
				copy(item, folder, uri);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result.setAction(BROADCAST_RINGTONE_SET);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Every category on an intent must appear in a receiver's filter, so receivers have to
		// list CATEGORY_DEFAULT to hear this.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AUDIO_ITEM, item);
		result.putExtra(RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track (an asset of the playlist's folder, a URL or a file) into the media store entry. */
	private void copy(AudioItem item, String folder, Uri to) throws IOException {
		InputStream in;
		// An asset is looked up inside the folder when one is given, e.g. folder "tones" and uri
		// "beep.ogg" open "tones/beep.ogg"; a null or empty folder opens the uri as is.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else if (item.isRemote()) {
			in = new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(item.uri);
		}
		// Both streams close even when a read or write throws, and the exception then reaches the
		// catch in onHandleIntent.
		try (InputStream source = in; OutputStream out = getContentResolver().openOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = source.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}
}
