package com.Cydarex.Parton.Songs;

import android.os.AsyncTask;

// SKELETON: to be written for real.
final class TrackInfoLoader extends AsyncTask<String, Void, TrackTags> implements PendingTask {
    TrackInfoLoader(TrackTagsListener listener) { }
    @Override protected TrackTags doInBackground(String... urls) { return null; }
}
