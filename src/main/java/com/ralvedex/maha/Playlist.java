package com.ralvedex.maha;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast in order, with a cursor on the current track, the player state and
 * the repeat and shuffle modes. Built by PlaylistBuilder and shared by reference with the audio
 * service.
 */
public class Playlist {
	private static final Random random = new Random();

	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	String id;
	String folder;
	String title;
	String description;
	String author;
	String language;
	String link;
	String imageUrl;
	String episodeActivity;
	PlaylistMode mode = PlaylistMode.MANUAL;
	private int currentIndex = -1;
	private PlayerState playerState = PlayerState.Stopped;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	Playlist() {
	}

	/**
	 * True when the podcast's track types list a feed, which expanding the playlist fetches.
	 */
	public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesArrayId);
		String[] files = resources.getStringArray(trackFilesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.valueOf(types[i]) == TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	/** Called before a screen compares its playlist with the service's; nothing needs checking. */
	public static void checkState() {
	}

	/** The item at index, or null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves the cursor one step on. At the end of a track (AUTOMATIC) repeating one track keeps
	 * the cursor where it is; a shuffled playlist picks another track at random; past the last
	 * track only repeating all tracks wraps round.
	 * @return false when there is no next track to go to
	 */
	public boolean next(AdvanceMode advanceMode) {
		int size = tracks.size();
		if (size == 0) {
			return false;
		}
		if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			boolean hasCurrent = isValidIndex(currentIndex);
			int index = random.nextInt(hasCurrent ? size - 1 : size);
			currentIndex = (hasCurrent && index >= currentIndex) ? index + 1 : index;
			return true;
		}
		if (currentIndex + 1 < size) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Moves the cursor one step back; before the first track only repeating all tracks wraps. */
	public boolean previous() {
		int size = tracks.size();
		if (size == 0) {
			return false;
		}
		if (currentIndex > 0) {
			currentIndex = Math.min(currentIndex, size) - 1;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = size - 1;
			return true;
		}
		currentIndex = 0;
		return false;
	}

	/** The index of the same track (same uri), or -1. */
	public int indexOf(AudioItem item) {
		return item == null ? -1 : indexOfUri(item.getUri());
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The uri of the item at index, or null. */
	public String getUriAt(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	/** The same podcast's playlist, which may be another copy of it. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	/** The asset folder of bundled tracks. */
	public String getFolder() {
		return folder;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getLanguage() {
		return language;
	}

	public String getLink() {
		return link;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/** The class name of the screen that shows one of these tracks. */
	public String getEpisodeActivity() {
		return episodeActivity;
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}
}
