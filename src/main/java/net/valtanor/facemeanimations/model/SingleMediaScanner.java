/*
 * Serializes media-scanner requests so files are scanned one at a time, and each caller gets the
 * file's video thumbnail back on the main thread. scanFile queues a request, and scanNext starts
 * it once the connection is up and idle. onScanCompleted pops the head of the queue and loads the
 * thumbnail; then, on the main looper, it clears the busy flag, calls the listener, and either
 * starts the next file or finishes a deferred disconnect. connect and disconnect are reference
 * counted, so several users share one connection.
 */
package net.valtanor.facemeanimations.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenberel.utils.Log;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.valtanor.facemeanimations.MApplication;

public enum SingleMediaScanner {
	INSTANCE;
	
	private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	
	private MediaScannerConnection mediaScanner;
	private boolean scannerReady = false;
	private boolean scannerBusy = false;
	private boolean shutdownAfterUse = false;
	/**
	 * Number of outstanding connect calls; the connection opens when this goes from 0 to 1 and
	 * closes when it goes from 1 to 0.
	 */
	private int requestCount = 0;
	
	// filled on the main thread, emptied on the scanner's
	private Queue<QueuedFile> queue = new ConcurrentLinkedQueue<QueuedFile>();
	
	public interface OnScannedListener {
		void onFileScanned(File file, int thumbKind, Bitmap thumb);
	}
	
	private static class QueuedFile {
		public QueuedFile(File file, int thumbKind,
				OnScannedListener listener) {
			this.file = file;
			this.thumbKind = thumbKind;
			this.listener = listener;
		}
		private final File file;
		private final int thumbKind;
		private final OnScannedListener listener;
	}
	
	private SingleMediaScanner() {
		mediaScanner = new MediaScannerConnection(MApplication.getContext(),
				new MediaScannerConnection.MediaScannerConnectionClient() {
			public void onScanCompleted(String path, Uri uri) {
				// The head is removed only here, not in scanNext, and scannerBusy keeps one scan
				// in flight, so the polled entry is the file this callback reports.
				final QueuedFile nextFile = queue.poll();
				// a file the scanner could not index gets a null uri and no thumbnail
				long mediaId = uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
				BitmapFactory.Options options = new BitmapFactory.Options();
	            final Bitmap thumb = uri == null ? null : MediaStore.Video.Thumbnails.getThumbnail(
	            		MApplication.getContext().getContentResolver(),
	            		mediaId, nextFile.thumbKind, options);
	            // The flag changes and the listener run on the main thread, the same thread that
	            // calls scanFile, connect and disconnect.
	            mainLoopHandler.post(new Runnable() {
		            public void run() {
		    			SingleMediaScanner.this.scannerBusy = false;
		            	nextFile.listener.onFileScanned(nextFile.file, nextFile.thumbKind, thumb);
		    			if (shutdownAfterUse) {
		    				scannerReady = false;
		    				mediaScanner.disconnect();
		    			} else {
		    				scanNext();
		    			}
		            }
	            });
			}
			public void onMediaScannerConnected() {
				scannerReady = true;
				scanNext();
			}
		});
	}
	
	public static SingleMediaScanner getInstace() {
		return INSTANCE;
	}
	
	private void scanNext() {
		if (scannerReady && !scannerBusy) {
			// Peek rather than poll: the entry stays queued until its scan completes.
			QueuedFile nextFile = queue.peek();
			if (nextFile != null) {
				scannerBusy = true;
				mediaScanner.scanFile(nextFile.file.getAbsolutePath(), null);
			}
		}
	}
	
	public void scanFile(File file, int thumbKind, OnScannedListener listener) {
		QueuedFile queuedFile = new QueuedFile(file, thumbKind, listener);
		queue.add(queuedFile);
		scanNext();
	}
	
	public void connect() {
		requestCount++;
		if (requestCount == 1) {
			// A shutdown still waiting on a scan is called off, so it can't cut the new use short.
			shutdownAfterUse = false;
			Log.d("Starting media scanner");
			mediaScanner.connect();
		}
	}
	
	public void disconnect() {
		requestCount--;
		if (requestCount == 0) {
			Log.d("Stoping media scanner");
			if (scannerBusy) {
				// A scan in flight will still call back, so the disconnect is left to
				// onScanCompleted; any other queued files wait for the next connect.
				shutdownAfterUse = true;
			} else {
				scannerReady = false;
				mediaScanner.disconnect();
			}
		}
	}
}
