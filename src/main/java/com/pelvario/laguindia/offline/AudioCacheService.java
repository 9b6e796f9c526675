/*
 * Runs a bound and started Android service that holds a per-URI audio cache map and answers every
 * AudioCacheStore call by delegating to it. It drives three helper services through intents:
 * FileDownloader fetches audio files, and AudioCacheSaver and AudioCacheLoader write the map to a
 * named file or read it back. Their results come back as broadcasts to three inner receivers
 * registered in onCreate. Those receivers update item statuses and send this service's own
 * broadcasts. Every status change in the map becomes a STATUS_CHANGE broadcast and a call to the
 * optional external listener. Save and load replies are matched by filename, and switchCache
 * chains a save and then a load through pendingLoad.
 */
package com.pelvario.laguindia.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.pelvario.laguindia.offline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Each store method forwards to the current map and guards against a null map, which is the state
 * after onDestroy; queries then return neutral defaults (empty item, empty path, false,
 * CacheStatus.NONE) and setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * The live map. A completed load replaces it as a whole object (see the LOADED receiver), and
     * onDestroy sets it to null, so every access outside the receivers checks it first.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    /**
     * Name of the file whose contents are the current map, set only when a load succeeds. An empty
     * value means nothing has been loaded, so switchCache loads at once instead of saving first;
     * onDestroy saves back to this name.
     */
    private String loadedFile = "";

    /**
     * Filename that switchCache wants loaded once the save of loadedFile reports back as saved,
     * cancelled or failed; an empty string means nothing is waiting.
     */
    private String pendingLoad = "";
    /**
     * Name of the load or save request in flight. Replies carrying any other filename are ignored,
     * and a repeat request for the same name is dropped until the reply resets the field to "".
     */
    private String loadingFile;
    private String savingFile;

    /**
     * Set and cleared in step with loadingFile and savingFile.
     */
    private boolean loading;
    private boolean saving;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private final Handler handler = new Handler();
	
	/**
	 * External observer set through setListener; it is called after the STATUS_CHANGE broadcast
	 * for each status change in the map.
	 */
	private AudioCacheListener listener;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	@Override
    public void onCreate() {

        // Creates a fresh map if the field is null or holds the shared EMPTY instance, so the
        // listener below is never attached to that shared sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
		}

        // Bridges map status changes to both the broadcast and the external listener. The LOADED
        // receiver attaches the same bridge again because a loaded map is a new object.
        cache.setListener(new AudioCacheListener() {
                
                @Override
                public final void onStatusChanged(String uri, CacheStatus status) {
                    broadcastStatus(uri, status);
                    if (listener != null) {
                        listener.onStatusChanged(uri, status);
                    }
                }
            });
		
		// Each receiver is created and registered only when its field is null, so a second
		// onCreate on the same instance does not register it twice.
		if (downloaderReceiver == null) {
			
			final IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.pelvario.laguindia.offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.pelvario.laguindia.offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.pelvario.laguindia.offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			
			final IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.pelvario.laguindia.offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.pelvario.laguindia.offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter);
                
                // Resets the in-flight save marker so that a leftover name cannot make the first
                // saveCache call look like a duplicate.
                saving = false;
                savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			
			final IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.pelvario.laguindia.offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.pelvario.laguindia.offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter);
                
                loading = false;
                loadingFile = "";
			}
		}
		
	}

    @Override
    public void onDestroy() {

        // Receivers are unregistered and the in-flight markers cleared before saving. That way
        // saveCache does not skip loadedFile as already being saved, and no reply can reach a
        // receiver after the map below is nulled.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            
            loading = false;
            loadingFile = "";
        }

        // Must run before the map is nulled, because saveCache returns early when the map is null.
        // It also does nothing when loadedFile is empty.
        saveCache(this.loadedFile);
        
        if (cache != null) {
            // Detaches the bridge so later status changes in this map no longer call back into
            // this service.
            cache.setListener(null);
        }
        
        cache = null;
    }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		final String action = intent.getAction();
		
		// START and SET_ITEM are accepted but perform no work; unknown actions are ignored as
		// well.
		if (action.equals("com.pelvario.laguindia.offline.AudioCache.action.START")) {

        } else if (action.equals("com.pelvario.laguindia.offline.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below uses the same default.
            String fullFilename = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FILENAME");
            if (fullFilename == null || fullFilename.length() == 0) {
                fullFilename = "com.pelvario.laguindia.offline_cache.dat";
            }

            saveCache(fullFilename);

        } else if (action.equals("com.pelvario.laguindia.offline.AudioCache.action.LOAD_CACHE")) {

            String fullFilename = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FILENAME");
            if (fullFilename == null || fullFilename.length() == 0) {
                fullFilename = "com.pelvario.laguindia.offline_cache.dat";
            }

            loadCache(fullFilename);

        } else if (action.equals("com.pelvario.laguindia.offline.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.pelvario.laguindia.offline.AudioCache.action.DOWNLOAD")) {
			
			final String fromUri = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            final boolean overwrite = intent.getBooleanExtra("com.pelvario.laguindia.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", false);

            download(fromUri, overwrite, autoplay);

        } else if (action.equals("com.pelvario.laguindia.offline.AudioCache.action.DELETE")) {
			
			final String fromUri = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FROM_URI");
            
            deleteCachedFile(fromUri);
		}
		
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public final CacheItem getCacheItem(String uri) {
		return (cache != null ? cache.getCacheItem(uri) : CacheItem.empty());
	}

	@Override
	public final String getCacheDirPath() {
		return (cache != null ? cache.getCacheDirPath() : "");
	}

    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
            cache.setProgress(uri, progress);
        }
	}

	@Override
	public final void setProgressAndStatus(String uri, int progress, CacheStatus status) {
		if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
	}

	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (cache != null) {
            cache.setStatus(uri, status);
        }
	}

	@Override
	public final void setFilePath(String uri, String path) {
		if (cache != null) {
            cache.setFilePath(uri, path);
        }
	}

    @Override
    public final void setCompleted(String uri, boolean completed) {
        if (cache != null) {
            cache.setCompleted(uri, completed);
        }
    }

	@Override
	public final boolean contains(String uri) {
		return (cache != null ? cache.contains(uri) : false);
	}

	@Override
	public final boolean isCached(String uri) {
		return (cache != null ? cache.isCached(uri) : false);
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		return (cache != null ? cache.getStatus(uri) : CacheStatus.NONE);
	}

	@Override
	public final String getFilePath(String uri) {
		return (cache != null ? cache.getFilePath(uri) : "");
	}

    @Override
    public final String getAlternatePath(String uri) {
        return (cache != null ? cache.getAlternatePath(uri) : "");
    }

	@Override
	public final String createTempPath(String uri) {
		return (cache != null ? cache.createTempPath(uri) : "");
	}

    /**
     * Sends the status as its enum name, so a receiver can turn it back with CacheStatus.valueOf.
     */
    final void broadcastStatus(String file, CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvario.laguindia.offline.extra.STATUS", status.name());
        intent.putExtra("com.pelvario.laguindia.offline.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * The FILE extra is left empty because this error is not tied to one file.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvario.laguindia.offline.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvario.laguindia.offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Does nothing for a null or empty name, a null map, or a save of the same name still in
     * flight. The map itself goes in the intent as a parcelable extra, so it must be an
     * AudioCacheMap. savingFile is set before startService so that the saver's reply can be
     * matched.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {

            if (cache == null) {
                return;
            }

            if (filename.equals(savingFile)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class); 
            intent.putExtra("com.pelvario.laguindia.offline.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.pelvario.laguindia.offline.extra.FILENAME", filename);

            saving = true;
            savingFile = filename;

            startService(intent);
        }

    }

    /**
     * Follows the same guards as saveCache, but the request carries only the filename; the loaded
     * map arrives later in the LOADED broadcast. A name that matches pendingLoad is cleared so
     * that the saver receivers do not start it a second time.
     */
    final void loadCache(String filename) {

        if (filename != null && filename.length() > 0) {

            if (cache == null) {
                return;
            }

            if (filename.equals(loadingFile)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelvario.laguindia.offline.extra.FILENAME", filename);

            loading = true;
            loadingFile = filename;

            startService(intent);

            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    // Saves the current cache first when another one is loaded in its place.
    public final void switchCache(String filename) {

        // filename must be non-null. For example, with loadedFile "a.dat", switchCache("b.dat")
        // sets pendingLoad to "b.dat" and saves "a.dat"; the saver's reply then calls
        // loadCache("b.dat"). Asking for the loaded file again cancels any pending load instead.
        if (filename.length() > 0) {

            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(filename);
                return;
            }
            if (!filename.equals(loadedFile)) {
                pendingLoad = filename;
                saveCache(loadedFile);
            } else {
                pendingLoad = "";
            }
        }
    }

	/**
	 * Returns false for a null map, an empty URI or unavailable storage. It returns true either
	 * when the item is already cached with its file on disk, in which case it marks it READY and
	 * broadcasts ALREADY_IN_CACHE without downloading, or when a download has been started. With
	 * overwrite false, a cached entry whose file is missing falls through to a fresh download.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {

		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		
		if (!overwrite && cache.isCached(uri)) {
			final String destPath = cache.getFilePath(uri);
			if (new File(destPath).exists()) {
				
				cache.setStatus(uri, CacheStatus.READY);

                final Intent broadcast = new Intent();
                broadcast.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", uri);
                broadcast.putExtra("com.pelvario.laguindia.offline.extra.TO_PATH", destPath);
                broadcast.putExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);

				return true;
			}
		}
		
		if (!CachePolicy.isStorageAvailable()) {
			return false;
		}
		
		// QUEUED is set first; through the bridge this already emits a STATUS_CHANGE broadcast.
		// The directory is created so the target path can be written, and the new temp path is
		// stored as the item's file path, then read back from the map for TO_PATH.
		cache.setStatus(uri, CacheStatus.QUEUED);

        new File(cache.getCacheDirPath()).mkdirs();
		final String destPath = cache.createTempPath(uri);
		cache.setFilePath(uri, destPath);
		
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", uri);
		intent.putExtra("com.pelvario.laguindia.offline.extra.TO_PATH", cache.getFilePath(uri));
		intent.putExtra("com.pelvario.laguindia.offline.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.pelvario.laguindia.offline.extra.OVERWRITE", false);
		
		final ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra("com.pelvario.laguindia.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		
		startService(intent);
		
		return true;
	}

	/**
	 * Acts only when the item is DOWNLOADING, by sending a CANCEL intent to FileDownloader; any
	 * other status, QUEUED included, returns with no change. The downloader's CANCELLED broadcast
	 * then sets the item's status through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri) {

		if (cache == null || uri == null || uri.length() <= 0) {
			return;
		}
		
		final CacheStatus status = cache.getStatus(uri);
		if (status == CacheStatus.QUEUED) {
			return;
		}
		if (status == CacheStatus.DOWNLOADING) {
			
			final Intent intent = new Intent("com.pelvario.laguindia.offline.FileDownloader.action.CANCEL", null, 
                getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", uri);
			startService(intent);
		}
	}

	/**
	 * Returns false for a null map, an empty URI, unavailable storage or an item that is not
	 * cached; otherwise it returns true. Deletion runs asynchronously, so a later failure is
	 * reported only by an ERROR broadcast, not by the return value.
	 */
	public final boolean deleteCachedFile(String uri) {

		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		if (!CachePolicy.isStorageAvailable()) {
			return false;
		}

		if (!cache.isCached(uri)) {
			return false;
		}
        
		final String filePath = cache.getFilePath(uri);
        // An empty path counts as success and leaves the item's status unchanged.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if (new File(filePath).exists()) {
            new AudioCacheDeleteTask(new AudioCacheDeleteTask.DeleteCallback() {
                    
                    @Override
                    public final void onResult(boolean result) {
                        // On success the item is marked not completed and READY, which makes
                        // isCached-driven code treat it as needing a new download. A DELETED
                        // broadcast then carries both the URI and the removed path.
                        if (result) {
                            
                            // The service may be destroyed, and its cache gone, by now.
                            if (cache != null) {
                                cache.setCompleted(uri, false);
                                cache.setStatus(uri, CacheStatus.READY);
                            }
                            
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.DELETED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", uri);
                            broadcast.putExtra("com.pelvario.laguindia.offline.extra.TO_PATH", filePath);
                            
                            sendBroadcast(broadcast);
                            
                        } else {
                            
                            // Builds the message from a string resource formatted with the path
                            // that could not be deleted.
                            final String message = getString(R.string.unable_to_delete_file, filePath);
                            
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.pelvario.laguindia.offline.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.pelvario.laguindia.offline.extra.FILE", uri);
                            
                            sendBroadcast(broadcast);
                            
                        }
                    }
                    
                }).execute(filePath);
        } else {
            // A file already gone from disk is handled synchronously: the entry gets the same
            // reset as a successful delete, but no DELETED broadcast is sent.
            cache.setCompleted(uri, false);
            cache.setStatus(uri, CacheStatus.READY);
        }
        
        return true;

	}
	
	/**
	 * Maps downloader broadcasts onto item statuses and sends this service's own broadcasts. Only
	 * URIs already in the map are touched, so downloads the map has no entry for are ignored. It
	 * reads the map without a null check; onDestroy unregisters this receiver before nulling the
	 * map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		public FileDownloaderReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			if ("com.pelvario.laguindia.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String fromUri = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.pelvario.laguindia.offline.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.pelvario.laguindia.offline.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    }
                }
			}
			
			if ("com.pelvario.laguindia.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				final String fromUri = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						
						final String toPath = intent.getStringExtra("com.pelvario.laguindia.offline.extra.TO_PATH");
                        
                        // completed is set before the status, so an observer reacting to the
                        // DOWNLOADED status change already sees the item as completed.
                        cache.setCompleted(fromUri, true);
						cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
						
						final boolean autoplay = intent.getBooleanExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", false);
                        
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pelvario.laguindia.offline.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.pelvario.laguindia.offline.extra.TO_PATH", toPath);
                        broadcast.putExtra("com.pelvario.laguindia.offline.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);

					}
				}
			} else if ("com.pelvario.laguindia.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				final String fromUri = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						// A cancelled download only changes the status; no AudioCache broadcast is
						// sent for it here.
						cache.setStatus(fromUri, CacheStatus.CANCELLED);
					}
				}
			} else if ("com.pelvario.laguindia.offline.FileDownloader.broadcast.ERROR".equals(action)) {
				
				final String fromUri = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
                        
						cache.setStatus(fromUri, CacheStatus.ERROR);
						
						// The downloader's message is forwarded when present; otherwise the
						// generic error broadcast with an empty FILE extra is sent.
						final String message = intent.getStringExtra("com.pelvario.laguindia.offline.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.pelvario.laguindia.offline.extra.ERROR_MESSAGE", message);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
					}
				}
			}

		}
		
	}
	
	/**
	 * Each of SAVED, CANCELLED and ERROR clears the in-flight save, then starts any pending load.
	 * A switchCache therefore goes ahead even when the save did not complete. Replies for a name
	 * other than savingFile are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		public AudioCacheSaverReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			if ("com.pelvario.laguindia.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				final String filename = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
                    
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelvario.laguindia.offline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    
                    saving = false;
                    savingFile = "";

                    // loadCache already clears a matching pendingLoad, but it returns early when
                    // the map is null or that file is already loading. For example, with
                    // pendingLoad and loadingFile both "b.dat", only this line clears it.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
				}

			} else if ("com.pelvario.laguindia.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				
				final String filename = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
                    
                    broadcastCancelled(filename);
                    
                    saving = false;
                    savingFile = "";
                    
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
				}
			} else if ("com.pelvario.laguindia.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				final String filename = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
                    
                    broadcastError();
					
                    saving = false;
                    savingFile = "";
                    
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
				}
			}
		}
		

	}
	
	/**
	 * LOADED replaces the whole map with the parcelled one and records loadedFile. CANCELLED and
	 * ERROR only clear the in-flight load, keeping the current map and loadedFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		public AudioCacheLoaderReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			if ("com.pelvario.laguindia.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				final String filename = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
                    
                    loadedFile = filename;
                    // The cast expects the LOADED broadcast to carry an AudioCacheMap under the
                    // AUDIO_CACHE extra.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.pelvario.laguindia.offline.extra.AUDIO_CACHE");

                    if (filename.equals(pendingLoad)) {
                        pendingLoad = "";
                    }

                    // The new map carries no listener of its own, so the status bridge must be
                    // attached again or changes would stop reaching the broadcasts and the
                    // external listener.
                    cache.setListener(new AudioCacheListener() {
                            
                            @Override
                            public final void onStatusChanged(String uri, CacheStatus status) {
                                broadcastStatus(uri, status);
                                if (listener != null) {
                                    listener.onStatusChanged(uri, status);
                                }
                            }
                        });
                    
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvario.laguindia.offline.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelvario.laguindia.offline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    // Cleared only after the LOADED broadcast has been sent; from then on, a later
                    // request for the same file is no longer dropped as a duplicate.
                    loading = false;
                    loadingFile = "";
                }

			} else if ("com.pelvario.laguindia.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				
				final String filename = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
                    
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.pelvario.laguindia.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
				final String filename = intent.getStringExtra("com.pelvario.laguindia.offline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
                    
                    // Reports a generic error with an empty FILE extra, so receivers cannot tell
                    // which load failed from this broadcast alone.
                    broadcastError();
					
                    loading = false;
                    loadingFile = "";
                }
			}
		}
	}
}
