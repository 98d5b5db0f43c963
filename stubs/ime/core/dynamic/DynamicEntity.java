// Stand-in for the platform's ime.core.dynamic.DynamicEntity: the descriptor of a dynamic-map
// entity type (its Hibernate entity name, its uid and its relations).
package ime.core.dynamic;

import java.util.HashMap;
import java.util.Map;

public class DynamicEntity {
	/** A relation to another entity; labelField names the field shown for the related row. */
	public static class Relation {
		public String labelField;
	}

	private String name;
	private String uid;
	private Map<String, Relation> relation = new HashMap<String, Relation>();

	public DynamicEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/** Relations keyed "<relatedEntityName>_<fieldName>". */
	public Map<String, Relation> getRelation() {
		return relation;
	}
}
