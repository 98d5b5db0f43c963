// Stand-in for the platform's ime.core.Environment: reads domains, the group tree and domain
// properties from the database (each call in its own EntityManager, so the results are detached),
// and system properties from platform.properties (a JVM system property of the same name wins).
package ime.core;

import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.persistence.EntityManager;

import apf.util.EntityManagerUtil;

public class Environment {
	private static final Environment instance = new Environment();

	private Properties systemProperties;

	public static Environment instance() {
		return instance;
	}

	/** Runs the work in an EntityManager of its own, so what it returns is detached. */
	private static <T> T read(Function<EntityManager, T> work) {
		EntityManager em = EntityManagerUtil.getFactory().createEntityManager();
		try {
			return work.apply(em);
		} finally {
			em.close();
		}
	}

	public Domain getDomain(long id) throws Exception {
		return read(em -> em.find(Domain.class, id));
	}

	/**
	 * Loads the whole group tree and returns its node with that id, or null.
	 */
	@SuppressWarnings("unchecked")
	public Group getGroup(long id) throws Exception {
		List<Group> groups = read(em -> em.createQuery("from Group").getResultList());
		Group found = null;
		for (Group g : groups) {
			if (g.getParent() != null)
				g.getParent().getChildren().add(g);
			if (g.getId() == id)
				found = g;
		}
		return found;
	}

	@SuppressWarnings("rawtypes")
	public Map getDomainProperties(long domainId) throws Exception {
		Domain domain = getDomain(domainId);
		return domain == null ? null : new HashMap<String, String>(domain.getProperties());
	}

	public synchronized String getSystemProperty(String key) throws Exception {
		if (System.getProperty(key) != null)
			return System.getProperty(key);
		if (systemProperties == null) {
			systemProperties = new Properties();
			systemProperties.load(new InputStreamReader(
					Environment.class.getResourceAsStream("/platform.properties"), "UTF-8"));
		}
		return systemProperties.getProperty(key);
	}
}
