// Stand-in for the platform's ime.core.script.JSEntity: a dynamic entity row (a map) with its
// entity name, as scripts receive it.
package ime.core.script;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class JSEntity {
	private Map entity;
	private String entityName;

	public JSEntity(Map entity, String entityName) {
		this.entity = entity;
		this.entityName = entityName;
	}

	public Map getEntity() {
		return entity;
	}

	public String getEntityName() {
		return entityName;
	}
}
