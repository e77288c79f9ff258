/*
 * Wraps a video file on disk as a list item whose title is the file name and whose thumbnail is
 * produced asynchronously after construction. On older platforms the thumbnail comes through
 * SingleMediaScanner, otherwise from a background AsyncTask. Either way the bitmap is stored in
 * icon and every registered observer is told through previewUpdated on the main thread. Until that
 * happens getThumb returns null, so observers should be added right after construction.
 */
package net.valtanor.facemeanimations.model;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import net.valtanor.facemeanimations.MApplication;

public class RenderedVideo implements ListItem {
	private File file;
	private long mediaId;
	private String name;
	private Bitmap icon;
	/**
	 * Both thumbnail paths walk this list when the bitmap arrives, so only observers added before
	 * then are told.
	 */
	private List<ListItemObserver> observers = new LinkedList<ListItemObserver>();

	@TargetApi(Build.VERSION_CODES.FROYO)
	public RenderedVideo(final File file, final int thumbKind) {
		this.file = file;
		this.name = file.getName();
		// On this path the thumbnail arrives only once SingleMediaScanner is connected; until then
		// the file waits in its queue.
		if (MApplication.isOldApi()) {
			SingleMediaScanner scanner = SingleMediaScanner.getInstace();
			scanner.scanFile(file, thumbKind, new SingleMediaScanner.OnScannedListener() {
				@Override
				public void onFileScanned(File file, int thumbKind, Bitmap thumb) {
					icon = thumb;
					for (ListItemObserver observer : observers) {
						observer.previewUpdated(RenderedVideo.this);
					}
				}
			});
		} else {
			new AsyncTask<Void, Void, Bitmap>() {
				protected Bitmap doInBackground(Void... params) {
					// Runs off the main thread; an unreadable file can yield null, which then
					// becomes the icon.
					return ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
							thumbKind);
						
				}
				protected void onPostExecute(Bitmap result) {
					icon = result;
					for (ListItemObserver observer : observers) {
						observer.previewUpdated(RenderedVideo.this);
					}
				}
			}.execute();
		}
	}
	
	public File getFile() {
		return file;
	}
	
	@Override
	public String getId() {
		return null;
	}

	public long getMediaId() {
		return mediaId;
	}
	
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	@Override
	public int compareTo(ListItem another) {
		// Ordering is by title, which here is the file name, using case-sensitive String
		// comparison, so "B.mp4" sorts before "a.mp4".
		return this.getTitle().compareTo(another.getTitle());
	}

	@Override
	public String getThumbURL() {
		return null;
	}

	@Override
	public Bitmap getThumb() {
		return icon;
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public int getPrice() {
		return 0;
	}

	@Override
	public int getSortId() {
		return 0;
	}

	@Override
	public boolean isPurchased() {
		return true;
	}

	@Override
	public boolean isDownloaded() {
		return false;
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public void addObserver(ListItemObserver observer) {
		observers.add(observer);
	}

	@Override
	public void removeObserver(ListItemObserver observer) {
		observers.remove(observer);
	}

	@Override
	public File getPreviewFilepath() {
		return null;
	}
}
