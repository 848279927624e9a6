package unnamed;

/**
 * An int script value: numbers in scripts, the values of the script globals and the int
 * results of library calls.
 */
public class Command extends Value {

    private int value;

    public Command(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Used by readString, so an int arg reads as its decimal text, e.g. "-12".
     */
    public String toText() {
        return String.valueOf(value);
    }
}
