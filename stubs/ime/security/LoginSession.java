// Stand-in for the platform's ime.security.LoginSession: the login of the current thread (principal,
// domain, login name) and its attributes. login/logout are what the host and the tests use to sign
// a user in; the getters throw when nobody is logged in.
package ime.security;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;

import ime.security.entity.Principal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class LoginSession {
	private static class Login {
		long principalId;
		long domainId;
		String loginName;
	}

	private static final ThreadLocal<Login> login = new ThreadLocal<Login>();
	private static final ThreadLocal<Map<String, Object>> attributes = ThreadLocal.withInitial(HashMap::new);

	/** Signs in the principal with that login id in the domain of that name. */
	@SuppressWarnings("unchecked")
	public static void login(String loginId, String domainName) throws Exception {
		EntityManager em = EntityManagerUtil.getFactory().createEntityManager();
		try {
			List<Principal> list = em.createQuery("from Principal p where p.loginId = :loginId and p.domain.name = :domain")
					.setParameter("loginId", loginId).setParameter("domain", domainName).getResultList();
			if (list.isEmpty())
				throw new BusinessException("Security.LoginFailed", "Unknown user " + loginId + "@" + domainName);
			Login l = new Login();
			l.principalId = list.get(0).getId();
			l.domainId = list.get(0).getDomain().getId();
			l.loginName = loginId;
			login.set(l);
		} finally {
			em.close();
		}
	}

	public static void logout() {
		login.remove();
		attributes.remove();
	}

	public static boolean isLoggedIn() {
		return login.get() != null;
	}

	private static Login current() throws BusinessException {
		Login l = login.get();
		if (l == null)
			throw new BusinessException("Security.NotLoggedIn", "Nobody is logged in.");
		return l;
	}

	public static long currentDomainId() throws Exception {
		return current().domainId;
	}

	public static long currentPrincipalId() throws Exception {
		return current().principalId;
	}

	public static String currentLoginName() throws Exception {
		return current().loginName;
	}

	public static void setCurrentAttribute(String name, Object value) {
		attributes.get().put(name, value);
	}

	public static Object getCurrentAttribute(String name) {
		return attributes.get().get(name);
	}
}
