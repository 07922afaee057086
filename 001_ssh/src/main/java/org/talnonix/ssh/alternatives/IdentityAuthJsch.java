/*
 * Builds JSch sessions that authenticate with a private key file and an optional passphrase.
 * initialize checks the injected settings, registers the known hosts file and the identity, and
 * only then stores the JSch instance in the shared field. getJschSessionBuilder calls initialize
 * first, so any builder it returns has a configured instance. Each build call creates a new
 * session for the configured user, host and port with strict host key checking.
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
 * Identity authentication (key, passfrase) configuration for Jsch
 */
public class IdentityAuthJsch extends AbstractAuthJsch implements ConfiguredJSch {

	private static final Logger LOG = Logger.getLogger(IdentityAuthJsch.class);

	@Inject
	@ConfigParam
	private String identityPath;

	@Inject
	@ConfigParam
	private String identityPassword;

	/**
	 * Creates and validates the JSch instance on first use.
	 */
	public void initialize() {

		if(jsch == null) {
			try {
				// Kept local until every check has passed, so a failed setup runs again on the next call.
				JSch jsch = new JSch();

				if(StringUtils.isBlank(this.username)) {
					throw new IllegalArgumentException("ssh configuration is not correct. username missing");
				}

				// The path must be non-blank and the file must exist; otherwise setup fails before
				// any key is loaded.
				if (!StringUtils.isBlank(identityPath) && new File(identityPath).exists()) {
				} else {
					throw new IllegalArgumentException("ssh configuration is not correct. identity path missing or file doesn't exist, identityPath="+identityPath);
				}

				// A blank or absent known hosts file is skipped, and the instance is left with no
				// stored host entries.
				if (StringUtils.isNotBlank(knownHosts)
                        && new File(knownHosts).exists()) {
                    jsch.setKnownHosts(knownHosts);
                }


				// defaultIfEmpty turns an empty passphrase into null, so it is passed as no
				// passphrase at all.
				jsch.addIdentity(identityPath, StringUtils.defaultIfEmpty(identityPassword, null));

				// Example: a port of 0 or -1 fails here, while the default of 22 passes.
				if (port != null && port > 0) {
				} else {
					throw new IllegalArgumentException("ssh configuration is not correct. port missing or has non-positive value");

				}
				this.jsch = jsch;

			} catch (JSchException e) {
				// A JSchException from setKnownHosts or addIdentity is rethrown unchecked with the
				// same message.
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

		// Setup runs before the builder is returned, so configuration errors surface here rather
		// than at build time; repeat calls only log that setup is skipped.
		initialize();

		return new Builder<Session>() {

			@Override
			public Session build() {

				LOG.debug("building ssh session with configuration: IdentityAuthJsch [identityPath="+identityPath+", " +
						"identityPassword="+ LoggingUtils.mask(identityPassword)+", hostIp="+hostIp+"]");

				Session session = null;

				try {
					session = jsch.getSession(username, hostIp,
	                        port);
				} catch (JSchException e) {
					throw new RuntimeException(e.getMessage(), e);
				}

				// JSch then refuses a host whose key is not in the known hosts entries.
				session.setConfig("StrictHostKeyChecking", "yes");

				return session;
			}
		};
	}

	@Override
	public String toString() {
		// Reports the same fields as the debug log in build, with the passphrase passed through
		// LoggingUtils.mask.
		return "IdentityAuthJsch [identityPath=" + identityPath
				+ ", identityPassword=" + LoggingUtils.mask(identityPassword) + ", hostIp="
				+ hostIp + "]";
	}

}
