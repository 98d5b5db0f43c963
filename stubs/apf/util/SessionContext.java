// Stand-in for the platform's apf.util.SessionContext: the EntityManager bound to the current
// thread, and whether this context opened it (the creator begins, commits and closes).
package apf.util;

import javax.persistence.EntityManager;

import org.hibernate.Session;

public class SessionContext {
	private EntityManager entityManager;
	private boolean creater;

	SessionContext(EntityManager entityManager, boolean creater) {
		this.entityManager = entityManager;
		this.creater = creater;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	public Session getHibernateSession() {
		return entityManager.unwrap(Session.class);
	}

	public boolean isCreater() {
		return creater;
	}
}
