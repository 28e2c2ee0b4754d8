package com.mivorio.dev905565.app1037057;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag that is missing is null.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the retriever's source, then releases the retriever. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// The finally releases the retriever even when a tag read throws.
		try {
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// An IOException from release is printed and not passed on.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
