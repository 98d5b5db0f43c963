// Stand-in for the platform's ime.message.services.MessageService: puts each message into the
// receiver's outbox ("<receiver>.<n>.msg") and offers it to MessageFilter.
package ime.message.services;

import ime.message.MessageFilter;
import ime.message.MessageManager;
import ime.message.entity.Message;

public class MessageService {

	public void sendToUser(Message msg, String receiver, boolean flag) throws Exception {
		deliver(msg, receiver);
	}

	public void sendToDomain(Message msg, String receiver) throws Exception {
		deliver(msg, receiver);
	}

	private void deliver(Message msg, String receiver) throws Exception {
		MessageManager.deliver(receiver, "msg", "Type: " + msg.getMessageType() + "\nFrom: " + msg.getSender()
				+ "\nTitle: " + msg.getTitle() + "\n\n" + msg.getBody());
		MessageFilter.instance().dispatch(msg, receiver);
	}
}
