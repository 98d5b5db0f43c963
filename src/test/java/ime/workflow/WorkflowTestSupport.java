package ime.workflow;

import apf.util.EntityManagerUtil;

import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.workflow.event.PartHandler;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.services.WorkflowDefinitionService;
import ime.workflow.services.WorkflowService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

/**
 * Shared setup of the tests: each test class runs in its own JVM (see the pom), with its own
 * in-memory database and its own document root.
 */
public class WorkflowTestSupport {
	/**
	 * Set by loadPart(); start() and submit() call it, so they need loadPart() first.
	 */
	public static WorkflowService ws;

	/** Loads the part as the platform does, and takes the service it installs. */
	public static void loadPart() {
		new PartHandler().handleLoad(new HashMap<String, String>());
		ws = (WorkflowService) WorkflowFactory.instance().getWorkflowService();
	}

	/**
	 * Removes this test class's document root, names it as document.root, then builds the factory
	 * and its database.
	 */
	public static void init(Class<?> testClass) throws Exception {
		File root = new File("target/storage/" + testClass.getSimpleName());
		deleteAll(root);
		System.setProperty("document.root", root.getPath());
		EntityManagerUtil.getFactory();
	}

	/**
	 * Depth first, because File.delete() does not remove a directory that still has children.
	 */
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

	public static long task(String uid) {
		List<Long> ids = query("select n.id from Node n where n.uid = :u", "u", uid);
		// Takes the first node with that uid; throws IndexOutOfBoundsException when there is none.
		return ids.get(0);
	}

	/** Starts the process at that start task with the one parameter, and returns its id. */
	public static long start(String startUid, String param, String value) throws Exception {
		WorkflowContext ctx = new WorkflowContext();
		ctx.setActiveParams(Collections.singletonMap(param, value));
		return start(startUid, ctx);
	}

	public static long start(String startUid, WorkflowContext ctx) throws Exception {
		ws.activeWorkflow(task(startUid), null, ctx);
		// The new instance is the highest id started from that task. This holds only while ids
		// grow and no other start of the same task runs in between.
		return WorkflowTestSupport.<Long>query("select max(p.id) from ProcessInstance p where p.startTask.id = :t", "t", task(startUid)).get(0);
	}

	public static ProcessInstance instance(long id) {
		return read(em -> em.find(ProcessInstance.class, id));
	}

	/** "task:worker:state" of every work item of the instance, in creation order. */
	public static List<String> items(long pid) {
		// w.worker.loginId is an implicit inner join, so work items without a worker are left out.
		List<Object[]> rows = query("select w.task.name, w.worker.loginId, w.state from WorkItem w where w.processInstance.id = :p order by w.id", "p", pid);
		return rows.stream().map(r -> r[0] + ":" + r[1] + ":" + r[2]).collect(Collectors.toList());
	}

	public static long openItem(long pid, String taskName) {
		List<Long> ids = query("select w.id from WorkItem w where w.processInstance.id = :p and w.task.name = :t and w.state = 4", "p", pid, "t", taskName);
		// Takes the first item of that task in state 4; throws IndexOutOfBoundsException when
		// there is none.
		return ids.get(0);
	}

	public static void submit(String user, long pid, String taskName, String submit) throws Exception {
		login(user);
		ws.submitTask(pid, openItem(pid, taskName), submit, "note of " + user, new WorkflowContext());
	}

	/** The outbox files whose names start with the recipient. */
	public static File[] outbox(String recipient) {
		// The trailing "." keeps "ann" from matching "anna.eml". A missing outbox gives an empty
		// array.
		File[] files = new File(DocumentStorage.getRoot(), "outbox").listFiles((d, n) -> n.startsWith(recipient + "."));
		return files == null ? new File[0] : files;
	}
}
