/*
 * Pushes one local file to a remote host by running scp in sink mode over a JSch exec channel and
 * speaking its byte protocol by hand. run borrows a session from the factory given to
 * setSessionFactory, which must be called before run. It starts "scp -t" with the quoted
 * destination and hands the channel streams to sendFileToRemote. That method exchanges the header,
 * file bytes and acknowledgements in a fixed order. Failures surface as SSHException, and the
 * channel and session are released in every case.
 */
package org.talnonix.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.talnonix.ssh.exception.SSHException;

/**
 * SCPTask copies a file to the remote host through an exec channel running "scp -t".
 * 
 * @see org.talnonix.ssh.SshTask
 */
public class SCPTask {
    private static final Logger LOG = Logger.getLogger(SCPTask.class);

    private static final String SCP_COMMAND = "scp -t ";
    /**
     * A single zero byte is the scp protocol's OK acknowledgement, both sent and expected.
     */
    private static final byte[] ACK = new byte[] { 0 };
    private SshSessionFactory sessionFactory;
    private File fileFrom;
    private String destination;
    private SshExecutionOutput executionOutput;
    private Channel channel;

    public SCPTask(File file, String destination) {
        this.fileFrom = file;
        this.destination = destination;
        this.executionOutput = new SshExecutionOutput();
    }

    public void run() throws SSHException {
        Session session = null;
        String command = SCP_COMMAND + quoteForShell(destination);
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

            // Both streams are taken before connect so the first acknowledgement from remote scp
            // is readable once the channel opens.
            InputStream channelInputStream = channel.getInputStream();
            OutputStream channelOutputStream = channel.getOutputStream();

            channel.connect();
            sendFileToRemote(channelInputStream, channelOutputStream);
            // No remote exit status is read; "0" is recorded because every protocol step was
            // acknowledged.
            executionOutput.setExitCode("0");
        } catch (Exception e) {
            throw new SSHException("Error during SCP file", e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                sessionFactory.returnSession(session);
            }
        }
    }

    private void sendFileToRemote(InputStream in, OutputStream out) throws SSHException {
        // File.length is 0 for a missing file; the FileInputStream below then fails and its
        // IOException becomes SSHException.
        long filesize = fileFrom.length();

        // The header line holds mode 0644, the byte count, the remote file name and a newline; a
        // 1234-byte file sent to "/opt/app/x.war" gives "C0644 1234 x.war\n".
        String command = "C0644 " + filesize + " ";
        command += FilenameUtils.getName(destination);
        command += "\n";
        try {
            // The remote scp first signals with an acknowledgement that it is ready.
            waitForAck(in);
            out.write(command.getBytes());
            out.flush();
            // Remote scp acknowledges the header before it accepts the content bytes.
            waitForAck(in);
            InputStream fileStream = new FileInputStream(fileFrom);
            try {
                IOUtils.copy(fileStream, out);
            } finally {
                IOUtils.closeQuietly(fileStream);
            }
            // After the filesize bytes, a zero byte ends the file, and the last acknowledgement
            // confirms that remote scp received it.
            sendAck(out);
            waitForAck(in);
        } catch (IOException e) {
            LOG.error("Error during scp file", e);
            throw new SSHException("Error during scp file", e);
        }

    }

    private static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private void sendAck(OutputStream out) throws IOException {
        out.write(ACK);
        out.flush();
    }

    private void waitForAck(InputStream in) throws SSHException {
        try {
            // Reply codes are 0 for OK, -1 for end of stream, 1 for an error and 2 for a fatal
            // error; any non-zero code is followed by a message, read up to a newline, a zero byte
            // or end of stream.
            int response = in.read();
            if (response == -1) {
                throw new SSHException("No response from server");
            } else
                if (response != 0) {
                    StringBuilder sb = new StringBuilder();
                    int ch = in.read();
                    while (ch > 0 && ch != '\n') {
                        sb.append((char) ch);
                        ch = in.read();
                    }
                    if (response == 1) {
                        throw new SSHException("server indicated an error: " + sb.toString());
                    }
                    if (response == 2) {
                        throw new SSHException("server indicated a fatal error: " + sb.toString());
                    }
                    throw new SSHException("unknown response, code " + response + " message: " + sb.toString());
                }
        } catch (IOException e) {
            LOG.error("Could not read response from server", e);
            throw new SSHException("Could not read response from server", e);
        }

    }

    public SshSessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SshSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public SshExecutionOutput getExecutionOutput() {
        return executionOutput;
    }

}
