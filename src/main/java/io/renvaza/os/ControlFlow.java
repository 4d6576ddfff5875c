package io.renvaza.os;

import io.renvaza.util.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its blocks one after another off the main thread, each once the one before finished.
 * A failure skips the remaining blocks; the finally tasks still run, then the listener is called
 * on the main thread with the flow's context and the first error (null on success).
 */
public class ControlFlow {
    static final ExecutorService sBackground = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "background");
        thread.setDaemon(true);
        return thread;
    });

    public interface Listener {
        void onFinish(Bundle context, Throwable error);
    }

    private final List<Task> mBlocks = new ArrayList<>();
    private final List<Task> mFinallyTasks = new ArrayList<>();
    private final Bundle mContext = new Bundle();
    private Listener mListener;
    private Throwable mError;

    public ControlFlow __block(Task task) {
        mBlocks.add(task);
        return this;
    }

    public ControlFlow __finally(Task task) {
        mFinallyTasks.add(task);
        return this;
    }

    public void execute(Listener listener) {
        mListener = listener;
        runTask(0);
    }

    private void runTask(int index) {
        if (mError != null && index < mBlocks.size()) {
            index = mBlocks.size();
        }
        if (index == mBlocks.size() + mFinallyTasks.size()) {
            Handler.getMainHandler().post(() -> mListener.onFinish(mContext, mError));
            return;
        }
        Task task = index < mBlocks.size() ? mBlocks.get(index) : mFinallyTasks.get(index - mBlocks.size());
        int next = index + 1;
        sBackground.execute(() -> task.start(mContext, error -> {
            if (mError == null) {
                mError = error;
            }
            runTask(next);
        }));
    }
}
