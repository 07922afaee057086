package org.talnonix.ssh;

/**
 * Turns the output of a finished command into a typed result.
 */
public interface SshOutputParser<T> {

    /**
     * Parse SSH command output
     * 
     * @param output
     * @throws IllegalArgumentException thrown when SSH output couldn't be
     *             parsed.
     */
    T parse(SshExecutionOutput output) throws IllegalArgumentException;
}
