// Stand-in for the platform's ime.calendar.TimeTriger: an in-memory schedule. Mode 1 fires once at
// trigerTime; any other mode repeats every intervalMills from trigerTime, on the days set in weekDays
// (bit 0 Sunday ... bit 6 Saturday; 0 means every day).
package ime.calendar;

import java.util.Calendar;

public class TimeTriger {
	private long uniqueId;
	private Calendar trigerTime;
	private int trigerMode;
	private long intervalMills;
	private byte weekDays;
	private TrigerHandler handler;

	public long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Calendar getTrigerTime() {
		return trigerTime;
	}

	public void setTrigerTime(Calendar trigerTime) {
		this.trigerTime = trigerTime;
	}

	public int getTrigerMode() {
		return trigerMode;
	}

	public void setTrigerMode(int trigerMode) {
		this.trigerMode = trigerMode;
	}

	public long getIntervalMills() {
		return intervalMills;
	}

	public void setIntervalMills(long intervalMills) {
		this.intervalMills = intervalMills;
	}

	public byte getWeekDays() {
		return weekDays;
	}

	public void setWeekDays(byte weekDays) {
		this.weekDays = weekDays;
	}

	public TrigerHandler getHandler() {
		return handler;
	}

	public void setHandler(TrigerHandler handler) {
		this.handler = handler;
	}

	/**
	 * The first fire time after the given one (or at or after now when last is 0); -1 when none
	 * is left.
	 */
	public long nextFireTime(long last, long now) {
		if (trigerTime == null)
			return -1;
		long t = trigerTime.getTimeInMillis();
		if (trigerMode == 1)
			return last == 0 ? t : -1;
		if (intervalMills <= 0)
			return last == 0 && t >= now ? t : -1;
		long from = last == 0 ? now : last + 1;
		if (t < from)
			t += ((from - t + intervalMills - 1) / intervalMills) * intervalMills;
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < 10000; i++, t += intervalMills) {
			cal.setTimeInMillis(t);
			if (weekDays == 0 || (weekDays & (1 << (cal.get(Calendar.DAY_OF_WEEK) - 1))) != 0)
				return t;
		}
		return -1;
	}
}
