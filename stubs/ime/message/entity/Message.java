// Stand-in for the platform's ime.message.entity.Message: a message with type, title, body and
// sender. A receiver that starts with "@" names a whole domain ("@acme"), any other one a user
// ("alice@acme").
package ime.message.entity;

public class Message {
	private String messageType;
	private String title;
	private String body;
	private String sender;

	public static boolean isDomainReceiver(String receiver) {
		return receiver != null && receiver.startsWith("@");
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
}
