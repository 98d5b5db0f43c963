/*
 * Acts as the callback that the time trigger system runs when a TimeTrigerItem is due, and it
 * works from the item set through setTrigerItem. handle switches on the item's handle type.
 * PENDING_TASK wakes the process instance that waits on a pending task by signalling it.
 * PROCESS_DEF creates and starts a new, time-activated process instance from a definition and its
 * TimeStartTask. Both paths get a session from EntityManagerUtil and begin and commit only when
 * that session was created here. A BusinessException from the engine is saved as ERROR state,
 * while other failures roll back and are logged, so handle itself never throws.
 */
package ime.workflow.instance;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.calendar.TrigerHandler;
import ime.core.entity.Domain;
import ime.core.workflow.WorkflowContext;
import ime.workflow.WorkflowEngine;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.TimeStartTask;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.TimeTrigerItem;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;

/**
 * 时间触发操作类。
 * 
 * 
 */
public class TimeHandler implements TrigerHandler {
	private static Logger logger = Logger
			.getLogger(TimeHandler.class.getName());
	/**
	 * 时间处理设置项。
	 */
	private TimeTrigerItem trigerItem;

	public TimeTrigerItem getTrigerItem() {
		return trigerItem;
	}

	/**
	 * This must be set before handle is called; TimeActivity does so right after creating the
	 * handler.
	 */
	public void setTrigerItem(TimeTrigerItem trigerItem) {
		this.trigerItem = trigerItem;
	}

	@Override
	public void handle() {
		// Handle types other than the two cases do nothing.
		switch (trigerItem.getHandleType()) {
		case TimeTrigerItem.HandleType.PENDING_TASK:
			System.out.println("======PENDING_TASK======");
			handlePendingTask();
			break;
		case TimeTrigerItem.HandleType.PROCESS_DEF:
			System.out.println("======PROCESS_DEF======");
			handleProcessDefintion();
			break;
		}

	}

	/**
	 * 处理待办任务信息
	 */
	private void handlePendingTask() {
		// Starts as null so the finally block can still close the session if currentContext fails.
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			PendingTask task = em
					.getReference(PendingTask.class, trigerItem.getPendingTaskId());
			if (task == null) {
				throw new BusinessException("Workflow.NoSuchTask", "消息中断任务[id="
						+ trigerItem.getPendingTaskId() + "]不存在。");
			}
			// The instance to resume is reached through the pending task.
			ProcessInstance instance = task.getProcessInstance();
			WorkflowEngine engine = null;
			EntityTransaction trans = em.getTransaction();
			try {
				// A session that was already open keeps control of its own transaction, so begin
				// and commit run only when isCreater is true.
				if (ctx.isCreater()) {
					trans.begin();
				}
				try {
					engine = new WorkflowEngine(instance, em);
					engine.setContextUser(null);
					engine.setContext(new WorkflowContext());
					engine.initActivityContext();
					// A Finished result marks the instance FINISHED, and any other result leaves
					// it PENDING.
					if (engine.signal(task) == Activity.ActivityResult.Finished) {
						instance.setCurrentState(ProcessInstance.State.FINISHED);
					} else {
						instance.setCurrentState(ProcessInstance.State.PENDING);
					}
				} catch (BusinessException e) {
					instance.setCurrentState(ProcessInstance.State.ERROR);
					instance.setStateInfo(e.getMessage());
				}
				em.merge(instance);
				if (ctx.isCreater()) {
					trans.commit();
				}
			} catch (Exception e) {
				if (ctx.isCreater() && trans.isActive()) {
					trans.rollback();
				}
				throw e;
			} finally {
				// The engine is closed on success and on failure alike.
				if (engine != null) {
					engine.close();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Runs on every path, including when ctx is still null.
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * 处理流程定义开始信息。
	 */
	private void handleProcessDefintion() {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			ProcessDefinition def = em.getReference(ProcessDefinition.class,
					trigerItem.getProcessDefinitionId());
			Domain domain = em.getReference(Domain.class,
					trigerItem.getDomainId());
			// The start task is loaded with find, and a missing domain or task stops processing
			// with a BusinessException.
			TimeStartTask timeTask = em.find(TimeStartTask.class,
					trigerItem.getTaskId());
			if (domain == null || timeTask == null) {
				throw new BusinessException("Workflow.ErrorTimeHandler",
						"任务数据不完整，时间任务[TimeTrigerItem="
								+ trigerItem.getId() + "]无法处理。");
			}
			ProcessInstance instance = new ProcessInstance();
			// 以流程名称(yyyy-MM-dd)为流程实例名称。
			StringBuilder builder = new StringBuilder();
			// The instance name is the definition name plus today's date, so a definition named
			// Audit gives Audit(yyyy-MM-dd) filled with the current date.
			builder.append(def.getName());
			builder.append("(");
			Date date = new Date();
			builder.append(new SimpleDateFormat("yyyy-MM-dd").format(date));
			builder.append(")");
			instance.setName(builder.toString());
			// 激活模式根据时间触发。
			instance.setActivateMode(ProcessInstance.ActivateMode.TIME_ACTIVATE);
			// A timed start has no activating user.
			instance.setActivator(null);
			instance.setCreateTime(new Timestamp(System.currentTimeMillis()));
			// PROCESSING holds only until the signal result below replaces it with FINISHED,
			// PENDING or ERROR.
			instance.setCurrentState(ProcessInstance.State.PROCESSING);
			instance.setDomain(domain);
			instance.setProcessDefinition(def);
			instance.setStartTask(timeTask);
			// 根据启动节点，执行相应操作。
			WorkflowEngine engine = null;
			EntityTransaction trans = em.getTransaction();
			try {
				if (ctx.isCreater()) {
					trans.begin();
				}
				// The instance is persisted inside the transaction before the engine is built on
				// it.
				em.persist(instance);
				try {
					engine = new WorkflowEngine(instance, em);
					engine.setContextUser(null);
					engine.setContext(new WorkflowContext());
					engine.initActivityContext();
					// The new instance starts from the time start task, with null passed as the
					// second argument.
					if (engine.signal(timeTask, null) == Activity.ActivityResult.Finished) {
						instance
								.setCurrentState(ProcessInstance.State.FINISHED);
					} else {
						instance.setCurrentState(ProcessInstance.State.PENDING);
					}
				} catch (BusinessException e) {
					instance.setCurrentState(ProcessInstance.State.ERROR);
					instance.setStateInfo(e.getMessage());
				}
				em.merge(instance);
				if (ctx.isCreater()) {
					trans.commit();
				}
			} catch (Exception e) {
				if (ctx.isCreater() && trans.isActive()) {
					trans.rollback();
				}
				throw e;
			} finally {
				if (engine != null) {
					engine.close();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
