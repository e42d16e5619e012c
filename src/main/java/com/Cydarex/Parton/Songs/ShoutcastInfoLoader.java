package com.Cydarex.Parton.Songs;

import android.os.AsyncTask;

// SKELETON: to be written for real.
final class ShoutcastInfoLoader extends AsyncTask<String, Void, ShoutcastInfo> implements PendingTask {
    ShoutcastInfoLoader(TrackInfoTask.Callback callback) { }
    @Override protected ShoutcastInfo doInBackground(String... urls) { return null; }
}
