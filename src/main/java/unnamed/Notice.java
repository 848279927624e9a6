/*
 * Plain holder pairing a code and a duration with a text.
 */
package unnamed;

public class Notice {

	public int code;
	public int duration;
	public String text;

	public Notice(int code, int duration, String text) {
		this.code = code;
		this.duration = duration;
		this.text = text;
	}
}
