package org.talnonix.ssh.mojo;

/**
 * The SSH host that the tunnels go through; Maven fills it from the plugin's {@code <connection>}.
 */
public class Connection {

    /**
     * No setters: Maven sets the fields directly, and the tests use reflection.
     */
    private String host;

    private String user;

    private String password;

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

}
