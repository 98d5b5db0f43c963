// Stand-in for the platform's apf.crypto.XXTEA: hands on to org.xxtea:xxtea-java.
package apf.crypto;

public class XXTEA {
	public static byte[] encrypt(byte[] data, byte[] key) {
		return org.xxtea.XXTEA.encrypt(data, key);
	}
}
