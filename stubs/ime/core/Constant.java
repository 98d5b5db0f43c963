// Stand-in for the platform's ime.core.Constant: the key of the encrypted desktop links in mails.
package ime.core;

public class Constant {
	public static final String URL_ENCRYPT_KEY = "ime-desktop-link";
}
