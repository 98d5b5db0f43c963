package ime.workflow.instance.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * 消息过滤项。
 * 
 * 
 */
//@formatter:off
@Entity
@Table(name="WKFL_MsgItem")
@org.hibernate.annotations.Entity( dynamicUpdate = true )
@SequenceGenerator(
		name="id_sequence",
		sequenceName="SEQ_WKFL_MSGITEM_ID"
	)
//@formatter:on
public class MessageFilterItem {
	/**
	 * 消息处理类型。
	 * 
	 * 
	 */
	public final class HandleType {
		/**
		 * 针对待办任务的处理，发送signal。
		 */
		public static final int PENDING_TASK = 1;
		/**
		 * 针对流程定义的处理，启动流程定义。
		 */
		public static final int PROCESS_DEF = 2;
	}

	/**
	 * ID号。
	 */
	private long id;
	/**
	 * 域ID号。
	 */
	private long domainId;
	/**
	 * 消息类型。
	 */
	private String messageType;
	/**
	 * 消息接收人。
	 */
	private String receiver;
	/**
	 * 消息头模式。
	 */
	private String headPattern;
	/**
	 * 消息处理类型
	 */
	private int handleType;
	/**
	 * 待办任务ID号。
	 */
	private long pendingTaskId;
	/**
	 * 流程定义的ID号。
	 */
	private long processDefinitionId;
	/**
	 * 任务ID号
	 */
	private long taskId;

	/**
	 * 获得ID号。
	 * 
	 * @return 返回ID号。
	 */
	@Id
	// @formatter:off
	@GeneratedValue(
	    strategy=GenerationType.AUTO, 
	    generator="id_sequence"
	)
	// @formatter:on
	public long getId() {
		// Generated from sequence SEQ_WKFL_MSGITEM_ID; zero until the row is inserted.
		return id;
	}

	/**
	 * 设置消息过滤ID号。
	 * 
	 * @param id
	 *            输入的ID号。
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * 获得消息模式。
	 * 
	 * @return 返回消息模式。
	 */
	// @formatter:off
	@Column(name="Pattern_TX",nullable=false,length=150)
	// @formatter:on
	public String getHeadPattern() {
		// Required, at most 150 characters.
		return headPattern;
	}

	/**
	 * 设置消息模式。
	 * 
	 * @param headPattern
	 *            输入的消息模式。
	 */
	public void setHeadPattern(String headPattern) {
		this.headPattern = headPattern;
	}

	/**
	 * 获得消息过滤的消息类型。
	 * 
	 * @return 返回消息过滤的消息类型。
	 */
	// @formatter:off
	@Column(name="MsgType_TX",nullable=false,length=50)
	// @formatter:on
	public String getMessageType() {
		return messageType;
	}

	/**
	 * 设置消息类型。
	 * 
	 * @param messageType
	 *            输入的消息类型。
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * 获得消息接收人。
	 * 
	 * @return 返回消息接收人。
	 */
	// @formatter:off
	@Column(name="Receiver_TX",nullable=false,length=150)
	// @formatter:on
	public String getReceiver() {
		return receiver;
	}

	/**
	 * 设置消息接收人。
	 * 
	 * @param receiver
	 *            输入的消息接收人。
	 */
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	/**
	 * 获得消息处理类型。
	 * 
	 * @return 返回消息处理类型。
	 */
	@Column(name="HandleType_NR",nullable = false)
	public int getHandleType() {
		// Expected to hold a HandleType constant, 1 or 2.
		return handleType;
	}

	/**
	 * 设置消息处理类型。
	 * 
	 * @param handleType
	 *            输入的消息处理类型。
	 */
	public void setHandleType(int handleType) {
		this.handleType = handleType;
	}

	/**
	 * 获得待办任务ID号。
	 * 
	 * @return 返回待办任务ID号。
	 */
	@Column(name="PendingTaskID_NR",nullable=true)
	public long getPendingTaskId() {
		// Columns are nullable but the getter returns a primitive long, so a null column cannot be
		// read back; 0 stands for unset.
		return pendingTaskId;
	}

	/**
	 * 设置待办任务ID号。
	 * 
	 * @param pendingTaskId
	 *            输入的待办任务ID号。
	 */
	public void setPendingTaskId(long pendingTaskId) {
		this.pendingTaskId = pendingTaskId;
	}

	/**
	 * 获得域ID号。
	 * 
	 * @return 返回域ID号。
	 */
	@Column(name="DomainID_NR",nullable=true)
	public long getDomainId() {
		return domainId;
	}

	/**
	 * 设置域ID号。
	 * 
	 * @param domainId
	 *            输入的域ID号。
	 */
	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	/**
	 * 获得流程定义ID号。
	 * 
	 * @return 返回流程定义ID号。
	 */
	@Column(name="ProcessDefID_NR",nullable=true)
	public long getProcessDefinitionId() {
		// Meaningful only when handleType is PROCESS_DEF.
		return processDefinitionId;
	}

	/**
	 * 设置流程定义ID号。
	 * 
	 * @param processDefinitionId
	 *            输入的流程定义ID号。
	 */
	public void setProcessDefinitionId(long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	/**
	 * 获得任务ID号。
	 * 
	 * @return 返回任务ID号。
	 */
	@Column(name="TaskID_NR",nullable=true)
	public long getTaskId() {
		return taskId;
	}

	/**
	 * 设置任务ID号。
	 * 
	 * @param taskId
	 *            输入的任务ID号。
	 */
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
}
