/*
 * Base persistent node of a process definition. Every node kind shares the WKFL_Node table, and
 * the nodetype column records which subclass a row is, with "ND" for a plain Node. Each node
 * belongs to one ProcessDefinition and links to Transition rows through two inverse sets, one
 * where it is the source and one where it is the target. With dynamicUpdate set, Hibernate writes
 * only changed columns on update. isPropertyResetable lists base names, and each subclass that
 * overrides it calls this one first.
 */
package ime.workflow.definition.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "nodetype", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("ND")
@Table(name = "WKFL_Node")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_NODE_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class Node implements IAnnotatedProxy {
	/**
	 * Int codes for the state column. A new node's state is 0, which equals NORMAL.
	 */
	public final class NodeState {
		public final static int NORMAL = 0;
		public final static int REMOVED = 1;
		public final static int DISABLED = 2;
	}
	
	private long id;
	protected ProcessDefinition processDefinition;
	protected String name;
	protected String note;
	protected int state;
	protected String uid;
	protected Set<Transition> sourceTransitions;
	protected Set<Transition> targetTransitions;
	
	/**
	 * Ids come from the database sequence SEQ_WKFL_NODE_ID through the generator named
	 * id_sequence.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Required, at most 100 characters, and indexed as NAME_IDX so lookups by name can use the
	 * index.
	 */
	@Column(name="Name_TX",nullable=false,length=100)
	@Index(name="NAME_IDX")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}	
	

	@Column(name="Note_TX",nullable=true,length=255)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Column(name="State_NR")
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Required, at most 50 characters. Persisting a node whose uid is null fails on the not-null
	 * column.
	 */
	@Column(name="UID_TX", nullable = false,length=50)
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Required lazy link to the owning definition, read from Definition_ID and excluded from Flex
	 * transfer.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Definition_ID", referencedColumnName = "id",nullable=false)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}
	
	/**
	 * mappedBy makes Transition.source the owning side, so adding to this set alone writes no
	 * foreign key. Cascade ALL carries persist, merge and remove from the node to these
	 * transitions.
	 */
	@OneToMany(targetEntity = Transition.class, mappedBy = "source", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Set<Transition> getSourceTransitions() {
		return sourceTransitions;
	}

	public void setSourceTransitions(Set<Transition> sourceTransitions) {
		this.sourceTransitions = sourceTransitions;
	}

	/**
	 * Same as sourceTransitions, but owned by Transition.target. Removing a node also cascades
	 * removal to transitions that point at it.
	 */
	@OneToMany(targetEntity = Transition.class, mappedBy = "target", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Set<Transition> getTargetTransitions() {
		return targetTransitions;
	}

	public void setTargetTransitions(Set<Transition> targetTransitions) {
		this.targetTransitions = targetTransitions;
	}

	/**
	 * True only for name, note, uid and state. The id, the definition link and the transition sets
	 * are never reported. A null name throws NullPointerException.
	 */
	public boolean isPropertyResetable(String propertyName) {
		if (propertyName.equals("name")
				|| propertyName.equals("note")
				|| propertyName.equals("uid")
				|| propertyName.equals("state"))
			return true;
		return false;
	}
}
