/*
 * Maps one work item to a row of WKFL_WorkItem through JPA property access, since the mapping
 * annotations sit on the getters, and adds a Hibernate index on worker and creation time. It also
 * sets dynamic updates, so an UPDATE writes only the changed columns. Links to the task, worker,
 * previous worker, process instance and optional pending task are many-to-one associations that
 * Flex remoting excludes. The client instead receives their ids through transient getters. The
 * state column holds one of the nested State codes, and setting a previous worker also copies that
 * principal's name into its own column.
 */
package ime.workflow.instance.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.security.entity.Principal;
import ime.workflow.definition.entity.Task;

import java.util.Date;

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
import javax.persistence.Transient;

import org.hibernate.annotations.Index;

/**
 * A single unit of work assigned to a worker within a process instance.
 */
@Entity
@Table(name="WKFL_WorkItem")
@org.hibernate.annotations.Table(
		appliesTo="WKFL_WorkItem",
        indexes ={
            @Index(name="LISTIDX",columnNames={"Worker_ID","CreateTime_DT"})
        }
)
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name="id_sequence",sequenceName="SEQ_WKFL_WORKITEM_ID")
@FlexClass(classType=FlexClass.FlexClassType.RemoteObject)
public class WorkItem implements IAnnotatedProxy
{
	// Filled from the SEQ_WKFL_WORKITEM_ID sequence through the id_sequence generator declared on
	// the class and named on getId.
	private long id;
	private String name;
	private String processName;
	private String action;
	private ProcessInstance processInstance;
	private Principal worker;
	private Principal prevWorker;
    private String prevWorkerName;
	private Task task;
	private Date createTime;
	private Date finishTime;
	// One of the State codes; as a primitive it starts at 0, which is State.FINISHED, until
	// setState is called.
	private int state;
	private String stateInfo;
	private String submitNote;
	
	private String entityUID;
	// Primitive, so it reads 0 until set, even though its column allows null.
	private long entityId;
	
	private PendingTask pendingTask;
	
	@Id
    @GeneratedValue(strategy=GenerationType.AUTO,generator="id_sequence")
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	@Column(name="Name_TX",length=100,nullable=false)
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Column(name="ProcessName_TX",length=150,nullable=false)
	public String getProcessName()
	{
		return processName;
	}
	public void setProcessName(String processName)
	{
		this.processName = processName;
	}
	
	@Column(name="Action_TX",length=1024,nullable=false)
	public String getAction()
	{
		return action;
	}
	public void setAction(String action)
	{
		this.action = action;
	}

	@Column(name="CreateTime_DT",nullable=false)
	public Date getCreateTime()
	{
		return createTime;
	}
	
	public void setCreateTime(Date createTime)
	{
		this.createTime = createTime;
	}
	
	@Column(name="FinishTime_DT",nullable=true)
	public Date getFinishTime()
	{
		return finishTime;
	}
	
	public void setFinishTime(Date finishTime)
	{
		this.finishTime = finishTime;
	}
	
	
	@Column(name="State_NR",nullable=false)
	public int getState()
	{
		return state;
	}
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	@Column(name="StateInfo_TX",nullable=true,length=255)
	public String getStateInfo()
	{
		return stateInfo;
	}
	
	public void setStateInfo(String stateInfo)
	{
		this.stateInfo = stateInfo;
	}
	
	// Default many-to-one fetching is eager, so the task loads with the work item, unlike the lazy
	// worker, previous worker, instance and pending task links.
	@ManyToOne
	@JoinColumn(name="Task_ID",referencedColumnName="id",nullable=false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Task getTask()
	{
		return task;
	}
	
	public void setTask(Task task)
	{
		this.task = task;
	}
	
	// Worker_ID together with CreateTime_DT forms the LISTIDX index, which suits listing a
	// worker's items by creation time.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Worker_ID",referencedColumnName="id",nullable=false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Principal getWorker()
	{
		return worker;
	}
	
	public void setWorker(Principal worker)
	{
		this.worker = worker;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="PrevWorker_ID",referencedColumnName="id",nullable=true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Principal getPrevWorker()
	{
		return prevWorker;
	}
	
	// Also keeps the previous worker's name so it survives without loading the principal
	public void setPrevWorker(Principal prevWorker)
	{
		this.prevWorker = prevWorker;
		// A null argument clears the association but leaves prevWorkerName as it was, so the old
		// name stays stored.
		if(prevWorker!=null)
			this.setPrevWorkerName(prevWorker.getName());
	}
	 
    // Filled by setPrevWorker, so the name can be read without loading the lazy PrevWorker_ID
    // principal.
    @Column(name="PrevWorkerName_TX",nullable=true,length=100)
    public String getPrevWorkerName()
    {
        return prevWorkerName;
    }
    public void setPrevWorkerName(String prevWorkerName)
    {
        this.prevWorkerName = prevWorkerName;
    }
	
	@Column(name="SubmitNote_TX",length=1024,nullable=true)
	public String getSubmitNote()
	{
		return submitNote;
	}
	
	public void setSubmitNote(String submitNote)
	{
		this.submitNote = submitNote;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Instance_ID",referencedColumnName="id",nullable=false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessInstance getProcessInstance()
	{
		return processInstance;
	}
	public void setProcessInstance(ProcessInstance processInstance)
	{
		this.processInstance = processInstance;
	}
	
	@Column(name="EntityUID_TX",nullable=true,length=60)
	public String getEntityUID()
	{
		return entityUID;
	}
	
	public void setEntityUID(String entityUID)
	{
		this.entityUID = entityUID;
	}
	
	@Column(name="EntityID_NR",nullable=true)
	public long getEntityId()
	{
		return entityId;
	}
	
	public void setEntityId(long entityId)
	{
		this.entityId = entityId;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="PendingTask_ID",referencedColumnName="id",nullable=true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public PendingTask getPendingTask()
	{
		return pendingTask;
	}
	public void setPendingTask(PendingTask pendingTask)
	{
		this.pendingTask = pendingTask;
	}
	
	@Transient
	@FlexField(fieldType = FlexField.FlexFieldType.Transient)
	public long getTaskId()
	{
		// Requires task to be set; a null task raises NullPointerException here.
		return task.getId();
	}
	
	@Transient
	@FlexField(fieldType = FlexField.FlexFieldType.Transient)
	public long getProcessInstanceId()
	{
		// Same precondition as getTaskId: processInstance must be set or this throws
		// NullPointerException.
		return processInstance.getId();
	}
	
	@Transient
	@FlexField(fieldType = FlexField.FlexFieldType.Transient)
	public long getPendingTaskId()
	{
		// Returns 0 to mean no pending task, because the client gets only this id and not the
		// excluded association.
		if(pendingTask!=null)
			return pendingTask.getId();
		else return 0;
	}
	
	@Transient
	@FlexField(fieldType = FlexField.FlexFieldType.Transient)
	public long getPrevWorkerId(){
	    // Returns 0 when there is no previous worker, matching getPendingTaskId's convention for
	    // an absent link.
	    if(prevWorker!=null)
	        return prevWorker.getId();
	    else
	        return 0;
	}
	
	// Integer codes stored in State_NR; nothing here restricts setState to these values.
	public static final class State
	{
		public static final int FINISHED = 0;
		public static final int ERROR = 1;
		public static final int CANCELED = 2;
		public static final int DELIVERED = 3;
		public static final int PROCESSING = 4;
		public static final int SUSPENDED = 5;
	}
	
}
