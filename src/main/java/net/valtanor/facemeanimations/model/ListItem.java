/*
 * Describes one entry of a sortable item list: its id, title, thumbnail, price, sort position,
 * state flags and preview file, with observers told of preview changes.
 */
package net.valtanor.facemeanimations.model;

import android.graphics.Bitmap;

import java.io.File;

public interface ListItem extends Comparable<ListItem> {

    public void addObserver(ListItemObserver observer);
    public void removeObserver(ListItemObserver observer);
    
    public String getId();
    public Bitmap getThumb();
    public String getTitle();
    public String getThumbURL();
    public int getPrice();
    public int getSortId();
    public boolean isNew();
    public boolean isPurchased();
    public boolean isDownloaded();
    public File getPreviewFilepath();
}
