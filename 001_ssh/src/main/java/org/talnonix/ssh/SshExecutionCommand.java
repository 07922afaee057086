package org.talnonix.ssh;

public interface SshExecutionCommand {

    /**
     * if username is empty, will be used user as specified in SSH credentials
     */
    String getUsername();

    /**
     * Goes first on the command line, and the text from printParams is appended after a space.
     */
    String getScriptName();

    String printParams();
}
