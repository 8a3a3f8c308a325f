package com.ralvedex.maha;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The audio service's MediaPlayer. It knows whether its source is prepared and whether it is a
 * live stream, and it seeks to the asked position as soon as the source is prepared.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener {
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final MediaPlayer.OnPreparedListener listener;
	private boolean prepared;
	private boolean live;
	private int pendingSeek = -1;

	AudioPlayer(AudioService service) {
		listener = service;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	/** Prepares a file path or url, starting at seekTo ms when it is not negative. */
	void prepare(String source, boolean liveStream, int seekTo) throws IOException {
		reset(liveStream, seekTo);
		mediaPlayer.setDataSource(source);
		mediaPlayer.prepareAsync();
	}

	/** Prepares a bundled asset. */
	void prepare(AssetFileDescriptor asset, int seekTo) throws IOException {
		reset(false, seekTo);
		try {
			mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} finally {
			asset.close();
		}
		mediaPlayer.prepareAsync();
	}

	private void reset(boolean liveStream, int seekTo) {
		mediaPlayer.reset();
		prepared = false;
		live = liveStream;
		pendingSeek = seekTo;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek > 0 && !live) {
			mp.seekTo(pendingSeek);
		}
		pendingSeek = -1;
		listener.onPrepared(mp);
	}

	boolean isPrepared() {
		return prepared;
	}

	boolean supports(PlayerAction action) {
		return action == PlayerAction.SEEK_TO && prepared && !live;
	}

	/** Seeks now, or once the source is prepared. */
	void seekToPosition(int millis) {
		if (prepared) {
			mediaPlayer.seekTo(millis);
		} else {
			pendingSeek = millis;
		}
	}

	void start() {
		if (prepared && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}

	void pause() {
		if (prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/** Drops the source. */
	void stop() {
		mediaPlayer.reset();
		prepared = false;
		pendingSeek = -1;
	}

	int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : Math.max(pendingSeek, 0);
	}

	int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	void release() {
		mediaPlayer.release();
		prepared = false;
	}
}
