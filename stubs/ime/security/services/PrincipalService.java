// Stand-in for the platform's ime.security.services.PrincipalService: finds a principal by login id
// in the current thread's session.
package ime.security.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.security.entity.Principal;

import java.util.List;

public class PrincipalService {

	@SuppressWarnings("unchecked")
	public Principal getPrincipal(String loginId) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			List<Principal> list = ctx.getEntityManager()
					.createQuery("from Principal p where p.loginId = :loginId")
					.setParameter("loginId", loginId).getResultList();
			return list.isEmpty() ? null : list.get(0);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
