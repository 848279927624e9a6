/*
 * Base type for stored values; each subclass supplies its own text form through toText.
 */
package unnamed;

public abstract class Value {
    public abstract String toText();
}
