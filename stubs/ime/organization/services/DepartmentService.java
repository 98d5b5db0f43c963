// Stand-in for the platform's ime.organization.services.DepartmentService: departments are the
// groups below a domain's "%DepartmentRoot%" group, and a department's role is the role placed
// under its group.
package ime.organization.services;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.entity.Role;

import java.util.List;

import javax.persistence.EntityManager;

public class DepartmentService {

	@SuppressWarnings("rawtypes")
	public static Role getRole(long departmentGroupId, EntityManager em) {
		List list = em.createQuery("from Role r where r.group.id = :groupId order by r.id")
				.setParameter("groupId", departmentGroupId).getResultList();
		return list.isEmpty() ? null : (Role) list.get(0);
	}

	public static boolean isDepartmentRoot(Domain domain, Group group) {
		return group != null && "%DepartmentRoot%".equals(group.getName()) && group.getParent() != null
				&& group.getParent().getId() == domain.getMainGroup().getId();
	}

	@SuppressWarnings("rawtypes")
	public static Group findDepartmentGroup(String departmentName, EntityManager em) {
		List list = em.createQuery("from Group g where g.name = :name order by g.id")
				.setParameter("name", departmentName).getResultList();
		return list.isEmpty() ? null : (Group) list.get(0);
	}
}
