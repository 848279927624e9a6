package unnamed;

/**
 * A boolean script value: true and false in scripts, and the answers of the task-book queries
 * (library calls 81, 82, 84 and 86) that scripts test with "if".
 */
public class Result extends Value {

    private boolean value;

    public Result(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * The text form of the value: "true" or "false".
     */
    public String toText() {
        return value ? "true" : "false";
    }
}
