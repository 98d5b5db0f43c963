/*
 * Tests how start task G1 picks and treats the workers of its human task. The "kind" start
 * parameter selects the case: assignment by department, root, role, principal, ids, login, role
 * name, target or script. It also covers least-working-list, first-come acceptance, round robin
 * and exclusive submit. Further tests check delivery and replies with their logs and messages,
 * assignment notices by messenger, mail and event, and an application host that follows the domain
 * setting. Setup imports human.xml after loading the part, and each test starts logged in as the
 * first user.
 */
package ime.workflow;

import static ime.workflow.WorkflowTestSupport.*;
import static org.junit.Assert.*;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;

import ime.core.Constant;
import ime.core.entity.Domain;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.workflow.WorkflowContext;
import ime.workflow.instance.entity.HumanActivityLog;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.WorkItem;
import ime.workflow.instance.entity.WorkingListSize;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.dom4j.DocumentHelper;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HumanTaskTest {
	/**
	 * Principal ids of the first three test users, used as targets, delivery receivers and worker
	 * ids in counter queries.
	 */
	private static final long ALICE = 1, BOB = 2, CAROL = 3;

	@BeforeClass
	public static void setUpClass() throws Exception {
		init(HumanTaskTest.class);
		loadPart();
		login("alice");
		importDefinition("human.xml");
	}

	@Before
	public void setUp() throws Exception {
		login("alice");
	}

	/**
	 * Each item string has the form "task:worker:state". The text after the first colon is kept
	 * and sorted, so "T-x:bob:4" becomes "bob:4" and creation order does not matter.
	 */
	private static List<String> workers(long pid) {
		return items(pid).stream().map(i -> i.substring(i.indexOf(':') + 1)).sorted().collect(Collectors.toList());
	}

	@Test
	public void assignmentRulesChooseTheWorkers() throws Exception {
		assertEquals(Arrays.asList("bob:4", "carol:4"), workers(start("G1", "kind", "dept")));
		assertEquals(Arrays.asList("alice:4", "bob:4", "carol:4", "erin:4", "frank:4", "grace:4"), workers(start("G1", "kind", "root")));
		assertEquals(Arrays.asList("bob:4", "carol:4"), workers(start("G1", "kind", "role")));
		assertEquals(Arrays.asList("carol:4"), workers(start("G1", "kind", "principal")));
		assertEquals(Arrays.asList("bob:4", "carol:4"), workers(start("G1", "kind", "ids")));
		assertEquals(Arrays.asList("carol:4"), workers(start("G1", "kind", "login")));
		assertEquals(Arrays.asList("bob:4", "carol:4"), workers(start("G1", "kind", "rolename")));
		assertEquals(Arrays.asList("bob:4", "carol:4"), workers(start("G1", "kind", "department")));
		WorkflowContext ctx = new WorkflowContext();
		ctx.setActiveParams(java.util.Collections.singletonMap("kind", "target"));
		ctx.setTargetPrincipalId(ALICE);
		assertEquals(Arrays.asList("alice:4"), workers(start("G1", ctx)));
		// The "target" kind with no target principal on the context must fail with a
		// BusinessException, and its message must contain the checked text.
		try {
			start("G1", "kind", "target");
			fail();
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("任务执行人"));
		}
	}

	@Test
	public void assignScriptNamingNobodyFailsTheSubmit() throws Exception {
		long pid = start("G1", "kind", "pre");
		try {
			submit("alice", pid, "T-pre", "done");
			fail();
		} catch (BusinessException e) {
			assertEquals("WorkflowEngine.ActivityFailed", e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains("\"ghost\"不存在"));
		}
		assertEquals(Arrays.asList("T-pre:alice:4"), items(pid));
	}

	/**
	 * Returns -1 when the worker has no counter row yet, so such a worker counts as less busy than
	 * any worker with a row.
	 */
	private static int size(long worker) {
		List<WorkingListSize> rows = query("from WorkingListSize w where w.worker.id = :w", "w", worker);
		return rows.isEmpty() ? -1 : rows.get(0).getSize();
	}

	@Test
	public void leastWorkingListPicksTheLessBusyMember() throws Exception {
		WorkflowContext ctx = new WorkflowContext();
		ctx.setActiveParams(java.util.Collections.singletonMap("kind", "target"));
		ctx.setTargetPrincipalId(CAROL);
		start("G1", ctx);
		ctx.setTargetPrincipalId(BOB);
		start("G1", ctx);
		while (size(BOB) <= size(CAROL))
			start("G1", ctx);
		assertEquals(Arrays.asList("carol:4"), workers(start("G1", "kind", "lwl")));
	}

	@Test
	public void firstComeFirstServedWaitsForAnAccept() throws Exception {
		long pid = start("G1", "kind", "fcfa");
		List<PendingTask> pending = query("from PendingTask t where t.processInstance.id = :p", "p", pid);
		assertEquals(1, pending.size());
		List<WorkItem> offered = query("from WorkItem w where w.processInstance.id = :p", "p", pid);
		assertEquals(2, offered.size());
		assertTrue(offered.stream().allMatch(w -> w.getAction().equals("") && w.getState() == 4));
		assertEquals(5, instance(pid).getCurrentState());

		login("carol");
		try {
			ws.acceptTask(-1, pending.get(0).getId());
			fail();
		} catch (Exception e) {
			// the wrong instance fails this accept; it must not block the next one
		}
		ws.acceptTask(pid, pending.get(0).getId());
		assertEquals(Arrays.asList("T-fcfa:carol:4"), items(pid));
		assertTrue(query("from PendingTask t where t.processInstance.id = :p", "p", pid).isEmpty());
		assertTrue(outbox("bob@acme").length > 0);
		login("bob");
		try {
			ws.acceptTask(pid, pending.get(0).getId());
			fail();
		} catch (BusinessException e) {
			// the task is gone
		}
	}

	@Test
	public void roundRobinTurnsOverBetweenInstances() throws Exception {
		String first = workers(start("G1", "kind", "rr")).get(0);
		String second = workers(start("G1", "kind", "rr")).get(0);
		assertNotEquals(first, second);
	}

	@Test
	public void allExclusiveCancelsTheOthersOnSubmit() throws Exception {
		long pid = start("G1", "kind", "excl");
		assertEquals(Arrays.asList("bob:4", "carol:4"), workers(pid));
		// the second assignee submits with the ids in the action of its own item
		Object[] second = WorkflowTestSupport.<Object[]>query("select w.worker.loginId, w.action from WorkItem w where w.processInstance.id = :p order by w.id desc", "p", pid).get(0);
		login((String) second[0]);
		WorkflowContext ctx = new WorkflowContext();
		ctx.setMode("HumanSubmit");
		ctx.setProcessId(pid);
		ctx.setWorkItemId(Long.parseLong(((String) second[1]).replaceAll(".*WF_workItemId:(\\d+).*", "$1")));
		ctx.setSubmit("done");
		ws.continueFlow(ctx);
		assertEquals(Arrays.asList(":2", ":0"), items(pid).stream().map(i -> i.substring(i.lastIndexOf(':'))).collect(Collectors.toList()));
		assertEquals(0, instance(pid).getCurrentState());
	}

	@Test
	public void deliverAndReplyWriteLogsAndMessages() throws Exception {
		long pid = start("G1", "kind", "login");
		long item = openItem(pid, "T-login");
		login("carol");
		try {
			ws.deliverWorkItem(item, CAROL, "again");
			fail();
		} catch (BusinessException e) {
			assertEquals("Workflow.DeliverError", e.getCode());
		}
		int before = outbox("bob@acme").length;
		ws.deliverWorkItem(item, BOB, "please take it");
		assertEquals(Arrays.asList("T-login:bob:4"), items(pid));
		assertTrue(ws.getActivityLog(pid).stream().anyMatch(l -> "任务转交".equals(l.getSubmiteMode()) && "please take it".equals(l.getSubmitNote())));
		assertTrue(newest(outbox("bob@acme"), before).contains("Type: DELIVER_TASK"));

		before = outbox("alice@acme").length;
		ws.replyActivityNote(pid, ALICE, "T-login", "see <b> & note", "回复");
		List<HumanActivityLog> log = ws.getActivityLog(pid);
		assertTrue(log.stream().anyMatch(l -> "回复".equals(l.getSubmiteMode()) && "see <b> & note".equals(l.getSubmitNote())));
		String reply = newest(outbox("alice@acme"), before);
		assertTrue(reply.contains("Type: WORKFLOW_ACTIVITY_LOG"));
		assertEquals("see <b> & note", DocumentHelper.parseText(reply.substring(reply.indexOf("\n\n") + 2)).valueOf("/message/detail"));
	}

	/**
	 * Asserts that exactly one file was added since the count was taken. It then returns the text
	 * of the file with the highest counter.
	 */
	private static String newest(File[] files, int before) throws Exception {
		assertEquals(before + 1, files.length);
		Arrays.sort(files, (a, b) -> Long.compare(counter(a), counter(b)));
		return new String(Files.readAllBytes(files[files.length - 1].toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The counter is the second-to-last dot-separated part of the name, so "x.17.mail" gives 17.
	 * Comparing it as a number puts 10 after 9, which string order would not.
	 */
	private static long counter(File f) {
		String[] parts = f.getName().split("\\.");
		return Long.parseLong(parts[parts.length - 2]);
	}

	@Test
	public void notifiesByMessengerAndMailAndFiresTheEvent() throws Exception {
		List<Event> events = new ArrayList<Event>();
		EventManager.instance().addEventHandler("workitem assigned", events::add);
		long pid = start("G1", "kind", "notify");
		WorkItem item = ws.getWorkItem(openItem(pid, "T-notify"));
		assertEquals(1, events.size());
		assertEquals(item.getId(), ((WorkItem) events.get(0).getTarget()).getId());

		File[] files = outbox("bob@acme");
		String im = null, mail = null;
		for (File f : files) {
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (f.getName().endsWith(".im") && text.contains("TaskAssigned") && text.contains("workItem id=\"" + item.getId() + "\""))
				im = text;
			if (f.getName().endsWith(".mail") && text.contains(item.getName().split(":")[1]))
				mail = text;
		}
		assertNotNull(im);
		assertNotNull(mail);
		assertTrue(mail, mail.contains("http://localhost:8080/ime/applications/terminal/Desktop.html?alink="));
		// (?s) lets . cross line breaks. Group 1 takes the alink value up to the first &, and
		// group 2 takes the user value up to the closing quote.
		String alink = mail.replaceAll("(?s).*alink=([^&]*)&user=([^\"]*)\".*", "$1");
		String user = mail.replaceAll("(?s).*alink=([^&]*)&user=([^\"]*)\".*", "$2");
		assertEquals(item.getAction(), decrypt(alink));
		assertEquals("bob@acme", decrypt(user));
	}

	/**
	 * Reverses the link encoding: Base64-decode, then XXTEA-decrypt with the bytes of the shared
	 * URL key. The bytes are turned into a String with the platform default charset.
	 */
	private static String decrypt(String token) {
		return new String(org.xxtea.XXTEA.decrypt(Base64.getDecoder().decode(token), Constant.URL_ENCRYPT_KEY.getBytes()));
	}

	@Test
	public void applicationHostFollowsTheDomainConfiguration() throws Exception {
		WorkflowConfiguration config = WorkflowConfiguration.instance();
		assertEquals("localhost:8080", config.getApplicationHost());
		setApplicationAddr("wf.acme.test");
		assertEquals("localhost:8080", config.getApplicationHost());
		EventManager.instance().fireEvent(new Event("domain config change", null, null));
		assertEquals("wf.acme.test", config.getApplicationHost());
		setApplicationAddr("localhost:8080");
		EventManager.instance().fireEvent(new Event("domain config change", null, null));
	}

	private static void setApplicationAddr(String addr) {
		EntityManager em = EntityManagerUtil.getFactory().createEntityManager();
		em.getTransaction().begin();
		// The address is written into the properties of domain 2 in its own committed transaction,
		// so the refresh triggered by the event can read it.
		em.find(Domain.class, 2L).getProperties().put("General.ApplicationAddr", addr);
		em.getTransaction().commit();
		em.close();
	}
}
