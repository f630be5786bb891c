import java.util.Vector;

/**
 * Runs the event scripts of the scene. /bin/s<map>e.txt holds the events of a scene in sections
 * event1: ... event1End, event2: ... event2End and so on, numbered from 1 without a gap:
 * <pre>
 * event1:
 * id=101            record id (GameSaveData.finishedEvents); once recorded the event is off
 * phase=1,2         phases (GameSaveData.phase) the event exists in; none means all
 * area=x,y,w,h      map rectangle the hero's feet must touch
 * auto=1            starts on touch; without it the confirm key starts it
 * script:
 * command	argument	...      one row per command, tab-separated
 * scriptEnd
 * event1End
 * </pre>
 * The chat script: ... scriptEnd of an NPC in /bin/s<map>c.bin has the same rows. A role is a
 * sprite id; 0 is the event's own sprite (the NPC talked to; none for an event of the e.txt
 * file) and -1 the hero. Commands:
 * <pre>
 * say role emotion line...   chat box spoken by role, who turns to the hero, with emotion 0-6
 *                            over it or -1 for none; '&' is the hero's name; waits until it closes
 * ask option...              option menu; waits, and the chosen text is in scene.pendingName
 * choose option...           the same choice in the chat box, spoken by the event's own sprite
 * bubble x y w h dir layout line...   speech bubble at screen x, y (GameScene.showBubble); waits
 *                            until it closes
 * scroll dir frames          camera scroll (GameScene.startScroll), which locks the camera; waits
 * flash count                white flash; waits
 * rest frames                rest screen; waits
 * move role dir speed amount amount1 facing   GameScene.moveSprite: dir 0-3 walks amount down,
 *                            up, left or right, another dir to (amount, amount1) turned to facing;
 *                            speed 0 keeps the speed; waits until role stands
 * remove id                  role blinks out and stays out (GameScene.removeSprite); waits
 * restore id                 role is placed again from the next load (GameScene.restoreRole)
 * shop name level            GameScene.openShop; waits until it closes
 * hero                       the new hero places its element points on the game menu's point
 *                            page (creatingHero, allocatingElements); waits
 * battle [id|level|0...]     battle against the listed enemies, or random ones; waits, and the
 *                            battle leaves its result in mode: 2 won, 1 fled, 0 lost
 * story id x y h mode        StoryPanel text Story<id> of story.bin; waits
 * toast text frames          GameScene.showMessage
 * locked                     locked-area prompt (subState 8); waits for the scene's setMode(0),
 *                            which the decline or the answer of the SMS page gives
 * ending id ask              loads the ending text end<id>Story; ask 1 shows the replay prompt
 *                            (subState 9) first, ask 0 stops the script and plays the ending
 * gameover                   stops the script and shows the game over screen (state 3)
 * map id entry               stops the script and loads scene id at spawn row entry
 * set key value              phase n; event id (addEventOnce); open id (reopenEvent); task id
 *                            (addActiveTask); taskdone id (finishTask); camera 0/1
 *                            (GameConfig2.cameraLocked); shake 0/1 (scene.shaking)
 * label name                 a place for goto
 * goto name [test value]     goes on at label name, always or if the test holds: choice text
 *                            (pendingName), battle n (mode), event id (hasEventOnce), unlocked
 *                            (SmsPurchaseScreen.bonusUnlocked, no value)
 * end                        stops the script; the event stays on
 * </pre>
 * Running past the last row also stops the script and marks the event finished, so it does not
 * start again before the scene is loaded anew. The script runs in update, a row after another,
 * until a row waits; the scene reports the end of a wait through setMode, or the script sees it
 * in the scene's state.
 */
public final class EventManager {
    public GameEvent[] events;
    public boolean hasTouchedEvent;
    public GameEvent touchedEvent;
    public GameEvent currentEvent;
    /** A script is running. */
    public boolean running;
    /** The hero's input is held by the running script. */
    public boolean locked;
    /** A battle of the script is under way; GameScene.updateWorld clears it at its end. */
    public boolean battleFlag;
    /** Result of the last battle, written by the battle: 2 won, 1 fled, 0 lost. */
    public byte mode;
    // Next row; the awaited setMode value, or -1; the subState whose end is awaited, or -1; the
    // role whose walk is awaited; the event's own sprite.
    private int line;
    private int signal = -1;
    private int screen = -1;
    private Unit walker;
    private Unit owner;

    /**
     * Reads the events of the file that exist in phase; none when the file is missing.
     */
    public final void load(final String path, final byte phase) {
        final String text = TextUtil.readText(path);
        final Vector list = new Vector();
        String part;
        for (int n = 1; (part = TextUtil.extractSection(text, "event" + n + ":", "event" + n + "End")) != null; n++) {
            final byte[] phases = TextUtil.getBytes(part, "phase");
            if (phases == null || TextUtil.contains(phases, phase)) {
                final GameEvent event = new GameEvent();
                event.number = n;
                event.id = TextUtil.getShort(part, "id");
                event.area = TextUtil.getShorts(part, "area");
                event.auto = TextUtil.getBoolean(part, "auto");
                event.script = TextUtil.parseTable(part, "script:", "scriptEnd", null, "\t");
                list.addElement(event);
            }
        }
        if (list.size() > 0) {
            this.events = new GameEvent[list.size()];
            list.copyInto(this.events);
        }
    }

    /**
     * The scene's word that an awaited action is over: 5 when it has finished, 0 when the scene is
     * back in free roam. A script waiting for that value goes on.
     */
    public final void setMode(final int value) {
        if (value == this.signal) {
            this.signal = -1;
        }
    }

    /**
     * Starts the first auto event that the hero's feet touch, unless a script runs or the event
     * is finished or recorded.
     */
    public final void checkTrigger(final short[] heroRect) {
        for (int i = 0; !this.running && this.events != null && i < this.events.length; i++) {
            final GameEvent event = this.events[i];
            if (event.auto && !event.finished && !GameSaveData.hasEventOnce(event.id)
                    && TextUtil.intersects(event.area[0], event.area[1], event.area[2], event.area[3],
                            heroRect[0], heroRect[1], heroRect[2], heroRect[3])) {
                startEvent(event);
            }
        }
    }

    /**
     * Holds the hero's input and runs the event's script from its first row on the next update.
     */
    public final void startEvent(final GameEvent event) {
        this.currentEvent = event;
        this.owner = event.chatSprite;
        this.line = 0;
        this.running = true;
        this.locked = true;
        GameCanvas.instance.scene.inputEnabled = false;
    }

    /**
     * Runs rows until one waits or the script stops. Called every fourth frame.
     */
    public final void update() {
        final GameScene scene = GameCanvas.instance.scene;
        while (this.running && this.signal < 0 && scene.subState != this.screen
                && (this.walker == null || !this.walker.moving) && !this.battleFlag) {
            this.screen = -1;
            this.walker = null;
            if (this.line < this.currentEvent.script.length) {
                run(this.currentEvent.script[this.line++]);
            } else {
                this.currentEvent.finished = true;
                close();
            }
        }
    }

    private void run(final String[] row) {
        final GameScene scene = GameCanvas.instance.scene;
        final String command = row[0];
        if (command.equals("say")) {
            final Unit speaker = role(row[1]);
            final int emotion = TextUtil.toInt(row[2]);
            this.currentEvent.chatSprite = speaker;
            if (emotion >= 0) {
                // The emotion plays from its first frame over the speaker.
                ChatBox.emotion = emotion;
                GameScene.animations[emotion].setFrame(0);
                GameScene.animations[emotion].visible = true;
                scene.focusSprite = speaker;
            } else {
                scene.focusSprite = null;
            }
            scene.showDialog(row, 3);
            this.screen = 2;
        } else if (command.equals("ask")) {
            scene.dialogMenu = new OptionMenu(tail(row, 1));
            scene.subState = 5;
            this.screen = 5;
        } else if (command.equals("choose")) {
            this.currentEvent.chatSprite = this.owner;
            scene.focusSprite = null;
            scene.showDialog(row, 1);
            scene.chatBox.options = scene.chatBox.lines;
            scene.chatBox.mode = ChatBox.optionMode;
            this.screen = 2;
        } else if (command.equals("bubble")) {
            this.signal = 5;
            scene.showBubble(TextUtil.toInt(row[1]), TextUtil.toInt(row[2]), TextUtil.toInt(row[3]),
                    TextUtil.toInt(row[4]), TextUtil.toInt(row[5]));
            scene.speechBubble.layout = TextUtil.toByte(row[6]);
            scene.speechBubble.lines = tail(row, 7);
        } else if (command.equals("scroll")) {
            this.signal = 5;
            scene.startScroll(TextUtil.toInt(row[1]), TextUtil.toInt(row[2]));
        } else if (command.equals("flash")) {
            this.signal = 5;
            scene.fadeTimer = TextUtil.toByte(row[1]);
            scene.flashing = true;
        } else if (command.equals("rest")) {
            this.signal = 0;
            scene.restTimer = TextUtil.toByte(row[1]);
            scene.restFlag = true;
        } else if (command.equals("move")) {
            this.walker = role(row[1]);
            GameScene.moveSprite(this.walker, TextUtil.toInt(row[2]), TextUtil.toInt(row[3]), TextUtil.toInt(row[4]),
                    TextUtil.toInt(row[5]), TextUtil.toInt(row[6]));
        } else if (command.equals("remove")) {
            // removeSprite answers at once when the role is not in the scene.
            this.signal = 0;
            scene.removeSprite(TextUtil.toInt(row[1]));
        } else if (command.equals("restore")) {
            scene.restoreRole(TextUtil.toInt(row[1]));
        } else if (command.equals("shop")) {
            scene.openShop(row[1], TextUtil.toInt(row[2]));
            this.screen = 4;
        } else if (command.equals("hero")) {
            this.signal = 5;
            scene.creatingHero = true;
            scene.allocatingElements = true;
            GameInit.init();
        } else if (command.equals("battle")) {
            this.battleFlag = true;
            if (row.length > 1) {
                scene.startListedBattle(row, 1);
            } else {
                scene.startBattle(false);
            }
        } else if (command.equals("story")) {
            this.signal = 5;
            scene.storyPanel.startStory(TextUtil.toInt(row[1]), TextUtil.toInt(row[2]), TextUtil.toInt(row[3]),
                    TextUtil.toInt(row[4]), TextUtil.toInt(row[5]));
        } else if (command.equals("toast")) {
            scene.showMessage(row[1], TextUtil.toShort(row[2]));
        } else if (command.equals("locked")) {
            scene.scrollIndex = 0;
            scene.subState = 8;
            this.signal = 0;
        } else if (command.equals("ending")) {
            scene.storyIndex = TextUtil.toByte(row[1]);
            scene.loadStory();
            if (TextUtil.toInt(row[2]) == 1) {
                scene.scrollIndex = 0;
                scene.subState = 9;
            } else {
                // The script stops, and held keys do not walk the hero under the ending.
                close();
                GameSaveData.endingMode = true;
                scene.inputEnabled = false;
            }
        } else if (command.equals("gameover")) {
            close();
            scene.state = 3;
        } else if (command.equals("map")) {
            close();
            GameScene.spawnRow = TextUtil.toShort(row[2]);
            scene.loadMap(TextUtil.toInt(row[1]));
        } else if (command.equals("set")) {
            final int value = TextUtil.toInt(row[2]);
            if (row[1].equals("phase")) {
                GameSaveData.phase = (byte) value;
            } else if (row[1].equals("event")) {
                GameSaveData.addEventOnce(value);
            } else if (row[1].equals("open")) {
                GameSaveData.reopenEvent(value);
            } else if (row[1].equals("task")) {
                GameSaveData.addActiveTask((short) value);
            } else if (row[1].equals("taskdone")) {
                GameSaveData.finishTask((short) value);
            } else if (row[1].equals("camera")) {
                GameConfig2.cameraLocked = value == 1;
            } else if (row[1].equals("shake")) {
                scene.shaking = value == 1;
            }
        } else if (command.equals("goto")) {
            final String test = row.length > 2 ? row[2] : "";
            if (test.length() == 0
                    || test.equals("choice") && row[3].equals(scene.pendingName)
                    || test.equals("battle") && this.mode == TextUtil.toInt(row[3])
                    || test.equals("event") && GameSaveData.hasEventOnce(TextUtil.toInt(row[3]))
                    || test.equals("unlocked") && SmsPurchaseScreen.bonusUnlocked) {
                final String[][] script = this.currentEvent.script;
                for (int i = 0; i < script.length; i++) {
                    if (script[i][0].equals("label") && script[i][1].equals(row[1])) {
                        this.line = i;
                    }
                }
            }
        } else if (command.equals("end")) {
            close();
        }
    }

    /**
     * Stops the script, gives the event back its own sprite and the hero his input; nothing is
     * touched until the scene looks again.
     */
    private void close() {
        this.running = false;
        this.hasTouchedEvent = false;
        this.locked = false;
        this.currentEvent.chatSprite = this.owner;
        GameCanvas.instance.scene.inputEnabled = true;
    }

    private Unit role(final String id) {
        final int n = TextUtil.toInt(id);
        if (n == 0) {
            return this.owner;
        }
        return n < 0 ? GameSaveData.roles[0] : GameCanvas.instance.scene.findRoleSprite(n);
    }

    private static String[] tail(final String[] row, final int from) {
        final String[] part = new String[row.length - from];
        System.arraycopy(row, from, part, 0, part.length);
        return part;
    }
}
