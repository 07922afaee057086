/*
 * Maven goal, bound to the initialize phase by default, that opens a password-authenticated SSH
 * session from the configured connection and then adds one local port forward per configured
 * tunnel on that session.
 */
package org.talnonix.ssh.mojo;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo( defaultPhase = LifecyclePhase.INITIALIZE, name = "tunnel")
public class SSHTunnelMojo extends AbstractMojo {

    @Parameter
    private Connection connection;

    @Parameter
    private List<Tunnel> tunnels;
    private static final Logger log = Logger.getLogger(SSHTunnelMojo.class);

    public void execute() throws MojoExecutionException {

        JSch jsch = new JSch();

        try {
            // Only user and host are passed, so JSch uses its default SSH port 22.
            Session session = jsch.getSession(connection.getUser(), connection.getHost());
            session.setPassword(connection.getPassword());

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            // The session must be connected before port forwards can be added to it.
            session.connect();

            for (Tunnel tunnel : tunnels) {
                // Binds the local port on loopback to remotePort on remoteHost as seen from the
                // SSH server, e.g. local 15432 to db:5432.
                session.setPortForwardingL(tunnel.getLocalPort(), tunnel.getRemoteHost(), tunnel.getRemotePort());
            }

        } catch (JSchException e) {
            log.error("error opening tunnel", e);
            // Rethrown unchecked, so a failed connect or port bind stops the build.
            throw new RuntimeException(e.getMessage(), e);
        }

    }
}
