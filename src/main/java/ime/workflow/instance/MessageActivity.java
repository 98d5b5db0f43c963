/*
 * Runs the three message task kinds of a workflow. A message start task only runs its script. A
 * send task runs its script and then sends the configured message either to a domain or to a user.
 * A receive task does not advance: it parks the instance as a persisted pending task and registers
 * a filter with MessageFilter, whose MessageHandler resumes the task when a matching message
 * arrives. executePendingTask is that resume path; it runs the script and takes the single next
 * transition. Failures inside executeTask are logged and returned as Failed rather than thrown.
 */
package ime.workflow.instance;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.message.MessageFilter;
import ime.message.entity.Message;
import ime.message.services.MessageService;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.workflow.Workflow;
import ime.workflow.definition.entity.MessageReceiveTask;
import ime.workflow.definition.entity.MessageSendTask;
import ime.workflow.definition.entity.MessageStartTask;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.entity.MessageFilterItem;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.WorkItem;

import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class MessageActivity extends Activity {

    private static Logger logger = Logger.getLogger(MessageActivity.class
	    .getName());

    public MessageActivity(Task task) {
	super(task);
    }

    @Override
    protected ActivityResult executeTask(String script) {
	// Exceptions from the script, the send or persistence are caught below and returned as Failed.
	// Start and send tasks leave this chain and continue to the single next transition.
	try {
	    if (getTask() instanceof MessageStartTask) {
		getScriptEngine().run(script, taskScriptUid);
	    } else if (getTask() instanceof MessageSendTask) {
		MessageSendTask msgTask = (MessageSendTask) getTask();
		getScriptEngine().run(script, taskScriptUid);

		MessageService service = new MessageService();
		// Domain receivers get a message whose sender is the name of the instance's domain. All
		// other receivers get the workflow-wide sender from Workflow.getMessageSender().
		if (Message.isDomainReceiver(msgTask.getReceiver())) {
		    Message msg = new Message();
		    msg.setMessageType(msgTask.getMessageType());
		    msg.setTitle(msgTask.getMessageHead());
		    msg.setBody(msgTask.getMessageBody());
		    Domain dom = Environment.instance().getDomain(
			    getWorkflowEngine().getProcessInstance()
				    .getDomain().getId());
		    msg.setSender(dom.getName());
		    // The _current_sender_ session attribute is set to the sender name just for the send
		    // call and reset to null right after it.
		    LoginSession.setCurrentAttribute("_current_sender_",
			    dom.getName());
		    service.sendToDomain(msg, msgTask.getReceiver());
		    LoginSession.setCurrentAttribute("_current_sender_", null);
		} else {
		    Message msg = new Message();
		    msg.setMessageType(msgTask.getMessageType());
		    msg.setTitle(msgTask.getMessageHead());
		    msg.setBody(msgTask.getMessageBody());
		    msg.setSender(Workflow.getMessageSender());
		    LoginSession.setCurrentAttribute("_current_sender_",
			    msg.getSender());
		    service.sendToUser(msg, msgTask.getReceiver(), false);
		    LoginSession.setCurrentAttribute("_current_sender_", null);
		}
	    } else if (getTask() instanceof MessageReceiveTask) {
		MessageReceiveTask messageTask = (MessageReceiveTask) getTask();

		// The pending task stores the current variables as its data. It is persisted before its id
		// is copied onto the filter item, which links an incoming message back to this task.
		PendingTask pending = new PendingTask();
		pending.setProcessInstance(getWorkflowEngine()
			.getProcessInstance());
		pending.setTask(messageTask);
		pending.setData(getVariableString());
		setPendingTask(pending);
		getWorkflowEngine().getEntityManager().persist(pending);

		MessageFilterItem filterItem = new MessageFilterItem();
		filterItem.setMessageType(messageTask.getMessageType());
		filterItem.setReceiver(messageTask.getReceiver());
		filterItem.setHeadPattern(messageTask.getHeadPattern());
		// 1: the message resumes a pending task
		filterItem.setHandleType(MessageFilterItem.HandleType.PENDING_TASK);
		filterItem.setPendingTaskId(pending.getId());
		filterItem.setDomainId(getWorkflowEngine().getProcessInstance()
			.getDomain().getId());
		filterItem.setTaskId(messageTask.getId());
		getWorkflowEngine().getEntityManager().persist(filterItem);

		MessageHandler handler = new MessageHandler();
		handler.setFilterItem(filterItem);
		MessageFilter.instance().addTriger(filterItem.getMessageType(),
			filterItem.getReceiver(), filterItem.getHeadPattern(),
			handler);

		// Pending is returned before any transition is chosen, so the instance waits here until
		// MessageHandler signals the pending task.
		return ActivityResult.Pending;
	    }

	    Transition trans = findNextSingleTransition();
	    getTransitions().add(trans);
	    return ActivityResult.Successed;
	} catch (Exception e) {
	    logger.error(e);
	    setFailMessage(e.getMessage());
	    return ActivityResult.Failed;
	}
    }

    @Override
    protected ActivityResult executePendingTask(String script,
	    PendingTask pendingTask) throws Exception {
	getScriptEngine().run(script, taskScriptUid);
	// Runs when a matched message resumes the parked receive task. Unlike executeTask, any
	// exception here propagates to the caller.
	Transition trans = findNextSingleTransition();
	getTransitions().add(trans);
	return ActivityResult.Successed;
    }

    @Override
    protected ActivityResult executeWorkItem(String script, WorkItem worlItem,
	    String oid, String action) throws Exception {
	setFailMessage("任务类型不匹配，消息任务的活动无法执行人工任务。");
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
