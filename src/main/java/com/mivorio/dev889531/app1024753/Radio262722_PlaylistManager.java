/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * as an in-process broadcast. Callers send an action intent, and onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to a PlaylistExpander fed from string-array resources, and SAVE to
 * savePlaylist. Results pass between steps through the static sharedPlaylist: a load or an expand
 * stores its playlist there, a later EXPAND uses it as a template, and SAVE writes it out, so
 * EXPAND and SAVE need an earlier load or setSharedPlaylist. setStatus mirrors progress into
 * SharedPreferences so that the static is* helpers can answer from other components. CANCEL takes
 * effect in onStartCommand, ahead of the work queue.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262722_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance: it holds the last loaded or expanded
	 * playlist for later EXPAND and SAVE requests and for getSharedPlaylist callers.
	 */
	private static Playlist sharedPlaylist;
	
    public static final String ACTION_PREFIX = "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.";
    																						
    public static final String BROADCAST_PLAYLIST_LOADED = // sent when a playlist is loaded from a file
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = // sent when a playlist couldn't be loaded from a file
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = // sent when a playlist has been expanded
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
    public static final String BROADCAST_PLAYLIST_SAVED = // sent when a playlist has been saved
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = // sent after playlist errors, including cancellations
    		ACTION_PREFIX + "broadcast.ERROR";

    
    private static final String ACTION_LOAD = // loads the playlist file
    		ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = // populates playlist with data from its resources
    		ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = // saves the playlist to a file
    		ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = // cancels loading or expanding
    		ACTION_PREFIX + "action.CANCEL";
    
    
    public static final String EXTRA_PREFIX = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    
    private static final String PREFS_NAME = "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    

    /**
     * Holds the current loader or saver, so that onStartCommand and onDestroy can flag it as
     * cancelled from the main thread while onHandleIntent works on the worker thread. That
     * cross-thread access is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it affects every later LOAD or EXPAND
     * handled by this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus. Broadcasts read it and onDestroy
     * checks it, so neither has to read the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is never rejected as STALE.
     */
    static Intent newLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio262722_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    
	public Radio262722_PlaylistManager() {
		super("Radio262722_PlaylistManager");
	}

    
    /**
     * Returns null when the file is stale, missing or unreadable, or when loading failed or was
     * cancelled. For all but a cancel, status says which.
     */
    private Playlist loadPlaylist(String jsonFilename, long maxAgeMilliSeconds) {
    	Playlist result = null;
    	Playlist.PlaylistLoader playlistIo = new Playlist.PlaylistLoader();
    	
    	if (playlistIo == null) 
    		return null;
    	
    	this.playlistIo = playlistIo; // so onDestroy() stops loading
    	try {
    		long startTime = System.currentTimeMillis();

    		playlistIo.load(this, jsonFilename);

    		if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
    			// The age is measured from the moment loading began. Example: with maxAge
    			// 86,400,000 (one day) and lastModified 90,000,000 ms before startTime, the age
    			// exceeds the limit and the result is STALE. A negative age, meaning a file
    			// modified after the start, also counts as stale.
    			long playlistAge = startTime - playlistIo.lastModified;
    			if (maxAgeMilliSeconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSeconds)) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			
    			result = playlistIo.toPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			
        		// AudioService gets the playlist before this method returns, which is before the
        		// caller stores it in sharedPlaylist and broadcasts it.
        		AudioService.onPlaylistLoaded(result); 
        	}
        	else if (playlistIo.hasFailed()) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND); // not necessarily an error
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	return result;
    }
    

    /**
     * Reads the status that setStatus stored and returns UNKNOWN if none is stored. Enum.valueOf
     * throws IllegalArgumentException when the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    	
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
            	String statusAsString = prefs.getString(PREF_STATUS, status.name());
            	status = PlaylistStatus.valueOf(statusAsString);
            }
        }
        
        return status;
    }
    
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX; 
    }
    
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, so callers that wait for a load also wait while an
		// expansion runs.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expansion can end with a save
		// (EXTRA_SAVE_AFTER_EXPANDING).
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	@Override public void onDestroy() {
		// While the status is SAVING, playlistIo is the saver created in savePlaylist, so it is
		// not marked cancelled. Only a pending or running load is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning()))
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * IntentService queues intents for one worker thread, and this method runs on the main thread.
	 * Handling CANCEL here lets it reach a loader or expander that is already working instead of
	 * waiting behind it. The intent is still passed to super, and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();    
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
				if (playlistIo != null) 
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) 
					expander.cancel();
				stopSelf();
	        }
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}

	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				// Written before any validation so that readers of isLoading see LOADING at once
				// and any stale error status is replaced.
				setStatus(PlaylistStatus.LOADING); // clear any previous error

	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The one-day default applies only when the extra is absent.
	        	// newLoadIntent always passes 0.
	        	long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        	if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	        		return;
	        	}

        		playlist = loadPlaylist(filename, maxAgeMilliSeconds);
        		
        		// A cancel can show up in three places: the flag set by CANCEL, a loader whose
        		// state was set to CANCELLED, or an expander from an earlier request. Any of them
        		// turns the result into CANCELLED_LOADING, even when a playlist was loaded.
        		if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) { 
        	        if (playlist != null) {
    					if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
    					}
        	        }
        	        else {
						Intent failedIntent = new Intent();
						failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING), so receivers learn why no playlist came back.
						failedIntent.putExtra(EXTRA_STATUS, status.name());
						failedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(failedIntent);
        	        }
        		}
        		else {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); // clear any previous error
	        	
	        	playlist = null;
	        	// The template is copied into a local once, so the whole request uses one playlist
	        	// even if another component calls setSharedPlaylist while it runs.
	        	Playlist template = sharedPlaylist;
	        	if (template == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = template.id;
	        	// A missing resource id defaults to 0. Resources.getStringArray throws
	        	// NotFoundException for 0, so all four array extras must be supplied.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// An empty filename turns off saving. A null filename passes this test, but
	        	// savePlaylist then rejects it with ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	        	
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, template.id);
	        		return;
	        	}
	        	else if (template != null) {
	        		Resources resources = getResources();
	        		if (resources != null) {
		        		// Assigned to the field so that a CANCEL arriving on the main thread can
		        		// call expander.cancel() during expand().
		        		expander = new Playlist.PlaylistExpander(template.id, template.title);
		        		if (expander != null) {
		        			String[] files = resources.getStringArray(filesResId);
		        			String[] titles = resources.getStringArray(titlesResId);
		        			String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander takes only the id and title in its constructor, so the
							// other template properties are copied over before expanding.
							expander.description = template.description; 
		        			expander.author = template.author;
		        			expander.imageUrl = template.imageUrl;
		        			expander.flags = template.flags;
		        			expander.path = template.folder;
		        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		        		}
	        		}
	        	}
	        		
        		// Checked before the null test on the result, so a cancelled expansion reports
        		// CANCELLED_EXPANDING even if build() produced a playlist.
        		if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
        		}
        		
        		if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist, which also replaces
					// sharedPlaylist just below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
		        	
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
        	
	        }
	        else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING); // clear any previous error
	        	// Writes whatever sharedPlaylist holds at this moment. If it is null, savePlaylist
	        	// reports ERROR_SAVING.
	        	playlist = sharedPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// handled in onStartCommand()
	        }
		}
	}

	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING); // clear any previous error
    		// Replaces the loader field with a saver, which lets onDestroy recognise a save
    		// through the SAVING status and leave it running.
    		playlistIo = new Playlist.PlaylistLoader(playlist);
    		if (playlistIo == null)
    			return;
        	try {
        		playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when an argument is invalid or when save throws IOException. A successful save
		// returns earlier, so only failures get here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

    /**
     * commit() writes synchronously, so a readStatus call that happens after this returns sees the
     * new value, even from another component.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(PREF_STATUS, status.name());
	            editor.commit();
	        }
        }
    }


	/**
	 * The extras for filename and playlist id are added only when they are non-null, so receivers
	 * must allow for either to be missing. The status extra is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}


	static Playlist getSharedPlaylist() {
        return sharedPlaylist;
	}
	
    
}
