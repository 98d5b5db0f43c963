/*
 * Keeps the application address read from the current domain's properties and rereads it each time
 * a "domain config change" event arrives. The constructor reads once and then registers itself
 * with the event manager, so every object built both loads and listens. instance() builds one
 * shared object on its first call. A missing property map, or a null or empty address, leaves the
 * previous value in place, which starts as null.
 */
package ime.workflow;

import ime.core.Environment;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.event.IEventHandler;
import ime.security.LoginSession;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 工作流配置信息，域配置变更时重新读取应用地址。
 */
public class WorkflowConfiguration implements IEventHandler {

	private static Logger logger = Logger.getLogger(WorkflowConfiguration.class.getName());

	/**
	 * Lazily created singleton; instance() is synchronized, so only one is built and registered.
	 */
	private static WorkflowConfiguration config = null;

	private String applicationHost = null;

	public WorkflowConfiguration() {
		readConfiguration();
		EventManager.instance().addEventHandler("domain config change", this);
	}

	public static synchronized WorkflowConfiguration instance() {
		if (config == null) {
			config = new WorkflowConfiguration();
		}
		return config;
	}

	public void handleEvent(Event event) throws Exception {
		readConfiguration();
	}

	private void readConfiguration() {
		try {
			// Any failure is only logged, so getApplicationHost keeps returning whatever was last
			// read.
			Map ps = Environment.instance().getDomainProperties(LoginSession.currentDomainId());

			if (ps == null)
				return;

			String appAddr = (String) ps.get("General.ApplicationAddr");
			if (appAddr != null && appAddr.length() > 0) {
				applicationHost = appAddr;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public String getApplicationHost() {
		return applicationHost;
	}

}
