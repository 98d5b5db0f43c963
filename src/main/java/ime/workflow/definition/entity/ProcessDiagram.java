/*
 * Holds a process diagram as a required XML text LOB in WKFL_ProcessDiagram, with ids drawn from
 * SEQ_WKFL_PROCESSDIAGRAM_ID. Its link to ProcessDefinition is the inverse side of a one-to-one
 * owned by the definition's diagram property. Only diagramXml is reported as resetable.
 */
package ime.workflow.definition.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "WKFL_ProcessDiagram")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_PROCESSDIAGRAM_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class ProcessDiagram implements IAnnotatedProxy {
	
	private long id;
	
	private ProcessDefinition processDefinition;	
	
	private String diagramXml;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Stored as a non-null LOB, so a diagram cannot be persisted without its XML text.
	 */
	@Lob
	@Column(name="Diagram_CB",nullable=false)
	public String getDiagramXml() {
		return diagramXml;
	}

	public void setDiagramXml(String diagramXml) {
		this.diagramXml = diagramXml;
	}

	/**
	 * mappedBy puts the foreign key on ProcessDefinition.diagram, so setting this field alone is
	 * not persisted. The link is also excluded from Flex transfer.
	 */
	@OneToOne(mappedBy="diagram")
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	/**
	 * Only diagramXml returns true. A null name throws NullPointerException.
	 */
	public boolean isPropertyResetable(String propertyName) {
		if (propertyName.equals("diagramXml") )
			return true;
		return false;
	}	
}
