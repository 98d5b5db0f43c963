// Stand-in for the platform's ime.message.services.MailService. No mail server exists here, so each
// mail (subject line, blank line, HTML content) goes into the outbox as "<loginId@domain>.<n>.mail".
package ime.message.services;

import ime.message.MessageManager;
import ime.security.entity.Principal;

import java.util.List;

public class MailService {

	public void sendToUser(String subject, String htmlContent, String recipient) throws Exception {
		MessageManager.deliver(recipient, "mail", "Subject: " + subject + "\n\n" + htmlContent);
	}

	public void sendToUsers(String subject, String content, List<Principal> users) throws Exception {
		for (Principal user : users)
			sendToUser(subject, content, user.getLoginId() + "@" + user.getDomainName());
	}
}
