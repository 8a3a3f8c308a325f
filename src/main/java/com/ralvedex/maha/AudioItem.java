package com.ralvedex.maha;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

/**
 * One track of a playlist. It travels between screens and services as a Parcelable, so two
 * items are the same track when their uris match, not when they are the same object.
 */
public class AudioItem implements Parcelable {
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;
	private final String artist;
	private final String album;
	private final String date;
	/** Duration in seconds, 0 when unknown. */
	private final int duration;

	AudioItem(String uri, String title, String description, TrackType trackType,
			String artist, String album, String date, int duration) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.artist = artist;
		this.album = album;
		this.date = date;
		this.duration = duration;
	}

	private AudioItem(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
				in.readString(), in.readString(), in.readString(), in.readInt());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(date);
		dest.writeInt(duration);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The track's uri: a file name under the playlist's folder for assets, else a path or url. */
	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	/** The raw date text, as DateParser reads it. */
	public String getDate() {
		return date;
	}

	/** The year of the track's date, or null when it has no readable date. */
	public String getYear() {
		Date parsed = DateParser.parse(date);
		if (parsed == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parsed);
		return String.valueOf(calendar.get(Calendar.YEAR));
	}

	/** Duration in seconds. */
	public int getDuration() {
		return duration;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	/** A web source: it can be streamed, and cached unless it is live. */
	public boolean isRemote() {
		return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
	}

	/** A file on the device, played directly. */
	public boolean isLocal() {
		return trackType == TrackType.LOCAL;
	}

	/** A clip bundled under the playlist's asset folder. */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A live stream, which an episode screen can neither play on its own nor download. */
	public boolean isUnavailable() {
		return trackType.isLiveStream();
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean isSameAs(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}
}
