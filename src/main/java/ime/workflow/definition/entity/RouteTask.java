/*
 * Base routing node stored under nodetype "RT". ANDJoin, ANDSplit, ORJoin and ORSplit extend it
 * without adding fields.
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("RT")
public class RouteTask extends Task {

	public RouteTask() {
		super();
	}
}
