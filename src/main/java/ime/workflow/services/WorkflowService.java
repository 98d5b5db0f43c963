/*
 * Implements the workflow service operations: launching a process instance from a human start
 * task, submitting and accepting work items, dispatching on a context mode, listing and counting
 * work items, reading traces and activity logs, delivering a work item to another user, posting
 * replies, and suspending, resuming or cancelling instances. Each method that opens a
 * SessionContext from EntityManagerUtil closes it in its finally block. Transactions are begun,
 * committed and rolled back only when sessionContext.isCreater() is true. The state-changing
 * methods build a WorkflowEngine around the instance, configure it, signal it, and store FINISHED
 * or PENDING depending on the result; a BusinessException first marks the instance ERROR and is
 * then rethrown. A static map shared by all instances stops two concurrent accepts of the same
 * pending task.
 */
package ime.workflow.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.dynamic.DynamicEntity;
import ime.core.entity.Domain;
import ime.core.services.DynamicEntityService;
import ime.core.workflow.IWorkflowService;
import ime.core.workflow.WorkflowContext;
import ime.message.entity.Message;
import ime.message.services.MessageService;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Principal;
import ime.workflow.WorkflowEngine;
import ime.workflow.definition.entity.HumanStartTask;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.Task;
import ime.workflow.instance.Activity;
import ime.workflow.instance.HumanActivity;
import ime.workflow.instance.entity.HumanActivityLog;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.ProcessTrace;
import ime.workflow.instance.entity.WorkItem;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * 提供工作流服务的接口方法对象。
 * 
 */
@SuppressWarnings("unchecked")
public class WorkflowService implements IWorkflowService {

	/**
	 * Every catch block in this class logs the exception with its message and then rethrows it
	 * unchanged, so callers still receive the original exception.
	 */
	private static Logger logger = Logger.getLogger(WorkflowService.class
			.getName());
	/**
	 * Keys are pending task IDs and values are the login name of the user whose acceptTask call is
	 * in progress. The map is static, so all service instances in the JVM share it. An entry lasts
	 * only as long as that acceptTask call, because its finally block removes the mark it added,
	 * so the map blocks simultaneous accepts rather than later ones.
	 */
	private static Map<Long, String> acceptedMap = Collections.synchronizedMap(new HashMap<Long, String>());

	/**
	 * 激活业务流程
	 * 
	 * @param taskId
	 *            业务流程的起始任务ID
	 * @param processName
	 *            为本次业务流程命名的名称
	 * @param context
	 *            业务流程的上下文
	 * @throws Exception
	 */
	public void activeWorkflow(long taskId, String processName,
			WorkflowContext context) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;

		// 2、进行任务管理
		try {
			// 3、获取EntityManager 与 Hibernate Session
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();

			// 4、定义操作的变量
			ProcessDefinition definition = null;
			ProcessInstance instance = null;
			Domain domain = null;

			// 5、提取相关的变量
			HumanStartTask activeTask = (HumanStartTask) em.getReference(
					HumanStartTask.class, taskId);
			if (activeTask == null) {
				throw new BusinessException("Workflow.TaskNotFound",
						"没有找到工作流的起始任务，taskId=" + taskId);
			}
			// The process definition is taken from the start task, so the task ID alone decides
			// which process is launched.
			definition = activeTask.getProcessDefinition();
			// The domain and the activating principal come from the current login session, so this
			// call needs a logged-in user.
			domain = em
					.getReference(Domain.class, LoginSession.currentDomainId());
			Principal activatePrincipal = em.getReference(Principal.class,
					LoginSession.currentPrincipalId());

			// 6、创建ProcessInstance
			instance = new ProcessInstance();
			// A null or empty name falls back to the definition's name; for example, passing ""
			// names the instance after its definition.
			if (processName != null && processName.length() > 0) {
				instance.setName(processName);
			} else {
				instance.setName(definition.getName());
			}
			// PROCESSING is only provisional; once the engine has been signaled below, the state
			// is replaced with FINISHED, PENDING or ERROR.
			instance.setActivateMode(ProcessInstance.ActivateMode.HUMAN_ACTIVATE);
			instance.setActivator(activatePrincipal);
			instance.setCreateTime(new Timestamp(System.currentTimeMillis()));
			instance.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			instance.setCurrentState(ProcessInstance.State.PROCESSING); // 处理状态
			instance.setDomain(domain);
			instance.setProcessDefinition(definition);
			instance.setStartTask(activeTask);

			// 7、启动流程
			WorkflowEngine engine = null;
			EntityTransaction tx = em.getTransaction();

			try {
				// The transaction is opened here only when isCreater() holds, and the commit and
				// rollback below use the same test.
				if (sessionContext.isCreater()) {
					tx.begin();
				}

				// 8、保存ProcessInstance
				if (!definition.isNoInstance())
					em.persist(instance);

				// 9、取得下一处理人
				Principal workPrincipal = null;
				// A target principal ID of zero or less means no explicit next worker, and
				// setNextWorker then receives null.
				if (context.getTargetPrincipalId() > 0) {
					workPrincipal = em.getReference(Principal.class,
							context.getTargetPrincipalId());
				}

				// 10、将流程的intance id初始化表单中去
				if (!context.isDynamicWorkForm()
						&& context.getWorkForm() != null
						&& !definition.isNoInstance()) {
					// A static form entity gets the instance ID and name set directly and is
					// merged through JPA, while a dynamic form is a map merged through the
					// Hibernate session under the context's entity name. Both branches are skipped
					// for no-instance definitions, since the instance is not persisted in that
					// case. The branch runs after the persist above, so the ID written is the one
					// available after persisting.
					context.getWorkForm().setWF_ProcessId(instance.getId());
					context.getWorkForm().setWF_ProcessName(instance.getName());
					em.merge(context.getWorkForm());
				} else if (context.isDynamicWorkForm()
						&& context.getDynamicWorkForm() != null
						&& !definition.isNoInstance()) {
					context.getDynamicWorkForm().put("WF_ProcessId",
							instance.getId());
					context.getDynamicWorkForm().put("WF_ProcessName",
							instance.getName());
					sessionContext.getHibernateSession().merge(
							context.getEntityName(),
							context.getDynamicWorkForm());
				}

				// 11、激活流程实例
				try {
					// The work form ID is stored as a string variable on the instance, keyed by
					// the start task's work form, before the engine is created and signaled.
					instance.setVariable(activeTask.getWorkForm(), new Long(
							context.getWorkFormId()).toString());
					// The engine receives the activating user, the optional next worker and the
					// caller's context, and initActivityContext runs before signal is called.
					engine = new WorkflowEngine(instance, em);
					engine.setContextUser(activatePrincipal);
					engine.setNextWorker(workPrincipal);
					engine.setContext(context);
					// 12、初始化流程的执行环境
					engine.initActivityContext();

					// Only a Finished result ends the instance; every other result leaves it
					// PENDING, waiting for later submits or accepts.
					if (engine
							.signal(activeTask, context.getActiveParams()) == Activity.ActivityResult.Finished) {
						instance.setCurrentState(ProcessInstance.State.FINISHED);
					} else {
						instance.setCurrentState(ProcessInstance.State.PENDING);
					}
				} catch (BusinessException ex) {
					// The ERROR state and message are set on the in-memory instance. The rethrow
					// then reaches the outer catch, which rolls back when this call owns the
					// transaction.
					instance.setCurrentState(ProcessInstance.State.ERROR);
					instance.setStateInfo(ex.getMessage());
					throw ex;
				}

				// 13、保存流程实例数据
				if (!definition.isNoInstance())
					em.merge(instance);

				if (sessionContext.isCreater()) {
					tx.commit();
				}
			} catch (Exception ex) {
				if (sessionContext.isCreater()) {
					tx.rollback();
				}
				throw ex;
			} finally {
				// The engine is closed whether signaling succeeded or failed. It is still null if
				// the failure happened before it was constructed.
				if (engine != null)
					engine.close();
			}
		} catch (Exception ex) {
			// Every failure is logged here, including business errors already recorded on the
			// instance, and is then rethrown to the caller.
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 14、关闭相关资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 提交人工任务
	 * 
	 * @param processId
	 *            业务流程的ID
	 * @param workItemId
	 *            待执行的工作项ID
	 * @param submit
	 *            提交模式
	 * @param submitNote
	 *            提交的审批意见和备注
	 * @param context
	 *            当前业务流程的上下文
	 * @throws Exception
	 */
	public void submitTask(long processId, long workItemId, String submit,
			String submitNote, WorkflowContext context) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;

		// 2、提交流程任务
		try {
			// 3、获取EntityManager 与 hibernate Session
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();

			// 4、定义变量
			ProcessInstance processInstance = null;
			WorkItem workItem = null;
			Principal contextUser = null;

			// 5、查找相关的变量
			processInstance = em.getReference(ProcessInstance.class, processId);
			workItem = em.find(WorkItem.class, workItemId);

			if (workItem == null) {
				throw new BusinessException("Workflow.NoWorkItem", "无法找到工作项。");
			}

			// 6、检查工作项的状态，状态必须为处理状态
			if (workItem.getState() != WorkItem.State.PROCESSING) { // 4为处理状态
				String exeMsg = "";
				switch (workItem.getState()) {
				case WorkItem.State.FINISHED: // 完成状态
					exeMsg = "工作项已经完成，不能再次被执行。";
					break;
				case WorkItem.State.ERROR: // 错误状态
					exeMsg = "工作项已经发生错误，无法被执行。";
					break;
				case WorkItem.State.CANCELED: // 取消状态
					exeMsg = "工作项已经取消，无法被执行。";
					break;
				case WorkItem.State.DELIVERED: // 转交状态
					exeMsg = "工作项已经转交，无法被执行。";
					break;
				default:
					exeMsg = "工作项无法被执行";
				}
				throw new BusinessException("Workflow.CantExecute", exeMsg);
			}

			// 7、检查工作项是否属于contextUser
			contextUser = em.getReference(Principal.class,
					LoginSession.currentPrincipalId());
			// The worker's ID is compared with the current principal's ID, so once an item has
			// been delivered to someone else, its former worker can no longer submit it.
			if (workItem.getWorker().getId() != contextUser.getId()) {
				throw new BusinessException("Workflow.NoPermission",
						"无法提交不属于您的任务。");
			}

			// 8、提交任务
			WorkflowEngine engine = null;
			EntityTransaction tx = em.getTransaction();

			try {
				if (sessionContext.isCreater()) {
					tx.begin();
				}

				try {
					// 9、取得下一处理人
					Principal workPrincipal = null;
					// As in activeWorkflow, a target ID of zero or less leaves the next worker
					// null.
					if (context.getTargetPrincipalId() > 0) {
						workPrincipal = em.getReference(Principal.class,
								context.getTargetPrincipalId());
					}

					// 10、激活流程实例
					engine = new WorkflowEngine(processInstance, em);
					engine.setContextUser(contextUser);
					engine.setNextWorker(workPrincipal);
					engine.setContext(context);
					// 11、初始化流程的执行环境
					engine.initActivityContext();

					if (engine.signal(workItem, submit, submitNote) == Activity.ActivityResult.Finished) {
						processInstance.setCurrentState(ProcessInstance.State.FINISHED);
					} else {
						processInstance.setCurrentState(ProcessInstance.State.PENDING);
					}
				} catch (BusinessException ex) {
					processInstance.setCurrentState(ProcessInstance.State.ERROR);
					processInstance.setStateInfo(ex.getMessage());
					throw ex;
				}

				// 12、合并数据
				em.merge(processInstance);

				if (sessionContext.isCreater()) {
					tx.commit();
				}
			} catch (Exception ex) {
				if (sessionContext.isCreater()) {
					tx.rollback();
				}
				throw ex;
			} finally {
				if (engine != null)
					engine.close();
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 13、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 接受工作项
	 * 
	 * @param processInstanceId
	 *            业务流程的ID
	 * @param pendingTaskId
	 *            待接受的等待项ID
	 * @throws Exception
	 */
	public void acceptTask(long processInstanceId, long pendingTaskId)
			throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;
		// This flag becomes true only after this call has placed its own mark, so the finally
		// block removes a mark only when this call created it and never clears another caller's.
		boolean accepting = false;

		// 2、接受工作项
		try {
			// 3、获取EntityManager 与 hibernate session
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();

			// 4、检查任务是否已经被接受
			String acceptedBy = acceptedMap.get(new Long(pendingTaskId));
			if (acceptedBy != null) {
				throw new BusinessException("Workflow.TaskAlreadyAccepted",
						"任务已经被" + acceptedBy + "接受。");
			} else {
				synchronized (acceptedMap) {
					acceptedBy = acceptedMap.get(new Long(pendingTaskId));
					if (acceptedBy != null) {
						throw new BusinessException(
								"Workflow.TaskAlreadyAccepted", "任务已经被"
										+ acceptedBy + "接受。");
					}
					// The stored login name is what later callers see in their "已经被…接受" error.
					acceptedMap.put(new Long(pendingTaskId),
							LoginSession.currentLoginName());
					accepting = true;
				}
			}

			// 4、定义变量
			PendingTask pt = null;
			ProcessInstance processInstance = null;
			WorkItem workItem = null;
			Principal contextUser = null;
			Query query = null;
			List workItemList = null;

			// 5、提取相关变量
			pt = em.getReference(PendingTask.class, pendingTaskId);
			if (pt == null) {
				throw new BusinessException("Workflow.TaskAlreadyAccepted",
						"任务已经被其他用户接受。");
			}

			// 6、查询等待项对应的工作项
			query = em
					.createQuery("from WorkItem where pendingTask.id = :pendingTaskId");
			query.setParameter("pendingTaskId", pendingTaskId);
			workItemList = query.getResultList();
			if (workItemList.size() == 0) {
				throw new BusinessException("Workflow.TaskError", "任务不存在。");
			} else {
				workItem = (WorkItem) workItemList.get(0);
			}
			// A fresh context is built from the work item rather than supplied by the caller. It
			// carries the item ID, the form entity ID, the submit note and, when the item's entity
			// UID resolves to a registered dynamic entity, that entity's record and name.
			WorkflowContext wc = new WorkflowContext();
			wc.setWorkItemId(workItem.getId());
			wc.setWorkFormId(workItem.getEntityId());
			// The name is fully qualified because EntityManager is already imported from
			// javax.persistence.
			DynamicEntity denti = ime.core.dynamic.EntityManager.instance()
					.getEntity(workItem.getEntityUID());
			if (denti != null) {
				wc.setDynamicEntity(DynamicEntityService.getEntity(workItem
						.getEntityId(), denti.getName()), denti.getName());
			}
			wc.setSubmitNote(workItem.getSubmitNote());

			// 7、提取流程实例和当前用户
			processInstance = em.getReference(ProcessInstance.class,
					processInstanceId);
			contextUser = em.getReference(Principal.class,
					LoginSession.currentPrincipalId());

			WorkflowEngine engine = null;
			EntityTransaction tx = em.getTransaction();

			try {
				if (sessionContext.isCreater()) {
					tx.begin();
				}

				try {
					// 8、激活流程实例
					engine = new WorkflowEngine(processInstance, em);
					engine.setContextUser(contextUser);
					engine.setContext(wc);
					engine.setPrevWorker(workItem.getPrevWorker());
					if (engine.signal(pt) == Activity.ActivityResult.Finished) {
						processInstance.setCurrentState(ProcessInstance.State.FINISHED);
					} else {
						processInstance.setCurrentState(ProcessInstance.State.PENDING);
					}
				} catch (BusinessException ex) {
					processInstance.setCurrentState(ProcessInstance.State.ERROR);
					processInstance.setStateInfo(ex.getMessage());
					throw ex;
				}

				// 9、合并数据
				em.merge(processInstance);

				if (sessionContext.isCreater()) {
					tx.commit();
				}
			} catch (Exception ex) {
				if (sessionContext.isCreater()) {
					tx.rollback();
				}
				throw ex;
			} finally {
				if (engine != null)
					engine.close();
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// The mark set by this call is removed whether the accept succeeded or failed.
			if (accepting)
				acceptedMap.remove(new Long(pendingTaskId));
			// 10、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 继续执行工作流程
	 * 
	 * @param context
	 * @throws Exception
	 */
	public void continueFlow(WorkflowContext context) throws Exception {
		// The mode match is exact and case-sensitive. A null mode fails every equals test and ends
		// in the exception.
		if ("HumanStart".equals(context.getMode())) {
			activeWorkflow(context.getHumanStartTaskId(),
					context.getProcessName(), context);
		} else if ("HumanSubmit".equals(context.getMode())) {
			submitTask(context.getProcessId(), context.getWorkItemId(),
					context.getSubmit(), context.getSubmitNote(), context);
		} else if ("SimpleSubmit".equals(context.getMode())) {
			submitSimpleTask(context);
		} else {
			throw new BusinessException("Workflow.NoContextMode",
					"无效的工作流上下文件对象");
		}
	}

	/**
	 * Assigns a work item directly to a target user without a process instance. No transaction is
	 * begun here; the EntityManager is passed to assignWork.
	 */
	private void submitSimpleTask(WorkflowContext context) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// The check rejects only a target ID of exactly 0 or a null form URL; other IDs go on
			// to the reference lookup.
			if (context.getTargetPrincipalId() == 0
					|| context.getFormUrl() == null) {
				throw new BusinessException("Workflow.submitSimpleTask",
						"请指定提交用户和表单地址。");
			}

			Principal targetUser = em.getReference(Principal.class, context
					.getTargetPrincipalId());
			if (targetUser == null) {
				throw new BusinessException("Workflow.submitSimpleTask",
						"提交的用户不存在。");
			}
			HumanActivity ha = new HumanActivity(null);
			// The dynamic work form must hold an "id" entry, whose toString value becomes the
			// entityId form parameter. A missing entry fails with a NullPointerException when
			// toString is called.
			ha.setFormParameter("entityId", context.getDynamicWorkForm().get(
					"id").toString());
			ha.assignWork(targetUser, null, null, context.getFormUrl(), em);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}

	}

	/**
	 * Returns every work item of the instance whose state is anything other than PROCESSING,
	 * including finished, cancelled, delivered and suspended items.
	 */
	public List<WorkItem> getProcessedWorkItem(long processInstanceId)
			throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			Query query = sessionContext
					.getEntityManager()
					.createQuery(
							"from WorkItem w where w.state != :state and w.processInstance.id = :processInstanceId");
			query.setParameter("processInstanceId", processInstanceId);
			query.setParameter("state", WorkItem.State.PROCESSING);
			return query.getResultList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 提取当前用户的待办任务的数量
	 * 
	 * @param after
	 *            查询在指定时间后的任务
	 * @param state
	 *            待提取的待办任务状态，-1代表是任意状态的待办任务
	 * @param processId
	 *            待提取的待办任务所属的工作流程ID，<=0代表是任意工作流的待办任务
	 * @return 符合条件的工作项数量
	 * @throws Exception
	 */
	public long getWorkingListSize(Date after, int state, long processId)
			throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;
		// 2、提取待办任务的数量
		try {
			// 3、获取EntityManager 和 Hibernate Session
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();

			// 4、提取待办任务数量
			StringBuilder hql = new StringBuilder();
			// The clause is assembled from optional filters, and the worker filter is always
			// appended last, so "where" is always followed by at least one condition. Example:
			// after null, state -1 and processId 0 give only "w.worker.id = :workerId". With all
			// three filters set, the result is "w.createTime >= :after and w.state = :state and
			// w.processInstance.id = :processId and w.worker.id = :workerId".
			hql.append("select count(*) from WorkItem w where ");
			// 5、构造查询语句
			StringBuilder wcause = new StringBuilder();

			if (after != null) {
				wcause.append("w.createTime >= :after ");
				if (state != -1) {
					wcause.append("and w.state = :state ");
				}
			} else {
				if (state != -1) {
					wcause.append("w.state = :state ");
				}
			}
			if (processId > 0) {
				if (wcause.length() == 0) {
					wcause.append("w.processInstance.id = :processId ");
				} else {
					wcause.append("and w.processInstance.id = :processId ");
				}
			}
			if (wcause.length() == 0) {
				wcause.append("w.worker.id = :workerId");
			} else {
				wcause.append("and w.worker.id = :workerId");
			}
			hql.append(wcause.toString());
			// 6、创建查询对象
			Query query = em.createQuery(hql.toString());
			// Each parameter is bound under the same condition that added its placeholder, so
			// every named parameter in the query string is bound exactly once. The worker here is
			// always the current principal.
			query.setParameter("workerId", LoginSession.currentPrincipalId());
			if (after != null) {
				query.setParameter("after", after);
			}
			if (state != -1) {
				query.setParameter("state", state);
			}
			if (processId > 0) {
				query.setParameter("processId", processId);
			}
			// The count(*) query returns a single Long, which is unwrapped into the primitive
			// result.
			return ((Long) query.getSingleResult()).longValue();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 7、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 提取用户的待办任务
	 * 
	 * @param workerId
	 *            待提取待办的用户ID
	 * @param after
	 *            查询在指定时间后的任务
	 * @param state
	 *            待提取的待办任务状态，-1代表是任意状态的待办任务
	 * @param processId
	 *            待提取的待办任务所属的工作流程ID，<=0代表是任意工作流的待办任务
	 * @param firstResult
	 *            首行偏移量
	 * @param maxResults
	 *            查询的最大行数
	 * 
	 * @return 符合条件的工作项列表（List）
	 * @throws Exception
	 */
	public List<WorkItem> getWorkingList(long workerId, Date after, int state,
			long processId, int firstResult, int maxResults) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;
		// 2、提取待办任务
		try {
			// 3、获取EntityManager 和 Hibernate Session
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();

			// 4、提取待办任务
			StringBuilder hql = new StringBuilder();
			// The where clause is built with the same rules as in getWorkingListSize, but the
			// worker ID comes from the argument instead of the session.
			hql.append("from WorkItem w where ");
			// 5、构造查询语句
			StringBuilder wcause = new StringBuilder();
			if (after != null) {
				wcause.append("w.createTime >= :after ");
				if (state != -1) {
					wcause.append("and w.state = :state ");
				}
			} else {
				if (state != -1) {
					wcause.append("w.state = :state ");
				}
			}
			if (processId > 0) {
				if (wcause.length() == 0) {
					wcause.append("w.processInstance.id = :processId ");
				} else {
					wcause.append("and w.processInstance.id = :processId ");
				}
			}
			if (wcause.length() == 0) {
				wcause.append("w.worker.id = :workerId");
			} else {
				wcause.append("and w.worker.id = :workerId");
			}
			hql.append(wcause.toString());

			// Results are sorted newest first, so firstResult and maxResults page through the
			// items from the most recent backwards.
			hql.append(" order by w.createTime desc");
			// 6、创建查询对象
			Query query = em.createQuery(hql.toString());
			query.setParameter("workerId", workerId);
			if (after != null) {
				query.setParameter("after", after);
			}
			if (state != -1) {
				query.setParameter("state", state);
			}
			if (processId > 0) {
				query.setParameter("processId", processId);
			}
			query.setFirstResult(firstResult);
			query.setMaxResults(maxResults);
			return query.getResultList();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 7、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 提取当前用户的任务列表
	 * 
	 * @param after
	 *            查询在指定时间后的任务
	 * @param state
	 *            待提取的待办任务状态，-1代表是任意状态的待办任务
	 * @param processId
	 *            待提取的待办任务所属的工作流程ID，<=0代表是任意工作流的待办任务
	 * @param firstResult
	 *            首行偏移量
	 * @param maxResults
	 *            查询的最大行数
	 * 
	 * @throws Exception
	 * @return 符合条件的工作项列表（List）
	 */
	public List<WorkItem> getWorkingList(Date after, int state, long processId,
			int firstResult, int maxResults) throws Exception {
		// This overload lists the current user's items by passing the session principal ID to the
		// general overload.
		return getWorkingList(LoginSession.currentPrincipalId(), after, state,
				processId, firstResult, maxResults);
	}

	/**
	 * 返回流程历史记录的Xml文档
	 * 
	 * @param processId
	 *            流程实例的ID
	 * @return 流程执行的历史记录的Xml描述
	 * @throws Exception
	 */
	public String getProcessTrace(long processId) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;

		// 2、获得流程的跟踪数据
		try {
			// 3、获取EntityManager
			sessionContext = EntityManagerUtil.currentContext();
			Query query = sessionContext.getEntityManager().createQuery(
					"from ProcessTrace t where t.owner.id = :processId");
			query.setParameter("processId", processId);

			// An instance with no trace yields an empty string rather than null. If several traces
			// match, only the first one returned is read.
			List list = query.getResultList();
			if (list == null || list.size() == 0) {
				return "";
			}

			ProcessTrace pt = (ProcessTrace) list.get(0);
			return pt.getTraceXml();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 4、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 获取业务流程的操作记录
	 * 
	 * @param processId
	 *            流程实例的ID
	 * @throws Exception
	 * @return 流程节点活动的操作记录列表
	 */
	public List<HumanActivityLog> getActivityLog(long processId)
			throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;

		// 2、获取流程活动记录
		try {
			// 3、获取EntityManager
			sessionContext = EntityManagerUtil.currentContext();
			// Every log entry of the instance is returned, most recent first.
			Query query = sessionContext
					.getEntityManager()
					.createQuery(
							"from HumanActivityLog l where l.processInstance.id = :processId order by l.executeTime desc");
			query.setParameter("processId", processId);

			return query.getResultList();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 4、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 获取工作的操作记录
	 * 
	 * @param workerId
	 *            工作人员的ID
	 * @param from
	 *            在指定的开始时间之后
	 * @param to
	 *            在指定的结束时间之前
	 * @return 符合条件的操作记录列表
	 * @throws Exception
	 */
	public List<HumanActivityLog> getWorkerActivityLog(long workerId,
			Date from, Date to) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;

		// 2、获取流程活动记录
		try {
			// 3、获取EntityManager
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			StringBuilder hql = new StringBuilder();
			// The filter is on submitTarget, not executor, so this lists the entries in which the
			// worker was the target. The from and to bounds are both inclusive and each is
			// optional.
			hql
					.append("from HumanActivityLog l where l.submitTarget.id = :workerId ");
			if (from != null) {
				hql.append("and l.executeTime >= :from ");
			}
			if (to != null) {
				hql.append("and l.executeTime <= :to ");
			}
			hql.append("order by l.executeTime desc");
			Query query = em.createQuery(hql.toString());
			query.setParameter("workerId", workerId);
			if (from != null) {
				query.setParameter("from", from);
			}
			if (to != null) {
				query.setParameter("to", to);
			}

			return query.getResultList();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 4、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 获得工作项目对象
	 * 
	 * @param workItemId
	 *            工作项的ID
	 * @return 工作项实体对象
	 * @throws Exception
	 */
	public WorkItem getWorkItem(long workItemId) throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			// Returns null when no work item has the given ID.
			return (WorkItem) sessionContext.getEntityManager().find(
					WorkItem.class, workItemId);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}

	}

	/**
	 * 获取指定实体的工作流对象
	 * 
	 * @param entityUid
	 *            实体唯一标识
	 * @param entityId
	 *            实体对象
	 * @return 符合条件的工作项列表
	 * @throws Exception
	 */
	public List findWorkItem(String entityUid, long entityId) throws Exception {
		SessionContext sc = null;
		try {
			sc = EntityManagerUtil.currentContext();
			// Only PROCESSING items for the given entity that are assigned to the current user are
			// returned, so an empty list means the user has nothing to act on for that record.
			Query q = sc
					.getEntityManager()
					.createQuery(
							"from WorkItem where entityUID = :entityUID and entityId = :entityId and state = :state and worker.id = :workerId");
			q.setParameter("entityUID", entityUid);
			q.setParameter("entityId", entityId);
			q.setParameter("state", WorkItem.State.PROCESSING);
			q.setParameter("workerId", LoginSession.currentPrincipalId());

			return q.getResultList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	/**
	 * 将当前待办任务转交给别人执行
	 * 
	 * @param workItemId
	 *            转交的待办任务ID
	 * @param targetPrincipalId
	 *            转交的目标用户ID
	 * @param note
	 *            转交的备注
	 * @throws Exception
	 */
	public void deliverWorkItem(long workItemId, long targetPrincipalId,
			String note) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;
		// 2、变量待提交任务的工作项
		WorkItem workItem = null;
		// These variables are declared outside the try because the message-building code after the
		// finally block reads them. The builder is reused for the session name, the message body
		// and the title.
		StringBuilder s = new StringBuilder();
		String sessionName = "";
		// 3、获得相关的变量
		Principal p;
		Principal worker;
		Principal executor = null;
		String strWorkerID = "";
		String strWorkerName = "";
		try {
			// 4、提取EntityManager和Hibernate session
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();

			// 5、获取工作项、前驱活动、提交数据
			workItem = (WorkItem) em.find(WorkItem.class, workItemId);
			if (workItem == null) {
				throw new BusinessException("Workflow.NoWorkItem", "无法找到工作项。");
			}

			Principal target = em.getReference(Principal.class,
					targetPrincipalId);
			executor = em.getReference(Principal.class, LoginSession
					.currentPrincipalId());
			p = target;

			// The recipient is addressed as loginId@domainName of the delivery target.
			s.append(p.getLoginId()).append("@").append(p.getDomainName());
			sessionName = s.toString();
			worker = workItem.getWorker();
			EntityTransaction tx = null;

			Service.checkPermission(sessionContext, "Workflow.deliverWorkItem",
					false);
			// The current worker's ID and name are captured before the worker is replaced, so the
			// message's fromUser names the previous holder of the item.
			strWorkerID = String.valueOf(worker.getId());
			strWorkerName = worker.getName();
			// 检查转交目标用户和当前处理人是否相同
			if (workItem.getWorker().getId() == targetPrincipalId) {
				throw new BusinessException("Workflow.DeliverError",
						"工作项已经被赋予指定的用户，无须再转交。");
			}

			tx = em.getTransaction();
			try {
				if (sessionContext.isCreater()) {
					tx.begin();
				}
				// 6、为当前活动对象赋值
				HumanActivityLog hla = new HumanActivityLog();
				hla.setProcessInstance(workItem.getProcessInstance());
				hla.setExecuteTime(new Date(System.currentTimeMillis()));
				hla.setExecutor(executor);
				hla.setExecutorName(executor.getName());
				hla.setSubmiteMode("任务转交");
				hla.setSubmitNote(note);
				hla.setSubmitTarget(target);
				hla.setSubmitTargetName(target.getName());
				hla.setTaskName(workItem.getTask().getName());
				// 7、存储数据
				em.persist(hla);
				// 为工作项赋值
				workItem.setWorker(target);
				// 存储数据
				em.merge(workItem);

				if (sessionContext.isCreater()) {
					tx.commit();
				}
			} catch (Exception ex) {
				if (sessionContext.isCreater()) {
					tx.rollback();
				}
				throw ex;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 8、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
		// 9、发送消息
		MessageService messageService = new MessageService();
		Message msg = new Message();
		msg.setMessageType("DELIVER_TASK");

		s.setLength(0);
		// Names, the item name and the action are passed through HumanActivity.escapeXml so that
		// they cannot break the XML body.
		s.append("<message type=\"TaskDeliver\" >").append("<subject>").append(
				HumanActivity.escapeXml(executor.getName())).append("向您转交了一个任务\"").append(
				HumanActivity.escapeXml(workItem.getName())).append("\"。").append("</subject>").append(
				"<body>").append("<workItem id=\"").append(workItemId).append(
				"\">").append("<taskAction>").append(HumanActivity.escapeXml(workItem.getAction()))
				.append("</taskAction>").append("<fromUser id=\"").append(
						strWorkerID).append("\" name=\"").append(HumanActivity.escapeXml(strWorkerName))
				.append("\"/>").append("<message>").append(HumanActivity.escapeXml(executor.getName()))
				.append("向您转交了一个任务\"").append("</message>").append(
						"</workItem>").append("</body>").append("<icon></icon>")
				.append("</message>");
		msg.setBody(s.toString());

		s.setLength(0);
		// The title is plain text, so the names are used here without escaping.
		s.append(executor.getName()).append("向您转交了一个任务\"").append(
				workItem.getName()).append("\"。");
		msg.setTitle(s.toString());

		messageService.sendToUser(msg, sessionName, false);
	}

	/**
	 * 为历史任务回复意见
	 * 
	 * @param processInstanceId
	 *            流程ID
	 * @param targetPrincipalId
	 *            意见针对的目标用户ID(小于等于0表示没有反应目标)
	 * @param taskName
	 *            针对任务的名称
	 * @param note
	 *            回复意见
	 * @param mode
	 *            回复活动的模式名称
	 * @throws Exception
	 */
	public void replyActivityNote(long processInstanceId,
			long targetPrincipalId, String taskName, String note, String mode)
			throws Exception {
		Principal target = null;
		ProcessInstance processInstance = null;
		String sessionName = "";
		StringBuilder s = new StringBuilder();
		// 1、定义变量
		SessionContext sessionContext = null;
		Principal executor = null;

		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Service.checkPermission(sessionContext,
					"Workflow.replyActivityNote", false);
			executor = em.getReference(Principal.class, LoginSession
					.currentPrincipalId());
			// A target ID of zero or less records the note without a target and sends no message.
			if (targetPrincipalId > 0) {
				target = em.getReference(Principal.class, targetPrincipalId);

				s.append(target.getLoginId()).append("@").append(
						target.getDomainName());
				sessionName = s.toString();
			}
			processInstance = em.getReference(ProcessInstance.class,
					processInstanceId);
			EntityTransaction tx = null;
			tx = em.getTransaction();
			try {
				if (sessionContext.isCreater()) {
					tx.begin();
				}

				// 7、为当前活动对象赋值
				HumanActivityLog hla = new HumanActivityLog();
				hla.setProcessInstance(processInstance);
				hla.setExecuteTime(new Date(System.currentTimeMillis()));
				hla.setExecutor(executor);
				hla.setExecutorName(executor.getName());
				hla.setSubmiteMode(mode);
				hla.setSubmitNote(note);
				if (target != null) {
					hla.setSubmitTarget(target);
					hla.setSubmitTargetName(target.getName());
				}
				hla.setTaskName(taskName);
				// 8、存储数据
				em.persist(hla);

				if (sessionContext.isCreater()) {
					tx.commit();
				}
			} catch (Exception ex) {
				if (sessionContext.isCreater()) {
					tx.rollback();
				}
				throw ex;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 9、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
		// As in deliverWorkItem, this runs only after the log entry was committed without an
		// exception.
		if (target != null) {
			// 10、发送消息
			MessageService messageService = new MessageService();
			Message msg = new Message();
			msg.setMessageType("WORKFLOW_ACTIVITY_LOG");

			s.setLength(0);
			s.append("<message scenario=\"task\" action=\"activityLog\" >")
					.append("<processId>").append(processInstanceId).append(
							"</processId>").append("<fromUser_id>").append(
							executor.getId()).append("</fromUser_id>").append(
							"<fromUser_name>").append(HumanActivity.escapeXml(executor.getName()))
					.append("</fromUser_name>").append("<mode>").append(HumanActivity.escapeXml(mode))
					.append("</mode>").append("<detail>").append(HumanActivity.escapeXml(note)).append(
							"</detail>").append("</message>");
			msg.setBody(s.toString());

			s.setLength(0);
			// Example: with mode "回复", the title reads "<executor name>向您回复了一个任务。".
			s.append(executor.getName()).append("向您").append(mode).append(
					"了一个任务。");
			msg.setTitle(s.toString());

			messageService.sendToUser(msg, sessionName, false);
		}
	}

	/**
	 * 获得流程的定义
	 * 
	 * @param processInstanceId
	 *            流程ID
	 * @return 流程定义
	 * @throws Exception
	 */
	public ProcessDefinition getDefinition(long processInstanceId)
			throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			ProcessInstance instance = (ProcessInstance) em.find(
					ProcessInstance.class, processInstanceId);
			// Returns null for an unknown instance ID instead of throwing.
			if (instance == null) {
				return null;
			}
			ProcessDefinition pd = instance.getProcessDefinition();
			// The session is closed in the finally block, so this access has to happen before the
			// return.
			pd.getName(); // 强制装载
			return pd;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 挂起流程实例
	 * 
	 * @param processInstanceId
	 *            流程实例ID
	 * @throws Exception
	 */
	public void suspendProcess(long processInstanceId) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// 1、开始事务
			EntityTransaction tx = em.getTransaction();
			try {
				if (sessionContext.isCreater()) {
					tx.begin();
				}
				// 2、挂起流程实例
				Query updateQuery = em
						.createQuery("update ProcessInstance set currentState = :state where id = :id");
				updateQuery.setParameter("state", ProcessInstance.State.SUSPENDED);
				updateQuery.setParameter("id", processInstanceId);
				updateQuery.executeUpdate();

				// 3、挂起任务实例
				updateQuery = em
						.createQuery("update WorkItem set state = :state where state = :pstate and processInstance.id = :instanceId");
				// Only PROCESSING items become SUSPENDED; items in other states keep their state,
				// so resumeProcess restores exactly the items that were suspended here.
				updateQuery.setParameter("state", WorkItem.State.SUSPENDED);
				updateQuery.setParameter("pstate", WorkItem.State.PROCESSING);
				updateQuery.setParameter("instanceId", processInstanceId);
				updateQuery.executeUpdate();

				if (sessionContext.isCreater()) {
					tx.commit();
				}
			} catch (Exception ex) {
				if (sessionContext.isCreater()) {
					tx.rollback();
				}
				throw ex;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 3、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 恢复已挂起的流程实例
	 * 
	 * @param processInstanceId
	 *            流程实例ID
	 * @throws Exception
	 */
	public void resumeProcess(long processInstanceId) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// 1、开始事务
			EntityTransaction tx = em.getTransaction();
			try {
				if (sessionContext.isCreater()) {
					tx.begin();
				}
				// 2、检查流程实例的状态
				ProcessInstance instance = em.getReference(
						ProcessInstance.class, processInstanceId);
				// Resuming is allowed only from SUSPENDED. Any other state raises a plain
				// Exception, which rolls the transaction back when this call owns it.
				if (instance.getCurrentState() != ProcessInstance.State.SUSPENDED) {
					throw new Exception("流程未挂起。");
				}

				// 3、重启流程实例
				Query updateQuery = em
						.createQuery("update ProcessInstance set currentState = :state where id = :id");
				// The instance returns to PENDING, not to its earlier state, while the SUSPENDED
				// work items go back to PROCESSING.
				updateQuery.setParameter("state", ProcessInstance.State.PENDING);
				updateQuery.setParameter("id", processInstanceId);
				updateQuery.executeUpdate();

				// 4、重启任务实例
				updateQuery = em
						.createQuery("update WorkItem set state = :state where state = :sstate and processInstance.id = :instanceId");
				updateQuery.setParameter("state", WorkItem.State.PROCESSING);
				updateQuery.setParameter("sstate", WorkItem.State.SUSPENDED);
				updateQuery.setParameter("instanceId", processInstanceId);
				updateQuery.executeUpdate();

				if (sessionContext.isCreater()) {
					tx.commit();
				}
			} catch (Exception ex) {
				if (sessionContext.isCreater()) {
					tx.rollback();
				}
				throw ex;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 3、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 取消流程实例
	 * 
	 * @param processInstanceId
	 *            流程ID
	 * @throws Exception
	 */
	public void cancelProcess(long processInstanceId) throws Exception {
		// 1、定义变量
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// 1、开始事务
			EntityTransaction tx = em.getTransaction();
			try {
				if (sessionContext.isCreater()) {
					tx.begin();
				}
				// 2、取消流程实例
				Query updateQuery = em
						.createQuery("update ProcessInstance set currentState = :state where id = :id");
				// The instance is marked CANCELED whatever its current state.
				updateQuery.setParameter("state", ProcessInstance.State.CANCELED);
				updateQuery.setParameter("id", processInstanceId);
				updateQuery.executeUpdate();

				// 3、取消任务实例
				updateQuery = em
						.createQuery("update WorkItem set state = :state where state = :pstate and processInstance.id = :instanceId");
				// Only PROCESSING items are cancelled. Items that were SUSPENDED by suspendProcess
				// keep that state.
				updateQuery.setParameter("state", WorkItem.State.CANCELED);
				updateQuery.setParameter("pstate", WorkItem.State.PROCESSING);
				updateQuery.setParameter("instanceId", processInstanceId);
				updateQuery.executeUpdate();

				if (sessionContext.isCreater()) {
					tx.commit();
				}
			} catch (Exception ex) {
				if (sessionContext.isCreater()) {
					tx.rollback();
				}
				throw ex;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 3、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	/**
	 * 获取工作项相关的流程数据
	 * 
	 * @param workItem
	 *            工作项的ID
	 * @return 包含流程实例、工作项、任务、父流程和进入任务的数据
	 * @throws Exception
	 */
	public Map<String, Object> getWorkflowData(long workItem) throws Exception {
		// 1、初始化变量
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// 2、提取流程和任务定义
			WorkItem item = (WorkItem) em.find(WorkItem.class, workItem);
			if (item == null) {
				throw new BusinessException("Workflow.NoWorkItem", "无法找到工作项。");
			}
			ProcessInstance processInstance = item.getProcessInstance();
			ProcessInstance parentProcessInstance = processInstance
					.getParentProcessInstance();
			// The parent instance is reloaded with find so that the map holds a loaded entity. The
			// value stays null for a top-level process.
			if (parentProcessInstance != null) {
				parentProcessInstance = em.find(ProcessInstance.class,
						parentProcessInstance.getId());
			}
			Task enterTask = null;
			// The entering task is resolved through the instance's pending task and stays null
			// when the instance has none.
			PendingTask pt = processInstance.getEnterTask();
			if (pt != null) {
				enterTask = em.find(Task.class, pt.getTask().getId());
			}
			Task task = item.getTask();
			if (task != null) {
				task = em.find(Task.class, task.getId());
			}

			// 3、构造返回的数据
			Map<String, Object> data = new HashMap<String, Object>();
			// The map keys are fixed; ParentProcess, EnterTask and Task may map to null.
			data.put("Process", processInstance);
			data.put("WorkItem", item);
			data.put("Task", task);
			data.put("ParentProcess", parentProcessInstance);
			data.put("EnterTask", enterTask);
			return data;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// 4、关闭相关的资源
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

}
