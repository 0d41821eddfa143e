/*
 * Keeps an in-memory map of cached audio files keyed by source URI, starts their downloads, loads
 * and saves that map to named files, and reports each change as a local broadcast. Requests come
 * either as actions through onStartCommand or as direct calls on a bound instance. Downloads,
 * loads, saves and per-file updates run in the FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services, and their result broadcasts come back to four inner receivers
 * registered in onCreate. Those receivers update item status, keep downloadingSet and
 * foregroundCount in step so the foreground notification goes away when the last tracked download
 * ends, and start a waiting load once a save finishes. A static registry of maps by file name lets
 * the service switch files and merge one file into another, and the change and save timestamps
 * decide whether saveIfChanged starts a save.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance state below is changed from lifecycle callbacks and local-broadcast receivers, and all
 * of these run on the main thread, so the plain fields are not synchronized; only the static map
 * registry uses a concurrent map.
 */
public class AudioCacheService extends Service implements CacheService
{
	/**
	 * Capacity given to every AudioCacheMap this class creates: in the field initializer, in
	 * onCreate and in selectFile.
	 */
	static int	defaultCapacity()
	{
		return 1024;
	}

	/**
	 * Handles FileDownloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
	 * A broadcast is acted on only when it carries a non-empty source URI and either names the
	 * current cache file or its key is already marked downloaded in the current map. Because
	 * pinning sets that same flag, a pinned key's broadcasts are honoured even when they name
	 * another cache file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/* (non-Javadoc)
		 * AudioCacheService.FileDownloaderReceiver
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String 		action;
			boolean 	is_current_file;
			
			action = intent.getAction();
			
			
			// downloadFileWithAutoplay puts the currentFile of the moment into each request, so a
			// download asked for before a file switch no longer counts as current when its
			// broadcasts arrive.
			is_current_file = false;
			String audiocachefilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if(audiocachefilename != null && audiocachefilename.equals(currentFile))
				is_current_file = true;
			
			
			// These are separate ifs rather than else-ifs, but each compares against a different
			// action string, so at most one branch runs per broadcast.
			if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String  from_uri;
				
				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (is_current_file || cache.isDownloaded(from_uri)))
				{
					String 	to_path;
					
					to_path = intent.getStringExtra(EXTRA_TO_PATH);
					// The key is added to downloadingSet here as well as when the download was
					// started, so a download reported for a pinned key is also tracked and later
					// ends the foreground state.
					cache.setStatus(from_uri, 
									CacheItem.Status.DOWNLOADING);
					
					addDownloading(from_uri);
					// The downloader's event is published again under this service's own action
					// name, so clients listen only to the cache service.
					broadcastDownloading(from_uri, to_path);
				}
			}
			
			
			if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String  from_uri;
				boolean	allow_decrement;
				
				// Decides whether this DOWNLOADED event ends one unit of foregroundCount; it stays
				// false when the URI check below fails.
				allow_decrement = false;
				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (is_current_file || cache.isDownloaded(from_uri)))
				{
					String 		to_path;
					PendingIntent	pendingIntent;
					
					to_path = intent.getStringExtra(EXTRA_TO_PATH);
					// The downloaded flag is set before the status so that, when listeners see
					// DOWNLOADED, isDownloaded already returns true.
					cache.setDownloaded(from_uri, true);
					cache.setStatus(from_uri, 
									CacheItem.Status.DOWNLOADED);
					
					
					boolean autoplay;
					
					autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// The autoplay PendingIntent is sent only after the file is in place; a
					// PendingIntent that has been cancelled is silently skipped.
					if(autoplay)
					{
						pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// Do Nothing
							}
						}
					}
					
					// Must be computed before the key is taken out of downloadingSet, because
					// isDownloading would return false afterwards.
					allow_decrement = (is_current_file  || isDownloading(from_uri));
					
					// An emptied set is replaced by null; addDownloading creates a new one on
					// demand and isDownloading treats null as nothing downloading.
					if(downloadingSet != null)
					{
						downloadingSet.remove(from_uri);
						if(downloadingSet.isEmpty())
							downloadingSet = null;
					}
					
					broadcastDownloaded(from_uri, to_path);
					// foregroundCount counts started downloads. Example: two downloads started
					// gives 2; the first end brings it to 1 and the notification stays; the second
					// brings it to 0, so pending changes are saved and the notification is
					// removed. Clamping at zero keeps an extra end event from driving the count
					// negative.
					if(allow_decrement)
					{
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				
				
				// A download for another cache file is recorded by the updater
				if(!is_current_file)
				{
					// Key and path are read again here because this block also runs when the URI
					// check above failed, where the earlier locals were not set.
					String    key;
					String    path;
					
					key = intent.getStringExtra(EXTRA_FROM_URI);
					path = intent.getStringExtra(EXTRA_TO_PATH);
					
					// The cache file name, key and path must all be non-empty, or the updater
					// would have nothing to record the download against.
					if(audiocachefilename != null && !audiocachefilename.isEmpty() && key != null 
					   && !key.isEmpty() && path != null && !path.isEmpty())
					{
						Intent	updaterIntent;
						
						// All of the downloader's extras, autoplay ones included, are copied
						// first, and then file name, key and path are set explicitly; the
						// updater's SAVED reply is handled in AudioCacheUpdaterReceiver, which
						// fires autoplay and broadcastDownloaded.
						updaterIntent = new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null)
							updaterIntent.putExtras(intent.getExtras());
						
						updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audiocachefilename);
						updaterIntent.putExtra(EXTRA_KEY, key);
						updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			
			
			// Progress is shown by posting again under the foreground notification's id, so the
			// ongoing notification itself is updated rather than a second one added.
			if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String 	from_uri;
				
				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (is_current_file || cache.isDownloaded(from_uri)))
				{
					long				progress_bytes;
					long				total_bytes;
					String				subText;
					
					progress_bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					total_bytes    = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					
					String to_path = intent.getStringExtra(EXTRA_TO_PATH);
					
					// Shows only the last path element. Example: "/data/files/cache/a12.mp3" gives
					// "a12.mp3"; a path with no '/' falls back to the last '\\'; a path with
					// neither separator is shown whole; a missing path shows an empty string.
					subText = "";
					if(to_path != null)
					{
						int 	pos;
						
						subText = to_path;
						pos = to_path.lastIndexOf('/');
						if(pos < 0)
							pos = to_path.lastIndexOf('\\');
						
						if(pos >= 0)
							subText = to_path.substring(pos + 1);
					}
					
					// The shared builder keeps the text and progress set here until the next
					// update or the next download start resets them.
					Notification notification = getNotificationBuilder().setContentText(subText)
																		.setProgress((int) total_bytes, 
																					 (int) progress_bytes, 
																					 false)
																		.build();
			
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			
			// A cancelled download gets CANCELLED status and the same downloadingSet and
			// foregroundCount bookkeeping as a completed one, but no DOWNLOADED broadcast.
			if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String  from_uri;
				
				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (is_current_file ||  cache.isDownloaded(from_uri)))
				{
					boolean	allow_decrement;
					
					cache.setStatus(from_uri, 
									CacheItem.Status.CANCELLED);
					// Read before the key is removed from downloadingSet, for the same reason as
					// in the DOWNLOADED branch.
					allow_decrement = (is_current_file || isDownloading(from_uri));
					if(is_current_file || isDownloading(from_uri))
					{				
						if(downloadingSet != null)
						{
							downloadingSet.remove(from_uri);
							if(downloadingSet.isEmpty())
								downloadingSet = null;
						}
					}
					
					if(allow_decrement)
					{
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			
			
			// On error the downloader's message is passed on when it is non-empty, and otherwise a
			// bare error broadcast is sent; foreground bookkeeping then runs as for a
			// cancellation.
			if("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String  from_uri;
				
				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (is_current_file ||  cache.isDownloaded(from_uri)))
				{
					String 	message;
					boolean	allow_decrement = false;
					
					cache.setStatus(from_uri, 
									CacheItem.Status.ERROR);
					message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(message != null && message.length() > 0)
					{
						broadcastErrorMessage(message);
					}
					else
					{
						broadcastError();
					}
				
					allow_decrement = (is_current_file || isDownloading(from_uri));
					if(is_current_file  || isDownloading(from_uri))
					{
					
						if(downloadingSet != null)
						{
							downloadingSet.remove(from_uri);
							if(downloadingSet.isEmpty())
								downloadingSet = null;
						}
					}
					if(allow_decrement)
					{
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Two kinds of load arrive here: merge-and-delete loads
	 * asked for by mergeFile, and ordinary loads started by loadFile for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/* (non-Javadoc)
		 * AudioCacheService.AudioCacheLoaderReceiver
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String 	action;
			
			action = intent.getAction();
			if("com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String 	file_name;
				
				file_name = intent.getStringExtra(EXTRA_FILENAME);
				if(file_name != null && file_name.length() > 0)
				{
					boolean merge_and_delete;
					
					merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if(merge_and_delete)
					{
						// A merge of the current file into itself is ignored.
						if(file_name != null && file_name.length() > 0 && !file_name.equals(currentFile))
						{
							AudioCacheMap target_map;
							
							// Uses whatever map is registered under the merged file's name; if
							// none is registered, the broadcast is dropped and the file is kept.
							target_map = findMap(file_name);
							if(target_map != null)
							{
								if(target_map != null)
								{
									target_map.removeListener = removeListener;
									target_map.statusListener = cacheStatusListener;
									// The current in-memory entries are folded into the loaded
									// map, which then becomes the current map under currentFile,
									// not under the merged file's name.
									if(target_map != cache && cache != null)
									{
										target_map.merge(cache);
									}
									
									cache = target_map;
									registerMap(currentFile, cache);
								}
								
								File file;
								String file_path;
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the merged file is deleted in the
								// background and the result ignored.
								file = getFileStreamPath(file_name);
								file_path = file.getAbsolutePath();
								
								if(file.exists())
								{
									new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener()
																{
																	/* (non-Javadoc)
																	 * AsyncFileDeleter.DeleteListener
																	 * @see com.ralsator.sourateyasinraadalkurdi.AsyncFileDeleter.DeleteListener#onResult(boolean)
																	 */
																	@Override
																	public void onResult(boolean result)
																	{
																		// Nothing to do. Just delete the file and forget.
																	}
																}).execute(file_path);
								}
								
								// Recording the name as not found makes later mergeFile calls skip
								// it even if the asynchronous delete has not finished yet.
								markNotFound(AudioCacheService.this, file_name);
								
								if(file_name != null && file_name.length() > 0 && cacheMaps != null)
								{
									// The merged file's registry entry is dropped so findMap no
									// longer returns the map under the old name.
									cacheMaps.remove(file_name);
								}
								
								// Moving lastChangeTime forward makes hasChanges true, so the next
								// saveIfChanged writes the merged map to the current file.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(file_name);
							}
						}
					}
					else if(file_name.equals(currentFile))
					{
						// Merges the in-memory entries into the loaded map. loadingFile still
						// holds this name during the call, so if no map is registered and
						// selectFile calls loadFile, no second load of the same file starts.
						selectFile(file_name, true);
						
						if(file_name.equals(pendingFile))
						{
							pendingFile = "";
						}
		
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file_name);
						loadingFile = "";
					}
				}
			}
			else if("com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file_name;
				
				file_name = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load being tracked in loadingFile is reported as cancelled; late
				// replies for other names are ignored.
				if(file_name != null && file_name.equals(loadingFile))
				{
					broadcastCancelled(file_name);
					loadingFile = "";
				}
			}
			else if("com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String 	file_name;
				
				file_name = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean merge_and_delete;
				
				merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A merge source that is missing is only remembered as not found, with no error
				// broadcast; an ordinary load of the tracked file reports an error.
				if(merge_and_delete)
				{
					markNotFound(AudioCacheService.this, file_name);
				}
				else if(file_name != null && file_name.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if("com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String 	file_name;
				
				file_name = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean merge_and_delete;
				
				merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Loader errors during a merge are not reported; only the tracked ordinary load
				// broadcasts an error and clears loadingFile.
				if(!merge_and_delete && file_name != null && file_name.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater replies to the SET_DOWNLOADED requests sent for downloads that
	 * belong to another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/* (non-Javadoc)
		 * AudioCacheService.AudioCacheUpdaterReceiver
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String 	action;
			
			action = intent.getAction();
			if("com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String		key;
				
				key = intent.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0)
				{
					String 	path;
					
					path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
					
					boolean autoplay;
					
					autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// The autoplay extras arrive here because the request to the updater copied
					// every extra of the downloader's broadcast.
					if(autoplay)
					{
						PendingIntent	pendingIntent;
						
						pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// Do Nothing
							}
						}
					}
					
					// Only a key that is still tracked ends one unit of foregroundCount, so a key
					// already removed by the downloader receiver is not counted twice; DOWNLOADED
					// is broadcast either way.
					if(isDownloading(key))
					{
						if(downloadingSet != null)
						{
							downloadingSet.remove(key);
							if(downloadingSet.isEmpty())
								downloadingSet = null;
						}
						
						broadcastDownloaded(key, path);
						
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String		key;
				
				key = intent.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0)
				{
					// Cancellation and error replies only release tracking and the foreground
					// count; they broadcast nothing.
					if(isDownloading(key))
					{
						if(downloadingSet != null)
						{
							downloadingSet.remove(key);
							if(downloadingSet.isEmpty())
								downloadingSet = null;
						}
						
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key;
				
				key = intent.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0)
				{
					if(isDownloading(key))
					{
						if(downloadingSet != null)
						{
							downloadingSet.remove(key);
							if(downloadingSet.isEmpty())
								downloadingSet = null;
						}
						
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results. Only replies for the name in savingFile count; each outcome
	 * clears savingFile and, if a name is waiting in pendingFile, starts its load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/* (non-Javadoc)
		 * AudioCacheService.AudioCacheSaverReceiver
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String 	action;
			
			action = intent.getAction();
			if("com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file_name;
				
				file_name = intent.getStringExtra(EXTRA_FILENAME);
				if(file_name != null && file_name.equals(savingFile))
				{
					// lastSaveTime is when the save started. A change recorded while the save was
					// running has a later lastChangeTime, so it still counts as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(file_name);
					savingFile = "";
					
					// The waiting load starts whether the save succeeded, was cancelled or failed.
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}

			}
			else if("com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String 	file_name;
				
				file_name = intent.getStringExtra(EXTRA_FILENAME);
				if(file_name != null && file_name.equals(savingFile))
				{
					broadcastCancelled(file_name);
					savingFile = "";
					
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String 	file_name;
				
				file_name = intent.getStringExtra(EXTRA_FILENAME);
				if(file_name != null && file_name.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	

	/**
	 * With a bound instance the check and save happen at once; otherwise the service is started
	 * with SAVE_CACHE and only-if-changed set, and onStartCommand falls back to currentFile when
	 * no file name is given. In a newly created instance both timestamps are zero, so that request
	 * saves nothing.
	 */
	static void 	saveCache(Context context, AudioCacheService boundService)
	{
		if(boundService != null)
			boundService.saveIfChanged();
		else
		{
			Intent serviceIntent;
			
			serviceIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
			context.startService(serviceIntent);
		}
	}

	/**
	 * The registry is static, so maps outlive a service instance within the process. Null or empty
	 * keys are ignored, a null map removes the entry, and the checks keep null keys and values
	 * away from the ConcurrentHashMap, which rejects them.
	 */
	static public void 	registerMap(String key, AudioCacheMap map)
	{
		if(key != null && key.length() > 0)
		{
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			
			if(cacheMaps != null)
			{
				if(map != null)
				{
					cacheMaps.put(key, map);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Stores "notfound_" plus the file name as true in the private preferences named after this
	 * class; apply writes in the background, and nothing in this class clears the flag.
	 */
	static private void 	markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences	preferences;
			
			preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor;
				
				editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty name and for any name never marked.
	 */
	static private boolean 	isNotFound(Context context, String fileName)
	{
		boolean		notFound;
			
		notFound = false;
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences	preferences;
			
			preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(preferences != null)
			{
				notFound = preferences.getBoolean("notfound_" + fileName, false);
			}
		}
		
		return notFound;
	}

	/**
	 * Returns null for a null or empty key and before anything has been registered.
	 */
	static public AudioCacheMap findMap(String key)
	{
		if(key != null && key.length() > 0 && cacheMaps != null)
			return cacheMaps.get(key);
									
		return null;
	}
	
	/* (non-Javadoc)
	 * AudioCacheService.onBind
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		// The binder hands the service instance itself to clients, which then call its public
		// methods directly on the main thread.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/* (non-Javadoc)
	 * AudioCacheService.onCreate
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();

		this.broadcastManager = 	LocalBroadcastManager.getInstance(this);
		// NetworkUtils.isNetworkAvailable, used by the download and delete paths, needs this
		// context.
		NetworkUtils.context = getApplicationContext();
		this.notificationManager = 	(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// On Android 8 and later, startForeground needs an existing channel; this one is low
		// importance, hidden on the lock screen, with no badge, light or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
		  // Create the NotificationChannel
		  NotificationChannel channel;
		  
		  channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, 
											getString(R.string.audio_manager_notification_channel), 
											NotificationManager.IMPORTANCE_LOW);
		  channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		  channel.setShowBadge(false);
		  channel.enableLights(false);
		  channel.enableVibration(false);
		  
		  notificationManager.createNotificationChannel(channel);
		}
		
		if(this.cache == null || this.cache == AudioCacheMap.dummyMap)
		{
			// Don't allow the static dummy map to be used
			this.cache = new AudioCacheMap(this.defaultCapacity(), 
										   this.removeListener);
		}

		// Every status change in the current map goes through cacheStatusListener, which marks the
		// map as changed and broadcasts the change.
		this.cache.statusListener = this.cacheStatusListener;
		
		// Each receiver is created and registered only once. The filters include CATEGORY_DEFAULT,
		// so matching broadcasts must carry that category and no other.
		if(this.downloaderReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.downloaderReceiver = new FileDownloaderReceiver();
			if(this.downloaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}
		
		if(this.saverReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				// savingFile starts empty so startSaver is not blocked by a stale name.
				this.savingFile = "";
			}
		}
		
		if(this.loaderReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				// loadingFile starts empty so loadFile is not blocked by a stale name.
				this.loadingFile = "";
			}
		}
		
		
		if(this.updaterReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if(this.updaterReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
		
		
	}

	/* (non-Javadoc)
	 * AudioCacheService.onDestroy
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		// Receivers are unregistered before the final save, so this instance never sees that
		// save's reply.
		if(this.downloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if(this.saverReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFile = "";
		}
		
		if(this.loaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		
		if(this.updaterReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		
		// Starts a final save of the current file only if changes are newer than the last
		// completed save.
		this.saveIfChanged();
		
		// The map may still be held in the static registry, so its listeners are detached to stop
		// callbacks into a destroyed service.
		if(this.cache != null)
		{
			this.cache.statusListener = null;
			this.cache.removeListener = null;
		}
		
		this.cache = null;

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * AudioCacheService.onLowMemory
	 * @see android.app.Service#onLowMemory()
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

	}

	/* (non-Javadoc)
	 * AudioCacheService.onStartCommand
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent's action. START and SET_ITEM only make sure the service is
		// running; other actions map onto the public methods below. START_NOT_STICKY means the
		// system does not restart the service after killing it.
		String action;
		
		action = intent.getAction();
		if(action.equals(AudioCacheService.ACTION_START))
		{
		}
		else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE))
		{
			boolean only_if_changed;
			
			String file_name;
			
			file_name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// A save or load request without a file name falls back to currentFile when one is
			// selected.
			if((file_name == null || file_name.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
				file_name = this.currentFile;
			
			only_if_changed = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
			// A request without the only-if-changed flag always saves; saveFile still ignores an
			// empty name or a name that is already being saved.
			if(!only_if_changed || this.hasChanges())
			{
				this.saveFile(file_name);
			}
		}
		else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE))
		{
			String file_name;
			
			file_name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if((file_name == null || file_name.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
				file_name = this.currentFile;

			this.loadFile(file_name);
		}
		else if(action.equals(AudioCacheService.ACTION_SET_ITEM))
		{
		}
		else if(action.equals(AudioCacheService.ACTION_DOWNLOAD))
		{
			String files_uri;

			files_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
			boolean overwrite;
			
			overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			
			boolean autoplay;
			
			autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			
			PendingIntent	autoplay_intent;
			
			autoplay_intent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			
			this.downloadFileWithAutoplay(files_uri, 
										  overwrite, 
										  autoplay, 
										  autoplay_intent);
		}
		else if(action.equals(AudioCacheService.ACTION_DELETE))
		{
			String files_uri;

			files_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
			this.deleteCachedFile(files_uri);
		}
		
		return START_NOT_STICKY;
	}

	/* (non-Javadoc)
	 * AudioCacheService.onTaskRemoved
	 * @see android.app.Service#onTaskRemoved(android.content.Intent)
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/* (non-Javadoc)
	 * AudioCacheService.onUnbind
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * These getters pass straight through to the current map and return empty, false or default
	 * values once onDestroy has cleared it.
	 */
	public String getCacheDirectory()
	{
		if(this.cache != null)
			return this.cache.getCacheDirectory();
		
		return "";
	}

	public boolean hasFile(String fromUri)
	{
		if(this.cache != null)
			return this.cache.hasFile(fromUri);

		return false;
	}

	public String getCacheKey(String fromUri)
	{
		if(this.cache != null)
			return this.cache.getCacheKey(fromUri);
	
		return "";
	}

	public String getFilePath(String fromUri)
	{
		if(this.cache != null)
			return this.cache.getFilePath(fromUri);
			
		return "";
	}

	public boolean isDownloaded(String itemKey)
	{
		if(this.cache != null)
			return this.cache.isDownloaded(itemKey);
			
		return false;
	}

	public CacheItem getItem(String key)
	{
		if(this.cache != null)
			return this.cache.getItem(key);
				
		return CacheItem.empty();
	}

	
	/**
	 * Returns true once the key passes the checks (map present, non-empty key, network reported
	 * available, map has a file for it), even though the delete itself finishes later; an empty
	 * stored path also returns true without any change.
	 */
	public boolean deleteCachedFile(final String fromUri)
	{
		boolean ok;
		
		ok = false;
		if(this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isNetworkAvailable() && this.cache.hasFile(fromUri))
		{
			String	path;
			
			path = this.cache.getFilePath(fromUri);
			if(path != null && path.length() > 0)
			{
				// An existing file is deleted in the background: on success the entry becomes not
				// downloaded and READY and DELETED is broadcast; on failure an error naming the
				// path is broadcast.
				if((new File(path)).exists())
				{
					final String final_path = path;
					new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener()
					{
											@Override
											public void onResult(boolean result)
											{
												if(result)
												{
													cache.setDownloaded(fromUri, false);
													cache.setStatus(fromUri, 
																	CacheItem.Status.READY);
													
													broadcastDeleted(fromUri, final_path);
												}
												else
												{
													broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, final_path));
												}
											}
					}).execute(path);
				}
				else
				{
					// With the file already gone, the entry is reset at once and no DELETED
					// broadcast is sent.
					this.cache.setDownloaded(fromUri, false);
					this.cache.setStatus(fromUri, 
									CacheItem.Status.READY);
				}
			}
			
			ok = true;
		}
		
		return ok;
	}

	/**
	 * Pinning is stored as the map's downloaded flag, the same flag the downloader receiver
	 * checks.
	 */
	public void setPinned(String fromUri, boolean pinned)
	{
		if(this.cache != null)
			this.cache.setDownloaded(fromUri, pinned);
	}

	/**
	 * filename must not be null. Selecting the current file does nothing; with nothing selected
	 * yet, the current entries are merged into the new file's map; otherwise the current map is
	 * saved under its name first and the new file's map is used as it is.
	 */
	public void selectFileToPlay(String filename)
	{
		if(filename.length() > 0)
		{
			if(this.cache != null)
			{
				if(filename.equals(this.currentFile))
					return;
				
				if(this.currentFile == null || this.currentFile.length() <= 0)
				{
					// Nothing selected yet: keep the current entries in the new map
					this.selectFile(filename, true);
					return;
				}
				
				this.saveCurrent();
			}
			
			// Just select and load the cache file
			this.selectFile(filename, false);
		}
	}
	
	/**
	 * filename must not be null. Names marked not found and the current file are skipped; the
	 * result arrives in AudioCacheLoaderReceiver as LOADED with the merge flag.
	 */
	public void mergeFile(String filename)
	{
		if(filename.length() > 0)
		{
			if(!isNotFound(this, filename) && !filename.equals(this.currentFile))
			{
				// Load the cache file to merge it into the current one and delete it
				Intent intent;
				
				intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				this.startService(intent);
			}
		}
	}
	
	/**
	 * Registering before saving keeps the map findable under its name after currentFile moves to
	 * another file.
	 */
	private void saveCurrent()
	{
		this.registerMap(this.currentFile, this.cache);
		this.saveFile(this.currentFile);
	}
	
	/**
	 * A request for the name already being saved is dropped, not queued. saveStartTime becomes
	 * lastSaveTime when SAVED arrives, so changes made during the save still count as unsaved.
	 */
	private void startSaver(String fileNameToSaveTo, AudioCacheMap mapToCopy)
	{
		if(fileNameToSaveTo != null && fileNameToSaveTo.length() > 0 && mapToCopy != null && !fileNameToSaveTo.equals(savingFile))
		{
			Intent intent;
			
			intent = new Intent(this, AudioCacheSaver.class);
			this.registerMap(fileNameToSaveTo, mapToCopy);
			intent.putExtra(EXTRA_FILENAME, fileNameToSaveTo);
			this.savingFile = fileNameToSaveTo;
			this.saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	private void saveFile(String fileName)
	{
		this.startSaver(fileName, this.cache);
	}
	
	/**
	 * A registered map is reused with this service's listeners attached, optionally absorbing the
	 * current entries; otherwise a fresh empty map is registered and a load from the file is
	 * started. Example: switching to a name with no map gives an empty map at once, with its
	 * entries arriving when the loader answers.
	 */
	private void selectFile(String fileName, boolean fillFromCache)
	{
		AudioCacheMap target_map;
		
		target_map = findMap(fileName);
		if(target_map == null)
		{
			this.cache = new AudioCacheMap(this.defaultCapacity(), 
										   this.removeListener);
			this.cache.statusListener = this.cacheStatusListener;
			this.registerMap(fileName, this.cache);
			this.loadFile(fileName);
		}
		else
		{
			target_map.removeListener = this.removeListener;
			target_map.statusListener = this.cacheStatusListener;
			if(fillFromCache && this.cache != null && target_map != this.cache)
			{
				target_map.merge(this.cache);
			}
			
			this.cache = target_map;
		}
		
		this.currentFile = fileName;
	}
	
	/**
	 * A request for the name already being loaded is ignored; loadingFile is set before the loader
	 * starts so its reply can be matched.
	 */
	void loadFile(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile))
		{
			Intent intent;
			
			intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			this.loadingFile = fileName;
			startService(intent);
			if(fileName.equals(this.pendingFile))
			{
				this.pendingFile = "";
			}
		}
	}
	
	/**
	 * -1 is returned when there is no map.
	 */
	@Override
	public int getPriority(String key)
	{
		if(this.cache != null)
			return this.cache.getPriority(key);
		
		return -1;
	}
	
	/**
	 * NONE is returned when there is no map.
	 */
	@Override
	public CacheItem.Status getItemStatus(String key)
	{
		if(this.cache != null)
			return this.cache.getStatus(key);
		
		return CacheItem.Status.NONE;
	}
	
	public void setItemStatus(String key, CacheItem.Status status)
	{
		if(this.cache != null)
			this.cache.setStatus(key, status);
	}
	
	public void setItemStatusWithPriority(String key, int priority, CacheItem.Status status)
	{
		if(this.cache != null)
			this.cache.setStatus(key, priority, status);
	}
	
	public void setPriority(String key, int priority)
	{
		if(this.cache != null)
			this.cache.setPriority(key, priority);
	}
	
	/**
	 * Same as the full form with no overwrite and no PendingIntent to fire.
	 */
	public boolean downloadFile(String itemKey, boolean autoplay)
	{
		return this.downloadFileWithAutoplay(itemKey, false, autoplay, null);
	}
	
	/**
	 * Returns true when the key is already downloading, when its file already exists (status READY
	 * plus an ALREADY_IN_CACHE broadcast), or when a download was started; returns false for a
	 * null or empty key, a missing map, or no network.
	 */
	public boolean downloadFileWithAutoplay(String itemKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean downloaded;
		
		downloaded = false;
		
		if(this.isDownloading(itemKey))
		{
			downloaded = true;
		}
		else
		{
			if(this.cache == null || itemKey == null || itemKey.length() <= 0)
			{
			}
			else if(!overwrite && this.cache.hasFile(itemKey) && (new File(this.cache.getFilePath(itemKey))).exists())
			{
				// Nothing to do. Mark this as having a file
				this.cache.setStatus(itemKey, 
									 CacheItem.Status.READY);
				this.broadcastAlreadyInCache(itemKey, this.cache.getFilePath(itemKey));
				downloaded = true;
			}
			else if(!NetworkUtils.isNetworkAvailable())
			{
			}
			else
			{
				// Only a call that starts a download enters the foreground and increments
				// foregroundCount. The shared builder's text is reset here.
				Notification notification = getNotificationBuilder().setContentText("")
																	.build();

				// The foreground notification goes up before the downloader is started; each
				// matching end event in the receivers takes one unit off foregroundCount.
				startForegroundNotification(notification);
				
				this.cache.setStatus(itemKey, 
					 				 CacheItem.Status.QUEUED);
				// The file needs to be fetched
				(new File(this.cache.getCacheDirectory())).mkdirs();
				// remapUri gives the local target path, which is stored in the map so the
				// downloader and later lookups use the same path.
				String file_path = this.cache.remapUri(itemKey);
				this.cache.setFilePath(itemKey, file_path);
				
				// Now download the file
				Intent serviceIntent;
				
				serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				
				serviceIntent.putExtra(EXTRA_FROM_URI, itemKey);
				serviceIntent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(itemKey));
				serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				
				serviceIntent.putExtra(EXTRA_AUTOPLAY, 	autoplay);
				// The receivers compare this name with currentFile to decide whether the
				// broadcasts belong to the current map.
				serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
				serviceIntent.putExtra(EXTRA_TIMESTAMP, 	System.currentTimeMillis());
				
				if(autoplayIntent != null)
					serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, 	autoplayIntent);
				
				// The caller's overwrite flag only bypasses the cached-file shortcut above; the
				// downloader itself always receives false.
				serviceIntent.putExtra(EXTRA_OVERWRITE, 		false);
				ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
				// text/html is passed to the downloader as a MIME type that must not be accepted
				// for this audio file.
				unacceptable_mime_types.add("text/html");
				serviceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable_mime_types);
	
				this.startService(serviceIntent);
				// Tracked after the downloader is started; the receivers use this set to decide
				// whether an end event lowers foregroundCount.
				this.addDownloading(itemKey);
				
				downloaded = true;
			}
		}
		
		return downloaded;
	}
	
	/**
	 * The set is created on first use and is reset to null when emptied; adding a key twice has no
	 * further effect.
	 */
	private void addDownloading(String downloadKey)
	{
		if(this.downloadingSet == null)
		{
			this.downloadingSet = new ArraySet<>();
		}

		this.downloadingSet.add(downloadKey);
	}
	
	/**
	 * A null set or a null key both mean not downloading.
	 */
	boolean isDownloading(String downloadKey)
	{
		if(this.downloadingSet != null && downloadKey != null && this.downloadingSet.contains(downloadKey))
			return true;
		
		return false;
	}


	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * does the status and foreground bookkeeping, so nothing changes here directly.
	 */
	public void cancelDownload(String downloadKey)
	{
		if(this.cache != null && downloadKey != null && downloadKey.length() > 0)
		{
			CacheItem.Status status;
			
			status = this.cache.getStatus(downloadKey);
			if(status == CacheItem.Status.QUEUED 
			   || status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent;
				
				intent = new Intent("com.ralsator.sourateyasinraadalkurdi.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				
				intent.putExtra(EXTRA_FROM_URI, 				downloadKey);
				intent.putExtra(EXTRA_TIMESTAMP, 			System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, 	this.currentFile);
				this.startService(intent);
			}
		}
	}

	/**
	 * One builder is shared by the foreground notification and every progress update, so text or
	 * progress set on it stays until it is set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
																.setContentTitle(getString(R.string.status_downloading))
																.setCategory(NotificationCompat.CATEGORY_SERVICE)
																.setSmallIcon(android.R.drawable.stat_sys_download)
																.setTicker("")
																.setOnlyAlertOnce(true)
																.setOngoing(true)
																.setShowWhen(false);
		}
		
		return this.notificationBuilder;
	}
	
	/**
	 * Each call raises foregroundCount by one; the id matches the one used for progress updates,
	 * so both show as one notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		this.foregroundCount++;
		
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Example: a change at 5000 ms after a save started at 4000 ms gives true; a SAVED reply for a
	 * save started at 6000 ms sets lastSaveTime to 6000, giving false until the next change.
	 */
	private boolean hasChanges()
	{
		return this.lastChangeTime > this.lastSaveTime;
	}
	
	/**
	 * Saves to currentFile; with no file selected, startSaver ignores the empty name.
	 */
	private void saveIfChanged()
	{
		if(this.hasChanges())
		{
			this.startSaver(this.currentFile, this.cache);
		}
	}

	/**
	 * The broadcast helpers below send with CATEGORY_DEFAULT through the local manager, so only
	 * receivers in this process that include that category get them.
	 */
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, 	fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, 	toPath);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, 	fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, 	toPath);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, 	fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, 	toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both after a delete here and from removeListener; the path is put under the to-path
	 * extra.
	 */
	void broadcastDeleted(String fromUri, String path)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, 	fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, 	path);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reports a cancelled load or save by file name, not by item key.
	 */
	void broadcastCancelled(String fileName)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent only when the saver's reply matches savingFile.
	 */
	void broadcastSaved(String fileName)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent after an ordinary load of the current file and after a merge.
	 */
	void broadcastLoaded(String fileName)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no item key or message, so receivers cannot tell which load, save or download
	 * failed.
	 */
	void broadcastError()
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		this.broadcastManager.sendBroadcast(intent);
	}
	
	// The downloader's message is passed on in the error message extra
	void broadcastErrorMessage(String message)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Unlike the one-argument form, this also puts the key in the from-URI extra.
	 */
	void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Channel id used both when the channel is created and when the notification builder is made.
	 */
	final static private String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Actions recognised by onStartCommand; a start intent with any other action does nothing.
	 */
	final static private String ACTION_SET_ITEM 	= "com.ralsator.sourateyasinraadalkurdi.AudioCache.action.SET_ITEM";
	final static private String ACTION_DOWNLOAD 	= "com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DOWNLOAD";
	final static private String ACTION_DELETE 		= "com.ralsator.sourateyasinraadalkurdi.AudioCache.action.DELETE";
	final static private String ACTION_SAVE_CACHE 	= "com.ralsator.sourateyasinraadalkurdi.AudioCache.action.SAVE_CACHE";
	final static private String ACTION_LOAD_CACHE 	= "com.ralsator.sourateyasinraadalkurdi.AudioCache.action.LOAD_CACHE";
	final static private String ACTION_START 		= "com.ralsator.sourateyasinraadalkurdi.AudioCache.action.START";

	final static public  String EXTRA_FROM_URI 					= "com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI";
	final static public  String EXTRA_TO_PATH 					= "com.ralsator.sourateyasinraadalkurdi.extra.TO_PATH";
	final static public  String EXTRA_ONLY_IF_CHANGED 			= "com.ralsator.sourateyasinraadalkurdi.extra.ONLY_IF_CHANGED";
	final static public  String EXTRA_FILENAME 					= "com.ralsator.sourateyasinraadalkurdi.extra.FILENAME";
	final static public  String EXTRA_MERGE_AND_DELETE 			= "com.ralsator.sourateyasinraadalkurdi.extra.MERGE_AND_DELETE";
	final static private String EXTRA_ERROR_MESSAGE 			= "com.ralsator.sourateyasinraadalkurdi.extra.ERROR_MESSAGE";
	final static private String EXTRA_OVERWRITE 				= "com.ralsator.sourateyasinraadalkurdi.extra.OVERWRITE";
	final static private String EXTRA_AUTOPLAY 					= "com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY";
	final static private String EXTRA_AUTOPLAY_INTENT 			= "com.ralsator.sourateyasinraadalkurdi.extra.AUTOPLAY_INTENT";
	final static private String EXTRA_STATUS 					= "com.ralsator.sourateyasinraadalkurdi.extra.STATUS";
	final static private String EXTRA_PATH 						= "com.ralsator.sourateyasinraadalkurdi.extra.PATH";
	final static private String EXTRA_FILE 						= "com.ralsator.sourateyasinraadalkurdi.extra.FILE";
	final static private String EXTRA_KEY 						= "com.ralsator.sourateyasinraadalkurdi.extra.KEY";
	final static private String EXTRA_AUDIO_CACHE_FILENAME 		= "com.ralsator.sourateyasinraadalkurdi.extra.AUDIO_CACHE_FILENAME";
	final static private String EXTRA_ACCEPT_HEADER 			= "com.ralsator.sourateyasinraadalkurdi.extra.ACCEPT_HEADER";
	final static private String EXTRA_TIMESTAMP 				= "com.ralsator.sourateyasinraadalkurdi.extra.TIMESTAMP";
	final static private String EXTRA_UNACCEPTABLE_MIME_TYPES 	= "com.ralsator.sourateyasinraadalkurdi.extra.UNACCEPTABLE_MIME_TYPES";
	final static private String EXTRA_PROGRESS_BYTES 			= "com.ralsator.sourateyasinraadalkurdi.extra.PROGRESS_BYTES";
	final static private String EXTRA_TOTAL_BYTES 				= "com.ralsator.sourateyasinraadalkurdi.extra.TOTAL_BYTES";
	
	/**
	 * Actions this service broadcasts to its clients, separate from the helper services' own
	 * action names.
	 */
	final static private String BROADCAST_DOWNLOADING 			= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DOWNLOADING";
	final static private String BROADCAST_DOWNLOADED			= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DOWNLOADED";
	final static private String BROADCAST_ERROR 				= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.ERROR";
	final static private String BROADCAST_CANCELLED 			= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.CANCELLED";
	final static private String BROADCAST_DELETED 				= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.DELETED";
	final static private String BROADCAST_ALREADY_IN_CACHE 		= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.ALREADY_IN_CACHE";
	final static private String BROADCAST_LOADED 				= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.LOADED";
	final static private String BROADCAST_SAVED					= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.SAVED";
	final static private String BROADCAST_STATUS_CHANGE 		= "com.ralsator.sourateyasinraadalkurdi.AudioCache.broadcast.STATUS_CHANGE";
	
	
	
	/**
	 * Shared by every instance in the process and created on the first registerMap; findMap
	 * returns null until then.
	 */
	static private Map<String, AudioCacheMap>			cacheMaps;
	android.support.v4.content.LocalBroadcastManager  	broadcastManager;
	private NotificationManager      					notificationManager;
	private NotificationCompat.Builder  				notificationBuilder;
	
	/**
	 * Number of downloads started here that have not yet ended; when it falls to zero, changes are
	 * saved and the service leaves the foreground.
	 */
	private int										   	foregroundCount;
	/**
	 * Keys of downloads being tracked; null rather than empty when none are tracked.
	 */
	private Set<String>								  	downloadingSet;
	
	/**
	 * Name of the selected cache file; empty means nothing is selected yet, which makes
	 * selectFileToPlay keep the current entries.
	 */
	private String										currentFile = "";
	/**
	 * Start time of the last save that completed; compared with lastChangeTime in hasChanges.
	 */
	private long										lastSaveTime;
	/** When the running save was started; a SAVED answer makes it lastSaveTime. */
	private long										saveStartTime;
	/**
	 * Time of the last status change or merge; a value later than lastSaveTime means there is
	 * something to save.
	 */
	private long 										lastChangeTime;
	
	/**
	 * Name of the save in progress; empty when none, and used to match saver replies and drop
	 * duplicate saves.
	 */
	private String										savingFile;
	/**
	 * Name of the load in progress; empty when none, and used to match loader replies and drop
	 * duplicate loads.
	 */
	private String										loadingFile;
	/**
	 * A file whose load waits for the current save to end; the saver receiver starts it and then
	 * clears this field.
	 */
	private String 										pendingFile = "";
	private AudioCacheLoaderReceiver					loaderReceiver;
	private FileDownloaderReceiver						downloaderReceiver;
	private AudioCacheSaverReceiver						saverReceiver;
	private AudioCacheUpdaterReceiver  					updaterReceiver;

	/**
	 * Optional extra listener that cacheStatusListener calls after broadcasting each status
	 * change.
	 */
	private StatusListener								statusListener;
	
	/**
	 * Given to every map this service uses: a successful removal is reported as DELETED, and a
	 * failed one as an error naming the path.
	 */
	private AudioCacheMap.RemoveListener				removeListener = new AudioCacheMap.RemoveListener()
																		{
																			/* (non-Javadoc)
																			 * AudioCacheMap.RemoveListener.onRemove
																			 * @see com.ralsator.sourateyasinraadalkurdi.AudioCacheMap.RemoveListener#onRemove(java.lang.String, java.lang.String, boolean)
																			 */
																			@Override
																			public void onRemove(String urlKey,
																								 String path,
																								 boolean updateStatus)
																			{
																				if(updateStatus)
																				{
																					broadcastDeleted(urlKey, path);
																				}
																				else
																				{
																					broadcastErrorMessage(urlKey,
																										  getString(R.string.unable_to_delete_file, path));
																				}
																			}
																		};
	/**
	 * Initial map; onCreate replaces it only when it is null or the shared dummy map.
	 */
	private AudioCacheMap 								cache = new AudioCacheMap(defaultCapacity(), removeListener);
	
	/**
	 * Attached to every map this service makes current, so any status change marks the cache as
	 * unsaved, is broadcast and is then passed to statusListener.
	 */
	private StatusListener								cacheStatusListener = new StatusListener()
																			{
																				/* (non-Javadoc)
																				 * StatusListener.onStatus
																				 * @see com.ralsator.sourateyasinraadalkurdi.CacheService.StatusListener#onStatus(java.lang.String, com.ralsator.sourateyasinraadalkurdi.CacheItem.Status)
																				 */
																				@Override
																				public void onStatus(String key, CacheItem.Status status)
																				{
																					lastChangeTime = System.currentTimeMillis();
																					broadcastStatus(key, status);
																					
																					if(statusListener != null)
																						statusListener.onStatus(key, status);
																				}
																			};

	/**
	 * The status goes out as its enum constant name in the status extra, and the item key in the
	 * file extra.
	 */
	private void broadcastStatus(String key, CacheItem.Status status)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}
	
}
