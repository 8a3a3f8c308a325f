package com.ralvedex.maha;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Reads a live stream's info from its ICY headers (station name and description) and, when the
 * server interleaves metadata, the StreamTitle of the first metadata block.
 */
public class TextTrackTask extends LoadTrackTask<String> {
	public TextTrackTask(LoadTrackTask.Callback cb) {
		super(cb);
	}

	@Override
	protected String[] doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				return null;
			}
			String name = connection.getHeaderField("icy-name");
			String description = connection.getHeaderField("icy-description");
			String metaInt = connection.getHeaderField("icy-metaint");
			String title = null;
			if (metaInt != null) {
				DataInputStream in = new DataInputStream(connection.getInputStream());
				in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
				byte[] metadata = new byte[in.readUnsignedByte() * 16];
				in.readFully(metadata);
				title = streamTitle(new String(metadata, Charset.forName("UTF-8")));
			}
			return new String[] { title != null ? title : name, null, null, null, name, description };
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The StreamTitle='…'; value of a metadata block, or null when it has none. */
	static String streamTitle(String metadata) {
		String key = "StreamTitle='";
		int start = metadata.indexOf(key);
		int end = metadata.indexOf("';", start + key.length());
		if (start < 0 || end < 0) {
			return null;
		}
		String title = metadata.substring(start + key.length(), end).trim();
		return title.length() > 0 ? title : null;
	}
}
