/*
 * Models one downloadable face animation as a list item: localized titles, remote URLs for a
 * coordinates file, a video and a preview image, plus price, sort order and an optional owning
 * pack, all set through AnimationBuilder, which validates the required fields. downloadData runs
 * an AsyncTask that streams the video and then the coordinates into temporary files, reports
 * combined progress to DownloadObservers on the main thread, and renames both files into place.
 * getThumb reads the preview from external storage, or asks DownloadService to fetch it and then
 * tells weakly held ListItemObservers through previewUpdated. Purchase state combines the price,
 * the owning pack and the current user.
 */
package net.valtanor.facemeanimations.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.zenberel.utils.DownloadService;
import com.zenberel.utils.ExternalStorageWrapper;
import com.zenberel.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

/**
 * Equality and hashing use only id, so two instances built with the same id are interchangeable in
 * sets and maps; observers, pack and downloadOperation are transient and are left out of the
 * serialized form.
 */
public final class Animation implements ListItem, Serializable {
	private static final long serialVersionUID = 1L; 
	private String id;
	private String coordsFileURL;
	private String videoFileURL;
	private String previewImageURL;
	private String youtubeLink;
	private HashMap<String, String> titlesByLangId;
	/**
	 * Listeners are held through WeakReference so registering does not keep them alive; cleared
	 * entries are pruned lazily by notifyObservers and removeObserver.
	 */
	private transient LinkedList<WeakReference<ListItemObserver>> observers;
	private boolean isNew;
	private int sortId;
	private int price;
	private transient AnimationsPack pack;
	/**
	 * Set while a preview request is pending so repeated getThumb calls start only one
	 * DownloadService request; the reply message resets it.
	 */
	private boolean loading = false;
	
	static Bitmap placeholder = null;
	
	/**
	 * Called from onProgressUpdate and onPostExecute, so every callback runs on the main thread;
	 * percentDone is the progress fraction times 100, rounded.
	 */
	public interface DownloadObserver{
		public void downloadProgressChanged(AnimationDownloadOperation operation, int percentDone);
	    public void downloadFinished(AnimationDownloadOperation operation);
	    public void downloadFailed(AnimationDownloadOperation operation);
	}
	
	/**
	 * Inner, non-static task so it can reach the enclosing animation's URLs and file paths; it
	 * yields true only when both streams are fully copied and both renames succeed.
	 */
	public final class AnimationDownloadOperation extends AsyncTask<Void, Float,Boolean> {
	    
		/**
		 * A HashSet ignores a second registration of the same observer, and its iteration order is
		 * unspecified, so observers are called in no fixed order.
		 */
		private Set<DownloadObserver> observers = new HashSet<DownloadObserver>();
		@Override
		protected Boolean doInBackground(Void ... v) {
			InputStream videoInput = null;			
			OutputStream videoOutput = null;
			InputStream coordsInput = null;			
			OutputStream coordsOutput = null;
			try{
				URL videoURL = new URL(Animation.this.getVideoFileURL());
				URL coordsURL = new URL(Animation.this.getCoordsFileURL());
				URLConnection videoConnection = videoURL.openConnection();
		        // Connect and read timeouts of 15 seconds each; a timeout throws into the catch
		        // below and the task yields false.
		        videoConnection.setConnectTimeout(15000);
		        videoConnection.setReadTimeout(15000);
		        URLConnection coordsConnection = coordsURL.openConnection();
		        coordsConnection.setConnectTimeout(15000);
		        coordsConnection.setReadTimeout(15000);
		        
		        // Progress is measured against the sum of both Content-Length values, e.g. 900 KB
		        // video plus 100 KB coordinates gives 0.9 once the video is done; progress is
		        // skipped when either length is unknown (-1) or the sum is zero.
		        int totalLenght = videoConnection.getContentLength() < 0 || coordsConnection.getContentLength() < 0 ? 0 : videoConnection.getContentLength() + coordsConnection.getContentLength();
		        
		        byte data[] = new byte[8192];
		        // Counts bytes across both files, so the coordinates loop continues from the
		        // video's byte count instead of starting again at zero.
		        int total = 0;
		        int count = 0;
		        
	            videoInput = new BufferedInputStream(videoConnection.getInputStream());
	            // Both input streams are opened before any file is created, so a failure to open
	            // either one leaves no .part file behind.
	            coordsInput = new BufferedInputStream(coordsConnection.getInputStream());
	            // Both files are written under a ".part" name and take their final names only once complete.
	            File videoPart = new File(Animation.this.getVideoFilepath().getPath() + ".part");
	            File coordsPart = new File(Animation.this.getCoordinatesFilepath().getPath() + ".part");
	            videoOutput = new BufferedOutputStream(new FileOutputStream(videoPart));
	            coordsOutput = new BufferedOutputStream(new FileOutputStream(coordsPart));
	            // The video is copied completely before the coordinates are read.
	            while ((count = videoInput.read(data)) != -1) {
	                total += count;
	                videoOutput.write(data, 0, count);
	            	if (totalLenght != 0)
	            		publishProgress((float)total/totalLenght);
	            }
	            while ((count = coordsInput.read(data)) != -1) {
	                total += count;
	                coordsOutput.write(data, 0, count);
	            	if (totalLenght != 0) 
	            		publishProgress((float)total/totalLenght);
	            }
	            // Closing here flushes the buffers into the .part files before they are renamed;
	            // the finally block closes them again and ignores any exception.
	            videoOutput.close();
	            coordsOutput.close();
	            // The && short-circuits: the coordinates file is renamed only if the video rename
	            // succeeded.
	            return videoPart.renameTo(Animation.this.getVideoFilepath()) && coordsPart.renameTo(Animation.this.getCoordinatesFilepath());
			}
			catch (Exception e) {
				if(Log.LOG_ENABLED) {
					Log.e("Failed to download data for animation " + getTitle());
					e.printStackTrace();
				}
				return false;
			}
			finally{
				try{
					if (videoInput != null) {
						videoInput.close();
					}
					if (videoOutput != null) {
						videoOutput.close();
					}
					if (coordsInput != null) {
						coordsInput.close();
					}
					if (coordsOutput != null) {
						coordsOutput.close();
					}
				}catch(Exception ex){}
			}
		}
		
		/**
		 * Latest fraction from publishProgress, normally between 0 and 1; getProgress and the
		 * enclosing getDownloadProgress both scale it by 100.
		 */
		private float progress; 
		@Override
		protected void onProgressUpdate(Float ... values) {
			super.onProgressUpdate(values);
			// Only the last value of a batch is kept; each publishProgress call above passes a
			// single value.
			for (float value : values) {
				progress = value;
			}
			// This local shadows the field and holds the rounded percentage, e.g. a fraction of
			// 0.456 becomes 46.
			int progress = getProgress();
			for(DownloadObserver o : observers){
				o.downloadProgressChanged(this, progress);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				for(DownloadObserver o : observers){
					o.downloadFinished(this);
				}
			}
			else{
				for(DownloadObserver o : observers){
					o.downloadFailed(this);
				}
			}
		}
		
		/**
		 * An observer added after the task has finished receives no callback.
		 */
		public void addObserver(DownloadObserver observer) {
			observers.add(observer);
		}
		
		public void removeObserver(DownloadObserver observer) {
			observers.remove(observer);
		}
		
		public int getProgress() {
			return Math.round(progress*100);
		}
	}
	
	/**
	 * Fills one Animation through package-private setters; build returns that same instance, so
	 * later setter calls still change it.
	 */
	final static class AnimationBuilder {
		private Animation instance = new Animation();
		void setPack(AnimationsPack pack) {
			instance.pack = pack;
		}
		void setId(String id) {
			instance.id = id;
		}
		void addTitle(String language, String title) {
			instance.titlesByLangId.put(language, title);
		}
		void setYoutubeLink(String youtubeLink){
			instance.youtubeLink = youtubeLink;
		}
		void setCoordsFileURL(String coordsFileURL) {
			instance.coordsFileURL = coordsFileURL;
		}
		void setVideoFileURL(String videoFileURL) {
			instance.videoFileURL = videoFileURL;
		}
		void setPreviewImageURL(String previewImageURL) {
			instance.previewImageURL = previewImageURL;
		}
		void setSortId(int sortId) {
			instance.sortId = sortId;
		}
		void setIsNew(boolean isNew){
			instance.isNew = isNew;
		}

		void setPrice(int price) {
			instance.price = price;
		}
		/**
		 * Requires an id, at least one title and the coordinates, video and preview URLs, where
		 * TextUtils.isEmpty rejects both null and ""; the youtube link, sort id, flag, price and
		 * pack fall back to null, 0 or false.
		 */
		Animation build() throws IllegalStateException {
			if (TextUtils.isEmpty(instance.id))
				throw new IllegalStateException("no id in animation");
			if (instance.titlesByLangId.size() == 0)
				throw new IllegalStateException("no title in animation");
			if (TextUtils.isEmpty(instance.coordsFileURL))
				throw new IllegalStateException("no coord file in animation");
			if (TextUtils.isEmpty(instance.videoFileURL))
				throw new IllegalStateException("no mp4 in animation");
			if (TextUtils.isEmpty(instance.previewImageURL))
				throw new IllegalStateException("no preview in animation");
			return instance;
		}
	}

	/**
	 * Only the builder creates instances; the collections are initialised here so addTitle and
	 * addObserver can be used at once.
	 */
	private Animation() {
		titlesByLangId = new HashMap<String, String>();
		observers = new LinkedList<WeakReference<ListItemObserver>>();
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getTitle() {
		// Tries the language id from the app resources, then "en", then whichever key the HashMap
		// yields first; build guarantees that at least one key exists.
		String currentLanguage = MApplication.getContext().getString(R.string.lang_id);
		String title = titlesByLangId.get(currentLanguage);
		if (title == null)
			title = titlesByLangId.get("en");
		if (title == null)
			title = titlesByLangId.get(titlesByLangId.keySet().iterator().next());
		return title;
	}

	public String getYoutubeLink() {
		return youtubeLink;
	}

	public String getCoordsFileURL(){
		return coordsFileURL;
	}
	
	public String getVideoFileURL(){
		return videoFileURL;
	}	

	@Override
	public int getPrice(){
		return price;
	}
	
	@Override
	public boolean isPurchased() {
		// Free items count as bought; otherwise either the owning pack or a purchase of this id is
		// enough.
		return price == 0 || (pack != null && pack.isPurchased()) || User.getCurrentUser().isItemPurchased(id);
	}
	
	@Override
	public File getPreviewFilepath() {
		return new File(ExternalStorageWrapper.getExternalFilesDir(null), id + ".png");
	}
	
	public File getCoordinatesFilepath() {
		return new File(ExternalStorageWrapper.getExternalFilesDir(null), id + ".dat");
	}

	public File getVideoFilepath() {
		return new File(ExternalStorageWrapper.getExternalFilesDir(null), id + ".d01");
	}
	
	/**
	 * Deletes the final files only, and the results of delete are ignored.
	 */
	private void clearFiles(){
		getCoordinatesFilepath().delete();
		getVideoFilepath().delete();
	}

	@Override
	public boolean isDownloaded() {
		// A download gives both files their final names only once it is complete.
		return getCoordinatesFilepath().exists() && getVideoFilepath().exists();
	}
	
	private transient AnimationDownloadOperation downloadOperation;
	/**
	 * PENDING also counts, because execute has queued the task even though it has not started yet.
	 */
	public boolean isDownloading() {
		return downloadOperation != null && 
				(downloadOperation.getStatus() == AsyncTask.Status.RUNNING 
				|| downloadOperation.getStatus() == AsyncTask.Status.PENDING);
	}
	
	public float getDownloadProgress(){
		// Unrounded percentage from 0 to 100; 0 when no task exists, which is also the case after
		// a finished or failed download.
		return downloadOperation == null? 0f: downloadOperation.progress*100;
	}
	
	public AnimationDownloadOperation getCurrentDownloadOperation(){
		return downloadOperation;
	}
	
	/**
	 * While a task is in flight, the same instance is returned so callers can add their own
	 * observers; the internal observer below clears the reference so that a later call starts a
	 * new download.
	 */
	public AnimationDownloadOperation downloadData() {
		if(downloadOperation != null)
			return downloadOperation;
		downloadOperation = new AnimationDownloadOperation();
		downloadOperation.addObserver(new DownloadObserver() {
			@Override
			public void downloadProgressChanged(AnimationDownloadOperation operation, int percentDone) {
			}
			@Override
			public void downloadFinished(AnimationDownloadOperation operation) {
				Log.d("download finished");
				downloadOperation = null;
			}
			@Override
			public void downloadFailed(AnimationDownloadOperation operation) {
				Log.d("download failed");
				downloadOperation = null;
				// Removes any files left under the final names so isDownloaded reports false after
				// a failure.
				clearFiles();
			}
		});
		// AsyncTask expects execute to be called on the main thread.
		downloadOperation.execute();
		return downloadOperation;
	}
	
	@Override
	public int compareTo(ListItem another) {
		// Orders items by ascending sort id.
		return getSortId() - another.getSortId();
	}

	@Override
	public String getThumbURL() {
		return previewImageURL;
	}
	
	private Bitmap loadImageFromSD(){
		try{ 
			// decodeFile returns null for a missing or undecodable file, which makes getThumb
			// request a download.
			return BitmapFactory.decodeFile(getPreviewFilepath().getAbsolutePath());
		}
		catch(Exception ex){
			return null;
		}
	}

	@Override
	public Bitmap getThumb() {
		// Returns null until the preview exists locally; callers receive the bitmap on a later
		// call after previewUpdated has fired.
		Bitmap preview = loadImageFromSD();
		if(preview == null){
			if(!loading){
				loading = true;
				// Bound to the main looper, so the loading flag and the observer callbacks are
				// handled on the main thread.
				Handler callback = new Handler(Looper.getMainLooper()){
					@Override
					public void handleMessage(Message msg) {
						loading = false;
						// Any result other than a completed download only resets loading, so the
						// next getThumb call tries again.
						switch (msg.arg1) {
						case DownloadService.RESULT_DOWNLOAD_COMPLETE:
							notifyObservers();
							break;
						default:
							break;
						}
					}					
				};
				Intent i = new Intent(MApplication.getContext(), DownloadService.class);
				i.putExtra(DownloadService.EXTRA_LOCAL_FILEPATH, getPreviewFilepath().getAbsolutePath());
				i.putExtra(DownloadService.EXTRA_REMOTE_URL, previewImageURL);
				// The Messenger lets the service send its result back to the handler above.
				i.putExtra(DownloadService.EXTRA_MESSENGER, new Messenger(callback));
				MApplication.getContext().startService(i);
			}
		}
		return preview;
	}

	@Override
	public boolean isNew(){
		return isNew;
	}

	@Override
	public int getSortId() {
		return sortId;
	}

	void setPack(AnimationsPack pack) {
		this.pack = pack;
	}
	
	public int getFramesCount(){
		// Counts line terminators up to the end of the file, e.g. 120 newline-ended lines give
		// 120; a final line without a terminator is not counted, and a missing file yields 0.
		try (LineNumberReader lnr = new LineNumberReader(new FileReader(getCoordinatesFilepath()))) {
			lnr.skip(Long.MAX_VALUE);
			return lnr.getLineNumber();
		} catch (Exception e) {
			if(Log.LOG_ENABLED){
				Log.e("Cannot determine number of frames in animation " + getTitle());
				e.printStackTrace();
			}
			return 0;
		}
	}
	
	private void notifyObservers() {
		// After a removal, i-- keeps the index on the element that moved into the freed slot.
		for (int i = 0; i < observers.size(); i++) {
			WeakReference<ListItemObserver> weakRef = observers.get(i);
			ListItemObserver observer = weakRef.get();
			if (observer == null)
				observers.remove(i--);
			else
				observer.previewUpdated(this);
		}
	}
	
	@Override
	public void addObserver(ListItemObserver observer) {
		observers.add(new WeakReference<ListItemObserver>(observer));
	}
	
	@Override
	public void removeObserver(ListItemObserver observer) {
		for (int i = 0; i < observers.size(); i++) {
			WeakReference<ListItemObserver> weakRef = observers.get(i);
			ListItemObserver obs = weakRef.get();
			// Removes every entry that matches by identity, duplicates included, and prunes
			// cleared references on the way.
			if (obs == null || obs == observer)
				observers.remove(i--);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only id, matching equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Animation))
			return false;
		Animation other = (Animation) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
