/*
 * A RouteTask subtype with no fields of its own, stored in the shared node table with nodetype
 * "AJ".
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("AJ")
public class ANDJoin extends RouteTask {		
}
