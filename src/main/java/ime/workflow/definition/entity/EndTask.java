/*
 * A Task subtype with no fields of its own, stored in the shared node table with nodetype "ET".
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("ET")
public class EndTask extends Task {	
}
