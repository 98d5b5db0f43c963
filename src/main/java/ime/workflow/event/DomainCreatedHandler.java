/*
 * Handles a domain-creation event by creating the domain's "wfdef" document storage directory,
 * resolved by DocumentStorage from the domain's storage name. An existing directory is left
 * untouched, and a failed creation raises an exception.
 */
package ime.workflow.event;

import ime.core.entity.Domain;
import ime.core.event.Event;
import ime.core.event.IEventHandler;
import ime.document.DocumentStorage;

import java.io.File;

/**
 * 域创建事件监听器。
 *
 */
public class DomainCreatedHandler implements IEventHandler {

	/* (non-Javadoc)
	 * @see ime.core.event.IEventHandler#handleEvent(ime.core.event.Event)
	 */
	@Override
	public void handleEvent(Event event) throws Exception {
		//创建工作流定义文档存储目录。
		Domain domain = (Domain) event.getTarget();
		String path = DocumentStorage.getAbsolutePath(domain.getStorageName(), "wfdef");
		File f = new File(path);
		if(!f.exists()) {
			// mkdir creates only the last path level, so this fails when the parent storage
			// directory does not exist yet.
			if(!f.mkdir())
				throw new Exception("创建域工作流目录失败：目录无法创建！");
		}
	}

}
