// Stand-in for the platform's apf.framework.Framework: gives the web application name, from the
// system property "application.name" (default "ime").
package apf.framework;

public class Framework {
	private static final Framework instance = new Framework();

	public static Framework instance() {
		return instance;
	}

	public String getApplicationName() {
		return System.getProperty("application.name", "ime");
	}
}
