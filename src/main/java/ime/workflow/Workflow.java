/*
 * Holds a definition path constant and builds the workflow message sender address from the name of
 * domain 1, fetched on every call.
 */
package ime.workflow;

import ime.core.Environment;
import ime.core.entity.Domain;

public class Workflow {

	public static final String DEFINITION_PATH = "wfdef";

	/**
	 * 获取消息的发送者。 <br>
	 * 发送者为"workflow@"加上系统域的名称。
	 * 
	 * @return messageSender 消息发送者
	 * @throws Exception
	 * 
	 */
	public static String getMessageSender() throws Exception {
		Domain domain = Environment.instance().getDomain(1L);

		return "workflow@" + domain.getName();
	}
}
