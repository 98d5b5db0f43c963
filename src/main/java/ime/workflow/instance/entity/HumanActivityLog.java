/*
 * Maps one record of a human activity step to the WKFL_HumanActivityLog table: the task name, the
 * executor and submit target as Principal links alongside their names as plain text, the submit
 * mode and note, the execution time and the owning process instance. Ids come from the
 * SEQ_WKFL_HUMANACTIVITYLOG_ID sequence. Mapping annotations sit on the getters, so persistence
 * reads and writes through the accessors. The Hibernate dynamicUpdate setting limits updates to
 * the changed columns. The three entity links are marked Excluded for remote-object transfer, so
 * remote clients see only the text fields, time and id.
 */
package ime.workflow.instance.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.security.entity.Principal;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * <code>HumanActivityLog</code>表示人工活动记录实例。
 *
 */
//@formatter:off
@Entity
@Table(name="WKFL_HumanActivityLog")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_HUMANACTIVITYLOG_ID")
@FlexClass(classType=FlexClass.FlexClassType.RemoteObject)
//@formatter:on
public class HumanActivityLog implements IAnnotatedProxy {

	/**
	 * 记录ID号。
	 */
	private long id;
	/**
	 * 执行人实例。
	 */
	private Principal executor;
	/**
	 * 执行人名字。
	 */
	private String executorName;
	/**
	 * 提交模式。
	 */
	private String submiteMode;
	/**
	 * 提交目标。
	 */
	private Principal submitTarget;
	/**
	 * 提交目标名称。
	 */
	private String submitTargetName;
	/**
	 * 提交备注。
	 */
	private String submitNote;
	/**
	 * 任务名。
	 */
	private String taskName;
	/**
	 * 记录执行时间。
	 */
	private Date executeTime;
	/**
	 * 流程实例。
	 */
	private ProcessInstance processInstance;

	/**
	 * 获得ID号。
	 * 
	 * @return 返回ID号。
	 */
	// @formatter:off
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	// @formatter:on
	public long getId() {
		// The id is assigned from the id_sequence generator when the row is persisted. Setting it
		// by hand is only needed for detached copies.
		return id;
	}

	/**
	 * 设置ID号。
	 * 
	 * @param id
	 *            输入的ID号。
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * 获得提交模式。
	 * 
	 * @return 返回提交模式。
	 */
	// @formatter:off
	@Column(name = "SubmitMode_TX", length = 30, nullable = true)
	// @formatter:on
	public String getSubmiteMode() {
		// The mode is kept as free text of at most 30 characters.
		return submiteMode;
	}

	/**
	 * 设置提交模式。
	 * 
	 * @param submiteMode
	 *            输入的提交模式。
	 */
	public void setSubmiteMode(String submiteMode) {
		this.submiteMode = submiteMode;
	}

	/**
	 * 获得提交备注。
	 * 
	 * @return 返回提交备注。
	 */
	@Column(name = "SubmitNote_TX", length = 1024, nullable = true)
	public String getSubmitNote() {
		// The note may be null and holds at most 1024 characters.
		return submitNote;
	}

	/**
	 * 设置提交备注。
	 * 
	 * @param submitNote
	 *            输入的提交备注。
	 */
	public void setSubmitNote(String submitNote) {
		this.submitNote = submitNote;
	}

	/**
	 * 获得提交目标。
	 * 
	 * @return 返回提交目标。
	 */
	@ManyToOne
	@JoinColumn(name = "SubmitTarget_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Principal getSubmitTarget() {
		// The target is a nullable foreign key in SubmitTarget_ID and is left out of remote
		// transfer, so clients read submitTargetName instead.
		return submitTarget;
	}

	/**
	 * 设置提交目标。
	 * 
	 * @param submitTarget
	 *            输入的提交目标。
	 */
	public void setSubmitTarget(Principal submitTarget) {
		this.submitTarget = submitTarget;
	}

	/**
	 * 获得提交目标名。
	 * 
	 * @return 返回提交目标名称。
	 */
	@Column(name = "SubmitTargetName_TX", length = 30, nullable = true)
	public String getSubmitTargetName() {
		return submitTargetName;
	}

	/**
	 * 设置提交目标名称。
	 * 
	 * @param submitTargetName
	 *            输入的提交目标名称。
	 */
	public void setSubmitTargetName(String submitTargetName) {
		this.submitTargetName = submitTargetName;
	}

	/**
	 * 获得执行人。
	 * 
	 * @return 返回执行人。
	 */
	@ManyToOne
	@JoinColumn(name = "Executor_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Principal getExecutor() {
		// The executor is a nullable foreign key in Executor_ID, and executorName carries the
		// readable copy.
		return executor;
	}

	/**
	 * 设置执行人实例。
	 * 
	 * @param executor
	 *            输入的执行人实例。
	 */
	public void setExecutor(Principal executor) {
		this.executor = executor;
	}

	/**
	 * 获得执行人姓名。
	 * 
	 * @return 返回执行人姓名。
	 */
	@Column(name = "ExecutorName_TX", length = 30, nullable = true)
	public String getExecutorName() {
		// The name is stored separately from the executor link and is limited to 30 characters.
		return executorName;
	}

	/**
	 * 设置执行人姓名。
	 * 
	 * @param executorName
	 *            输入的执行人姓名。
	 */
	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}

	/**
	 * 获得执行时间。
	 * 
	 * @return 返回执行时间。
	 */
	@Column(name = "ExecutorTime_TM")
	public Date getExecuteTime() {
		// The column is named ExecutorTime_TM, not after the property.
		return executeTime;
	}

	/**
	 * 设置执行时间。
	 * 
	 * @param executeTime
	 *            输入的执行时间。
	 */
	public void setExecuteTime(Date executeTime) {
		this.executeTime = executeTime;
	}

	/**
	 * 获得任务名。
	 * 
	 * @return 返回任务名。
	 */
	@Column(name = "TaskName_TX", length = 100)
	public String getTaskName() {
		// The task name is copied as text of up to 100 characters rather than linked to a task
		// entity.
		return taskName;
	}

	/**
	 * 设置任务名。
	 * 
	 * @param taskName
	 *            输入的任务名。
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * 获得流程实例。
	 * 
	 * @return 返回流程实例。
	 */
	@ManyToOne
	@JoinColumn(name = "ProcessInstance_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public ProcessInstance getProcessInstance() {
		// The owning instance is a nullable foreign key in ProcessInstance_ID and is also left out
		// of remote transfer.
		return processInstance;
	}

	/**
	 * 设置流程实例。
	 * 
	 * @param processInstance
	 *            输入的流程实例。
	 */
	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

}
