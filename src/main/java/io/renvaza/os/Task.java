package io.renvaza.os;

import io.renvaza.util.Bundle;

import java.util.function.Consumer;

/**
 * One step of a {@link ControlFlow}. doExecute runs off the main thread; the task
 * ends when it calls finish(), which may come later from another callback, or fails when doExecute throws.
 */
public abstract class Task {
    private Bundle mContext;
    private Consumer<Throwable> mDone;

    protected abstract void doExecute() throws Throwable;

    public final Bundle getContext() {
        return mContext;
    }

    public final void finish() {
        end(null);
    }

    final void start(Bundle context, Consumer<Throwable> done) {
        mContext = context;
        mDone = done;
        try {
            doExecute();
        } catch (Throwable e) {
            end(e);
        }
    }

    private void end(Throwable error) {
        Consumer<Throwable> done = mDone;
        mDone = null;
        if (done != null) {
            done.accept(error);
        }
    }
}
