/*
 * Base class for one executable step of a workflow instance. getActivity picks a subclass from the
 * task's definition type and binds the engine; callers then supply the script engine, and
 * optionally the incoming transition, pending task and workflow context, before calling an execute
 * entry point. Each entry point runs prepareExecute, then preExecute (not on the work-item path),
 * the subclass hook, and postExecute only when the hook returns Successed or Finished. Every
 * exception is logged, stored as the fail message and turned into Failed. The result, failure text
 * and local variables stay on the instance for the engine to read afterwards.
 */
package ime.workflow.instance;

import apf.util.BusinessException;

import ime.core.script.ScriptEngine;
import ime.core.workflow.WorkflowContext;
import ime.workflow.WorkflowEngine;
import ime.workflow.definition.entity.AutoTask;
import ime.workflow.definition.entity.EndTask;
import ime.workflow.definition.entity.HumanStartTask;
import ime.workflow.definition.entity.HumanTask;
import ime.workflow.definition.entity.MessageReceiveTask;
import ime.workflow.definition.entity.MessageSendTask;
import ime.workflow.definition.entity.MessageStartTask;
import ime.workflow.definition.entity.ProcessState;
import ime.workflow.definition.entity.RouteTask;
import ime.workflow.definition.entity.StartTask;
import ime.workflow.definition.entity.SubProcessTask;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.TimeStartTask;
import ime.workflow.definition.entity.TimeTask;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.WorkItem;
import ime.workflow.script.ActivityContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 活动实体类。
 */
public abstract class Activity {
	protected static Logger logger = Logger.getLogger(Activity.class.getName());

	/**
	 * The execute methods go on to postExecute only for Successed and Finished; every other value
	 * is returned at once and postExecute is skipped.
	 */
	public enum ActivityResult {
		HumanWork,	//人工操作
		Pending,	//挂起
		Waiting,	//等待
		Successed,	//成功
		Finished,	//结束
		Failed,		//错误结束
		Stoped,		//中途终止
	};
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Names under which values are bound in the script engine; VAR_WORKITEM and VAR_MESSAGE_OBJ
	 * are reset by prepareExecute.
	 */
	public static final String VAR_CONTEXT = "ctx";
	public static final String VAR_WF_CONTEXT = "wfContext";
	public static final String VAR_WF_ENGINE = "wfEngine";
	public static final String VAR_MESSAGE_OBJ = "message";
	public static final String VAR_WORKITEM = "workitem";
	public static final String VAR_WF_UTIL = "util";
	
	private WorkflowEngine workflowEngine;		//工作流引擎
	private Transition fromTransition;			//来自连接线。
	protected Task task;						//工作流任务的描述。
	/**
	 * Starts empty and is returned live by getTransitions; this class never adds to it.
	 */
	private List<Transition> transitions = new ArrayList<Transition>();	//连接至任务的后续连接线（集合）。
	private ScriptEngine scriptEngine;
	private String failMessage;
	/**
	 * Local values that getVariable consults before falling back to the script engine.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();
	private ActivityResult result;
	private PendingTask pendingTask;
	private WorkflowContext wfctx;
	/**
	 * Script name for the task script, built in the constructor; a task named "Approve" with uid 7
	 * gives "Approve.Execute(7)".
	 */
	protected String taskScriptUid;
	
	/**
	 * The task must not be null, since its name and uid are read at once.
	 */
	public Activity(Task task) {
		this.task = task;
		
		//-- 创建唯一脚本编号。
		StringBuilder sb = new StringBuilder();
		sb.append(this.task.getName()).append(".Execute").append("(")
			.append(this.task.getUid()).append(")");
		this.taskScriptUid = sb.toString();
	}
	
	/**
	 * 获取活动实体类的实例。
	 * 
	 * @param engine	工作流引擎
	 * @param task		工作流任务定义
	 * @return			活动实体类实例
	 */
	public static Activity getActivity(WorkflowEngine engine, Task task) {
		// TimeStartTask extends StartTask, so its branch must come before the StartTask test,
		// which would otherwise map it to AutoActivity; a plain StartTask runs as an AutoActivity.
		// Receive, send and message-start tasks all share MessageActivity. An unknown type returns
		// null and binds no engine.
		Activity activity;
		if(task instanceof AutoTask)
			activity = new AutoActivity(task);
		else if(task instanceof HumanTask)
			activity = new HumanActivity(task);
		else if(task instanceof MessageReceiveTask)
			activity = new MessageActivity(task);
		else if(task instanceof MessageSendTask)
			activity = new MessageActivity(task);
		else if(task instanceof TimeTask)
			activity = new TimeActivity(task);
		else if(task instanceof RouteTask)
			activity = new RouteActivity(task);
		else if(task instanceof HumanStartTask)
			activity = new HumanStartActivity(task);
		else if(task instanceof MessageStartTask)
			activity = new MessageActivity(task);
		else if(task instanceof TimeStartTask)
			activity = new TimeActivity(task);
		else if(task instanceof StartTask)
			activity = new AutoActivity(task);
		else if(task instanceof EndTask)
			activity = new EndActivity(task);
		else if(task instanceof SubProcessTask)
			activity = new SubProcessActivity(task);
		else
			return null;
		
		activity.setWorkflowEngine(engine);
		return activity;
	}
	
	/**
	 * 执行前预处理。
	 * 
	 * @throws Exception
	 */
	protected void preExecute() throws Exception {
		//-- 检查任务执行条件
		ProcessState state = task.getStartState();
		// A task without a start state runs in any process state; otherwise the instance's current
		// state id must match, or the activity fails with a business error.
		if(state != null && workflowEngine.getProcessInstance().getProcessState().getId() != state.getId())
			throw new BusinessException("Workflow.StateError", "任务的起始状态与当前工作流实例的状态不匹配。");
		
		//-- 执行任务前事件
		String script = task.getBeforeExecuteEventScript();
		if(script != null) {
			ActivityEvent event = new ActivityEvent();
			event.setScriptEngine(this.scriptEngine);
			event.setScript(script);
			StringBuilder sb = new StringBuilder();
			// Names the script run, e.g. "Approve.PreExecute(7)" for task "Approve" with uid 7.
			sb.append(task.getName()).append(".PreExecute").append("(")
				.append(task.getUid()).append(")");
			event.execute(sb.toString());
		}
	}
	
	/**
	 * 执行后处理。
	 * 
	 * @throws Exception
	 */
	protected void postExecute() throws Exception {
		//-- 执行任务后事件
		String script = task.getAfterExecuteEventScript();
		if(script != null) {
			ActivityEvent event = new ActivityEvent();
			event.setScriptEngine(this.scriptEngine);
			event.setScript(script);
			StringBuilder sb = new StringBuilder();
			sb.append(task.getName()).append(".PostExecute").append("(")
			.append(task.getUid()).append(")");
			event.execute(sb.toString());
		}
		
		//-- 更改流程实例状态。
		ProcessState state = task.getFinishState();
		// The finish state is applied only after the after-execute script succeeds; a null finish
		// state keeps the current process state.
		if(state != null)
			workflowEngine.getProcessInstance().setProcessState(state);
	}

	/**
	 * Clears the work item left over from an earlier activity that shares the script engine, and
	 * the message for every activity reached through a transition, so that only the activity a
	 * message resumes or starts sees it. Then points the activity context at this activity and
	 * task.
	 */
	protected void prepareExecute() throws Exception {
		//-- 任务执行的脚本环境准备。
		//重置脚本引擎环境变量。
		this.scriptEngine.set(VAR_WORKITEM, null);
		if (this.fromTransition != null)
			this.scriptEngine.set(VAR_MESSAGE_OBJ, null);
		// The activity context may be absent, in which case nothing is recorded.
		ActivityContext actctx = this.getWorkflowEngine().getActivityContext();
		if (actctx != null) {
			actctx.setActivity(this);
			actctx.setTask(this.task);
		}
	}
	
	/**
	 * 执行任务（工作）。
	 * 
	 * @return
	 */
	public ActivityResult execute() {
		//-- 准备脚本引擎的环境参数。
		try { prepareExecute();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("任务执行准备出错：" + e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		//-- 执行前预处理。
		try { preExecute();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("执行前事件错误：" + e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		//-- 执行任务。
		try {
			// This local shadows the field; setResult stores it so the field returned at the end
			// holds the same value.
			ActivityResult result = executeTask(task.getTaskScript());
			setResult(result);
			if(result != ActivityResult.Successed
					&& result != ActivityResult.Finished)
				return result;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage(e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		//-- 执行后事件
		try { postExecute();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("执行后事件错误：" + e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		// Only this entry point clears the activity from the context on success; the pending-task
		// and work-item paths leave it pointing at this activity.
		ActivityContext actctx = this.getWorkflowEngine().getActivityContext();
		if (actctx != null)
			actctx.setActivity(null);
		return result;
	}
	
	/**
	 * Same sequence as execute(), except that the subclass hook receives the pending task.
	 */
	public ActivityResult execute(PendingTask pendingTask) {
		//-- 准备脚本引擎的环境参数。
		try { prepareExecute();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("任务执行准备出错：" + e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		//-- 执行前预处理。
		try { preExecute();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("执行前事件错误：" + e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		//-- 执行任务。
		try {
			ActivityResult result = executePendingTask(task.getTaskScript(), pendingTask);
			setResult(result);
			if(result != ActivityResult.Successed
					&& result != ActivityResult.Finished)
				return result;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage(e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		//-- 执行后事件
		try { postExecute();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("执行后事件错误：" + e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		return result;
	}
	
	/**
	 * Skips preExecute, so neither the start-state check nor the before-execute script runs for a
	 * work item.
	 */
	public ActivityResult execute(WorkItem workItem, String subject, String content) {
		//-- 准备脚本引擎的环境参数。
		try { 
			prepareExecute();
			ActivityContext actctx = this.getWorkflowEngine().getActivityContext();
			if (actctx != null)
				actctx.setWorkItem(workItem);
			// Must follow prepareExecute, which sets this variable to null; reversing the order
			// would hide the work item from the script.
			this.scriptEngine.set(VAR_WORKITEM, workItem);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("任务执行准备出错：" + e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		//-- 执行任务。
		try {
			ActivityResult result = executeWorkItem(task.getTaskScript(), workItem, subject, content);
			setResult(result);
			if(result != ActivityResult.Successed
					&& result != ActivityResult.Finished)
				return result;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage(e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		//-- 执行后事件
		try { postExecute();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("执行后事件错误：" + e.getMessage());
			setResult(ActivityResult.Failed);
			return ActivityResult.Failed;
		}
		
		return result;
	}
	
	/**
	 * Subclass hooks for the three entry points; each returns the result that decides whether
	 * postExecute runs.
	 */
	protected abstract ActivityResult executeTask(String script) throws Exception;
	
	protected abstract ActivityResult executePendingTask(String script, PendingTask pendingTask) throws Exception;
	
	protected abstract ActivityResult executeWorkItem(String script, WorkItem workItem, String subject, String content) throws Exception;
	
	/**
	 * Records the finished activity; implemented by each subclass.
	 */
	public abstract void logActivity() throws Exception;
	
	public Task getTask() {
		return task;
	}
	
	public ScriptEngine getScriptEngine() {
		return scriptEngine;
	}

	public void setScriptEngine(ScriptEngine scriptEngine) {
		this.scriptEngine = scriptEngine;
	}
	
	/**
	 * Joins the local variables as key=value pairs separated by commas, in HashMap order; {a=1,
	 * b=x} gives "a=1,b=x" and an empty map gives "".
	 */
	public String getVariableString() {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, Object>> it = variables.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
			if(it.hasNext())
				sb.append(",");
		}
		return sb.toString();
	}
	
	/**
	 * Requires exactly one outgoing transition: none means the workflow ended abnormally, more
	 * than one means the definition is ambiguous; both cases throw.
	 */
	protected Transition findNextSingleTransition() throws Exception {
		Set<Transition> ts = getTask().getSourceTransitions();
		if(ts.size() == 0)
			throw new Exception("工作流非正常结束，无法找到\"" + getTask().getName() + "\"的下一任务。");
		else if(ts.size() > 1)
			throw new Exception("错误的工作流定义，无法确定自动任务\"" + getTask().getName() + "\"的下一任务。");
		return ts.iterator().next();
	}
	
	public Object getVariable(String name) {
		// A key stored locally wins even when its value is null; otherwise the script engine is
		// asked and any error there yields null.
		if(variables.containsKey(name))
			return variables.get(name);
		
		try {
			return scriptEngine.get(name);
		} catch (Exception e) {
			return null;
		}
	}
	
	protected void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	public List<Transition> getTransitions() {
		return transitions;
	}

	public ActivityResult getResult() {
		return result;
	}

	protected void setResult(ActivityResult result) {
		this.result = result;
	}

	public String getFailMessage() {
		return failMessage;
	}

	public void setFailMessage(String failMessage) {
		this.failMessage = failMessage;
	}

	public WorkflowEngine getWorkflowEngine() {
		return workflowEngine;
	}

	/**
	 * Private, so the engine can only be bound through getActivity.
	 */
	private void setWorkflowEngine(WorkflowEngine workflowEngine) {
		this.workflowEngine = workflowEngine;
	}

	public Transition getFromTransition() {
		return fromTransition;
	}

	public void setFromTransition(Transition fromTransition) {
		this.fromTransition = fromTransition;
	}

	public PendingTask getPendingTask() {
		return pendingTask;
	}

	public void setPendingTask(PendingTask pendingTask) {
		this.pendingTask = pendingTask;
	}

	public WorkflowContext getWorkflowContext() {
		return wfctx;
	}

	public void setWorkflowContext(WorkflowContext wfctx) {
		this.wfctx = wfctx;
	}
}
