// Stand-in for the platform's ime.core.event.IEventHandler: receives the events it was added for.
package ime.core.event;

public interface IEventHandler {
	void handleEvent(Event event) throws Exception;
}
