package com.garlevel.matrood;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track in the background and hands them to the callback on the main
 * thread. The asset is closed once read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first asset is read, and try-with-resources closes it even when reading fails.
        try (AssetFileDescriptor asset = assets[0]) {
            return TrackInfo.read(new TrackInfo.Source() {
                @Override
                public void setTo(MediaMetadataRetriever retriever) {
                    // The offset and length pick the asset out of the larger file the descriptor
                    // points into.
                    retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            });
        } catch (IOException e) {
            // A read failure gives null instead of an exception.
            return null;
        }
    }
}
