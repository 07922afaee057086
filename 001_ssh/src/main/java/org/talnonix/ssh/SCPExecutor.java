/*
 * Copies a local file to a remote path in two SSH steps. It first runs mkdir -p for the
 * destination's directory through SshCommandExecutor. Then it streams the file with an SCPTask
 * that borrows a session from the same injected session factory. The copy starts only after the
 * mkdir call returns.
 */
package org.talnonix.ssh;

import com.jcraft.jsch.JSchException;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.talnonix.ssh.exception.SSHException;

public class SCPExecutor {

    private static final Logger LOG = Logger.getLogger(SshCommandExecutor.class);

    @Inject
    private SshSessionFactory sessionFactory;

    @Inject
    SshCommandExecutor commandExecutor;

    /**
     * executes SCP and returns command output
     */
    public SshExecutionOutput scp(final File fileFrom, final String destination) throws SSHException {

        // the destination directory is created on the remote host before copying
        final String path = "/" + FilenameUtils.getPath(destination);
        try {
            commandExecutor.execute(new SshExecutionCommand() {

                @Override
                public String printParams() {
                    return "";
                }

                @Override
                public String getUsername() {
                    // A null username makes SshCommandExecutor run the command directly, without
                    // sudo.
                    return null;
                }

                @Override
                public String getScriptName() {
                    return "mkdir -p " + quoteForShell(path);
                }
            });
        } catch (JSchException e) {
            LOG.error("Could not create destination path: " + destination, e);
            throw new SSHException("Could not SCP file to destination", e);
        }

        LOG.info("executing SCP to destination: " + destination);
        SCPTask scpTask = new SCPTask(fileFrom, destination);
        scpTask.setSessionFactory(sessionFactory);
        scpTask.run();
        return scpTask.getExecutionOutput();
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell sees
     * one literal word; "it's" becomes 'it'\''s'.
     */
    private static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
