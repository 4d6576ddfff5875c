package io.renvaza.node;

/** Connects the node client to the node server and sets the node's address. */
public class InitializeNodeTask extends NodeTask<String> {
    public InitializeNodeTask(NodeApplication<?, ?> application, LocalNode node) {
        super(application, node);
    }

    @Override
    String request(NodeClient client) throws Exception {
        client.connect();
        return client.getLocalAddress();
    }

    @Override
    void onResponse(String address) {
        mNode.setAddress(address);
    }
}
