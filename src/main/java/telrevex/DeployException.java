package telrevex;

/**
 * Checked failure of a deployment step, carrying a user-facing message.
 */
public class DeployException extends Exception {

	/**
	 * Constructs an instance of <code>DeployException</code> with the specified
	 * detail message.
	 * @param mess the detail message.
	 */
	public DeployException(String mess) {
		super(mess);
	}
}
