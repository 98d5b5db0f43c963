// Stand-in for the platform's ime.core.workflow.IWorkflowService: the workflow service as the form
// layer sees it.
package ime.core.workflow;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IWorkflowService {
	void activeWorkflow(long taskId, String processName, WorkflowContext context) throws Exception;

	void submitTask(long processId, long workItemId, String submit, String submitNote, WorkflowContext context) throws Exception;

	void acceptTask(long processInstanceId, long pendingTaskId) throws Exception;

	void continueFlow(WorkflowContext context) throws Exception;

	long getWorkingListSize(Date after, int state, long processId) throws Exception;

	String getProcessTrace(long processId) throws Exception;

	@SuppressWarnings("rawtypes")
	List findWorkItem(String entityUid, long entityId) throws Exception;

	void deliverWorkItem(long workItemId, long targetPrincipalId, String note) throws Exception;

	void replyActivityNote(long processInstanceId, long targetPrincipalId, String taskName, String note, String mode) throws Exception;

	void suspendProcess(long processInstanceId) throws Exception;

	void resumeProcess(long processInstanceId) throws Exception;

	void cancelProcess(long processInstanceId) throws Exception;

	Map<String, Object> getWorkflowData(long workItem) throws Exception;
}
