/*
 * Builds JSch sessions that log in with a username and password. initialize validates the injected
 * username, password and port, and registers the known hosts file when it exists. It stores the
 * JSch instance in the shared field only after all checks pass. getJschSessionBuilder runs that
 * setup first, and each build on the returned builder creates a new session, sets the password on
 * it and enables strict host key checking.
 */
package org.talnonix.ssh.alternatives;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.talnonix.config.ConfigParam;
import org.talnonix.logging.LoggingUtils;
import org.talnonix.ssh.Builder;
import org.talnonix.ssh.ConfiguredJSch;

/**
 * Password based authentication configuration for Jsch library
 */
public class PasswordAuthJsch extends AbstractAuthJsch implements ConfiguredJSch {

	private static final Logger LOG = Logger.getLogger(PasswordAuthJsch.class);

	@Inject
	@ConfigParam
	private String password;

	/**
	 * Creates and validates the JSch instance on first use.
	 */
	public void initialize() {
		if(jsch == null) {
			try {
				// Kept local until every check has passed, so a failed setup runs again on the next call.
				JSch jsch = new JSch();

				if(StringUtils.isBlank(this.username) ) {
					throw new IllegalArgumentException("ssh configuration is not correct. username missing");
				}

				// The password is the only credential the session gets, so a blank one is
				// rejected.
				if(StringUtils.isBlank(this.password) ) {
					throw new IllegalArgumentException("ssh configuration is not correct. password missing");
				}

				// Known hosts are optional: a blank path or absent file leaves the instance
				// without host entries.
				if(StringUtils.isNotBlank(this.knownHosts)
                        && new File(this.knownHosts).exists()) {
					jsch.setKnownHosts(this.knownHosts);
				}

				// Example: the default port 22 passes; null, 0 or a negative value stops setup and
				// leaves jsch null.
				if(this.port != null && this.port > 0) {
				} else {
					throw new IllegalArgumentException("ssh configuration is not correct. port missing or has non-positive value");
				}
				this.jsch = jsch;
			} catch (JSchException e) {
				// Only setKnownHosts can raise JSchException in this block; it is rethrown
				// unchecked with its message.
				throw new RuntimeException(e.getMessage(), e);
			}
		}  else {
			LOG.info("initialization is no needed, skipping");
		}
	}

	/* (non-Javadoc)
	 * @see org.talnonix.ssh.ConfiguredJSch#getJschSessionBuilder()
	 */
	@Override
	public Builder<Session> getJschSessionBuilder() {

		// Setup runs before the builder exists, so bad configuration throws here instead of on
		// build.
		initialize();

		return new Builder<Session>()  {

			@Override
			public Session build() {

				LOG.debug("building ssh session with configuration: PasswordAuthJsch [password='"+ LoggingUtils.mask(password)+"'" +
						", username='"+username+"', hostIp='"+hostIp+"']");

				Session session = null;
				try {
					session = jsch.getSession(username, hostIp,
							port);
				} catch (JSchException e) {
					throw new RuntimeException(e.getMessage(), e);
				}

				// The password is set on each new session, not on the shared JSch instance.
				session.setPassword(password);

				// With strict checking, JSch refuses a host that is missing from known hosts when
				// the session connects.
				session.setConfig("StrictHostKeyChecking", "yes");

				return session;
			}

		};
	}

	@Override
	public String toString() {
		return "PasswordAuthJsch [password='" + LoggingUtils.mask(password) + "', username='"
				+ username + "', hostIp='" + hostIp + "']";
	}
}
