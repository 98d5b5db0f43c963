// Stand-in for the platform's apf.crypto.Base64: hands on to java.util.Base64.
package apf.crypto;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
