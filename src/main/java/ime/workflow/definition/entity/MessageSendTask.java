/*
 * Persists what a sending task sends: the receiver, the message type, a head and a body, as extra
 * columns on the row its Task superclass maps. The isPropertyResetable override adds these four
 * names to those the superclass accepts.
 */
package ime.workflow.definition.entity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Task that sends a message and goes on, stored under nodetype "MSD".
 */
@Entity
@DiscriminatorValue("MSD")
public class MessageSendTask extends Task {

	private String receiver;
	private String messageType;
	private String messageHead;
	private String messageBody;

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

	@Column(name = "MsgHead_TX", nullable = true, length = 255)
	public String getMessageHead() {
		return messageHead;
	}

	public void setMessageHead(String messageHead) {
		this.messageHead = messageHead;
	}

	/**
	 * The body allows up to 4096 characters, far more than the other message columns, so longer
	 * text fits here than in the head.
	 */
	@Column(name = "MsgBody_TX", nullable = true, length = 4096)
	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	/**
	 * The superclass answer is checked first and then the four message fields, so any name outside
	 * both sets gives false. A null name reaching the equals calls throws.
	 */
	@Override
	public boolean isPropertyResetable(String name) {
		if (super.isPropertyResetable(name))
			return true;
		if (name.equals("receiver")
				|| name.equals("messageType")
				|| name.equals("messageHead")
				|| name.equals("messageBody"))
			return true;
		return false;
	}
}
