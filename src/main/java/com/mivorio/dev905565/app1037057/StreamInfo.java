package com.mivorio.dev905565.app1037057;

/**
 * The status of a Shoutcast stream, as its 7.html page gives it.
 */
final class StreamInfo {

	/**
	 * Zero counts and an empty title; test for it with == against empty(), not by field values.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 1 while a source feeds the stream. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	/**
	 * Raw text after the sixth comma, untrimmed, which may hold commas.
	 */
	private final String songTitle;

	StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared instance that stands for "nothing known"; compare with ==. */
	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
