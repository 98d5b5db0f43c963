// Stand-in for the platform's ime.core.event.Event: a named event with a target and parameters.
package ime.core.event;

import java.util.Map;

public class Event {
	private String name;
	private Object target;
	private Map<String, Object> params;

	public Event(String name, Object target, Map<String, Object> params) {
		this.name = name;
		this.target = target;
		this.params = params;
	}

	public String getName() {
		return name;
	}

	public Object getTarget() {
		return target;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
