// Stand-in for the platform's ime.core.services.DynamicEntityService: reads and creates rows of
// dynamic-map entities in the current session; createEntity converts the string-encoded values to
// the mapped property types (dates as epoch milliseconds).
package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;

public class DynamicEntityService {

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEntity(long id, String entityName) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			return (Map<String, Object>) ctx.getHibernateSession().get(entityName, id);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public static Map<String, Object> createEntity(String entityName, Map<String, String> params, Object options) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			Session session = ctx.getHibernateSession();
			ClassMetadata meta = session.getSessionFactory().getClassMetadata(entityName);
			Map<String, Object> entity = new HashMap<String, Object>();
			String[] names = meta.getPropertyNames();
			for (int i = 0; i < names.length; i++) {
				String value = params.get(names[i]);
				if (value != null)
					entity.put(names[i], convert(value, meta.getPropertyTypes()[i].getReturnedClass()));
			}
			if (ctx.isCreater())
				session.getTransaction().begin();
			session.save(entityName, entity);
			if (ctx.isCreater())
				session.getTransaction().commit();
			return entity;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	private static Object convert(String value, Class<?> type) {
		if (type == Long.class)
			return Long.valueOf(value);
		if (type == Integer.class)
			return Integer.valueOf(value);
		if (type == Double.class)
			return Double.valueOf(value);
		if (type == Boolean.class)
			return Boolean.valueOf(value);
		if (Date.class.isAssignableFrom(type))
			return new Date(Long.parseLong(value));
		return value;
	}
}
