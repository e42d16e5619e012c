package com.Cydarex.Parton.Songs;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

// SKELETON: to be written for real.
final class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackTags> implements PendingTask {
    AssetInfoLoader(TrackTagsListener listener) { }
    @Override protected TrackTags doInBackground(AssetFileDescriptor... files) { return null; }
}
