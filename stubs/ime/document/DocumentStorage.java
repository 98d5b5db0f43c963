// Stand-in for the platform's ime.document.DocumentStorage: each storage is a folder under the root
// named by the system property "document.root" (default target/storage), served on the web under
// /documents/. As on the platform, a storage's own folder exists once it is asked for.
package ime.document;

import java.io.File;

public class DocumentStorage {

	public static File getRoot() {
		return new File(System.getProperty("document.root", "target/storage"));
	}

	public static String getAbsolutePath(String storageName, String subPath) {
		File storage = new File(getRoot(), storageName);
		storage.mkdirs();
		return new File(storage, subPath).getAbsolutePath();
	}

	public static String getWebPath(String storageName, String subPath) {
		return "/documents/" + storageName + "/" + subPath;
	}
}
