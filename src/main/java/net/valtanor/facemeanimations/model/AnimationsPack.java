/*
 * Groups several animations into one purchasable list item with localized titles, a preview image,
 * a price and a sort order. AnimationsPackBuilder validates the fields and links each animation
 * back to the pack, which Animation.isPurchased consults. Preview loading and weak observer
 * notification work as in Animation: getThumb reads the local file or asks DownloadService for it
 * and tells observers on completion. The pack has no files of its own, so it always reports itself
 * as downloaded.
 */
package net.valtanor.facemeanimations.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.zenberel.utils.DownloadService;
import com.zenberel.utils.ExternalStorageWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

/**
 * Equality and hashing use only id, as in Animation.
 */
public class AnimationsPack implements ListItem{
	private String id;
	private int price;
	private Map<String, String> titlesByLangId;
	private List<Animation> animations;
	private String previewImageURL;
	private boolean isNew;
	private int sortId;
	
	static Bitmap placeholder = null;
	
	/**
	 * build returns the same instance it has been filling, so later setter calls still change it.
	 */
	final static class AnimationsPackBuilder {
		private AnimationsPack instance = new AnimationsPack();
		void setId(String id) {
			instance.id = id;
		}
		void addTitle(String language, String title) {
			instance.titlesByLangId.put(language, title);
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
		void addAnimation(Animation animation) {
			instance.animations.add(animation);
		}
		/**
		 * Requires an id, at least one title, a preview URL and at least one animation; the price,
		 * sort id and flag default to 0 or false.
		 */
		AnimationsPack build() throws IllegalStateException {
			if (TextUtils.isEmpty(instance.id))
				throw new IllegalStateException("no id in pack");
			if (instance.titlesByLangId.size() == 0)
				throw new IllegalStateException("no title in pack");
			if (TextUtils.isEmpty(instance.previewImageURL))
				throw new IllegalStateException("no preview in pack");
			if (instance.animations.size() == 0)
				throw new IllegalStateException("no animations in pack");
			// The back-link lets each Animation.isPurchased treat a bought pack as buying the
			// animation.
			for (Animation animation : instance.animations)
				animation.setPack(instance);
			return instance;
		}

	}

	private AnimationsPack() {
		titlesByLangId = new HashMap<String, String>();
		animations = new LinkedList<Animation>();
		observers = new LinkedList<WeakReference<ListItemObserver>>();
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getTitle() {
		// Title fallback: current language, then "en", then any stored language; build ensures
		// that at least one title exists.
		String currentLanguage = MApplication.getContext().getString(R.string.lang_id);
		String title = titlesByLangId.get(currentLanguage);
		if (title == null)
			title = titlesByLangId.get("en");
		if (title == null)
			title = titlesByLangId.get(titlesByLangId.keySet().iterator().next());
		return title;
	}

	@Override
	public int getPrice(){
		return price;
	}
	
	@Override
	public boolean isPurchased() {
		// Otherwise, with three animations of which two are bought, the result depends only on
		// whether the pack id itself was bought.
		if(price == 0)
			return true;
		// the pack counts as bought once all its animations are bought
		for(Animation an : animations)
			if(!User.getCurrentUser().isItemPurchased(an.getId()))
				return User.getCurrentUser().isItemPurchased(id);
		return true;
	}
	
	public List<Animation> getAnimations() {
		// Returns a copy, so callers cannot add or remove animations in the pack.
		return new ArrayList<Animation>(animations);
	}

	@Override
	public int compareTo(ListItem another) {
		return getSortId() - another.getSortId();
	}

	@Override
	public String getThumbURL() {
		return previewImageURL;
	}

	@Override
	public File getPreviewFilepath() {
		return new File(ExternalStorageWrapper.getExternalFilesDir(null), id + ".png");
	}
	
	private Bitmap loadImageFromSD(){
		try{ 
			return BitmapFactory.decodeFile(getPreviewFilepath().getAbsolutePath());
		}
		catch(Exception ex){
			return null;
		}
	}

	/**
	 * Prevents a second DownloadService request while a preview download is pending; the reply
	 * handler clears it.
	 */
	private boolean loading = false;
	
	@Override
	public Bitmap getThumb() {
		Bitmap preview = loadImageFromSD();
		if(preview == null){
			if(!loading){
				loading = true;
				// Handled on the main thread; any result other than a completed download just
				// allows a retry on the next getThumb call.
				Handler callback = new Handler(Looper.getMainLooper()){
					@Override
					public void handleMessage(Message msg) {
						loading = false;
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
				i.putExtra(DownloadService.EXTRA_MESSENGER, new Messenger(callback));
				MApplication.getContext().startService(i);
			}
		}
		return preview;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public int getSortId() {
		return sortId;
	}
	
	@Override
	public boolean isDownloaded() {
		// A pack has no local files of its own, so there is nothing to download for it.
		return true;
	}
	
	private LinkedList<WeakReference<ListItemObserver>> observers;

	private void notifyObservers() {
		// Cleared references are removed, with i-- keeping the index on the next entry; live
		// observers receive previewUpdated.
		for (int i = 0; i < observers.size(); i++) {
			WeakReference<ListItemObserver> weakRef = observers.get(i);
			ListItemObserver observer = weakRef.get();
			if (observer == null){
				observers.remove(i--);
			}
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
		// Removes every entry equal to observer by identity, together with any cleared references.
		for (int i = 0; i < observers.size(); i++) {
			WeakReference<ListItemObserver> weakRef = observers.get(i);
			ListItemObserver obs = weakRef.get();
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
		if (!(obj instanceof AnimationsPack))
			return false;
		AnimationsPack other = (AnimationsPack) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
