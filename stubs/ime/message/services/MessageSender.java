// Stand-in for the platform's ime.message.services.MessageSender: sends one instant message to
// several users (loginId@domain) through MessageManager's outbox.
package ime.message.services;

import ime.message.MessageManager;
import ime.security.entity.Principal;

import java.util.List;

public class MessageSender {

	public static void sendToUsers(String xml, List<Principal> users) throws Exception {
		for (Principal user : users)
			MessageManager.getInstance().sendMessage(user.getLoginId() + "@" + user.getDomainName(), xml);
	}
}
