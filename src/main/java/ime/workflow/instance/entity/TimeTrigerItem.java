/*
 * Stores the schedule data for one timed trigger and turns it into an ime.calendar TimeTriger when
 * getTimeTriger is called. handleType selects what is copied. Pending-task items pass only the
 * date and a fixed mode. Process-definition items also pass the stored interval, trigger mode and
 * week days. The related pending task, definition, domain and task are held as plain numeric ids
 * rather than associations.
 */
package ime.workflow.instance.entity;

import ime.calendar.TimeTriger;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "WKFL_TimeItem")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_TIMEITEM_ID")
public class TimeTrigerItem
{
	/**
	 * Equal to Long.MIN_VALUE. Adding a row id maps id 5 to -9223372036854775803, so each positive
	 * id gives a distinct negative unique id without overflow.
	 */
	public static final long TRIGER_TIME_IDBASE = 0x8000000000000000L;

	/**
	 * Persist Fields Block
	 */
	private long id;

	private int trigerMode;

	/**
	 * A byte value handed unchanged to TimeTriger, and only for PROCESS_DEF items.
	 */
	private byte weekDays;

	private long milliseconds;

	private Date date;

	private int handleType;

	/**
	 * Plain numeric columns: nothing here checks that the referenced rows exist, and as primitives
	 * they default to 0.
	 */
	private long pendingTaskId;

	private long processDefinitionId;

	private long domainId;

	private long taskId;

	/**
	 * Identity ID Methods Block
	 * 
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * date Methods Block
	 * 
	 */
	@Column(name = "Date_DT", nullable = true)
	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	/**
	 * milliseconds Methods Block
	 * 
	 */
	@Column(name = "Milli_NR", nullable = true)
	public long getMilliseconds()
	{
		return milliseconds;
	}

	public void setMilliseconds(long milliseconds)
	{
		this.milliseconds = milliseconds;
	}

	/**
	 * trigerMode Methods Block
	 * 
	 */
	@Column(name = "TrigerMode_NR", nullable = false)
	public int getTrigerMode()
	{
		return trigerMode;
	}

	public void setTrigerMode(int trigerMode)
	{
		this.trigerMode = trigerMode;
	}

	/**
	 * weekDays Methods Block
	 * 
	 */
	@Column(name = "WeekDays_TX", nullable = true)
	public byte getWeekDays()
	{
		return weekDays;
	}

	public void setWeekDays(byte weekDays)
	{
		this.weekDays = weekDays;
	}

	/**
	 * handleType Methods Block
	 * 
	 */
	@Column(name = "HandleType_NR", nullable = false)
	public int getHandleType()
	{
		return handleType;
	}

	public void setHandleType(int handleType)
	{
		this.handleType = handleType;
	}

	/**
	 * pendingTaskId Methods Block
	 * 
	 */
	@Column(name = "PendingTaskID_NR", nullable = true)
	public long getPendingTaskId()
	{
		return pendingTaskId;
	}

	public void setPendingTaskId(long pendingTaskId)
	{
		this.pendingTaskId = pendingTaskId;
	}

	/**
	 * domainId Methods Block
	 * 
	 */
	@Column(name = "DomainID_NR", nullable = true)
	public long getDomainId()
	{
		return domainId;
	}

	public void setDomainId(long domainId)
	{
		this.domainId = domainId;
	}

	/**
	 * processDefinitionId Methods Block
	 * 
	 */
	@Column(name = "ProcessDefID_NR", nullable = true)
	public long getProcessDefinitionId()
	{
		return processDefinitionId;
	}

	public void setProcessDefinitionId(long processDefinitionId)
	{
		this.processDefinitionId = processDefinitionId;
	}

	/**
	 * taskId Methods Block
	 * 
	 */
	@Column(name = "TaskID_NR", nullable = true)
	public long getTaskId()
	{
		return taskId;
	}

	public void setTaskId(long taskId)
	{
		this.taskId = taskId;
	}

	/**
	 * timeTriger Methods Block
	 * 
	 */
	@Transient
	public TimeTriger getTimeTriger()
	{
		// A new TimeTriger is built on every call and the method is @Transient, so changes made to
		// the result are never stored back into this item.
		TimeTriger timeTriger = new TimeTriger();

		timeTriger.setUniqueId(TRIGER_TIME_IDBASE + getId());

		// Calendar.getInstance starts at the current time and keeps it when date is null, so a
		// missing date means the trigger time is now.
		Calendar cal = Calendar.getInstance();
		int tm = getHandleType();

		switch (tm)
		{
		case HandleType.PENDING_TASK:
			if (getDate() != null)
				cal.setTime(getDate());
			timeTriger.setTrigerTime(cal);
			// Pending-task items always get mode 1, and their stored trigerMode, milliseconds and
			// weekDays are ignored.
			timeTriger.setTrigerMode(1);
			break;
		case HandleType.PROCESS_DEF:
			if (getDate() != null)
				cal.setTime(getDate());
			timeTriger.setIntervalMills(getMilliseconds());
			timeTriger.setTrigerTime(cal);
			timeTriger.setTrigerMode(getTrigerMode());
			timeTriger.setWeekDays(getWeekDays());
			break;
		// Any other handleType returns a trigger with only its unique id set.
		default:
			break;
		}

		return timeTriger;
	}

	public final class HandleType
	{
		public static final int PENDING_TASK = 1;
		public static final int PROCESS_DEF = 2;
	}
}
