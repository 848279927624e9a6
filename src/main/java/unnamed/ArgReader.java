package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the game scripts ("/script/<name>"). A script is UTF-8 text, one statement a line:
 *
 *   # comment                      blank lines and lines starting with # are skipped
 *   name:                          a label, the target of a jump
 *   call ID arg ...                calls library function ID (host.callLibrary) with the args
 *   set NAME expr                  sets the global NAME to the int value of expr
 *   if expr [OP expr] goto name    jumps when the test holds; without OP, when expr is not 0 / false
 *   goto name                      jumps
 *   end                            ends the script (so does running past its last line)
 *
 * expr is an arg or "call ID arg ..." (the value the call returns). An arg is an int (-12), a
 * "string" (escapes \" \\ \n), true or false, a list [lit, ...] of those literals, or the NAME of a
 * global (its int value; an unknown global is 0). OP is one of == != < > <= >=. Names and labels
 * start with a letter. Values: int Command, string NamedEntry, boolean Result, list NestedArray;
 * a boolean counts as 1 / 0. Globals hold ints only (saveGame writes them as ints).
 *
 *   set MAP 1
 *   call 44 "去哪里？" ["东", "西"] false
 *   if call 45 == 1 goto east
 *   call 39 "向西"
 *   end
 *   east:
 *   call 39 "向东"
 *
 * Run state, kept by the host (setScriptMode / getScriptMode): 0 idle (set by the canvas), 1 running (execute,
 * resume), 2 suspended (suspend), 3 finished (end of the script or a missing file; the canvas then
 * sets 0). A library call that waits for the player calls suspend(): its statement completes, then
 * the script stops until resume(). A resume() during the call before its suspend() cancels that
 * suspend (useSkill); resume() when not suspended does nothing.
 */
public class ArgReader {

    /**
     * Static, so globals are shared by every ArgReader and outlive each script. Only Command
     * values are stored, because put converts everything else.
     */
    private static Hashtable globals = new Hashtable();

    private GameListener host;
    private String path;
    // statements, each a Vector of tokens: String words and Value literals
    private Vector code;
    // label -> Integer index of the statement that follows it
    private Hashtable labels;
    private int pc;
    // next token of the statement being run
    private int at;
    private boolean calling;
    // resume() came inside the current library call before any suspend()
    private boolean woken;
    // the line being parsed and the position in it
    private String src;
    private int pos;

    public ArgReader(GameListener host) {
        this.host = host;
    }

    public void execute(String path) {
        this.path = path;
        code = new Vector();
        labels = new Hashtable();
        pc = 0;
        calling = false;
        woken = false;
        try {
            // Lines are split by hand. '\r' is dropped so CRLF files parse the same, and U+FEFF
            // (the byte order mark) is dropped too. A parse error in addLine also lands in the
            // catch, so a malformed line fails the whole load.
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    addLine(line.toString());
                    line.setLength(0);
                } else if (c != '\r' && c != 0xFEFF) {
                    line.append((char) c);
                }
            }
            // The last line counts even without a trailing newline.
            addLine(line.toString());
            in.close();
        } catch (Exception e) {
            System.out.println((new StringBuffer("loadScript Error :")).append(path).toString());
            e.printStackTrace();
            host.setScriptMode((byte) 3);
            return;
        }
        // The mode must be 1 before run(), which loops only while it is 1.
        host.setScriptMode((byte) 1);
        run();
    }

    public void suspend() {
        // Ignored when idle, already suspended or finished.
        if (host.getScriptMode() != 1) {
            return;
        }
        // A resume() earlier in the same library call cancels this suspend, and the flag is used
        // up.
        if (woken) {
            woken = false;
        } else {
            host.setScriptMode((byte) 2);
        }
    }

    public void resume() {
        if (calling) {
            // inside a library call: never re-enter, the run loop goes on after the call
            if (host.getScriptMode() == 2) {
                // suspend() already ran in this call. Setting mode 1 lets the outer run loop go on
                // once callLibrary returns; calling run() here would start a second loop over the
                // same pc.
                host.setScriptMode((byte) 1);
            } else {
                woken = true;
            }
        } else if (host.getScriptMode() == 2) {
            host.setScriptMode((byte) 1);
            // Continues at pc, the statement after the one that suspended.
            run();
        }
    }

    private void run() {
        while (host.getScriptMode() == 1) {
            if (pc >= code.size()) {
                host.setScriptMode((byte) 3);
                return;
            }
            try {
                // pc moves on before step, so a jump can set pc directly and a failing statement
                // is not retried. The logged number is therefore one past its index, i.e. its
                // 1-based position.
                step((Vector) code.elementAt(pc++));
            } catch (Exception e) {
                // Cleared so a later resume() is not taken as coming inside a call. The error does
                // not stop the script; the loop goes on with the next statement.
                calling = false;
                System.out.println((new StringBuffer("Script Error :")).append(path).append(" statement ").append(pc).toString());
                e.printStackTrace();
            }
        }
    }

    private void step(Vector t) {
        String w = (String) t.elementAt(0);
        at = 1;
        if (w.equals("call")) {
            // value() reads "call" itself as token 0.
            at = 0;
            value(t);
        } else if (w.equals("set")) {
            at = 2;
            put((String) t.elementAt(1), value(t));
        } else if (w.equals("if")) {
            int a = toInt(value(t));
            // After the first expr, the token is either an operator or "goto".
            String op = (String) t.elementAt(at++);
            boolean holds = a != 0;
            if (!op.equals("goto")) {
                int b = toInt(value(t));
                holds = op.equals("==") ? a == b : op.equals("!=") ? a != b : op.equals("<") ? a < b
                        : op.equals(">") ? a > b : op.equals("<=") ? a <= b : a >= b;
                at++;
            }
            if (holds) {
                jump((String) t.elementAt(at));
            }
        } else if (w.equals("goto")) {
            jump((String) t.elementAt(1));
        } else if (w.equals("end")) {
            // pc past the end; the next loop turn sets mode 3.
            pc = code.size();
        } else {
            throw new IllegalArgumentException(w);
        }
    }

    private void jump(String label) {
        // A label on the last line maps to code.size(), so jumping to it finishes the script.
        Integer i = (Integer) labels.get(label);
        if (i == null) {
            throw new IllegalArgumentException(label);
        }
        pc = i.intValue();
    }

    // An arg, or a library call with the args that follow it up to an operator or "goto".
    private Value value(Vector t) {
        Object o = t.elementAt(at++);
        if (!"call".equals(o)) {
            return arg(o);
        }
        // The ID must be an int literal; a global's NAME there fails the cast.
        int id = ((Command) t.elementAt(at++)).getValue();
        Vector args = new Vector();
        // Args stop at "goto" or at a word starting with =, !, < or >. A quoted string such as "<"
        // is a NamedEntry, not a String, so it never stops the list.
        while (at < t.size() && !(t.elementAt(at) instanceof String && (t.elementAt(at).equals("goto") || "=!<>".indexOf(((String) t.elementAt(at)).charAt(0)) >= 0))) {
            args.addElement(arg(t.elementAt(at++)));
        }
        // These flags bracket the host call so that suspend() and resume() inside it know they are
        // nested.
        calling = true;
        woken = false;
        Value v = host.callLibrary(args, id);
        calling = false;
        woken = false;
        return v;
    }

    private static Value arg(Object o) {
        return o instanceof Value ? (Value) o : get((String) o);
    }

    private void addLine(String s) {
        s = s.trim();
        if (s.length() == 0 || s.charAt(0) == '#') {
            return;
        }
        // Label lines are recorded as the index of the next statement, not stored as statements.
        if (s.endsWith(":") && s.indexOf(' ') < 0 && s.charAt(0) != '"') {
            labels.put(s.substring(0, s.length() - 1), new Integer(code.size()));
            return;
        }
        src = s;
        pos = 0;
        Vector t = new Vector();
        Object o;
        while ((o = token()) != null) {
            t.addElement(o);
        }
        code.addElement(t);
    }

    // The next token of src: a Value literal or a String word; null at the end of the line or list.
    private Object token() {
        // Commas count as blanks, so [1, 2] and [1 2] parse the same.
        while (pos < src.length() && (src.charAt(pos) <= ' ' || src.charAt(pos) == ',')) {
            pos++;
        }
        // The pos++ also consumes the ']' that closes a list.
        if (pos >= src.length() || src.charAt(pos) == ']') {
            pos++;
            return null;
        }
        char c = src.charAt(pos);
        if (c == '"') {
            StringBuffer sb = new StringBuffer();
            // An unterminated string runs to the end of the line. A backslash keeps the next
            // character as it is, except n.
            while (++pos < src.length() && (c = src.charAt(pos)) != '"') {
                if (c == '\\' && ++pos < src.length()) {
                    c = src.charAt(pos);
                    if (c == 'n') {
                        c = '\n';
                    }
                }
                sb.append(c);
            }
            pos++;
            return new NamedEntry(sb.toString());
        }
        if (c == '[') {
            pos++;
            Vector items = new Vector();
            Object o;
            while ((o = token()) != null) {
                items.addElement(o);
            }
            // List items must be literals; a NAME inside fails the Value cast.
            NestedArray list = new NestedArray(new int[] {items.size()});
            for (int i = 0; i < items.size(); i++) {
                list.set(new int[] {i}, (Value) items.elementAt(i));
            }
            return list;
        }
        int start = pos;
        while (pos < src.length() && src.charAt(pos) > ' ' && src.charAt(pos) != ',' && src.charAt(pos) != ']') {
            pos++;
        }
        String w = src.substring(start, pos);
        if (w.equals("true") || w.equals("false")) {
            return new Result(w.equals("true"));
        }
        // The first character decides: a lone "-" is a word, and "12ab" throws
        // NumberFormatException, failing the load.
        if ((c == '-' && w.length() > 1) || (c >= '0' && c <= '9')) {
            return new Command(Integer.parseInt(w));
        }
        return w;
    }

    private static int toInt(Value v) {
        if (v instanceof Command) {
            return ((Command) v).getValue();
        }
        if (v instanceof Result) {
            return ((Result) v).getValue() ? 1 : 0;
        }
        // Strings and lists count as 0.
        return 0;
    }

    // Takes the first argument off the front of the vector.
    private static Value next(Vector args) {
        // Args are taken in call order; an empty vector throws ArrayIndexOutOfBoundsException.
        Value v = (Value) args.elementAt(0);
        args.removeElementAt(0);
        return v;
    }

    public static int readInt(Vector args) {
        return toInt(next(args));
    }

    public static String readString(Vector args) {
        return next(args).toText();
    }

    public static boolean readBoolean(Vector args) {
        return toInt(next(args)) != 0;
    }

    public static Value readObject(Vector args) {
        return next(args);
    }

    /** The global's value; 0 when it was never set. */
    public static Command get(String name) {
        Command c = (Command) globals.get(name);
        // The 0 is not stored, so entries() lists only globals that were set.
        return c == null ? new Command(0) : c;
    }

    public static void put(String name, Value value) {
        // true is stored as 1, false as 0, and strings and lists as 0.
        globals.put(name, value instanceof Command ? value : new Command(toInt(value)));
    }

    /** The globals as a flat array: key, value (Command), key, value, ... */
    public static Object[] entries() {
        Object[] a = new Object[globals.size() * 2];
        int i = 0;
        // The order is the Hashtable's enumeration order, not the order the globals were set.
        for (Enumeration e = globals.keys(); e.hasMoreElements(); i += 2) {
            a[i] = e.nextElement();
            a[i + 1] = globals.get(a[i]);
        }
        return a;
    }
}
