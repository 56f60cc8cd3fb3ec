package com.velviren.japanmusic.jpop.animemusik.offline;

import android.os.AsyncTask;

/**
 * Common supertype of the track-info fetch tasks, so one field holds the running fetch and can
 * cancel it. Subclasses deliver their result in onPostExecute, on the main thread; a cancelled task
 * reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
