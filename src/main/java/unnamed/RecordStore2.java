package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The task book. Tasks come from the table /task.tbd (DataInputStream, big-endian):
 *
 *   int count; count x { UTF name (the offer text); byte level (hero level needed);
 *                        short attack (experience reward); short defense (gold reward) }
 *
 * A task's id is its row index. Its progress is kept in the script global "T" + id, so that
 * saveGame and loadGame, which write the globals, keep it too: 0 not taken, 2 taken, 3 its goal is
 * reached, 5 finished. taskStates holds the state each task shows at its NPCs (the quest markers
 * of GameCanvas.updateTaskMarker): 0 not taken and the hero's level is too low (grey "!"), 1 not
 * taken and the hero may take it ("!"), 2 taken (grey "?"), 3 ready to hand in ("?"), 5 finished.
 * A task goes 0/1 -> 2 when the player accepts its offer (add), 2 -> 3 when a script reports its
 * goal reached (markGoalReached), and -> 5 when it is handed in (finishTask).
 */
public class RecordStore2 {

	private CharacterData[] tasks;
	public int[] taskStates;
	/** The hero level the 0/1 states were last worked out for. */
	private int heroLevel = 1;

	public RecordStore2() {
		// Starts empty so that a missing /task.tbd gives a book with no tasks rather than a null
		// array.
		tasks = new CharacterData[0];
		InputStream is = getClass().getResourceAsStream("/task.tbd");
		if (is != null) {
			try {
				DataInputStream dis = new DataInputStream(is);
				tasks = new CharacterData[dis.readInt()];
				for (int i = 0; i < tasks.length; i++) {
					tasks[i] = new CharacterData();
					tasks[i].name = dis.readUTF();
					tasks[i].level = dis.readByte();
					tasks[i].expReward = dis.readShort();
					tasks[i].goldReward = dis.readShort();
				}
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Sized after the read so that it has one state per task row.
		taskStates = new int[tasks.length];
		refresh();
	}

	/** Sets the hero level and works the states out again (the canvas calls it before it reads taskStates). */
	public void setHeroLevel(int level) {
		heroLevel = level;
		refresh();
	}

	/** Works taskStates out from the stored progress and the hero level. */
	private void refresh() {
		for (int id = 0; id < tasks.length; id++) {
			// Read from the global each time, so taskStates follows whatever saveGame or loadGame
			// left in "T" + id once refresh runs.
			int progress = ArgReader.get("T" + id).getValue();
			// Only the untaken state depends on level. For a task of level 5, a level 5 hero sees
			// 1 and a level 4 hero sees 0; states 2, 3 and 5 pass through unchanged.
			if (progress == 0 && heroLevel >= tasks[id].level)
				progress = 1;
			taskStates[id] = progress;
		}
	}

	private void setProgress(int id, int progress) {
		ArgReader.put("T" + id, new Command(progress));
		// Refreshes on every change so taskStates never lags the global it mirrors.
		refresh();
	}

	/** The task with this id, or null when there is none. */
	public CharacterData getTask(int id) {
		if (id < 0 || id >= tasks.length)
			return null;
		return tasks[id];
	}

	/** The player accepted the offered task. */
	public void add(SpriteHolder holder) {
		for (int id = 0; id < tasks.length; id++)
			if (tasks[id] == holder.task)
				setProgress(id, 2);
	}

	/** Op 85: the task's goal is reached; it can now be handed in. */
	public void markGoalReached(int id) {
		// Only a taken task advances. A report for a task in state 0, 3 or 5 changes nothing, so
		// repeats are harmless.
		if (ArgReader.get("T" + id).getValue() == 2)
			setProgress(id, 3);
	}

	/** Op 83: the task is handed in. */
	public void finishTask(int id) {
		// Sets 5 whatever the current state, taken or not.
		setProgress(id, 5);
	}

	/** Op 81: the task is taken and its goal not reached yet. */
	public boolean isTaskInProgress(int id) {
		return ArgReader.get("T" + id).getValue() == 2;
	}

	/** Op 82: the hero's level is high enough for the task. */
	public boolean meetsTaskLevel(int id) {
		CharacterData task = getTask(id);
		// An unknown id counts as not meeting the level.
		return task != null && heroLevel >= task.level;
	}

	/** Op 84: the task is ready to hand in (talk to the NPC who takes it). */
	public boolean isTaskReady(int id) {
		return ArgReader.get("T" + id).getValue() == 3;
	}

	/** Op 86: the task is finished. */
	public boolean isTaskFinished(int id) {
		return ArgReader.get("T" + id).getValue() == 5;
	}
}
