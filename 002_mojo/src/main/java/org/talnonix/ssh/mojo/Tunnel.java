package org.talnonix.ssh.mojo;

/**
 * One local port forward, to remoteHost:remotePort as seen from the SSH host; Maven fills it from a
 * {@code <tunnel>}.
 */
public class Tunnel {

    private int localPort;

    private String remoteHost;

    /**
     * An omitted port stays 0, the int default.
     */
    private int remotePort;

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

}
