// Stand-in for the platform's licence reader, as on an installation with no licence installed:
// no workflow definition is licensed beyond the count check in saveDefinition.
package ime.core;

public class License {
	public static int getMaxWorkflowDefinitions() {
		return 0;
	}
}
