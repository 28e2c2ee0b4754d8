package com.mivorio.dev905565.app1037057;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page, scheme://host:port/7.html of the stream URL, for the listener.
 */
class StreamInfoTask extends ActionTask<String, StreamInfo> {

	/** The page is not a status page. */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The server could not be reached or read. */
	static final int ERROR_IO = -2;
	/** The server has no status page. */
	static final int ERROR_HTTP = -3;

	/** Called on the main thread: onError, if any, comes before onResult. */
	interface Listener {
		void onResult(StreamInfo info);

		/** The stream URL and one of the ERROR_ codes. */
		void onError(String url, int code);
	}

	private final Listener listener;

	private String url;
	private int error;

	StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// Drops the stream URL's path and query; a port of -1, when the URL names none, keeps
			// the scheme's default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any final status other than 200 counts as no status page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_HTTP;
					return null;
				}
				StreamInfo info = parse(read(connection.getInputStream()));
				if (info == null) {
					error = ERROR_NOT_STATUS_PAGE;
				}
				return info;
			} finally {
				// Runs on every return, and before an IOException reaches the catch below.
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_IO;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(url, error);
			// Listeners always get onResult; after an error it carries the shared empty instance.
			info = StreamInfo.empty();
		}
		listener.onResult(info);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The body holds "current,status,peak,max,unique,bitrate,song title"; the title may hold commas.
	 * Null when the page has another form.
	 */
	private static StreamInfo parse(String html) {
		int start = html.indexOf("<body>");
		int end = html.indexOf("</body>");
		// end < start also rejects a page with no closing tag, since end is then -1.
		if (start < 0 || end < start) {
			return null;
		}
		// A limit of 7 keeps commas in the title: "5,1,9,100,4,128,A, B" gives the title "A, B".
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// trim allows spaces around numbers; any non-number field rejects the page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
	}
}
