package com.melrevik.dontalk2.imagecache;

/**
 * The image cache's own AsyncTask, as in the BitmapFun sample.
 * <p>
 * Callers use it exactly like {@link android.os.AsyncTask}: doInBackground,
 * onPostExecute, execute / executeOnExecutor and THREAD_POOL_EXECUTOR, which
 * is inherited from the platform class and reachable as
 * {@code com.melrevik.dontalk2.imagecache.AsyncTask.THREAD_POOL_EXECUTOR}.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
