package org.talnonix.example;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.talnonix.ssh.SCPExecutor;
import org.talnonix.ssh.SshCommandExecutor;
import org.talnonix.ssh.SshExecutionCommand;
import org.talnonix.ssh.SshExecutionOutput;

/**
 * A caller of the library: boots Weld SE, then by its arguments
 * <ul>
 * <li>{@code run <script> [params...]} runs a command as the SSH login user,</li>
 * <li>{@code sudo <user> <script> [params...]} runs it as another user,</li>
 * <li>{@code scp <file> <destination>} copies a file,</li>
 * </ul>
 * and prints the exit code and the message. Settings come from config.properties or system properties.
 */
public class SshExample {

    public static void main(String[] args) {
        // Stays 1 unless a command completes, so every error path exits with 1.
        int status = 1;
        WeldContainer container = new Weld().initialize();
        try {
            SshExecutionOutput output;
            // run needs a script, sudo needs a user and a script, and scp needs exactly a file and
            // a destination.
            if (args.length >= 2 && "run".equals(args[0])) {
                // A null username runs the command as the login user.
                output = container.select(SshCommandExecutor.class).get().execute(command(null, args, 1));
            } else if (args.length >= 3 && "sudo".equals(args[0])) {
                output = container.select(SshCommandExecutor.class).get().execute(command(args[1], args, 2));
            } else if (args.length == 3 && "scp".equals(args[0])) {
                output = container.select(SCPExecutor.class).get().scp(new File(args[1]), args[2]);
            } else {
                throw new IllegalArgumentException(
                        "usage: run <script> [params...] | sudo <user> <script> [params...] | scp <file> <destination>");
            }
            System.out.println("exit code: " + output.getExitCode());
            if (output.getMessage() != null) {
                // print, not println, because the remote output keeps its own trailing newline.
                System.out.print(output.getMessage());
            }
            status = 0;
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
        } finally {
            container.shutdown();
        }
        // Pooled JSch sessions keep non-daemon threads alive.
        System.exit(status);
    }

    /**
     * script is the index of the script name in args; everything after it becomes the parameters.
     */
    private static SshExecutionCommand command(final String username, String[] args, final int script) {
        // Joined with single spaces: "run ls -l /tmp" gives ls with "-l /tmp". An argument holding
        // a space can no longer be told from two.
        final String params = StringUtils.join(Arrays.copyOfRange(args, script + 1, args.length), ' ');
        return new SshExecutionCommand() {

            public String getUsername() {
                return username;
            }

            public String getScriptName() {
                return args[script];
            }

            public String printParams() {
                return params;
            }
        };
    }

}
