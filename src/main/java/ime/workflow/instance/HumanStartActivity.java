/*
 * Runs the start task of a human-driven process. After the task script runs, executeTask picks the
 * outgoing transition from the submit value in the workflow context and records it. Pending-task
 * and work-item calls fail with a type-mismatch message. logActivity adds an activity record to
 * the instance trace.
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
import java.util.Set;

import org.dom4j.Element;

public class HumanStartActivity extends Activity {

    public HumanStartActivity(Task task) {
	super(task);
    }

    @Override
    protected ActivityResult executeTask(String script) throws Exception {
	getScriptEngine().run(script, taskScriptUid);
	if (getTask() instanceof EndTask) {
	    return ActivityResult.Finished;
	}

	String submit = getWorkflowContext().getSubmit();
	Set<Transition> transitions = getTask().getSourceTransitions();
	// With exactly one outgoing transition the submit value is ignored. With several, a transition
	// whose name equals the submit value is taken. For example, with transitions named "approve"
	// and "reject" and a submit of "reject", the second is chosen.
	if (transitions.size() == 1) {
	    getTransitions().add(transitions.iterator().next());
	    return ActivityResult.Successed;
	} else {
	    for (Transition tran : transitions) {
		if (tran.getName().equals(submit)) {
		    getTransitions().add(tran);
		    return ActivityResult.Successed;
		}
	    }
	}

	// Reached when there are no outgoing transitions or none is named after the submit value. A
	// null submit matches no name and ends here, with "null" shown in the message.
	setFailMessage("无法根据提交方式找到工作流的流转路径。提交方式：" + submit);
	return ActivityResult.Failed;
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
	// If there is no context user, contextUser is set to system and the contextUserName attribute
	// is omitted.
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
