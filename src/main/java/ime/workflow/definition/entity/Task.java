/*
 * Base for executable nodes, stored under nodetype "TK" in the shared node table. It adds optional
 * start and finish ProcessState links and three script texts of up to 4096 characters each.
 * definitionName and definitionUID live only in memory and are never written to the table.
 * isPropertyResetable adds the script names to Node's list, and subclasses extend it further.
 */
package ime.workflow.definition.entity;

import flex.messaging.annotations.FlexField;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
@DiscriminatorValue("TK")
public class Task extends Node {
	
	private ProcessState startState;
	private ProcessState finishState;
	private String beforeExecuteEventScript;
	private String afterExecuteEventScript;
	private String taskScript;
	@Transient
	private String definitionName;
	@Transient
	private String definitionUID;

	public Task() {
		super();		
	}

	/**
	 * Nullable lazy link read from FinishState_ID. It is excluded from Flex, so serialized tasks
	 * carry no ProcessState.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FinishState_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessState getFinishState() {
		return finishState;
	}

	public void setFinishState(ProcessState finishState) {
		this.finishState = finishState;
	}

	/**
	 * Same mapping as getFinishState, using the StartState_ID column.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "StartState_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessState getStartState() {
		return startState;
	}

	public void setStartState(ProcessState startState) {
		this.startState = startState;
	}

	@Column(name = "AfterScript_TX", nullable = true, length=4096)
	public String getAfterExecuteEventScript() {
		return afterExecuteEventScript;
	}

	public void setAfterExecuteEventScript(String afterExecuteEventScript) {
		this.afterExecuteEventScript = afterExecuteEventScript;
	}

	@Column(name = "BeforeScript_TX", nullable = true, length=4096)
	public String getBeforeExecuteEventScript() {
		return beforeExecuteEventScript;
	}

	public void setBeforeExecuteEventScript(String beforeExecuteEventScript) {
		this.beforeExecuteEventScript = beforeExecuteEventScript;
	}

	/**
	 * All three script columns share the 4096-character limit, and each may be null.
	 */
	@Column(name = "TaskScript_TX", nullable = true, length=4096)
	public String getTaskScript() {
		return taskScript;
	}

	public void setTaskScript(String taskScript) {
		this.taskScript = taskScript;
	}
	
	/**
	 * Not mapped, so the value exists only on this object and is empty again after the task is
	 * loaded from the database.
	 */
	@Transient
	public String getDefinitionName() {
		return definitionName;
	}

	public void setDefinitionName(String definitionName) {
		this.definitionName = definitionName;
	}

	@Transient
	public String getDefinitionUID() {
		return definitionUID;
	}

	public void setDefinitionUID(String definitionUID) {
		this.definitionUID = definitionUID;
	}

	@Override
	public boolean isPropertyResetable(String propertyName) {
		// Node's names are checked first, then the three script names. The state links and the
		// transient definition fields are never reported.
		if (super.isPropertyResetable(propertyName))
			return true;
		if (propertyName.equals("beforeExecuteEventScript")
				|| propertyName.equals("afterExecuteEventScript")
				|| propertyName.equals("taskScript"))
			return true;
		return false;
	}
}
