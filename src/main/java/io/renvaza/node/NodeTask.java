/*
 * Gives each node server request the same shape: a subclass supplies the blocking request and the
 * handling of its answer, and this class runs them on the background pool and the main thread. The
 * task finishes only after a successful response, so a flow that contains it waits through any
 * number of retries.
 */
package io.renvaza.node;

import io.renvaza.os.AsyncTask;
import io.renvaza.os.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A request to the node server: made off the main thread, taken on it, tried again every 2 s until it succeeds. */
abstract class NodeTask<R> extends Task {
    private static final Logger log = LoggerFactory.getLogger(NodeTask.class);

    protected final NodeApplication<?, ?> mApplication;
    protected final LocalNode mNode;

    NodeTask(NodeApplication<?, ?> application, LocalNode node) {
        mApplication = application;
        mNode = node;
    }

    abstract R request(NodeClient client) throws Exception;

    abstract void onResponse(R response);

    @Override
    protected void doExecute() {
        new AsyncTask<Void, Void, R>() {
            @Override
            protected R doInBackground(Void... params) throws Throwable {
                return request(mApplication.getNodeClient());
            }

            @Override
            protected void onFinish(R response) {
                onResponse(response);
                finish();
            }

            @Override
            protected void onFailure(Throwable cause) {
                log.warn("{} failed: {}", NodeTask.this.getClass().getSimpleName(), cause.toString());
                // Retrying reruns doExecute with a fresh AsyncTask, so the failed one is never
                // reused.
                mApplication.getHandler().postDelayed(NodeTask.this::doExecute, 2000);
            }
        }.execute();
    }
}
