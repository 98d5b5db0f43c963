/*
 * Runs the workflow activity for time-based tasks. A TimeStartTask only runs its script and then
 * follows the single outgoing transition. A TimeTask does not advance at once: it saves a
 * PendingTask, saves a TimeTrigerItem due after the task's delay, registers a TimeHandler for it
 * with TrigerManager and returns Pending. When the trigger fires, executePendingTask runs the
 * script, picks the outgoing transition and deletes the trigger row. Work items always fail here,
 * and logActivity writes one activity element into the process trace.
 */
package ime.workflow.instance;

import ime.calendar.TimeTriger;
import ime.calendar.TrigerManager;
import ime.core.Environment;
import ime.core.entity.Domain;
import ime.security.entity.Principal;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.TimeStartTask;
import ime.workflow.definition.entity.TimeTask;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.TimeTrigerItem;
import ime.workflow.instance.entity.WorkItem;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * <code>TimeActivity</code>表示一个活动时间任务的活动。
 *
 */
public class TimeActivity extends Activity {

	private static Logger logger = Logger
			.getLogger(TimeActivity.class.getName());

	/**
	 * 实例化一个时间活动。
	 * 
	 * @param task
	 *            输入的任务实例。
	 */
	public TimeActivity(Task task) {
		super(task);
	}

	/**
	 * 提交一个活动的任务。
	 * 
	 * @param script
	 *            输入的脚本。
	 * @return 返回执行活动的结果类型。
	 */
	@Override
	protected ActivityResult executeTask(String script) {
		// Any exception from the script, persistence or the trigger manager is logged and turned
		// into a Failed result whose fail message is the exception message.
		try {
			// 首先执行脚本，执行结果为重置变量值。
			if (getTask() instanceof TimeStartTask) {
				// Start tasks run the script at once and then fall through to the transition
				// lookup below. A task of any other type skips the script but still takes that
				// path.
				getScriptEngine().run(script, taskScriptUid);
			} else if (getTask() instanceof TimeTask) {
				TimeTask timTask = (TimeTask) getTask();
				// 1.设置待办记录
				PendingTask task = new PendingTask();
				task.setProcessInstance(getWorkflowEngine()
						.getProcessInstance());
				task.setTask(timTask);
				task.setData(getVariableString());
				// Keeps the pending record on the activity as well as in the database.
				this.setPendingTask(task);
				// The pending task is persisted first because the trigger item below copies
				// task.getId().
				getWorkflowEngine().getEntityManager().persist(task);
				// 2.持久化一个时间触发项
				TimeTrigerItem trigerItem = new TimeTrigerItem();
				// - 触发方式为绝对时间
				trigerItem.setTrigerMode(1);
				// - 默认为当前时间加上任务的毫秒数
				Calendar cal = Calendar.getInstance();
				// The due time is now plus the task delay. For example, getMilliseconds() of 60000
				// makes the trigger due one minute after this line runs.
				cal.setTimeInMillis(System.currentTimeMillis()
						+ timTask.getMilliseconds());
				trigerItem.setDate(cal.getTime());
				// - 预处理类型为待办任务
				trigerItem.setHandleType(TimeTrigerItem.HandleType.PENDING_TASK);
				// - 任务ID号。
				trigerItem.setPendingTaskId(task.getId());
				// - 设置域
				trigerItem.setDomainId(getWorkflowEngine()
						.getProcessInstance().getDomain().getId());
				// Task and pending-task ids together are the key that executePendingTask later
				// uses to find and delete this row.
				trigerItem.setTaskId(timTask.getId());
				getWorkflowEngine().getEntityManager().persist(trigerItem);
				// 3.添加到时间触发系统中
				ime.calendar.TimeTriger timeTriger = trigerItem
						.getTimeTriger();
				// The handler carries the trigger item, so when the trigger fires it can follow
				// the handle type and pending-task id back to this instance.
				TimeHandler handler = new TimeHandler();
				handler.setTrigerItem(trigerItem);
				timeTriger.setHandler(handler);
				TrigerManager.instance().addTriger(timeTriger, true);
				// Asks the manager to reschedule straight away so it takes the new trigger into
				// account.
				TrigerManager.instance().rescheduleNow();

				// No transition is added, so the process waits here until the trigger signals this
				// pending task.
				return ActivityResult.Pending;
			}
			// 查找唯一向外出口
			Transition transition = findNextSingleTransition();
			// The single outgoing transition is recorded for the engine to follow.
			getTransitions().add(transition);
			return ActivityResult.Successed;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage(e.getMessage());
			return ActivityResult.Failed;
		}
	}

	/**
	 * 执行待办任务的逻辑。
	 * 
	 * @param script
	 *            输入的脚本。
	 * @param task
	 *            输入的待办任务。
	 * @return 返回待办任务的执行结果。
	 */
	@Override
	protected ActivityResult executePendingTask(String script,
			PendingTask task) throws Exception {
		// Runs when TimeHandler signals the pending task, which is after the delay set in
		// executeTask.
		getScriptEngine().run(script, taskScriptUid);
		// 寻找向外出口
		Transition transition = findNextSingleTransition();
		getTransitions().add(transition);
		// 从待办任务中删除相应的时间项
		EntityManager em = getWorkflowEngine().getEntityManager();
		// The query matches on both the definition task id and the pending task id, so only the
		// row created for this wait is selected.
		String ejbql = "from TimeTrigerItem t "
				+ "where t.taskId = :taskId and t.pendingTaskId = :pendingTaskId";
		javax.persistence.Query query = em.createQuery(ejbql);
		query.setParameter("taskId", getTask().getId());
		query.setParameter("pendingTaskId", task.getId());
		List list = query.getResultList();
		// Only the first match is removed. When there is none, the result is still Successed.
		if (list.size() > 0) {
			TimeTrigerItem triger = (TimeTrigerItem) list.get(0);
			em.remove(triger);
		}
		return ActivityResult.Successed;
	}

	/**
	 * 一个时间任务无法执行工作项。
	 * 
	 */
	@Override
	protected ActivityResult executeWorkItem(String script, WorkItem item,
			String note, String targetUserId) throws Exception {
		// Time activities have no human step, so a work item is always rejected with a Failed
		// result.
		setFailMessage("任务类型不匹配，时间任务活动无法执行人工任务。");
		return Activity.ActivityResult.Failed;
	}

	/**
	 * 记录活动状态
	 * 
	 * @throws Exception
	 */
	@Override
	public void logActivity() throws Exception {
		// Writes task id, name, current time and result as attributes of a new activity element on
		// the trace.
		Element activityElement = getWorkflowEngine()
				.getProcessInstanceTrace().addElement("activity")
				.addAttribute("task", new Long(getTask().getId()).toString())
				.addAttribute("taskName", getTask().getName())
				.addAttribute("time", dateFormat.format(new Date()))
				.addAttribute("result", getResult().toString());

		// 用户
		Principal user = getWorkflowEngine().getContextUser();
		// With no context user, contextUser is set to "system" and no contextUserName is written.
		if (user != null) {
			// The user's domain is looked up again by id to get its name, giving a value shaped
			// like loginId@domainName.
			Domain domain = Environment.instance().getDomain(
					user.getDomain().getId());
			StringBuilder contextUser = new StringBuilder();
			contextUser.append(user.getLoginId());
			contextUser.append("@");
			contextUser.append(domain.getName());
			activityElement
					.addAttribute("contextUser", contextUser.toString());
			activityElement.addAttribute("contextUserName", user.getName());
		} else {
			activityElement.addAttribute("contextUser", "system");
		}
		// 变量信息
		Element variablesElement = activityElement.addElement("variables");
		// Stores the current variables as the element text.
		variablesElement.setText(getVariableString());
		// 错误信息
		if (getResult() == ActivityResult.Failed) {
			// Only failed runs get a failed child holding the fail message.
			activityElement.addElement("failed").setText(getFailMessage());
		}
	}

}
