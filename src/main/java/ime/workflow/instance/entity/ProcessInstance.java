/*
 * Maps one workflow instance to the WKFL_ProcessInst table. It links the instance to its
 * definition, start task, domain, activator, optional parent instance and entry pending task, and
 * it owns its work items, pending tasks and trace. Mapping annotations sit on the getters. Every
 * association getter is excluded from Flex serialization, so remote clients see the scalar columns
 * plus the derived parent id. Named string variables live in one text column as key=value pairs
 * joined by VAR_SEPARATE. variableMap is an in-memory copy that getVariable and setVariable fill
 * from that text while it is empty, and each write serializes the whole map back into the column.
 */
package ime.workflow.instance.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.core.entity.Domain;
import ime.security.entity.Principal;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.ProcessState;
import ime.workflow.definition.entity.Task;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * dynamicUpdate makes Hibernate write only the changed columns on update, so setting a variable
 * rewrites Variables_TX without touching the other columns.
 */
@Entity
@Table(name = "WKFL_ProcessInst")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_PROCESSINST_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class ProcessInstance implements IAnnotatedProxy
{
	/**
	 * Sits only between entries. String.split treats it as a regular expression, but neither
	 * character is special there, so it matches literally. A key or value that contains this text
	 * comes back as separate entries on reload.
	 */
	public final static String VAR_SEPARATE = "~%";

	/**
	 * Persist Fields Block
	 */
	private long id;

	private String name;

	private ProcessDefinition processDefinition;

	private int activateMode;

	private Principal activator;

	private Domain domain;

	private Task startTask; // first task

	private ProcessState processState;

	/**
	 * A plain int column kept apart from the processState association. Nothing in this class keeps
	 * the two in agreement, so callers set each one themselves.
	 */
	private int currentState;

	private String stateInfo;

	private Set<WorkItem> workItems;

	private Set<PendingTask> pendingTasks;

	private ProcessTrace trace;

	private ProcessInstance parentProcessInstance;

	private PendingTask enterTask;

	/**
	 * Serialized form of variableMap, limited to 1024 characters by the column. setVariable and
	 * setVariableMap write it and variableSync parses it.
	 */
	private String variables;

	private Date createTime;

	private Date updateTime;

	/**
	 * Local Fields Block
	 */
	private Map<String, String> variableMap = new HashMap<String, String>();

	/**
	 * Identity ID Methods Block
	 * 
	 */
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
	 * name Methods Block
	 * 
	 */
	@Column(name = "Name_TX", nullable = false, length = 150)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * activateMode Methods Block
	 * 
	 */
	@Column(name = "ActivateMode_NR", nullable = false)
	public int getActivateMode()
	{
		return activateMode;
	}

	public void setActivateMode(int activateMode)
	{
		this.activateMode = activateMode;
	}

	/**
	 * activator Methods Block
	 * 
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Activator_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Principal getActivator()
	{
		return activator;
	}

	public void setActivator(Principal activator)
	{
		this.activator = activator;
	}

	/**
	 * createTime Methods Block
	 * 
	 */
	@Column(name = "CreateTime_DT", nullable = false)
	public Date getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(Date createTime)
	{
		this.createTime = createTime;
	}

	/**
	 * processState Methods Block
	 * 
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "State_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessState getProcessState()
	{
		return processState;
	}

	public void setProcessState(ProcessState processState)
	{
		this.processState = processState;
	}

	/**
	 * currentState Methods Block
	 * 
	 */
	@Column(name = "CurrentState_NR", nullable = false)
	public int getCurrentState()
	{
		return currentState;
	}

	public void setCurrentState(int currentState)
	{
		this.currentState = currentState;
	}

	/**
	 * processDefinition Methods Block
	 * 
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Definition_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessDefinition getProcessDefinition()
	{
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition)
	{
		this.processDefinition = processDefinition;
	}

	/**
	 * startTask Methods Block
	 * 
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "StartTask_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Task getStartTask()
	{
		return startTask;
	}

	public void setStartTask(Task startTask)
	{
		this.startTask = startTask;
	}

	/**
	 * updateTime Methods Block
	 * 
	 */
	@Column(name = "UpdateTime_DT", nullable = true)
	public Date getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime(Date updateTime)
	{
		this.updateTime = updateTime;
	}

	/**
	 * variables Methods Block
	 * 
	 */
	@Column(name = "Variables_TX", nullable = true, length = 1024)
	public String getVariables()
	{
		return variables;
	}

	public void setVariables(String variables)
	{
		this.variables = variables;
	}

	/**
	 * workItems Methods Block
	 * 
	 */
	@OneToMany(targetEntity = WorkItem.class, mappedBy = "processInstance", cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Set<WorkItem> getWorkItems()
	{
		return workItems;
	}

	/**
	 * Because of mappedBy, the WorkItem side holds the foreign key. A WorkItem links here only
	 * once its own processInstance is set, and adding it to this set alone writes no link. Cascade
	 * ALL saves and deletes the items together with this instance.
	 */
	public void setWorkItems(Set<WorkItem> workItems)
	{
		this.workItems = workItems;
	}

	/**
	 * pendingTasks Methods Block
	 * 
	 */
	@OneToMany(targetEntity = PendingTask.class, mappedBy = "processInstance", cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Set<PendingTask> getPendingTasks()
	{
		return pendingTasks;
	}

	/**
	 * Same ownership rule as workItems: the PendingTask must reference this instance for the link
	 * to be stored, and cascade ALL carries saves and deletes to it.
	 */
	public void setPendingTasks(Set<PendingTask> pendingTasks)
	{
		this.pendingTasks = pendingTasks;
	}

	/**
	 * domain Methods Block
	 * 
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Domain getDomain()
	{
		return domain;
	}

	public void setDomain(Domain domain)
	{
		this.domain = domain;
	}

	/**
	 * trace Methods Block
	 * 
	 */
	@OneToOne(cascade = { CascadeType.ALL })
	@JoinColumn(name = "trace_fk")
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessTrace getTrace()
	{
		return trace;
	}

	/**
	 * The trace_fk column on this table holds the link, and cascade ALL saves the ProcessTrace
	 * with this instance. ProcessTrace.owner is the inverse side (mappedBy trace), so setting only
	 * that side stores nothing.
	 */
	public void setTrace(ProcessTrace trace)
	{
		this.trace = trace;
	}

	/**
	 * stateInfo Methods Block
	 * 
	 */
	@Column(name = "StateInfo_TX", nullable = true, length = 255)
	public String getStateInfo()
	{
		return stateInfo;
	}

	public void setStateInfo(String stateInfo)
	{
		this.stateInfo = stateInfo;
	}

	/**
	 * Nullable self-reference to another ProcessInstance, which getParentProcessId reads to derive
	 * the parent's id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ParentProcesss_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessInstance getParentProcessInstance()
	{
		return parentProcessInstance;
	}

	public void setParentProcessInstance(ProcessInstance parentProcessInstance)
	{
		this.parentProcessInstance = parentProcessInstance;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "EnterTask_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public PendingTask getEnterTask()
	{
		return enterTask;
	}

	public void setEnterTask(PendingTask enterTask)
	{
		this.enterTask = enterTask;
	}

	/**
	 * Derived, not stored. It is marked transient for Flex so clients receive the parent's id even
	 * though the association itself is excluded. It returns -1 when there is no parent.
	 */
	@Transient
	@FlexField(fieldType = FlexField.FlexFieldType.Transient)
	public long getParentProcessId()
	{
		ProcessInstance parentInstance = getParentProcessInstance();
		if (parentInstance == null)
		{
			return -1;
		}
		else
		{
			return parentInstance.getId();
		}
	}

	/**
	 * The cache is reloaded from the text only while it is empty. If the map already holds
	 * entries, a later setVariables call is not seen here. With a null or empty column every call
	 * reparses, and unknown keys give null.
	 */
	public String getVariable(String key)
	{
		if (this.variableMap.size() == 0)
		{
			variableSync();
		}
		return this.variableMap.get(key);
	}

	public void setVariable(String key, String value)
	{
		if (this.variableMap.size() == 0)
		{
			variableSync();
		}
		// The whole map is rewritten after the put, not appended. Example: with the cache {a=1},
		// setVariable("b","2") yields "a=1~%b=2" or "b=2~%a=1", because HashMap order is
		// unspecified. A null value is written as "b=null", which reloads as the string "null".
		this.variableMap.put(key, value);

		{
			StringBuilder sd = new StringBuilder();
			for (Iterator<Map.Entry<String, String>> it = this.variableMap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, String> entry = it.next();
				sd.append(entry.getKey()).append("=").append(entry.getValue());
				// Because the separator goes only between entries, an empty map serializes to ""
				// rather than null.
				if (it.hasNext())
				{
					sd.append(VAR_SEPARATE);
				}
			}
			setVariables(sd.toString());
		}
	}

	/**
	 * A null argument empties the current map. A non-null one becomes the cache itself rather than
	 * a copy, so later changes the caller makes show up in getVariable but reach the column only
	 * on the next set.
	 */
	public void setVariableMap(Map<String, String> map)
	{
		if (map == null)
		{
			this.variableMap.clear();
		}
		else
		{
			this.variableMap = map;
		}
		{
			StringBuilder sd = new StringBuilder();
			for (Iterator<Map.Entry<String, String>> it = this.variableMap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, String> entry = it.next();
				sd.append(entry.getKey()).append("=").append(entry.getValue());
				if (it.hasNext())
				{
					sd.append(VAR_SEPARATE);
				}
			}
			setVariables(sd.toString());
		}
	}

	/**
	 * Clears the cache, splits the column on VAR_SEPARATE, then splits each entry on "=". Only
	 * entries that split into exactly two parts are kept: "a=b=c" gives three parts and "a=" gives
	 * one (split drops trailing empty strings), so both are skipped. For a repeated key, the last
	 * value wins.
	 */
	private void variableSync()
	{
		String vars = getVariables();
		this.variableMap.clear();
		if (vars != null && vars.length() > 0)
		{
			String[] keyValues = vars.split(VAR_SEPARATE);

			for (int offset = 0; offset < keyValues.length; offset++)
			{
				String[] keyValue = keyValues[offset].split("=");

				if (keyValue.length == 2)
				{
					this.variableMap.put(keyValue[0], keyValue[1]);
				}
			}
		}
	}

	public final static class State
	{
		public static final int FINISHED = 0;
		public static final int ERROR = 1;
		public static final int CANCELED = 2;
		public static final int PROCESSING = 4;
		public static final int PENDING = 5;
		public static final int SUSPENDED = 6;
	}

	public final static class ActivateMode
	{
		public static final int HUMAN_ACTIVATE = 0;
		public static final int TIME_ACTIVATE = 1;
		public static final int MESSAGE_ACTIVATE = 2;
		public static final int SYSTEM_ACTIVATE = 3;
	}
}
