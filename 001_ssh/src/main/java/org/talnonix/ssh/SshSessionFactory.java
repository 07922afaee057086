package org.talnonix.ssh;

import com.jcraft.jsch.Session;

public interface SshSessionFactory {

    /**
     * Every session obtained here must be handed back through returnSession.
     */
    public Session getSession();

    public void returnSession(Session session);

}
