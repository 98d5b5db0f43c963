// Stand-in for the platform's ime.core.entity.WorkForm: the base of Java work-form entities, which
// carry the process and current processor of their workflow.
package ime.core.entity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class WorkForm {
	private long WF_ProcessId;
	private String WF_ProcessName;
	private long WF_ProcessorPrinId;
	private String WF_ProcessorPrinName;
	private long WF_WorkItemId;

	@Column(name = "WF_ProcessId")
	public long getWF_ProcessId() {
		return WF_ProcessId;
	}

	public void setWF_ProcessId(long id) {
		WF_ProcessId = id;
	}

	@Column(name = "WF_ProcessName")
	public String getWF_ProcessName() {
		return WF_ProcessName;
	}

	public void setWF_ProcessName(String name) {
		WF_ProcessName = name;
	}

	@Column(name = "WF_ProcessorPrinId")
	public long getWF_ProcessorPrinId() {
		return WF_ProcessorPrinId;
	}

	public void setWF_ProcessorPrinId(long id) {
		WF_ProcessorPrinId = id;
	}

	@Column(name = "WF_ProcessorPrinName")
	public String getWF_ProcessorPrinName() {
		return WF_ProcessorPrinName;
	}

	public void setWF_ProcessorPrinName(String name) {
		WF_ProcessorPrinName = name;
	}

	@Column(name = "WF_WorkItemId")
	public long getWF_WorkItemId() {
		return WF_WorkItemId;
	}

	public void setWF_WorkItemId(long id) {
		WF_WorkItemId = id;
	}
}
