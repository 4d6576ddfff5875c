package io.renvaza.node;

/** Registers the node and takes the index that the node server gives it. */
public class RegisterNodeTask extends NodeTask<Integer> {
    public RegisterNodeTask(NodeApplication<?, ?> application, LocalNode node) {
        super(application, node);
    }

    @Override
    Integer request(NodeClient client) throws Exception {
        return client.register(mNode);
    }

    @Override
    void onResponse(Integer index) {
        mNode.setIndex(index);
        mNode.onRegistered();
    }
}
