/*
 * Maps a process definition to its table, with a sequence-generated id and Flex remote-object
 * exposure. Hibernate dynamic updates write only the changed columns. It links to its domain,
 * group, diagram, states, nodes and transitions. Every association is excluded from the Flex form
 * of the object, so clients receive only the scalar fields. isPropertyResetable names the fields
 * that may be copied onto an existing definition, and it leaves out the id, times and links.
 */
package ime.workflow.definition.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.util.Date;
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

/**
 * 流程定义。definitionState 0 为有效，1 为已删除。
 */
@Entity
@Table(name = "WKFL_ProcessDef")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_PROCESSDEF_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class ProcessDefinition implements IAnnotatedProxy {

	private long id;
	private String name;
	private String uid;
	private String note;
	private int definitionState;
	/**
	 * Mapped as a non-null column, so a new definition is stored with false unless this is set.
	 */
	private boolean noInstance;
	private String variables;
	private String workForm;
	private Date createTime;
	private Date updateTime;
	private Domain domain;
	private Group group;
	private ProcessDiagram diagram;
	private Set<ProcessState> states;
	private Set<Node> nodes;
	private Set<Transition> transitions;

	/**
	 * The id comes from the sequence named in the class-level generator, so it stays 0 until the
	 * entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "Name_TX", nullable = false, length = 100)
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

	@Column(name = "Note_TX", nullable = true, length = 255)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Column(name = "State_NR", nullable = false)
	public int getDefinitionState() {
		return definitionState;
	}

	public void setDefinitionState(int definitionState) {
		this.definitionState = definitionState;
	}

	@Column(name = "NoInstance_NR", nullable = false)
	public boolean isNoInstance() {
		return noInstance;
	}

	public void setNoInstance(boolean noInstance) {
		this.noInstance = noInstance;
	}

	/**
	 * "name:Type" pairs separated by commas, parsed by the engine.
	 */
	@Column(name = "Variables_TX", nullable = true, length = 1024)
	public String getVariables() {
		return variables;
	}

	public void setVariables(String variables) {
		this.variables = variables;
	}

	@Column(name = "WorkForm_TX", nullable = true, length = 255)
	public String getWorkForm() {
		return workForm;
	}

	public void setWorkForm(String workForm) {
		this.workForm = workForm;
	}

	@Column(name = "CreateTime_DT", nullable = true)
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UpdateTime_DT", nullable = true)
	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * Lazy and non-null: a definition cannot be saved without a domain, and reading the domain
	 * outside an open session can fail on the uninitialised proxy.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Group_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * CascadeType.ALL makes persisting, merging or removing the definition do the same to its
	 * diagram, so the diagram is owned by exactly one definition.
	 */
	@OneToOne(cascade = { CascadeType.ALL })
	@JoinColumn(name = "Diagram_ID")
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessDiagram getDiagram() {
		return diagram;
	}

	public void setDiagram(ProcessDiagram diagram) {
		this.diagram = diagram;
	}

	/**
	 * States cascade with the definition, unlike nodes and transitions below, which have no
	 * cascade and so must be saved and removed separately.
	 */
	@OneToMany(targetEntity = ProcessState.class, mappedBy = "processDefinition", cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Set<ProcessState> getStates() {
		return states;
	}

	public void setStates(Set<ProcessState> states) {
		this.states = states;
	}

	/**
	 * The link is owned by the processDefinition field of Node (mappedBy), so adding a node to
	 * this set alone does not store the link.
	 */
	@OneToMany(targetEntity = Node.class, mappedBy = "processDefinition", fetch = FetchType.LAZY)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Set<Node> getNodes() {
		return nodes;
	}

	public void setNodes(Set<Node> nodes) {
		this.nodes = nodes;
	}

	@OneToMany(targetEntity = Transition.class, mappedBy = "processDefinition", fetch = FetchType.LAZY)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Set<Transition> getTransitions() {
		return transitions;
	}

	public void setTransitions(Set<Transition> transitions) {
		this.transitions = transitions;
	}

	/**
	 * Group, domain, times and collections are set by the service, never copied.
	 */
	public boolean isPropertyResetable(String propertyName) {
		if (propertyName.equals("name")
				|| propertyName.equals("uid")
				|| propertyName.equals("note")
				|| propertyName.equals("variables")
				|| propertyName.equals("workForm")
				|| propertyName.equals("noInstance")
				|| propertyName.equals("definitionState"))
			return true;
		return false;
	}
}
