// Stand-in for the platform's ime.security.entity.Principal: a user, with its login id, domain and
// roles.
package ime.security.entity;

import ime.core.entity.Domain;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "SEC_Principal")
public class Principal {
	private long id;
	private String name;
	private String loginId;
	private Domain domain;
	private Set<Role> roles;

	@Id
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

	@Column(name = "LoginID_TX", length = 100)
	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain_ID", referencedColumnName = "id")
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "SEC_PrincipalRole", joinColumns = @JoinColumn(name = "Principal_ID"), inverseJoinColumns = @JoinColumn(name = "Role_ID"))
	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	@Transient
	public String getDomainName() {
		return getDomain().getName();
	}
}
