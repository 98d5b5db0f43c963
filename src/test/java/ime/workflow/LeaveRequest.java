/*
 * JPA entity, a WorkForm subclass mapped to table TEST_LeaveRequest, with a generated long id and
 * a title in column Title_TX; the annotations sit on the getters, so JPA uses property access.
 */
package ime.workflow;

import ime.core.entity.WorkForm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A Java work form of the tests.
 */
@Entity
@Table(name = "TEST_LeaveRequest")
public class LeaveRequest extends WorkForm {
	private long id;
	private String title;

	@Id
	@GeneratedValue
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "Title_TX")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
