// Stand-in for the platform's apf.util.EntityManagerUtil: one RESOURCE_LOCAL EntityManager per
// thread from the "workflow" persistence unit (H2 through Hibernate). Nested currentContext() calls
// share it; only the outermost context is the creator and closes it. beanCopy copies the properties
// the target's isPropertyResetable allows, never the id. Entity classes of other parts (such as
// Java work forms) join the unit through the system property workflow.entities.
package apf.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.cfg.AvailableSettings;

public class EntityManagerUtil {
	/** System property naming the JDBC URL of the database. */
	public static final String DB_URL = "workflow.db.url";
	/** System property naming further entity classes, comma-separated. */
	public static final String ENTITIES = "workflow.entities";

	private static EntityManagerFactory factory;
	private static final ThreadLocal<EntityManager> current = new ThreadLocal<EntityManager>();

	public static synchronized EntityManagerFactory getFactory() {
		if (factory == null) {
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("javax.persistence.jdbc.url",
					System.getProperty(DB_URL, "jdbc:h2:mem:workflow;DB_CLOSE_DELAY=-1"));
			List<Class<?>> classes = new ArrayList<Class<?>>();
			for (String name : System.getProperty(ENTITIES, "").split(",")) {
				if (name.trim().length() > 0) {
					try {
						classes.add(Class.forName(name.trim()));
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			props.put(AvailableSettings.LOADED_CLASSES, classes);
			factory = Persistence.createEntityManagerFactory("workflow", props);
		}
		return factory;
	}

	public static SessionContext currentContext() throws Exception {
		EntityManager em = current.get();
		if (em != null && em.isOpen())
			return new SessionContext(em, false);
		em = getFactory().createEntityManager();
		current.set(em);
		return new SessionContext(em, true);
	}

	public static void closeSession(SessionContext ctx) {
		if (ctx == null || !ctx.isCreater())
			return;
		current.remove();
		EntityManager em = ctx.getEntityManager();
		if (em.getTransaction().isActive())
			em.getTransaction().rollback();
		em.close();
	}

	public static void beanCopy(Object source, Object target) throws Exception {
		Method resetable = target.getClass().getMethod("isPropertyResetable", String.class);
		for (PropertyDescriptor pd : Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors()) {
			String name = pd.getName();
			if (name.equals("id") || pd.getReadMethod() == null || pd.getWriteMethod() == null)
				continue;
			if (Boolean.TRUE.equals(resetable.invoke(target, name)))
				pd.getWriteMethod().invoke(target, pd.getReadMethod().invoke(source));
		}
	}
}
