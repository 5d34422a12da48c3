/*
 * Downloads a URI to a file on the IntentService worker thread, one request at a time, and reports
 * each stage as a local broadcast that carries the request's own extras. Cancel requests are
 * sorted on the main thread in onStartCommand before they are queued: a match against the running
 * download sets the cancelled flags on the service and on its ProgressTracker, and any other
 * non-empty URI is stored in queuedCancels. onHandleIntent checks that map when the URI's own
 * request comes up. downloadFile holds a Wi-Fi lock while HttpDownloader transfers the data, and
 * ProgressTracker broadcasts progress and tells the transfer to stop once it is cancelled.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {
	public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev889531.app1024753.FileDownloader.action.CANCEL";
	public static final String INTENT_EXTRA_FROM_URI = "com.mivorio.dev889531.app1024753.extra.FROM_URI";
	public static final String INTENT_EXTRA_TIMESTAMP = "com.mivorio.dev889531.app1024753.extra.TIMESTAMP";
	public static final String INTENT_EXTRA_TO_PATH = "com.mivorio.dev889531.app1024753.extra.TO_PATH";
	public static final String INTENT_EXTRA_ACCEPT_HEADER = "com.mivorio.dev889531.app1024753.extra.ACCEPT_HEADER";
	public static final String INTENT_EXTRA_OVERWRITE = "com.mivorio.dev889531.app1024753.extra.OVERWRITE";
	public static final String INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev889531.app1024753.extra.UNACCEPTABLE_MIME_TYPES";
	
	public static final String INTENT_BROADCAST_DOWNLOADING = "com.mivorio.dev889531.app1024753.FileDownloader.broadcast.DOWNLOADING";
	public static final String INTENT_BROADCAST_DOWNLOADED = "com.mivorio.dev889531.app1024753.FileDownloader.broadcast.DOWNLOADED";
	public static final String INTENT_BROADCAST_CANCELLED = "com.mivorio.dev889531.app1024753.FileDownloader.broadcast.CANCELLED";
	public static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev889531.app1024753.FileDownloader.broadcast.ERROR";
	public static final String INTENT_BROADCAST_PROGRESS = "com.mivorio.dev889531.app1024753.FileDownloader.broadcast.PROGRESS";
	public static final String INTENT_EXTRA_PROGRESS_BYTES = "com.mivorio.dev889531.app1024753.extra.PROGRESS_BYTES";
	public static final String INTENT_EXTRA_TOTAL_BYTES = "com.mivorio.dev889531.app1024753.extra.TOTAL_BYTES";
	public static final String INTENT_EXTRA_ERROR_MESSAGE = "com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE";

	/**
	 * Set in onCreate and used by every broadcast helper, so no broadcast can be sent before
	 * onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced at the start of each transfer and read from the main thread by cancels and
	 * onDestroy; it stays null until the first transfer starts.
	 */
	volatile ProgressTracker progressTracker;
	/**
	 * URI and timestamp of the request being handled, published by the worker so that
	 * onStartCommand can match cancels against them; a timestamp of 0 means none was given.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * This is set from the main thread by a cancel or onDestroy and read by the worker after the
	 * download returns. Each download starts with it cleared.
	 */
	private volatile boolean cancelled;
	/**
	 * Cancels for downloads still waiting in the queue: the uri and the cancel's timestamp.
	 */
	private final Map<String, Long> queuedCancels = Collections.synchronizedMap(new HashMap<String, Long>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	cancelled = true;
    	if (progressTracker != null)
    		progressTracker.cancelled = true;
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (action != null && action.equals(INTENT_ACTION_CANCEL)) {
	        	final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
	        	// Defaults to 0 when the extra is absent, which turns off the age check on both
	        	// sides.
	        	final long timestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
	
	        	// A cancel request older than the current download does not apply to it
	        	final boolean validTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
	        	// A null URI cancels whatever is running. An empty URI cancels nothing. Any other
	        	// URI cancels the current download it matches, or else its download in the queue.
	        	if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp)) {
	        		// Example: with the running download stamped 150, a cancel stamped 200 lands
	        		// here, while one stamped 100 for the same URI falls through to the queued
	        		// branch.
	        		cancelled = true;
	        		if (progressTracker != null)
	        			progressTracker.cancelled = true;
	        	} else if (fromUri.length() > 0) {
	        		// Keeps one pending cancel per URI, and a later cancel replaces the earlier
	        		// one. A stale cancel stored here only applies to a request whose timestamp is
	        		// not newer than it.
	        		queuedCancels.put(fromUri, timestamp);
	        	}
	        }
		}
        // Cancel intents are also passed on and queued by the superclass, which is why
        // onHandleIntent drops them at once.
        return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (INTENT_ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel stops only the download it matched; the ones queued behind it still run.
        cancelled = false;
        // Published before any early return so that a cancel arriving from now on can match this
        // request.
        fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
        // A cancel that came while this download was queued applies if it is not older than it.
        final Long cancelledAt = queuedCancels.remove(fromUri);
        // Example: a cancel stored at 200 stops a request stamped 150 but not one stamped 300.
        // Either way the entry was removed just above, so a stored cancel is used up by the first
        // request for its URI.
        if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
        	broadcastCancelled(fromUri, intent);
        	return;
        }
        final String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(INTENT_EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Downloads overwrite an existing file unless the extra says otherwise.
        final boolean overwrite = intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
    		broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Returns null after downloadFile has itself broadcast an IOException as an error, or when
        // the arguments are null.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer returns, so a cancel flagged during it produces a cancelled
        // broadcast in place of downloaded, even when a file came back.
        if (cancelled) {
    		broadcastCancelled(fromUri, intent);
        	return;
        }
        if (file != null) {
        	final String fileUri = file.getAbsolutePath();
        	final Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(INTENT_BROADCAST_DOWNLOADED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	if (intent != null)
        		broadcastIntent.putExtras(intent.getExtras());
        	broadcastIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        	// Overrides the requested path with the resolved absolute path, which differs when a
        	// directory was passed.
        	broadcastIntent.putExtra(INTENT_EXTRA_TO_PATH, fileUri);
        	broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
	/**
	 * Resolves the target file, then either returns an existing file untouched or transfers the
	 * URI into it while holding a Wi-Fi lock. It returns the file, or null once an IOException has
	 * been broadcast as an error.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent base) {
		if (fromUri == null || toPath == null)
			return null;
        File file = new File(toPath);
        
        if (file.isDirectory()) {
	        // Example: toPath "/sdcard/dl" and a URL ending in "/a/report.pdf" give
	        // "/sdcard/dl/report.pdf".
	        final String fileName = URLUtil.guessFileName(fromUri, null, null);
	        if (fileName == null) 
	        	throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
	        file = new File(file, fileName);
        }
        
    	// Skips the network and the downloading broadcast; the caller still broadcasts downloaded
    	// for the existing file.
    	if (!overwrite && file.exists())
    		return file;

    	final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        
        try {
        	if (wl != null) {
        		// Without reference counting, the single release in finally frees the lock
        		// whatever happened before it.
        		wl.setReferenceCounted(false);
        		try {
        			wl.acquire();
        		} catch (final UnsupportedOperationException e) {
        			e.printStackTrace();
        		}
        	}
    
        	broadcastDownloading(fromUri, file, base);

        	// Each transfer gets its own tracker and its own copy of the request intent. The local
        	// copy keeps this transfer bound to its tracker even if the field is read or replaced
        	// from elsewhere.
        	progressTracker = new ProgressTracker(fromUri, new Intent(base));
        	final ProgressTracker tracker = progressTracker;
        	if (fromUri == null)
        		throw new IllegalArgumentException("spec cannot be null");
        	final HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
        	if (connection != null) {
        		// FileNotFoundException is an IOException, so it reaches the catch below and
        		// becomes an error broadcast with this message.
        		if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
        			throw new FileNotFoundException("Unacceptable content-type.");
        		HttpDownloader.download(connection, file, tracker);
        	}
        	
            return file;
        } catch (final IOException e) {
            e.printStackTrace();
    		broadcastError(fromUri, e.getMessage(), base);
        } finally {
        	// Runs on every exit, including exceptions that this method does not catch.
        	if (wl != null && wl.isHeld())
        		wl.release();
        }
        
        return null;
	}
	
	/**
	 * Each broadcast helper copies the request's extras first and then sets its own keys, so
	 * FROM_URI and the other keys set afterwards replace any request values under the same key.
	 */
	private void broadcastDownloading(final String fromUri, final File file, final Intent base) {
	    final Intent intent = new Intent();
	    intent.setAction(INTENT_BROADCAST_DOWNLOADING);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (base != null)
	    	intent.putExtras(base.getExtras());
	    intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
	    intent.putExtra(INTENT_EXTRA_TO_PATH, file.getAbsolutePath());
	    broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastProgress(final String fromUri, long totalBytes, long progressBytes, final Intent base) {
	    final Intent intent = new Intent();
	    intent.setAction(INTENT_BROADCAST_PROGRESS);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (base != null)
	    	intent.putExtras(base.getExtras());
	    intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
    	intent.putExtra(INTENT_EXTRA_PROGRESS_BYTES, progressBytes);
    	intent.putExtra(INTENT_EXTRA_TOTAL_BYTES, totalBytes);
    	broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastCancelled(final String fromUri, final Intent base) {
	    final Intent intent = new Intent();
	    intent.setAction(INTENT_BROADCAST_CANCELLED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (base != null)
	    	intent.putExtras(base.getExtras());
	    intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
	    
	    broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String fromUri, final String errorMessage, final Intent base) {
	    final Intent intent = new Intent();
	    intent.setAction(INTENT_BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (base != null)
	    	intent.putExtras(base.getExtras());
	    intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
	    intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);

	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Progress callback for one transfer. Its cancelled flag is set from the main thread and read
	 * on the worker.
	 */
	private final class ProgressTracker implements HttpDownloader.ProgressCallback {
		private String fromUri;
		private Intent intent;
		private long totalBytes;
		volatile boolean cancelled;
		
		ProgressTracker(String fromUri, Intent base) {
			this.fromUri = fromUri;
			this.intent = base;
		}
		
		@Override
		public final int getUpdateThreshold() {
			// Reports at every 5% of the total or every 2 MiB, whichever is larger. Example: a 100
			// MiB total gives 5 MiB, a 10 MiB total gives 2 MiB, and with the total still unset it
			// is also 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		// Returns true when the download should stop
		@Override
		public final boolean onProgress(long progressBytes) {
			// A transfer that is already cancelled stops without sending another progress
			// broadcast.
			if (cancelled)
				return true;
			
			broadcastProgress(fromUri, totalBytes, progressBytes, intent);
			
			// Read again after broadcasting, so a cancel that arrives meanwhile stops the transfer
			// at this step.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
