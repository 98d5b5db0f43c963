/*
 * Persists a timed task as a "TT" row of the Task hierarchy with one nullable millisecond value,
 * which isPropertyResetable adds to the parent's resettable property names.
 */
package ime.workflow.definition.entity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("TT")
public class TimeTask extends Task {
	private long milliseconds;
	@Column(name="Milli_NR", nullable=true)
	public long getMilliseconds() {
		return milliseconds;
	}
	public void setMilliseconds(long milliseconds) {
		this.milliseconds = milliseconds;
	}
	@Override
	public boolean isPropertyResetable(String name) {
		if(super.isPropertyResetable(name))
			return true;
		if(name.equals("milliseconds"))
			return true;
		return false;
	}
}
