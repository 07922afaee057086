/*
 * Turns an SshExecutionCommand into one shell line and runs it on a pooled session through a fresh
 * SshTask, returning that task's output.
 */
package org.talnonix.ssh;

import com.jcraft.jsch.JSchException;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SshCommandExecutor {

    private static final Logger LOG = Logger.getLogger(SshCommandExecutor.class);

    @Inject
    private SshSessionFactory sessionFactory;

    /**
     * executes command and returns command output
     */
    public SshExecutionOutput execute(SshExecutionCommand command) throws JSchException {
        String cmd = "";
        // A blank or null username gives plain "script params"; otherwise user "app", script
        // "deploy.sh" and params "-v" give sudo -u app -i -- 'deploy.sh' -v.
        if (StringUtils.isBlank(command.getUsername())) {
            cmd = command.getScriptName() + " " + command.printParams();
        } else {
            cmd = "sudo -u " + command.getUsername() + " -i -- '" + command.getScriptName() + "' " + command.printParams();
        }

        SshTask sshTask = new SshTask(cmd);
        sshTask.setSessionFactory(sessionFactory);

        LOG.info("executing command " + cmd);
        sshTask.run();
        return sshTask.getOutput();
    }

}
