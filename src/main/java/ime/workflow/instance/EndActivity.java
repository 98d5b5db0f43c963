/*
 * Finishes a process instance when its end task is reached. executeTask runs the task script and,
 * if this instance was started as a sub-process, resumes the waiting parent before returning
 * Finished. The pending-task and work-item entry points always fail with a type-mismatch message.
 * logActivity writes one activity element into the instance trace, naming the task, time, result,
 * acting user and variables.
 */
package ime.workflow.instance;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.workflow.WorkflowContext;
import ime.security.entity.Principal;
import ime.workflow.definition.entity.Task;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.WorkItem;

import java.util.Date;

import org.dom4j.Element;

public class EndActivity extends Activity {

    public EndActivity(Task task) {
	super(task);
    }

    @Override
    protected ActivityResult executeTask(String script) throws Exception {
	getScriptEngine().run(script, taskScriptUid);
	ProcessInstance work = getWorkflowEngine().getProcessInstance();

	/*
	 * 结束工作流时，完成正在等待该流的工作流（父流程）中的子流程分支
	 */
	ProcessInstance parentPI = work.getParentProcessInstance();
	// Only a sub-process instance has a parent. The parent is continued through
	// SubProcessActivity.continueParentProcess with the task by which this instance was entered,
	// plus the parent submit value and parent form state held in the workflow context.
	if (parentPI != null) {
	    WorkflowContext context = getWorkflowContext();

	    SubProcessActivity.continueParentProcess(parentPI,
		    work.getEnterTask(), context.getParentSubmit(),
		    context.getParentFormState(),
		    context.getParentFormStateName());
	}

	// Finished is returned whether or not a parent existed, and no transition is added.
	return ActivityResult.Finished;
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
