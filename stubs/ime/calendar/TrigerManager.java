// Stand-in for the platform's ime.calendar.TrigerManager: runs the triggers on its own scheduler
// thread. A one-shot trigger is dropped after it fires, a repeating one is scheduled again; a
// handler's exception is logged and does not stop the scheduler. A trigger added again under the
// same unique id replaces the earlier one.
package ime.calendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TrigerManager {
	private static Logger logger = Logger.getLogger(TrigerManager.class.getName());
	private static final TrigerManager instance = new TrigerManager();

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "TrigerManager");
		t.setDaemon(true);
		return t;
	});
	private final Map<Long, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
	private final List<TimeTriger> deferred = new ArrayList<TimeTriger>();

	public static TrigerManager instance() {
		return instance;
	}

	public void addTriger(TimeTriger triger) {
		schedule(triger, 0);
	}

	/** With deferred true the trigger is scheduled at the next rescheduleNow(). */
	public void addTriger(TimeTriger triger, boolean deferredUntilReschedule) {
		if (!deferredUntilReschedule) {
			schedule(triger, 0);
			return;
		}
		synchronized (deferred) {
			deferred.add(triger);
		}
	}

	public void rescheduleNow() {
		synchronized (deferred) {
			for (TimeTriger t : deferred)
				schedule(t, 0);
			deferred.clear();
		}
	}

	private void schedule(TimeTriger triger, long last) {
		long now = System.currentTimeMillis();
		long next = triger.nextFireTime(last, now);
		ScheduledFuture<?> old = next < 0 ? scheduled.remove(triger.getUniqueId())
				: scheduled.put(triger.getUniqueId(), scheduler.schedule(() -> fire(triger, next),
						Math.max(0, next - now), TimeUnit.MILLISECONDS));
		if (old != null && last == 0)
			old.cancel(false);
	}

	private void fire(TimeTriger triger, long time) {
		try {
			triger.getHandler().handle();
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
		schedule(triger, time);
	}
}
