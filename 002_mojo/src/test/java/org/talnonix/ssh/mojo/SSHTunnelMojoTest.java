/*
 * Drives SSHTunnelMojo against a stub SSH server that accepts password login for tester only, with
 * no key file. Each test builds the Connection, Tunnel and goal objects by writing private fields
 * through reflection, then calls execute. One test checks that a line sent by a loopback service
 * reaches a client of the forwarded local port; the other that a wrong password surfaces as a
 * RuntimeException.
 */
package org.talnonix.ssh.mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talnonix.stubs.StubSshServer;

/**
 * Runs the goal against the stub SSH server; setting the fields stands in for Maven's injection.
 */
public class SSHTunnelMojoTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SshServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubSshServer.start("tester", "secret", tmp.newFile("known_hosts").getPath(), null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Takes field name, value pairs; getDeclaredField looks only at the target's own class, and
     * int fields accept the boxed Integer values.
     */
    private static <T> T set(T target, Object... fieldsAndValues) throws Exception {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Field field = target.getClass().getDeclaredField((String) fieldsAndValues[i]);
            field.setAccessible(true);
            field.set(target, fieldsAndValues[i + 1]);
        }
        return target;
    }

    private static SSHTunnelMojo mojo(String password, int localPort, int remotePort) throws Exception {
        Connection connection = set(new Connection(), "host", StubSshServer.HOST, "user", "tester", "password",
                password);
        Tunnel tunnel = set(new Tunnel(), "localPort", localPort, "remoteHost", "127.0.0.1", "remotePort",
                remotePort);
        return set(new SSHTunnelMojo(), "connection", connection, "tunnels", Collections.singletonList(tunnel));
    }

    @Test
    public void forwardsLocalPortToRemoteService() throws Exception {
        final ServerSocket service = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Serves one client, then closes its socket, so the line is followed by end of stream.
        Thread answer = new Thread(() -> {
            try (Socket client = service.accept()) {
                client.getOutputStream().write("through the tunnel\n".getBytes("UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        answer.start();
        int localPort;
        // Closed at once so the mojo can bind the port number it reported.
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }

        mojo("secret", localPort, service.getLocalPort()).execute();

        // Connecting right after execute expects the forward to be live by the time the goal
        // returns.
        try (Socket socket = new Socket("127.0.0.1", localPort)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            assertEquals("through the tunnel", reader.readLine());
        } finally {
            service.close();
        }
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        SSHTunnelMojo mojo = mojo("wrong", 1, 1);

        assertEquals("Auth fail", assertThrows(RuntimeException.class, mojo::execute).getMessage());
    }

}
