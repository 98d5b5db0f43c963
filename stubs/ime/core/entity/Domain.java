// Stand-in for the platform's ime.core.entity.Domain: a tenant with its name, document storage,
// main group and configuration properties.
package ime.core.entity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

@Entity
@Table(name = "CORE_Domain")
public class Domain {
	private long id;
	private String name;
	private String storageName;
	private Group mainGroup;
	private Map<String, String> properties = new HashMap<String, String>();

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

	@Column(name = "Storage_TX", length = 100)
	public String getStorageName() {
		return storageName;
	}

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MainGroup_ID", referencedColumnName = "id")
	public Group getMainGroup() {
		return mainGroup;
	}

	public void setMainGroup(Group mainGroup) {
		this.mainGroup = mainGroup;
	}

	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "CORE_DomainProperty", joinColumns = @JoinColumn(name = "Domain_ID"))
	@MapKeyColumn(name = "Name_TX")
	@Column(name = "Value_TX")
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
