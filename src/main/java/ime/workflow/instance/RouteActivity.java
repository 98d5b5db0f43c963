/*
 * Runs the routing steps of a workflow: splits and joins that do no work of their own but choose
 * which outgoing transitions the engine follows. executeTask picks a branch by the task's
 * subclass. It runs the task script through the script engine and adds the chosen transitions to
 * getTransitions(). Joins keep their progress in workflow variables named by getVariableName, so
 * each arriving branch sees what earlier ones recorded. An AND join can also be resumed from a
 * pending task, work items are refused, and logActivity appends the outcome to the instance trace.
 */
package ime.workflow.instance;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.security.entity.Principal;
import ime.workflow.definition.entity.ANDJoin;
import ime.workflow.definition.entity.ANDSplit;
import ime.workflow.definition.entity.ORJoin;
import ime.workflow.definition.entity.ORSplit;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.WorkItem;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RouteActivity extends Activity {
	private static Logger logger = Logger.getLogger(RouteActivity.class.getName());
	
	/**
	 * Selectors for getVariableName: the AND join's list of arrived transitions, the script
	 * variable holding the incoming transition name, and the OR join's passed flag.
	 */
	private final static int JOINED_ROUTE = 1;
	private final static int ROUTE_FROM = 2;
	private final static int ORJOIN_PASSED = 3;
	
	public RouteActivity(Task task) {
		super(task);
	}

	/*
	 * 执行路由任务。
	 * ORSplit任务执行的是task脚本，脚本返回的是流程分枝的名称，以此判断流程的后续流转条件。
	 */
	@Override
	protected ActivityResult executeTask(String taskScript) {
		try {
			Task task = this.getTask();
			Transition transition = this.getFromTransition();
			
			if(task instanceof ANDJoin) {
				return this.doANDJoin(task, taskScript);
			} else if(task instanceof ANDSplit) {
				// The script may return an array of branch names; any other result, null included,
				// leaves names null so every source transition is followed. Non-null elements
				// become strings, and null elements stay null and match nothing.
				Object ret = this.getScriptEngine().run(taskScript, this.taskScriptUid, true);
				Object[] names = null;
				if(ret instanceof Object[]) {
					Object[] array = (Object[]) ret;
					names = new String[array.length];
					for(int i = 0; i < array.length; i++) {
						if(array[i] != null)
							names[i] = array[i].toString();
					}
				}
				// For example, with source transitions "a", "b" and "c" and a script returning
				// ["a","c"], only a and c are added; a plain string result adds all three.
				for(Transition t : task.getSourceTransitions()) {
					if(names == null) {
						this.getTransitions().add(t);
					} else {
						for(int i = 0; i < names.length; i++) {
							if(t.getName().equals(names[i])) 
								this.getTransitions().add(t);
						}
					}
				}
			
				return ActivityResult.Successed;
			} else if(task instanceof ORJoin) {
				// The flag is keyed by the join's task id, so once one arriving branch has passed
				// this join, later branches stop here instead of firing its successor again.
				String noActivate = this.getVariableName(ORJOIN_PASSED);
				Object var = this.getWorkflowEngine().getVariable(noActivate);
				if("true".equals(var)) {	//已经激活过
					return ActivityResult.Stoped;
				}
				
				String routeVar = this.getVariableName(ROUTE_FROM);
				// The script learns which transition arrived through $routeFrom and answers with a
				// Boolean whether the join fires now.
				this.getScriptEngine().set(routeVar, transition.getName());

				Object ret = this.getScriptEngine().run(taskScript, this.taskScriptUid, true);
				if(ret != null && ret instanceof Boolean) {
					boolean r = (Boolean) ret;
					if(r) {
						this.getWorkflowEngine().setVariable(noActivate, "true");

						Transition t = this.findNextSingleTransition();
						this.getTransitions().add(t);

						return ActivityResult.Successed;
					} else {
						return ActivityResult.Stoped;
					}
				} else {
					this.setFailMessage("ORJoin任务的任务脚本返回数据不是Boolean类型，无法判别流程路径。");

					return ActivityResult.Failed;
				}
			} else if(task instanceof ORSplit) {
				Object o = this.getScriptEngine().run(taskScript, this.taskScriptUid, true);
				if(o != null && o instanceof String) {
					for(Transition t : task.getSourceTransitions()) {
						// The first source transition whose name equals the returned string is
						// taken; a name matching none fails the task with that name in the
						// message.
						if(o.equals(t.getName())) {
							this.getTransitions().add(t);
							return ActivityResult.Successed;
						}
					}
					
					this.setFailMessage("无法找到任务\"" + task.getName() + "\"的分枝路径\"。" + o + "\"。");
					return ActivityResult.Failed;
				} else {
					this.setFailMessage("ORSplit任务的任务脚本返回数据不是流程分枝名称，无法判别流程路径。");
					return ActivityResult.Failed;
				}
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);

			setFailMessage(e.getMessage());
			return ActivityResult.Failed;
		}
		// Reached for a task of none of the four route types: it succeeds without adding any
		// transition.
		return ActivityResult.Successed;
	}
	
	/**
	 * Join variable names carry the task id, so two joins in one process keep separate state; an
	 * unknown type yields an empty name.
	 */
	private String getVariableName(int type) {
		switch(type) {
		case JOINED_ROUTE:
			return "_JR" + this.getTask().getId();
		case ROUTE_FROM:
			return "$routeFrom";
		case ORJOIN_PASSED:
			return "_OP" + this.getTask().getId();
		}
		
		return "";
	}

	@Override
	protected ActivityResult executePendingTask(String taskScript, PendingTask pendingTask)
			throws Exception {
		Task task = this.getTask();

		if(task instanceof ANDJoin) {						//执行ANDJoin
			return this.doANDJoin(task, taskScript);
		} else {
			this.setFailMessage("任务类型不符，无法执行本此任务。");
			return ActivityResult.Failed;
		}
	}
	
	@Override
	protected ActivityResult executeWorkItem(String taskScript, WorkItem workItem, String item, String script) throws Exception {
		this.setFailMessage("任务类型不匹配，无法执行人工任务。");
		return ActivityResult.Failed;
	}
	
	/**
	 * Records the arriving transition, then checks whether every target transition of the join has
	 * arrived. Example: arrivals 7 then 9 build "7" then "7,9"; if the target transitions are 7
	 * and 9, the second call activates. Ids are map keys, so a transition arriving twice counts
	 * once.
	 */
	private ActivityResult doANDJoin(Task task, String taskScript) throws Exception {
		Transition transition = this.getFromTransition();

		String joinedRouteName = this.getVariableName(JOINED_ROUTE);
		String vars = (String) this.getWorkflowEngine().getVariable(joinedRouteName);
		String varString;

		if(vars == null || vars.length() == 0) {
			varString = new Long(transition.getId()).toString();
		} else {
			varString = vars + "," + transition.getId();
		}
		
		// Stored before the check so the arrival is remembered even when the result is Waiting.
		this.getWorkflowEngine().setVariable(joinedRouteName, varString);
		
		int activate = 0;

		String[] s = varString.split(",");
		Map<Long, String> map = new HashMap<Long, String>();
		for(int i = 0; i < s.length; i++) {
			map.put(Long.parseLong(s[i]), s[i]);
		}
		
		activate = 1;
		for(Transition t : task.getTargetTransitions()) {
			if(!map.containsKey(t.getId())) {
				activate = 0;
				break;
			}
		}

		if(activate == 1) {	//激活路由任务
			// A blank script fires the join as soon as all branches are in. Otherwise a Boolean
			// false, or any value whose text is "false", keeps it waiting with the arrivals kept,
			// so the next arrival runs the script again.
			if(taskScript != null && taskScript.trim().length() > 0) {
				Object ret = this.getScriptEngine().run(taskScript, this.taskScriptUid, true);
				if(ret != null) {
					if(ret instanceof Boolean) {
						if(ret.equals(Boolean.FALSE))
							return ActivityResult.Waiting;
					} else if(ret.toString().equals("false")) 
						return ActivityResult.Waiting;
				}
			}
			
			// The join passes, so the arrivals start anew for the next time the flow reaches it.
			// The engine does not write an empty value back, so the instance is cleared as well.
			this.getWorkflowEngine().setVariable(joinedRouteName, "");
			this.getWorkflowEngine().getProcessInstance().setVariable(joinedRouteName, "");
			transition = this.findNextSingleTransition();
			this.getTransitions().add(transition);
			
			return ActivityResult.Successed;
		} else {
			return ActivityResult.Waiting;
		}
	}

	/**
	 * Adds one activity element per execution with the task, time and result. It records the
	 * acting user as login@domain, or "system" when none is set, then the variable string, and the
	 * fail message only on failure.
	 */
	@Override
	public void logActivity() throws Exception {
		org.dom4j.Element time = this.getWorkflowEngine()
				.getProcessInstanceTrace().addElement("activity");
		time.addAttribute("task", new Long(this.getTask().getId()).toString());
		time.addAttribute("taskName", this.getTask().getName());
		time.addAttribute("time", dateFormat.format(new Date()));
		time.addAttribute("result", this.getResult().toString());
		
		Principal user = getWorkflowEngine().getContextUser();
		if(user != null) {
			Domain domain = Environment.instance().getDomain(user.getDomain().getId());
			StringBuilder sb = new StringBuilder();
			sb.append(user.getLoginId()).append("@").append(domain.getName());
			
			time.addAttribute("contextUser", sb.toString());
			time.addAttribute("contextUserName", user.getName());
		} else {
			time.addAttribute("contextUser", "system");
		}
		
		org.dom4j.Element vars = time.addElement("variables");
		vars.setText(this.getVariableString());
		
		if(this.getResult() == ActivityResult.Failed) {
			org.dom4j.Element failed = time.addElement("failed");
			failed.setText(this.getFailMessage());
		}
	}

}
