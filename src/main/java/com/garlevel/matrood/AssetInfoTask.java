package com.garlevel.matrood;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track in the background and hands them to the callback on the main
 * thread. The asset is closed once read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        try (AssetFileDescriptor asset = assets[0]) {
            return TrackInfo.read(retriever -> retriever.setDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
