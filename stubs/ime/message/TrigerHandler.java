// Stand-in for the platform's ime.message.TrigerHandler: called with a message that matches its
// registration in MessageFilter.
package ime.message;

import ime.message.entity.Message;

public interface TrigerHandler {
	void handle(Message message);
}
