/*
 * Describes a node by region, name, index, address and port, with Gson mapping each field to its
 * JSON key. The package's tasks can fill in the index and address later, after registration and
 * connection.
 */
package io.renvaza.node;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/** A node of the system: its region, name and index, and the address and port that it serves on. */
public class NodeInfo {
    @SerializedName("region") private final String mRegion;
    @SerializedName("name") private final String mName;
    @SerializedName("index") private int mIndex;
    @SerializedName("address") private String mAddress;
    @SerializedName("port") private final int mPort;

    public NodeInfo(String region, String name, int index, String address, int port) {
        mRegion = region;
        mName = name;
        mIndex = index;
        mAddress = address;
        mPort = port;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getName() {
        return mName;
    }

    public int getIndex() {
        return mIndex;
    }

    void setIndex(int index) {
        mIndex = index;
    }

    /** The name that is one per node. */
    public String getFullName() {
        // With region local, name result-logger and index -1, this gives local/result-logger/-1,
        // so nodes that are still at -1 and share a region and name share this name too.
        return mRegion + "/" + mName + "/" + mIndex;
    }

    public String getAddress() {
        return mAddress;
    }

    void setAddress(String address) {
        mAddress = address;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeInfo)) {
            return false;
        }
        NodeInfo node = (NodeInfo)o;
        // Equality and hashCode both use the full name, address and port, so a node's hash changes
        // after setIndex or setAddress.
        return getFullName().equals(node.getFullName()) && Objects.equals(mAddress, node.mAddress)
                && mPort == node.mPort;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFullName(), mAddress, mPort);
    }

    @Override
    public String toString() {
        return getFullName() + "@" + mAddress + ":" + mPort;
    }
}
