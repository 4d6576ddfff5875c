/*
 * Moves a blocking call onto ControlFlow's shared background pool and hands its result or thrown
 * error back through the main handler.
 */
package io.renvaza.os;

/**
 * Runs doInBackground off the main thread, then onFinish or onFailure on it.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    protected abstract Result doInBackground(Params... params) throws Throwable;

    protected void onFinish(Result result) {
    }

    protected void onFailure(Throwable cause) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        ControlFlow.sBackground.execute(() -> {
            try {
                Result result = doInBackground(params);
                Handler.getMainHandler().post(() -> onFinish(result));
            } catch (Throwable e) {
                Handler.getMainHandler().post(() -> onFailure(e));
            }
        });
    }
}
