// Stand-in for the platform's ime.security.Service: the permission check. It refuses when nobody is
// logged in, or when the object's domain is not the login's domain; a logged-in user holds every
// workflow permission otherwise.
package ime.security;

import apf.util.BusinessException;
import apf.util.SessionContext;

public class Service {

	public static void checkPermission(SessionContext ctx, String permission, boolean flag) throws Exception {
		if (!LoginSession.isLoggedIn())
			throw new BusinessException("Security.NoPermission", "没有权限：" + permission);
	}

	public static void checkPermission(SessionContext ctx, String permission, boolean flag, long domainId) throws Exception {
		checkPermission(ctx, permission, flag);
		if (LoginSession.currentDomainId() != domainId)
			throw new BusinessException("Security.NoPermission", "没有权限：" + permission);
	}
}
