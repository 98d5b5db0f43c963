package ime.workflow;

import apf.util.EntityManagerUtil;

import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.workflow.services.WorkflowDefinitionService;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;

/**
 * Shared setup of the tests: each test class runs in its own JVM (see the pom), with its own
 * in-memory database and its own document root.
 */
public class WorkflowTestSupport {

	public static void init(Class<?> testClass) throws Exception {
		File root = new File("target/storage/" + testClass.getSimpleName());
		deleteAll(root);
		System.setProperty("document.root", root.getPath());
		EntityManagerUtil.getFactory();
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}

	public static void login(String loginId) throws Exception {
		LoginSession.logout();
		LoginSession.login(loginId, loginId.equals("dave") ? "other" : "acme");
	}

	public static String resource(String name) {
		return new File("src/test/resources/defs/" + name).getAbsolutePath();
	}

	public static long importDefinition(String name) throws Exception {
		return new WorkflowDefinitionService().importDefinitionFile(resource(name));
	}

	/** Runs work in a fresh EntityManager of its own and returns its result. */
	public static <T> T read(Function<EntityManager, T> work) {
		EntityManager em = EntityManagerUtil.getFactory().createEntityManager();
		try {
			return work.apply(em);
		} finally {
			em.close();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> query(String hql, Object... params) {
		return read(em -> {
			javax.persistence.Query q = em.createQuery(hql);
			for (int i = 0; i < params.length; i += 2)
				q.setParameter((String) params[i], params[i + 1]);
			return (List<T>) q.getResultList();
		});
	}

	/** The outbox files whose names start with the recipient. */
	public static File[] outbox(String recipient) {
		File[] files = new File(DocumentStorage.getRoot(), "outbox").listFiles((d, n) -> n.startsWith(recipient + "."));
		return files == null ? new File[0] : files;
	}
}
