/*
 * Wraps AsyncTask so that a subclass writes one background method and two main-thread handlers. An
 * exception from handleBackground is caught and kept, and it decides whether handleError or
 * handleResult runs.
 */
package at.privatra.sdk.core;

import android.os.AsyncTask;

/**
 * Runs handleBackground on a worker thread, then delivers its result to handleResult, or the
 * exception it threw to handleError, on the main thread. Start it with executeOnExecutor, e.g. on
 * THREAD_POOL_EXECUTOR.
 */
public abstract class BCBackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * A non-null error marks failure. A null result with no error still goes to handleResult.
     */
    private Exception error;

    protected BCBackgroundTask() {
    }

    protected abstract Result handleBackground(Params... params) throws Exception;

    protected abstract void handleResult(Result result);

    protected abstract void handleError(Exception e);

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return handleBackground(params);
        } catch (Exception e) {
            this.error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (this.error != null) {
            handleError(this.error);
        } else {
            handleResult(result);
        }
    }
}
