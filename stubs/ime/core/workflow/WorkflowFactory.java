// Stand-in for the platform's ime.core.workflow.WorkflowFactory: holds the workflow service that
// the workflow part installs on load.
package ime.core.workflow;

public class WorkflowFactory {
	private static final WorkflowFactory instance = new WorkflowFactory();

	private IWorkflowService workflowService;

	public static WorkflowFactory instance() {
		return instance;
	}

	public void setWorkflowService(IWorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	public IWorkflowService getWorkflowService() {
		return workflowService;
	}
}
