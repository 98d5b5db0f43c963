// Stand-in for the platform's ime.security.entity.Role: a role with a stable uid, placed under a
// group (a department's role lies under that department).
package ime.security.entity;

import ime.core.entity.Group;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "SEC_Role")
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_SEC_ROLE_ID", initialValue = 1000)
public class Role {
	private long id;
	private String name;
	private String uid;
	private Group group;

	public Role() {
	}

	public Role(long id) {
		this.id = id;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "Name_TX", length = 100)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "UID_TX", length = 50)
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Group_ID", referencedColumnName = "id", nullable = true)
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
}
