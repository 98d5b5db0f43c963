// Stand-in for the platform's ime.core.services.GroupService: creates a group under a parent in the
// caller's session; Environment.getGroup reads the tree from the database, so it sees the group.
package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Group;

import javax.persistence.EntityManager;

public class GroupService {

	public Group createGroup(long parentGroupId, Group newGroup) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			newGroup.setParent(em.getReference(Group.class, parentGroupId));
			if (ctx.isCreater())
				em.getTransaction().begin();
			em.persist(newGroup);
			if (ctx.isCreater())
				em.getTransaction().commit();
			return newGroup;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
