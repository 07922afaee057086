/*
 * CDI producer that picks the session Builder injected into the pool. Key-based JSch is used when
 * useKeyAuth equals "true" in any letter case, and password-based JSch for any other value, null
 * included.
 */
package org.talnonix.ssh;

import com.jcraft.jsch.Session;

import javax.enterprise.inject.Produces;
import javax.inject.Inject;

import org.talnonix.config.ConfigParam;
import org.talnonix.ssh.alternatives.IdentityAuthJsch;
import org.talnonix.ssh.alternatives.PasswordAuthJsch;

public class SshSessionBuilderFactory {

    @Inject
    IdentityAuthJsch identityAuthJsch;

    @Inject
    PasswordAuthJsch passwordAuthJsch;

    @Inject
    @ConfigParam
    private String useKeyAuth;

    @Produces
    public Builder<Session> create() {
        return "true".equalsIgnoreCase(useKeyAuth) ? identityAuthJsch.getJschSessionBuilder() : passwordAuthJsch
                .getJschSessionBuilder();

    }
}
