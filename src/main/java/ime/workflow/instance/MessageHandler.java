/*
 * Reacts to messages matched by a registered filter item, either resuming a waiting receive task
 * or starting a new process instance. handle dispatches on the item's handle type. Both paths open
 * the current persistence session and run a WorkflowEngine as the system user, with the message
 * exposed to scripts as "message". They then store the resulting instance state and close the
 * engine and session in finally blocks. The filter item must be set before handle is called.
 */
package ime.workflow.instance;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Domain;
import ime.core.workflow.WorkflowContext;
import ime.message.TrigerHandler;
import ime.message.entity.Message;
import ime.workflow.WorkflowEngine;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.StartTask;
import ime.workflow.instance.Activity.ActivityResult;
import ime.workflow.instance.entity.MessageFilterItem;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.ProcessInstance;

import java.sql.Timestamp;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;

public class MessageHandler implements TrigerHandler {

    private static Logger logger = Logger.getLogger(MessageHandler.class
	    .getName());

    private MessageFilterItem filterItem;

    public MessageFilterItem getFilterItem() {
	return filterItem;
    }

    public void setFilterItem(MessageFilterItem filterItem) {
	this.filterItem = filterItem;
    }

    @Override
    public void handle(Message message) {
	// Handle types other than these two fall through, and the message is ignored.
	switch (filterItem.getHandleType()) {
	case MessageFilterItem.HandleType.PENDING_TASK: // resume a pending task
	    handlePendingTask(message);
	    break;

	case MessageFilterItem.HandleType.PROCESS_DEF: // start a new process
	    handleProcessDefintion(message);
	    break;
	}

    }

    private void handlePendingTask(Message message) {
	SessionContext context = null;

	try {
	    context = EntityManagerUtil.currentContext();
	    EntityManager em = context.getEntityManager();

	    // The task id comes from the filter item written when the receive task parked. A missing
	    // task aborts the handler with a BusinessException that is only logged below.
	    PendingTask pending = (PendingTask) em.getReference(
		    PendingTask.class, filterItem.getPendingTaskId());
	    if (pending == null) {
		throw new BusinessException("Workflow.NoSuchTask", "消息中断任务["
			+ "PendingTask=" + filterItem.getPendingTaskId()
			+ "]不存在。");
	    }

	    ProcessInstance pi = pending.getProcessInstance();

	    /* 执行工作流引擎 */
	    WorkflowEngine engine = null;
	    EntityTransaction et = em.getTransaction();
	    try {
		// The transaction is begun and committed only when this call created the session context;
		// otherwise the context's owner controls it.
		if (context.isCreater())
		    et.begin();

		try {
		    engine = new WorkflowEngine(pi, em);

		    engine.getScriptEngine().set("message", message);

		    // 上下文用户为工作流的系统用户
		    engine.setContextUser(null);
		    engine.setContext(new WorkflowContext());
		    engine.initActivityContext();

		    // A Finished result marks the instance FINISHED; any other signal result leaves it
		    // PENDING.
		    if (engine.signal(pending) == ActivityResult.Finished) {
			pi.setCurrentState(ProcessInstance.State.FINISHED);
		    } else {
			pi.setCurrentState(ProcessInstance.State.PENDING);
		    }
		} catch (BusinessException e) {
		    pi.setCurrentState(ProcessInstance.State.ERROR);
		    pi.setStateInfo(e.getMessage());
		}
		em.merge(pi);

		if (context.isCreater())
		    et.commit();
	    } catch (Exception e) {
		if (context.isCreater() && et.isActive())
		    et.rollback();
		throw e;
	    } finally {
		if (engine != null) {
		    engine.close();
		}
	    }
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	} finally {
	    EntityManagerUtil.closeSession(context);
	}
    }

    private void handleProcessDefintion(Message message) {
	SessionContext context = null;

	try {
	    context = EntityManagerUtil.currentContext();
	    EntityManager em = context.getEntityManager();

	    // For handle type 2 the item names the process definition to start.
	    ProcessDefinition pd = (ProcessDefinition) em.getReference(
		    ProcessDefinition.class, filterItem.getProcessDefinitionId());

	    Domain dom = (Domain) em.getReference(Domain.class,
		    filterItem.getDomainId());

	    // The start task is loaded with find, and it is checked for null together with the domain
	    // before anything is persisted.
	    StartTask startTask = (StartTask) em.find(StartTask.class,
		    filterItem.getTaskId());

	    if (dom == null || startTask == null) {
		throw new BusinessException("Workflow.ErrorMessageHandler",
			"任务数据不完整，消息任务[" + "MessageFilterItem="
				+ filterItem.getId() + "]无法处理。");
	    }

	    ProcessInstance persistedPinstance = new ProcessInstance();
	    String title = message.getTitle();
	    // The instance is named after the message title, falling back to the process definition
	    // name when the title is null or empty.
	    if (title != null && title.length() > 0) {
		persistedPinstance.setName(title);
	    } else {
		persistedPinstance.setName(pd.getName());
	    }
	    persistedPinstance.setActivateMode(ProcessInstance.ActivateMode.MESSAGE_ACTIVATE);
	    persistedPinstance.setActivator(null);
	    persistedPinstance.setCreateTime(new Timestamp(System
		    .currentTimeMillis()));
	    persistedPinstance.setCurrentState(ProcessInstance.State.PROCESSING);
	    persistedPinstance.setDomain(dom);
	    persistedPinstance.setProcessDefinition(pd);
	    persistedPinstance.setStartTask(startTask);

	    /* 执行工作流引擎 */
	    WorkflowEngine engine = null;
	    EntityTransaction et = em.getTransaction();
	    try {
		if (context.isCreater())
		    et.begin();

		// The new instance is persisted inside the transaction before the engine is built on it,
		// so a rollback also discards it.
		em.persist(persistedPinstance);

		try {
		    engine = new WorkflowEngine(persistedPinstance, em);

		    engine.getScriptEngine().set("message", message);

		    // 上下文用户为工作流的系统用户
		    engine.setContextUser(null);
		    engine.setContext(new WorkflowContext());
		    engine.initActivityContext();

		    if (engine.signal(startTask, null) == ActivityResult.Finished) {
			persistedPinstance.setCurrentState(ProcessInstance.State.FINISHED);
		    } else {
			persistedPinstance.setCurrentState(ProcessInstance.State.PENDING);
		    }
		} catch (BusinessException e) {
		    persistedPinstance.setCurrentState(ProcessInstance.State.ERROR);
		    persistedPinstance.setStateInfo(e.getMessage());
		}
		em.merge(persistedPinstance);

		if (context.isCreater())
		    et.commit();
	    } catch (Exception e) {
		if (context.isCreater() && et.isActive())
		    et.rollback();
		throw e;
	    } finally {
		if (engine != null) {
		    engine.close();
		}
	    }
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	} finally {
	    EntityManagerUtil.closeSession(context);
	}
    }

}
