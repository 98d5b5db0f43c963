// Stand-in for the platform's ime.core.dynamic.EntityManager: the descriptors of the dynamic-map
// entities, read from dynamic-entities.properties and looked up by entity name or by uid.
package ime.core.dynamic;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EntityManager {
	private static EntityManager instance;

	private Map<String, DynamicEntity> entities = new HashMap<String, DynamicEntity>();

	public static synchronized EntityManager instance() {
		if (instance == null)
			instance = new EntityManager();
		return instance;
	}

	private EntityManager() {
		Properties props = new Properties();
		try (InputStream in = EntityManager.class.getResourceAsStream("/dynamic-entities.properties")) {
			props.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("dynamic-entities.properties: " + e.getMessage(), e);
		}
		Map<String, DynamicEntity> byName = new HashMap<String, DynamicEntity>();
		for (String key : props.stringPropertyNames()) {
			String name = key.substring(0, key.indexOf('.'));
			DynamicEntity de = byName.computeIfAbsent(name, DynamicEntity::new);
			if (key.equals(name + ".uid")) {
				de.setUid(props.getProperty(key));
			} else {
				DynamicEntity.Relation r = new DynamicEntity.Relation();
				r.labelField = props.getProperty(key);
				de.getRelation().put(key.substring(key.lastIndexOf('.') + 1), r);
			}
		}
		for (DynamicEntity de : byName.values()) {
			entities.put(de.getName(), de);
			entities.put(de.getUid(), de);
		}
	}

	/** Finds a descriptor by entity name or uid; null when unknown or null. */
	public DynamicEntity getEntity(String nameOrUid) {
		return nameOrUid == null ? null : entities.get(nameOrUid);
	}
}
