/*
 * Tests how forms attached to a process are stamped and how they follow the process. It covers
 * dynamic LeaveForm entities and a Java LeaveRequest entity, scripts that read the form, a worker
 * list too long to store whole, sub-processes and their child forms, and deleting an instance when
 * its form is removed. The class setup registers the Java entity, initialises, logs in, imports
 * forms.xml and loads the part, in that order. Each test then logs in as the first user again,
 * because tests switch users.
 */
package ime.workflow;

import static ime.workflow.WorkflowTestSupport.*;
import static org.junit.Assert.*;

import apf.util.EntityManagerUtil;

import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.services.DynamicEntityService;
import ime.core.workflow.WorkflowContext;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.WorkItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		// The extra entity class list is set before init runs, so it is in place when the test
		// environment starts.
		System.setProperty(EntityManagerUtil.ENTITIES, LeaveRequest.class.getName());
		init(FormsTest.class);
		login("alice");
		importDefinition("forms.xml");
		loadPart();
	}

	@Before
	public void setUp() throws Exception {
		login("alice");
	}

	/**
	 * Builds a LeaveForm dynamic entity with a title, a creator principal id of 1 and an applicant
	 * with id 3. The returned map includes the generated "id", which callers cast to Long.
	 */
	private static Map<String, Object> newForm(String title) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", title);
		params.put("FM_CreatePrinId", "1");
		params.put("applicant_id", "3");
		params.put("applicant_name", "Carol");
		return DynamicEntityService.createEntity("LeaveForm", params, null);
	}

	/**
	 * The form and its entity type ride on the context as the dynamic entity, which is how the
	 * start scripts and the stamping find the form.
	 */
	private static long startWithForm(String startUid, Map<String, Object> form, String entity) throws Exception {
		WorkflowContext ctx = new WorkflowContext();
		ctx.setDynamicEntity(form, entity);
		return start(startUid, ctx);
	}

	private static Map<String, Object> row(String entity, long id) throws Exception {
		return DynamicEntityService.getEntity(id, entity);
	}

	@Test
	public void dynamicFormIsStampedAndScriptsSeeItThroughUtilAndCtx() throws Exception {
		Map<String, Object> form = newForm("Holiday");
		long formId = (Long) form.get("id");
		long pid = startWithForm("A1", form, "LeaveForm");
		ProcessInstance pi = instance(pid);
		assertEquals("Holiday", pi.getVariable("title"));
		assertEquals("alice", pi.getVariable("submiter"));
		assertEquals("alice", pi.getVariable("creator"));
		assertEquals("alice", pi.getVariable("activator"));
		// Equals the default application host that HumanTaskTest also checks, so changing the
		// domain address setting changes this variable.
		assertEquals("localhost:8080", pi.getVariable("addr"));
		assertEquals("bob@acme", pi.getVariable("login"));
		assertEquals("alice@acme", pi.getVariable("submiterLogin"));
		assertEquals("Carol", pi.getVariable("principal"));
		assertEquals("1:LeaveForm", pi.getVariable("rows"));
		assertEquals("Holiday", pi.getVariable("got"));
		// The script's count must match the number of Employee rows queried now, as a decimal
		// string.
		assertEquals(String.valueOf(query("from Employee").size()), pi.getVariable("employees"));
		assertEquals("1", pi.getVariable("updated"));
		assertEquals("Holiday", pi.getVariable("again"));

		// Stamping is checked only after the "Review" item opens. The processor fields name the
		// second user (id 2) and the work item id is that item's id.
		long item = openItem(pid, "Review");
		Map<String, Object> stored = row("LeaveForm", formId);
		assertEquals(pid, stored.get("WF_ProcessId"));
		assertEquals("Forms", stored.get("WF_ProcessName"));
		assertEquals(2L, stored.get("WF_ProcessorPrinId"));
		assertEquals("Bob", stored.get("WF_ProcessorPrinName"));
		assertEquals(item, stored.get("WF_WorkItemId"));
		// Any outbox file that cannot be read counts as no match, so the assertion fails only when
		// no file contains the message.
		assertTrue(java.util.Arrays.stream(outbox("bob@acme")).anyMatch(f -> {
			try {
				return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").contains("<message>see the form</message>");
			} catch (Exception e) {
				return false;
			}
		}));

		login("bob");
		// Looks the item up by the key "DE-LEAVE" and the form id, expecting exactly the one open
		// item.
		List<?> found = ws.findWorkItem("DE-LEAVE", formId);
		assertEquals(1, found.size());
		assertEquals(item, ((WorkItem) found.get(0)).getId());
		WorkflowContext ctx = new WorkflowContext();
		// The row is read back fresh, so the submit context carries the stamped values rather than
		// the map from newForm.
		ctx.setDynamicEntity(row("LeaveForm", formId), "LeaveForm");
		ctx.setSubmit("ok");
		ws.submitTask(pid, item, "done", "", ctx);
		assertEquals("bob", instance(pid).getVariable("worker"));
		// The entity id is stored as a string, so it is compared with String.valueOf(formId).
		assertEquals(String.valueOf(formId), instance(pid).getVariable("$entityId"));
	}

	/**
	 * Uses its own EntityManager and commits, so the row exists and has an id before the process
	 * starts in another unit of work.
	 */
	private static LeaveRequest persisted(LeaveRequest form) {
		EntityManager em = EntityManagerUtil.getFactory().createEntityManager();
		em.getTransaction().begin();
		em.persist(form);
		em.getTransaction().commit();
		em.close();
		return form;
	}

	@Test
	public void javaWorkFormIsStamped() throws Exception {
		LeaveRequest form = persisted(new LeaveRequest());
		WorkflowContext ctx = new WorkflowContext();
		ctx.setWorkForm(form);
		ctx.setWorkFormId(form.getId());
		long pid = start("E1", ctx);
		LeaveRequest stored = read(m -> m.find(LeaveRequest.class, form.getId()));
		assertEquals(pid, stored.getWF_ProcessId());
		assertEquals("Forms", stored.getWF_ProcessName());
		// The item id is not known to the test, so only a positive value is required.
		assertTrue(stored.getWF_WorkItemId() > 0);
	}

	@Test
	public void longWorkerListIsCutAtItsLastComma() throws Exception {
		Map<String, Object> form = newForm("Everyone");
		long pid = startWithForm("E1", form, "LeaveForm");
		List<String> names = query("select w.worker.name from WorkItem w where w.processInstance.id = :p order by w.id", "p", pid);
		assertEquals(6, names.size());
		String all = String.join(",", names);
		assertTrue(all.length() > 80);
		assertEquals(all.substring(0, all.lastIndexOf(',')) + "等", row("LeaveForm", (Long) form.get("id")).get("WF_ProcessorPrinName"));
		assertEquals(0L, row("LeaveForm", (Long) form.get("id")).get("WF_ProcessorPrinId"));
	}

	/**
	 * Newest child first (id desc). get(0) throws if the parent has no child instance.
	 */
	private static ProcessInstance child(long parent) {
		List<ProcessInstance> children = query("from ProcessInstance p where p.parentProcessInstance.id = :p order by p.id desc", "p", parent);
		return children.get(0);
	}

	@Test
	public void subProcessCreatesChildAndContinuesParent() throws Exception {
		Map<String, Object> form = newForm("Parental");
		long pid = startWithForm("P1", form, "LeaveForm");
		assertEquals(5, instance(pid).getCurrentState());
		ProcessInstance child = child(pid);
		assertEquals(3, child.getActivateMode());
		assertNotNull(read(em -> em.find(ProcessInstance.class, child.getId()).getEnterTask()));
		List<Object[]> childForms = query("select c.id, c.parent_id, c.parent_label, c.title, c.applicant_name from ChildForm c where c.WF_ProcessId = :p", "p", child.getId());
		assertEquals(1, childForms.size());
		// subList(1, 5) skips the child form's own id, whose value is not known in advance.
		assertEquals(Arrays.asList(form.get("id"), "Parental", "Parental", "Carol"), Arrays.asList(childForms.get(0)).subList(1, 5));
		assertEquals(Arrays.asList("ChildWork:carol:4"), items(child.getId()));

		submit("carol", child.getId(), "ChildWork", "done-->approved");
		assertEquals(0, instance(child.getId()).getCurrentState());
		assertEquals(Arrays.asList("AfterChild:alice:4"), items(pid));
		assertEquals(1, query("from PendingTask t where t.processInstance.id = :p", "p", pid).size());
	}

	@Test
	public void reuseModeKeepsTheChildFormOnReentry() throws Exception {
		long pid = startWithForm("P4", newForm("Twice"), "LeaveForm");
		ProcessInstance first = child(pid);
		// The "again" transition sends the parent back into the sub-process, which creates a
		// second child. Only one ChildForm row exists across both children, so the form is reused
		// rather than created again.
		submit("carol", first.getId(), "ChildWork", "done-->again");
		ProcessInstance second = child(pid);
		assertNotEquals(first.getId(), second.getId());
		List<Long> forms = query("select c.id from ChildForm c where c.WF_ProcessId in (:a, :b)", "a", first.getId(), "b", second.getId());
		assertEquals(1, forms.size());
		submit("carol", second.getId(), "ChildWork", "done-->approved");
		assertEquals(Arrays.asList("AfterChild:alice:4"), items(pid));
	}

	@Test
	public void removedFormDeletesItsInstance() throws Exception {
		LeaveRequest form = persisted(new LeaveRequest());
		WorkflowContext ctx = new WorkflowContext();
		ctx.setWorkForm(form);
		long javaPid = start("E1", ctx);
		long pid = startWithForm("E1", newForm("Gone"), "LeaveForm");
		form.setWF_ProcessId(javaPid);
		EventManager.instance().fireEvent(new Event("workflow form removed", form, null));
		assertNull(instance(javaPid));
		assertTrue(items(javaPid).isEmpty());

		Map<String, Object> map = new HashMap<String, Object>();
		// A map without WF_ProcessId must pass through the event without throwing or deleting
		// anything. Only the second event, with the id set, removes the instance, its items, its
		// activity logs and its pending tasks.
		EventManager.instance().fireEvent(new Event("workflow form removed", map, null));
		map.put("WF_ProcessId", pid);
		EventManager.instance().fireEvent(new Event("workflow form removed", map, null));
		assertNull(instance(pid));
		assertTrue(items(pid).isEmpty());
		assertTrue(query("from HumanActivityLog l where l.processInstance.id = :p", "p", pid).isEmpty());
		assertTrue(WorkflowTestSupport.<PendingTask>query("from PendingTask t where t.processInstance.id = :p", "p", pid).isEmpty());
	}
}
