/*
 * Runs one shell command on a pooled SSH session and stores its result in an SshExecutionOutput,
 * read through getOutput. run borrows a session, opens an exec channel, reads standard output to
 * the end and waits for the channel to close. It then records the exit status, with stdout on
 * success or stderr on failure. The channel is disconnected and the session returned whether the
 * command succeeds or throws.
 */
package org.talnonix.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class SshTask {
    private static final Logger LOG = Logger.getLogger(SshTask.class);

    private String command;
    private SshSessionFactory sessionFactory;
    private SshExecutionOutput sshExecutionOutput;
    private Channel channel;

    public SshTask(String command) {
        this.command = command;
        sshExecutionOutput = new SshExecutionOutput();
    }

    public void setSessionFactory(SshSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void run() {
        Session session = null;
        try {
            session = sessionFactory.getSession();
            if (session == null) {
                throw new RuntimeException("could not retreive ssh session");
            }

            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing command: " + command);
            }

            // The remote command gets no stdin. Both output streams are attached before connect, so
            // output that the command writes at once is not lost.
            channel.setInputStream(null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ((ChannelExec) channel).setErrStream(baos);
            InputStream in = channel.getInputStream();
            channel.connect();

            StringWriter writer = new StringWriter();
            // Blocks until the remote side closes stdout, decoding the bytes as UTF-8.
            IOUtils.copy(in, writer, "UTF-8");

            // Spins until the channel reports closed, since JSch sets the exit status only when
            // the channel closes and getExitStatus returns -1 before that.
            while (!channel.isClosed()) {
            }

            sshExecutionOutput.setExitCode(String.valueOf(channel.getExitStatus()));
            // Exit 0 keeps stdout as the message; any other code, for example 127, keeps the
            // captured stderr instead, and both streams are logged.
            if (channel.getExitStatus() == 0) {
                LOG.debug("exit code is: " + channel.getExitStatus() + " message: " + writer.toString());
                sshExecutionOutput.setMessage(writer.toString());
            } else {
                LOG.error("exit code is: " + channel.getExitStatus() + " reason: " + baos.toString() + " message: "
                        + writer.toString());
                sshExecutionOutput.setMessage(baos.toString());
            }

        } catch (Exception e) {
            // Checked and unchecked failures, a null session included, leave as RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                sessionFactory.returnSession(session);
            }
        }
    }

    public SshExecutionOutput getOutput() {
        return sshExecutionOutput;
    }

}
