/*
 * Runs an automatic workflow task. executeTask evaluates the task script through the script
 * engine, then either ends the flow at an EndTask or records the single outgoing transition. Calls
 * for pending tasks and work items are rejected with a type-mismatch failure message. logActivity
 * appends one activity element to the process instance trace.
 */
package ime.workflow.instance;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.security.entity.Principal;
import ime.workflow.definition.entity.EndTask;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.WorkItem;

import java.util.Date;

import org.dom4j.Element;

public class AutoActivity extends Activity {

    public AutoActivity(Task task) {
	super(task);
    }

    @Override
    protected ActivityResult executeTask(String script) throws Exception {
	getScriptEngine().run(script, taskScriptUid);

	// An EndTask has no outgoing path, so the script still runs but no transition is chosen and
	// Finished is returned.
	if (getTask() instanceof EndTask) {
	    return ActivityResult.Finished;
	}

	// The transition from findNextSingleTransition is added to getTransitions() unchecked before
	// Successed is returned.
	Transition trans = findNextSingleTransition();
	getTransitions().add(trans);

	return ActivityResult.Successed;
    }

    @Override
    protected ActivityResult executePendingTask(String script,
	    PendingTask pendingTask) throws Exception {
	setFailMessage("任务类型不匹配，无法执行中断任务。");
	return ActivityResult.Failed;
    }

    @Override
    protected ActivityResult executeWorkItem(String script, WorkItem worlItem,
	    String oid, String action) throws Exception {
	setFailMessage("任务类型不匹配，无法执行人工任务。");
	return ActivityResult.Failed;
    }

    @Override
    public void logActivity() throws Exception {
	Element activity = getWorkflowEngine().getProcessInstanceTrace()
		.addElement("activity");
	activity.addAttribute("task",
		new Long(getTask().getId()).toString());
	activity.addAttribute("taskName", getTask().getName());
	activity.addAttribute("time", dateFormat.format(new Date()));
	activity.addAttribute("result", getResult().toString());

	Principal contextUser = getWorkflowEngine().getContextUser();
	// Without a context user the record is marked as system and gets no contextUserName attribute.
	if (contextUser != null) {
	    Domain domain = Environment.instance().getDomain(
		    contextUser.getDomain().getId());
	    StringBuilder sb = new StringBuilder();
	    sb.append(contextUser.getLoginId()).append("@")
		    .append(domain.getName());
	    activity.addAttribute("contextUser", sb.toString());
	    activity.addAttribute("contextUserName", contextUser.getName());
	} else {
	    activity.addAttribute("contextUser", "system");
	}

	activity.addElement("variables").setText(getVariableString());

	if (getResult() == ActivityResult.Failed) {
	    activity.addElement("failed").setText(getFailMessage());
	}
    }

}
