// Stand-in for the platform's ime.message.MessageManager (instant messages). No messenger server
// exists here, so messages are delivered into the outbox folder "<document root>/outbox", one file
// per message, named for the recipient.
package ime.message;

import ime.document.DocumentStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

public class MessageManager {
	private static final MessageManager instance = new MessageManager();
	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	public static MessageManager getInstance() {
		return instance;
	}

	public static File getOutbox() {
		return new File(DocumentStorage.getRoot(), "outbox");
	}

	/** Writes one outbox file "<recipient>.<n>.<kind>". */
	public static void deliver(String recipient, String kind, String content) throws Exception {
		File outbox = getOutbox();
		outbox.mkdirs();
		File file = new File(outbox, recipient + "." + counter.incrementAndGet() + "." + kind);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public void sendMessage(String recipient, String xml) throws Exception {
		deliver(recipient, "im", xml);
	}
}
