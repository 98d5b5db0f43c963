// Stand-in for the platform's ime.core.workflow.WorkflowContext: what the form layer hands to the
// workflow service (mode, task and process ids, submit choice, work form), seen by scripts as
// "wfContext".
package ime.core.workflow;

import ime.core.entity.WorkForm;

import java.util.Map;

public class WorkflowContext {
	private String mode;
	private long humanStartTaskId;
	private String processName;
	private long processId;
	private long workItemId;
	private String submit;
	private String submitNote;
	private long targetPrincipalId;
	private String formUrl;
	private long workFormId;
	private String entityName;
	private Map<String, Object> dynamicWorkForm;
	private boolean dynamicForm;
	private WorkForm workForm;
	private Map<String, String> activeParams;
	private int formState;
	private String formStateName;
	private String parentSubmit;
	private int parentFormState;
	private String parentFormStateName;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public long getHumanStartTaskId() {
		return humanStartTaskId;
	}

	public void setHumanStartTaskId(long humanStartTaskId) {
		this.humanStartTaskId = humanStartTaskId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public long getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(long workItemId) {
		this.workItemId = workItemId;
	}

	public String getSubmit() {
		return submit;
	}

	public void setSubmit(String submit) {
		this.submit = submit;
	}

	public String getSubmitNote() {
		return submitNote;
	}

	public void setSubmitNote(String submitNote) {
		this.submitNote = submitNote;
	}

	public long getTargetPrincipalId() {
		return targetPrincipalId;
	}

	public void setTargetPrincipalId(long targetPrincipalId) {
		this.targetPrincipalId = targetPrincipalId;
	}

	public String getFormUrl() {
		return formUrl;
	}

	public void setFormUrl(String formUrl) {
		this.formUrl = formUrl;
	}

	public long getWorkFormId() {
		return workFormId;
	}

	public void setWorkFormId(long workFormId) {
		this.workFormId = workFormId;
	}

	public String getEntityName() {
		return entityName;
	}

	public Map<String, Object> getDynamicWorkForm() {
		return dynamicWorkForm;
	}

	public boolean isDynamicWorkForm() {
		return dynamicForm;
	}

	/**
	 * Sets the dynamic form, its entity name, its "id" as the work form id, and the dynamic flag.
	 */
	public void setDynamicEntity(Map<String, Object> entity, String entityName) {
		this.dynamicWorkForm = entity;
		this.entityName = entityName;
		this.dynamicForm = true;
		Object id = entity == null ? null : entity.get("id");
		this.workFormId = id instanceof Number ? ((Number) id).longValue() : 0;
	}

	public WorkForm getWorkForm() {
		return workForm;
	}

	public void setWorkForm(WorkForm workForm) {
		this.workForm = workForm;
	}

	public Map<String, String> getActiveParams() {
		return activeParams;
	}

	public void setActiveParams(Map<String, String> activeParams) {
		this.activeParams = activeParams;
	}

	public int getFormState() {
		return formState;
	}

	public void setFormState(int formState) {
		this.formState = formState;
	}

	public String getFormStateName() {
		return formStateName;
	}

	public void setFormStateName(String formStateName) {
		this.formStateName = formStateName;
	}

	public String getParentSubmit() {
		return parentSubmit;
	}

	public void setParentSubmit(String parentSubmit) {
		this.parentSubmit = parentSubmit;
	}

	public int getParentFormState() {
		return parentFormState;
	}

	public void setParentFormState(int parentFormState) {
		this.parentFormState = parentFormState;
	}

	public String getParentFormStateName() {
		return parentFormStateName;
	}

	public void setParentFormStateName(String parentFormStateName) {
		this.parentFormStateName = parentFormStateName;
	}
}
