/*
 * A RouteTask subtype with no fields of its own, stored in the shared node table with nodetype
 * "OJ".
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("OJ")
public class ORJoin extends RouteTask {
}
