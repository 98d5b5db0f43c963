/*
 * Drives one process instance. Construction loads the declared variable types and stored values
 * into a script engine. A signal method then runs activities from a start task, a work item or a
 * pending task, following transitions while each activity reports Successed; extra outgoing
 * transitions are run first as side branches by doTaskBranch, and any branch reporting Finished
 * makes the whole signal report Finished. When the walk stops, doResult saves pending tasks,
 * writes a human activity log and syncs the trace, and a Failed result throws. Changed variables
 * are written back to the instance only after a signal succeeds.
 */
package ime.workflow;

import apf.util.BusinessException;

import ime.core.script.ScriptEngine;
import ime.core.workflow.WorkflowContext;
import ime.security.entity.Principal;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.StartTask;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.Activity;
import ime.workflow.instance.Activity.ActivityResult;
import ime.workflow.instance.HumanActivity;
import ime.workflow.instance.entity.HumanActivityLog;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.ProcessTrace;
import ime.workflow.instance.entity.WorkItem;
import ime.workflow.script.ActivityContext;
import ime.workflow.script.JSUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 职能： 1)驱动Activity的执行，驱动到下一个HumanWork。 2)在流程实例中，记录人工任务执行日志。
 * 3)在流程实例中，记录各种活动执行记录轨迹。
 */
public class WorkflowEngine {

	private static Logger logger = Logger.getLogger(WorkflowEngine.class.getName());

	private ProcessDefinition processDefinition;

	private ProcessInstance processInstance;

	private List<WorkItem> workItems = new ArrayList<WorkItem>();

	/**
	 * Gathers every pending task that doResult records during signals; getPendingTasks hands out
	 * this same list.
	 */
	private List<PendingTask> pendingTasks = new ArrayList<PendingTask>();

	/**
	 * Used to persist pending tasks and activity logs and to delete work items of a handled
	 * pending task.
	 */
	private EntityManager em;

	/**
	 * 流程实例开始的第一个任务，可能是开始任务，也可能是人工任务。
	 */
	private Task beginTask = null;

	/**
	 * 流程执行的当前用户。
	 */
	private Principal contextUser;

	/**
	 * 流程实例的发送者。
	 */
	private Principal prevWorker;

	/**
	 * 流程实例执行后，流转到的下一个处理人。
	 */
	private Principal nextWorker;

	/**
	 * Holds every process variable under its own name, plus the bindings wfEngine, util, wfContext
	 * and ctx that scripts use.
	 */
	private ScriptEngine scriptEngine;

	/**
	 * 流程变量名与变量类型的映射。
	 */
	private Map<String, String> varTypeMap;

	/**
	 * The "name=value" pairs that init loaded from the instance, as getVariableString writes them.
	 */
	private List<String> loadedVariables;

	/**
	 * 任务别名对应的指定处理人，多个处理人以逗号分隔。
	 */
	private Map<String, String> assignedWorker;

	/**
	 * Set only by setContext and passed to each activity before it runs; it stays null until
	 * setContext is called.
	 */
	private WorkflowContext wfContext;

	private ActivityContext activityContext;

	/**
	 * Type names that setVariable matches against the type after the colon in the definition's
	 * "name:type" list; a type not listed here is stored as raw text.
	 */
	public static class VariableType {
		public final static String STRING = "String";
		public final static String BOOLEAN = "Boolean";
		public final static String LONG = "Long";
		public final static String INTEGER = "Integer";
		public final static String DATE = "Date";
		public final static String FLOAT = "Float";
		public final static String DOUBLE = "Double";
	}

	/**
	 * The definition is taken from the instance, and init runs last because it reads both of them
	 * and the entity manager.
	 */
	public WorkflowEngine(ProcessInstance processInstance, EntityManager em) {
		this.processInstance = processInstance;
		this.processDefinition = processInstance.getProcessDefinition();
		this.em = em;

		init();
	}

	private void init() {
		scriptEngine = ScriptEngine.create();

		varTypeMap = new HashMap<String, String>();
		assignedWorker = new HashMap<String, String>();

		String[] varDefs;
		String vars = processDefinition.getVariables();
		if (vars != null && vars.length() > 0) {
			// For example "amount:Double,approved:Boolean" maps amount to Double and approved to
			// Boolean; an entry without exactly one colon is skipped.
			varDefs = vars.split(",");
			for (int i = 0; i < varDefs.length; i++) {
				String[] varDef = varDefs[i].split(":");
				if (varDef.length == 2) {
					varTypeMap.put(varDef[0], varDef[1]);
				}
			}
		}

		String procDefVar = processInstance.getVariables();
		if (procDefVar != null && procDefVar.length() > 0) {
			// Stored values look like "amount=12.5~%approved=true". An entry that does not split
			// into exactly two parts is dropped, so "note=" (one part) or "a=b=c" (three parts) is
			// never loaded.
			varDefs = procDefVar.split("~%");
			for (int i = 0; i < varDefs.length; i++) {
				String[] varDef = varDefs[i].split("=");
				if (varDef.length == 2) {
					try {
						setVariable(varDef[0], varDef[1]);
					} catch (Exception e) {
						// A value that fails to parse is logged, and that variable keeps no value.
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
		// Snapshot taken after parsing; storeVariables writes only pairs that differ from it.
		loadedVariables = Arrays.asList(getVariableString().split("~%"));

		try {
			scriptEngine.set("wfEngine", this);
			scriptEngine.set("util", new JSUtil(em));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void close() {
		if (scriptEngine != null) {
			scriptEngine.exit();
		}
	}

	/**
	 * A name not in varTypeMap returns null without asking the script engine, and engine errors
	 * also give null.
	 */
	public Object getVariable(String name) {
		try {
			if (varTypeMap.get(name) == null) {
				return null;
			}

			return scriptEngine.get(name);
		} catch (Exception e) {
			logger.error(e);
		}

		return null;
	}

	/**
	 * Converts text by declared type. A null or empty value gives a default: false, the current
	 * date, 0.0, 0, 0L or "". For example, with type Integer, "42" becomes 42 and "" becomes 0.
	 * Bad text throws the parse exception.
	 */
	public void setVariable(String name, String value) throws Exception {
		if (name == null || name.length() == 0) {
			return;
		}

		String varType = varTypeMap.get(name);
		if (varType == null) {
			// An undeclared name is registered as String from now on and stored exactly as given,
			// null included.
			varTypeMap.put(name, VariableType.STRING);
			scriptEngine.set(name, value);
		} else if (varType.equals(VariableType.BOOLEAN)) {
			if (value != null && value.length() != 0) {
				scriptEngine.set(name, Boolean.parseBoolean(value));
			} else {
				scriptEngine.set(name, false);
			}
		} else if (varType.equals(VariableType.DATE)) {
			if (value != null && value.length() != 0) {
				// DateFormat.getInstance uses the default short date and time style, the same
				// formatter getVariableString writes with, so a stored date reads back.
				scriptEngine.set(name, DateFormat.getInstance().parse(value));
			} else {
				scriptEngine.set(name, new Date());
			}
		} else if (varType.equals(VariableType.DOUBLE)) {
			if (value != null && value.length() != 0) {
				scriptEngine.set(name, Double.parseDouble(value));
			} else {
				scriptEngine.set(name, 0.0);
			}
		} else if (varType.equals(VariableType.FLOAT)) {
			if (value != null && value.length() != 0) {
				scriptEngine.set(name, Float.parseFloat(value));
			} else {
				scriptEngine.set(name, 0.0);
			}
		} else if (varType.equals(VariableType.INTEGER)) {
			if (value != null && value.length() != 0) {
				scriptEngine.set(name, Integer.parseInt(value));
			} else {
				scriptEngine.set(name, 0);
			}
		} else if (varType.equals(VariableType.LONG)) {
			if (value != null && value.length() != 0) {
				scriptEngine.set(name, Long.parseLong(value));
			} else {
				scriptEngine.set(name, 0L);
			}
		} else if (varType.equals(VariableType.STRING)) {
			if (value != null && value.length() != 0) {
				scriptEngine.set(name, value);
			} else {
				scriptEngine.set(name, "");
			}
		} else {
			scriptEngine.set(name, value);
		}
	}

	/**
	 * Builds the "name=value~%name=value" text that init parses back. Null values are left out;
	 * the separator is appended only when another entry follows. Dates and whole numbers are
	 * written in the form their declared type parses.
	 */
	private String getVariableString() {
		StringBuilder varStr = new StringBuilder();
		Iterator<Entry<String, String>> entries = varTypeMap.entrySet().iterator();
		while (entries.hasNext()) {
			String name = entries.next().getKey();
			try {
				Object value = scriptEngine.get(name);
				if (value != null) {
					String strValue = value.toString();
					if (value instanceof Date) {
						strValue = DateFormat.getInstance().format((Date) value);
					} else if (value instanceof Number && (VariableType.INTEGER.equals(varTypeMap.get(name))
							|| VariableType.LONG.equals(varTypeMap.get(name)))) {
						// Writes a whole number without a fraction: a Long variable holding 7.0
						// becomes "7", which Long.parseLong accepts on the next load.
						strValue = Long.toString(((Number) value).longValue());
					}
					varStr.append(name);
					varStr.append("=");
					varStr.append(strValue);
					// If the last entry has a null value, a trailing "~%" remains; String.split
					// drops the trailing empty piece, so readers see no empty entry.
					if (entries.hasNext())
						varStr.append("~%");

				}
			} catch (Exception e) {
				// A failing variable is logged and left out of the string.
				logger.error(e.getMessage(), e);
			}
		}

		return varStr.toString();
	}

	/**
	 * Writes the engine variables that changed since init back into the instance, entry by entry,
	 * so that values stored directly on the instance during the signal are kept. An empty value
	 * is not written, so a form id stored before the start signal stays.
	 */
	private void storeVariables() {
		for (String pair : getVariableString().split("~%")) {
			String[] nameValue = pair.split("=");
			// For example, loaded "amount=12.5" and current "amount=20.0" differ, so 20.0 is
			// written; an unchanged pair is skipped.
			if (nameValue.length == 2 && !loadedVariables.contains(pair)) {
				processInstance.setVariable(nameValue[0], nameValue[1]);
			}
		}
	}

	public ActivityResult signal(StartTask startTask, Map<String, String> variableParams) throws Exception {
		// The start task must belong to this engine's definition.
		if (startTask.getProcessDefinition().getId() != processDefinition.getId()) {
			throw new BusinessException("WorkflowEngine.Error", "任务与工作流定义不匹配。");
		}

		beginTask = startTask;

		// 用页面参数设置流程变量。
		Iterator<Entry<String, String>> entries = varTypeMap.entrySet().iterator();
		while (entries.hasNext()) {
			String name = entries.next().getKey();
			String value = "";
			if (variableParams != null) {
				value = variableParams.get(name);
			} else if (getVariable(name) != null) {
				continue;
			}

			setVariable(name, value);
		}

		// 从开始任务驱动流程。
		ActivityResult result = doTaskBranch(startTask, null);
		storeVariables();
		return result;
	}

	/**
	 * Executes the work item's task with the given action, then follows automatic tasks until one
	 * stops the walk.
	 */
	public ActivityResult signal(WorkItem workItem, String action, String actionDesc) throws Exception {
		// 判断任务是否属于此Process。
		if (workItem.getProcessInstance().getId() != processInstance.getId()) {
			throw new BusinessException("WorkflowEngine.Error", "任务与工作流实例不匹配。");
		}

		Task task = workItem.getTask();
		// doResult uses beginTask as the task name in the human activity log.
		beginTask = task;

		// 是否有分支结束了流程实例。
		boolean endInstance = false;

		Activity activity = Activity.getActivity(this, task);
		activity.setWorkflowContext(wfContext);
		activity.setScriptEngine(scriptEngine);
		activity.setFromTransition(null);

		// 执行活动。
		activity.execute(workItem, action, actionDesc);
		activity.logActivity();

		// 跳过非人工操作任务。
		while (activity.getResult() == ActivityResult.Successed) {
			List<Transition> transitions = activity.getTransitions();
			Transition transition;
			if (transitions.size() == 0) {
				// A successful task with no outgoing transition cannot continue.
				throw new Exception("工作流非正常结束，无法找到\"" + task.getName() + "\"的下一任务。");
			} else if (transitions.size() == 1) {
				transition = transitions.get(0);
				task = (Task) transition.getTarget();
				logTransition(transition);
			} else {
				// With several transitions, the first one continues in this loop. Each other one
				// first runs to its own stopping point through doTaskBranch. For transitions A, B
				// and C, branches B and C finish before A's task executes.
				Iterator<Transition> iter = transitions.iterator();
				transition = iter.next();
				task = (Task) transition.getTarget();
				while (iter.hasNext()) {
					Transition tmp = iter.next();
					if (doTaskBranch((Task) tmp.getTarget(), tmp) == ActivityResult.Finished) {
						endInstance = true;
					}
				}
			}

			activity = Activity.getActivity(this, task);
			activity.setWorkflowContext(wfContext);
			activity.setScriptEngine(scriptEngine);
			activity.setFromTransition(transition);

			activity.execute();
			activity.logActivity();
		}

		// doResult runs before the Failed check, so the pending task and log are handed to the
		// entity manager before the exception.
		doResult(activity);

		if (activity.getResult() == ActivityResult.Failed) {
			// 活动失败，不能成功提交。
			throw new BusinessException("WorkflowEngine.ActivityFailed", activity.getFailMessage());
		}

		storeVariables();
		// Finished from any side branch outranks the main path's result.
		if (endInstance) {
			return ActivityResult.Finished;
		} else {
			return activity.getResult();
		}
	}

	/**
	 * Same as signal(pendingTask, true): the pending task and its work items are deleted.
	 */
	public ActivityResult signal(PendingTask pendingTask) throws Exception {
		return signal(pendingTask, true);
	}

	/**
	 * @param pendingTask
	 * @param persistent
	 *            若true,则执行后会删除pendingTask及其工作项。
	 * @throws Exception
	 */
	public ActivityResult signal(PendingTask pendingTask, boolean persistent) throws Exception {
		// 判断任务是否属于此Process。
		if (pendingTask.getProcessInstance().getId() != processInstance.getId()) {
			// The pending task must belong to this engine's process instance.
			throw new BusinessException("WorkflowEngine.Error", "任务与工作流实例不匹配。");
		}

		Task task = pendingTask.getTask();
		beginTask = task;

		// 是否有分支结束了流程实例。
		boolean endInstance = false;

		Activity activity = Activity.getActivity(this, task);
		activity.setWorkflowContext(wfContext);
		activity.setScriptEngine(scriptEngine);
		activity.setFromTransition(null);

		// 执行活动。
		activity.execute(pendingTask);
		activity.logActivity();

		// 删除pendingTask及其工作项。
		if (persistent) {
			// The work items pointing at the pending task are bulk-deleted before the task itself
			// is removed. A JPQL bulk delete bypasses the persistence context.
			Query query = em.createQuery("delete WorkItem where pendingTask.id = :pendingTaskId");
			query.setParameter("pendingTaskId", pendingTask.getId());
			query.executeUpdate();

			em.remove(pendingTask);
		}

		// 跳过非人工操作任务。
		while (activity.getResult() == ActivityResult.Successed) {
			List<Transition> transitions = activity.getTransitions();
			Transition transition;
			if (transitions.size() == 0) {
				throw new Exception("工作流非正常结束，无法找到\"" + task.getName() + "\"的下一任务。");
			} else if (transitions.size() == 1) {
				transition = transitions.get(0);
				task = (Task) transition.getTarget();
				logTransition(transition);
			} else {
				Iterator<Transition> iter = transitions.iterator();
				transition = iter.next();
				task = (Task) transition.getTarget();
				while (iter.hasNext()) {
					Transition tmp = iter.next();
					if (doTaskBranch((Task) tmp.getTarget(), tmp) == ActivityResult.Finished) {
						endInstance = true;
					}
				}
			}

			activity = Activity.getActivity(this, task);
			activity.setWorkflowContext(wfContext);
			activity.setScriptEngine(scriptEngine);
			activity.setFromTransition(transition);
			activity.execute();
			activity.logActivity();
		}

		doResult(activity);

		if (activity.getResult() == ActivityResult.Failed) {
			// 活动失败，不能成功提交。
			throw new BusinessException("WorkflowEngine.ActivityFailed", activity.getFailMessage());
		}

		storeVariables();
		if (endInstance) {
			return ActivityResult.Finished;
		} else {
			return activity.getResult();
		}
	}

	/**
	 * Runs activities from task until one does not succeed, recursing for each extra transition,
	 * then records the result through doResult. It returns Finished if any nested branch finished,
	 * otherwise the last activity's result. It throws when a successful task has no transition or
	 * the last activity fails.
	 */
	private ActivityResult doTaskBranch(Task task, Transition fromTransition) throws Exception {
		Transition transition = fromTransition;
		boolean endInstance = false;
		Activity activity = null;
		for (;;) {
			activity = Activity.getActivity(this, task);
			activity.setWorkflowContext(wfContext);
			activity.setScriptEngine(scriptEngine);
			activity.setFromTransition(transition);

			activity.execute();
			activity.logActivity();

			if (activity.getResult() == ActivityResult.Successed) {
				List<Transition> transitions = activity.getTransitions();
				if (transitions.size() == 0) {
					throw new Exception("工作流非正常结束，无法找到\"" + task.getName() + "\"的下一任务。");
				} else if (transitions.size() == 1) {
					transition = transitions.get(0);
					task = (Task) transition.getTarget();
					// Only a single outgoing transition is written to the trace here.
					logTransition(transition);
				} else {
					Iterator<Transition> iter = transitions.iterator();
					transition = iter.next();
					task = (Task) transition.getTarget();
					while (iter.hasNext()) {
						Transition tmp = iter.next();
						if (doTaskBranch((Task) tmp.getTarget(), tmp) == ActivityResult.Finished) {
							endInstance = true;
						}
					}
				}
			} else {
				doResult(activity);
				if (activity.getResult() == ActivityResult.Failed) {
					// 活动失败，不能成功提交。
					throw new BusinessException("WorkflowEngine.ActivityFailed", activity.getFailMessage());
				}

				if (endInstance) {
					return ActivityResult.Finished;
				} else {
					return activity.getResult();
				}
			}
		}
	}

	private void logTransition(Transition transition) {
		// Appends a transition element with the transition's id and name under the trace root.
		getProcessInstanceTrace().addElement("transition").addAttribute("id", new Long(transition.getId()).toString()).addAttribute("name", transition.getName());
	}

	/**
	 * 记录一个活动对流程实例执行的影响。 <br>
	 * <li>挂起时，保存一个PendingTask。
	 * <li>有当前用户时，记录一条人工任务执行日志。
	 * <li>最后同步流程实例的轨迹。
	 * 
	 * @param activity
	 * @throws Exception
	 */
	private void doResult(Activity activity) throws Exception {
		// For definitions marked with no instance, nothing is recorded: no pending task, no log
		// and no trace sync.
		if (processDefinition.isNoInstance() == true) return;

		if (activity.getResult() == ActivityResult.Pending) {
			// An activity that supplies its own pending task is only added to the list. Otherwise
			// a new one is built from the activity's task and variable string and persisted.
			PendingTask pendingTask = activity.getPendingTask();
			if (pendingTask == null) {
				pendingTask = new PendingTask();
				pendingTask.setProcessInstance(processInstance);
				pendingTask.setTask(activity.getTask());
				pendingTask.setData(activity.getVariableString());

				em.persist(pendingTask);
			}

			pendingTasks.add(pendingTask);
		}

		// Without a context user no human activity log is written.
		Principal contextUser = getContextUser();

		if (contextUser != null) {
			HumanActivityLog hatl = new HumanActivityLog();

			hatl.setProcessInstance(processInstance);
			hatl.setExecutor(contextUser);
			hatl.setExecutorName(contextUser.getName());

			if (beginTask != null) {
				hatl.setTaskName(beginTask.getName());
			}

			hatl.setExecuteTime(new Date(System.currentTimeMillis()));

			if (wfContext != null) {
				hatl.setSubmiteMode(wfContext.getSubmit());
				hatl.setSubmitNote(wfContext.getSubmitNote());
			}

			// Only a HumanWork result records a submit target. The cast requires that such a
			// result come from a HumanActivity.
			if (activity.getResult() == ActivityResult.HumanWork) {
				WorkItem workItem = ((HumanActivity) activity).getWorkItem();
				if (workItem != null) {
					hatl.setSubmitTarget(workItem.getWorker());
					hatl.setSubmitTargetName(workItem.getWorker().getName());
				}
			}

			em.persist(hatl);
		}

		processInstance.getTrace().sync();
	}

	/**
	 * Creates the trace on first use, seeded with a single-space XML string, and adds a "trace"
	 * root element when the document has none.
	 */
	public Element getProcessInstanceTrace() {
		ProcessTrace processTrace = processInstance.getTrace();
		if (processTrace == null) {
			processTrace = new ProcessTrace();
			processTrace.setOwner(processInstance);
			processInstance.setTrace(processTrace);
			processTrace.setTraceXml(" ");
		}

		Document doc = processTrace.getTraceDocument();
		Element el = doc.getRootElement();
		if (el == null) {
			el = doc.addElement("trace");
		}

		return el;
	}

	/**
	 * The live list, not a copy, so callers see every task added by later signals.
	 */
	public List<PendingTask> getPendingTasks() {
		return pendingTasks;
	}

	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public List<WorkItem> getWorkItems() {
		return workItems;
	}

	public EntityManager getEntityManager() {
		return em;
	}

	public Principal getContextUser() {
		return contextUser;
	}

	public void setContextUser(Principal contextUser) {
		this.contextUser = contextUser;
	}

	/**
	 * 流程实例执行后，流转到的下一个处理人。
	 */
	public Principal getNextWorker() {
		return nextWorker;
	}

	public void setNextWorker(Principal worker) {
		this.nextWorker = worker;
	}

	/**
	 * 流程实例发送者。
	 */
	public Principal getPrevWorker() {
		return prevWorker;
	}

	public void setPrevWorker(Principal prevWorker) {
		this.prevWorker = prevWorker;
	}

	public ScriptEngine getScriptEngine() {
		return scriptEngine;
	}

	public WorkflowContext getContext() {
		return wfContext;
	}

	/**
	 * Also binds the context in the script engine as wfContext; each activity receives the field
	 * when it is built.
	 */
	public void setContext(WorkflowContext wfContext) throws Exception {
		this.wfContext = wfContext;
		scriptEngine.set("wfContext", wfContext);
	}

	/**
	 * Copies the current user and workflow context at call time, so setContextUser and setContext
	 * must come first; it binds the result as ctx for scripts.
	 */
	public void initActivityContext() throws Exception {
		activityContext = new ActivityContext();
		activityContext.setEngine(this);
		activityContext.setProcessInstance(processInstance);
		activityContext.setSubmiter(contextUser);
		activityContext.setWorkflowContext(wfContext);

		scriptEngine.set("ctx", activityContext);
	}

	public ActivityContext getActivityContext() {
		return activityContext;
	}

	/**
	 * Appends to the comma-separated list without removing duplicates: assigning "a" and then "b"
	 * gives "a,b".
	 */
	public void setAssignedWorker(String taskAlias, String userSAMAccountName) {
		String workers = assignedWorker.get(taskAlias);

		String newWorkers;

		if (workers != null) {
			newWorkers = workers + "," + userSAMAccountName;
		} else {
			newWorkers = userSAMAccountName;
		}

		assignedWorker.put(taskAlias, newWorkers);
	}

	/**
	 * Null when no worker was assigned to the alias.
	 */
	public String getAssignedWorker(String taskAlias) {
		return assignedWorker.get(taskAlias);
	}
}
