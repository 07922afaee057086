/*
 * Stand-in for the remote SSH host, for tests and tries only; it is not part of the library or the plugin.
 * A small launcher of an SSH server built on Apache MINA SSHD: it listens on 127.0.0.1 port 22, logs in one
 * user by password (and by the keys of an authorized-keys file, when one is given), runs each exec request
 * through the local shell, allows TCP forwarding, and writes its host key as a known-hosts line to a file.
 */
package org.talnonix.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

public final class StubSshServer {

    public static final String HOST = "127.0.0.1";

    public static final int PORT = 22;

    private StubSshServer() {
    }

    /**
     * Starts the server; authorizedKeysFile may be null. Stop it with {@link SshServer#stop()}.
     */
    public static SshServer start(final String user, final String password, String knownHostsFile,
            String authorizedKeysFile) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(HOST);
        server.setPort(PORT);
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        server.setKeyPairProvider(hostKeys);
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        if (authorizedKeysFile != null) {
            final AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(Paths.get(authorizedKeysFile));
            server.setPublickeyAuthenticator((u, key, session) -> user.equals(u) && keys.authenticate(u, key, session));
        }
        // Every command runs as the user of this process, whoever logged in, unlike a real sshd,
        // which runs it as the login user.
        server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command)
                .createShell(channel));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();

        KeyPair hostKey = hostKeys.loadKeys(null).iterator().next();
        String line = HOST + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n";
        Files.write(Paths.get(knownHostsFile), line.getBytes(StandardCharsets.UTF_8));
        return server;
    }

    /**
     * Runs the server until the process is stopped: user password knownHostsFile [authorizedKeysFile]
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StubSshServer user password knownHostsFile [authorizedKeysFile]");
            System.exit(2);
        }
        start(args[0], args[1], args[2], args.length > 3 ? args[3] : null);
        System.out.println("SSH stub server listening on " + HOST + ":" + PORT + ", host key in " + args[2]);
        Thread.currentThread().join();
    }

}
