/*
 * Holds the app's catalogue of animations and packs, parsed from XML and kept in memory as static
 * lists. On first creation it copies the bundled data assets to external storage once. It then
 * loads the cached content.xml, or the bundled one when none is cached, and starts a network
 * refresh. A successful refresh replaces the lists, deletes previews whose thumbnail URL changed,
 * notifies StorageObserver listeners and writes the downloaded XML as the new cache. The getters
 * hand out copies, so callers never see the lists change under them.
 */
package net.valtanor.facemeanimations.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.zenberel.utils.ExternalStorageWrapper;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.TimeInterval;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.valtanor.facemeanimations.MApplication;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public enum Storage {//singleton
	INSTANCE;
	
	/**
	 * The catalogue address can be overridden with the faceme.content system property.
	 */
	private static String UPDATE_URL = System.getProperty("faceme.content", "http://animations.example/animation.xml?android=1");

	private static List<Animation> animations;
	private static List<AnimationsPack> packs;
	/**
	 * Animations and packs together, sorted by their compareTo; rebuilt whenever the two lists
	 * above are replaced.
	 */
	private static List<ListItem> allItemsSorted;
	
	/**
	 * Non-null while a refresh is running; update starts a new one only when this is null.
	 */
	private UpdateOperation operation;
	/**
	 * Time of the last successful refresh in milliseconds; it starts at 0, so the first update
	 * always runs.
	 */
	private long lastUpdate;
	
	public interface StorageObserver {
		void dataUpdated();
	}
	
	private List<StorageObserver> observers = new LinkedList<StorageObserver>();
	
	Storage() {//load data
		SharedPreferences p = MApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// The copy runs once per install: the flag is written after the attempt even when some or
		// all files failed, so failed files are not retried.
		if (!p.getBoolean("cacheMovedToSD", false)) {
			try {
				File dir = ExternalStorageWrapper.getExternalFilesDir(null);
				AssetManager assets = MApplication.getContext().getAssets();
				String[] files = assets.list("data");
				for (String filename : files) {
					InputStream in = null;
					OutputStream out = null;
					try {
						// Each file is copied inside its own try, so one failure is logged and the
						// loop goes on to the next asset.
						Log.d(String.format("copy file from %s to %s", "data/" + filename, new File(dir, filename).getAbsolutePath()));
						in = new BufferedInputStream(assets.open("data/" + filename));
						out = new BufferedOutputStream(new FileOutputStream(new File(dir, filename)));

						byte [] buffer = new byte[8192];
						while (true) {
							int length = in.read(buffer);
							if (length == -1)
								break;
							out.write(buffer, 0, length);
						}
					} catch (Exception e) {
						if (Log.LOG_ENABLED) {
							Log.w("Problems while trying to copy file from assets: " + filename);
							e.printStackTrace();
						}
					} finally {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					}
				}
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.w("Problems while trying to copy file from assets");
					e.printStackTrace();
				}
			}
			SharedPreferences.Editor e = p.edit();
			e.putBoolean("cacheMovedToSD", true);
			e.commit();
		}
		// Cached data is loaded before update, because a refresh compares against the lists that
		// restoreData filled.
		restoreData();
		update();
	}
	
	public static Storage getInstance() {
		return INSTANCE;
	}
	
	public List<Animation> getAnimations() {
		// Returns an empty list before any data has loaded; otherwise it returns a copy the caller
		// may change freely.
		return animations == null ? Collections.<Animation>emptyList() : new ArrayList<Animation>(animations);
	}
	
	public List<AnimationsPack> getAnimationsPacks() {
		return packs == null ? Collections.<AnimationsPack>emptyList() : new ArrayList<AnimationsPack>(packs);
	}

	public List<ListItem> getAllAnimationsAndPacksSorted() {
		return allItemsSorted == null ? Collections.<ListItem>emptyList() : new ArrayList<ListItem>(allItemsSorted);
	}
	
	private File getCacheFile() {
		return new File(MApplication.getContext().getFilesDir(), "content.xml");
	}
	
	private void restoreData() {
		InputStream in = null;
		try {
			File f = getCacheFile();
			// A cache written by a previous refresh wins over the catalogue bundled in the app.
			if (f.exists()) {
				in = MApplication.getContext().openFileInput("content.xml");
			} else {
				in = MApplication.getContext().getAssets().open("content.xml");
			}
			
			XMLParser r = parseXML(in);
			animations = r.getAnimations();
			packs = r.getAnimationsPacks();
			allItemsSorted = new ArrayList<ListItem>(animations.size() + packs.size());
			allItemsSorted.addAll(animations);
			allItemsSorted.addAll(packs);
			// If reading or parsing fails, the lists stay as they were, and before any load the
			// getters return empty lists.
			Collections.sort(allItemsSorted);
		} catch (Exception e) {
			Log.e("no cache");
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {}
		}
	}
	
	private XMLParser parseXML(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		XMLParser r = new XMLParser();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness fills the localName argument that XMLParser compares against.
		spf.setNamespaceAware(true);// XMLParser matches elements by their local names
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		xr.setContentHandler(r);
		// external entities are never loaded
		xr.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		xr.parse(new InputSource(in));
		return r;
	}
	
	private class UpdateOperation extends AsyncTask<Void, Void, InputStream> {
		protected InputStream doInBackground(Void... params) {
			InputStream in = null;
			try {
				URL url = new URL(UPDATE_URL);
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(10000);//10sec
				connection.setReadTimeout(10000);
				in = InputStreamUtils.toByteStream(connection.getInputStream());
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.w("failed to update data");
					e.printStackTrace();
				}
			}
			return in;
		}
		protected void onPostExecute(InputStream result) {
			super.onPostExecute(result);

			if (result != null) {
				OutputStream out = null;
				try {
					// Marks the start of the stream so the reset below can return to it and copy
					// the same bytes into the cache.
					result.mark(0);
					XMLParser r = parseXML(result);
					// A response with no animations leaves the current lists and cache untouched.
					if (r.getAnimations().size() > 0) {//we have data
						// Snapshot taken before the lists are replaced, so it still holds the
						// previous items for the comparison below.
						List<ListItem> oldItems = getAllAnimationsAndPacksSorted();
						animations = r.getAnimations();
						packs = r.getAnimationsPacks();
						allItemsSorted = new ArrayList<ListItem>(animations.size() + packs.size());
						allItemsSorted.addAll(animations);
						allItemsSorted.addAll(packs);
						Collections.sort(allItemsSorted);
						
						//compare old and new lists
						for (ListItem listItem: oldItems) {
							ListItem newItem = null;
							for (ListItem item: allItemsSorted) {
								if (item.equals(listItem)) {
									newItem = item;
									break;
								}
							}
							// Items are matched with equals. An item whose thumbnail URL changed,
							// e.g. from .../a1.png to .../a2.png, has its stored preview deleted,
							// while items missing from the new list are left alone.
							if (newItem != null && !listItem.getThumbURL().equalsIgnoreCase(newItem.getThumbURL())) {
								try {//item updated, try to remove old preview
									Log.d("Removing preview for " + newItem.getTitle());
									boolean deleted = newItem.getPreviewFilepath().delete();
									if (!deleted) {
										throw new Exception("File.delete() returned false.");
									}
								} catch (Exception e) {
									if (Log.LOG_ENABLED) {
										Log.e("Cannot remove old preview for "
												+ newItem.getTitle());
										e.printStackTrace();
									}
								}
							}
						}
						
						lastUpdate = (new Date()).getTime();
						operation = null;
						
						
						// Observers are told before the cache is written, so a failure while
						// writing content.xml does not keep the new data from them.
						for (StorageObserver o: observers) {
							o.dataUpdated();
						}
						
						//write data from server as cache
						result.reset();//точно ли мы вернулись обратно?
						out = MApplication.getContext().openFileOutput("content.xml", Context.MODE_PRIVATE);
						byte[] buffer = new byte[8192];
						while (true) {
							int length = result.read(buffer);
							if (length == -1) break;
							out.write(buffer, 0, length);
						}
					}
				} catch (Exception e) {
					if (Log.LOG_ENABLED) {
						Log.w("failed to update data");
						e.printStackTrace();
					}
				} finally {
					try {
						if (out != null) {
							out.close();
						}
						if (result != null) {
							result.close();
						}
					} catch (Exception e) {}
				}
			}
		}
	}
	
	private void update() {
		// Refreshes at most once per fifteen minutes and never runs two at once.
		if (operation == null && (new Date()).getTime() - lastUpdate > TimeInterval.FIFTEEN_MINUTES.duration) {
			operation = new UpdateOperation();
			operation.execute();
		}
	}
	
	public void addObserver(StorageObserver observer) {
		observers.add(observer);
	}
	
	public void removeObserver(StorageObserver observer) {
		observers.remove(observer);
	}
}
