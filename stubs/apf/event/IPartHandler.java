// Stand-in for the platform's apf.event.IPartHandler: the entry point the platform calls when it
// loads or unloads a part.
package apf.event;

import java.util.Map;

public interface IPartHandler {
	void handleLoad(Map<String, String> properties);

	void handleUnload();
}
