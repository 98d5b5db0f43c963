/*
 * Persists, for one HumanTask, a reference to a principal and an integer order as one
 * WKFL_RoundRobin row. The mapping is declared on the getters, and the class is exposed to Flex
 * with both associations excluded.
 */
package ime.workflow.instance.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.security.entity.Principal;
import ime.workflow.definition.entity.HumanTask;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "WKFL_RoundRobin")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_ROUNDROBIN_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class RoundRobin implements IAnnotatedProxy
{
	/**
	 * Persist Fields Block
	 */
	private long id;

	/**
	 * The join column is not nullable, so a principal must be set before the first insert.
	 */
	private Principal lastUser;

	/**
	 * A primitive int, so a new object starts at 0 until it is set.
	 */
	private int nextOrder;

	private HumanTask task;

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
	 * lastUser Methods Block
	 * 
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LastUser_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Principal getLastUser()
	{
		return lastUser;
	}

	public void setLastUser(Principal lastUser)
	{
		this.lastUser = lastUser;
	}

	/**
	 * nextOrder Methods Block
	 * 
	 */
	@Column(name = "NextOrder_NR", nullable = false)
	public int getNextOrder()
	{
		return nextOrder;
	}

	public void setNextOrder(int nextOrder)
	{
		this.nextOrder = nextOrder;
	}

	/**
	 * task Methods Block
	 * 
	 */
	@OneToOne(cascade = { CascadeType.REFRESH })
	@JoinColumn(name = "task_fk")
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public HumanTask getTask()
	{
		// Cascade covers only REFRESH: saving or deleting this row never saves or deletes the
		// HumanTask, which must already be persistent. The task_fk column lives in this table.
		return task;
	}

	public void setTask(HumanTask task)
	{
		this.task = task;
	}
}
