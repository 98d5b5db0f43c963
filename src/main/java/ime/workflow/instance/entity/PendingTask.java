package ime.workflow.instance.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.workflow.definition.entity.Task;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A task of a process instance that waits for a timer, a message, an acceptance or a sub-process.
 */
@Entity
@Table(name = "WKFL_PendingTask")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_PENDINGTASK_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class PendingTask implements IAnnotatedProxy
{
	private long id;

	private ProcessInstance processInstance;

	private Task task;

	/**
	 * "k=v,..." variables, or the JSON data of a sub-process task.
	 */
	private String data;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * Not nullable, so a pending task always belongs to exactly one instance. FormsTest checks
	 * that deleting the instance leaves no pending task behind.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Instance_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessInstance getProcessInstance()
	{
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance)
	{
		this.processInstance = processInstance;
	}

	// Eagerly fetched like WorkItem.task, so the activity is chosen from the real task class.
	@ManyToOne
	@JoinColumn(name = "Task_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Task getTask()
	{
		return task;
	}

	public void setTask(Task task)
	{
		this.task = task;
	}

	/**
	 * The "k=v" variables or the sub-process JSON must fit in 1024 characters.
	 */
	@Column(name = "Data_TX", nullable = true, length = 1024)
	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}
}
