/*
 * Callback for a ListItem whose preview has been updated.
 */
package net.valtanor.facemeanimations.model;

public interface ListItemObserver {
    public void previewUpdated(ListItem item);
}
