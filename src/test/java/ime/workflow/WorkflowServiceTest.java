/*
 * Runs instances of the run.xml definition through the workflow engine: starting, submitting human
 * tasks, split and join routing, refused calls, queries, trace handling, suspension and state
 * guards. setUpClass loads the part, logs in and then imports the definition, and each test logs
 * alice in again. defId is kept so that finishStateGuardsTheNextTask can add nodes to the imported
 * definition; those nodes hang off S1, which no other test starts.
 */
package ime.workflow;

import static ime.workflow.WorkflowTestSupport.*;
import static org.junit.Assert.*;

import apf.util.BusinessException;

import ime.core.workflow.WorkflowContext;
import ime.workflow.definition.entity.*;
import ime.workflow.instance.entity.HumanActivityLog;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.WorkItem;
import ime.workflow.services.WorkflowDefinitionService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorkflowServiceTest {
	private static long defId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		init(WorkflowServiceTest.class);
		loadPart();
		login("alice");
		defId = importDefinition("run.xml");
	}

	@Before
	public void setUp() throws Exception {
		login("alice");
	}

	@Test
	public void startsThroughActiveWorkflowAndContinueFlow() throws Exception {
		long pid = start("B1", "days", "3");
		ProcessInstance pi = instance(pid);
		assertEquals(5, pi.getCurrentState());
		// An instance started here has activate mode 0.
		assertEquals(0, pi.getActivateMode());
		assertEquals(Arrays.asList("Approve:bob:4"), items(pid));
		// With days 3, scaled is 6, and note combines values from the start and auto tasks. With
		// days 1, scaled is 2.
		assertEquals("6", pi.getVariable("scaled"));
		assertEquals("from-start+auto", pi.getVariable("note"));
		// The trace XML records each activity with its task name and result, plus each transition
		// taken.
		String trace = ws.getProcessTrace(pid);
		assertTrue(trace, trace.contains("taskName=\"Apply\"") && trace.contains("result=\"Successed\""));
		assertTrue(trace, trace.contains("taskName=\"Approve\"") && trace.contains("result=\"HumanWork\""));
		assertTrue(trace, trace.contains("<transition") && trace.contains("name=\"next\""));

		WorkflowContext ctx = new WorkflowContext();
		// HumanStart mode names the start task by id and passes a work form id; that id appears
		// afterwards as the variable LeaveForm ("1").
		ctx.setMode("HumanStart");
		ctx.setHumanStartTaskId(task("B1"));
		ctx.setProcessName("By form");
		ctx.setActiveParams(Collections.singletonMap("days", "1"));
		ctx.setWorkFormId(1);
		ws.continueFlow(ctx);
		// The newest instance has the highest id, so max(p.id) finds the one continueFlow just
		// created.
		long second = WorkflowTestSupport.<Long>query("select max(p.id) from ProcessInstance p").get(0);
		assertEquals("By form", instance(second).getName());
		assertEquals("1", instance(second).getVariable("LeaveForm"));
		assertEquals(Arrays.asList("Approve:bob:4"), items(second));
		assertEquals("2", instance(second).getVariable("scaled"));
	}

	@Test
	public void submitTakesTheNamedTransitionAndKeepsVariables() throws Exception {
		long pid = start("B1", "days", "3");
		// Submitting approve-->yes ends the instance in state 0 and closes bob's item (trailing
		// 0). It also sets choice to yes and turns scaled from 6 into after:6.
		submit("bob", pid, "Approve", "approve-->yes");
		assertEquals(0, instance(pid).getCurrentState());
		assertEquals(Arrays.asList("Approve:bob:0"), items(pid));
		assertEquals("yes", instance(pid).getVariable("choice"));
		assertEquals("after:6", instance(pid).getVariable("scaled"));

		long other = start("B1", "days", "3");
		login("bob");
		// The same kind of submit through continueFlow in HumanSubmit mode takes reject with a
		// note, which opens Rework for alice.
		WorkflowContext ctx = new WorkflowContext();
		ctx.setMode("HumanSubmit");
		ctx.setProcessId(other);
		ctx.setWorkItemId(openItem(other, "Approve"));
		ctx.setSubmit("reject");
		ctx.setSubmitNote("please redo");
		ws.continueFlow(ctx);
		assertEquals(Arrays.asList("Approve:bob:0", "Rework:alice:4"), items(other));
		// The log holds two entries, and the submitted one carries the note and submit mode
		// reject.
		List<HumanActivityLog> log = ws.getActivityLog(other);
		assertEquals(2, log.size());
		assertTrue(log.stream().anyMatch(l -> "please redo".equals(l.getSubmitNote()) && "reject".equals(l.getSubmiteMode())));
		submit("alice", other, "Rework", "done");
		assertEquals(0, instance(other).getCurrentState());
	}

	@Test
	public void orSplitAndJoinsRouteTheFlow() throws Exception {
		long shortWay = start("R1", "days", "3");
		assertEquals(Arrays.asList("Short:alice:4"), items(shortWay));

		// days 9 takes the split into Legal and Finance. The item order is not fixed, so both
		// lists are sorted before comparing.
		long longWay = start("R1", "days", "9");
		assertEquals(Arrays.asList("Legal:bob:4", "Finance:carol:4").stream().sorted().collect(Collectors.toList()),
				items(longWay).stream().sorted().collect(Collectors.toList()));
		submit("bob", longWay, "Legal", "ok");
		// With only Legal done, the join still waits: two items are listed and the instance stays
		// in state 5.
		assertEquals(2, items(longWay).size());
		assertEquals(5, instance(longWay).getCurrentState());
		submit("carol", longWay, "Finance", "ok");
		assertTrue(items(longWay).contains("Final:alice:4"));
		// back to the fork: the join waits for both branches again
		submit("alice", longWay, "Final", "again");
		submit("carol", longWay, "Finance", "ok");
		// The earlier Final item now ends in 0, so the check sees only a newly opened one. That
		// item appears only after Legal is done again.
		assertFalse(items(longWay).contains("Final:alice:4"));
		submit("bob", longWay, "Legal", "ok");
		assertTrue(items(longWay).contains("Final:alice:4"));

		long either = start("O1", "days", "1");
		submit("bob", either, "First", "ok");
		// O1's join lets the first finished branch open After, and the second branch does not open
		// another.
		assertTrue(items(either).contains("After:alice:4"));
		submit("carol", either, "Second", "ok");
		assertEquals(1, items(either).stream().filter(i -> i.startsWith("After")).count());
	}

	@Test
	public void refusesWrongSubmitsModesAndFailingRuns() throws Exception {
		long pid = start("B1", "days", "3");
		long item = openItem(pid, "Approve");
		try {
			// carol is not Approve's assignee and gets Workflow.NoPermission. An unknown
			// transition name then fails with WorkflowEngine.ActivityFailed.
			submit("carol", pid, "Approve", "approve");
			fail();
		} catch (BusinessException e) {
			assertEquals("Workflow.NoPermission", e.getCode());
		}
		login("bob");
		try {
			ws.submitTask(pid, item, "nowhere", "", new WorkflowContext());
			fail();
		} catch (BusinessException e) {
			assertEquals("WorkflowEngine.ActivityFailed", e.getCode());
		}
		ws.submitTask(pid, item, "approve", "", new WorkflowContext());
		try {
			// Submitting an already closed item gives Workflow.CantExecute.
			ws.submitTask(pid, item, "approve", "", new WorkflowContext());
			fail();
		} catch (BusinessException e) {
			assertEquals("Workflow.CantExecute", e.getCode());
		}
		WorkflowContext ctx = new WorkflowContext();
		ctx.setMode("Nope");
		try {
			ws.continueFlow(ctx);
			fail();
		} catch (BusinessException e) {
			assertEquals("Workflow.NoContextMode", e.getCode());
		}
		// The instance count before and after shows that F1's failed start, whose message contains
		// boom, leaves no instance row.
		long count = WorkflowTestSupport.<Long>query("select count(*) from ProcessInstance p").get(0);
		try {
			ws.activeWorkflow(task("F1"), null, new WorkflowContext());
			fail();
		} catch (BusinessException e) {
			assertEquals("WorkflowEngine.ActivityFailed", e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains("boom"));
		}
		assertEquals(count, (long) WorkflowTestSupport.<Long>query("select count(*) from ProcessInstance p").get(0));
	}

	@Test
	public void queriesShowTheRun() throws Exception {
		long pid = start("B1", "days", "3");
		long item = openItem(pid, "Approve");
		long bob = 2;
		assertEquals(item, ws.getWorkingList(bob, null, 4, pid, 0, 10).get(0).getId());
		login("bob");
		// The overload without a user id is called after logging in as bob and finds the same
		// single item.
		assertEquals(1, ws.getWorkingList(null, 4, pid, 0, 10).size());
		assertEquals(1, ws.getWorkingListSize(null, 4, pid));
		assertEquals("Run:Approve", ws.getWorkItem(item).getName());
		assertEquals("Run", ws.getDefinition(pid).getName());
		assertTrue(ws.getProcessedWorkItem(pid).isEmpty());
		assertEquals(1, ws.getWorkerActivityLog(bob, null, null).stream().filter(l -> l.getProcessInstance().getId() == pid).count());
		Map<String, Object> data = ws.getWorkflowData(item);
		assertEquals("Approve", ((Task) data.get("Task")).getName());
		assertTrue(data.containsKey("Process") && data.containsKey("WorkItem") && data.containsKey("ParentProcess") && data.containsKey("EnterTask"));
		WorkflowContext ctx = new WorkflowContext();
		ctx.setSubmitNote("fine");
		ws.submitTask(pid, item, "approve", "fine", ctx);
		// After the submit, the item moves from the working list to the processed list.
		assertEquals(1, ws.getProcessedWorkItem(pid).size());
		assertEquals(0, ws.getWorkingListSize(null, 4, pid));
		List<HumanActivityLog> log = ws.getActivityLog(pid);
		assertEquals(2, log.size());
		assertTrue(log.stream().anyMatch(l -> "fine".equals(l.getSubmitNote()) && "Approve".equals(l.getTaskName())));
	}

	@Test
	public void unreadableTraceIsKept() throws Exception {
		long pid = start("B1", "days", "3");
		read(em -> {
			em.getTransaction().begin();
			// Breaks the stored trace XML inside its own transaction. The submit must still
			// finish, and the broken text is returned unchanged.
			em.find(ProcessInstance.class, pid).getTrace().setTraceXml("<trace><activity");
			em.getTransaction().commit();
			return null;
		});
		submit("bob", pid, "Approve", "approve");
		assertEquals(0, instance(pid).getCurrentState());
		assertEquals("<trace><activity", ws.getProcessTrace(pid));
	}

	@Test
	public void suspendResumeAndCancelChangeStates() throws Exception {
		long pid = start("B1", "days", "3");
		try {
			// Resuming an instance that is not suspended throws with the fixed message compared
			// here.
			ws.resumeProcess(pid);
			fail();
		} catch (Exception e) {
			assertEquals("流程未挂起。", e.getMessage());
		}
		ws.suspendProcess(pid);
		// Suspend sets the instance to 6 and the item code to 5. Resume restores 5 and 4, and
		// cancel sets the instance and item to 2.
		assertEquals(6, instance(pid).getCurrentState());
		assertEquals(Arrays.asList("Approve:bob:5"), items(pid));
		ws.resumeProcess(pid);
		assertEquals(5, instance(pid).getCurrentState());
		assertEquals(Arrays.asList("Approve:bob:4"), items(pid));
		ws.cancelProcess(pid);
		assertEquals(2, instance(pid).getCurrentState());
		assertEquals(Arrays.asList("Approve:bob:2"), items(pid));
	}

	@Test
	public void finishStateGuardsTheNextTask() throws Exception {
		WorkflowDefinitionService wds = new WorkflowDefinitionService();
		ProcessState marked = new ProcessState(), other = new ProcessState();
		marked.setName("marked");
		other.setName("other");
		List<ProcessState> states = wds.saveStates(defId, Arrays.asList(marked, other)).stream()
				.sorted((a, b) -> a.getName().compareTo(b.getName())).collect(Collectors.toList());
		AutoTask mark = new AutoTask();
		mark.setFinishState(states.get(0));
		HumanTask review = new HumanTask();
		review.setStartState(states.get(0));
		// These rule and method values, with the script 'bob', make bob the assignee, as the item
		// list confirms.
		review.setAssignRule(3);
		review.setAssignMethod(1);
		review.setAssignScript("'bob'");
		review.setFormUrl("app/review.html");
		AutoTask wrong = new AutoTask();
		wrong.setStartState(states.get(1));
		// Builds the chain S1 → Mark → Review → Wrong → Stop. Mark finishes in marked, Review
		// starts in marked, and Wrong needs the other state.
		Task[] nodes = { wds.saveAutoTask(defId, named(mark, "Mark")), wds.saveHumanTask(defId, named(review, "Review")),
				wds.saveAutoTask(defId, named(wrong, "Wrong")), wds.saveEndTask(defId, named(new EndTask(), "Stop")) };
		wds.saveTransition(defId, named(new Transition(), "go"), task("S1"), nodes[0].getId());
		wds.saveTransition(defId, named(new Transition(), "next"), nodes[0].getId(), nodes[1].getId());
		wds.saveTransition(defId, named(new Transition(), "ok"), nodes[1].getId(), nodes[2].getId());
		wds.saveTransition(defId, named(new Transition(), "end"), nodes[2].getId(), nodes[3].getId());

		long pid = start("S1", "days", "1");
		// After the start, the instance's process state is marked, the finish state of Mark.
		assertEquals(states.get(0).getId(), read(em -> em.find(ProcessInstance.class, pid).getProcessState().getId()).longValue());
		assertEquals(Arrays.asList("Review:bob:4"), items(pid));
		try {
			// Review leads to Wrong, whose start state does not match the instance's marked state.
			// The submit therefore fails with a BusinessException whose message holds the text
			// checked here.
			submit("bob", pid, "Review", "ok");
			fail();
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("起始状态"));
		}
	}

	private static <T> T named(T node, String name) {
		// Gives a node its name and the uid X-<name>, so named(mark, "Mark") yields uid X-Mark. A
		// transition gets only the name, and any other type fails the cast with
		// ClassCastException.
		if (node instanceof Node) {
			((Node) node).setName(name);
			((Node) node).setUid("X-" + name);
		} else
			((Transition) node).setName(name);
		return node;
	}
}
