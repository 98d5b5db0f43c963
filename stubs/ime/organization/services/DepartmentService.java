// Stand-in for the platform's ime.organization.services.DepartmentService: departments are the
// groups below a domain's "%DepartmentRoot%" group; a department's group names the role of its
// members (the root department has none).
package ime.organization.services;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.entity.Role;

import java.util.List;

import javax.persistence.EntityManager;

public class DepartmentService {

	public static Role getRole(long departmentGroupId, EntityManager em) {
		Group group = em.find(Group.class, departmentGroupId);
		return group == null ? null : group.getMemberRole();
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
