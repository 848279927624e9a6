/*
 * Value subclass that returns one string as both its title and its text.
 */
package unnamed;

public class NamedEntry extends Value {

	private String name = null;

	public NamedEntry(String name) {
		this.name = name;
	}

	public String getTitle() {
		return name;
	}

	public String toText() {
		return name;
	}
}
