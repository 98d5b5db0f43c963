// Stand-in for the platform's ime.security.services.RoleService: looks roles up by name and uid, and
// creates a role under a group in the caller's session.
package ime.security.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Group;
import ime.security.entity.Role;

import java.util.List;

import javax.persistence.EntityManager;

public class RoleService {

	public static Role findRole(String name, EntityManager em) {
		return first(em.createQuery("from Role r where r.name = :v").setParameter("v", name).getResultList());
	}

	public static Role findRoleFromUid(String uid, EntityManager em) {
		if (uid == null)
			return null;
		return first(em.createQuery("from Role r where r.uid = :v").setParameter("v", uid).getResultList());
	}

	@SuppressWarnings("rawtypes")
	private static Role first(List list) {
		return list.isEmpty() ? null : (Role) list.get(0);
	}

	public Role createRole(Role role, long groupId) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			role.setGroup(em.getReference(Group.class, groupId));
			if (ctx.isCreater())
				em.getTransaction().begin();
			em.persist(role);
			if (ctx.isCreater())
				em.getTransaction().commit();
			return role;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
