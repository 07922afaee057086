/*
 * Checks command runs, sudo runs, copies, key login, rejected configurations and session pooling
 * against one stub SSH server shared by the whole class. The server, its known-hosts file and an
 * encrypted client key are made once in startServer. Each test then boots its own Weld container
 * through boot, which first sets system properties so that ConfigParamProducer returns them ahead
 * of config.properties. After each test the container is shut down and every property in SETTINGS
 * is cleared.
 */
package org.talnonix.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.sshd.server.SshServer;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talnonix.ssh.alternatives.IdentityAuthJsch;
import org.talnonix.ssh.exception.SSHException;
import org.talnonix.stubs.StubSshServer;

/**
 * Runs the library's beans, as a Weld SE container joins them, against the stub SSH server. hostIp and
 * username come from the test's config.properties, the other settings from system properties.
 */
public class SshLibraryTest {

    /**
     * Every system property a test may set; shutdown clears each one so the producer falls back to
     * config.properties again, so a new setting passed to boot belongs here too.
     */
    private static final String[] SETTINGS = { "password", "knownHosts", "useKeyAuth", "identityPath",
            "identityPassword" };

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SshServer server;

    private static File knownHosts;

    private static File key;

    private WeldContainer container;

    @BeforeClass
    public static void startServer() throws Exception {
        // Created empty; StubSshServer.start overwrites it with the server's host-key line, which
        // the password and key tests pass as knownHosts.
        knownHosts = tmp.newFile("known_hosts");
        key = tmp.newFile("id_ecdsa");
        File authorizedKeys = tmp.newFile("authorized_keys");
        KeyPair keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        // A 256-bit ECDSA pair whose private key is stored encrypted with the passphrase
        // key-secret, the value logsInByKeyWithPassphrase gives as identityPassword.
        keyPair.writePrivateKey(key.getPath(), "key-secret".getBytes("UTF-8"));
        // The public key goes into the file the server checks key logins against, so this key can
        // log in as tester.
        keyPair.writePublicKey(authorizedKeys.getPath(), "tester");
        server = StubSshServer.start("tester", "secret", knownHosts.getPath(), authorizedKeys.getPath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void shutdown() {
        if (container != null) {
            container.shutdown();
        }
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    /**
     * Settings come as name, value pairs, so an odd count fails on settings[i + 1]. They must be
     * set before the container starts, since the producer reads them when it builds a bean; the
     * container is kept in the field so shutdown can close it.
     */
    private <T> T boot(Class<T> bean, String... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        container = new Weld().initialize();
        return container.select(bean).get();
    }

    private SshCommandExecutor bootWithPassword() {
        return boot(SshCommandExecutor.class, "password", "secret", "knownHosts", knownHosts.getPath());
    }

    private static SshExecutionCommand command(final String username, final String script, final String params) {
        return new SshExecutionCommand() {

            public String getUsername() {
                return username;
            }

            public String getScriptName() {
                return script;
            }

            public String printParams() {
                return params;
            }
        };
    }

    @Test
    public void runsCommandAsLoginUser() throws Exception {
        SshCommandExecutor executor = bootWithPassword();

        // An empty username here and a null one below both run as the login user.
        SshExecutionOutput output = executor.execute(command("", "echo", "hello"));
        assertEquals("0", output.getExitCode());
        assertEquals("hello\n", output.getMessage());

        // A failing command gives a non-zero exit code and a message naming the missing path.
        output = executor.execute(command(null, "ls", "/nonexistent"));
        assertNotEquals("0", output.getExitCode());
        assertTrue(output.getMessage(), output.getMessage().contains("/nonexistent"));
    }

    @Test
    public void runsCommandAsAnotherUserThroughSudo() throws Exception {
        SshExecutionOutput output = bootWithPassword().execute(command("root", "printenv", "SUDO_USER"));

        assertEquals("0", output.getExitCode());
        assertEquals("root\n", output.getMessage());
    }

    @Test
    public void copiesFileIntoNewDirectory() throws Exception {
        bootWithPassword();
        File source = tmp.newFile("source.bin");
        // Holds a zero byte, a newline and non-text values, so any text handling of the content
        // would break the byte-for-byte check.
        byte[] bytes = { 1, 0, 2, 'x', '\n', 3 };
        Files.write(source.toPath(), bytes);
        // Neither directory exists yet and one name has a space; the stub server runs on this
        // machine, so the copy lands in the temporary folder and is read back directly.
        File destination = new File(tmp.getRoot(), "new dir/sub/copy.bin");

        SshExecutionOutput output = container.select(SCPExecutor.class).get().scp(source, destination.getPath());

        assertEquals("0", output.getExitCode());
        assertArrayEquals(bytes, Files.readAllBytes(destination.toPath()));
    }

    @Test(expected = SSHException.class)
    public void refusedCopyEndsInSSHException() throws Exception {
        bootWithPassword();
        File source = tmp.newFile("refused.txt");
        // The destination's parent is a plain file, so no directory can be made there and the copy
        // must end in SSHException.
        File notADirectory = tmp.newFile("plain-file");

        container.select(SCPExecutor.class).get().scp(source, notADirectory.getPath() + "/copy.txt");
    }

    @Test
    public void logsInByKeyWithPassphrase() throws Exception {
        // useKeyAuth is True here and true in the rejection test; both are expected to choose key
        // login.
        SshCommandExecutor executor = boot(SshCommandExecutor.class, "useKeyAuth", "True", "identityPath",
                key.getPath(), "identityPassword", "key-secret", "knownHosts", knownHosts.getPath());

        assertEquals("tester\n", executor.execute(command("", "printenv", "USER")).getMessage());
    }

    @Test
    public void missingCredentialsAreRejected() throws Exception {
        assertRejected("password missing", boot(SshCommandExecutor.class, "knownHosts", knownHosts.getPath()));
        // Closes the first container and clears its settings before the second boot.
        shutdown();
        assertRejected("identity path missing", boot(SshCommandExecutor.class, "useKeyAuth", "true",
                "identityPath", new File(tmp.getRoot(), "absent").getPath(), "knownHosts", knownHosts.getPath()));
    }

    @Test
    public void keyLoginSetUpAgainOnceTheKeyFileIsThere() throws Exception {
        File laterKey = new File(tmp.getRoot(), "later_id_ecdsa");
        IdentityAuthJsch auth = boot(IdentityAuthJsch.class, "identityPath", laterKey.getPath(), "identityPassword",
                "key-secret", "knownHosts", knownHosts.getPath());
        try {
            auth.getJschSessionBuilder();
            fail("expected the missing key file to be rejected");
        } catch (IllegalArgumentException expected) {
        }
        // Once the file exists, the same bean must build a session that connects, so the first
        // failure is not kept.
        Files.copy(key.toPath(), laterKey.toPath());

        Session session = auth.getJschSessionBuilder().build();
        session.connect();
        session.disconnect();
    }

    private static void assertRejected(String reason, SshCommandExecutor executor) throws Exception {
        try {
            executor.execute(command("", "true", ""));
            fail("expected the configuration to be rejected");
        } catch (RuntimeException e) {
            assertTrue(ExceptionUtils.getFullStackTrace(e), ExceptionUtils.getRootCauseMessage(e).contains(reason));
        }
    }

    @Test
    public void poolReusesReturnedSessionsAndReplacesDisconnectedOnes() throws Exception {
        SshSessionFactory pool = boot(SshSessionFactory.class, "password", "secret", "knownHosts",
                knownHosts.getPath());

        Session session = pool.getSession();
        // A returned connected session is handed out again as the same object.
        pool.returnSession(session);
        assertSame(session, pool.getSession());

        // A disconnected session given back is not handed out again; the pool opens a new
        // connected one instead.
        session.disconnect();
        pool.returnSession(session);
        Session replacement = pool.getSession();
        assertNotSame(session, replacement);
        assertTrue(replacement.isConnected());
        pool.returnSession(replacement);
    }

    @Test
    public void unknownHostKeyFailsTheCommand() throws Exception {
        // An empty known-hosts file holds no key for the stub server, so the host-key check is
        // expected to reject the login.
        File emptyKnownHosts = tmp.newFile("empty_known_hosts");

        assertRejected("could not retreive ssh session", boot(SshCommandExecutor.class, "password", "secret",
                "knownHosts", emptyKnownHosts.getPath()));
    }

}
