/*
 * Holds the injected connection settings shared by the JSch authentication subclasses, plus a
 * default port and the JSch instance that the subclasses set up later.
 */
package org.talnonix.ssh.alternatives;

import com.jcraft.jsch.JSch;

import javax.inject.Inject;

import org.talnonix.config.ConfigParam;

/**
 * Abstract implementation for Jsch configuration which provides basic options.
 */
public abstract class AbstractAuthJsch {

    @Inject
    @ConfigParam
    protected String knownHosts;

    @Inject
    @ConfigParam
    protected String username;

    @Inject
    @ConfigParam
    protected String hostIp;

    protected Integer port = 22;

    protected JSch jsch = null;

}
