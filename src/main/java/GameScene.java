/*
 * Runs the map exploration screen. It loads a map with its tiles, sprites, treasure boxes and
 * roles behind a progress bar, updates and draws each frame, and dispatches key and pointer input
 * according to state and subState. loadScene raises progressTarget in steps while it works. paint
 * moves the bar toward that target and switches to state 2, subState 1 once loadingDone is true
 * and the bar is full. In state 2, paint first updates the camera, the nearby sprite, box and
 * event, unit movement and the timed effects, then draws the map and the overlay for the current
 * subState, and finally walks the hero from held keys. Much of the data lives in GameSaveData and
 * is reached both through this and through GameCanvas.instance.scene.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
	/**
	 * Top-level mode read by paint and keyPressed: 1 draws the loading screen, 2 runs and draws
	 * the map, 3 shows the defeat text. Value 0 is set while resources are dropped after a battle
	 * and on return to the cover.
	 */
	public byte state;

	/**
	 * Selects the overlay that owns input in state 2: 1 free walking, 2 chat box, 3 message box, 4
	 * shop, 5 dialog menu, 6 battle, 7 SMS screen, 8 and 9 full-screen prompts.
	 */
	byte subState;

	/**
	 * Percentage the loading bar may climb to. paint raises loadProgress by 3 per frame until it
	 * meets this value.
	 */
	private byte progressTarget;

	/**
	 * Map size in screen units, copied from tileMap in loadScene. It clamps the camera and bounds
	 * every role placed on the map.
	 */
	public static short mapWidth;

	public static short mapHeight;

	private short cameraX;

	private short cameraY;

	/**
	 * Shift that centres a map narrower than the screen. paint computes it, and the pointer
	 * handlers subtract it when turning screen points into map points.
	 */
	private static int offsetX;

	private static int offsetY;

	TileMap tileMap;

	SpriteLayer spriteLayer;

	OptionMenu dialogMenu;

	ChatBox chatBox;

	FusionScreen shopMenu;

	TreasureBox pendingBox;

	public Battle gameMenu;

	SmsPurchaseScreen subMenu;

	ScreenWipe screenWipe;

	SpeechBubble speechBubble;

	EventManager npcManager;

	TextPanel textPanel;

	/**
	 * Sprite above which the emotion animation is drawn while the chat box is shown.
	 */
	Unit focusSprite;

	private Unit cacheSprite;
	private Unit removingSprite;
	Unit hoveredSprite;

	private String currentMapName;

	boolean loadingDone = false;

	private byte loadProgress;

	/**
	 * A value above 0 asks createRoles to use that 1-based row of the scene's spawn table.
	 */
	public static short spawnRow;
	private boolean isRevisit;

	boolean hasPendingBox = false;

	boolean hasTarget = false;

	private boolean hasSelection = false;

	/**
	 * Lines for the subState 3 message box. paint appends a red continue line after them.
	 */
	public String[] messageLines;

	/**
	 * First visible row of the message box or prompt text. keyPressed moves it and paint reads it.
	 */
	public byte scrollIndex;

	byte storyIndex;

	/**
	 * While set, paint shifts the map down by 4 on every fourth frame.
	 */
	boolean shaking;

	private byte shakeOffset;

	private String storyText;
	private String[] storyLines;
	private int storyScrollY;
	private int storyStartY;

	/**
	 * While set, paint blacks out the screen with a rest caption and counts restTimer down, then
	 * resumes the event manager.
	 */
	boolean restFlag;

	public byte restTimer;

	/**
	 * True from startBattleTransition until paint has tried to build the battle.
	 */
	public boolean battlePending;
	private short[] pendingEnemyIds;
	private short[] pendingEnemyLevels;

	/**
	 * Countdown shared by the script flash (flashing) and the battle lead-in (pendingTransition).
	 */
	public byte fadeTimer;

	/**
	 * Armed by startBattleTransition. While it is set, paint flashes the screen and builds the
	 * battle when fadeTimer runs out.
	 */
	private boolean pendingTransition;
	private boolean removing;
	private byte removeTimer;
	public String lastMapName;
	public static boolean isLoadingShop;
	private static boolean endingShown;
	public boolean inputEnabled;
	private boolean storyDone;
	private String sceneDescription;
	private Image cachedImage;
	/**
	 * Emotion animations indexed by ChatBox.emotion. The array is static, so it persists across
	 * scenes until releaseResources clears it.
	 */
	static Sprite2[] animations;

	private String[] animationPaths = {
			"/av/em.av", "/av/fanu.av", "/av/han.av", "/av/jiong.av", "/av/kaixin.av",
			"/av/love.av", "/av/yiwen.av"
	};

	/**
	 * Row count of the message box. paint sets it to 3, and the subState 3 key handler uses it as
	 * the scroll window.
	 */
	short boxLines;
	boolean flashing;
	/**
	 * paint draws the state 2 picture only on frames where frameCount is divisible by this value.
	 * It is set from Settings.kind in loadScene.
	 */
	private int frameSkip = 0;
	int frameIncrement = 0;
	/**
	 * Changed by confirm and left soft while a speech bubble is shown.
	 */
	int bubbleState = 2;
	/**
	 * While set, paint draws the speech bubble and the walking-mode key handling acts on the
	 * bubble instead of on the scene.
	 */
	boolean bubbleVisible;
	/**
	 * Frame counter for the hero's idle animation. Positive values count the standing time, and
	 * values down to -20 count the idle play.
	 */
	private int idleTimer;
	private byte blinkFrame;
	boolean moving;
	boolean dirty;
	boolean showHint;
	private byte hintDelay;
	public String pendingName;
	/**
	 * Distance the scripted camera pan has moved so far. It is reset when the pan ends.
	 */
	private static int moveAccum = 0;
	private boolean idlePlaying;
	/**
	 * Touch start and current drag point in map coordinates, drawn as a rectangle by
	 * drawDebugOverlay.
	 */
	private int touchStartX;
	private int touchStartY;
	private int dragX;
	private int dragY;
	/**
	 * Toast text shown near the top. toastTimer counts the state 2 paint calls that remain.
	 */
	private boolean toastActive;
	private String toastText;
	private short toastTimer;
	/**
	 * Scripted camera pan set by startScroll and stepped in paint.
	 */
	private boolean scrolling;
	private short scrollDistance;
	private byte scrollDirection;
	/**
	 * While set, paint fills the screen white. Both flash effects toggle it.
	 */
	private boolean flashOn;
	int textSpeed;
	/**
	 * While set, storyPanel is drawn over everything and right soft skips it.
	 */
	boolean storyActive;
	StoryPanel storyPanel;
	boolean creatingHero;
	boolean allocatingElements;

	public GameScene()
	{
		// Only the wipe and the story panel are built here. Everything tied to a map waits for
		// loadMap.
		screenWipe = new ScreenWipe();
		storyPanel = new StoryPanel();
	}

	/**
	 * Starts a new game: after loadAll, defaultScene goes through loadMap, which acts only when
	 * its scene data loads.
	 */
	public final void enter() {
		// A new game starts in phase 1, also after a game left in a later phase.
		GameSaveData.phase = 1;
		GameSaveData.loadAll();
		loadMap(GameSaveData.defaultScene);
	}

	/**
	 * Resumes from the slot labelled mapId. pendingData is cleared first, then the slot's
	 * currentScene is loaded.
	 */
	public final void enterMap(String mapId) {
		GameCanvas.instance.pendingData = null;
		GameSaveData.loadSlotByLabel(mapId);
		loadMap(GameSaveData.currentScene);
	}

	/**
	 * When loadSceneData fails nothing changes: currentScene, currentMapName and state keep their
	 * values.
	 */
	public final void loadMap(int mapIndex) {
		if (GameSaveData.loadSceneData(mapIndex)) {
			GameSaveData.currentScene = (short) mapIndex;
			currentMapName = GameSaveData.mapName;
			resetState();
		}
	}

	/**
	 * A SceneLoader is created only on the switch into state 1, so a call made while already
	 * loading does not start a second one. loadingDone is cleared either way, so paint waits for
	 * the new load.
	 */
	public final void resetState() {
		loadingDone = false;
		if (state != 1) {
			state = 1;
			new SceneLoader(this);
		}
		shakeOffset = 0;
	}

	/**
	 * Drops the current map, sprite layer, battle, chat box and shop so that a new map, a battle
	 * or a shop can be loaded. The hero's walk target is cleared first so that it stands still
	 * after the next load.
	 */
	public final void releaseResources() {
		if (GameConfig2.debug) System.out.println("清除资源clearResource()");

		if (GameSaveData.roles != null && GameSaveData.roles[0] != null) {
			GameSaveData.roles[0].targetIndex = -1;
			GameSaveData.roles[0].moving = false;
		}

		// The hero's animation goes with the layer. createRoles gives the hero a new one on the
		// next load in both of its branches.
		if (spriteLayer != null) {
			GameSaveData.roles[0].animation = null;
			if (spriteLayer.sprites != null) {
				spriteLayer.sprites = null;
			}
			if (spriteLayer.images != null) {
				spriteLayer.release();
			}
			spriteLayer = null;
		}
		tileMap = null;
		gameMenu = null;
		chatBox = null;
		shopMenu = null;
		System.gc();
		// On the two listed models the sprite references, the shared emotion animations and the
		// image cache are kept across the release.
		if (!GameConfig2.model.equals("N7610") && !GameConfig2.model.equals("N73")) {
			focusSprite = null;
			cacheSprite = null;
			removingSprite = null;
			hoveredSprite = null;
			animations = null;
			Images.clearCache();
		}
		// The thread sleeps 500 ms after the gc request. An interrupt is only printed.
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (GameConfig2.debug) {
			System.out.println("清除资源结束");
		}
	}

	/**
	 * Builds the scene for GameSaveData.mapName. It releases the old scene, loads tiles, the
	 * sprite layer, boxes and roles, the event script and the scene description, aims the camera
	 * at the hero and starts a random screen wipe. progressTarget is raised at each stage for the
	 * loading bar.
	 */
	public final void loadScene() {
		inputEnabled = true;
		showHint = false;
		hintDelay = 0;
		releaseResources();
		idleTimer = 50;
		isRevisit = false;
		// A revisit is a reload of the map just left while spawnRow is below 0. spawnRow is
		// set to -1 at the end of every load, so only a caller that sets it again forces fresh
		// placement. A revisit keeps npcManager, sceneDescription and the hero's position.
		if (lastMapName != null && lastMapName.equals(currentMapName) && spawnRow < 0) {
			isRevisit = true;
		}
		// Kind 0 draws every frame, and kinds 1 and 2 draw every second frame. frameIncrement is 2
		// only for kind 2. Any other kind leaves both values as they were.
		if (Settings.kind == 0) {
			frameSkip = 1;
			frameIncrement = 1;
		} else if (Settings.kind == 1) {
			frameSkip = 2;
			frameIncrement = 1;
		} else if (Settings.kind == 2) {
			frameSkip = 2;
			frameIncrement = 2;
		}
		progressTarget = 10;

		// loadScene begins with releaseResources, so these are rebuilt on every load except on the
		// two listed models, where they survive.
		if (animations == null) {
			animations = new Sprite2[animationPaths.length];
			for (byte i = 0; i < animationPaths.length; i++) {
				animations[i] = new Sprite2();
				animations[i].load(animationPaths[i]);
			}
		}

		// lastMapName is updated after the revisit test, so the next load compares against this
		// map.
		lastMapName = currentMapName;
		progressTarget = 20;
		if (tileMap == null) {
			tileMap = new TileMap();
		} else {
			tileMap.clear();
			System.gc();
			try {
				Thread.sleep(20L);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		// Tile images are loaded only when the map file loads. The sizes below are read either
		// way.
		if (tileMap.load("/map/" + GameSaveData.mapName)) {
			tileMap.loadImages("/map/pics/", -1);
		}
		mapWidth = tileMap.getWidth();
		mapHeight = tileMap.getHeight();
		progressTarget = 50;
		spriteLayer = null;
		spriteLayer = new SpriteLayer();

		// The sprite file name puts sceneIdText between "s" and "sp.dat". For example, sceneIdText
		// "12" gives /building/s12sp.dat.
		String data = "/building/s" + GameSaveData.sceneIdText + "sp.dat";

		spriteLayer.load(data, "/map/pics/", "/map/pics/", null, null, null, null, -1, 0);
		// Boxes are added first, then the roles from createRoles. Either array may be null, and
		// the loop guards treat null as empty.
		TreasureBox[] boxes = createBoxes();

		for (int i = 0; boxes != null && i < boxes.length; i++) {
			spriteLayer.add(boxes[i]);
		}

		Unit[] returnRoles = createRoles();

		for (int i = 0; returnRoles != null && i < returnRoles.length; i++) {
			spriteLayer.add(returnRoles[i]);
		}
		progressTarget = 90;
		if (!isRevisit) {
			npcManager = new EventManager();
			// The event file name uses currentScene, so scene 7 reads /bin/s7e.txt, and the events
			// are loaded for the current phase.
			npcManager.load("/bin/s" + GameSaveData.currentScene + "e.txt", GameSaveData.phase);

			// The scene table is parsed once and cached in GameSaveData. The index of the row
			// whose column 0 equals currentScene picks the sceneNames entry. With no match,
			// sceneDescription keeps its previous text.
			if (GameSaveData.sceneTable == null) {
				String specialData = TextUtil.readText("/bin/sn.bin");
				GameSaveData.sceneTable = TextUtil.parseTable(specialData, "data:", "dataEnd", null, "\t");
			}
			for (int i = 0; i < GameSaveData.sceneTable.length; i++) {
				if (TextUtil.toInt(GameSaveData.sceneTable[i][0]) == GameSaveData.currentScene) {
					sceneDescription = GameSaveData.sceneNames[i];
					break;
				}
			}
		}
		// NPCs that are not in the party get their behaviour reset before play starts.
		reloadSprites();
		// 镜头对准主角
		if (GameSaveData.roles[0] != null) {
			cameraX = (short) (GameSaveData.roles[0].x - GameCanvas.instance.getWidth() / 2);
			cameraY = (short) (GameSaveData.roles[0].y - GameCanvas.instance.getHeight() / 2);
		}
		// The camera is clamped to the range from 0 to map size minus screen size, and falls back
		// to 0 when the map is smaller than the screen. For example, a 400-wide map, a 240-wide
		// screen and the hero at x 380 give 260, which is cut to 160.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > mapWidth - GameCanvas.instance.getWidth()) {
			cameraX = (short) (mapWidth - GameCanvas.instance.getWidth());
			if (cameraX < 0) {
				cameraX = 0;
			}
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > mapHeight - GameCanvas.instance.getHeight()) {
			cameraY = (short) (mapHeight - GameCanvas.instance.getHeight());
			if (cameraY < 0) {
				cameraY = 0;
			}
		}
		spawnRow = -1;

		// The wipe mode is the non-negative random value divided by a step of MAX_VALUE /
		// defaultMode. For example, defaultMode 4 gives a step of 536870911, so a random value of
		// 1,200,000,000 picks mode 2.
		int step = Integer.MAX_VALUE / ScreenWipe.defaultMode;
		final int rnd = Math.abs(GameCanvas.random.nextInt());
		int newIndex = rnd / step;
		screenWipe.setMode(newIndex);

		screenWipe.start();

		inputEnabled = false;
		if (GameConfig2.debug) System.out.println("载入完毕");
		progressTarget = 100;
		// The hero always leaves a load untransformed and not busy.
		if (GameSaveData.roles[0] != null) {
			GameSaveData.roles[0].transformed = false;
			GameSaveData.roles[0].busy = false;
		}
		// Mode 0 is also the mode this class uses to resume events after messages, rests and
		// removals.
		npcManager.setMode(0);
		if (!GameConfig2.model.equals("N7610") && !GameConfig2.model.equals("N73")) {
			Images.clearCache();
		}
	}

	/**
	 * Builds the unit list for the sprite layer: the party from GameSaveData.roles first, then the
	 * NPCs listed in /bin/s<scene>r.bin. It returns null when the list is empty.
	 */
	private Unit[] createRoles() {
		Unit[] rr = null;

		final short sceneId = GameSaveData.currentScene;
		final byte phase = GameSaveData.phase;
		Vector roles = new Vector();

		// The scene change text is read once and cached in GameSaveData for later loads.
		if (GameSaveData.sceneChangeData == null) {
			GameSaveData.sceneChangeData = TextUtil.readText("/bin/sceneChange.bin");
		}

		// The hero slot is replaced when another hero is active. In both branches the animation is
		// reloaded from roleImages[id - 1] on every load.
		if (GameSaveData.roles[0].id != GameSaveData.heroId) {
			GameSaveData.roles[0] = null;
			GameSaveData.roles[0] = GameSaveData.createRole(GameSaveData.heroId);
			GameSaveData.roles[0].controlType = 1;
			GameSaveData.roles[0].animation = new Sprite2();
			GameSaveData.roles[0].animation.load(GameSaveData.roleImages[GameSaveData.heroId - 1]);
			// A freshly created hero gets stats from initRole only when createRole left them null.
			if (GameSaveData.roles[0].stats == null) {
				GameSaveData.initRole(GameSaveData.roles[0]);
			}
		} else {
			GameSaveData.roles[0].controlType = 1;
			GameSaveData.roles[0].animation = new Sprite2();
			GameSaveData.roles[0].animation.load(GameSaveData.roleImages[GameSaveData.roles[0].id - 1]);
		}

		if (!isRevisit) {
			// On a fresh placement the hero is bounded by the new map's size.
			GameSaveData.roles[0].boundWidth = mapWidth;
			GameSaveData.roles[0].boundHeight = mapHeight;
			RoleSave saved;

			// A position stored in the save is used once, right after a save is loaded. Clearing
			// loadedFromSave makes later map changes use the spawn points.
			if ((saved = GameSaveData.findRoleSave(GameSaveData.roles[0].id)) != null && GameSaveData.loadedFromSave) {
				GameSaveData.roles[0].setPosition(saved.posX, saved.posY);
				GameSaveData.roles[0].setDirection(saved.direction);
				GameSaveData.loadedFromSave = false;
			} else {
				// Spawn rows are [x, y, direction]. A positive spawnRow within range picks its
				// 1-based row, so 2 picks row 1. Otherwise the 1-based default row from "DP" is
				// used. A one-row table is always used as is.
				short[][] spawnPoints = TextUtil.parseShortTable(GameSaveData.sceneChangeData, "S" + sceneId + "P:", "S" + sceneId + "PEnd", "=");
				byte defaultRow = TextUtil.getByte(GameSaveData.sceneChangeData, "S" + sceneId + "DP");
				if (spawnPoints != null) {
					if (spawnPoints.length > 1) {
						if (spawnRow > 0) {
							if (spawnRow <= spawnPoints.length) {
								GameSaveData.roles[0].setPosition(spawnPoints[spawnRow - 1][0], spawnPoints[spawnRow - 1][1]);
								GameSaveData.roles[0].setDirection(spawnPoints[spawnRow - 1][2]);
							} else {
								GameSaveData.roles[0].setPosition(spawnPoints[defaultRow - 1][0], spawnPoints[defaultRow - 1][1]);
								GameSaveData.roles[0].setDirection(spawnPoints[defaultRow - 1][2]);
							}
						} else {
							GameSaveData.roles[0].setPosition(spawnPoints[defaultRow - 1][0], spawnPoints[defaultRow - 1][1]);
							GameSaveData.roles[0].setDirection(spawnPoints[defaultRow - 1][2]);
						}
					} else {
						GameSaveData.roles[0].setPosition(spawnPoints[0][0], spawnPoints[0][1]);
						GameSaveData.roles[0].setDirection(spawnPoints[0][2]);
					}
				} else {
					// Without a spawn table the hero keeps its previous coordinates.
					System.out.println("取不到人物的场景坐标点");
				}
			}
			for (int x = 0; x < GameSaveData.roles.length; x++) {
				roles.addElement(GameSaveData.roles[x]);
			}
			// Scene 1 shows the hero alone and hides the other party members. Every other scene
			// shows the whole party. The hero's speed is 3 in both cases.
			if (GameSaveData.currentScene == 1) {
				GameSaveData.roles[0].speed = 3;
				for (int x = 0; x < GameSaveData.roles.length; x++) {
					GameSaveData.roles[0].visible = true;
					if (x != 0) {
						GameSaveData.roles[x].visible = false;
					}
				}
			} else {
				GameSaveData.roles[0].speed = 3;
				for (int x = 0; x < GameSaveData.roles.length; x++) {
					GameSaveData.roles[x].visible = true;
				}
			}
			// Trail and followers are set up after the hero has been placed.
			GameSaveData.roles[0].initTrail();
			GameSaveData.syncFollowers();
		} else {
			for (int x = 0; x < GameSaveData.roles.length; x++) {
				roles.addElement(GameSaveData.roles[x]);
			}
			// A revisit keeps the hero's position and only turns the hero to Unit.lastDirection.
			GameSaveData.roles[0].setDirection(Unit.lastDirection);

			// On a revisit to scene 1 the hero moves at speed 4 and the other members stay hidden.
			// In other scenes visibility and speed are left as they were.
			if (GameSaveData.currentScene == 1) {
				GameSaveData.roles[0].speed = 4;
				for (int x = 0; x < GameSaveData.roles.length; x++) {
					if (x != 0) {
						GameSaveData.roles[x].visible = false;
					}
				}
			}
		}
		// The file lists role ids under "roles". Each id has a role<id>: to role<id>End section
		// holding "amount" groups, and each group holds phase, pos as x, y and direction, and
		// walk.
		String roleText = TextUtil.readText("/bin/s" + sceneId + "r.bin");

		if (roleText != null) {
			short[] ids = TextUtil.getShorts(roleText, "roles");

			for (int i = 0; i < ids.length; i++) {
				String groupData;

				if ((groupData = TextUtil.extractSection(roleText, "role" + ids[i] + ":", "role" + ids[i] + "End")) == null) {
					continue;
				}
				final byte amount = TextUtil.getByte(groupData, "amount");

				final short roleNumber = ids[i];

				for (int j = 0; j < amount; j++) {
					String group;
					final byte[] phases;

					group = TextUtil.extractSection(groupData, "group" + (j + 1) + ":", "group" + (j + 1) + "End");
					phases = TextUtil.getBytes(group, "phase");

					short[] position = TextUtil.getShorts(group, "pos");

					final byte patrol = TextUtil.getByte(group, "walk");

					// For each role only the first group whose phase list holds the current phase,
					// or that has no list, places it. A role in the team or in removedRoleIds
					// stops the search.
					if ((phases != null && TextUtil.contains(phases, phase)) || phases == null) {
						if (TextUtil.contains(GameSaveData.roleIds, roleNumber) || TextUtil.contains(GameSaveData.removedRoleIds, roleNumber)) {
							if (GameConfig2.debug) System.out.println("精灵" + roleNumber + "在队伍里不加入场景");
							break;
						}
						int rid = GameSaveData.indexOfRole(roleNumber);
						Unit returnRole = null;
						// Still images (.gf or .png, in any case) become a Unit built from one
						// image. Any other file is loaded as an animation.
						if (GameSaveData.roleImages[rid].toLowerCase().endsWith(".gf") || GameSaveData.roleImages[rid].toLowerCase().endsWith(".png")) {
							returnRole = new Unit(Images.load(GameSaveData.roleImages[rid]));
							returnRole.getBox(1);
						} else {
							Sprite2 sprite = new Sprite2();
							sprite.load(GameSaveData.roleImages[rid]);
							returnRole = new Unit(sprite);
						}
						returnRole.id = roleNumber;
						returnRole.kind = 1;
						returnRole.roleType = 2;
						returnRole.name = GameSaveData.roleNames[rid];
						// An NPC placed within 10 of the hero on both axes is pushed 10 further
						// away along x. For example, with the hero at (100, 50) and the NPC at
						// (95, 55), 95 is at most 100, so the NPC moves to x 85.
						if ((Math.abs(GameSaveData.roles[0].x - position[0]) < 10) && Math.abs(GameSaveData.roles[0].y - position[1]) < 10) {
							if (position[0] <= GameSaveData.roles[0].x) {
								position[0] -= 10;
							} else {
								position[0] += 10;
							}
						}
						returnRole.setPosition(position[0], position[1]);
						returnRole.boundWidth = mapWidth;
						returnRole.boundHeight = mapHeight;
						returnRole.setDirection(position[2]);
						returnRole.speed = 1;
						// Only a walk value of 1 makes the NPC patrol.
						if (patrol == 1) {
							returnRole.patrol = true;
						} else {
							returnRole.patrol = false;
						}
						returnRole.placed = true;
						roles.addElement(returnRole);
						break;
					}
				}
			}
		}
		if (roles.size() > 0) {
			rr = new Unit[roles.size()];
			roles.copyInto(rr);
		}
		if (rr == null) {
			System.out.println("returnRoles即队列组为空");
		}
		return rr;
	}

	/**
	 * Builds TreasureBox sprites from /bin/box.bin for the current scene and phase. It returns
	 * null when no row matches.
	 */
	private static TreasureBox[] createBoxes() {
		TreasureBox[] bo = null;

		final short mapId = GameSaveData.currentScene;
		final byte phase = GameSaveData.phase;
		String boxData = TextUtil.readText("/bin/box.bin");
		// Rows of this map (column 0) in this phase (column 2, 0 for every phase) are kept. 1 is the
		// box id, 3 the sprite type (0 or 1), 4 "x,y", 5 the visible flag, 6 the phase, 7 gold, and 8
		// and 9 item and equipment lists as "a,b|a,b", or "0" for none.
		String[][] rows = TextUtil.parseTable(boxData, "box:", "boxEnd", null, "\t");

		String[][] boxs = null;
		for (int i = 0; i < rows.length; i++) {
			if (TextUtil.toShort(rows[i][0]) == mapId
					&& (TextUtil.toByte(rows[i][2]) == 0 || TextUtil.toByte(rows[i][2]) == phase)) {
				boxs = TextUtil.append(boxs, rows[i]);
			}
		}
		if (boxs == null) {
			return null;
		}
		final Vector returnBoxs = new Vector();

		for (int i = 0; i < boxs.length; i++) {
			TreasureBox box;
			short id = TextUtil.toShort(boxs[i][1]);
			final byte sprType = TextUtil.toByte(boxs[i][3]);
			// Column 4 is "x,y". For example, "120,64" places the box at (120, 64).
			short[] pos = TextUtil.parseShorts(boxs[i][4], ",");

			boolean isSprite = (TextUtil.toByte(boxs[i][5]) == 1);

			byte defaultPhase = TextUtil.toByte(boxs[i][6]);
			short gold = TextUtil.toShort(boxs[i][7]);
			String[] itemEntries = null;
			if (!boxs[i][8].equals("0")) {
				itemEntries = TextUtil.split(boxs[i][8], "|");
			}
			short[][] items = null;
			int j;
			// Each "a,b" entry becomes one row, so "3,2|5,1" gives {{3,2},{5,1}}. Equipment below
			// is parsed the same way.
			for (j = 0; itemEntries != null && j < itemEntries.length; j++) {
				items = TextUtil.append(items, TextUtil.parseShorts(itemEntries[j], ","));
			}
			String[] equipEntries = null;
			if (!boxs[i][9].equals("0")) {
				equipEntries = TextUtil.split(boxs[i][9], "|");
			}
			short[][] equipment = null;
			for (j = 0; equipEntries != null && j < equipEntries.length; j++) {
				equipment = TextUtil.append(equipment, TextUtil.parseShorts(equipEntries[j], ","));
			}
			box = null;
			// A visible box gets an animation chosen by sprite type. A hidden box is a plain
			// TreasureBox that is still placed and can be found.
			if (isSprite) {
				if (sprType == 0) {
					Sprite2 boxSpr = new Sprite2();
					boxSpr.load("/av/box.av");
					box = new TreasureBox(boxSpr);
				} else if (sprType == 1) {
					final Sprite2 boxSpr = new Sprite2();
					boxSpr.load("/av/box1.av");
					box = new TreasureBox(boxSpr);
				}
			} else {
				box = new TreasureBox();
			}
			box.visible = isSprite;
			box.boxId = id;
			box.setPhase(defaultPhase);
			// A box whose id is already in openedBoxIds loads as opened (state 1) with no gold or
			// contents. Otherwise the row's loot is attached.
			if (TextUtil.contains(GameSaveData.openedBoxIds, id)) {
				box.state = 1;
			} else {
				box.state = 0;
				box.gold = gold;
				box.items = items;
				box.equipment = equipment;
			}
			box.setPosition(pos[0], pos[1]);
			// Kind 12 marks boxes. drawDebugOverlay outlines the sprites of this kind.
			box.kind = 12;
			returnBoxs.addElement(box);
		}
		if (returnBoxs.size() > 0) {
			bo = new TreasureBox[returnBoxs.size()];
			returnBoxs.copyInto(bo);
		}
		return bo;
	}

	/**
	 * Runs one frame of the scene and draws it. In state 2 the update part moves the camera, finds
	 * the nearby sprite, box and touched event, moves and animates units, and steps the pan, the
	 * flashes, the battle lead-in, the shake and the removal blink. The drawing part depends on
	 * state. The tail walks the hero from held keys.
	 */
	public final void paint(Graphics g) {
		if (state == 2) {
			updateCamera: {
				// 摄像机跟随逻辑
				if (!GameConfig2.cameraLocked) {
					if (GameSaveData.roles[0] == null) {
						break updateCamera;
					}
					short targetX = (short) (GameSaveData.roles[0].x - GameCanvas.instance.getWidth() / 2);
					short targetY = (short) (GameSaveData.roles[0].y - GameCanvas.instance.getHeight() / 2);
					// 边界检查
					if (targetX < 0) {
						targetX = 0;
					} else if (targetX > mapWidth - GameCanvas.instance.getWidth()) {
						targetX = (short) (mapWidth - GameCanvas.instance.getWidth());
						if (targetX < 0) targetX = 0;
					}
					if (targetY < 0) {
						targetY = 0;
					} else if (targetY > mapHeight - GameCanvas.instance.getHeight()) {
						targetY = (short) (mapHeight - GameCanvas.instance.getHeight());
						if (targetY < 0) targetY = 0;
					}
					// 平滑摄像机移动
					if (cameraX < targetX && cameraX < mapWidth - GameCanvas.instance.getWidth()) {
						cameraX += 6;
						if (cameraX > targetX) cameraX = targetX;
					} else if (cameraX > targetX && cameraX > 0) {
						cameraX -= 6;
						if (cameraX < targetX) cameraX = targetX;
					}
					if (cameraY < targetY && cameraY < mapHeight - GameCanvas.instance.getHeight()) {
						cameraY += 6;
						if (cameraY > targetY) cameraY = targetY;
					} else if (cameraY > targetY && cameraY > 0) {
						cameraY -= 6;
						if (cameraY < targetY) cameraY = targetY;
					}
				}
				// 计算裁剪区域
				int clipWidth = GameCanvas.instance.getWidth() <= mapWidth
						? GameCanvas.instance.getWidth() : mapWidth;
				int clipHeight = GameCanvas.instance.getHeight() <= mapHeight
						? GameCanvas.instance.getHeight() : mapHeight;
				// 更新贴图层
				if (spriteLayer != null) {
					spriteLayer.setView(cameraX, cameraY, clipWidth, clipHeight);
				}
				// 更新地图层
				if (tileMap != null) {
					tileMap.setView(cameraX, cameraY, clipWidth, clipHeight);
				}
			}
			// Only in free walking are the nearby sprite, box and event looked up and units moved.
			if (subState == 1) {
				if (!npcManager.locked) {
					if (!npcManager.running && subState == 1 && GameSaveData.roles[0] != null) {
						hoveredSprite = null;
						Unit sprite;
						if (GameSaveData.roles[0] != null && spriteLayer != null) {
							if (cacheSprite == null) {
								cacheSprite = new Unit();
							}
							sprite = Unit.findNear(GameSaveData.roles[0]);
						} else {
							sprite = null;
						}
						// hoveredSprite comes from Unit.findNear. paint shows its name while no
						// chat box, shop or SMS screen exists, and confirm starts its talk script.
						hoveredSprite = sprite;
						if (hoveredSprite != null) {
							hasTarget = true;
							for (int index = 0; index < GameSaveData.roles.length; index++) {
								if (hoveredSprite == GameSaveData.roles[index]) {
									hasSelection = false;
								}
							}
						} else {
							hasTarget = false;
						}
					}
					// The box lookup is skipped while the hero is transformed, which leaves
					// pendingBox and hasPendingBox as they were.
					if (!npcManager.running && subState == 1 && GameSaveData.roles[0] != null && !GameSaveData.roles[0].transformed) {
						TreasureBox box;
						if (GameSaveData.roles[0] != null && spriteLayer != null) {
							if (cacheSprite == null) {
								cacheSprite = new Unit();
							}
							box = Unit.findBox(GameSaveData.roles[0]);
						} else {
							box = null;
						}
						pendingBox = box;
						if (pendingBox != null) {
							hasPendingBox = true;
						} else {
							hasPendingBox = false;
						}
					}
					npcManager.checkTrigger(GameSaveData.roles[0].getBox(1));
					short[] targetPos = GameSaveData.roles[0].getBox(1);
					// When no event runs, the first event whose area (x, y, width, height)
					// overlaps the hero's box and that is neither finished nor recorded by
					// hasEventOnce becomes touchedEvent, and confirm starts it. With no overlap,
					// both touch fields are cleared.
					if (!npcManager.running && targetPos != null) {
						boolean found = false;
						for (int i = 0; npcManager.events != null && i < npcManager.events.length; i++) {
							if (TextUtil.intersects(npcManager.events[i].area[0], npcManager.events[i].area[1],
									npcManager.events[i].area[2], npcManager.events[i].area[3],
									targetPos[0], targetPos[1], targetPos[2], targetPos[3])
									&& !npcManager.events[i].finished
									&& !GameSaveData.hasEventOnce(npcManager.events[i].id)) {
								npcManager.hasTouchedEvent = true;
								npcManager.touchedEvent = npcManager.events[i];
								found = true;
								break;
							}
						}
						if (!found) {
							npcManager.hasTouchedEvent = false;
							npcManager.touchedEvent = null;
						}
					}
				}
				// Sprite animations advance every third frame.
				if ((GameCanvas.instance.frameCount % 3) == 0) {
					this.spriteLayer.animate();
				}
				// Each frame, moving units step toward their targets, and then following units
				// follow, in that order.
				for (int j = 0; spriteLayer != null && spriteLayer.sprites != null && j < spriteLayer.sprites.length; j++) {
					if (spriteLayer.sprites[j].kind == 1 && ((Unit) spriteLayer.sprites[j]).moving) {
						((Unit) spriteLayer.sprites[j]).move();
					}
				}
				for (int j = 0; spriteLayer != null && spriteLayer.sprites != null && j < spriteLayer.sprites.length; j++) {
					if (spriteLayer.sprites[j].kind == 1 && ((Unit) spriteLayer.sprites[j]).following) {
						((Unit) spriteLayer.sprites[j]).follow();
					}
				}

				// The camera moves defaultDepth per frame in scrollDirection (0 down, 1 up, 2
				// left, 3 right) until moveAccum reaches scrollDistance times defaultDepth. For
				// example, a distance of 10 with depth 4 pans 40 over 10 frames. Events then
				// resume with mode 5, and cameraLocked stays set.
				if (scrolling) {
					GameConfig2.cameraLocked = true;
					if ((scrollDistance * GameConfig2.defaultDepth) > moveAccum) {
						int distance = GameConfig2.defaultDepth;
						switch (scrollDirection) {
							case 0:
								cameraY += distance;
								moveAccum += distance;
								break;
							case 1:
								cameraY -= distance;
								moveAccum += distance;
								break;
							case 2:
								cameraX -= distance;
								moveAccum += distance;
								break;
							case 3:
								cameraX += distance;
								moveAccum += distance;
								break;
							default:
								break;
						}
						if (cameraY < 0) {
							cameraY = 0;
						} else if ((cameraY + GameConfig2.screenSize[1]) > mapHeight) {
							cameraY = (short) (mapHeight - GameConfig2.screenSize[1]);
						}
						if (cameraX < 0) {
							cameraX = 0;
						} else if ((cameraX + GameConfig2.screenSize[0]) > mapWidth) {
							cameraX = (short) (mapWidth - GameConfig2.screenSize[0]);
						}
					} else {
						scrolling = false;
						moveAccum = 0;
						npcManager.setMode(5);
					}
				}

				// Visible NPCs of roleType 2 or 3 that have autoWalk set and are standing still
				// start a new walk.
				for (int j = 0; spriteLayer != null && spriteLayer.sprites != null && j < spriteLayer.sprites.length; j++) {
					if (spriteLayer.sprites[j] != null && spriteLayer.sprites[j].kind == 1
							&& (((Unit) spriteLayer.sprites[j]).roleType == 2 || ((Unit) spriteLayer.sprites[j]).roleType == 3)
							&& ((Unit) spriteLayer.sprites[j]).autoWalk
							&& !((Unit) spriteLayer.sprites[j]).moving
							&& ((Unit) spriteLayer.sprites[j]).visible) {
						((Unit) spriteLayer.sprites[j]).walk();
					}
				}
			} else if ((subState == 2 || subState == 3) && (GameCanvas.instance.frameCount % 3) == 0) {
				this.spriteLayer.animate();
			}
			// The event manager updates every fourth frame in all subStates of state 2.
			if ((GameCanvas.instance.frameCount % 4) == 0) {
				this.npcManager.update();
			}
			// The script flash toggles flashOn every third frame while fadeTimer counts down to 0,
			// then resumes events with mode 5. blinkFrame alternates on the same beat.
			if ((GameCanvas.instance.frameCount % 3) == 0) {
				if (flashing) {
					flashOn = !flashOn;
					fadeTimer--;
					if (fadeTimer <= 0) {
						flashing = false;
						flashOn = false;
						npcManager.setMode(5);
					}
				}
				if (blinkFrame == 0) {
					blinkFrame = 1;
				} else {
					blinkFrame = 0;
				}
			}
			if ((GameCanvas.instance.frameCount % 2) == 0) {
				// Battle lead-in: flashOn toggles every second frame. startBattleTransition sets
				// fadeTimer to 5, so the flash lasts about 10 frames before the battle is built.
				// Input stays off for the whole flash.
				if (pendingTransition) {
					inputEnabled = false;
					flashOn = !flashOn;
					fadeTimer--;
					if (fadeTimer <= 0) {
						pendingTransition = false;
						flashOn = false;
						gameMenu = null;
						if (npcManager.locked) {
							inputEnabled = false;
						} else {
							inputEnabled = true;
						}
						// With unloadBeforeBattle, except on the two listed models, the scene is released
						// before the battle. The unloadBeforeBattle branch of updateWorld reloads it
						// through reload().
						if (!GameConfig2.model.equals("N7610") && !GameConfig2.model.equals("N73") && GameConfig2.unloadBeforeBattle) {
							subState = 0;
							Images.clearCache();
							releaseResources();
						}
						if (GameSaveData.roles[0].transformed) {
							GameSaveData.roles[0].untransform();
						}
						System.gc();
						try {
							Thread.sleep(200L);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						// The fixed enemy lists come from pendingEnemyIds and pendingEnemyLevels.
						// startBattle passes null for both, which leaves autoMode unset.
						gameMenu = new Battle();
						gameMenu.petIdList = pendingEnemyIds;
						gameMenu.petLevels = pendingEnemyLevels;
						gameMenu.playerUnits = GameSaveData.getRecruitedRoles();
						GameSaveData.prepareBattle();
						if (pendingEnemyIds != null) {
							gameMenu.autoMode = true;
						}
						GameCanvas.instance.scene.gameMenu.listPage = 0;
						Battle.commandTop = 0;
						// If hasMonsters fails the battle is dropped and subState is not switched to
						// 6. battlePending is cleared either way.
						if (gameMenu.hasMonsters()) {
							subState = 6;
							gameMenu.initBattle();
						} else {
							gameMenu = null;
							System.gc();
							try {
								Thread.sleep(200L);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
						}
						battlePending = false;
					}
				}
			}
			// The shake offset is 4 on one frame in four and 0 otherwise.
			if (shaking) {
				if ((GameCanvas.instance.frameCount % 4) == 0) {
					shakeOffset = 4;
				} else {
					shakeOffset = 0;
				}
			} else {
				shakeOffset = 0;
			}
			// Removal blink: removeTimer starts at 10 and drops every second frame, so the sprite
			// blinks 9 times over about 20 frames. It is then removed, the sprite list is
			// compacted and re-sorted, and the event manager resumes.
			if (removing && (GameCanvas.instance.frameCount % 2) == 0) {
				removeTimer--;
				if (removeTimer > 0) {
					removingSprite.visible = !removingSprite.visible;
				} else {
					removingSprite.visible = false;
					if (spriteLayer != null) {
						spriteLayer.remove(removingSprite);
					}
					GameCanvas.instance.scene.spriteLayer.compact();
					GameCanvas.instance.scene.spriteLayer.sortSprites();
					removingSprite = null;
					removing = false;
					npcManager.setMode(0);
				}
			}
		}
		// Loading screen: a black background, a tip wrapped 50 narrower than the screen and
		// centred at a fifth of its height, and a one-pixel bar 20 in from each side near the
		// bottom.
		if (state == 1) {
			GraphicsHelper.setMode(0);
			g.setColor(0x000000);
			g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
			g.setColor(0xFFFF99);

			if (GameSaveData.tips != null) {
				String[] hints = TextUtil.wrapText(GameSaveData.tips[GameSaveData.tipIndex], GameConfig2.screenSize[0] - 50);
				for (int j = 0; j < hints.length; j++) {
					g.drawString(hints[j], GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 5 + j * TextUtil.lineHeight, Graphics.TOP | Graphics.HCENTER);
				}
			}
			g.setColor(0xFF0000);
			g.fillRect(20, GameConfig2.screenSize[1] - 10, GameConfig2.screenSize[0] - 40, 1);
			g.setColor(0xF7F41E);
			// The yellow part scales with loadProgress. For example, a 240-wide screen at 50
			// percent fills 100 of 200 pixels.
			g.fillRect(20, GameConfig2.screenSize[1] - 10, (GameConfig2.screenSize[0] - 40) * loadProgress / 100, 1);

			// loadProgress climbs 3 per frame toward progressTarget. For example, 88 with a target
			// of 90 becomes 91, which is cut back to 90.
			if (loadProgress < progressTarget) {
				loadProgress += 3;
				if (loadProgress > progressTarget) {
					loadProgress = progressTarget;
				}
			}
			// The switch to walking waits until loading is done and the bar is full. A new tip
			// index is drawn from RandomUtil for the next load.
			if (loadingDone && loadProgress >= 100) {
				if (GameSaveData.tips != null) {
					GameSaveData.tipIndex = (byte) RandomUtil.random(0, GameSaveData.tips.length);
				}
				progressTarget = 0;
				loadProgress = 0;
				state = 2;
				subState = 1;
			}
		} else if (state == 2) {
			// The state 2 picture is drawn only on frames divisible by frameSkip, while the
			// updates above run on every frame.
			if ((GameCanvas.instance.frameCount % frameSkip) == 0) {
				g.setColor(GameSaveData.sceneColor);
				g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
				g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

				GraphicsHelper.setMode(3);

				// The map is drawn under subStates 1, 2, 3, 4 and 7. A map smaller than the screen
				// is centred, so a 200-wide map on a 240-wide screen shifts by 20. The shake
				// applies to every layer except the overlay.
				if (subState == 1 || subState == 2 || subState == 3 || subState == 7 || subState == 4) {
					if (mapWidth < GameConfig2.screenSize[0]) {
						offsetX = (GameConfig2.screenSize[0] - mapWidth) / 2;
					} else {
						offsetX = 0;
					}
					if (mapHeight < GameConfig2.screenSize[1]) {
						offsetY = (GameConfig2.screenSize[1] - mapHeight) / 2;
					} else {
						offsetY = 0;
					}
					if (tileMap != null) {
						tileMap.paint(g, offsetX, shakeOffset + offsetY);
					}
					if (spriteLayer != null) {
						this.spriteLayer.paint(g, offsetX, shakeOffset + offsetY);
					}
					if (tileMap != null) {
						tileMap.paintTop(g, offsetX, shakeOffset + offsetY);
					}
					if (spriteLayer != null) {
						this.spriteLayer.paintTop(g, offsetX, shakeOffset + offsetY);
						this.spriteLayer.paintOverlay(g, offsetX, offsetY);
					}
				}

				if (screenWipe != null) {
					screenWipe.paint(g);
				}
				// Overlays wait for the wipe to end. showHint turns on after 10 drawn frames past
				// the wipe, and the walking-mode key handling ignores keys until then.
				if (!screenWipe.isActive()) {
					if (hintDelay < 10) {
						hintDelay++;
						showHint = false;
					} else {
						showHint = true;
					}
					if (subState != 5 && subState != 4 && subState != 6) {
						TextUtil.drawOutlined(g, sceneDescription, 2, 2, 0xFF5A, 0, Graphics.TOP | Graphics.LEFT);
					}
					if (showHint && !npcManager.running && !bubbleVisible
							&& subState != 3 && subState != 4 && subState != 6 && subState != 7) {
						g.setColor(0xFF0000);
						// On the listed models the caption is drawn at the bottom left instead of
						// the bottom right.
						if (!GameConfig2.model.equals("E2") && !GameConfig2.model.equals("E398") && !GameConfig2.model.equals("L6")
								&& !GameConfig2.model.equals("L7") && !GameConfig2.model.equals("K1") && !GameConfig2.model.equals("V8")) {
							g.drawString("秘技", GameConfig2.screenSize[0] - 2, GameConfig2.screenSize[1] - 2, Graphics.BOTTOM | Graphics.RIGHT);
						} else {
							g.drawString("秘技", 2, GameConfig2.screenSize[1] - 2, Graphics.BOTTOM | Graphics.LEFT);
						}
					}
					// SubStates 8 and 9 cover the screen with a prompt. keyPressed scrolls or buys
					// in 8 and reads two soft keys in 9.
					if (subState == 8) {
						drawDialogBox(g, "前面区域尚未开放,需要立即开启体验之后的剧情吗?立即开启，需发送1条短信，2元/条不含通讯费");
					} else if (subState == 9) {
						drawDialogBox(g, "您已经完成简单难度的挑战，是否继续因难难度的挑战，更烁的装备在等着您去发掘，更强的BOSS在等着您去挑战，更优美的结局在等着您去编写...您还在等什么");
					}
					if (subState != 6 && subState != 3) {
						GraphicsHelper.paint(g);
					}
					if (subState == 2 && !screenWipe.isActive()) {
						// In chat, the emotion animation picked by ChatBox.emotion floats above
						// focusSprite, except for sprite ids 91 and 101. Emotion 0 advances with
						// nextFrame(true). The others advance with nextFrame(false) and are hidden
						// once they reach the last frame of action 0.
						if (animations != null && focusSprite != null && focusSprite.id != 91 && focusSprite.id != 101) {
							animations[ChatBox.emotion].x = (short) (focusSprite.x + offsetX - cameraX + 3);
							animations[ChatBox.emotion].y = (short) (focusSprite.y + offsetY - 35 - cameraY - 3);
							animations[ChatBox.emotion].paint(g);
							if (ChatBox.emotion == 0) {
								if ((GameCanvas.instance.frameCount % 3) == 0) {
									animations[ChatBox.emotion].nextFrame(true);
								}
							} else {
								if ((GameCanvas.instance.frameCount % 3) == 0) {
									animations[ChatBox.emotion].nextFrame(false);
								}
								if (animations[ChatBox.emotion].getFrame() >= animations[ChatBox.emotion].getFrameCount(0) - 1) {
									animations[ChatBox.emotion].visible = false;
								}
							}
						}
						if (chatBox != null && chatBox.visible) {
							g.translate(0, 0);
							chatBox.paint(g);
						}
					} else if (subState == 4) {
						if (shopMenu != null) {
							shopMenu.paint(g);
						}
					} else if (subState == 5) {
						if (dialogMenu != null) {
							dialogMenu.paint(g);
						}
					} else if (subState == 3 && !screenWipe.isActive()) {
						if (messageLines != null) {
							// The message box is three rows high and centred vertically. Its panel
							// is rebuilt on every drawn frame, and the key handler scrolls it
							// against textPanel.lines, which includes the continue line.
							boxLines = 3;
							g.setColor(0x55463F);
							g.fillRoundRect(24, GameConfig2.screenSize[1] / 2 - (TextUtil.lineHeight + 4) * boxLines / 2, GameConfig2.screenSize[0] - 48 - 1,
									(TextUtil.lineHeight + 4) * boxLines - 1, 6, 6);
							g.drawRoundRect(24, GameConfig2.screenSize[1] / 2 - (TextUtil.lineHeight + 4) * boxLines / 2, GameConfig2.screenSize[0] - 48 - 1,
									(TextUtil.lineHeight + 4) * boxLines - 1, 6, 6);
							g.setColor(0xF9D90A);
							g.fillRoundRect(25, GameConfig2.screenSize[1] / 2 - (TextUtil.lineHeight + 4) * boxLines / 2 + 1,
									GameConfig2.screenSize[0] - 48 - 3, (TextUtil.lineHeight + 4) * boxLines - 3, 5, 5);
							g.drawRoundRect(25, GameConfig2.screenSize[1] / 2 - (TextUtil.lineHeight + 4) * boxLines / 2 + 1,
									GameConfig2.screenSize[0] - 48 - 3, (TextUtil.lineHeight + 4) * boxLines - 3, 5, 5);
							g.setColor(0xF7B658);
							g.fillRect(26, GameConfig2.screenSize[1] / 2 - (TextUtil.lineHeight + 4) * boxLines / 2 + 2, GameConfig2.screenSize[0] - 48 - 4,
									(TextUtil.lineHeight + 4) * boxLines - 4);
							g.setClip(27, GameConfig2.screenSize[1] / 2 - (TextUtil.lineHeight + 4) * boxLines / 2 + 3, GameConfig2.screenSize[0] - 48 - 6,
									(TextUtil.lineHeight + 4) * boxLines - 6);
							g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);

							if (textPanel != null) {
								textPanel.clear();
							} else {
								textPanel = new TextPanel();
							}
							textPanel.setBounds(35, GameConfig2.screenSize[1] / 2 - (TextUtil.lineHeight + 4) * boxLines / 2 + 3, GameConfig2.screenSize[0] - 70,
									(TextUtil.lineHeight + 4) * 3 - 6, boxLines);
							for (int j = 0; j < messageLines.length; j++) {
								textPanel.addLine(messageLines[j], GameConfig2.screenSize[0] - 70, null, 0x000000);
							}
							textPanel.addLine("确定键继续", GameConfig2.screenSize[0] - 70, null, 0xFF0000);

							textPanel.draw(g, textPanel, scrollIndex, false, true);
						}
					} else if (subState == 7 && subMenu != null) {
						subMenu.drawMenu(g);
					}
					// 显示气泡
					if (bubbleVisible) {
						speechBubble.paint(g);
					}
					// 显示休息
					if (restFlag) {
						g.setColor(0x000000);
						g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
						g.fillRect(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
						g.setColor(0xFFFFFF);
						g.drawString("休息 休息一下", GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2, Graphics.HCENTER | Graphics.TOP);
						restTimer--;
						if (restTimer <= 0) {
							restFlag = false;
							npcManager.setMode(0);
						}
					}
					// 显示结局剧情和制作人
					if (GameSaveData.endingMode) {
						// The story rises 3 every second frame (9 on one listed model) until its
						// last line is 10 above the top. storyDone then switches to the credits.
						if (!storyDone && storyLines != null) {
							for (int i = 0; storyLines != null && i < storyLines.length; i++) {
								TextUtil.drawOutlined(g, storyLines[i], GameConfig2.screenSize[0] / 2,
										storyScrollY + TextUtil.lineHeight * i,
										0x0, 0xFFFFFF, Graphics.BOTTOM | Graphics.HCENTER);
							}
							if ((GameCanvas.instance.frameCount % 2) == 0) {
								if (storyScrollY + TextUtil.lineHeight * storyLines.length > -10) {
									storyScrollY -= 3;
									if (GameConfig2.model.equals("N73")) {
										storyScrollY -= 6;
									}
								} else {
									storyDone = true;
								}
							}
						} else {
							g.setColor(0x000000);
							g.fillRect(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);

							int x = GameConfig2.screenSize[0] / 2;
							int y = storyStartY;
							g.setColor(0xFFA443);
							g.drawString("开发人员", x, y, Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFF00);
							g.drawString("策划", x, y + (TextUtil.lineHeight << 1), Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFFFF);
							g.drawString("nightowl", x, y + TextUtil.lineHeight * 3, Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFF00);
							g.drawString("美术", x, y + TextUtil.lineHeight * 5, Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFFFF);
							g.drawString("pixelfox", x, y + TextUtil.lineHeight * 6, Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFF00);
							g.drawString("程序", x, y + (TextUtil.lineHeight << 3), Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFFFF);
							g.drawString("codewolf", x, y + TextUtil.lineHeight * 9, Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFF00);
							g.drawString("测试", x, y + TextUtil.lineHeight * 11, Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFFFF);
							g.drawString("nightowl", x, y + TextUtil.lineHeight * 12, Graphics.HCENTER | Graphics.BOTTOM);
							g.setColor(0xFFFF00);
							g.drawString("示例游戏工作室", x, y + TextUtil.lineHeight * 19, Graphics.HCENTER | Graphics.BOTTOM);
							g.drawString("2009.6", x, y + TextUtil.lineHeight * 20, Graphics.HCENTER | Graphics.BOTTOM);
							if ((GameCanvas.instance.frameCount % 2) == 0) {
								if (storyStartY + TextUtil.lineHeight * 20 > GameConfig2.screenSize[1] / 2) {
									storyStartY -= 3;
									if (GameConfig2.model.equals("D608")) {
										storyScrollY -= 5;
									}
								} else {
									endingShown = true;
								}
							}
						}
					}
					if (flashOn) {
						g.setColor(0xFFFFFF);
						g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
						g.fillRect(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
					}
					if (GameConfig2.debug) {
						g.drawString("phase:", 0, 25, Graphics.TOP | Graphics.LEFT);
						g.setColor(0xFF0000);
						g.drawString("" + GameSaveData.phase, TextUtil.font.stringWidth("phase:") + 2, 30, Graphics.TOP | Graphics.LEFT);
					}
					// The name of the nearby sprite shows at the top right only while no chat box,
					// shop or SMS screen exists.
					if (hasTarget && chatBox == null && shopMenu == null && subMenu == null) {
						g.setColor(0xFF0000);
						TextUtil.drawOutlined(g, hoveredSprite.name, GameConfig2.screenSize[0] - 4, 2, 0xFF0000, 0xFFF260, Graphics.TOP | Graphics.RIGHT);
					}
					drawDebugOverlay(g);
					// A story started by the event script is drawn over everything else.
					if (storyActive) {
						storyPanel.paint(g);
					}
				}
			}
			// Battle and the toast are drawn on every state 2 frame, outside the frameSkip gate.
			if (subState == 6) {
				if (gameMenu != null) {
					gameMenu.render(g);
				}
				if (shopMenu != null) {
					shopMenu.paint(g);
				}
			}
			// The toast wraps 16 narrower than the screen from y 40 and lasts toastTimer paint
			// calls.
			if (toastActive) {
				if (toastTimer > 0) {
					if (toastText != null && !toastText.equals("")) {
						String[] ms = TextUtil.wrapText(toastText, GameConfig2.screenSize[0] - 16);
						for (int j = 0; j < ms.length; j++) {
							TextUtil.drawOutlined(g, ms[j], (GameConfig2.screenSize[0] >> 1), 40 + j * TextUtil.lineHeight,
									0xFF0000, 0xFFFFFF, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
					toastTimer--;
				} else {
					toastActive = false;
				}
			}
		} else if (state == 3) {
			// Defeat screen. endingShown is set at once, so the next key returns to the cover.
			GraphicsHelper.setMode(0);
			g.setColor(0x000000);
			g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
			g.setColor(0xFFFFFF);

			g.drawString("我，被打败了吗？", GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2 - 40, Graphics.HCENTER | Graphics.TOP);
			g.drawString("啊？身体不能动弹了。", GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2 - 20, Graphics.HCENTER | Graphics.TOP);
			g.drawString("就这样结束了？", GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2, Graphics.HCENTER | Graphics.TOP);
			endingShown = true;
		}
		// In free walking with input on, held key states 2, 5, 1 and 6 face the hero 2, 3, 1 and 0
		// and take one step. They are checked in that order, so one key wins and the step ends the
		// frame.
		if (state == 2 && subState == 1 && inputEnabled) {
			if (TextUtil.isKeyDown(GameCanvas.instance.keyStates, 2)) {
				GameSaveData.roles[0].setDirection(2);
				GameSaveData.roles[0].step();
				return;
			}
			if (TextUtil.isKeyDown(GameCanvas.instance.keyStates, 5)) {
				GameSaveData.roles[0].setDirection(3);
				GameSaveData.roles[0].step();
				return;
			}
			if (TextUtil.isKeyDown(GameCanvas.instance.keyStates, 1)) {
				GameSaveData.roles[0].setDirection(1);
				GameSaveData.roles[0].step();
				return;
			}
			if (TextUtil.isKeyDown(GameCanvas.instance.keyStates, 6)) {
				GameSaveData.roles[0].setDirection(0);
				GameSaveData.roles[0].step();
				return;
			}
			// With no key held and no event running, hero id 1 stands for about 50 frames, then
			// plays idle action 4 to 7 for directions 0 to 3 for about 20 frames, and repeats.
			if (!npcManager.running) {
				if (!GameSaveData.roles[0].transformed) {
					if (GameSaveData.roles[0].id == 1) {
						// 主角站立一段时间后播放待机动作
						if (idleTimer > 0) {
							idleTimer--;
							idlePlaying = false;
						} else {
							idleTimer--;
							if (idleTimer > -20) {
								idlePlaying = true;
							} else {
								idleTimer = 50;
							}
						}
						if (idlePlaying) {
							if (GameSaveData.roles[0].direction == 0) {
								GameSaveData.roles[0].animation.setAction(4);
								GameSaveData.roles[0].animation.nextFrame(true);
							} else if (GameSaveData.roles[0].direction == 1) {
								GameSaveData.roles[0].animation.setAction(5);
								GameSaveData.roles[0].animation.nextFrame(true);
							} else if (GameSaveData.roles[0].direction == 2) {
								GameSaveData.roles[0].animation.setAction(6);
								GameSaveData.roles[0].animation.nextFrame(true);
							} else if (GameSaveData.roles[0].direction == 3) {
								GameSaveData.roles[0].animation.setAction(7);
								GameSaveData.roles[0].animation.nextFrame(true);
							}
						} else {
							GameSaveData.roles[0].setPose(0);
						}
					}
				} else {
					// A transformed hero has idle actions 4 to 7 mapped back to actions 0 to 3 and
					// advances every second frame.
					if (GameSaveData.roles[0].animation.getAction() == 4) {
						GameSaveData.roles[0].animation.setAction(0);
					} else if (GameSaveData.roles[0].animation.getAction() == 5) {
						GameSaveData.roles[0].animation.setAction(1);
					} else if (GameSaveData.roles[0].animation.getAction() == 6) {
						GameSaveData.roles[0].animation.setAction(2);
					} else if (GameSaveData.roles[0].animation.getAction() == 7) {
						GameSaveData.roles[0].animation.setAction(3);
					}
					if ((GameCanvas.instance.frameCount % 2) == 0) {
						GameSaveData.roles[0].animation.nextFrame(true);
					}
				}
				GameSaveData.syncFollowers();
			}
		}
	}

	/**
	 * Lets a role removed by removeSprite be placed again on later loads, and resumes events.
	 */
	public final void restoreRole(int roleId) {
		GameSaveData.removedRoleIds = TextUtil.removeValue(GameSaveData.removedRoleIds, roleId);
		npcManager.setMode(0);
	}

	/**
	 * Starts the flash lead-in to a battle without a fixed enemy list.
	 */
	public final void startBattle(boolean addToTeam) {
		startBattleTransition(null, null);
	}

	/**
	 * Looks the unit up through Unit.findById. It returns null when there is no hero or no sprite
	 * layer.
	 */
	public final Unit findSprite(int id) {
		if (GameSaveData.roles[0] != null && spriteLayer != null) {
			if (cacheSprite == null) {
				cacheSprite = new Unit();
			}
			return Unit.findById(id);
		}
		return null;
	}

	/**
	 * Debug builds only. It draws block tiles, event areas (red once finished, white otherwise,
	 * labelled by number), sprite bounds and box hit boxes in map space, then the touch rectangle.
	 * Each group is wrapped in a translate by the negative camera and back, which restores the
	 * origin.
	 */
	private void drawDebugOverlay(Graphics g) {
		if (GameConfig2.debug) {
			g.translate(-cameraX, -cameraY);
			this.tileMap.drawBlocks(g);
			g.translate(cameraX, cameraY);

			g.translate(-cameraX, -cameraY);
			for (int i = 0; npcManager.events != null && i < npcManager.events.length; i++) {
				if (TextUtil.contains(GameSaveData.finishedEvents, npcManager.events[i].id)) {
					g.setColor(0xEE0000);
				} else {
					g.setColor(0xFFFFFF);
				}
				g.drawRect(npcManager.events[i].area[0], npcManager.events[i].area[1],
						npcManager.events[i].area[2], npcManager.events[i].area[3]);
				g.drawString(String.valueOf(npcManager.events[i].number), npcManager.events[i].area[0], npcManager.events[i].area[1],
						Graphics.TOP | Graphics.LEFT);
			}
			g.translate(cameraX, cameraY);

			g.translate(-cameraX, -cameraY);
			if (this.spriteLayer != null) {
				this.spriteLayer.drawBounds(g);
			}
			g.translate(cameraX, cameraY);

			g.translate(-cameraX, -cameraY);
			for (int i = 0; spriteLayer != null && spriteLayer.sprites != null && i < spriteLayer.sprites.length; i++) {
				if (spriteLayer.sprites[i].kind == 12) {
					short[] pos = spriteLayer.sprites[i].getBox(1);
					g.setColor(0x00FF00);
					g.drawRect(pos[0], pos[1], pos[2], pos[3]);
				}
			}
			g.translate(cameraX, cameraY);
		}
		if (GameConfig2.debug) {
			g.setColor(0xFFFFFF);
			// The rectangle spans the touch start and the drag point in either direction. For
			// example, start (50, 40) and drag (30, 60) give (30, 40, 20, 20).
			int x0 = (this.touchStartX < dragX) ? this.touchStartX : dragX;
			int y0 = (this.touchStartY < dragY) ? this.touchStartY : dragY;
			int w0 = (dragX > this.touchStartX) ? (dragX - x0) : (this.touchStartX - x0);
			int h0 = (dragY > this.touchStartY) ? (dragY - y0) : (this.touchStartY - y0);
			g.translate(-cameraX, -cameraY);
			g.drawRect(x0, y0, w0, h0);
			g.setColor(0x000000);
			g.drawString("(" + x0 + "," + y0 + "," + w0 + "," + h0 + ")", x0 + 1, y0 + h0 + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawString("(" + x0 + "," + y0 + "," + w0 + "," + h0 + ")", x0, y0 + h0, Graphics.TOP | Graphics.LEFT);
			g.translate(cameraX, cameraY);
		}
	}

	/**
	 * Routes one key press. The ending and defeat screens return to the cover once endingShown is
	 * set. In state 2 the key goes to the story panel, dialog menu, SMS screen, shop or battle, or
	 * to the handling below in subStates 1, 2, 3 and 8. SubState 9 has its own soft-key choice.
	 */
	protected final void keyPressed(int code) {
		// During the ending, keys are ignored until the credits finish. The next key then clears
		// runtime data and shows the cover.
		if (GameSaveData.endingMode) {
			if (!endingShown) {
				return;
			}
			GameSaveData.endingMode = false;
			endingShown = false;
			GameCanvas.screenState = 0;
			GameCanvas.instance.scene.state = 0;
			GameSaveData.clearRuntimeData();
			Main.self.showCover();
		}
		if (state == 2) {
			// While a story shows, the right soft key skips it.
			if (storyActive && code == Keys.rightSoft) {
				storyPanel.skip();
				return;
			}
			if (subState == 5) {
				if (dialogMenu != null) {
					dialogMenu.keyPressed(code);
					return;
				}
			} else {
				if (subState == 7) {
					subMenu.handleKey(code);
					return;
				}
				if (subState == 4) {
					PetKeyHandler.handleKey(code);
					return;
				}
				if (subState == 6) {
					BattleKeyHandler.onKeyPress(code);
					return;
				}
				if (subState != 9) {
					if (GameCanvas.instance.scene.state == 2) {
						// Walking-mode keys act only after showHint is on, and only while no event
						// runs or while a bubble is shown.
						if (GameCanvas.instance.scene.subState == 1 && GameCanvas.instance.scene.showHint) {
							if (!GameCanvas.instance.scene.npcManager.running || GameCanvas.instance.scene.bubbleVisible) {
								// Confirm takes the first case that applies: step a bubble, start
								// the touched event, open the nearby box, talk to the hovered
								// sprite, or, on one listed model with the feature unlocked,
								// toggle the transform.
								if (code == 8) {
									if (GameCanvas.instance.scene.bubbleVisible) {
										// With a layout 1 bubble, confirm raises bubbleState.
										// Otherwise values of 4 or more step back by 2 and lower
										// values reset to 2.
										if (GameCanvas.instance.scene.speechBubble.layout == 1) {
											GameCanvas.instance.scene.bubbleState++;
											return;
										}
										if (GameCanvas.instance.scene.bubbleState >= 4) {
											GameCanvas.instance.scene.bubbleState -= 2;
											return;
										}
										GameCanvas.instance.scene.bubbleState = 2;
										return;
									}
									if (GameCanvas.instance.scene.npcManager.hasTouchedEvent) {
										GameCanvas.instance.scene.npcManager.startEvent(GameCanvas.instance.scene.npcManager.touchedEvent);
										return;
									}
									// An id that is already recorded marks the box emptied, so
									// reopening shows one message and grants nothing. The item and
									// equipment name tables load on first need, before any names
									// are looked up.
									if (GameCanvas.instance.scene.hasPendingBox) {
										TreasureBox box = GameCanvas.instance.scene.pendingBox;
										Vector messages = new Vector();
										// 将宝箱调整为开启状态
										box.state = 1;
										// 记录本宝箱已经打开
										if (!TextUtil.contains(GameSaveData.openedBoxIds, box.boxId)) {
											GameSaveData.openedBoxIds = TextUtil.append(GameSaveData.openedBoxIds, box.boxId);
										} else {
											box.emptied = 1;
										}
										if (box.emptied == 1) {
											messages.addElement("宝箱己打开");
										} else {
											if (box.gold > 0) {
												messages.addElement("获得金币" + box.gold);
												GameSaveData.money += box.gold;
												box.gold = 0;
											}
											if (box.items != null && GameSaveData.itemNames == null) {
												GameSaveData.loadItems();
											}
											if (box.equipment != null && Equipment.names == null) {
												Equipment.loadTables();
											}
											for (int ii = 0; box.items != null && ii < box.items.length; ii++) {
												messages.addElement("获得" + GameSaveData.itemNames[GameSaveData.indexOfItem(box.items[ii][0])]);
												GameSaveData.addItem(box.items[ii][0], box.items[ii][1]);
											}
											box.items = null;
											// Equipment rows pass columns 0 and 1, as item rows do.
											for (int ii = 0; box.equipment != null && ii < box.equipment.length; ii++) {
												messages.addElement("获得" + Equipment.names[GameSaveData.indexOfEquip(box.equipment[ii][0])]);
												GameSaveData.addEquipToBag(box.equipment[ii][0], box.equipment[ii][1]);
											}
											box.equipment = null;
										}
										if (messages.size() <= 0) {
											messages.addElement("宝箱是空的");
										}
										// 显示新获的信息
										GameCanvas.instance.scene.messageLines = new String[messages.size()];
										messages.copyInto(GameCanvas.instance.scene.messageLines);
										GameCanvas.instance.scene.scrollIndex = 0;
										GameCanvas.instance.scene.subState = 3;
										return;
									}
									if (GameCanvas.instance.scene.hasTarget) {
										GameInit.talkTarget = GameCanvas.instance.scene.hoveredSprite;
										boolean partyMember = false;
										for (int i = 0; GameSaveData.roles != null && i < GameSaveData.roles.length; i++) {
											if (GameInit.talkTarget == GameSaveData.roles[i]) {
												partyMember = true;
											}
										}
										// Party members get no script, and neither does an NPC
										// with id 0 or less. The script comes from the role<id>
										// section of /bin/s<scene>c.bin.
										if (!partyMember) {
											if (GameInit.talkTarget.id <= 0) {
												return;
											}
											String data;
											String group;
											if ((data = TextUtil.readText("/bin/s" + GameSaveData.currentScene + "c.bin")) != null
													&& (group = TextUtil.extractSection(data, "role" + GameInit.talkTarget.id + ":",
													"role" + GameInit.talkTarget.id + "End")) != null) {
												byte amount = TextUtil.getByte(group, "amount");
												String[][] scriptData = null;
												int i = 0;
												// The loop stops at the first group whose phase
												// matches. A phase of 0, or none, matches every phase.
												// With no match no script runs, and the key is consumed.
												while (i < amount) {
													String groupItem = TextUtil.extractSection(group, "group" + (i + 1) + ":",
															"group" + (i + 1) + "End");
													byte groupPhase = TextUtil.getByte(groupItem, "phase");
													if (groupItem == null) {
														i++;
														continue;
													}
													if (groupPhase == 0 || groupPhase == GameSaveData.phase) {
														scriptData = TextUtil.parseTable(groupItem, "script:", "scriptEnd", null, "\t");
														break;
													}
													i++;
												}
												// The script runs as a new GameEvent whose
												// chatSprite is the NPC, so showDialog turns that
												// NPC toward the hero.
												if (scriptData != null) {
													GameEvent eventObj = new GameEvent();
													eventObj.script = scriptData;
													eventObj.chatSprite = GameInit.talkTarget;
													GameCanvas.instance.scene.npcManager.startEvent(eventObj);
													GameInit.talkTarget = null;
													return;
												}
												return;
											}
										}
									} else if (GameConfig2.model.equals("E6") && SmsPurchaseScreen.featureUnlocked) {
										if (GameSaveData.roles[0].transformed) {
											GameSaveData.roles[0].untransform();
											return;
										}
										GameSaveData.roles[0].transform();
										return;
									}
								} else {
									// Left soft calls GameInit.init with bagMode 1 unless a bubble
									// is shown. With a bubble it steps bubbleState as confirm
									// does.
									if (code == Keys.leftSoft) {
										if (!GameCanvas.instance.scene.bubbleVisible) {
											GameInit.init();
											FusionScreen.bagMode = 1;
											return;
										}
										if (GameCanvas.instance.scene.speechBubble.layout == 1) {
											GameCanvas.instance.scene.bubbleState++;
											return;
										}
										if (GameCanvas.instance.scene.bubbleState >= 4) {
											GameCanvas.instance.scene.bubbleState -= 2;
											return;
										}
										GameCanvas.instance.scene.bubbleState = 2;
										return;
									}
									// Right soft closes a bubble and resumes events with mode 5.
									// Otherwise it loads the SMS menu config and, with
									// unloadBeforeBattle, releases the scene.
									if (code == Keys.rightSoft) {
										if (GameCanvas.instance.scene.bubbleVisible) {
											GameCanvas.instance.scene.bubbleVisible = false;
											GameCanvas.instance.scene.npcManager.setMode(5);
											GameCanvas.instance.scene.speechBubble.lines = null;
											return;
										}
										SmsPurchaseScreen.loadConfig("/bin/smsmenu.bin");
										if (GameConfig2.unloadBeforeBattle) {
											GameCanvas.instance.scene.releaseResources();
											return;
										}
									} else {
										// Code 57 toggles the transform when the feature is
										// unlocked and sceneMode is neither 0 nor 1. Those two
										// modes show a 30-frame toast instead, and a locked
										// feature shows a message box.
										if (code == 57) {
											if (SmsPurchaseScreen.featureUnlocked) {
												if (GameSaveData.sceneMode == 0) {
													GameCanvas.instance.scene.showMessage("此场景不能使用变身", (short) 30);
													return;
												}
												if (GameSaveData.sceneMode == 1) {
													GameCanvas.instance.scene.showMessage("此场景不能使用变身", (short) 30);
													return;
												}
												if (GameSaveData.roles[0].transformed) {
													GameSaveData.roles[0].untransform();
													return;
												}
												GameSaveData.roles[0].transform();
												return;
											}
											GameCanvas.instance.scene.messageLines = new String[]{"变身功能未开启！"};
											GameCanvas.instance.scene.scrollIndex = 0;
											GameCanvas.instance.scene.subState = 3;
											return;
										}
										if (code == 35 && GameConfig2.debug) {
											if (GameSaveData.roles[0].transformed) {
												GameSaveData.roles[0].untransform();
												return;
											}
											GameSaveData.roles[0].transform();
											return;
										}
									}
								}
							}
						} else if (GameCanvas.instance.scene.subState == 3) {
							// In the message box, code 1 scrolls up, and code 6 and confirm scroll
							// down while rows remain beyond the three shown. For example, 5 lines
							// stop scrollIndex at 2. Confirm at the end closes the box and resumes
							// events.
							switch (code) {
								case 1:
									if (GameCanvas.instance.scene.scrollIndex > 0) {
										GameCanvas.instance.scene.scrollIndex--;
									}
									return;
								case 6:
									if (GameCanvas.instance.scene.scrollIndex + GameCanvas.instance.scene.boxLines < GameCanvas.instance.scene.textPanel.lines.length) {
										GameCanvas.instance.scene.scrollIndex++;
										break;
									}
									return;
								case 8:
									if (GameCanvas.instance.scene.scrollIndex + GameCanvas.instance.scene.boxLines < GameCanvas.instance.scene.textPanel.lines.length) {
										GameCanvas.instance.scene.scrollIndex++;
										break;
									}
									GameCanvas.instance.scene.subState = 1;
									GameCanvas.instance.scene.messageLines = null;
									GameCanvas.instance.scene.scrollIndex = 0;
									GameCanvas.instance.scene.npcManager.setMode(0);
									break;
								default:
									return;
							}
						} else if (GameCanvas.instance.scene.subState == 8) {
							// Purchase prompt: right soft dismisses it, codes 1 and 6 scroll its
							// text, and left soft or confirm starts the purchase.
							if (code != Keys.leftSoft && code != 8) {
								if (code == Keys.rightSoft) {
									GameCanvas.instance.scene.subState = 1;
									GameCanvas.instance.scene.messageLines = null;
									GameCanvas.instance.scene.scrollIndex = -1;
									GameCanvas.instance.scene.npcManager.setMode(0);
									return;
								}
								if ((code == 1 || code == 6) && GameCanvas.instance.scene.textPanel != null
										&& GameCanvas.instance.scene.textPanel.lines != null) {
									if (code != 1) {
										short sz;
										// Down moves only while more than visibleRows minus 1
										// lines lie past the next index. For example, 6 lines and
										// 3 rows let scrollIndex reach 3, which shows the last
										// three lines.
										if ((sz = (short) GameCanvas.instance.scene.textPanel.lines.length) - (GameCanvas.instance.scene.scrollIndex + 1)
												> GameCanvas.instance.scene.textPanel.visibleRows - 1 && GameCanvas.instance.scene.scrollIndex + 1 < sz) {
											GameCanvas.instance.scene.scrollIndex++;
										}
										return;
									}
									if (GameCanvas.instance.scene.scrollIndex > 0) {
										GameCanvas.instance.scene.scrollIndex--;
										return;
									}
								}
							} else {
								// Left soft or confirm buys the unlock (code 6, bonusUnlocked) on the
								// SMS screen, which answers the event manager.
								SmsPurchaseScreen.loadConfig("/bin/smsmenu.bin");
								GameCanvas.instance.scene.subMenu.startPurchase(6);
							}
						} else if (GameCanvas.instance.scene.subState == 2) {
							// In chat mode 0, up and down scroll the text. In option mode they
							// move selected with wrap-around and shift firstVisible to keep the
							// selection inside the window of visibleOptions.
							switch (code) {
								case 1:
									if (GameCanvas.instance.scene.chatBox.mode == 0) {
										if (GameCanvas.instance.scene.chatBox != null) {
											GameCanvas.instance.scene.chatBox.scrollUp();
											return;
										}
										break;
									}
									if (GameCanvas.instance.scene.chatBox.mode == ChatBox.optionMode) {
										if (GameCanvas.instance.scene.chatBox.selected > 0
												&& GameCanvas.instance.scene.chatBox.options.length > ChatBox.visibleOptions
												&& GameCanvas.instance.scene.chatBox.selected == GameCanvas.instance.scene.chatBox.firstVisible) {
											GameCanvas.instance.scene.chatBox.firstVisible--;
										}
										if (GameCanvas.instance.scene.chatBox.selected > 0) {
											GameCanvas.instance.scene.chatBox.selected--;
											return;
										}
										// Moving up from the first option jumps to the last and
										// shows the final window. For example, 6 options with 4
										// visible give selected 5 and firstVisible 2.
										GameCanvas.instance.scene.chatBox.selected = (byte) (GameCanvas.instance.scene.chatBox.options.length - 1);
										GameCanvas.instance.scene.chatBox.firstVisible = (byte) (GameCanvas.instance.scene.chatBox.options.length - ChatBox.visibleOptions);
										return;
									}
									break;
								case 6:
									if (GameCanvas.instance.scene.chatBox.mode == 0) {
										if (GameCanvas.instance.scene.chatBox != null) {
											GameCanvas.instance.scene.chatBox.scrollDown();
											return;
										}
										break;
									}
									if (GameCanvas.instance.scene.chatBox.mode == ChatBox.optionMode) {
										// The window slides down only when the selection sits on
										// its last row and more options follow.
										if (GameCanvas.instance.scene.chatBox.selected < GameCanvas.instance.scene.chatBox.options.length - 1
												&& GameCanvas.instance.scene.chatBox.options.length > ChatBox.visibleOptions
												&& GameCanvas.instance.scene.chatBox.selected - GameCanvas.instance.scene.chatBox.firstVisible == ChatBox.visibleOptions - 1) {
											GameCanvas.instance.scene.chatBox.firstVisible++;
										}
										if (GameCanvas.instance.scene.chatBox.selected < GameCanvas.instance.scene.chatBox.options.length - 1) {
											GameCanvas.instance.scene.chatBox.selected++;
											return;
										}
										GameCanvas.instance.scene.chatBox.selected = 0;
										GameCanvas.instance.scene.chatBox.firstVisible = 0;
										return;
									}
									break;
								case 8:
									// Confirm first finishes showing the current text. Once the
									// text is complete it advances lines, and after the last line
									// the speaker turns back and resets its behaviour, the chat
									// box is released and walking resumes.
									if (GameCanvas.instance.scene.chatBox.mode == 0) {
										if (GameCanvas.instance.scene.chatBox != null) {
											if (GameCanvas.instance.scene.chatBox.isTextComplete()) {
												if (GameCanvas.instance.scene.chatBox.lineIndex >= GameCanvas.instance.scene.chatBox.lines.length - 1) {
													if (GameCanvas.instance.scene.chatBox.speaker != null) {
														GameCanvas.instance.scene.chatBox.speaker.setDirection(GameCanvas.instance.scene.chatBox.speaker.previousDirection);
														GameCanvas.instance.scene.chatBox.speaker.resetBehavior();
													}
													GameCanvas.instance.scene.clearSelection();
													GameCanvas.instance.scene.subState = 1;
													return;
												}
												GameCanvas.instance.scene.chatBox.nextLine();
												return;
											}
											GameCanvas.instance.scene.chatBox.scrollDown();
											return;
										}
										break;
									}
									if (GameCanvas.instance.scene.chatBox.mode == ChatBox.optionMode) {
										// The chosen option's text is kept in pendingName before
										// clearSelection releases the chat box.
										GameCanvas.instance.scene.pendingName = GameCanvas.instance.scene.chatBox.options[GameCanvas.instance.scene.chatBox.selected];
										GameCanvas.instance.scene.chatBox.selected = 0;
										GameCanvas.instance.scene.chatBox.firstVisible = 0;
										GameCanvas.instance.scene.clearSelection();
										GameCanvas.instance.scene.subState = 1;
									}
									break;
								default:
									break;
							}
						}
					}
					return;
				}
				// Replay prompt: right soft declines and plays the ending. Left soft raises
				// gameLevel, resets the session, calls saveGame with 3 and loads scene 52.
				if (code == Keys.rightSoft) {
					subState = 1;
					GameSaveData.endingMode = true;
					// Held keys do not walk the hero under the ending.
					inputEnabled = false;
					return;
				}
				if (code == Keys.leftSoft) {
					GameSaveData.endingMode = false;
					endingShown = false;
					GameSaveData.gameLevel++;
					GameSaveData.resetSession();
					GameSaveData.saveGame((byte) 3);
					loadMap(52);
					return;
				}
			}
		} else if (state == 3 && endingShown) {
			// After the defeat text, any key clears runtime data and returns to the cover.
			GameCanvas.screenState = 0;
			cachedImage = null;
			state = 0;
			GameSaveData.clearRuntimeData();
			Main.self.showCover();
		}
	}

	/**
	 * Maps taps to soft-key actions. hitTest returns the touched soft key, whose flag 1 acts as
	 * left and flag 2 as right. In battle, flag 1 sends confirm instead and acts only while
	 * gameMenu.state is 1.
	 */
	public final void pointerPressed(int targetX, int targetY) {
		if (state == 2) {
			if (subState == 1) {
				DataRecord softKey;
				if ((softKey = GraphicsHelper.hitTest(targetX, targetY)) != null) {
					// While an event runs, only the right key acts, and only to close a bubble.
					if (GameCanvas.instance.scene.npcManager.running) {
						if (softKey.flag == 2 && GameCanvas.instance.scene.bubbleVisible) {
							GameCanvas.instance.scene.bubbleVisible = false;
							GameCanvas.instance.scene.npcManager.setMode(5);
							GameCanvas.instance.scene.speechBubble.lines = null;
						}
					} else if (softKey.flag == 1) {
						GameInit.init();
						FusionScreen.bagMode = 1;
					} else if (softKey.flag == 2) {
						if (GameCanvas.instance.scene.bubbleVisible) {
							GameCanvas.instance.scene.bubbleVisible = false;
							GameCanvas.instance.scene.npcManager.setMode(5);
							GameCanvas.instance.scene.speechBubble.lines = null;
						} else {
							SmsPurchaseScreen.loadConfig("/bin/smsmenu.bin");
							if (GameConfig2.unloadBeforeBattle) {
								GameCanvas.instance.scene.releaseResources();
							}
						}
					}
				}
			} else if (subState == 4) {
				DataRecord softKey;
				if (GameCanvas.instance.scene.state == 2 && GameCanvas.instance.scene.subState == 4
						&& (softKey = GraphicsHelper.hitTest(targetX, targetY)) != null) {
					if (softKey.flag == 2) {
						PetKeyHandler.handleKey(Keys.rightSoft);
					} else if (softKey.flag == 1) {
						PetKeyHandler.handleKey(Keys.leftSoft);
					}
				}
			} else if (subState == 6) {
				DataRecord softKey;
				if (GameCanvas.instance.scene.subState == 6 && GameCanvas.instance.scene.gameMenu.state == 1
						&& (softKey = GraphicsHelper.hitTest(targetX, targetY)) != null) {
					if (softKey.flag == 2) {
						BattleKeyHandler.onKeyPress(Keys.rightSoft);
					} else if (softKey.flag == 1) {
						BattleKeyHandler.onKeyPress(8);
					}
				}
			} else if (subState == 7) {
				subMenu.handlePointer(targetX, targetY);
			} else if (subState == 5) {
				dialogMenu.pointerPressed(targetX, targetY);
			}
		}
		// Every press, in any state, records the touch in map coordinates: the screen point plus
		// the camera minus the centring offset.
		this.touchStartX = targetX + cameraX - offsetX;
		this.touchStartY = targetY + cameraY - offsetY;
		dragX = this.touchStartX;
		dragY = this.touchStartY;
	}

	public final void pointerDragged(int stopX, int stopY) {
		dragX = stopX + cameraX - offsetX;
		dragY = stopY + cameraY - offsetY;
		int x0 = (this.touchStartX < dragX) ? this.touchStartX : dragX;
		int y0 = (this.touchStartY < dragY) ? this.touchStartY : dragY;
		int w0 = (dragX > this.touchStartX) ? (dragX - x0) : (this.touchStartX - x0);
		int h0 = (dragY > this.touchStartY) ? (dragY - y0) : (this.touchStartY - y0);

		if (GameConfig2.debug) {
			System.out.println("(" + x0 + "," + y0 + "," + w0 + "," + h0 + ")");
		}
	}

	public final void pointerMoved(int mX, int mY) {
		dragX = mX + cameraX - offsetX;
		dragY = mY + cameraY - offsetY;
	}

	/**
	 * With unloadBeforeBattle, the scene is rebuilt through resetState and the loading screen.
	 * Without it, nothing happens.
	 */
	public final void reload() {
		if (GameConfig2.unloadBeforeBattle) resetState();
	}

	/**
	 * duration is the number of state 2 paint calls for which the toast stays shown.
	 */
	public final void showMessage(String msg, short duration) {
		toastText = msg;
		toastTimer = duration;
		toastActive = true;
	}

	/**
	 * A single bubble object is reused. bubbleVisible makes paint draw it and changes what the
	 * walking-mode keys do.
	 */
	public final void showBubble(int x, int y, int w, int h, int dir) {
		if (speechBubble == null)
			speechBubble = new SpeechBubble();
		speechBubble.set(x, y, w, h, dir);
		bubbleVisible = true;
	}

	/**
	 * Fills the chat box from lines[startIndex] onward, writing the '&' replacement with
	 * roleNames[0] back into the caller's array, and switches to subState 2.
	 */
	public final void showDialog(String[] lines, int startIndex) {
		if (chatBox == null) {
			chatBox = new ChatBox();
		}
		Vector v = new Vector();
		String[] newLines = null;
		for (int i = startIndex; i < lines.length; i++) {
			if (lines[i].indexOf("&") != -1) {
				lines[i] = TextUtil.replace(lines[i], "&", GameSaveData.roleNames[0]);
			}
			v.addElement(lines[i]);
		}
		if (v.size() > 0) {
			newLines = new String[v.size()];
			v.copyInto(newLines);
		}
		chatBox.speaker = npcManager.currentEvent.chatSprite;
		chatBox.lines = newLines;
		chatBox.lineIndex = 0;
		if (npcManager.currentEvent != null && npcManager.currentEvent.chatSprite != null) {
			npcManager.currentEvent.chatSprite.stop();
			if (npcManager.currentEvent.chatSprite.roleType <= 2) {
				if (GameConfig2.debug) System.out.println("让NPC转向");
				npcManager.currentEvent.chatSprite.previousDirection = npcManager.currentEvent.chatSprite.direction;
				int deltaY = GameSaveData.roles[0].y - npcManager.currentEvent.chatSprite.y;
				int deltaX = GameSaveData.roles[0].x - npcManager.currentEvent.chatSprite.x;
				// An NPC of roleType 2 or less turns to face the hero along the larger axis, and
				// its old direction is kept for the end of the chat. For example, a hero 30 to the
				// left and 10 up gives direction 2.
				if (Math.abs(deltaY) > Math.abs(deltaX)) {
					if (deltaY < 0) {
						npcManager.currentEvent.chatSprite.setDirection(1);
					} else {
						npcManager.currentEvent.chatSprite.setDirection(0);
					}
				} else if (deltaX < 0) {
					npcManager.currentEvent.chatSprite.setDirection(2);
				} else {
					npcManager.currentEvent.chatSprite.setDirection(3);
				}
			}
		} else if (GameConfig2.debug) {
			System.out.println("eventObj.chatSprite=null");
		}
		chatBox.start();
		chatBox.visible = true;
		subState = 2;
	}

	/**
	 * Linear search of the layer for a kind 1 unit with this id. It returns null if none is found
	 * and needs spriteLayer to be non-null.
	 */
	public final Unit findRoleSprite(int id) {
		Unit sprite = null;
		for (int i = 0; spriteLayer.sprites != null && i < spriteLayer.sprites.length; i++) {
			if (spriteLayer.sprites[i].kind == 1 && ((Unit) spriteLayer.sprites[i]).id == id) {
				sprite = (Unit) spriteLayer.sprites[i];
				break;
			}
		}
		return sprite;
	}

	/**
	 * Directions 0 to 3 move relative to the sprite by amount along +y, -y, -x and +x. Any other
	 * value is an absolute move to (amount, amount1), ending turned to facing. A speed of 0 or
	 * less keeps the current speed.
	 */
	public static void moveSprite(Unit sprite, int direction, int speed, int amount, int amount1, int facing) {
		if (sprite != null) {
			if (speed > 0) {
				sprite.speed = (byte) speed;
			}
			switch (direction) {
				case 0:
					sprite.moveTo(sprite.x, sprite.y + amount, direction);
					return;
				case 1:
					sprite.moveTo(sprite.x, sprite.y - amount, direction);
					return;
				// For example, direction 2 with amount 16 from x 100 targets x 84, facing 2.
				case 2:
					sprite.moveTo(sprite.x - amount, sprite.y, direction);
					return;
				case 3:
					sprite.moveTo(sprite.x + amount, sprite.y, direction);
					return;
				default:
					sprite.moveTo(amount, amount1, facing);
					break;
			}
		}
	}

	/**
	 * amount is a count of per-frame steps, not a distance in pixels.
	 */
	public final void startScroll(int direction, int amount) {
		scrolling = true;
		scrollDirection = (byte) direction;
		scrollDistance = (short) amount;
	}

	public static boolean isRoleInParty(int roleId) {
		boolean found = false;
		if (TextUtil.contains(GameSaveData.roleIds, roleId)) {
			found = true;
		}
		return found;
	}

	/**
	 * Loads the end<storyIndex>Story section of /bin/story.bin, wrapped at "\r\n" breaks and 10
	 * narrower than the screen, and places it just below the screen for paint to scroll up. For
	 * example, storyIndex 2 reads the text between end2Story: and end2StoryEnd.
	 */
	public final void loadStory() {
		storyText = TextUtil.extractSection(TextUtil.readText("/bin/story.bin"),
				"end" + storyIndex + "Story:",
				"end" + storyIndex + "StoryEnd");
		storyLines = TextUtil.wrapText(storyText, "\r\n", GameConfig2.screenSize[0] - 10);
		storyText = null;
		storyDone = false;
		storyScrollY = GameConfig2.screenSize[1] + 5;
		storyStartY = GameConfig2.screenSize[1];
	}

	/**
	 * Resets the behaviour of every NPC of roleType 2 or 3 that is not in the party, with a 50 ms
	 * pause after each.
	 */
	public final void reloadSprites() {
		for (int i = 0; spriteLayer != null && spriteLayer.sprites != null && i < spriteLayer.sprites.length; i++) {
			if (spriteLayer.sprites[i].kind == 1
					&& (((Unit) spriteLayer.sprites[i]).roleType == 2 || ((Unit) spriteLayer.sprites[i]).roleType == 3)
					&& !TextUtil.contains(GameSaveData.roleIds, ((Unit) spriteLayer.sprites[i]).id)) {
				((Unit) spriteLayer.sprites[i]).resetBehavior();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens a FusionScreen in subState 4 set up by shopName, and stores levelThreshold as its
	 * shopId. Selling shops share display mode 4. A name outside the list keeps the screen's
	 * defaults.
	 */
	public final void openShop(String shopName, int levelThreshold) {
		isLoadingShop = true;

		if (GameConfig2.unloadBeforeBattle) this.releaseResources();
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		shopMenu = new FusionScreen();
		FusionScreen.heroes = GameSaveData.getActiveRoles();
		shopMenu.initialized = false;
		shopMenu.shopId = (byte) levelThreshold;
		if (shopName.equals("买道具")) {
			shopMenu.displayMode = 7;
			shopMenu.actionType = 1;
			GameSaveData.loadItems();
			shopMenu.loadShopItems();
		} else if (shopName.equals("卖道具") ||
				shopName.equals("卖装备") ||
				shopName.equals("卖材料")) {
			shopMenu.displayMode = 4;
			FusionScreen.bagMode = 0;
			GameCanvas.instance.scene.shopMenu.actionMode = 0;
		} else if (shopName.equals("买装备")) {
			shopMenu.displayMode = 7;
			shopMenu.actionType = 2;
			Equipment.loadTables();
			shopMenu.loadShopItems();
		} else if (shopName.equals("镶嵌")) {
			shopMenu.displayMode = 9;
		} else if (shopName.equals("宠物技能")) {
			shopMenu.displayMode = 10;
			shopMenu.actionType = 5;
			MonsterData.loadTables();
			shopMenu.loadShopItems();
		}
		shopMenu.enterState();
		subState = 4;
	}

	public final void startListedBattle(String[] entries, int startIndex) {
		// Every entry from startIndex on must hold at least three '|'-separated numbers. The
		// first two columns become the battle's enemy ids and levels.
		short[] enemyIds = new short[entries.length - startIndex];
		short[] enemyLevels = new short[entries.length - startIndex];
		short[] directions = new short[entries.length - startIndex];
		for (int i = 0; i < enemyIds.length; i++) {
			short[] place = TextUtil.parseShorts(entries[i + startIndex], "|");
			enemyIds[i] = place[0];
			enemyLevels[i] = place[1];
			directions[i] = place[2];
		}
		startBattleTransition(enemyIds, enemyLevels);
	}

	/**
	 * Stops every NPC of roleType 2 or 3, stores the enemy lists for paint, and arms the lead-in.
	 * paint builds the Battle when the lead-in ends.
	 */
	private void startBattleTransition(short[] enemyIds, short[] enemyLevels) {
		if (spriteLayer != null) {
			for (int i = 0; spriteLayer.sprites != null && i < spriteLayer.sprites.length; i++) {
				if (spriteLayer.sprites[i].kind == 1
						&& (((Unit) spriteLayer.sprites[i]).roleType == 2 || ((Unit) spriteLayer.sprites[i]).roleType == 3)) {
					((Unit) spriteLayer.sprites[i]).stop();
				}
			}
		}
		battlePending = true;
		this.pendingEnemyIds = enemyIds;
		this.pendingEnemyLevels = enemyLevels;
		fadeTimer = 5;
		pendingTransition = true;
	}

	public final void removeSprite(int roleId) {
		// Recording the id in removedRoleIds keeps createRoles from placing this role on later
		// loads. If the role is not in the scene, the event manager resumes at once.
		GameSaveData.removedRoleIds = TextUtil.append(GameSaveData.removedRoleIds, roleId);
		Unit sprite = null;
		for (int i = 0; spriteLayer != null && spriteLayer.sprites != null && i < spriteLayer.sprites.length; i++) {
			if (spriteLayer.sprites[i].id == roleId) {
				sprite = (Unit) spriteLayer.sprites[i];
				break;
			}
		}
		// Input stays off during the blink, and the event manager resumes when it ends.
		if (sprite != null) {
			removingSprite = sprite;
			removeTimer = 10;
			removing = true;
			inputEnabled = false;
			return;
		}
		npcManager.setMode(0);
	}

	/**
	 * Releases and drops the chat box, then clears hover state and GameInit.talkTarget.
	 */
	public final void clearSelection() {
		if (this.chatBox != null) {
			this.chatBox.release();
			this.chatBox = null;
		}
		this.hoveredSprite = null;
		GameInit.talkTarget = null;
		hasTarget = false;
		focusSprite = null;
		System.gc();
		try {
			Thread.sleep(20L);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs after a battle. It revives defeated party members and pets with a penalty, drops the
	 * battle, and returns to walking either by rebuilding the scene or by resetting NPC behaviour.
	 */
	public final void updateWorld() {
		if (npcManager.battleFlag) {
			npcManager.battleFlag = false;
		}
		// 阵亡的角色复活
		for (int i = 0; i < GameSaveData.roles.length; i++) {
			// A role whose stats[3] is 0 or below loses 5 of stats[10], kept at least 1, and has
			// stats[3] and stats[5] refilled from stats[16] and stats[17]. For example, stats[10]
			// of 4 becomes -1, then 1.
			if (GameSaveData.roles[i].stats[3] <= 0) {
				GameSaveData.roles[i].stats[10] -= 5;
				if (GameSaveData.roles[i].stats[10] <= 0) {
					GameSaveData.roles[i].stats[10] = 1;
				}
				GameSaveData.roles[i].stats[3] = GameSaveData.roles[i].stats[16];
				GameSaveData.roles[i].stats[5] = GameSaveData.roles[i].stats[17];
			}
		}
		// Every pet is marked not ready. A pet whose points[1] is 0 or below loses 5 of
		// points[17], floored at 10, comes back with points[1] set to 1 and leaves the party,
		// which lowers partyPetCount. For example, 12 becomes 7, then 10.
		for (int i = 0; GameSaveData.pets != null && i < GameSaveData.pets.length; i++) {
			GameSaveData.pets[i].ready = false;
			if (GameSaveData.pets[i].points[1] <= 0) {
				GameSaveData.pets[i].points[17] -= 5;
				if (GameSaveData.pets[i].points[17] < 10) {
					GameSaveData.pets[i].points[17] = 10;
				}
				GameSaveData.pets[i].points[1] = 1;
				if (GameSaveData.pets[i].inParty) {
					GameSaveData.pets[i].inParty = false;
					GameSaveData.partyPetCount--;
				}
			}
		}
		// On the two listed models, and in the non-unloadBeforeBattle branch, the scene survives the battle
		// and only NPC behaviour is reset.
		if (GameConfig2.model.equals("N7610") || GameConfig2.model.equals("N73")) {
			this.state = 0;
			this.gameMenu.releaseResources();
			this.gameMenu = null;
			this.subMenu = null;
			System.gc();
			try {
				Thread.sleep(400L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			this.state = 2;
			this.subState = 1;
			GameCanvas.instance.scene.reloadSprites();
			return;
		}

		// reload moves state from 0 to 1 through resetState, so the loading screen rebuilds the
		// map.
		if (GameConfig2.unloadBeforeBattle) {
			this.state = 0;
			this.gameMenu.releaseResources();
			this.gameMenu = null;
			this.subMenu = null;
			System.gc();
			try {
				Thread.sleep(400L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			reload();
		} else {
			this.state = 0;
			this.gameMenu.releaseResources();
			this.gameMenu = null;
			this.subMenu = null;
			System.gc();
			try {
				Thread.sleep(400L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			this.state = 2;
			this.subState = 1;
			GameCanvas.instance.scene.reloadSprites();
		}
	}

	/**
	 * Draws a full-screen prompt holding one red text block, with a scroll bar when the text
	 * overflows. The title depends on whether subState is 9.
	 */
	private void drawDialogBox(Graphics g, String text) {
		if (textPanel != null) textPanel.clear(); else textPanel = new TextPanel();

		textPanel.addLine(text, textPanel.width - 10, null, 0xFF0000);
		byte startIndex = this.scrollIndex;
		g.setColor(0xDCD17F);
		g.fillRect(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
		g.setColor(0xFFFBE0);
		g.fillRect(textPanel.x, textPanel.y, textPanel.width, textPanel.height);
		g.setColor(0xD6C2C2);
		g.drawRect(textPanel.x, textPanel.y, textPanel.width, textPanel.height);
		if (textPanel != null && textPanel.lines != null) {
			int y2 = 0;
			g.setColor(0x000000);
			for (int i = startIndex;
				 i < textPanel.lines.length && i < startIndex + textPanel.visibleRows;
				 i++) {
				g.setColor(textPanel.colors[i]);
				g.drawString(textPanel.lines[i], textPanel.x + 3, textPanel.y + 2 + y2 * TextUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
				y2++;
			}
			// The bar's size is the visible share in percent and its position the scrolled share.
			// For example, 10 lines, 4 rows and index 3 give a size of 40 and a position of 50.
			if (textPanel.lines.length > textPanel.visibleRows) {
				TextUtil.drawScrollBar(g, textPanel.x + textPanel.width - 5, textPanel.y, textPanel.height,
						textPanel.barBackColor, textPanel.barFrameColor, textPanel.barColor,
						textPanel.visibleRows * 100 / textPanel.lines.length,
						startIndex * 100 / (textPanel.lines.length - textPanel.visibleRows), 1);
			}
		}
		g.setColor(0x000000);
		if (subState == 9) {
			g.drawString("游戏轮回", GameCanvas.instance.screenWidth / 2, 7, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		g.drawString("购买界面", GameCanvas.instance.screenWidth / 2, 7, Graphics.HCENTER | Graphics.TOP);
	}
}
