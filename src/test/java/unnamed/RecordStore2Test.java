/*
 * Checks how RecordStore2 loads a two-task table from a packed resource and moves a task's state
 * through offered, accepted, goal reached and finished. The setup writes the table and zeroes the
 * T0 and T1 script globals before each test. The test then drives one task through each step and
 * builds a second store to show that state persists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class RecordStore2Test {

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a task count, then for each task a UTF name, a byte level, a short
        // experience reward and a short gold reward.
        out.writeInt(2);
        out.writeUTF("Bring me the sword");
        out.writeByte(1);
        out.writeShort(100);
        out.writeShort(50);
        out.writeUTF("Drive off the bandits");
        out.writeByte(5);
        out.writeShort(300);
        out.writeShort(200);
        MidpTestSupport.putResource("/task.tbd", bytes.toByteArray());
        // Zeroing these globals keeps a state left by an earlier test out of a new store.
        ArgReader.put("T0", new Command(0));
        ArgReader.put("T1", new Command(0));
    }

    @Test
    public void statesMoveAsATaskIsOfferedAcceptedAndFinished() {
        RecordStore2 book = new RecordStore2();
        // Level 3 meets task 0's level of 1 but not task 1's level of 5, which gives states 1 and
        // 0.
        book.setHeroLevel(3);
        CharacterData task = book.getTask(0);
        assertEquals("Bring me the sword", task.name);
        assertEquals(100, task.expReward);
        assertEquals(50, task.goldReward);
        // offered: "!" for the task the hero's level allows, grey "!" for the other
        assertEquals(1, book.taskStates[0]);
        assertEquals(0, book.taskStates[1]);
        assertTrue(book.meetsTaskLevel(0));
        assertFalse(book.meetsTaskLevel(1));

        book.add(new SpriteHolder(task));
        assertEquals(2, book.taskStates[0]);
        assertTrue(book.isTaskInProgress(0));
        assertFalse(book.isTaskReady(0));

        book.markGoalReached(0);
        assertEquals(3, book.taskStates[0]);
        assertFalse(book.isTaskInProgress(0));
        assertTrue(book.isTaskReady(0));

        book.finishTask(0);
        assertEquals(5, book.taskStates[0]);
        assertTrue(book.isTaskFinished(0));

        // the progress lives in the script globals, so a new book (a loaded game) keeps it
        RecordStore2 loaded = new RecordStore2();
        assertEquals(5, loaded.taskStates[0]);
        // At level 5 the loaded store offers task 1 as well.
        loaded.setHeroLevel(5);
        assertEquals(1, loaded.taskStates[1]);
    }
}
