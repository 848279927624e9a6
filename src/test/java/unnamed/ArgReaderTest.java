/*
 * Runs script resources through ArgReader with Host as its GameListener. Host's library calls log
 * what they read, and each test compares the log's text. Host also keeps the script mode that
 * ArgReader sets, which the tests expect to be 3 once a script has finished and 2 while it waits.
 * Host builds the reader itself so that calls 5 and 6 can suspend and resume it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class ArgReaderTest {

    /** Library: 2 reads int, string, boolean, list and returns 42; 3 logs an int; 4 returns false;
     *  5 waits for the player; 6 resumes before it waits (as useSkill does). */
    static class Host implements GameListener {
        byte type;
        Vector log = new Vector();
        ArgReader reader = new ArgReader(this);

        public byte getScriptMode() {
            return type;
        }

        public void setScriptMode(byte type) {
            this.type = type;
        }

        public Value callLibrary(Vector args, int id) {
            switch (id) {
                case 2:
                    // The reads take the arguments in the order the script passes them: int,
                    // string, boolean, then a list.
                    log.addElement(ArgReader.readInt(args) + " " + ArgReader.readString(args) + " " + ArgReader.readBoolean(args));
                    NestedArray list = (NestedArray) ArgReader.readObject(args);
                    log.addElement(((Command) list.get(0)).getValue() + " " + ((NamedEntry) list.get(1)).getTitle());
                    return new Command(42);
                case 3:
                    log.addElement(String.valueOf(ArgReader.readInt(args)));
                    return null;
                case 4:
                    return new Result(false);
                case 5:
                    reader.suspend();
                    return null;
                case 6:
                    reader.resume();
                    reader.suspend();
                    return null;
                default:
                    return null;
            }
        }

        String run(String name) {
            reader.execute("/script/" + name);
            // The log is kept across runs of the same Host, so run returns everything logged so
            // far.
            return log.toString();
        }
    }

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void callsWithEachArgumentTypeAndUsesTheResult() {
        // The 42 in the log shows the script handed call 2's result on to call 3.
        assertEquals("[-3 名字 true, 4 b, 42]", host.run("calls.s"));
        assertEquals(3, host.type);
    }

    @Test
    public void globalSetByOneScriptIsReadByTheNext() {
        host.run("set.s");
        // set.s logs nothing, so the 7 is the global that read.s reads back.
        assertEquals("[7]", host.run("read.s"));
    }

    @Test
    public void branchTakenAndNotTaken() {
        assertEquals("[2]", host.run("branch.s"));
    }

    @Test
    public void suspendInsideACallAndResume() {
        assertEquals("[]", host.run("wait.s"));
        assertEquals(2, host.type);
        // Nothing was logged before the wait. Resuming finishes the script, which logs both values
        // and sets mode 3.
        host.reader.resume();
        assertEquals("[1, 2]", host.log.toString());
        assertEquals(3, host.type);
    }

    @Test
    public void missingScriptFinishes() {
        // A script resource that is absent makes no library calls and still ends in mode 3.
        assertEquals("[]", host.run("none.s"));
        assertEquals(3, host.type);
    }
}
