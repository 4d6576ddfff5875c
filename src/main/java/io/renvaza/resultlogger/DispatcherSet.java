/*
 * Keeps registered result dispatchers indexed two ways: filter dispatchers by remote processor id,
 * and direct dispatchers by remote processor id and then by the remote node's full name. mItems
 * holds every accepted dispatcher in insertion order for iteration. Adding a dispatcher whose key
 * is already present is ignored, so the first one registered for a key stays and mItems never gets
 * a duplicate.
 */
package io.renvaza.resultlogger;

import io.renvaza.node.NodeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DispatcherSet {
    private final Map<Integer, FilterDispatcher> mFilterDispatchers = new HashMap<>();
    private final Map<Integer, Map<String, DirectDispatcher>> mDirectDispatchers = new HashMap<>();
    private final List<ResultDispatcher> mItems = new ArrayList<>();

    boolean containsFilterDispatcher(int processorId) {
        return mFilterDispatchers.containsKey(processorId);
    }

    /**
     * Checks the outer map first so that an unknown processor id gives false rather than a lookup
     * on a null inner map.
     */
    boolean containsDirectDispatcher(int processorId, NodeInfo nodeInfo) {
        if (mDirectDispatchers.containsKey(processorId)) {
            return mDirectDispatchers.get(processorId).containsKey(nodeInfo.getFullName());
        } else {
            return false;
        }
    }

    FilterDispatcher getFilterDispatcher(int processorId) {
        return mFilterDispatchers.get(processorId);
    }

    DirectDispatcher getDirectDispatcher(int processorId, NodeInfo nodeInfo) {
        if (mDirectDispatchers.containsKey(processorId)) {
            return mDirectDispatchers.get(processorId).get(nodeInfo.getFullName());
        } else {
            return null;
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions.
     */
    Collection<ResultDispatcher> items() {
        return mItems;
    }

    void add(FilterDispatcher dispatcher) {
        if (!containsFilterDispatcher(dispatcher.getRemoteProcessorId())) {
            mFilterDispatchers.put(dispatcher.getRemoteProcessorId(), dispatcher);
            mItems.add(dispatcher);
        }
    }

    void add(DirectDispatcher dispatcher) {
        if (!containsDirectDispatcher(dispatcher.getRemoteProcessorId(), dispatcher.getRemoteNode())) {
            // computeIfAbsent creates the inner map the first time a processor id is seen, so
            // later nodes for the same id share it.
            mDirectDispatchers.computeIfAbsent(dispatcher.getRemoteProcessorId(), k -> new HashMap<>())
                    .put(dispatcher.getRemoteNode().getFullName(), dispatcher);
            mItems.add(dispatcher);
        }
    }
}
