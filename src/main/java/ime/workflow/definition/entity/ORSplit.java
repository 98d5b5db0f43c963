/*
 * A RouteTask subtype with no fields of its own, stored in the shared node table with nodetype
 * "OS".
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("OS")
public class ORSplit extends RouteTask {
}
