/*
 * Drives the timer tasks of timer.xml. A time task parks the instance until its trigger fires, a
 * failure after the timer is recorded on the instance, and a time start task starts an instance
 * once the part is loaded. Timers fire on their own schedule, so assertions poll through await.
 * defId is kept from setUpClass so that the time start task can be saved back into the same
 * definition.
 */
package ime.workflow;

import static ime.workflow.WorkflowTestSupport.*;
import static org.junit.Assert.*;

import ime.core.workflow.WorkflowContext;
import ime.workflow.definition.entity.TimeStartTask;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.services.WorkflowDefinitionService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimerTest {
	private static long defId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		init(TimerTest.class);
		login("alice");
		defId = importDefinition("timer.xml");
		loadPart();
	}

	/** Waits at most ten seconds for the condition. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The deadline is taken once. Each pass tests the condition before the deadline, so a
		// condition that already holds returns at once without sleeping. Otherwise polling repeats
		// every 50 ms until the deadline fails the assertion.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void timeTaskResumesIntoTheNextTask() throws Exception {
		login("alice");
		long pid = start("T1", new WorkflowContext());
		assertEquals(5, instance(pid).getCurrentState());
		assertEquals(1, query("from PendingTask t where t.processInstance.id = :p", "p", pid).size());
		// While the instance waits, one trigger item of handleType 1 exists for T2. Once the timer
		// has fired, that item and the pending task are both gone.
		assertEquals(1, query("from TimeTrigerItem t where t.handleType = 1 and t.taskId = :t", "t", task("T2")).size());
		assertTrue(items(pid).isEmpty());
		await(() -> !items(pid).isEmpty());
		assertEquals(Arrays.asList("Later:bob:4"), items(pid));
		assertEquals(5, instance(pid).getCurrentState());
		assertTrue(query("from PendingTask t where t.processInstance.id = :p", "p", pid).isEmpty());
		assertTrue(query("from TimeTrigerItem t where t.handleType = 1 and t.taskId = :t", "t", task("T2")).isEmpty());
	}

	@Test
	public void failureAfterTheTimerMarksTheInstance() throws Exception {
		login("alice");
		long pid = start("T6", new WorkflowContext());
		// Polls until the state leaves 5. The failure leaves state 1, with the error text in
		// stateInfo.
		await(() -> instance(pid).getCurrentState() != 5);
		ProcessInstance pi = instance(pid);
		assertEquals(1, pi.getCurrentState());
		assertTrue(pi.getStateInfo(), pi.getStateInfo().contains("late failure"));
	}

	@Test
	public void timeStartTaskStartsAnInstanceAfterPartLoad() throws Exception {
		login("alice");
		TimeStartTask daily = read(em -> em.find(TimeStartTask.class, task("T5")));
		// Trigger mode 1 with a date 300 ms ahead makes the task due almost at once. loadPart runs
		// after the save, as the test name requires.
		daily.setTrigerMode(1);
		daily.setDate(new Date(System.currentTimeMillis() + 300));
		new WorkflowDefinitionService().saveTimeStartTask(defId, daily);
		loadPart();
		// The started instance is named Timer(...) with the current date formatted as yyyy-MM-dd.
		String name = "Timer(" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ")";
		await(() -> !query("from ProcessInstance p where p.name = :n", "n", name).isEmpty());
		List<ProcessInstance> started = query("from ProcessInstance p where p.name = :n", "n", name);
		assertEquals(1, started.get(0).getActivateMode());
		assertEquals(Arrays.asList("Later:bob:4"), items(started.get(0).getId()));
	}
}
