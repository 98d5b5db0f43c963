/*
 * Drives one workflow run from definition import to a first submitted task, printing each step. It
 * keeps any database or storage setting already given and fills in defaults otherwise. It then
 * logs in, loads the part and fires the domain event, and only afterwards fetches the workflow
 * service. The definition is imported and a process is started from the first human start task.
 * The first of three users with a non-empty working list submits their first item with the action
 * "approve", and the process trace is printed.
 */
package example;

import ime.core.Environment;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.security.LoginSession;
import ime.workflow.definition.entity.HumanStartTask;
import ime.workflow.event.PartHandler;
import ime.workflow.instance.entity.WorkItem;
import ime.workflow.services.WorkflowDefinitionService;
import ime.workflow.services.WorkflowService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Example host: does the platform's part in loading the workflow module, then runs one process.
 * Usage: ExampleHost [definition file] (default example/leave.xml).
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : "example/leave.xml";
		// System.getProperty with a default keeps a value passed with -D. Only when none is given
		// is an in-memory H2 database used, and DB_CLOSE_DELAY=-1 keeps its contents for the life
		// of the JVM instead of dropping them when the last connection closes.
		System.setProperty("workflow.db.url", System.getProperty("workflow.db.url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"));
		System.setProperty("document.root", System.getProperty("document.root", "target/example-storage"));

		// the platform: a user logs in, the part is loaded, the working domain is created
		LoginSession.login("alice", "acme");
		new PartHandler().handleLoad(new HashMap<String, String>());
		EventManager.instance().fireEvent(new Event("domain created", Environment.instance().getDomain(2), null));
		WorkflowService service = (WorkflowService) WorkflowFactory.instance().getWorkflowService();

		WorkflowDefinitionService definitions = new WorkflowDefinitionService();
		long defId = definitions.importDefinitionFile(new File(file).getAbsolutePath());
		System.out.println("Imported definition " + defId + " from " + file);

		// Only the first human start task is used; a definition without one makes get(0) throw
		// here.
		HumanStartTask start = definitions.getHumanStartTasks().get(0);
		WorkflowContext context = new WorkflowContext();
		context.setActiveParams(Collections.singletonMap("days", "3"));
		service.activeWorkflow(start.getId(), "Example " + start.getDefinitionName(), context);

		List<WorkItem> items = null;
		// Each user is logged out and in afresh, and the loop stops at the first one whose list
		// has items. If none has any, items is the last user's empty list, so only the header is
		// printed before the return.
		for (String user : new String[] { "alice", "bob", "carol" }) {
			LoginSession.logout();
			LoginSession.login(user, "acme");
			items = service.getWorkingList(null, 4, 0, 0, 20);
			if (!items.isEmpty())
				break;
		}
		System.out.println("Working list of " + LoginSession.currentLoginName() + ":");
		for (WorkItem item : items)
			System.out.println("  #" + item.getId() + " " + item.getName() + " -> " + item.getAction());
		if (items.isEmpty())
			return;

		WorkItem item = items.get(0);
		long processId = item.getProcessInstanceId();
		service.submitTask(processId, item.getId(), "approve", "approved by the example", new WorkflowContext());
		// The list is read again for the same logged-in user, so the count shows whether the
		// submit took the item off that user's list.
		System.out.println("Submitted #" + item.getId() + " by \"approve\"; working list now: "
				+ service.getWorkingList(null, 4, 0, 0, 20).size() + " item(s)");
		System.out.println("Process trace:");
		System.out.println(service.getProcessTrace(processId));
	}
}
