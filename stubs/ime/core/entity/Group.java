// Stand-in for the platform's ime.core.entity.Group: a node of the organisation and workflow group
// tree. A department's group names the role of its members. children is filled by
// Environment.getGroup when it builds the tree.
package ime.core.entity;

import ime.security.entity.Role;

import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.Transient;

@Entity
@Table(name = "CORE_Group")
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_GROUP_ID", initialValue = 1000)
public class Group {
	private long id;
	private String name;
	private Group parent;
	private String privateValue;
	private int memberType;
	private Role memberRole;
	private List<Group> children = new ArrayList<Group>();

	public Group() {
	}

	public Group(long id) {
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

	@ManyToOne
	@JoinColumn(name = "Parent_ID", referencedColumnName = "id", nullable = true)
	public Group getParent() {
		return parent;
	}

	public void setParent(Group parent) {
		this.parent = parent;
	}

	@Column(name = "PrivateValue_TX", length = 1024)
	public String getPrivateValue() {
		return privateValue;
	}

	public void setPrivateValue(String privateValue) {
		this.privateValue = privateValue;
	}

	@Column(name = "MemberType_NR")
	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MemberRole_ID", referencedColumnName = "id", nullable = true)
	public Role getMemberRole() {
		return memberRole;
	}

	public void setMemberRole(Role memberRole) {
		this.memberRole = memberRole;
	}

	@Transient
	public List<Group> getChildren() {
		return children;
	}

	/**
	 * The child with exactly that name, or null.
	 */
	public Group findFromName(String name) {
		for (Group child : children) {
			if (name.equals(child.getName()))
				return child;
		}
		return null;
	}
}
