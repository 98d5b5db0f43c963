// Stand-in for the platform's ime.message.MessageFilter: handlers registered for a message type, a
// receiver and a title pattern (a regular expression). MessageService offers every message to it,
// in the sender's thread, so a handler joins the sender's session when one is open.
package ime.message;

import ime.message.entity.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class MessageFilter {
	private static class Registration {
		String messageType;
		String receiver;
		Pattern headPattern;
		TrigerHandler handler;
	}

	private static final MessageFilter instance = new MessageFilter();

	private List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	public static MessageFilter instance() {
		return instance;
	}

	public void addTriger(String messageType, String receiver, String headPattern, TrigerHandler handler) {
		Registration r = new Registration();
		r.messageType = messageType;
		r.receiver = receiver;
		r.headPattern = Pattern.compile(headPattern);
		r.handler = handler;
		registrations.add(r);
	}

	/** Calls every handler whose type and receiver are equal and whose pattern matches the title. */
	public void dispatch(Message message, String receiver) {
		for (Registration r : registrations) {
			if (r.messageType.equals(message.getMessageType()) && r.receiver.equals(receiver)
					&& message.getTitle() != null && r.headPattern.matcher(message.getTitle()).matches())
				r.handler.handle(message);
		}
	}
}
