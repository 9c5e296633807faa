/*
 * Stand-in for the Sina Weibo SDK (weibo4android), which no registry serves: its error.
 */
package weibo4android;

public class WeiboException extends Exception {

	public WeiboException(String msg) {
		super(msg);
	}

	public WeiboException(Exception cause) {
		super(cause);
	}
}
