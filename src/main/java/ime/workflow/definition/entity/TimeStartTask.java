/*
 * Persists a timed start task as a "TS" row of the StartTask hierarchy, holding when it fires: a
 * trigger mode, a weekday byte, a millisecond value and a date, each in a nullable column. It also
 * owns a one-to-one TimeTrigerItem joined through Triger_ID, with every persistence operation
 * cascaded and the field marked excluded for Flex. isPropertyResetable adds the four timing fields
 * to the parent's resettable names.
 */
package ime.workflow.definition.entity;

import flex.messaging.annotations.FlexField;

import ime.workflow.instance.entity.TimeTrigerItem;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity
@DiscriminatorValue("TS")
public class TimeStartTask extends StartTask {

	private int trigerMode;
	private byte weekDays;
	private long milliseconds;
	private Date date;
	private TimeTrigerItem trigerItem;
	
	@Column(name="Milli_NR", nullable=true)
	public long getMilliseconds() {
		return milliseconds;
	}
	public void setMilliseconds(long mSeconds) {
		this.milliseconds = mSeconds;
	}
	@Column(name="TrigerMode_NR", nullable=true)
	public int getTrigerMode() {
		return trigerMode;
	}
	public void setTrigerMode(int trigerMode) {
		this.trigerMode = trigerMode;
	}
	@Column(name="WeekDays_TX", nullable=true)
	public byte getWeekDays() {
		return weekDays;
	}
	public void setWeekDays(byte weekDays) {
		this.weekDays = weekDays;
	}
	@Column(name="Date_DT", nullable=true)
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	@OneToOne(cascade=CascadeType.ALL)
	@JoinColumn(name="Triger_ID")
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public TimeTrigerItem getTrigerItem() {
		return trigerItem;
	}
	public void setTrigerItem(TimeTrigerItem trigerItem) {
		this.trigerItem = trigerItem;
	}
	@Override
	public boolean isPropertyResetable(String name) {
		if(super.isPropertyResetable(name))
			return true;
		if(name.equals("trigerMode")
				|| name.equals("weekDays")
				|| name.equals("milliseconds")
				|| name.equals("date"))
			return true;
		return false;
	}
}
