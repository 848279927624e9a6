package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Tickable {
	private GameCanvas parentCanvas;

	public static Font font = ResourceCache.defaultFont;
	private byte state;
	private byte nextState;
	private Image arrowImage2;
	private byte[] rawBytes;
	private TextPanel dialogAlt;
	private Image archiveIcon;
	public GameMap map;
	public int cameraX;
	public int selectedIndex;
	private int[] intValues;
	static MonsterType[] actionTypes;
	static UnitType[] itemTypes;
	static ItemType[] heroDefs;
	static SkillType[] effectPool;
	static DropType[] dropTypes;
	private Vector actors2 = new Vector(100, 20);
	private Vector actors3 = new Vector(20, 10);
	public Vector collidables = new Vector(20, 10);
	public Vector bagItems = new Vector(5, 1);
	public Vector effects = new Vector(5, 1);
	public Vector debris = new Vector(10, 1);
	public Vector events = new Vector(20, 5);
	public Vector effects2 = new Vector(10, 2);
	private int stateRecord;
	private Vector bubbles = new Vector(10);
	private boolean bubblesActive;
	private byte difficulty;
	private Image backImage;
	private Image panelImage;
	private Vector mapScripts = new Vector(5);
	private int dialogTimer;
	private int lastTileY;
	private int groundY = 106;
	private int frameSkip = 4;
	public static int battleStage;
	public static int[] slotX;
	public static int[] slotY;
	public static Sprite cursorSprite;
	public static Sprite companionActor;
	public static int coins;
	public static int[] panelPositions;
	public static byte pathProgress;
	public static byte[] pathCodes;
	public static boolean stepBlocked;
	public static byte chancesLeft;
	public static int columnCount;
	public static int gravity;
	private int bodyOffset;
	private int captionX;
	private int bodyWidth;
	public Player2 player;
	SecondaryPlayer ally;
	private int auxValue;
	boolean bossActive;
	public static String dataPath;
	public static String spritePath;
	public static Image digitsImage;
	public static Image mapImage2;
	public static Image baojiImage;
	public static Animation attackAnim;
	public static Animation defendSprite;
	public static Animation skillSprite;
	public static Animation bingdongAnim;
	private Animation extraSprite;
	private int blinkTimer;
	private int blinkDuration;
	private boolean dropsEnabled;
	int[][] attackOffsets = {{-28, -55}, {-41, -35}, {-28, 0}, {6, -35}};
	int[][] attackSizes = {{64, 48}, {47, 60}, {64, 48}, {50, 64}};
	public int screenWidth = 240;
	public int panelHeight = lineHeight + 6;
	int[] screenBuffer;

	/**
	 * Record layout: an int count, then fixed fields per entry. Fields read as UTF hold comma
	 * lists in which only the first number is required.
	 */
	private void loadItemTypes(String path) {
		InputStream stream = null;
		DataInputStream stream1 = null;
		try {
			stream = this.getClass().getResourceAsStream(path);
			stream1 = new DataInputStream(stream);
			int count = stream1.readInt();
			heroDefs = new ItemType[count];
			for (int i = 0; i < count; i++) {
				heroDefs[i] = new ItemType();
				heroDefs[i].kind = stream1.readByte();
				heroDefs[i].name = stream1.readUTF();
				heroDefs[i].category = stream1.readByte();
				heroDefs[i].spriteName = stream1.readUTF();
				heroDefs[i].iconName = stream1.readUTF();
				heroDefs[i].price = stream1.readInt();
				heroDefs[i].hp = stream1.readShort();
				heroDefs[i].mp = stream1.readShort();
				heroDefs[i].attack = stream1.readShort();
				heroDefs[i].defense = stream1.readShort();
				heroDefs[i].speed = stream1.readShort();
				heroDefs[i].slot = stream1.readByte();
				heroDefs[i].rarity = stream1.readByte();
				// A list such as "3,50" sets kind 3 and value 50; an empty first field makes
				// Byte.parseByte throw.
				String[] ss = ImageUtil.splitString(stream1.readUTF(), ',');
				heroDefs[i].bonusKind = Byte.parseByte(ss[0]);
				if (ss.length > 1) {
					heroDefs[i].bonusValue = Short.parseShort(ss[1]);
				}

				String[] ss1 = ImageUtil.splitString(stream1.readUTF(), ',');
				heroDefs[i].effectKind = Byte.parseByte(ss1[0]);
				if (ss1.length > 1) {
					heroDefs[i].effectValue = Short.parseShort(ss1[1]);
				}

				if (ss1.length > 2) {
					heroDefs[i].effectExtra = Short.parseShort(ss1[2]);
				}

				String[] ss2 = ImageUtil.splitString(stream1.readUTF(), ',');
				heroDefs[i].effectTarget = Byte.parseByte(ss2[0]);
				if (ss2.length > 1) {
					heroDefs[i].effectDuration = Short.parseShort(ss2[1]);
				}

				if (ss2.length > 2) {
					heroDefs[i].effectLimit = Short.parseShort(ss2[2]);
				}

				heroDefs[i].maxLevel = stream1.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (stream1 != null) {
					stream1.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same layout rules as loadItemTypes; field order must match the file exactly, since there are
	 * no markers between fields.
	 */
	private void loadSkillTypes(String path) {
		InputStream stream = null;
		DataInputStream stream1 = null;

		try {
			stream = this.getClass().getResourceAsStream(path);
			stream1 = new DataInputStream(stream);
			int count = stream1.readInt();
			effectPool = new SkillType[count];
			for (int i = 0; i < count; i++) {
				effectPool[i] = new SkillType();
				effectPool[i].kind = stream1.readByte();
				effectPool[i].name = stream1.readUTF();
				effectPool[i].category = stream1.readByte();
				effectPool[i].iconName = stream1.readUTF();
				effectPool[i].cost = stream1.readInt();
				effectPool[i].target = stream1.readByte();
				effectPool[i].range = stream1.readByte();
				effectPool[i].element = stream1.readByte();
				effectPool[i].level = stream1.readByte();
				effectPool[i].power = stream1.readShort();
				effectPool[i].maxLevel = stream1.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (stream1 != null) {
					stream1.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Releases loaded actors, clears every per-map list and the image cache, then puts the player,
	 * and the ally if present, back as the only sprites.
	 */
	private void resetBattleState() {
		for (int i = 0; i < actors2.size(); i++) {
			Sprite actor = (Sprite) actors2.elementAt(i);
			// Actors in stage 0 or 9 are skipped, not released, but are still dropped from the
			// list below.
			if (actor != null && actor.stage != 0 && actor.stage != 9) {
				actor.release();
				Object placeholder = null;
			}
		}

		ResourceCache.cache.clear();
		actors2.removeAllElements();
		mapScripts.removeAllElements();
		actors3.removeAllElements();
		collidables.removeAllElements();
		bagItems.removeAllElements();
		effects.removeAllElements();
		debris.removeAllElements();
		events.removeAllElements();
		effects2.removeAllElements();
		// The player is added again after the list is cleared, so player must be non-null here.
		addSprite(player);
		player.reset();
		player.clearTimers();
		if (ally != null) {
			addSprite(ally);
		}
	}

	private void loadMapImages() {
		mapImage2 = ImageUtil.loadImage((new StringBuffer()).append(dataPath).append("shanghai.p").toString());
		baojiImage = ImageUtil.loadImage((new StringBuffer()).append(dataPath).append("baoji.p").toString());
		digitsImage = ImageUtil.loadImage((new StringBuffer()).append(dataPath).append("huifu.p").toString());
		panelImage = ImageUtil.loadImage((new StringBuffer()).append(dataPath).append("lian.p").toString());
		Image[] images = new Image[1];
		images[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("attack.p").toString());
		attackAnim = Animation.load((new StringBuffer()).append(spritePath).append("attack.n").toString(), images);
		Image[] images1 = new Image[1];
		images1[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("fire_e.p").toString());
		defendSprite = Animation.load((new StringBuffer()).append(spritePath).append("effect.n").toString(), images1);
		Image[] images2 = new Image[1];
		images2[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("sprite.p").toString());
		skillSprite = Animation.load((new StringBuffer()).append(spritePath).append("sprite.n").toString(), images2);
		Image[] images3 = new Image[1];
		images3[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("bingdong.p").toString());
		bingdongAnim = Animation.load((new StringBuffer()).append(spritePath).append("bingdong.n").toString(), images3);
	}

	public void addSprite(Sprite sprite) {
		actors2.addElement(sprite);
	}

	public void spawnUnit(int id, int typeId, byte direction, int x, int y, boolean isPlayerSide) {
		Object placeholder = null;

		// Only advances i, and the result is never used.
		for (int i = 0; i < actionTypes.length && actionTypes[i].id != typeId; i++) {
		}

		Object placeholder2 = null;
		UnitType unitType = null;

		// If no type matches, unitType is left as the last entry in the table, not null.
		for (int i = 0; i < itemTypes.length; i++) {
			unitType = itemTypes[i];
			if (unitType.id == typeId) {
				break;
			}
		}

		Sprite sprite = new UnitSprite(id, unitType, x, y, isPlayerSide);
		sprite.active = true;
		if (sprite != null) {
			sprite.setDirection(direction);
			addSprite(sprite);
		}
	}

	public void spawnMonster(int id, int typeId, byte direction, int x, int y) {
		MonsterType monsterType = null;

		int i;
		// As in spawnUnit, a missing id leaves the last MonsterType selected; an empty table
		// passes null.
		for (i = 0; i < actionTypes.length; i++) {
			monsterType = actionTypes[i];
			if (monsterType.id == typeId) {
				break;
			}
		}

		Object placeholder = null;
		Object placeholder2 = null;

		for (i = 0; i < itemTypes.length && itemTypes[i].id != typeId; i++) {
		}

		Sprite sprite = new Enemy(id, monsterType, x, y);
		if (sprite != null) {
			sprite.setDirection(direction);
			addSprite(sprite);
		}
	}

	public void startIfSmallMode() {
		if (ConfigStore.get("SMALL").getInt() == 1) {
			initBattle();
		}
	}

	public void initBattle() {
		resetCounters();
		battleStage = 0;
		slotY = new int[18];
		slotX = new int[18];
		pathCodes = new byte[18];
		panelPositions = new int[3];

		// Lays out 18 rows, 108 px apart from y=142, each in a random lane: 0 is the left edge, 1
		// the center, 2 the right edge at pixelWidth-70.
		for (int i = 0; i < 18; i += 1) {
			int lane = ImageUtil.randomInt(0, 3);
			int laneX = 0;
			if (lane == 0) {
				laneX = 0;
			} else if (lane == 1) {
				// Center lane for a 60 px wide piece; with pixelWidth 240 this gives (240-60)/2 =
				// 90.
				laneX = (map.pixelWidth - 60 >> 1);
			} else {
				laneX = map.pixelWidth - 70;
			}

			pathCodes[i] = (byte) lane;
			// Row 0 always uses the center x, but pathCodes[0] is set to 2, not to the center lane
			// code 1.
			if (i == 0) {
				pathCodes[0] = 2;
				laneX = (map.pixelWidth - 60 >> 1);
			}

			spawnMonster(i, 62, (byte) 0, laneX, 142 + i * 108);
			// Slot points sit at the middle of the piece (x+30) and 10 px below its top.
			slotX[i] = laneX + 30;
			slotY[i] = 142 + i * 108 + 10;
		}

		panelPositions[0] = 30;
		panelPositions[1] = (map.pixelWidth - 60 >> 1) + 30;
		panelPositions[2] = map.pixelWidth - 40;
		// Ids 198 and 199 must not clash with the row ids 0..17, because findEntityById looks them
		// up right after.
		spawnMonster(198, 63, (byte) 0, 0, 0);
		spawnMonster(199, 23, (byte) 0, 0, 0);
		cursorSprite = findEntityById(199);
		companionActor = findEntityById(198);
		switch (pathCodes[1]) {
		case 0:
			companionActor.setDirection((byte) 0);
			break;
		case 1:
			companionActor.setDirection((byte) 1);
			break;
		case 2:
			companionActor.setDirection((byte) 2);
		}

		companionActor.x = slotX[1] - 10;
		companionActor.y = slotY[1] + 10;
		companionActor.visible = false;
		cursorSprite.visible = true;
		cursorSprite.x = player.x;
		cursorSprite.y = player.y;
		// Each start uses up one chance; nothing here checks it against zero, so the byte can go
		// negative.
		--chancesLeft;
		pathProgress = 2;
		stepBlocked = false;
	}

	public void resetCounters() {
		columnCount = 8;
		gravity = 4;
		battleStage = 0;
		slotX = null;
		slotY = null;
		cursorSprite = null;
		coins = 0;
		panelPositions = null;
	}

	public void addMessage(String text) {
		// Full-width 240 px panel; only the first queued message starts hidden, while later ones
		// start visible.
		TextPanel panel = new TextPanel(text, 240, 1, font, font.getHeight() + 2);
		panel.pad = 240;
		if (this.bubbles.isEmpty()) {
			panel.hidden = true;
		} else {
			panel.hidden = false;
		}

		this.bubbles.addElement(panel);
		this.bubblesActive = true;
	}

	/**
	 * Builds the loot for a defeated unit and spawns it as pickup sprites; does nothing while
	 * dropsEnabled is false.
	 */
	void dropLoot(UnitSprite unit) {
		if (!dropsEnabled) {
			return;
		}

		int offset = 0;
		Vector drops = new Vector(9);
		// A coin flip, 0 or 1, that picks between the two candidates in each case below.
		int roll = ImageUtil.randomInt(0, 2);
		switch (unit.sortId) {
		case 202:
			// Type 202 drops only above level 5; below 40 it uses one pair of entries, from 40 up
			// the other.
			if (unit.level > 5) {
				if (unit.level < 40) {
					if (roll == 0) {
						drops.addElement(new ItemDrop(heroDefs[14]));
					} else {
						drops.addElement(new ItemDrop(heroDefs[19]));
					}
				} else if (roll == 0) {
					drops.addElement(new ItemDrop(heroDefs[16]));
				} else {
					drops.addElement(new ItemDrop(heroDefs[20]));
				}
			}
			break;
		case 203:
			if (roll == 0) {
				drops.addElement(new ItemDrop(heroDefs[12]));
			} else {
				drops.addElement(new ItemDrop(heroDefs[22]));
			}
			break;
		case 206:
			if (roll == 0) {
				drops.addElement(new ItemDrop(heroDefs[13]));
			} else {
				drops.addElement(new ItemDrop(heroDefs[17]));
			}
			break;
		case 220:
			if (roll == 0) {
				drops.addElement(new ItemDrop(heroDefs[15]));
			} else {
				drops.addElement(new ItemDrop(heroDefs[24]));
			}
			break;
		case 222:
			if (roll == 0) {
				drops.addElement(new ItemDrop(heroDefs[21]));
			} else {
				drops.addElement(new ItemDrop(heroDefs[25]));
			}
			break;
		case 233:
			if (roll == 0) {
				drops.addElement(new ItemDrop(heroDefs[16]));
			} else {
				drops.addElement(new ItemDrop(heroDefs[20]));
			}
			break;
		default:
		}

		// The type-specific drops above add at most one entry, so this test never blocks the 15%
		// skill drop.
		if (drops.size() >= 9) {
		} else if (ImageUtil.randomInt(0, 100) < 15) {
			if (unit.level < 10) {
				if (ImageUtil.randomInt(0, 2) == 0) {
					drops.addElement(new SkillSprite(effectPool[0], 1));
				} else {
					drops.addElement(new SkillSprite(effectPool[4], 1));
				}
			} else if (unit.level < 20) {
				if (ImageUtil.randomInt(0, 2) == 0) {
					drops.addElement(new SkillSprite(effectPool[1], 1));
				} else {
					drops.addElement(new SkillSprite(effectPool[5], 1));
				}
			} else if (unit.level < 30) {
				if (ImageUtil.randomInt(0, 2) == 0) {
					drops.addElement(new SkillSprite(effectPool[2], 1));
				} else {
					drops.addElement(new SkillSprite(effectPool[6], 1));
				}
			} else if (ImageUtil.randomInt(0, 2) == 0) {
				drops.addElement(new SkillSprite(effectPool[3], 1));
			} else {
				drops.addElement(new SkillSprite(effectPool[7], 1));
			}
		}

		// Indexes itemTypes by sortId - 200, so sortId must be at least 200 and within the table,
		// or this throws.
		for (int i = 0; i < itemTypes[unit.sortId - 200].dropChances.length; i++) {
			if (ImageUtil.randomInt(0, 100) < itemTypes[unit.sortId - 200].dropChances[i]) {
				drops.addElement(new DropSprite(dropTypes[itemTypes[unit.sortId - 200].dropTypeIndices[i]], 1));
			}
		}

		// This sprite is added for every defeated unit, even when the drop list below ends up
		// empty.
		addSprite(
				new Enemy(
						-100 - offset, actionTypes[54], unit.x, unit.y, (byte) 8, (byte) 10, 300, (ImageUtil.randomInt(
								0, 2) == 1), this.player, null));
		int size = drops.size();
		if (size <= 0) {
			return;
		} else if (size == 1) {
			this.addSprite(new Enemy(-100 - size, actionTypes[25], unit.x, unit.y, (byte) 8, (byte) 10, 300,
					(ImageUtil.randomInt(0, 2) == 1), this.player, drops.elementAt(0)));
			return;
		}

		// scatter the drops over random cells of a 3x3 grid around the unit
		Vector cells = new Vector(9);

		for (int i = 0; i < 9; ++i) {
			cells.addElement(new Integer(i));
		}

		// Picks distinct cells by drawing from the shrinking list, so no two drops share a cell;
		// stops as soon as every drop is placed.
		for (int i = 0; i < 9; ++i) {
			int pick = ImageUtil.randomInt(0, cells.size());
			Integer cell = (Integer) cells.elementAt(pick);
			cells.removeElementAt(pick);
			// Cell 0..8 maps to a column offset of -1..1 and a row offset of -1..1, 30 px apart;
			// cell 5 gives (+30, 0).
			int dropX = unit.x + (cell.intValue() % 3 - 1) * 30;
			int dropY = unit.y + (cell.intValue() / 3 - 1) * 30;
			// Clamps each drop at least 15 px inside the map edges, so drops near a border can
			// land on top of each other.
			if (dropX < 15) {
				dropX = 15;
			}

			if (dropX > this.map.pixelWidth - 15) {
				dropX = this.map.pixelWidth - 15;
			}

			if (dropY < 15) {
				dropY = 15;
			}

			if (dropY > this.map.pixelHeight - 15) {
				dropY = this.map.pixelHeight - 15;
			}

			// Decremented before use, so drops are taken from the end of the Vector and the id
			// becomes -100 - (drops left).
			--size;
			this.addSprite(new Enemy(-100 - size, actionTypes[25], dropX, dropY, (byte) 8, (byte) 10, 300,
					(ImageUtil.randomInt(0, 2) == 1), this.player, drops.elementAt(size)));
			if (size <= 0) {
				break;
			}
		}

	}

	/**
	 * False if any living collidable overlaps the player's attack box for the direction it faces;
	 * only directions 0 to 3 are checked.
	 */
	public boolean isAreaFree() {
		for (int i = 0; i < collidables.size(); i++) {
			Sprite collidable = (Sprite) collidables.elementAt(i);
			// Every element of collidables must be a UnitSprite or this cast fails.
			if (!((UnitSprite) collidable).isDead()) {
				switch (player.dir) {
				case 0:
					// Direction 1 uses box 2 and direction 2 uses box 1, so the attackOffsets rows
					// are not in direction order.
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[0][0], player.y + attackOffsets[0][1],
							attackSizes[0][0], attackSizes[0][1], collidable.x + collidable.frames.boxB.x,
							collidable.y + collidable.frames.boxB.y, collidable.frames.boxB.width,
							collidable.frames.boxB.height)) {
						return false;
					}
					break;
				case 1:
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[2][0], player.y + attackOffsets[2][1],
							attackSizes[2][0], attackSizes[2][1], collidable.x + collidable.frames.boxB.x,
							collidable.y + collidable.frames.boxB.y, collidable.frames.boxB.width,
							collidable.frames.boxB.height)) {
						return false;
					}
					break;
				case 2:
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[1][0], player.y + attackOffsets[1][1],
							attackSizes[1][0], attackSizes[1][1], collidable.x + collidable.frames.boxB.x,
							collidable.y + collidable.frames.boxB.y, collidable.frames.boxB.width,
							collidable.frames.boxB.height)) {
						return false;
					}
					break;
				case 3:
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[3][0], player.y + attackOffsets[3][1],
							attackSizes[3][0], attackSizes[3][1], collidable.x + collidable.frames.boxB.x,
							collidable.y + collidable.frames.boxB.y, collidable.frames.boxB.width,
							collidable.frames.boxB.height)) {
						return false;
					}
				}

			}
		}

		return true;
	}

	/**
	 * Returns the index of the first box, 0 to 3, that touches a living collidable; otherwise it
	 * keeps the player's current direction.
	 */
	public int findOpenSide() {
		for (int i = 0; i < collidables.size(); i++) {
			Sprite collidable = (Sprite) collidables.elementAt(i);
			if (!((UnitSprite) collidable).isDead()) {
				for (int j = 0; j < 4; j++) {
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[j][0], player.y + attackOffsets[j][1],
							attackSizes[j][0], attackSizes[j][1], collidable.x + collidable.frames.boxB.x,
							collidable.y + collidable.frames.boxB.y, collidable.frames.boxB.width,
							collidable.frames.boxB.height)) {
						return j;
					}
				}
			}
		}

		return player.dir;
	}

	void initGameOver() {
		Image[] images = new Image[1];
		images[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("gameover.p").toString());
		extraSprite = Animation.load((new StringBuffer()).append(spritePath).append("gameover.n").toString(), images);
		bossActive = true;
		blinkTimer = 0;
		// Last frame index of action 0; the cast to byte wraps if there are more than 128 frames.
		blinkDuration = (byte) (extraSprite.actions[0].frameCount - 1);
		state = 126;
	}

	// fills the buffer with semi-transparent black
	public void initScreenBuffer() {
		// Allocated once, on first use; later calls keep the existing buffer even if screenWidth
		// or panelHeight have changed since.
		if (screenBuffer == null) {
			// One int per pixel of a screenWidth x panelHeight strip, 240 pixels wide and
			// panelHeight rows tall by default.
			screenBuffer = new int[screenWidth * panelHeight];

			for (int i = 0; i < screenBuffer.length; ++i) {
				// Opaque black, alpha 0xFF, RGB 0; the next line keeps only the RGB and sets alpha
				// to 0x90, so every pixel ends up 0x90000000.
				this.screenBuffer[i] = -16777216;
				this.screenBuffer[i] = this.screenBuffer[i] & 16777215 | -1879048192;
			}
		}

	}

	/**
	 * Draws the shared overlay strip; call initScreenBuffer first, since screenBuffer stays null
	 * until then.
	 */
	public void drawScreenBuffer(Graphics graphics, int x, int y, int alpha) {
		ImageUtil.drawRgbTransformed(graphics, screenBuffer, x, y, screenWidth, panelHeight, alpha, true);
	}
}
