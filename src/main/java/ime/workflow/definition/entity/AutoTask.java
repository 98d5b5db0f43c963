/*
 * A Task subtype with no fields of its own, stored in the shared node table with nodetype "AT".
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("AT")
public class AutoTask extends Task {	
}
