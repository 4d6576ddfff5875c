package io.renvaza.event;

import io.renvaza.os.Task;

/** A writer creates its table if missing; a reader finds its next entry id. */
public class InitializingLogAccessor extends Task {
    private final LogAccessor mAccessor;

    public InitializingLogAccessor(LogAccessor accessor) {
        mAccessor = accessor;
    }

    @Override
    protected void doExecute() throws Throwable {
        mAccessor.initialize(mAccessor.getMySQL().getConnection());
        finish();
    }
}
