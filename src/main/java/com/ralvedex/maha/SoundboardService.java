package com.ralvedex.maha;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/*

This service plays soundboard sounds.

*/
public class SoundboardService extends AudioService
{
	/**
		Override.
	*/
	@Override
	protected final void onPlaybackStarted() {}

	/**
		Override.
	*/
	@Override
	protected final void onPlaybackPaused() {}

	/**
		Override.
	*/
	@Override
	protected final void onPlaybackStopped() {}

	/**
		Override.
	*/
	@Override
	protected final void onSourceChanged(String aUrl) {}

	/**
		Override.
	*/
	@Override
	protected final void onProgressChanged(String aUrl, long aLengthInMillisecs) {}

	/**
		Override.
	*/
	@Override
	protected final void onPlaybackCompleted() {}

	/**
		Request audio focus.
		For soundboard service, use STREAM_MUSIC.
	*/
	@Override
	final void requestAudioFocus()
	{
		// Request audio focus for playback
		if (focusState != FocusState.Focused && focusHelper != null)
		{
			// focusState becomes Focused only when the request is granted, so a refused request is
			// tried again next time.
			if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
			{
				focusState = FocusState.Focused;
			}
		}
	}

	/**
		Service handles playing action.
		For soundboard, handler must stop the current sound.
	*/
	@Override
	final void playFromIntent(Intent anIntent)
	{
		// Stop current sound if currently playing
		if (playerState == PlayerState.Playing &&
			player != null &&
			player.supports(PlayerAction.SEEK_TO)) 
		{
			// A sound that is already playing is rewound to 0 before the new play request. Players
			// without SEEK_TO are left as they are.
			player.seekToPosition(0);
		}
		super.playFromIntent(anIntent);
	}

	/**
		Get playing state ID.
	*/
	@Override
	final int getPlayingStateId()
	{
		return 1;
	}

	/**
		Get paused state ID.
	*/
	@Override
	final int getPausedStateId()
	{
		return 2;
	}

	/**
		Get play action.
	*/
	@Override
	public final String getPlayAction()
	{
		// These action strings must stay identical to the ones compared in onStartCommand.
		return "com.ralvedex.maha.soundboard.action.PLAY";
	}

	/**
		Get pause action.
	*/
	@Override
	public final String getPauseAction()
	{
		return "com.ralvedex.maha.soundboard.action.PAUSE";
	}

	/**
		Get stop action.
	*/
	@Override
	public final String getStopAction()
	{
		return "com.ralvedex.maha.soundboard.action.STOP";
	}

	/**
		Get skip action.
	*/
	@Override
	public final String getSkipAction()
	{
		return "com.ralvedex.maha.soundboard.action.SKIP";
	}

	/**
		Get rewind action.
	*/
	@Override
	public final String getRewindAction()
	{
		return "com.ralvedex.maha.soundboard.action.REWIND";
	}

	/**
		onBind.
	*/
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder(this);
	}
	
	/**
		Override.
	*/
	@Override
	public void onPrepared(MediaPlayer player)
	{
		// The notification reads "<track title> (<playing text>)".
		setPlayerState(PlayerState.Playing);
		final String message = getTrackTitle() + 
			" (" + getString(R.string.audio_notification_playing) + ")";
		showNotification(message);
		refreshState();
	}

	/**
		onStartCommand.
	*/
	@Override
	public int onStartCommand(Intent anIntent, int flags, int startId)
	{
		if (anIntent != null)
		{
			final String action = anIntent.getAction();
			// URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED are accepted here without getters. Unknown
			// actions and null intents do nothing.
			if ("com.ralvedex.maha.soundboard.action.PLAY".equals(action))
				playFromIntent(anIntent);
			else if ("com.ralvedex.maha.soundboard.action.PAUSE".equals(action))
				pause(true);
			else if ("com.ralvedex.maha.soundboard.action.SKIP".equals(action))
				skip();
			else if ("com.ralvedex.maha.soundboard.action.STOP".equals(action))
				stop();
			else if ("com.ralvedex.maha.soundboard.action.REWIND".equals(action))
				rewind();
			else if ("com.ralvedex.maha.soundboard.action.URL".equals(action))
				playUrlFromIntent(anIntent);
			else if ("com.ralvedex.maha.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.ralvedex.maha.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(anIntent);
		}

		// Do not restart the service if it is killed: return START_NOT_STICKY.

		return START_NOT_STICKY;
	}
}
