/*
 * Turns a human task of a running workflow into work items for people. executeTask picks the
 * candidates from the task's assign rule: a department's role, a fixed role, or whatever the
 * assign script returns. It hands them to the assign method, which is least working list,
 * first-come-first-accept, round robin or all, and each of these ends in the public assignWork.
 * That method persists a WorkItem, builds its form address, updates the work form, fires an event
 * and sends notices. executePendingTask later settles a first-come-first-accept offer when one
 * user accepts it, and executeWorkItem finishes a work item and picks the outgoing transition from
 * the submit expression. The fields worker, workItem and formParam carry state from one assignment
 * to the next and on to logActivity, while WorkingListSize rows hold each user's open work count
 * and RoundRobin rows the next position per task.
 */
package ime.workflow.instance;

import apf.crypto.Base64;
import apf.crypto.XXTEA;
import apf.framework.Framework;
import apf.util.BusinessException;
import apf.util.EntityManagerUtil;

import ime.core.Constant;
import ime.core.Environment;
import ime.core.dynamic.DynamicEntity;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.entity.WorkForm;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.workflow.WorkflowContext;
import ime.message.MessageManager;
import ime.message.services.MailService;
import ime.message.services.MessageSender;
import ime.organization.services.DepartmentService;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;
import ime.security.services.RoleService;
import ime.workflow.WorkflowConfiguration;
import ime.workflow.WorkflowEngine;
import ime.workflow.definition.entity.HumanTask;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.RoundRobin;
import ime.workflow.instance.entity.WorkItem;
import ime.workflow.instance.entity.WorkingListSize;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 人工任务类型活动实体类。
 * 
 */
public class HumanActivity extends Activity {

	private static Logger logger = Logger.getLogger(HumanActivity.class
			.getName());

	public static final String ACCEPT_TASK = "ACCEPT_TASK";
	public static final String ASSIGN_TASK = "ASSIGN_TASK";
	/**
	 * Process variable key under which assignWork stores the id of the last assigned worker;
	 * logActivity reads it back for HumanWork results.
	 */
	public static final String WORKER_ID = "workerId";
	/**
	 * Process variable holding the id of the business form record; executeWorkItem fills it from
	 * the context's work form id.
	 */
	public static final String VAR_ENTITY_ID = "$entityId";
	/**
	 * Key in the form parameter block that carries the form record id; assignWork adds it only
	 * when that id is not 0.
	 */
	public static final String WORK_ENTITY_ID = "entityId";

	/**
	 * Keys that assignWork writes into the parameter block of each work item's form address.
	 */
	public static final String WF_MODE = "WF_mode";
	public static final String WF_TASK_ID = "WF_taskId";
	public static final String WF_PROCESS_ID = "WF_processId";
	public static final String WF_WORK_ITEM_ID = "WF_workItemId";

	/**
	 * Holds its own double quotes, so the value lands in the parameter block as a quoted string,
	 * e.g. WF_mode:"HumanSubmit".
	 */
	public static final String HUMAN_SUBMIT = "\"HumanSubmit\"";

	/**
	 * Parameters appended to each work item's form address. setFormParameter and assignWork fill
	 * it, and it lives on the activity, so it carries across every assignment this activity makes.
	 */
	private Map<String, String> formParam = null;
	/**
	 * Last work item created by the public assignWork; it is null until the first assignment.
	 */
	private WorkItem workItem = null;
	/**
	 * The latest assigned user, or the user who finished a work item; logActivity reads it.
	 */
	private Principal worker;
	/**
	 * Extra text for notices; when non-null it replaces the default task text in messages and is
	 * added to mails.
	 */
	private String notifyMessage;

	public HumanActivity(Task task) {
		super(task);
		this.formParam = new HashMap<String, String>();
	}

	/**
	 * Decides who gets the task. Each assign rule either resolves a role, which falls through to
	 * assignWork(Role) after the switch, or returns directly for user lists and single users. Any
	 * exception is caught, stored as the fail message and logged, so callers get Failed instead of
	 * an exception.
	 */
	@Override
	protected ActivityResult executeTask(String transition) {
		try {
			HumanTask task = (HumanTask) getTask();
			EntityManager em = getWorkflowEngine().getEntityManager();

			// A next worker chosen on the engine bypasses both the assign rule and the assign
			// method: exactly one work item is made for that user.
			if (getWorkflowEngine().getNextWorker() != null) {
				assignWork(getWorkflowEngine().getNextWorker(), task,
						getWorkflowEngine().getProcessInstance(), task
								.getFormUrl(), em);
				return ActivityResult.HumanWork;
			}

			Role role = null;
			switch (task.getAssignRule()) {
			case HumanTask.AssignRule.DEPT_BASED:
				// A department group is served through its linked role.
				role = DepartmentService.getRole(task.getDepartmentGroup()
						.getId(), em);
				if (role == null) {
					Domain domain = getWorkflowEngine()
							.getProcessDefinition().getDomain();
					// A department without a role is accepted only when it is the domain root;
					// then every principal tied to an Employee of the process's domain is a
					// candidate, handled by the list-based assign methods.
					if (DepartmentService.isDepartmentRoot(domain, task
							.getDepartmentGroup())) {
						Query query = em
								.createQuery("select p from Employee e, Principal p where p.id = e.operator_id and p.domain.id = :domainId");
						query.setParameter("domainId", domain.getId());
						return assignWork(query.getResultList());
					}
					setFailMessage("无法找到部门或部门数据错误。");
					return ActivityResult.Failed;
				}
				break;

			case HumanTask.AssignRule.ROLE_BASED:
				role = task.getRole();
				if (role == null) {
					setFailMessage("无法找到角色对象。");
					return ActivityResult.Failed;
				}
				break;

			case HumanTask.AssignRule.RULE_DEFINED:
				// Label handed to the script engine with the script, e.g. a task named Approve
				// with uid U1 gives "Approve.AssignScript(U1)".
				StringBuilder sb = new StringBuilder();
				sb.append(this.task.getName()).append(".AssignScript").append(
						"(").append(this.task.getUid()).append(")");

				Object obj = getScriptEngine().run(task.getAssignScript(),
						sb.toString(), true);

				if (obj == null) {
					setFailMessage("任务指派脚本没有返回指派用户，人工任务无法被分配。");
					return ActivityResult.Failed;
				}

				// The script result picks the target by type: a Principal gets the task directly,
				// an array is turned into users, and anything else is read as text.
				if (obj instanceof Principal)
					return assignWork((Principal) obj);

				if (obj instanceof Object[]) {
					List<Principal> users = toPrincipalList((Object[]) obj, em);
					// An array whose values all fail to resolve gives an empty list and fails here
					// with the same message as a null result.
					if (users == null || users.size() == 0) {
						setFailMessage("任务指派脚本没有返回指派用户，人工任务无法被分配。");
						return ActivityResult.Failed;
					} else {
						return assignWork(users);
					}
				}

				// Text without a colon is a principal id or login name, e.g. "42" or "alice".
				// "Role:x" names a role by id or name, and "Department:x" names a department group
				// whose role is used. Any other prefix leaves role null and fails below.
				String target = obj.toString();
				String[] params = target.split(":");
				if (params.length == 1)
					return assignWork(target);

				if ("Role".equals(params[0])) {
					try {
						// Only a value that fails to parse falls back to a lookup by role name; a
						// numeric id that finds no row leaves role null.
						long id = Long.valueOf(params[1]);
						role = em.find(Role.class, id);
					} catch (Exception e) {
						role = RoleService.findRole(params[1], em);
					}
				}else if("Department".equals(params[0])){
					Group g = DepartmentService.findDepartmentGroup(params[1], em);
					if(g!=null){
						role = DepartmentService.getRole(g.getId(), em);
					}
				}

				if (role == null) {
					setFailMessage("无法找到任务指派对象：" + target);
					return ActivityResult.Failed;
				}
				break;

			// Needs a worker picked by the submitter; without one a business error is raised, and
			// the catch below turns it into Failed with its message.
			case HumanTask.AssignRule.USER_SELECT:
				if (getWorkflowEngine().getNextWorker() == null) {
					throw new BusinessException(
							"Workflow.SumbitTargetNotSelected",
							"您必须选择一个任务执行人才可以继续执行本流程。");
				}

				assignWork(getWorkflowEngine().getNextWorker(), task,
						getWorkflowEngine().getProcessInstance(), task
								.getFormUrl(), getWorkflowEngine()
								.getEntityManager());
				return ActivityResult.HumanWork;
			}
			// Rule cases that resolved a role reach this point; the task's assign method then
			// decides how the role's members get the work.
			return assignWork(role);
		} catch (Exception e) {
			setFailMessage(e.getMessage());
			logger.error(e.getMessage(),e);
			return ActivityResult.Failed;
		}
	}

	/**
	 * Converts script values to users. Double and Long values are principal ids, and a fraction is
	 * dropped, e.g. 12.0 gives 12. Strings go to PrincipalService.getPrincipal. Other types, and
	 * ids or names that find nobody, are skipped, so the result can be empty.
	 */
	@SuppressWarnings("unchecked")
	private List<Principal> toPrincipalList(Object[] objs, EntityManager em)
			throws Exception {
		List<Principal> list = new ArrayList<Principal>();
		PrincipalService ps = new PrincipalService();

		for (Object obj : objs) {
			Principal p = null;

			if (obj instanceof Double) {
				long principalId = ((Double) obj).longValue();
				p = em.find(Principal.class, principalId);
			} else if (obj instanceof Long) {
				long principalId = ((Long) obj).longValue();
				p = em.find(Principal.class, principalId);
			} else if (obj instanceof String) {
				p = ps.getPrincipal((String) obj);
			}
			if (p != null)
				list.add(p);
		}

		return list;
	}

	/**
	 * Adds a key to the parameter block that assignWork appends to form addresses; putting the
	 * same key again replaces its value.
	 */
	public void setFormParameter(String name, String value) {
		formParam.put(name, value);
	}

	/**
	 * Settles a first-come-first-accept offer when the context user accepts it. A fresh work item
	 * is made for that user, the pending task's other work items are canceled, and each other
	 * offered user gets an instant message. Tasks with any other assign method fail.
	 */
	@Override
	protected ActivityResult executePendingTask(String transition,
			PendingTask pendingTask) throws Exception{
		HumanTask task = (HumanTask) getTask();
		if (task.getAssignMethod() == HumanTask.AssignMethod.FCFA) {
			Principal p = getWorkflowEngine().getContextUser();
			assignWork(p, task, getWorkflowEngine().getProcessInstance(), task
					.getFormUrl(), getWorkflowEngine().getEntityManager());

			/**
			 * 给其他组员发即时消息
			 */
			StringBuilder sb = new StringBuilder();
			// Task and user names are escaped because they go into element text and double-quoted
			// attributes.
			sb.append("<message type=\"FCFATaskAccepted\" >").append(
					"<subject>\"").append(escapeXml(task.getName())).append("\"任务已经被\"")
					.append(escapeXml(p.getName())).append("\"接受").append("</subject>")
					.append("<body>");
			sb.append("<task ");
			sb.append("id=\"").append(task.getId()).append("\" ");
			sb.append("pendingTask=\"").append(pendingTask.getId()).append(
					"\" ");
			sb.append("name=\"").append(escapeXml(task.getName())).append("\" ");
			sb.append(">");
			sb.append("<accept ");
			sb.append("name=\"").append(escapeXml(p.getName())).append("\" ");
			sb.append("id=\"").append(p.getId()).append("\" ");
			sb.append("/>");
			sb.append("</task></body></message>");

			EntityManager em = getWorkflowEngine().getEntityManager();
			Query query = em
					.createQuery("from WorkItem where pendingTask.id = :pendingTaskId");
			query.setParameter("pendingTaskId", pendingTask.getId());
			for (WorkItem w : (List<WorkItem>) query.getResultList()) {
				// The accepting user's own offered item is left as it is; all other items of the
				// pending task become CANCELED.
				if (w.getWorker().getId() != p.getId()) {
					w.setState(WorkItem.State.CANCELED);
					em.merge(w);
				}
			}

			// The recipients are the workers of the pending task's items, read without a state
			// filter, so the users just canceled are included.
			query = em
					.createQuery("select p from Principal p, WorkItem w where w.worker.id = p.id and w.pendingTask.id = :pendingTaskId");
			query.setParameter("pendingTaskId", pendingTask.getId());
			List<Principal> users = (List<Principal>) query.getResultList();

			StringBuilder builder = new StringBuilder();
			for (Principal user : users) {
				if (user.getId() == p.getId())
					continue;

				// Users whose domain the environment does not know are skipped, because the
				// address is login@domain, e.g. alice@sales.
				Domain d = Environment.instance().getDomain(
						user.getDomain().getId());
				if (d == null)
					continue;

				builder.setLength(0);
				builder.append(user.getLoginId()).append("@").append(
						d.getName());

				MessageManager.getInstance().sendMessage(builder.toString(),
						sb.toString());
			}

			return ActivityResult.HumanWork;
		} else {
			setFailMessage("任务类型不匹配，无法执行中断任务。");
			return ActivityResult.Failed;
		}
	}

	/**
	 * 完成工作项，并根据提交方式（"转向-->提交值"）选择流转路径。
	 */
	@Override
	protected ActivityResult executeWorkItem(String transition, WorkItem workItem, String submitExpr, String notifyMessage) throws Exception {
		// The submit expression is either a bare transition name or "name-->value", e.g.
		// "Approve-->yes" follows transition Approve and sets the context submit value to yes. The
		// work item is already marked finished and merged before the lookup, including when no
		// transition matches.
		EntityManager em = getWorkflowEngine().getEntityManager();
		HumanTask task = (HumanTask) getTask();

		// 这里将流程局部变量属性数据对应的业务实体ID值更新成新保存的表单数据ID。
		if (task.getFormAction() == HumanTask.CREATE_FORM
				|| getWorkflowEngine().getProcessInstance().getVariable(
						VAR_ENTITY_ID) == null) {
			getWorkflowEngine().getProcessInstance().setVariable(VAR_ENTITY_ID,
			new Long(getWorkflowEngine().getContext().getWorkFormId()).toString());
		}

		this.worker = workItem.getWorker();

		workItem.setFinishTime(new Timestamp(System.currentTimeMillis()));
		workItem.setState(WorkItem.State.FINISHED);
		// Recomputes the worker's open work count with no increment, now that this item is no
		// longer PROCESSING.
		updateWorkingListSize(workItem.getWorker(), 0, em);
		em.merge(workItem);

		// With ALL_EXCLUSIVE the first finisher closes the task for everyone. Other PROCESSING
		// items for the same instance, task and entity are canceled and their workers told by
		// instant message; plain ALL leaves them open.
		if (task.getAssignMethod() == HumanTask.AssignMethod.ALL_EXCLUSIVE) {
			StringBuilder sb = new StringBuilder();
			sb.append("<message type=\"TaskUpdated\" >").append("<subject>\"").append(
					escapeXml(task.getName())).append("\"任务已经被\"").append(escapeXml(worker.getName())).append(
					"\"处理。").append("</subject>").append("<body>");
			sb.append("<task ");
			sb.append("id=\"").append(task.getId()).append("\" ");
			sb.append("name=\"").append(escapeXml(task.getName())).append("\" ");
			sb.append(">");
			sb.append("</task></body></message>");

			Query query = em.createQuery("from WorkItem where processInstance.id = :instId and task.id = :taskId and entityId = :entityId and state = :undoState");
			query.setParameter("instId", workItem.getProcessInstance().getId());
			query.setParameter("taskId", task.getId());
			query.setParameter("entityId", workItem.getEntityId());
			query.setParameter("undoState", WorkItem.State.PROCESSING);
			List<WorkItem> works = (List<WorkItem>) query.getResultList();

			StringBuilder builder = new StringBuilder();
			for (WorkItem w : works) {
				if (w.getWorker().getId() != worker.getId()) {
					w.setState(WorkItem.State.CANCELED);
					em.merge(w);

					Domain d = Environment.instance().getDomain(
							w.getWorker().getDomain().getId());
					// Canceling happens before the domain check, so a worker whose domain is
					// unknown is canceled but not told.
					if (d == null)
						continue;

					builder.setLength(0);
					builder.append(w.getWorker().getLoginId()).append("@")
							.append(d.getName());

					MessageManager.getInstance().sendMessage(
							builder.toString(), sb.toString());
				}
			}
		}

		WorkflowEngine we = getWorkflowEngine();

		String transName = submitExpr;
		String submitValue = null;
		if (submitExpr != null) {
			// Only an exact two-part split is used. "a-->b-->c" is taken whole as the transition
			// name, and a null expression matches no transition and fails.
			String[] params = submitExpr.split("-->");
			if (params.length == 2) {
				transName = params[0];
				submitValue = params[1];
			}
		}

		// 根据提交方式（转向）找到路径。
		for (Transition trans : getTask().getSourceTransitions()) {
			// The first source transition whose name matches is added to the activity's
			// transitions, and the submit value is stored only on a match.
			if (trans.getName().equals(transName)) {
				if (submitValue != null) {
					we.getContext().setSubmit(submitValue);
				}
				this.getTransitions().add(trans);
				return ActivityResult.Successed;
			}
		}

		setFailMessage("无法根据提交方式找到工作流的流转路径。提交方式：" + transName);
		return ActivityResult.Failed;
	}

	/**
	 * Sends a role to the task's assign method; ALL_EXCLUSIVE and ALL create work items the same
	 * way and differ only when a worker finishes, in executeWorkItem.
	 */
	private ActivityResult assignWork(Role role) throws Exception {
		switch (((HumanTask) getTask()).getAssignMethod()) {
		case HumanTask.AssignMethod.LEAST_WORKING_LIST:
			return assignWorkWithLWL(role);
		case HumanTask.AssignMethod.FCFA:
			return assignWorkWithFCFA(role);
		case HumanTask.AssignMethod.ROUND_ROBIN:
			return assignWorkWithRoundRobin(role);
		case HumanTask.AssignMethod.ALL_EXCLUSIVE:
		case HumanTask.AssignMethod.ALL:
			return assignWorkToAll(role);
		default:
			throw new BusinessException("Workflow.UnknowAssignMethod",
					"UnknowAssignMethod");
		}
	}

	/**
	 * Same dispatch for an explicit user list. An empty list fails before any method runs, so the
	 * list-based methods can rely on users.get(0) existing.
	 */
	private ActivityResult assignWork(List<Principal> users) throws Exception {
		if (users.size() == 0) {
			setFailMessage("无法找到匹配的人员，任务无法被分配。");
			return ActivityResult.Failed;
		}

		switch (((HumanTask) getTask()).getAssignMethod()) {
		case HumanTask.AssignMethod.LEAST_WORKING_LIST:
			return assignWorkWithLWL(users);
		case HumanTask.AssignMethod.FCFA:
			return assignWorkWithFCFA(users);
		case HumanTask.AssignMethod.ROUND_ROBIN:
			return assignWorkWithRoundRobin(users);
		case HumanTask.AssignMethod.ALL_EXCLUSIVE:
		case HumanTask.AssignMethod.ALL:
			return assignWorkToAll(users);
		default:
			throw new BusinessException("Workflow.UnknowAssignMethod",
					"UnknowAssignMethod");
		}
	}

	/**
	 * One work item for each distinct holder of the role; a role with no holders gives Failed.
	 */
	private ActivityResult assignWorkToAll(Role role) throws Exception {
		EntityManager em = getWorkflowEngine().getEntityManager();
		Query query = em
				.createQuery("select distinct p from Principal p inner join p.roles r where :roleId = r.id");
		query.setParameter("roleId", role.getId());
		List<Principal> users = (List<Principal>) query.getResultList();

		boolean hasWorkItems = false;
		HumanTask task = (HumanTask) getTask();
		for (Principal p : users) {
			assignWork(p, task, getWorkflowEngine().getProcessInstance(), task
					.getFormUrl(), em);
			hasWorkItems = true;
		}
		if (!hasWorkItems) {
			setFailMessage("无法找到匹配的人员，任务无法被分配。");
			return ActivityResult.Failed;
		}

		return ActivityResult.HumanWork;
	}

	/**
	 * Its only caller rejects an empty list, so this always ends in HumanWork.
	 */
	private ActivityResult assignWorkToAll(List<Principal> users) throws Exception {
		EntityManager em = getWorkflowEngine().getEntityManager();
		HumanTask task = (HumanTask)getTask();
		for (Principal p : users) {
			assignWork(p, task, getWorkflowEngine().getProcessInstance(), task
					.getFormUrl(), em);
		}

		return ActivityResult.HumanWork;
	}

	/**
	 * Picks the role member with the smallest stored WorkingListSize. Members without a
	 * WorkingListSize row are invisible to the first query, and only when no member has a row does
	 * it fall back to the first member the plain role query returns.
	 */
	private ActivityResult assignWorkWithLWL(Role role) throws Exception {
		EntityManager em = getWorkflowEngine().getEntityManager();
		Query query = em
				.createQuery("select p from WorkingListSize w, Principal p inner join p.roles r where p.id = w.worker.id and r.id = :roleId order by w.size");
		query.setParameter("roleId", role.getId());
		// Only the lowest-size row is needed; ties between equal sizes fall to the database's row
		// order.
		query.setMaxResults(1);
		Principal selectedPrincipal = null;

		List<?> list = query.getResultList();
		if (list.size() > 0) {
			selectedPrincipal = (Principal) list.get(0);
		}

		if (selectedPrincipal == null) {
			query = em
					.createQuery("select distinct p from Principal p inner join p.roles r where :roleId = r.id");
			query.setParameter("roleId", role.getId());
			query.setFirstResult(0);
			query.setMaxResults(1);
			List<Principal> users = (List<Principal>) query.getResultList();

			if (users != null && users.size() != 0) {
				selectedPrincipal = users.get(0);
			} else {
				setFailMessage("无法找到符合条件的用户，任务指派失败。");
				return ActivityResult.Failed;
			}
		}

		HumanTask task = (HumanTask) getTask();
		assignWork(selectedPrincipal, task, getWorkflowEngine()
				.getProcessInstance(), task.getFormUrl(), em);

		return ActivityResult.HumanWork;
	}

	/**
	 * Puts the user ids into the query text, e.g. ids 3 and 8 give "p.id in (3,8)", and takes the
	 * row with the smallest size. Users without a WorkingListSize row are left out, and when none
	 * has a row the first user of the list is chosen.
	 */
	private ActivityResult assignWorkWithLWL(List<Principal> users) throws Exception {
		EntityManager em = getWorkflowEngine().getEntityManager();
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct p, w.size from WorkingListSize w, Principal p " +
				"where p.id = w.worker.id and p.id in (");
		for (int i = 0; i < users.size(); i++) {
			Principal p = users.get(i);
			if (i > 0)
				sb.append(",");
			sb.append(p.getId());
		}
		sb.append(") order by w.size");
		Query query = em.createQuery(sb.toString());
		query.setMaxResults(1);
		Principal selectedPrincipal = null;

		List<Object[]> list = query.getResultList();
		if (list.size() > 0) {
			Object[] params = list.get(0);
			selectedPrincipal = (Principal)params[0];
		}

		if (selectedPrincipal == null) {
			selectedPrincipal = users.get(0);
		}

		HumanTask task = (HumanTask) getTask();
		assignWork(selectedPrincipal, task, getWorkflowEngine()
				.getProcessInstance(), task.getFormUrl(), em);

		return ActivityResult.HumanWork;
	}

	/**
	 * Offers the task to every member of the role; an empty role fails before any pending task is
	 * created.
	 */
	private ActivityResult assignWorkWithFCFA(Role role) {
		EntityManager em = getWorkflowEngine().getEntityManager();
		Query query = em.createQuery("select distinct p from Principal p inner join p.roles r where :roleId = r.id");
		query.setParameter("roleId", role.getId());
		List<Principal> users = query.getResultList();

		if (users.size() == 0) {
			setFailMessage("无法找到符合条件的用户，任务指派失败。");
			return ActivityResult.Failed;
		}

		return assignWorkWithFCFA(users);
	}

	/**
	 * Makes offers rather than assigning. It records a PendingTask holding the activity's
	 * variables plus one PROCESSING offer item per user linked to it, then notifies by the task's
	 * notify bits and returns Pending; executePendingTask settles the offer later. Unlike the
	 * public assignWork, these items get an empty action, no working list update and no event.
	 */
	private ActivityResult assignWorkWithFCFA(List<Principal> users) {
		EntityManager em = getWorkflowEngine().getEntityManager();
		PendingTask pendingTask = new PendingTask();
		pendingTask.setProcessInstance(getWorkflowEngine().getProcessInstance());
		pendingTask.setTask(getTask());
		pendingTask.setData(getVariableString());
		// Persisted before the items so each item can point to it and its id can go into the
		// notice.
		getWorkflowEngine().getEntityManager().persist(pendingTask);
		setPendingTask(pendingTask);

		HumanTask task = (HumanTask) getTask();
		WorkflowEngine wf = getWorkflowEngine();

		for (Principal p : users) {
			WorkItem work = new WorkItem();
			work.setWorker(p);
			work.setPrevWorker(wf.getContextUser());
			work.setCreateTime(new Timestamp(System.currentTimeMillis()));
			work.setState(WorkItem.State.PROCESSING);
			work.setSubmitNote(wf.getContext().getSubmitNote());

			if (wf.getProcessInstance() != null) {
				work.setProcessInstance(wf.getProcessInstance());
				work.setProcessName(wf.getProcessInstance().getName());
			}
			if (task != null) {
				work.setTask(task);
				work.setName(task.getProcessDefinition().getName() + ":"
						+ task.getName());
			}
			work.setAction("");

			// The entity uid and id are set only when the context's entity name resolves to a
			// dynamic entity.
			long entityId = wf.getContext().getWorkFormId();
			DynamicEntity wf_entity = ime.core.dynamic.EntityManager.instance()
					.getEntity(wf.getContext().getEntityName());
			if (wf_entity != null) {
				work.setEntityUID(wf_entity.getUid());
				work.setEntityId(entityId);
			}

			work.setPendingTask(pendingTask);
			em.persist(work);
		}

		// The notify mode is a bit set, so the instant message and the mail branch can both run.
		if ((task.getNotifyMode() & HumanTask.MESSENGER_NOTIFY) > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("<message type=\"FCFATaskAssigned\" >").append(
					"<subject>").append("您有新的任务\"").append(escapeXml(task.getName()))
					.append("\"可以接受").append("</subject>").append("<body>");
			sb.append("<task id=\"").append(task.getId()).append("\" ");
			sb.append("name=\"").append(escapeXml(task.getName())).append("\" ");
			sb.append("processInstance=\"").append(wf.getProcessInstance()
					.getId()).append("\" ");
			sb.append("pendingTask=\"").append(pendingTask.getId()).append(
					"\">");

			sb.append("<assign ");
			sb.append("method=\"");
			// Labels the assign method in the notice; ALL and ALL_EXCLUSIVE both show as ALL.
			switch (task.getAssignMethod()) {
			case HumanTask.AssignMethod.LEAST_WORKING_LIST:
				sb.append("LWL");
				break;
			case HumanTask.AssignMethod.FCFA:
				sb.append("FCFA");
				break;
			case HumanTask.AssignMethod.ROUND_ROBIN:
				sb.append("ROUND_ROBIN");
				break;
			case HumanTask.AssignMethod.ALL_EXCLUSIVE:
			case HumanTask.AssignMethod.ALL:
				sb.append("ALL");
				break;
			default:
				sb.append("unknow");
			}
			sb.append("\" ");

			sb.append("rule=\"");
			// DEPT_BASED and ROLE_BASED also name the department group or role in the notice.
			switch (task.getAssignRule()) {
			case HumanTask.AssignRule.DEPT_BASED:
				sb.append("DEPT_BASED");
				sb.append("\" department=\"");
				sb.append(escapeXml(task.getDepartmentGroup().getName()));
				sb.append("\" ");
				break;
			case HumanTask.AssignRule.ROLE_BASED:
				sb.append("ROLE_BASED");
				sb.append("\" role=\"");
				sb.append(escapeXml(task.getRole().getName()));
				sb.append("\" ");
				break;
			case HumanTask.AssignRule.RULE_DEFINED:
				sb.append("RULE_DEFINED");
				sb.append("\" ");
				break;
			}
			sb.append(">");
			sb.append("</assign>");
			sb.append("</task></body></message>");

			// Sending errors are only logged, so the pending task and offer items stay in place
			// when a notice fails.
			try {
				MessageSender.sendToUsers(sb.toString(), users);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if ((task.getNotifyMode() & HumanTask.EMAIL_NOTIFY) > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("您有新的任务\"").append(task.getName()).append("\"可以接受");
			try {
				MailService ms = new MailService();
				ms.sendToUsers(sb.toString(), sb.toString(), users);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		return ActivityResult.Pending;
	}

	/**
	 * Picks users.get(nextOrder) from the task's RoundRobin row and stores nextOrder+1. An index
	 * out of range restarts at 0, e.g. with 3 users and a stored 3, the first user is picked and 1
	 * is stored.
	 */
	private ActivityResult assignWorkWithRoundRobin(List<Principal> users) throws Exception {
		EntityManager em = getWorkflowEngine().getEntityManager();
		Query query = em.createQuery("from RoundRobin r where r.task = :task");
		query.setParameter("task", getTask());
		RoundRobin round = null;

		List<?> list = query.getResultList();
		if (list.size() > 0) {
			round = (RoundRobin) list.get(0);
		}

		Principal p = null;
		int start = round == null ? 0 : round.getNextOrder();
		if (start < 0 || start >= users.size()) {
			start = 0;
		}
		p = users.get(start);

		HumanTask task = (HumanTask) getTask();
		assignWork(p, task, getWorkflowEngine().getProcessInstance(), task
				.getFormUrl(), em);

		// lastUser is written only when the row is first created; later calls only move nextOrder.
		if (round == null) {
			round = new RoundRobin();
			round.setTask((HumanTask) getTask());
			round.setLastUser(p);
			round.setNextOrder(start + 1);
			em.persist(round);
		} else {
			round.setNextOrder(start + 1);
			em.merge(round);
		}

		return ActivityResult.HumanWork;
	}

	/**
	 * Pages through the role's distinct members with nextOrder as the offset, one row per call.
	 * With 2 members the stored value runs 1, 2, then an empty page at offset 2 restarts at 0 and
	 * stores 1 again. The query has no ordering, so which member sits at an offset follows the
	 * database's row order.
	 */
	private ActivityResult assignWorkWithRoundRobin(Role role)
			throws Exception {
		EntityManager em = getWorkflowEngine().getEntityManager();
		Query query = em.createQuery("from RoundRobin r where r.task = :task");
		query.setParameter("task", getTask());
		RoundRobin round = null;

		List<?> list = query.getResultList();
		if (list.size() > 0) {
			round = (RoundRobin) list.get(0);
		}

		Principal p = null;
		int start = round == null ? 0 : round.getNextOrder();
		query = em
				.createQuery("select distinct p from Principal p inner join p.roles r where :roleId = r.id");
		query.setParameter("roleId", role.getId());
		query.setFirstResult(start);
		query.setMaxResults(1);

		list = query.getResultList();
		if (list.size() > 0) {
			p = (Principal) list.get(0);
		}

		// The same query is rerun from offset 0, and start is reset so the stored next order
		// becomes 1.
		if (p == null) {
			start = 0;
			query.setFirstResult(0);
			query.setMaxResults(1);
			list = query.getResultList();
			if (list.size() > 0) {
				p = (Principal) list.get(0);
			}
			if (p == null) {
				setFailMessage("没有用户可以指派当前任务，任务指派失败。");
				return ActivityResult.Failed;
			}
		}

		HumanTask task = (HumanTask) getTask();
		assignWork(p, task, getWorkflowEngine().getProcessInstance(), task
				.getFormUrl(), em);

		if (round == null) {
			round = new RoundRobin();
			round.setTask((HumanTask) getTask());
			round.setLastUser(p);
			round.setNextOrder(start + 1);
			em.persist(round);
		} else {
			round.setNextOrder(start + 1);
			em.merge(round);
		}

		return ActivityResult.HumanWork;
	}

	/**
	 * Handles a script result read as text. Numeric text is tried first as a principal id, and
	 * text that is not numeric or finds nobody is looked up as a login name.
	 */
	private ActivityResult assignWork(String loginId) throws Exception {
		EntityManager em = getWorkflowEngine().getEntityManager();
		Principal p = null;

		try {
			long id = Long.valueOf(loginId);
			p = em.find(Principal.class, id);
		} catch (NumberFormatException e) {
		}

		if (p == null) {
			PrincipalService ps = new PrincipalService();
			p = ps.getPrincipal(loginId);
		}
		if (p == null) {
			setFailMessage("任务指派脚本返回的用户\"" + loginId + "\"不存在，人工任务无法被指派。");
			return ActivityResult.Failed;
		}

		return assignWork(p);
	}

	private ActivityResult assignWork(Principal p) throws Exception {
		EntityManager em = getWorkflowEngine().getEntityManager();
		HumanTask task = (HumanTask) getTask();
		assignWork(p, task, getWorkflowEngine().getProcessInstance(), task
				.getFormUrl(), em);

		return ActivityResult.HumanWork;
	}

	/**
	 * Creates one PROCESSING work item for user and carries out what follows from it: form
	 * address, work form update, engine bookkeeping, working list count, a "workitem assigned"
	 * event and notices. The item is persisted before its id is read for the form address and the
	 * work form, and it is merged again at the end once its final action is set.
	 */
	public WorkItem assignWork(Principal user, Task task,
			ProcessInstance procInst, String action, EntityManager em)
			throws Exception {
		WorkflowEngine wf = getWorkflowEngine();
		WorkItem work = new WorkItem();
		work.setWorker(user);
		// The previous worker is the engine's prevWorker when set, otherwise the context user.
		if (wf.getPrevWorker() != null) {
			work.setPrevWorker(wf.getPrevWorker());
		} else {
			work.setPrevWorker(wf.getContextUser());
		}
		work.setCreateTime(new Timestamp(System.currentTimeMillis()));
		work.setState(WorkItem.State.PROCESSING);
		work.setSubmitNote(wf.getContext().getSubmitNote());

		if (procInst != null) {
			work.setProcessInstance(procInst);
			work.setProcessName(procInst.getName());
		}
		if (task != null) {
			work.setTask(task);
			work.setName(task.getProcessDefinition().getName() + ":"
					+ task.getName());
		}

		work.setAction(action);

		// task must be a HumanTask; any other Task type makes this cast throw.
		HumanTask h_task = (HumanTask) task;

		// A form id of 0 adds no entityId parameter, yet the item still gets 0 as its entity id
		// when the entity name resolves.
		long entityId = wf.getContext().getWorkFormId();
		if (entityId != 0)
			formParam.put(WORK_ENTITY_ID, Long.valueOf(entityId).toString());
		DynamicEntity wf_entity = ime.core.dynamic.EntityManager.instance()
				.getEntity(wf.getContext().getEntityName());
		if (wf_entity != null) {
			work.setEntityUID(wf_entity.getUid());
			work.setEntityId(entityId);
		}

		em.persist(work);

		StringBuilder sb = new StringBuilder();
		// The recipient address login@domain is built once and used for both the instant message
		// and the mail.
		Domain d = Environment.instance().getDomain(user.getDomain().getId());
		sb.append(user.getLoginId()).append("@").append(d.getName());
		String recipient = sb.toString();

		// These keys are set only when absent, so values put in earlier through setFormParameter
		// take precedence. Because formParam lives on the activity, keys set for the first worker
		// in a multi-worker assignment stay for later workers; WF_workItemId alone is set for each
		// work item.
		if (!formParam.containsKey(WF_MODE)) {
			formParam.put(WF_MODE, HUMAN_SUBMIT);
		}
		if (!formParam.containsKey(WF_TASK_ID)) {
			formParam.put(WF_TASK_ID, Long.toString(h_task.getId()));
		}
		if (!formParam.containsKey(WF_PROCESS_ID)) {
			formParam.put(WF_PROCESS_ID, Long.toString(wf
					.getProcessInstance().getId()));
		}
		formParam.put(WF_WORK_ITEM_ID, Long.toString(work.getId()));

		// 将表单参数追加到表单地址的参数块 "{...}" 中
		action = action.trim();
		sb.setLength(0);
		if (action.endsWith("}")) {
			sb.append(action.substring(0, action.length() - 1));
			if (formParam.size() > 0)
				sb.append(",");
		} else {
			sb.append(action);
			sb.append("?{");
		}

		Iterator<Map.Entry<String, String>> iterator = formParam.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			sb.append(entry.getKey()).append(":").append(entry.getValue());
			if (iterator.hasNext())
				sb.append(",");
		}
		sb.append("}");
		final String formAction = sb.toString();
		work.setAction(formAction);

		WorkflowContext wfc = wf.getContext();
		// 更新表单记录
		WorkForm workForm = wfc.getWorkForm();
		Map<String, Object> entity = wfc.getDynamicWorkForm();
		if (workForm != null) {
			workForm.setWF_ProcessorPrinId(user.getId());
			workForm.setWF_ProcessorPrinName(user.getName());
			workForm.setWF_WorkItemId(work.getId());
			em.merge(workForm);
		} else if (entity != null) {
			sb.setLength(0);
			sb.append(wfc.getEntityName()).append("_").append(
					wfc.getWorkFormId());
			if (wf.getAssignedWorker(sb.toString()) == null) {
				entity.put("WF_ProcessorPrinId", user.getId());
				entity.put("WF_ProcessorPrinName", user.getName());
				entity.put("WF_WorkItemId", work.getId());
				wf.setAssignedWorker(sb.toString(), user.getName());
			} else {
				wf.setAssignedWorker(sb.toString(), user.getName());
				String workerName = wf.getAssignedWorker(sb.toString());

				// A list of worker names longer than 80 characters is cut at its last comma and
				// "等" is appended.
				if (workerName.length() > 80) {
					int i = workerName.lastIndexOf(",");
					if (i != -1)
						workerName = workerName.substring(0, i) + "等";
				}

				entity.put("WF_ProcessorPrinId", 0L);
				entity.put("WF_ProcessorPrinName", workerName);
				entity.put("WF_WorkItemId", 0L);
			}

			// The dynamic form map is saved through the Hibernate session under its entity name
			// rather than through em.
			EntityManagerUtil.currentContext().getHibernateSession().merge(
					wfc.getEntityName(), entity);
		}

		em.merge(work);

		// worker and WORKER_ID hold the latest assigned user, so after an assignment to several
		// users they name the last one.
		this.worker = user;
		setVariable(WORKER_ID, user.getId());
		if (wf != null)
			wf.getWorkItems().add(work);
		if (user != null)
			updateWorkingListSize(user, 1, em);

		// 这里生成工作流事件
		Map<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("task", h_task);
		// entity is the context's dynamic form map and may be null; listeners get it next to the
		// task.
		eventParams.put("entity", entity);
		Event event = new Event("workitem assigned", work, eventParams);
		EventManager.instance().fireEvent(event);

		// 根据消息类型发送通知
		if ((h_task.getNotifyMode() & HumanTask.MESSENGER_NOTIFY) > 0) {
			try {
				sb.setLength(0);
				sb.append("<message type=\"TaskAssigned\" >").append(
						"<subject>");
				// The subject names the previous worker when the item has one, and otherwise uses
				// a generic new-task line.
				if (work.getPrevWorkerName() != null) {
					sb.append(escapeXml(work.getPrevWorkerName())).append("向您提交了一个新的任务\"")
							.append(escapeXml(h_task.getName())).append("\"。");
				} else
					sb.append("您有新的任务\"").append(escapeXml(h_task.getName()))
							.append("\"需要处理");
				sb.append("</subject>");

				sb.append("<body>").append("<workItem id=\"").append(
						work.getId()).append("\" >").append("<taskAction>").append(
						escapeXml(formAction)).append("</taskAction>");
				// The activity's notifyMessage, when set, replaces the default definition:task
				// text.
				if (getNotifyMessage() != null) {
					sb.append("<message>").append(escapeXml(getNotifyMessage())).append(
							"</message>");
				} else {
					sb.append("<message>").append(escapeXml(h_task.getDefinitionName()))
							.append(":").append(escapeXml(h_task.getName())).append(
									"</message>");
				}
				sb.append("</workItem>");
				sb.append("</body>");
				sb.append("</message>");

				MessageManager.getInstance().sendMessage(recipient, sb.toString());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		// 根据通知E-mail账号通知
		if ((h_task.getNotifyMode() & HumanTask.EMAIL_NOTIFY) > 0) {
			sb.setLength(0);
			sb.append("您有新的任务\"").append(h_task.getName()).append("\"需要处理");
			try {
				// The mail link carries the form address and the recipient as alink and user
				// parameters of the desktop page. Each is encrypted with XXTEA under the
				// configured key and then Base64-encoded.
				String link = Base64.encode(XXTEA.encrypt(formAction.getBytes(),
						Constant.URL_ENCRYPT_KEY.getBytes()));
				String user_token = Base64.encode(XXTEA.encrypt(recipient
						.getBytes(), Constant.URL_ENCRYPT_KEY.getBytes()));
				StringBuilder contentBuilder = new StringBuilder();
				contentBuilder.append("<html><head>")
						.append(
								"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />")
						.append("</head><body>").append("在工作流实例\"").append(
								escapeXml(wf.getProcessInstance().getName())).append(
								"\"中有一个新的任务\"").append(escapeXml(h_task.getName())).append(
								"\"需要您的处理。<br/>").append("<a href=\"http://").append(
								WorkflowConfiguration.instance()
										.getApplicationHost()).append("/")
								.append(
										Framework.instance()
												.getApplicationName())
								.append("/applications/terminal/Desktop.html")
								.append("?alink=").append(link).append("&user=")
								.append(user_token).append(
										"\" >点击此处打开任务</a>").append("<br/>");
				if (getNotifyMessage() != null) {
					contentBuilder.append("<br /><B>消息内容</B><br />").append(
							escapeXml(getNotifyMessage())).append("<br />");
				}
				contentBuilder.append("<hr />")
						.append("这是自动通知帐户，请不要回复。")
						.append("</body></html>");

				MailService ms = new MailService();
				ms.sendToUser(sb.toString(), contentBuilder.toString(),
						recipient);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		this.workItem = work;
		return work;
	}

	/**
	 * Recomputes rather than increments: it counts the worker's PROCESSING items and adds
	 * increSize, creating the row on first use, e.g. 4 open items and increSize 1 store 5.
	 * assignWork passes 1 and executeWorkItem passes 0.
	 */
	private void updateWorkingListSize(Principal user, int increSize, EntityManager em) {
		Query query = em
				.createQuery("select count(*) from WorkItem w where w.state = :state and w.worker = :worker");
		query.setParameter("worker", user);
		query.setParameter("state", WorkItem.State.PROCESSING);
		long size = (Long) query.getSingleResult();

		query = em.createQuery("from WorkingListSize w where w.worker = :worker");
		query.setParameter("worker", user);

		List<?> list = query.getResultList();
		if (list.size() == 0) {
			WorkingListSize ws = new WorkingListSize();
			ws.setWorker(user);
			ws.setSize((int) size + increSize);
			em.persist(ws);
		} else {
			WorkingListSize ws = (WorkingListSize) list.get(0);
			ws.setSize((int) size + increSize);
			em.merge(ws);
		}
	}

	@Override
	public void logActivity() throws Exception {
		// Adds an activity element to the instance trace with task, time and result, the context
		// user as login@domain or "system", and the variables. HumanWork adds the worker, and
		// Failed adds a failed element that is empty when there is no message.
		Element root = getWorkflowEngine().getProcessInstanceTrace()
			.addElement("activity")
			.addAttribute("task", ((Long) getTask().getId()).toString())
			.addAttribute("taskName", getTask().getName())
			.addAttribute("time", dateFormat.format(new Date()))
			.addAttribute("result", getResult().toString());

		Principal contextUser = getWorkflowEngine().getContextUser();
		if (contextUser != null) {
			Domain d = Environment.instance()
				.getDomain(contextUser.getDomain().getId());
			StringBuilder sb = new StringBuilder();
			sb.append(contextUser.getLoginId()).append("@").append(d.getName());
			root.addAttribute("contextUser", sb.toString());
			root.addAttribute("contextUserName", contextUser.getName());
		} else
			root.addAttribute("contextUser", "system");

		root.addElement("variables").setText(getVariableString());

		if (getResult() == ActivityResult.HumanWork) {
			// The workerId taken from the variable is replaced by the worker field's id when that
			// field is set, because dom4j's addAttribute overwrites an existing attribute of the
			// same name.
			root.addAttribute("workerId", getVariable(WORKER_ID).toString());
			if (this.worker != null) {
				root.addAttribute("workerId", Long
						.valueOf(this.worker.getId()).toString());
				root.addAttribute("workerName", this.worker.getName());
			}
		} else if (getResult() == ActivityResult.Failed) {
			if (getFailMessage() != null) {
				root.addElement("failed").setText(getFailMessage());
			} else
				root.addElement("failed").setText("");
		}
	}

	public WorkItem getWorkItem() {
		return workItem;
	}

	public String getNotifyMessage() {
		return notifyMessage;
	}

	public Principal getWorker() {
		return this.worker;
	}

	public void setNotifyMessage(String notifyMessage) {
		this.notifyMessage = notifyMessage;
	}

	/**
	 * Escapes the five XML special characters so a value can sit in element text or a
	 * double-quoted attribute, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; null becomes the
	 * text "null" through String.valueOf.
	 */
	public static String escapeXml(Object value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}
