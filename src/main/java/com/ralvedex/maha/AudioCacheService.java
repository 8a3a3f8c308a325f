/*
 * A bound and started Android service that keeps a map from audio URIs to cached files and exposes
 * it through AdapterListener, with every getter and setter forwarding to the cache field.
 * Downloads, saving and loading are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services by intent. Their replies come back through the three receivers
 * registered in onCreate, which update the map and re-send the results as AudioCache broadcasts.
 * The receivers share cacheFileName, queuedFileName, saveFileName/loadFileName and the
 * saving/loading flags with this class. switchCache uses that shared state to save the current
 * file first and load the queued one only after the save ends.
 */
package com.ralvedex.maha;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public
class AudioCacheService extends Service
	implements AdapterListener
{
	private final Handler handler = new Handler();
	AudioCacheListener listener;
	/**
	 * Declared as AdapterListener, but saveCache casts it to AudioCacheMap, so only AudioCacheMap
	 * instances may be stored here. onDestroy sets it to null, which is why every delegate below
	 * tests for null.
	 */
	AdapterListener cache = new AudioCacheMap();
	
	// Names of cache files saved and loaded by saver and loader services
	String cacheFileName = ""; //$NON-NLS-1$
	/**
	 * File that switchCache wants loaded once the current save ends; an empty string means nothing
	 * is waiting.
	 */
	String  queuedFileName = ""; //$NON-NLS-1$
	/**
	 * Name passed to the running save, or empty when none runs; the saver receiver only accepts
	 * replies naming this file.
	 */
	String saveFileName;
	boolean saving;
	/**
	 * Name passed to the running load, or empty when none runs; the loader receiver only accepts
	 * replies naming this file.
	 */
	String loadFileName;
	boolean loading;
	
	@Override
	public final CacheItem getItem(final String uri)
	{
		// With no cache, each delegate returns a neutral value instead: an empty item, an empty
		// string, false, -1 or NONE.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath()
	{
		return cache != null ? cache.getCacheDirPath() : ""; //$NON-NLS-1$
	}
	
	@Override
	public final void setListener(final AudioCacheListener audioCacheListener)
	{
		listener = audioCacheListener;
	}
	
	@Override
	public final void setItemSize (final String uri, final int size)
	{
		if ( cache != null )
			cache.setItemSize(uri, size);			
	}
	
	@Override
	public final void setItemStatus (final String uri, final int code, final CacheStatus status)
	{
		if ( cache != null )
			cache.setItemStatus(uri, code, status);			
	}

	@Override
	public final void setStatus (final String uri, final CacheStatus status)
	{
		if ( cache != null )
			cache.setStatus(uri, status);
	}
	
	@Override
	public final void setItemPath (final String uri, final String filePath)
	{
		if ( cache != null )
			cache.setItemPath(uri, filePath);
	}
	
	final void broadcastDownloaded(final String uri, final String path, final boolean play)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.FROM_URI", uri); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.TO_PATH", path); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", play); //$NON-NLS-1$
		sendBroadcast(intent);
	}
	
	@Override
	public final void setItemCached (final String uri, final boolean cached)
	{
		if ( cache != null )
			cache.setItemCached(uri, cached);			
	}
	
	/**
	 * Returns true when the file is already cached, after sending ALREADY_IN_CACHE, or when a
	 * download was handed to FileDownloader. Returns false for a null cache, a null or empty uri,
	 * or no external storage. A cached entry whose file has gone missing falls through and is
	 * downloaded again.
	 */
	public final boolean downloadAudio(final String uriStr, final boolean overwrite, boolean play)
	{
		if ( cache == null || uriStr == null || uriStr.length() <= 0 )
			return false;
		
		if ( !overwrite && cache.isCached(uriStr) ) {
			final String item = cache.getFilePath(uriStr);
			if ( new File(item).exists() ) {
				cache.setStatus(uriStr, CacheStatus.READY);
				
				Intent intent = new Intent();
				intent.setAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE"); //$NON-NLS-1$
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ralvedex.maha.extra.FROM_URI", uriStr); //$NON-NLS-1$
				intent.putExtra("com.ralvedex.maha.extra.TO_PATH", item); //$NON-NLS-1$
				intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", play); //$NON-NLS-1$
				
				sendBroadcast(intent);
				
				return true;
			}
		}
		
		// Checked only after the shortcut, so a file already on disk is reported even when this
		// check fails.
		if ( !StorageChecker.isExternalStorageAvailable() )
			return false;
		
		// The item is marked QUEUED before the downloader starts; its DOWNLOADING broadcast then
		// moves it on.
		cache.setStatus(uriStr, CacheStatus.QUEUED);
		
		File cacheDir = new File(cache.getCacheDirPath());
		// The target directory must exist before the download; the result of mkdirs is not
		// checked.
		cacheDir.mkdirs();
		
		final String path = cache.getTargetPath(uriStr);
		// The target path is stored first, because TO_PATH below is read back from the map through
		// getFilePath.
		cache.setItemPath(uriStr, path);
		
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.ralvedex.maha.extra.FROM_URI", uriStr); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.TO_PATH", cache.getFilePath(uriStr)); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.ACCEPT_HEADER", "audio/*"); //$NON-NLS-1$ //$NON-NLS-2$
		intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", play); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.OVERWRITE", overwrite); //$NON-NLS-1$
		
		ArrayList<String> uamt = new ArrayList<String>();
		uamt.add("text/html"); //$NON-NLS-1$
		
		intent.putStringArrayListExtra("com.ralvedex.maha.extra.UNACCEPTABLE_MIME_TYPES", uamt); //$NON-NLS-1$
	    
	    startService(intent);
		
		return true;
	}
	
	/**
	 * Plain ERROR broadcast with an empty FILE and no ERROR_MESSAGE.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.ERROR"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.FILE", ""); //$NON-NLS-1$ //$NON-NLS-2$
		sendBroadcast(intent);
	}
	

	final void broadcastStatusChange(String file, CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so receivers have to map it back with valueOf.
		intent.putExtra("com.ralvedex.maha.extra.STATUS", status.name()); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.FILE", file); //$NON-NLS-1$
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(final String uri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.FROM_URI", uri); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.TO_PATH", path); //$NON-NLS-1$
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean hasItem (final String uri)
	{
		return cache != null ? cache.hasItem(uri) : false;
	}
	
	final void broadcastDeleted(final String uri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.DELETED"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.FROM_URI", uri); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.TO_PATH", path); //$NON-NLS-1$
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean isCached (final String uri)
	{
		return cache != null ? cache.isCached(uri) : false;
	}
	
	@Override
	public final int getItemCode (final String uri)
	{
		return cache != null ? cache.getItemCode(uri) : -1;
	}
	
	/**
	 * ERROR broadcast that carries a message, with the uri placed in both FILE and FROM_URI.
	 */
	final void broadcastErrorMessage(final String uri, final String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.ERROR"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.ERROR_MESSAGE", message); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.FILE", uri); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.FROM_URI", uri); //$NON-NLS-1$
		sendBroadcast(intent);
	}
	
	@Override
	public final CacheStatus getStatus (final String uri)
	{
		return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
	}
	
	@Override
	public final String getFilePath (final String uri)
	{
		return cache != null ? cache.getFilePath(uri) : ""; //$NON-NLS-1$
	}
	
	@Override
	public final String getItemName (final String uri)
	{
		return cache != null ? cache.getItemName(uri) : ""; //$NON-NLS-1$
	}
	
	@Override
	public final String getTargetPath (final String uri)
	{
		return cache != null ? cache.getTargetPath(uri) : ""; //$NON-NLS-1$
	}
	
	/**
	 * Hands a parcel of the whole map to AudioCacheSaver. A null cache, an empty name, or the name
	 * already being saved is refused, so repeated calls start only one save per name. saving and
	 * saveFileName are set so the saver receiver can match the reply.
	 */
	final void saveCache(String fileName)
	{
		if ( fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(saveFileName) )
			return;
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.ralvedex.maha.extra.AUDIO_CACHE", (AudioCacheMap)cache); //$NON-NLS-1$
		intent.putExtra("com.ralvedex.maha.extra.FILENAME", fileName); //$NON-NLS-1$
		saving = true;
		saveFileName = fileName;
	    startService(intent);
	}
	
	/**
	 * Starts AudioCacheLoader for the file under the same rules as saveCache. If the file was the
	 * queued one, it leaves the queue, since it is now being loaded.
	 */
	final void loadCache(String fileName)
	{
		if ( fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadFileName) )
			return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ralvedex.maha.extra.FILENAME", fileName); //$NON-NLS-1$
		loading = true;
		loadFileName = fileName;
	    startService(intent);		
	    if ( fileName.equals(queuedFileName) )
	    	queuedFileName = ""; //$NON-NLS-1$
	}
	
	/**
	 * Has three cases. When no file is current, the new one is loaded directly. When a different
	 * file is current, the new one is queued and the current one is saved; the saver receiver
	 * loads the queued file once the save ends. Example: with a.dat current, switchCache("b.dat")
	 * queues b.dat and saves a.dat. Asking for the current file clears the queue, which drops a
	 * switch that is still pending.
	 */
	public final void switchCache(final String fileName)
	{
		if ( fileName == null || fileName.length() <= 0 )
			return;
		
		if ( cacheFileName == null || cacheFileName.length() == 0 )
			loadCache(fileName);		// FIRST TIME LOAD OF CACHE FILE
		else if ( !fileName.equals(cacheFileName) ) {
			queuedFileName = fileName;
			saveCache(cacheFileName);	// SAVING CACHE TO ITS FILE
		}
		else queuedFileName = "";		// CANCEL OTHER CACHE LOADING
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL intent to FileDownloader; QUEUED and every other
	 * status leave things as they are here.
	 */
	public final void cancelDownload(String uri)
	{
		if ( cache == null || uri == null || uri.length() <= 0 )
			return;
		
		CacheStatus status = cache.getStatus(uri);
		
		if ( status == CacheStatus.QUEUED )
			;
		else if ( status == CacheStatus.DOWNLOADING )
		{
			Intent intent = new Intent("com.ralvedex.maha.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class); //$NON-NLS-1$
			intent.putExtra("com.ralvedex.maha.extra.FROM_URI", uri); //$NON-NLS-1$
		    startService(intent);
		}
	}
	
	/**
	 * Returns false when there is no cache, the uri is empty, storage is unavailable or the item
	 * is not cached. An empty path returns true and changes nothing. A file already gone is marked
	 * uncached and READY without a DELETED broadcast. Otherwise FileDeleteTask gets the path, and
	 * the callback finishes the entry.
	 */
	public final boolean deleteItem(String uri)
	{
		if ( cache == null || uri == null || uri.length() <= 0 || !StorageChecker.isExternalStorageAvailable() || !cache.isCached(uri) )
			return false;
		
		final String path = cache.getFilePath(uri);
		
		if ( path == null || path.length() <= 0 )
			return true;
		
		if ( !new File(path).exists() ) {
			cache.setItemCached(uri, false);
			cache.setStatus(uri, CacheStatus.READY);
			return true;
		}
		
		new FileDeleteTask(new FileDeleteCallback(this, uri, path)).execute(path);
		
		return true;
	}
	
	final void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.SAVED"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.FILENAME", fileName); //$NON-NLS-1$
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.LOADED"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.FILENAME", fileName); //$NON-NLS-1$
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder built around this service.
		return new LocalBinder(this);
	}

	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * On API 33 and above the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Makes sure a usable map exists and attaches the listener that turns its status changes into
	 * broadcasts. Each receiver is then registered once, since its field is non-null after the
	 * first registration. Registering the saver and loader receivers also resets their in-flight
	 * state.
	 */
	@Override
	public void onCreate ()
	{
		if ( cache == null || cache == AudioCacheMap.EMPTY )
			cache = new AudioCacheMap();
	    cache.setListener(new ServiceCacheListener(this));
		
	    // CONNECTING WITH A BROADCAST BASED DOWNLOAD MANAGER
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADED"); //$NON-NLS-1$
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADING"); //$NON-NLS-1$
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED"); //$NON-NLS-1$
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if ( downloaderReceiver != null )
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ralvedex.maha.AudioCacheSaver.broadcast.SAVED"); //$NON-NLS-1$
			saverFilter.addAction("com.ralvedex.maha.AudioCacheSaver.broadcast.CANCELLED"); //$NON-NLS-1$
			saverFilter.addAction("com.ralvedex.maha.AudioCacheSaver.broadcast.ERROR"); //$NON-NLS-1$
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if ( saverReceiver != null ) {
				registerAppReceiver(saverReceiver, saverFilter);
				saving = false;
				saveFileName = ""; //$NON-NLS-1$
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ralvedex.maha.AudioCacheLoader.broadcast.LOADED"); //$NON-NLS-1$
			loaderFilter.addAction("com.ralvedex.maha.AudioCacheLoader.broadcast.CANCELLED"); //$NON-NLS-1$
			loaderFilter.addAction("com.ralvedex.maha.AudioCacheLoader.broadcast.ERROR"); //$NON-NLS-1$
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if ( loaderReceiver != null ) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadFileName = ""; //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Order matters here. saveFileName is reset before saveCache, which would otherwise refuse a
	 * name equal to it. The cache is nulled only after saveCache, which needs it. Because the
	 * saver receiver is already unregistered, this final save's reply is not handled by this
	 * instance.
	 */
	@Override
	public void onDestroy ()
	{
		if ( downloaderReceiver != null ) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if ( saverReceiver != null ) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			saveFileName = ""; //$NON-NLS-1$
		}
		
		if ( loaderReceiver != null ) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadFileName = ""; //$NON-NLS-1$
		}
		
		saveCache(cacheFileName);
		
		if ( cache != null )
			cache.setListener(null);
		cache = null;
	}

	/**
	 * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to a default file
	 * name when FILENAME is missing or empty. START and SET_ITEM do nothing beyond starting the
	 * service.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if ( action.equals("com.ralvedex.maha.AudioCache.action.START") ) //$NON-NLS-1$
			;
		else if ( action.equals("com.ralvedex.maha.AudioCache.action.SAVE_CACHE") ) //$NON-NLS-1$
		{
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME"); //$NON-NLS-1$
			if ( fileName == null || fileName.length() == 0 )
				fileName = "com.ralvedex.maha_cache.dat"; //$NON-NLS-1$
			saveCache(fileName);
		}
		else if ( action.equals("com.ralvedex.maha.AudioCache.action.LOAD_CACHE") ) //$NON-NLS-1$
		{
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME"); //$NON-NLS-1$
			if ( fileName == null || fileName.length() == 0 )
				fileName = "com.ralvedex.maha_cache.dat"; //$NON-NLS-1$
			loadCache(fileName);
		}
		else if ( action.equals("com.ralvedex.maha.AudioCache.action.SET_ITEM") ) //$NON-NLS-1$
		{
			
		}
		else if ( action.equals("com.ralvedex.maha.AudioCache.action.DOWNLOAD") ) //$NON-NLS-1$
		{
			String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI"); //$NON-NLS-1$
			downloadAudio(
					uri, 
					intent.getBooleanExtra("com.ralvedex.maha.extra.OVERWRITE", false), //$NON-NLS-1$
					intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false) //$NON-NLS-1$
					);
		}
		else if ( action.equals("com.ralvedex.maha.AudioCache.action.DELETE") ) //$NON-NLS-1$
		{
			deleteItem(intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI")); //$NON-NLS-1$
		}
		
		// START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
		// or bind.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.FILENAME", fileName); //$NON-NLS-1$
		sendBroadcast(intent);
	}
	
	/**
	 * ERROR broadcast naming only the file in FILE, with no message.
	 */
	final void broadcastFileError(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvedex.maha.AudioCache.broadcast.ERROR"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvedex.maha.extra.FILE", fileName); //$NON-NLS-1$
		sendBroadcast(intent);
	}

	/**
	 * Sends the cache map's status changes out as STATUS_CHANGE broadcasts.
	 */
	static final class ServiceCacheListener implements AudioCacheListener
	{
		private final AudioCacheService service;

		ServiceCacheListener(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onStatusChanged(String uri, CacheStatus status)
		{
			service.broadcastStatusChange(uri, status);
		}
	}

	/**
	 * Finishes deleteItem once the file is gone: the entry is no longer cached and DELETED goes
	 * out; a file that could not be deleted is reported as an error.
	 */
	static final class FileDeleteCallback
	{
		private final AudioCacheService service;
		private final String uri;
		private final String path;

		FileDeleteCallback(AudioCacheService service, String uri, String path)
		{
			this.service = service;
			this.uri = uri;
			this.path = path;
		}

		/**
		 * Returns early when cache is null, which happens once onDestroy has run before the
		 * deletion finished.
		 */
		void onFileDeleted(boolean deleted)
		{
			if ( service.cache == null )
				return;
			if ( deleted ) {
				service.cache.setItemCached(uri, false);
				service.cache.setStatus(uri, CacheStatus.READY);
				service.broadcastDeleted(uri, path);
			}
			else
				service.broadcastErrorMessage(uri, service.getString(R.string.error_unable_to_delete, path));
		}
	}
}
