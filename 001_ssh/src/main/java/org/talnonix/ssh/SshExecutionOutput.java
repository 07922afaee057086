package org.talnonix.ssh;

/**
 * Result of a remote command or copy: its exit code, and stdout on success or stderr otherwise.
 */
public class SshExecutionOutput {

    /**
     * Kept as a String; callers and tests compare it with "0" for success.
     */
    private String exitCode;

    private String message;

    public String getExitCode() {
        return exitCode;
    }

    public void setExitCode(String exitCode) {
        this.exitCode = exitCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
