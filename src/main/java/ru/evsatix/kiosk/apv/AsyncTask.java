package ru.evsatix.kiosk.apv;

import java.util.concurrent.Executor;

/**
 * The android.os.AsyncTask API, run through a platform task: doInBackground runs on its own
 * thread (one new thread per task, see ThreadPerTaskExecutor), and onPostExecute or onCancelled
 * are delivered on the main thread. Tasks therefore run in parallel instead of queuing behind each
 * other on the platform's serial executor.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Executor EXECUTOR = new ThreadPerTaskExecutor();

    private final android.os.AsyncTask<Params, Progress, Result> mTask =
            new android.os.AsyncTask<Params, Progress, Result>() {
                @Override
                protected void onPreExecute() {
                    AsyncTask.this.onPreExecute();
                }

                @Override
                protected Result doInBackground(Params... params) {
                    return AsyncTask.this.doInBackground(params);
                }

                @Override
                protected void onPostExecute(Result result) {
                    AsyncTask.this.onPostExecute(result);
                }

                @Override
                protected void onCancelled(Result result) {
                    AsyncTask.this.onCancelled(result);
                }
            };

    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the calling thread inside execute, before doInBackground starts.
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the main thread with the result of doInBackground, unless the task was cancelled.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the main thread instead of onPostExecute when the task was cancelled. The default
     * calls onCancelled().
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * Starts the task; as with the platform class, a task can be executed only once.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        mTask.executeOnExecutor(EXECUTOR, params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mTask.isCancelled();
    }
}
