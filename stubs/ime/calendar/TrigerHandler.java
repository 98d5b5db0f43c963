// Stand-in for the platform's ime.calendar.TrigerHandler: called when its trigger fires.
package ime.calendar;

public interface TrigerHandler {
	void handle();
}
