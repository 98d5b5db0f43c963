/*
 * A Task subtype stored under nodetype "ST". HumanStartTask extends it, and SubProcessTask refers
 * to one as its entry point.
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("ST")
public class StartTask extends Task{	
}
