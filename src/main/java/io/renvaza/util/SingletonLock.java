/*
 * Takes an exclusive lock on a named file, creating the file if needed, and throws if the lock
 * cannot be had.
 */
package io.renvaza.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * An exclusive lock on a file, held for the life of the process, so that one instance runs per folder.
 */
public class SingletonLock {
    private static final List<FileLock> sHeldLocks = new ArrayList<>();

    private final String mFileName;

    public SingletonLock(String fileName) {
        mFileName = fileName;
    }

    public void lock() {
        FileLock lock;
        try {
            lock = FileChannel.open(Paths.get(mFileName), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                    .tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            lock = null;
        }
        if (lock == null) {
            throw new IllegalStateException("Another instance holds the lock on " + mFileName);
        }
        // The static list keeps every lock and its channel referenced, and nothing removes them,
        // so the locks last until the process exits.
        synchronized (sHeldLocks) {
            sHeldLocks.add(lock);
        }
    }
}
