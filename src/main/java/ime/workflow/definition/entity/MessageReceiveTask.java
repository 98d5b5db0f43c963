/*
 * Persists the receiver, message type and head pattern of a task that receives a message, as extra
 * columns of the row its Task superclass maps. The isPropertyResetable override widens the set of
 * names the superclass accepts by these three.
 */
package ime.workflow.definition.entity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Task that waits for a matching message, stored under nodetype "MR"; shares the message columns
 * with MessageStartTask.
 */
@Entity
@DiscriminatorValue("MR")
public class MessageReceiveTask extends Task {

	private String receiver;
	private String messageType;
	private String headPattern;

	@Column(name = "Receiver_TX", nullable = true, length = 150)
	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	@Column(name = "MsgType_TX", nullable = true, length = 50)
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	@Column(name = "Pattern_TX", nullable = true, length = 150)
	public String getHeadPattern() {
		return headPattern;
	}

	public void setHeadPattern(String headPattern) {
		this.headPattern = headPattern;
	}

	/**
	 * True comes first for any name the superclass accepts, then for the three message fields;
	 * every other name gives false. Because name.equals is called on the argument, a null name
	 * that gets past the superclass check throws.
	 */
	@Override
	public boolean isPropertyResetable(String name) {
		if (super.isPropertyResetable(name))
			return true;
		if (name.equals("receiver")
				|| name.equals("messageType")
				|| name.equals("headPattern"))
			return true;
		return false;
	}
}
