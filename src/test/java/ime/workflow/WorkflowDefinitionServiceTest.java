/*
 * Tests WorkflowDefinitionService on importing, exporting, listing, saving and soft removal of
 * process definitions, their node types, transitions, states and diagram. Most tests import
 * leave.xml through the shared support and then look rows up with HQL queries. Saving a new
 * definition is bounded by a licence count, so a test that creates one first removes every live
 * definition. alice is logged in before each test, and dave is used for the permission and
 * visibility checks.
 */
package ime.workflow;

import static ime.workflow.WorkflowTestSupport.*;
import static org.junit.Assert.*;

import apf.util.BusinessException;

import ime.core.Environment;
import ime.security.LoginSession;
import ime.workflow.definition.entity.*;
import ime.workflow.instance.entity.MessageFilterItem;
import ime.workflow.instance.entity.TimeTrigerItem;
import ime.workflow.services.WorkflowDefinitionService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorkflowDefinitionServiceTest {
	/**
	 * JUnit 4 creates a new test object for each test, so each test gets its own service.
	 */
	private WorkflowDefinitionService wds = new WorkflowDefinitionService();

	@BeforeClass
	public static void setUpClass() throws Exception {
		init(WorkflowDefinitionServiceTest.class);
	}

	@Before
	public void setUp() throws Exception {
		login("alice");
	}

	private ProcessDefinition definition(long id) {
		return read(em -> {
			ProcessDefinition d = em.find(ProcessDefinition.class, id);
			// Calling size and the getters inside read forces these associations to load there, so
			// the caller can check them on the returned object.
			d.getNodes().size();
			d.getTransitions().size();
			if (d.getGroup() != null)
				d.getGroup().getName();
			if (d.getDiagram() != null)
				d.getDiagram().getDiagramXml();
			return d;
		});
	}

	private Node node(long defId, String uid) {
		// Returns the first node with that uid in the definition, including soft-removed nodes
		// (state 1). It throws IndexOutOfBoundsException when no node matches.
		List<Node> nodes = query("from Node n where n.processDefinition.id = :d and n.uid = :u", "d", defId, "u", uid);
		return nodes.get(0);
	}

	/** Makes sure no definition is live, so that a new one passes the licence check. */
	private void removeLiveDefinitions() throws Exception {
		// Each live definition is soft-removed, after which getDefinitions no longer returns it.
		for (ProcessDefinition d : wds.getDefinitions())
			wds.removeDefinition(d.getId());
	}

	@Test
	public void importCreatesDefinitionAndReimportKeepsIds() throws Exception {
		long id = importDefinition("leave.xml");
		ProcessDefinition def = definition(id);
		assertEquals("Leave", def.getName());
		assertEquals("Leave", def.getGroup().getName());
		// Only nodes in state 0 are counted, so soft-removed nodes added by other tests do not
		// change the count of five.
		assertEquals(5, def.getNodes().stream().filter(n -> n.getState() == 0).count());
		assertEquals(4, def.getTransitions().size());
		long approveId = node(id, "N2").getId();
		// The stored diagram XML refers to nodes by database id, shown here with the id attribute
		// of N2.
		assertTrue(def.getDiagram().getDiagramXml().contains("id=\"" + approveId + "\""));
		assertEquals(1, query("from Role r where r.uid = 'ROLE-AUDIT'").size());

		// Re-importing the same file returns the same definition id and keeps N2's row and the
		// single ROLE-AUDIT role. Import therefore updates existing rows rather than adding new
		// ones.
		assertEquals(id, importDefinition("leave.xml"));
		assertEquals(approveId, node(id, "N2").getId());
		assertEquals(5, definition(id).getNodes().stream().filter(n -> n.getState() == 0).count());
		assertEquals(1, query("from Role r where r.uid = 'ROLE-AUDIT'").size());
	}

	@Test
	public void importRefusesBadFiles() throws Exception {
		long id = importDefinition("leave.xml");
		// The node count is taken before the bad imports to prove that a refused file leaves no
		// partial rows behind.
		long before = query("from Node").size();
		try {
			importDefinition("bad-type.xml");
			fail();
		} catch (BusinessException e) {
			assertEquals("Workflow.FileFormatError", e.getCode());
		}
		try {
			importDefinition("no-definition.xml");
			fail();
		} catch (BusinessException e) {
			assertEquals("Workflow.FileFormatError", e.getCode());
		}
		assertEquals(before, query("from Node").size());
		assertEquals("Leave", definition(id).getName());
	}

	@Test
	public void exportWritesFileThatReimports() throws Exception {
		long id = importDefinition("leave.xml");
		String web = wds.exportDefinitionWithId(id);
		// The returned web path is under /documents/acme/wfdef and named after the definition uid
		// DEF-LEAVE. The file itself is written under DocumentStorage's absolute path for the same
		// folder.
		assertEquals("/documents/acme/wfdef/DEF-LEAVE.xml", web);
		File file = new File(ime.document.DocumentStorage.getAbsolutePath("acme", "wfdef"), "DEF-LEAVE.xml");
		Document doc = new SAXReader().read(file);
		assertEquals(5, doc.selectNodes("/workflow/node").size());
		assertEquals(4, doc.selectNodes("/workflow/transition").size());
		Element daily = (Element) doc.selectSingleNode("/workflow/node[@uid='N3']");
		assertEquals("TimeStartTask", daily.attributeValue("task_type"));
		// 86400000 ms = 24 × 60 × 60 × 1000, one day, the period of the time start task N3.
		assertEquals("86400000", daily.attributeValue("milliseconds"));
		Element mail = (Element) doc.selectSingleNode("/workflow/node[@uid='N4']");
		assertEquals("MessageStartTask", mail.attributeValue("task_type"));
		assertEquals("leave.*", mail.attributeValue("headPattern"));

		// Export by name yields the same path. Importing the exported file lands on the same id
		// and keeps the TimeStartTask and MessageStartTask subclasses.
		assertEquals(web, wds.exportDefinitionWithName("Leave"));
		assertEquals(id, wds.importDefinitionFile(file.getPath()));
		assertTrue(node(id, "N3") instanceof TimeStartTask);
		assertTrue(node(id, "N4") instanceof MessageStartTask);
		try {
			wds.exportDefinitionWithName("Nothing");
			fail();
		} catch (BusinessException e) {
			assertEquals("Workflow.NotFound", e.getCode());
		}
	}

	@Test
	public void listsLiveDefinitionsByGroup() throws Exception {
		long id = importDefinition("leave.xml");
		ProcessDefinition def = definition(id);
		assertTrue(wds.getDefinitions().stream().anyMatch(d -> d.getId() == id));
		assertTrue(wds.getGroupDefinitions(def.getGroup().getId()).stream().anyMatch(d -> d.getId() == id));
		// A definition saved with no group is listed under group 18 (see
		// saveCreatesAndModifiesUnderTheLicence), and the imported Leave definition is not among
		// them.
		assertFalse(wds.getGroupDefinitions(18).stream().anyMatch(d -> d.getId() == id));
		login("dave");
		// dave sees no live definitions at all.
		assertTrue(wds.getDefinitions().isEmpty());
	}

	@Test
	public void saveCreatesAndModifiesUnderTheLicence() throws Exception {
		// With no live definitions, exactly one new definition fits the licence. A second new one
		// fails with the maxWorkflowExceed system property as its message.
		removeLiveDefinitions();
		ProcessDefinition def = new ProcessDefinition();
		def.setName("Travel");
		def.setUid("DEF-TRAVEL");
		long id = wds.saveDefinition(def);
		assertTrue(id > 0);
		assertTrue(wds.getGroupDefinitions(18).stream().anyMatch(d -> d.getId() == id));

		ProcessDefinition second = new ProcessDefinition();
		second.setName("Second");
		try {
			wds.saveDefinition(second);
			fail();
		} catch (Exception e) {
			assertEquals(Environment.instance().getSystemProperty("system.maxWorkflowExceed"), e.getMessage());
		}

		// Saving with an existing id modifies that definition. The licence check does not block
		// it, and the id is returned unchanged.
		ProcessDefinition changed = new ProcessDefinition();
		changed.setId(id);
		changed.setName("Travel2");
		changed.setUid("DEF-TRAVEL");
		assertEquals(id, wds.saveDefinition(changed));
		assertEquals("Travel2", definition(id).getName());

		// dave gets Security.NoPermission. With nobody logged in, the save still fails with a
		// BusinessException.
		login("dave");
		try {
			wds.saveDefinition(changed);
			fail();
		} catch (BusinessException e) {
			assertEquals("Security.NoPermission", e.getCode());
		}
		LoginSession.logout();
		try {
			wds.saveDefinition(new ProcessDefinition());
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof BusinessException);
		}
		login("alice");
		wds.removeDefinition(id);
		// Removal is soft, so the Travel2 row stays in the table.
		assertEquals(1, query("from ProcessDefinition d where d.name = 'Travel2'").size());
	}

	@Test
	public void removeIsSoftAndFreesTheLicence() throws Exception {
		long id = importDefinition("leave.xml");
		wds.exportDefinitionWithId(id);
		File file = new File(ime.document.DocumentStorage.getAbsolutePath("acme", "wfdef"), "DEF-LEAVE.xml");
		assertTrue(file.exists());
		wds.removeDefinition(id);
		ProcessDefinition def = definition(id);
		// After removal the definition is in state 1, its group is cleared and its exported file
		// is deleted.
		assertEquals(1, def.getDefinitionState());
		assertNull(def.getGroup());
		assertFalse(file.exists());
		assertFalse(wds.getDefinitions().stream().anyMatch(d -> d.getId() == id));

		importDefinition("leave.xml");
		wds.removeDefinitionWithName("Leave");
		// Re-importing and then removing by name leaves the original row in state 1.
		assertEquals(1, definition(id).getDefinitionState());
		ProcessDefinition other = new ProcessDefinition();
		other.setName("Other");
		// A new definition can be saved here because the removal freed its licence slot. It is
		// removed again, leaving no extra live definition.
		long otherId = wds.saveDefinition(other);
		wds.removeDefinition(otherId);
	}

	private Task save(long defId, Task node) throws Exception {
		// Looks up save<SimpleName>(long, <Class>) by reflection; for example, AutoTask maps to
		// saveAutoTask(long, AutoTask). getMethod needs the exact parameter type, so each node
		// class needs its own save method. An exception thrown by that method arrives wrapped in
		// InvocationTargetException.
		return (Task) WorkflowDefinitionService.class.getMethod("save" + node.getClass().getSimpleName(), long.class, node.getClass())
				.invoke(wds, defId, node);
	}

	@Test
	public void savesEveryNodeTypeAndUpdatesTheSameRow() throws Exception {
		long id = importDefinition("leave.xml");
		Class<?>[] types = { AutoTask.class, EndTask.class, StartTask.class, ANDJoin.class, ANDSplit.class, ORJoin.class,
				ORSplit.class, HumanStartTask.class, HumanTask.class, SubProcessTask.class, TimeTask.class,
				MessageSendTask.class, MessageReceiveTask.class, TimeStartTask.class, MessageStartTask.class };
		for (Class<?> type : types) {
			// Every listed type needs a no-argument constructor that is reachable from here.
			Task node = (Task) type.getDeclaredConstructor().newInstance();
			node.setName("new" + type.getSimpleName());
			node.setUid("U-" + type.getSimpleName());
			if (node instanceof MessageStartTask) {
				((MessageStartTask) node).setReceiver("@acme");
				((MessageStartTask) node).setMessageType("T");
				((MessageStartTask) node).setHeadPattern(".*");
			}
			Task saved = save(id, node);
			assertTrue(saved.getId() > 0);
			saved.setName("renamed" + type.getSimpleName());
			// Saving the returned entity again updates the row and keeps its id.
			assertEquals(saved.getId(), save(id, saved).getId());
			Node stored = node(id, "U-" + type.getSimpleName());
			// The stored row comes back as the exact subclass that was saved.
			assertEquals(type, stored.getClass());
			assertEquals("renamed" + type.getSimpleName(), stored.getName());
		}
		long timeStart = node(id, "U-TimeStartTask").getId();
		List<TimeTrigerItem> items = query("from TimeTrigerItem t where t.taskId = :t", "t", timeStart);
		assertEquals(1, items.size());
		// Saving a TimeStartTask creates one TimeTrigerItem of handleType 2. Saving a
		// MessageStartTask creates one MessageFilterItem of handleType 2 tied to the definition.
		// The wait items in the timer and message tests use handleType 1.
		assertEquals(2, items.get(0).getHandleType());
		long messageStart = node(id, "U-MessageStartTask").getId();
		List<MessageFilterItem> filters = query("from MessageFilterItem f where f.taskId = :t", "t", messageStart);
		assertEquals(1, filters.size());
		assertEquals(2, filters.get(0).getHandleType());
		assertEquals(id, filters.get(0).getProcessDefinitionId());
	}

	@Test
	public void savesAndRemovesTransitionsNodesStatesAndDiagram() throws Exception {
		long id = importDefinition("leave.xml");
		long apply = node(id, "N1").getId(), done = node(id, "N5").getId();
		Transition t = new Transition();
		t.setName("skip");
		// The transition runs from N1 to N5. It then appears among N1's source transitions and
		// N5's target transitions.
		long tid = wds.saveTransition(id, t, apply, done).getId();
		assertTrue(read(em -> em.find(Node.class, apply).getSourceTransitions().stream().anyMatch(x -> x.getId() == tid)));
		assertTrue(read(em -> em.find(Node.class, done).getTargetTransitions().stream().anyMatch(x -> x.getId() == tid)));
		wds.removeTransition(tid);
		// Transitions are deleted outright, unlike nodes.
		assertTrue(query("from Transition t where t.id = :id", "id", tid).isEmpty());

		AutoTask extra = new AutoTask();
		extra.setName("Extra");
		extra.setUid("N-EXTRA");
		long extraId = wds.saveAutoTask(id, extra).getId();
		wds.removeNode(extraId);
		// removeNode is soft: the node stays with state 1, and the export leaves it out.
		assertEquals(1, node(id, "N-EXTRA").getState());
		wds.exportDefinitionWithId(id);
		assertFalse(new String(java.nio.file.Files.readAllBytes(new File(
				ime.document.DocumentStorage.getAbsolutePath("acme", "wfdef"), "DEF-LEAVE.xml").toPath())).contains("N-EXTRA"));

		ProcessState open = new ProcessState(), closed = new ProcessState();
		open.setName("open");
		closed.setName("closed");
		// saveStates replaces the definition's whole state set. Saving only the renamed state
		// drops the other, leaving one row, and a state that carries an id is updated in place.
		Set<ProcessState> states = wds.saveStates(id, Arrays.asList(open, closed));
		assertEquals(2, states.size());
		ProcessState kept = states.stream().filter(s -> s.getName().equals("open")).findFirst().get();
		ProcessState change = new ProcessState();
		change.setId(kept.getId());
		change.setName("opened");
		states = wds.saveStates(id, Arrays.asList(change));
		assertEquals(1, states.size());
		assertEquals(1, query("from ProcessState s where s.processDefinition.id = :d", "d", id).size());
		assertEquals("opened", read(em -> em.find(ProcessState.class, kept.getId()).getName()));
		ProcessState single = new ProcessState();
		single.setName("single");
		long sid = wds.saveState(id, single).getId();
		wds.removeState(sid);
		// removeState deletes the row, so find returns null.
		assertNull(read(em -> em.find(ProcessState.class, sid)));

		wds.saveDiagram(id, "<diagram a=\"1\"/>");
		long diagramId = definition(id).getDiagram().getId();
		wds.saveDiagram(id, "<diagram a=\"2\"/>");
		// The second saveDiagram updates the existing diagram row instead of creating another.
		assertEquals(diagramId, definition(id).getDiagram().getId());
		assertEquals("<diagram a=\"2\"/>", definition(id).getDiagram().getDiagramXml());
	}

	@Test
	public void looksTasksUp() throws Exception {
		long id = importDefinition("leave.xml");
		long approve = node(id, "N2").getId();
		assertEquals("Leave", wds.getTaskWithId(approve).getDefinitionName());
		Task byName = wds.getTaskWithName("Approve", "Leave");
		assertEquals(approve, byName.getId());
		assertEquals("Leave", byName.getDefinitionName());
		assertEquals(approve, wds.getTaskWithUID("N2", "DEF-LEAVE").getId());
		// An unknown definition name yields null rather than an exception.
		assertNull(wds.getTaskWithName("Approve", "Nothing"));
		List<HumanStartTask> starts = wds.getHumanStartTasks();
		assertEquals(1, starts.size());
		assertEquals("Apply", starts.get(0).getName());
		// These finders take the caller's entity manager, so they are called inside read.
		assertEquals(approve, read(em -> wds.findNodeWithUID("N2", em)).getId());
		assertEquals(id, read(em -> wds.findProcessDefinitionWithUID("DEF-LEAVE", em)).getId());
	}
}
