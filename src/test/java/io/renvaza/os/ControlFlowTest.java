/*
 * Checks that a ControlFlow whose first block throws skips the later block, still runs its finally
 * task, and passes that same exception to the execute listener.
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ControlFlowTest {
    /**
     * Builds a Task that records its name, then either throws the given error or calls finish(); a
     * null error means the step succeeds.
     */
    private static Task step(List<String> steps, String name, RuntimeException error) {
        return new Task() {
            @Override
            protected void doExecute() {
                steps.add(name);
                if (error != null) {
                    throw error;
                }
                finish();
            }
        };
    }

    @Test
    public void failedBlockSkipsTheRestRunsFinallyAndHandsTheErrorToTheListenerOnTheMainThread() throws Exception {
        List<String> steps = new ArrayList<>();
        RuntimeException failure = new RuntimeException("block failed");
        CompletableFuture<Throwable> result = new CompletableFuture<>();
        new ControlFlow()
                .__block(step(steps, "first", failure))
                .__block(step(steps, "second", null))
                .__finally(step(steps, "finally", null))
                .execute((context, error) -> {
                    steps.add(Thread.currentThread().getName());
                    result.complete(error);
                });

        // The timeout makes the test fail instead of hanging if the listener is never called.
        assertSame(failure, result.get(10, TimeUnit.SECONDS));
        // "second" is missing because the failure skips it, and the listener's thread name comes
        // after "finally".
        assertEquals(List.of("first", "finally", "main-handler"), steps);
    }
}
