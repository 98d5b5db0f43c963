/*
 * Exercises message-driven workflow tasks of the message.xml definition. An instance waits on a
 * receive task until a matching message arrives, a send task delivers such a message, and a
 * message sent to a domain starts a new instance. setUpClass must initialise, log in, import the
 * definition and only then load the part. setUp logs alice in again before each test. The message
 * helper builds messages with a fixed body.
 */
package ime.workflow;

import static ime.workflow.WorkflowTestSupport.*;
import static org.junit.Assert.*;

import ime.core.workflow.WorkflowContext;
import ime.message.MessageFilter;
import ime.message.entity.Message;
import ime.message.services.MessageService;
import ime.workflow.instance.entity.ProcessInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		init(MessageTest.class);
		login("alice");
		importDefinition("message.xml");
		loadPart();
	}

	@Before
	public void setUp() throws Exception {
		login("alice");
	}

	private static Message message(String type, String title) {
		Message msg = new Message();
		msg.setMessageType(type);
		msg.setTitle(title);
		msg.setBody("body");
		return msg;
	}

	@Test
	public void sendTaskResumesTheWaitingReceiveTask() throws Exception {
		List<Message> seen = new ArrayList<Message>();
		// Adds a trigger for type ORDER, receiver bob@acme and titles matching order-\d+, which
		// collects matching messages into seen, so the test can inspect what the send task
		// delivered.
		MessageFilter.instance().addTriger("ORDER", "bob@acme", "order-\\d+", seen::add);
		long waiting = start("M1", new WorkflowContext());
		assertEquals(5, instance(waiting).getCurrentState());
		List<Long> pending = query("select t.id from PendingTask t where t.processInstance.id = :p", "p", waiting);
		assertEquals(1, pending.size());
		// While it waits, the instance has exactly one pending task and one filter item of
		// handleType 1 keyed on that task's id.
		assertEquals(1, query("from MessageFilterItem f where f.handleType = 1 and f.pendingTaskId = :t", "t", pending.get(0)).size());

		long sender = start("M4", new WorkflowContext());
		assertEquals(Arrays.asList("AfterSend:alice:4"), items(sender));
		assertEquals(1, seen.size());
		assertEquals("order-42", seen.get(0).getTitle());
		assertEquals("42 boxes", seen.get(0).getBody());
		assertEquals("workflow@system", seen.get(0).getSender());
		// The send resumed the waiting instance: its Handle item appears, the variable got holds
		// the message title, and the pending task is gone.
		assertEquals(Arrays.asList("Handle:bob:4"), items(waiting));
		assertEquals("order-42", instance(waiting).getVariable("got"));
		assertTrue(query("from PendingTask t where t.processInstance.id = :p", "p", waiting).isEmpty());
	}

	@Test
	public void nonMatchingTitleResumesNothing() throws Exception {
		long waiting = start("M1", new WorkflowContext());
		// A title of invoice-7 is not taken up: no items appear and the pending task stays in
		// place.
		new MessageService().sendToUser(message("ORDER", "invoice-7"), "bob@acme", false);
		assertTrue(items(waiting).isEmpty());
		assertEquals(1, query("from PendingTask t where t.processInstance.id = :p", "p", waiting).size());
	}

	@Test
	public void messageStartTaskStartsAnInstanceNamedAfterTheTitle() throws Exception {
		new MessageService().sendToDomain(message("NEWORDER", "new order 7"), "@acme");
		List<ProcessInstance> started = query("from ProcessInstance p where p.name = 'new order 7'");
		assertEquals(1, started.size());
		// Activate mode 2 for a message start, against 0 for a normal start in WorkflowServiceTest
		// and 1 for a timer start in TimerTest.
		assertEquals(2, started.get(0).getActivateMode());
		assertEquals(Arrays.asList("Fresh:carol:4"), items(started.get(0).getId()));
		assertEquals("new order 7", started.get(0).getVariable("got"));
	}
}
