/*
 * Maps a named state of a process definition, with a sequence-generated id, to its own table. The
 * back link to the definition is lazy and is kept out of the Flex form. Only the name and note
 * count as copyable properties.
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
 * 流程状态，任务的起始和完成状态引用它。
 */
@Entity
@Table(name = "WKFL_ProcessState")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_PROCESSSTATE_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class ProcessState implements IAnnotatedProxy {

	private long id;
	private String name;
	private String note;
	private ProcessDefinition processDefinition;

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

	@Column(name = "Note_TX", nullable = true, length = 255)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Nullable, unlike the definition link on Transition, so a state row may exist without a
	 * definition. The ProcessDefinition states set is mapped by this field, so this side writes
	 * the join column.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Definition_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	/**
	 * Returns true only for "name" and "note", so the id and the definition link are never copied.
	 * A null name throws.
	 */
	public boolean isPropertyResetable(String propertyName) {
		if (propertyName.equals("name") || propertyName.equals("note"))
			return true;
		return false;
	}
}
