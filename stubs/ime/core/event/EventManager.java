// Stand-in for the platform's ime.core.event.EventManager: calls, in the firing thread, every
// handler added under the event's name.
package ime.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
	private static final EventManager instance = new EventManager();

	private Map<String, List<IEventHandler>> handlers = new ConcurrentHashMap<String, List<IEventHandler>>();

	public static EventManager instance() {
		return instance;
	}

	public void addEventHandler(String eventName, IEventHandler handler) {
		handlers.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<IEventHandler>()).add(handler);
	}

	public void fireEvent(Event event) throws Exception {
		List<IEventHandler> list = handlers.get(event.getName());
		if (list == null)
			return;
		for (IEventHandler handler : list)
			handler.handleEvent(event);
	}
}
