/*
 * Collects config keys once, at construction, and fetches each from the node server; the node
 * receives all the values together through onRequiredConfigEntriesLoaded.
 */
package io.renvaza.node;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Asks the node server for the keys that the callback adds, until all are there. */
public class RequireConfigEntriesTask extends NodeTask<Map<String, String>> {
    /**
     * Keeps the keys in the order the callback added them and drops duplicates.
     */
    private final Set<String> mKeys = new LinkedHashSet<>();

    public RequireConfigEntriesTask(NodeApplication<?, ?> application, LocalNode node, Consumer<Set<String>> keys) {
        super(application, node);
        keys.accept(mKeys);
    }

    @Override
    Map<String, String> request(NodeClient client) throws Exception {
        Map<String, String> entries = new HashMap<>();
        for (String key : mKeys) {
            String value = client.getConfigEntry(key);
            if (value == null) {
                // Failing here makes NodeTask retry the whole set, so every key is asked for
                // again.
                throw new IOException("No config entry " + key);
            }
            entries.put(key, value);
        }
        return entries;
    }

    @Override
    void onResponse(Map<String, String> entries) {
        mNode.onRequiredConfigEntriesLoaded(entries);
    }
}
