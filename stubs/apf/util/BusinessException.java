// Stand-in for the platform's apf.util.BusinessException: a business error with a code and a
// message; getMessage() returns the message.
package apf.util;

public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	private String code;

	public BusinessException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
