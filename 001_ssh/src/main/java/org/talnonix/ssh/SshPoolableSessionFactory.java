/*
 * Keeps connected JSch sessions in one application-wide Commons Pool so commands and copies reuse
 * connections instead of opening one per call. New sessions come from the injected Builder and are
 * connected as they are created. init runs after injection through @PostConstruct and must finish
 * before getSession or returnSession is used. Callers borrow with getSession and must hand the
 * same session back through returnSession.
 */
package org.talnonix.ssh;

import com.jcraft.jsch.Session;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

@ApplicationScoped
public class SshPoolableSessionFactory implements SshSessionFactory {

    private static final Logger LOG = Logger.getLogger(SshPoolableSessionFactory.class);

    @Inject
    private Builder<Session> sessionBuilder;

    private ObjectPool sessionPool;

    /**
     * Read only in init; changing it afterwards does not resize the pool.
     */
    private int maxActive = 10;

    @PostConstruct
    public void init() {
        GenericObjectPool genericPool = new GenericObjectPool(new SshSessionPoolableObjectFactory());
        // Once maxActive sessions are borrowed, the pool creates more instead of blocking or
        // failing, so 10 is a soft limit.
        genericPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
        // Each borrow runs validateObject, so a session that lost its connection while idle is
        // destroyed rather than handed out.
        genericPool.setTestOnBorrow(true);
        genericPool.setMaxActive(maxActive);
        sessionPool = genericPool;
    }

    @Override
    public Session getSession() {
        return borrowSession(sessionPool);
    }

    @Override
    public void returnSession(Session session) {
        returnSession(session, sessionPool);
    }

    private Session borrowSession(ObjectPool pool) {
        try {
            return (Session) pool.borrowObject();
        } catch (Exception e) {
            LOG.error("Could not borrow SSH session from pool", e);
            // Failures are logged and turned into null; SshTask and SCPTask check for null and
            // abort.
            return null;
        }
    }

    private void returnSession(Session session, ObjectPool pool) {
        try {
            pool.returnObject(session);
        } catch (Exception e) {
            String host = "unknown";
            if (session != null) {
                host = session.getHost();
            }
            LOG.error("Could not return SSH session from pool for cluster: " + host, e);
        }
    }

    private class SshSessionPoolableObjectFactory implements PoolableObjectFactory {

        public Object makeObject() throws Exception {
            Session session = sessionBuilder.build();
            session.connect();
            return session;
        }

        public void destroyObject(Object session) throws Exception {
            Session s = (Session) session;
            if (s.isConnected())
                s.disconnect();
        }

        public boolean validateObject(Object session) {
            Session s = (Session) session;
            if (!s.isConnected())
                return false;
            return true;
        }

        public void activateObject(Object obj) throws Exception {
        }

        public void passivateObject(Object obj) throws Exception {
        }

    }
}
