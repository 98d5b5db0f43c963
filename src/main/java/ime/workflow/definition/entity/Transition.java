/*
 * Maps a directed link from a source node to a target node within one process definition. The id
 * is sequence-generated. The definition link is lazy, while source and target use the default
 * fetch mode. All three links are non-null and are kept out of the Flex form, so a client sees
 * only the id, name and uid. Only name and uid count as copyable properties.
 */
package ime.workflow.definition.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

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
 * Connection between two nodes. Source and target are fetched eagerly so that the engine gets the
 * real Task subclasses, not proxies.
 */
@Entity
@Table(name = "WKFL_Transition")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_TRANSITION_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class Transition implements IAnnotatedProxy {

	private long id;
	private String name;
	private String uid;
	private ProcessDefinition processDefinition;
	private Node source;
	private Node target;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "Name_TX", nullable = true, length = 100)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "UID_TX", nullable = true, length = 50)
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Lazy and non-null: every transition must belong to a definition, and that definition is
	 * loaded only when it is accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Definition_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	/**
	 * No fetch attribute is given, and JPA's default for ManyToOne is eager, which is what the
	 * class comment relies on. Adding fetch = LAZY here, or on the target, would hand the engine
	 * proxies.
	 */
	@ManyToOne
	@JoinColumn(name = "Source_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Node getSource() {
		return source;
	}

	public void setSource(Node source) {
		this.source = source;
	}

	@ManyToOne
	@JoinColumn(name = "Target_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Node getTarget() {
		return target;
	}

	public void setTarget(Node target) {
		this.target = target;
	}

	/**
	 * Returns true only for "name" and "uid", so endpoints and the definition are never copied. A
	 * null name throws.
	 */
	public boolean isPropertyResetable(String propertyName) {
		if (propertyName.equals("name") || propertyName.equals("uid"))
			return true;
		return false;
	}
}
