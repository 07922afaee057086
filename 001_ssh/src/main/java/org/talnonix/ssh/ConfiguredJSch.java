/*
 * Exposes a builder of JSch sessions set up for one authentication style.
 */
package org.talnonix.ssh;

import com.jcraft.jsch.Session;

public interface ConfiguredJSch {

    public Builder<Session> getJschSessionBuilder();

}
