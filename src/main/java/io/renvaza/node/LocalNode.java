package io.renvaza.node;

import java.util.Map;

/** This process's own node: its index comes from the node server when it registers. */
public class LocalNode extends NodeInfo {
    public LocalNode(String region, String name, int port) {
        super(region, name, -1, null, port);
    }

    protected void onRegistered() {
    }

    protected void onRequiredConfigEntriesLoaded(Map<String, String> configEntries) {
    }
}
