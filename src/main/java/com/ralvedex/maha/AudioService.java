package com.ralvedex.maha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen hands over with setPlaylist: a bundled asset through its file
 * descriptor, a cached copy when the audio cache has one, else the remote uri as a stream. It
 * advances by the playlist's repeat mode when a track completes, keeps a notification while a
 * track is loaded, and reports its state by broadcast.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String ACTION = "com.ralvedex.maha.audio.action.";
	private static final String BROADCAST = "com.ralvedex.maha.broadcast.";
	private static final String EXTRA = "com.ralvedex.maha.extra.";
	private static final String CHANNEL = "playback";
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusHelper;
	PlayerState playerState = PlayerState.Stopped;
	AudioPlayer player;

	private final Handler handler = new Handler();
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			broadcastPosition();
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};
	private Playlist playlist;
	/** The track loaded in the player; it stays after a stop. */
	private AudioItem currentItem;
	private boolean streaming;
	private boolean playWhenReady = true;
	private boolean pausedByUser;
	private int playerType;
	private AudioCacheService audioCache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		player = new AudioPlayer(this);
		focusHelper = new AudioFocusHelper(this);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		player.release();
		focusHelper.abandonFocus();
		unbindService(cacheConnection);
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		readPlayerType(intent);
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			readPlayerType(intent);
			if (getPlayAction().equals(action))
				playFromIntent(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getStopAction().equals(action))
				stop();
			else if (getSkipAction().equals(action))
				skip();
			else if (getPreviousAction().equals(action))
				previous();
			else if (getRewindAction().equals(action))
				rewind();
		}
		return START_NOT_STICKY;
	}

	/** A request without PLAYER_TYPE keeps the last one. */
	private void readPlayerType(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	/** Next track. */
	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	/** Previous track. */
	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/** Back to the start of the current track. */
	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	/** Tags the notification while playing. */
	int getPlayingStateId() {
		return 3;
	}

	/** Tags the notification while paused. */
	int getPausedStateId() {
		return 4;
	}

	// Hooks for subclasses, run at each transition.
	protected void onPlaybackStarted() {}

	protected void onPlaybackPaused() {}

	protected void onPlaybackStopped() {}

	protected void onPlaybackCompleted() {}

	protected void onSourceChanged(String url) {}

	protected void onProgressChanged(String url, long millis) {}

	void requestAudioFocus() {
		if (focusState != FocusState.Focused && focusHelper != null
				&& focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	void onFocusLost() {
		focusState = FocusState.NoFocus;
		if (playerState == PlayerState.Playing) {
			pause(false);
		}
	}

	void onFocusGained() {
		focusState = FocusState.Focused;
		if (playerState == PlayerState.Paused && !pausedByUser) {
			setPlayerState(PlayerState.Playing);
			showNotification(getNowPlayingText());
			refreshState();
		}
	}

	/**
	 * Plays TRACK_INDEX (without a valid one: the playlist's current track, or its first) from
	 * SEEK_TO ms when given. The track already loaded resumes where it is, or at SEEK_TO.
	 */
	void playFromIntent(Intent intent) {
		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		if (!playlist.isValidIndex(index)) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			broadcastError(getString(R.string.no_track));
			return;
		}
		setCurrentIndex(index);
		if (playerState != PlayerState.Stopped && item.isSameAs(currentItem)) {
			if (seekTo >= 0 && player.isPrepared()) {
				seekTo(seekTo);
			}
			if (playerState == PlayerState.Paused) {
				setPlayerState(PlayerState.Playing);
				showNotification(getNowPlayingText());
				refreshState();
			}
		} else {
			play(item, seekTo);
		}
	}

	/** Plays the url in the intent's data. */
	void playUrlFromIntent(Intent intent) {
		Uri data = intent.getData();
		if (data != null) {
			play(new AudioItem(data.toString(), data.getLastPathSegment(), null, TrackType.REMOTE, null, null, null, 0), -1);
		}
	}

	void pauseIfPlaying() {
		if (playerState == PlayerState.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playerState == PlayerState.Paused) {
			setPlayerState(PlayerState.Playing);
			showNotification(getNowPlayingText());
			refreshState();
		}
	}

	/** Loads the item into the player; it starts once prepared. */
	private void play(AudioItem item, int seekTo) {
		currentItem = item;
		streaming = false;
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.getFolder() : null;
				String path = (folder != null && folder.length() > 0) ? folder + "/" + item.getUri() : item.getUri();
				player.prepare(getAssets().openFd(path), seekTo);
			} else if (item.isLocal()) {
				player.prepare(item.getUri(), false, seekTo);
			} else if (audioCache != null && audioCache.isCached(item.getUri())
					&& new File(audioCache.getFilePath(item.getUri())).exists()) {
				player.prepare(audioCache.getFilePath(item.getUri()), false, seekTo);
			} else {
				streaming = true;
				player.prepare(item.getUri(), item.getTrackType().isLiveStream(), seekTo);
			}
		} catch (IOException e) {
			setPlayerState(PlayerState.Stopped);
			broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
			return;
		}
		onSourceChanged(item.getUri());
		setPlayerState(PlayerState.Preparing);
	}

	/** A track paused while it was preparing stays paused. */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlayerState(playWhenReady && playerState != PlayerState.Paused ? PlayerState.Playing : PlayerState.Paused);
		showNotification(getNowPlayingText());
		refreshState();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackCompleted();
		if (playlist != null && playlist.next(AdvanceMode.AUTOMATIC)) {
			broadcastTrackChanged();
			play(playlist.getCurrentItem(), 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		player.stop();
		setPlayerState(PlayerState.Stopped);
		refreshState();
		if (focusHelper != null) {
			focusHelper.abandonFocus();
			focusState = FocusState.NoFocus;
		}
		broadcastError(getString(R.string.error_playing, what, extra));
		return true;
	}

	/**
	 * Stores the state, starts or pauses the player to match, runs the hook and announces it.
	 */
	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		handler.removeCallbacks(positionUpdater);
		if (state == PlayerState.Playing) {
			requestAudioFocus();
			player.start();
			pausedByUser = false;
			handler.post(positionUpdater);
			onPlaybackStarted();
		} else if (state == PlayerState.Paused) {
			player.pause();
			onPlaybackPaused();
		} else if (state == PlayerState.Stopped) {
			onPlaybackStopped();
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/** Announces the now-playing text and position again; a stopped player leaves the foreground. */
	void refreshState() {
		if (playerState == PlayerState.Stopped) {
			stopForeground(true);
		}
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
		broadcastPosition();
	}

	/** Shows text in the notification; playing keeps the service in the foreground. */
	void showNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(playerState == PlayerState.Playing);
		String episodeActivity = playlist != null ? playlist.getEpisodeActivity() : null;
		if (episodeActivity != null) {
			Intent open = new Intent().setClassName(this, episodeActivity)
					.putExtra("TRACK_INDEX", getTrackIndex());
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		if (playerState == PlayerState.Playing) {
			manager.cancel(getPausedStateId());
			startForeground(getPlayingStateId(), builder.build());
		} else {
			stopForeground(true);
			manager.notify(getPausedStateId(), builder.build());
		}
	}

	/** Pauses playback; explicit is true for the user's PAUSE, false when focus is lost. */
	void pause(boolean explicit) {
		if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
			pausedByUser = explicit;
			setPlayerState(PlayerState.Paused);
			showNotification(getNowPlayingText());
			refreshState();
		}
	}

	void stop() {
		player.stop();
		setPlayerState(PlayerState.Stopped);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getPausedStateId());
		refreshState();
		if (focusHelper != null) {
			focusHelper.abandonFocus();
			focusState = FocusState.NoFocus;
		}
		stopSelf();
	}

	/** Next track of the playlist. */
	void skip() {
		if (playlist != null && playlist.next(AdvanceMode.MANUAL)) {
			broadcastTrackChanged();
			play(playlist.getCurrentItem(), -1);
		}
	}

	/** Previous track of the playlist. */
	void previous() {
		if (playlist != null && playlist.previous()) {
			broadcastTrackChanged();
			play(playlist.getCurrentItem(), -1);
		}
	}

	/** Back to the start of the current track. */
	void rewind() {
		seekTo(0);
	}

	private void setCurrentIndex(int index) {
		if (index != playlist.getCurrentIndex()) {
			playlist.setCurrentIndex(index);
			broadcastTrackChanged();
		}
	}

	public void seekTo(int millis) {
		player.seekToPosition(millis);
		broadcastPosition(millis);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes over the playlist just set: its cursor follows the loaded track when it holds it, and
	 * it shows the player's state.
	 */
	public void refresh() {
		if (playlist != null) {
			int index = playlist.indexOf(currentItem);
			if (index >= 0 && playerState != PlayerState.Stopped) {
				playlist.setCurrentIndex(index);
			}
			playlist.setPlayerState(playerState);
		}
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
	}

	/** Whether a prepared track starts at once (true) or waits paused. */
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	/** The loaded track, else the playlist's current one, else its first. */
	public AudioItem getCurrentItem() {
		if (currentItem != null) {
			return currentItem;
		}
		return playlist != null ? playlist.getItem(Math.max(playlist.getCurrentIndex(), 0)) : null;
	}

	public int getTrackIndex() {
		return playlist != null ? playlist.getCurrentIndex() : -1;
	}

	String getTrackTitle() {
		AudioItem item = getCurrentItem();
		return item != null && item.getTitle() != null ? item.getTitle() : getString(R.string.no_track);
	}

	public String getNowPlayingText() {
		return isActive() ? getTrackTitle() : getString(R.string.no_track);
	}

	public PlayerState getState() {
		return playerState;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/** A track is loaded: preparing, playing or paused. */
	public boolean isActive() {
		return playerState != PlayerState.Stopped;
	}

	public boolean isPrepared() {
		return player.isPrepared();
	}

	/** The loaded track is streamed from the web. */
	public boolean isStreaming() {
		return isActive() && streaming;
	}

	/** The loaded track plays from a file on the device, such as a cached copy. */
	public boolean isPlayingLocal() {
		return isActive() && !streaming;
	}

	/** Position in ms. */
	public int getPosition() {
		return player.getPosition();
	}

	/** Duration in ms, 0 before the track is prepared. */
	public int getDuration() {
		return player.getDuration();
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	private void broadcastPosition() {
		broadcastPosition(getPosition());
	}

	private void broadcastPosition(int position) {
		if (currentItem != null) {
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "FILE", currentItem.getUri());
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			sendBroadcast(intent);
			onProgressChanged(currentItem.getUri(), position);
		}
	}

	private void broadcastTrackChanged() {
		Intent intent = broadcast("TRACK_CHANGED");
		intent.putExtra(EXTRA + "TRACK_INDEX", getTrackIndex());
		sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private static Intent broadcast(String what) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
