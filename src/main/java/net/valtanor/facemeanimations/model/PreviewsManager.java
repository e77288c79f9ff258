/*
 * Builds micro video thumbnails for the files in a directory by passing them one at a time through
 * a MediaScannerConnection. Each completed scan finds the file's index by path and stores its
 * thumbnail at that index in the icons list. It then notifies the observer registered at the same
 * index, on the main thread. Thumbnail slots start as null and stay null until the file is
 * scanned, or for good when the scanner returns no URI. A path that listFiles cannot list leaves
 * files null, icons empty and no scanner created.
 */
package net.valtanor.facemeanimations.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PreviewsManager {
    
    private File[] files;
    private List<Bitmap> icons;
    /**
     * Observers are indexed by file position: observers.get(pos) is called for each scanned file,
     * so one observer per file must be added, in file order, before the scans finish.
     */
    private List<VideoPreviewObserver> observers = new LinkedList<VideoPreviewObserver>();
    /**
     * Position in files of the next file to hand to the scanner.
     */
    private int nextFileIndex = 0;
    private MediaScannerConnection scanner;
    /**
     * Index of the file matched in the latest onScanCompleted.
     */
    private int iconPos =  0;
    private long mediaId;
    
    public PreviewsManager(final Context context, File pathToVideos) {
        files = pathToVideos.listFiles();
        icons = new LinkedList<Bitmap>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                icons.add(null);
            }
        }
        
        if (files != null) {
            scanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient(){
    
                @Override
                public void onMediaScannerConnected() {
                    scanNextFile();
                }
    
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // The last segment of the returned content URI is the media id used to fetch
                    // the thumbnail; a file the scanner could not index gets a null URI and no thumbnail.
                    mediaId = uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
    
                    for (int i = 0; i < files.length; i++) {
                       if (files[i].getAbsolutePath().equals(path)) {
                           iconPos = i;
                       }
                    }
                    
                    icons.set(iconPos, uri == null ? null : MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Video.Thumbnails.MICRO_KIND, null));
                    // The next scan may move iconPos on before this runs, so it keeps its own copy.
                    final int pos = iconPos;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            observers.get(pos).previewUpdated(files[pos], icons.get(pos));
                        }
                    });
                    
                    scanNextFile();
                }
                // Scans one file at a time: each completion starts the next. It disconnects after the
                // last file.
                void scanNextFile() {
                    if (nextFileIndex >= files.length) {
                        scanner.disconnect();
                        return;
                    }
            
                    scanner.scanFile(files[nextFileIndex].getAbsolutePath(), null);
                    nextFileIndex++;
                }
    
            });
            // Scanning begins once the connection is up, when onMediaScannerConnected calls
            // scanNextFile.
            scanner.connect();
        }

    }
    
    public void addObserver(VideoPreviewObserver observer) {
        observers.add(observer);
    }
    
    public void removeObserver(VideoPreviewObserver observer) { 
        observers.remove(observer);
    }
    
    public File[] getFiles() {
        return files;
    }

    public List<Bitmap> getThumbs() {
        return icons;
    }

    public static interface VideoPreviewObserver {
        public void previewUpdated(File path, Bitmap thumb);
    }
}
