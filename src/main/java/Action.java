/*
 * Runs a timed script of scene actions. readAll turns a stream of 10-byte records into the static
 * queue, and each record's type byte decides how load spreads its two shorts and four bytes over
 * the fields that type's handler reads. execute treats each call as one tick: most handlers first
 * count ticksLeft down to zero, then work over one or more calls and mark themselves done by
 * adding themselves to finishedActions. Units they create go to Player.pendingUnits, the actions
 * driving those units go to pendingActions, and units to drop go to Player.removedUnits. Check
 * types gate later script blocks: when a check is met, it cuts rangeStart off every queued
 * ticksLeft that lies within 100 ticks above it, and the key-waiting handlers add one tick to
 * queued delays between 1 and 9999 on each call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Action {

    /**
     * Actions read by readAll. The check, choice and dialogue handlers scan it to shift other
     * actions' ticksLeft.
     */
    public static Vector queue = new Vector();
    /**
     * Actions created while handlers run, such as the movement for spawned units. The code here
     * only adds to it.
     */
    public static Vector pendingActions = new Vector();
    /**
     * Handlers add themselves here when they finish. Nothing in this class takes them out.
     */
    public static Vector finishedActions = new Vector();
    public int type;

    /**
     * Raw values of the last loaded record. load keeps them before its type switch copies them
     * into the fields that type uses.
     */
    private short savedTicks;
    private short savedCount;
    private byte savedParam1;
    private byte savedParam2;
    private byte savedParam3;
    private byte savedParam4;

    /**
     * Type codes, taken from the first byte of each record. execute uses them to pick the handler
     * and load uses them to pick the field layout.
     */
    public static final int TYPE_STEP_FORWARD = 0x1;
    public static final int TYPE_STEP_MOVE = 0x2;
    public static final int TYPE_ADVANCE_DELTA = 0x3;
    public static final int TYPE_APPLY_TILE = 0x4;
    public static final int TYPE_APPLY_OFFSET = 0x5;
    public static final int TYPE_START_PATH = 0x6;
    public static final int TYPE_TOGGLE_TRIGGER = 0x7;
    public static final int TYPE_SPAWN_MARKER = 0x8;
    public static final int TYPE_SPAWN_A = 0x0a;
    public static final int TYPE_SPAWN_B = 0x0b;
    public static final int TYPE_SPAWN_C = 0x0c;
    public static final int TYPE_RUN_MOVE = 0x0d;
    public static final int TYPE_CHOICE = 0x0e;
    public static final int TYPE_CHECK_COMPARE = 0x10;
    public static final int TYPE_ADD_STAT = 0x11;
    public static final int TYPE_SET_SENTENCE = 0x12;
    public static final int TYPE_SET_VIEW = 0x13;
    public static final int TYPE_CHECK_NEAR = 0x14;
    public static final int TYPE_CHECK_DISTANCE = 0x15;
    public static final int TYPE_CHECK_THRESHOLD = 0x16;
    public static final int TYPE_SET_SCENE = 0x17;
    public static final int TYPE_COMPUTE_MOVE = 0x18;
    public static final int TYPE_SET_OBJECTIVE = 0x19;

    /**
     * Delay in ticks before a handler acts. A value raised by a rangeStart offset waits for a
     * check or choice to subtract that offset.
     */
    public int ticksLeft;
    private Player srcTile = null;
    public int count = 0;
    public static final int MODE_ONCE = 0x1;
    public static final int MODE_LOOP = 0x1;
    /**
     * Bounds for stepForward's step cycle. Both start at 1, and nothing in this class changes
     * them.
     */
    public int loopLimit = 0x1;
    public int loopStep = 0x1;

    public int step = 0;
    int phase = 0;
    /**
     * Per-tick pixelY changes for advanceDelta. The running totals are -5, -8, -9, -9, -9, -8, -5,
     * 0, 0, 0, so the unit's pixelY falls by nine and returns to where it started over ten ticks.
     */
    public static final int[] deltaTable = {-5, -3, -1, 0, 0, +1, +3, +5, 0, 0};
    public int totalDelta = 0;
    public int amount;
    /**
     * Movement plan filled by computeSteps: speed is pixels per tick, unitsPerStep is tiles per
     * coordinate update, stepsPerUnit is ticks per tile, and midStep is the point in that cycle
     * where the tile coordinate changes.
     */
    int midStep;
    int stepsPerUnit;
    int speed;
    int unitsPerStep;
    public boolean hasStarted = false;
    Player dstTile = null;
    byte dx;
    byte dy;
    private Player actTile = null;
    Player tile = null;
    byte dir;
    byte value;
    boolean moved;
    /**
     * Static, and each spawn type sets it to 1. spawnSubAction passes it as the move amount and
     * its double as the tick count.
     */
    public static int pendingFlag;
    int colorIndex;
    int numItems;
    public int rectX;
    public int rectY;
    public int rectH;
    public int rectW;
    int param2;
    int param1;
    int op;
    int compareValue;
    boolean conditionMet;
    int flag2;
    int value2;
    int scene;
    private int targetIndex;
    /**
     * Start of the ticksLeft block that a check or choice releases. It is loaded from the record's
     * count short.
     */
    private int rangeStart;
    private int threshold;
    int expiry;
    byte dir2;
    byte dist2;
    byte dist2b;
    private static final int STEP_FACTOR = 1;
    public int objectiveId = 0x33;

    /**
     * Writes a 10-byte record: the type, ticksLeft, savedCount, four parameter bytes and a zero
     * pad, which is the size readAll reads back. The count and parameters written are the raw
     * values from load, not the fields that handlers change.
     */
    public void save(DataOutputStream s) {
        try {
            s.writeByte((byte) type);
            s.writeShort(ticksLeft);
            s.writeShort(savedCount);
            s.writeByte(savedParam1);
            s.writeByte(savedParam2);
            s.writeByte(savedParam3);
            s.writeByte(savedParam4);
            s.writeByte(0);
        } catch (Exception err) {
            System.out.println("error Player.toByte: " + err);
        }
    }

    /**
     * Builds one action from a record. Byte 0 is the type and goes to the constructor first,
     * because load's switch reads it. Bytes 1 to 9 then go to load, which uses eight of them.
     */
    public static Action fromBytes(byte[] buff) {
        Action temp = null;

        byte actTy = buff[0];
        try {
            temp = new Action(actTy);
        } catch (Exception err) {
            System.out.println("BUG: classList newInstane " + err);
        }
        byte buf2[] = new byte[9];
        System.arraycopy(buff, 1, buf2, 0, 9);
        temp.load(buf2);
        return temp;

    }

    /**
     * Runs one tick of the handler for type. SPAWN_A, B and C share spawnSubAction, and a type
     * without a case does nothing.
     */
    public void execute() {
        switch (type) {
            case TYPE_ADVANCE_DELTA:
                advanceDelta();
                break;
            case TYPE_APPLY_TILE:
                applyTile();
                break;
            case TYPE_START_PATH:
                startPath();
                break;
            case TYPE_TOGGLE_TRIGGER:
                toggleTrigger();
                break;
            case TYPE_SPAWN_A:
            case TYPE_SPAWN_B:
            case TYPE_SPAWN_C:
                spawnSubAction(type);
                break;
            case TYPE_RUN_MOVE:
                runMove();
                break;
            case TYPE_CHOICE:
                offerChoice();
                break;
            case TYPE_SPAWN_MARKER:
                spawnMarker();
                break;
            case TYPE_SET_SENTENCE:
                setSentence();
                break;
            case TYPE_SET_VIEW:
                setView();
                break;
            case TYPE_CHECK_COMPARE:
                checkCompare();
                break;
            case TYPE_ADD_STAT:
                addStat();
                break;
            case TYPE_CHECK_NEAR:
                checkNear();
                break;
            case TYPE_CHECK_DISTANCE:
                checkDistance();
                break;
            case TYPE_CHECK_THRESHOLD:
                checkThreshold();
                break;
            case TYPE_STEP_FORWARD:
                stepForward();
                break;
            case TYPE_STEP_MOVE:
                stepMove();
                break;
            case TYPE_SET_SCENE:
                setScene();
                break;
            case TYPE_COMPUTE_MOVE:
                computeMove();
                break;
            case TYPE_SET_OBJECTIVE:
                setObjective();
                break;
            case TYPE_APPLY_OFFSET:
                applyOffset();
                break;
        }
    }



    /**
     * Reads ticks and count as big-endian shorts, then four signed bytes, and copies them into
     * fields according to type. If the read fails, it returns false before the switch, so the
     * type's fields keep their defaults. Types without a case keep only the saved values, with
     * ticksLeft left at 0.
     */
    public boolean load(byte[] buff) {
        ByteArrayInputStream b = null;
        DataInputStream s = null;
        try {
            b = new ByteArrayInputStream(buff);
            s = new DataInputStream(b);
            savedTicks = s.readShort();
            savedCount = s.readShort();
            savedParam1 = s.readByte();
            savedParam2 = s.readByte();
            savedParam3 = s.readByte();
            savedParam4 = s.readByte();
        } catch (Exception err) {
            return false;
        } finally {
            try {
                if (s != null)
                    s.close();
            } catch (Exception err) {
            }
            try {
                if (b != null)
                    b.close();
            } catch (Exception err) {
            }
        }

        switch (type) {
            case TYPE_APPLY_TILE:
                ticksLeft = savedTicks;
                // The cursor is the destination, and param1 names the unit to focus.
                dstTile = Player.cursor;
                srcTile = Player.findById(savedParam1);
                break;
            case TYPE_START_PATH:
            case TYPE_RUN_MOVE:
                ticksLeft = savedTicks;
                count = savedCount;
                tile = Player.findById(savedParam1);
                dir = savedParam2;
                amount = savedParam3;
                // computeSteps needs count and amount set first, and it may lower count to a
                // multiple of amount.
                computeSteps();
                break;
            case TYPE_TOGGLE_TRIGGER:
                ticksLeft = savedTicks;
                count = savedCount;
                srcTile = Player.findById(savedParam1);
                actTile = Player.findById(savedParam2);
                break;
            case TYPE_SPAWN_A:
            case TYPE_SPAWN_B:
            case TYPE_SPAWN_C:
                ticksLeft = savedTicks;
                tile = Player.findById(savedParam1);
                dir = savedParam2;
                value = savedParam3;
                break;
            case TYPE_CHOICE:
                ticksLeft = savedTicks;
                // For a choice, the count short holds the block start, param1 the number of
                // options and param2 the id of the first option.
                rangeStart = savedCount;
                numItems = savedParam1;
                colorIndex = savedParam2;
                break;
            case TYPE_SET_SENTENCE:
                ticksLeft = savedTicks;
                count = savedCount;
                actTile = Player.findById(savedParam1);
                break;
            case TYPE_CHECK_COMPARE:
                ticksLeft = savedTicks;
                // A check runs until it is met, so its count is 1: it keeps the action through
                // its delay, where an empty count would finish it untested.
                count = 1;
                rangeStart = savedCount;
                param1 = savedParam1;
                param2 = savedParam2;
                op = savedParam3;
                compareValue = savedParam4;
                break;
            case TYPE_SET_VIEW:
                ticksLeft = savedTicks;
                count = savedCount;
                rectX = savedParam1;
                rectY = savedParam2;
                rectW = savedParam3;
                rectH = savedParam4;
                break;
            case TYPE_ADD_STAT:
                ticksLeft = savedTicks;
                // ADD_STAT takes its amount from the count short. A nonzero param2 skips the
                // addition.
                value2 = savedCount;
                param1 = savedParam1;
                flag2 = savedParam2;
                param2 = savedParam3;
                break;
            case TYPE_CHECK_NEAR:
                ticksLeft = savedTicks;
                count = 1;
                rangeStart = savedCount;
                param1 = savedParam1;
                rectX = savedParam2;
                rectY = savedParam3;
                // param4 packs the rectangle as two decimal digits: 35 gives width 3 and height 5.
                rectW = savedParam4 / 10;
                rectH = savedParam4 % 10;
                break;
            case TYPE_CHECK_DISTANCE:
                ticksLeft = savedTicks;
                count = 1;
                rangeStart = savedCount;
                param1 = savedParam1;
                targetIndex = savedParam2;
                break;
            case TYPE_CHECK_THRESHOLD:
                ticksLeft = savedTicks;
                count = 1;
                rangeStart = savedCount;
                threshold = savedParam1;
                break;
            case TYPE_STEP_FORWARD:
                ticksLeft = savedTicks;
                count = savedCount;
                srcTile = Player.findById(savedParam1);
                break;
            case TYPE_SET_SCENE:
                ticksLeft = savedTicks;
                scene = savedCount;
                break;
            case TYPE_STEP_MOVE:
                ticksLeft = savedTicks;
                count = savedCount;
                tile = Player.findById(savedParam1);
                dir = savedParam2;
                amount = savedParam3;
                computeSteps();
                break;
            case TYPE_COMPUTE_MOVE:
                ticksLeft = savedTicks;
                param1 = savedParam1;
                // dir, amount and count are not set here. computeDelta fills them when the action
                // runs.
                srcTile = Player.findById(param1);
                break;
            case TYPE_SET_OBJECTIVE:
                ticksLeft = savedTicks;
                objectiveId = savedParam1;
                break;
            case TYPE_APPLY_OFFSET:
                ticksLeft = savedTicks;
                dstTile = Player.cursor;
                // dx and dy are passed to Player.setPosition as given, not added to the cursor's
                // position.
                dx = savedParam1;
                dy = savedParam2;
                break;
        }
        return true;
    }


    /**
     * After the delay, blinks srcTile by toggling alive for count ticks, then leaves it alive and
     * finishes. During the delay, a count of 0 or less finishes the action at once without
     * touching the tile.
     */
    public void stepForward() {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            return;
        }
        count--;
        step--;
        // With loopLimit and loopStep at 1, step goes from 0 to -1, then -2 wraps back to 0, so
        // the tile is hidden on one tick and shown on the next.
        if (step < -loopStep) step = loopLimit - 1;
        if (step < 0) {
            srcTile.alive = false;
        } else {
            srcTile.alive = true;
        }
        if (count <= 0) {
            // Ending always leaves the tile visible, whatever point the blink had reached.
            srcTile.alive = true;
            finishedActions.addElement(this);
            return;
        }
        if (count <= 0) {
            finishedActions.addElement(this);
            return;
        }
    }

    /**
     * On its first active tick, spawns a text unit on tile's square, showing minus value or a
     * fixed text when value is 0 or less, plus an ADVANCE_DELTA to float it. On later ticks it
     * finishes as soon as tile.life is above 0; otherwise it waits for count to run out and then
     * replaces tile.
     */
    public void spawnMarker() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        // count drops before the phase test. With the 10 set by the byte-value constructor, phase
        // 0 leaves 9, and the replacement happens nine ticks later.
        count--;
        if (phase == 0) {
            phase = 1;
            String cCmd;
            if (value > 0) {
                cCmd = "-" + value;
            } else {
                cCmd = "躲开";
            }
            Player temp = new Player(Player.nextSeed(), tile.tileX, tile.tileY, cCmd);
            Action a2 = new Action(TYPE_ADVANCE_DELTA, 0, temp);
            Player.pendingUnits.addElement(temp);
            pendingActions.addElement(a2);
            return;
        }
        if (tile.life > 0) {
            finishedActions.addElement(this);
            return;
        }
        if (count > 0) {
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            return;
        }
        if (tile.life <= 0) {
            int dx = 4;
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            // The spawned RUN_MOVE has amount 0, so after a 4-tick delay it holds still for one
            // tick and then puts the tile in Player.removedUnits.
            ticksLeft = deltaTable.length;
            // The kind-3 replacement starts on tile's square and takes tile itself as its last
            // argument. tile then leaves Player.registry.
            Player temp = new Player(
                    Player.nextSeed(), (byte) 3,
                    tile.tileX, tile.tileY, (byte) 0, tile);
            Player.pendingUnits.addElement(temp);
            Action a = new Action(TYPE_RUN_MOVE, dx, temp, (byte) 0, 0, 1);
            pendingActions.addElement(a);

            Player.registry.removeElement(tile);
            return;
        }
        finishedActions.addElement(this);
    }

    /**
     * Each tick after the delay adds the next deltaTable entry to the unit's pixelY and keeps the
     * running sum in totalDelta. After the tenth entry, the unit goes to Player.removedUnits and
     * the action finishes.
     */
    public void advanceDelta() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        // Guards against being called again after the last entry was used.
        if (step >= deltaTable.length) {
            finishedActions.addElement(this);
            return;
        }
        totalDelta += deltaTable[step];
        tile.pixelY += deltaTable[step];
        step++;
        if (step >= deltaTable.length) {
            Player.removedUnits.addElement(tile);
            finishedActions.addElement(this);
            return;
        }
    }


    /**
     * Splits a move of amount tiles over count ticks at 16 pixels per tile, using one of three
     * modes chosen below.
     */
    public void computeSteps() {
        // With amount 0, step wraps back to 0 every tick and never reaches midStep 1, so the unit
        // stays in place for count ticks.
        if (amount == 0) {
            step = 0;
            midStep = 1;
            stepsPerUnit = 1;
            speed = 0;
            unitsPerStep = 0;
            return;
        }
        // Faster than one tile per tick: every tick is a tile update. For example, amount 4 over
        // count 2 gives 32 pixels and 2 tiles per tick.
        if (amount > count) {
            speed = amount * 16 / count;
            stepsPerUnit = 1;
            midStep = 0;
            step = 0;
            unitsPerStep = amount / count;
            return;
        }
        // Otherwise count is cut to a multiple of amount so each tile gets the same number of
        // ticks. For example, amount 3 over count 8 makes count 6, stepsPerUnit 2, midStep 1 and
        // speed 8, so each tile takes two 8-pixel ticks, with the coordinate changing on the
        // second.
        if (count % amount != 0) {
            count -= count % amount;
        }
        if (count < amount) {
            count = amount;
        }
        step = 0;
        stepsPerUnit = count / amount;
        midStep = stepsPerUnit >> 1;
        speed = 16 / stepsPerUnit;
        unitsPerStep = 1;
    }

    /**
     * Advances tile by one tick using the plan from computeSteps and returns true on the call that
     * finishes. dir 0 lowers pixelY, 1 raises pixelX, 2 raises pixelY and 3 lowers pixelX. Pixels
     * move every tick, but tileX or tileY changes only when step equals midStep.
     */
    public boolean stepMove() {
        if (count <= 0) {
            finishedActions.addElement(this);
            return true;
        }
        if (ticksLeft > 0) {
            ticksLeft--;
            if (count <= 0) {
                finishedActions.addElement(this);
                return true;
            }
            return false;
        }
        // A dir outside 0 to 3 sets facing but moves nothing, while count still runs down.
        tile.facing = dir;
        switch (dir) {
            case 0:
                tile.pixelY -= speed;
                if (step == midStep) {
                    tile.tileY -= unitsPerStep;
                }
                break;
            case 1:
                tile.pixelX += speed;
                if (step == midStep) {
                    tile.tileX += unitsPerStep;
                }
                break;
            case 2:
                tile.pixelY += speed;
                if (step == midStep) {
                    tile.tileY += unitsPerStep;
                }
                break;
            case 3:
                tile.pixelX -= speed;
                if (step == midStep) {
                    tile.tileX -= unitsPerStep;
                }
                break;
        }
        step++;
        if (step >= stepsPerUnit) {
            step = 0;
        }
        count--;
        // For kind 0, animFrame flips between 0 and 1 on every even count, which alternates it
        // every two ticks.
        if ((count & 0x1) == 0) {
            if (tile.kind == 0) {
                tile.animFrame = 1 - tile.animFrame;
            }
        }
        if (count <= 0) {
            finishedActions.addElement(this);
            return true;
        }
        return false;
    }

    /**
     * Moves a spawned unit as stepMove does. When the move ends, it sends the unit to
     * Player.removedUnits.
     */
    public void runMove() {
        if (stepMove()) {
            Player.removedUnits.addElement(tile);
        }
    }


    /**
     * Moves a unit like stepMove, but on the first active tick it first calls Player.setPosition
     * with Player.override's tile, if an override is set. hasStarted stops that call from
     * repeating.
     */
    public void startPath() {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            return;
        }
        if (hasStarted == false) {
            if (Player.override != null) {
                Player.setPosition(Player.override.tileX, Player.override.tileY);
            }
            hasStarted = true;
        }
        if (stepMove()) {
            finishedActions.addElement(this);
        }
    }

    /**
     * After the delay, passes srcTile to Player.focusUnit and finishes in the same call.
     */
    public void applyTile() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        Player.focusUnit(srcTile);
        finishedActions.addElement(this);
    }

    /**
     * After the delay, sends the loaded dx and dy to Player.setPosition and finishes.
     */
    public void applyOffset() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        Player.setPosition(dx, dy);
        finishedActions.addElement(this);
    }


    /**
     * Sets srcTile as Player.override and actTile as the shown text on every active call, so
     * srcTile.animFrame flips on each tick it runs. With both tiles set, it is a dialogue that
     * waits for confirmation. Otherwise it counts down and finishes when count drops to 1, so a
     * count of 4 gives three active ticks.
     */
    public void toggleTrigger() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        if (srcTile != null) {
            Player.override = srcTile;
            srcTile.animFrame = 1 - srcTile.animFrame;
        }
        if (actTile != null) {
            Player.shownText = actTile;
        }
        // With both tiles set and not confirmed, this returns without finishing and so runs again
        // each tick. Once confirmed, it clears the shown text and finishes.
        if (srcTile != null && actTile != null) {
            Player.speaking = true;
            if (Player.confirmed == false) {
                Player.awaitingKey = true;
                // Hold back every scheduled action by one tick while waiting for the key
                Enumeration e = queue.elements();
                while (e.hasMoreElements()) {
                    Action x = (Action) e.nextElement();
                    if (x.ticksLeft < 10000) {
                        if (x.ticksLeft > 0) {
                            x.ticksLeft += 1;
                        }
                    }
                }
                return;
            }
            actTile = null;
            Player.shownText = null;
            Player.awaitingKey = false;
            Player.confirmed = false;
            Player.dialogLine = 0;
            finishedActions.addElement(this);
            return;
        }
        // speaking stays true only while a dialogue with both tiles is running.
        Player.speaking = false;
        count--;
        if (count == 1) {
            actTile = null;
            Player.shownText = null;
            finishedActions.addElement(this);
            return;
        }
    }

    /**
     * Spawns a unit of kind 0, 1 or 2 one tile behind tile.target and moves it one tile in dir, so
     * it ends on the target's square. The move is a RUN_MOVE of amount 1 over 2 ticks, at 8 pixels
     * per tick, with the coordinate updated on the second tick, and runMove then removes the unit.
     * Once moved is set, any later call finishes at once.
     */
    public void spawnSubAction(int type) {
        if (moved) {
            finishedActions.addElement(this);
            return;
        }
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        moved = true;
        // The spawn point is one tile behind the target's position, opposite dir. For example,
        // dir 0 places it at y + 1.
        byte nX = tile.target.tileX;
        byte y = tile.target.tileY;
        if (dir == 0) {
            y += 1;
        } else if (dir == 1) {
            nX -= 1;
        } else if (dir == 2) {
            y -= 1;
        } else if (dir == 3) {
            nX += 1;
        }
        int kind;
        switch (type) {
            case TYPE_SPAWN_B:
                kind = 1;
                pendingFlag = 1;
                break;
            case TYPE_SPAWN_C:
                kind = 2;
                pendingFlag = 1;
                break;
            case TYPE_SPAWN_A:
            default:
                kind = 0;
                pendingFlag = 1;
        }
        Player temp = new Player(
                Player.nextSeed(), (byte) kind, nX, y, value, tile);
        temp.facing = dir;
        Action a = new Action(
                TYPE_RUN_MOVE, 0, temp,
                dir, pendingFlag, pendingFlag << 1);
        Player.pendingUnits.addElement(temp);
        pendingActions.addElement(a);
        finishedActions.addElement(this);
    }

    public void offerChoice() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        // The first run, while not confirmed, sets up the choice and returns without finishing, so
        // this action runs again every tick. Only once confirmed becomes true does it release the
        // chosen block and finish.
        if (Player.confirmed == false) {
            Player.choiceCount = numItems;
            Player.awaitingKey = true;
            Player.choices = new Player[numItems];
            for (int i = 0; i < numItems; i++) {
                // The options are numItems units with consecutive ids starting at colorIndex. The
                // array is rebuilt on every waiting tick.
                Player.choices[i] = Player.findById(colorIndex + i);
            }

            Enumeration e = queue.elements();
            while (e.hasMoreElements()) {
                Action x = (Action) e.nextElement();
                if (x.ticksLeft < 10000) {
                    if (x.ticksLeft > 0) {
                        x.ticksLeft += 1;
                    }
                }
            }
            return;
        }
        Player.choices = null;
        Player.confirmed = false;
        Player.awaitingKey = false;
        Enumeration e = queue.elements();
        int i = 0;
        // Picks one 100-tick block inside the group's window. For example, with rangeStart 1000,
        // choiceCount 3 and choiceIndex 2, the group covers 1000..1299, the chosen block is
        // 1200..1299, and an action at 1250 becomes 50. The other two blocks keep their large tick
        // counts.
        int inFrom = rangeStart + (Player.choiceIndex * 100);
        // choiceIndex is read before it is reset to 0 for the next choice.
        Player.choiceIndex = 0;
        // Release the actions of the chosen block by shifting their ticks back
        while (e.hasMoreElements()) {
            Action x = (Action) e.nextElement();
            if (x.ticksLeft >= rangeStart) {
                if (x.ticksLeft < rangeStart + (100 * Player.choiceCount)) {
                    if (x.ticksLeft >= inFrom) {
                        if (x.ticksLeft < inFrom + 100) {
                            x.ticksLeft -= inFrom;
                        }
                    }
                }
            }
        }
        Player.choiceCount = 0;
        finishedActions.addElement(this);
    }


    /**
     * After the delay, shows actTile as story text for count ticks. storyStep holds the ticks
     * remaining, so a count of 3 gives 2, then 1, then 0, when the text is cleared.
     */
    public void setSentence() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        if (actTile != null) {
            Player.shownText = actTile;
            Player.showingStory = true;
        } else {
            System.out.println("BUG: sentence is null");
        }
        // storySteps keeps the highest count seen until the action ends and resets it to 0.
        if (Player.storySteps < count) {
            Player.storySteps = count;
        }
        count--;
        Player.storyStep = count;
        if (count <= 0) {
            actTile = null;
            Player.shownText = null;
            Player.showingStory = false;
            Player.storySteps = 0;
            finishedActions.addElement(this);
            return;
        }
    }

    /**
     * Keeps Player.showingArea on with the loaded rectangle for count ticks. With a count of 1,
     * the flag is set and cleared in the same call.
     */
    public void setView() {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            return;
        }
        Player.showingArea = true;
        // The view rectangle becomes the shown area.
        Player.areaWidth = rectW;
        Player.areaHeight = rectH;
        Player.areaX = rectX;
        Player.areaY = rectY;
        count--;
        if (count <= 0) {
            Player.showingArea = false;
            finishedActions.addElement(this);
            return;
        }
        if (count <= 0) {
            finishedActions.addElement(this);
            return;
        }
    }


    /**
     * Each tick after the delay, reads Player.getStat(param1, param2) and tests it against
     * compareValue, where op 0 to 5 means ==, !=, >=, <=, > and <. A result of 999 ends the check
     * without releasing anything. A false test keeps it running into the next tick, and an op
     * outside 0 to 5 is never met.
     */
    public void checkCompare() {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            return;
        }
        int current = Player.getStat(param1, param2);
        if (current == 999) {
            finishedActions.addElement(this);
            return;
        }
        conditionMet = false;
        switch (op) {
            case 0:
                if (current == compareValue) {
                    conditionMet = true;
                }
                break;
            case 1:
                if (current != compareValue) {
                    conditionMet = true;
                }
                break;
            case 2:
                if (current >= compareValue) {
                    conditionMet = true;
                }
                break;
            case 3:
                if (current <= compareValue) {
                    conditionMet = true;
                }
                break;
            case 4:
                if (current > compareValue) {
                    conditionMet = true;
                }
                break;
            case 5:
                if (current < compareValue) {
                    conditionMet = true;
                }
                break;
        }
        if (conditionMet) {
            Enumeration e = queue.elements();
            while (e.hasMoreElements()) {
                Action x = (Action) e.nextElement();
                // Release: a queued action whose ticksLeft is from rangeStart to rangeStart + 99
                // keeps only the offset, so with rangeStart 2000 a value of 2040 becomes 40. Other
                // values are left as they are.
                if (x.ticksLeft >= rangeStart && x.ticksLeft < rangeStart + 100) {
                    x.ticksLeft -= rangeStart;
                }
            }
            finishedActions.addElement(this);
            return;
        }
    }

    /**
     * After the delay, adds value2 to the stat named by param1 and param2 unless flag2 is nonzero,
     * and finishes either way.
     */
    public void addStat() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        if (flag2 == 0) {
            Player.addStat(param1, param2, value2);
        }
        finishedActions.addElement(this);
    }

    /**
     * Once the delay runs out, puts scene in Player.sceneRequest and finishes in the same call.
     */
    public void setScene() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        finishedActions.addElement(this);
        Player.sceneRequest = scene;
    }


    /**
     * Waits until unit param1 stands inside the half-open rectangle starting at rectX, rectY and
     * spanning rectW by rectH tiles, then releases the rangeStart block as checkCompare does. With
     * rectX 4 and rectW 3, tileX values 4 to 6 count. If the unit is not found, the check ends
     * without releasing.
     */
    public void checkNear() {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            return;
        }
        Player temp = Player.findById(param1);
        if (temp == null) {
            finishedActions.addElement(this);
            return;
        }
        if (temp.tileX >= rectX) {
            if (temp.tileX < rectX + rectW) {
                if (temp.tileY >= rectY) {
                    if (temp.tileY < rectY + rectH) {
                        Enumeration e = queue.elements();
                        while (e.hasMoreElements()) {
                            Action x = (Action) e.nextElement();
                            if (x.ticksLeft >= rangeStart && x.ticksLeft < rangeStart + 100) {
                                x.ticksLeft -= rangeStart;
                            }
                        }
                        finishedActions.addElement(this);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Releases the rangeStart block once units param1 and targetIndex share a tile or sit side by
     * side. The test adds the x and y gaps, so a diagonal neighbour with gaps 1 and 1 sums to 2
     * and does not count. A missing unit ends the check without releasing.
     */
    public void checkDistance() {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            return;
        }
        Player p1 = Player.findById(param1);
        if (p1 == null) {
            finishedActions.addElement(this);
            return;
        }
        Player p2 = Player.findById(targetIndex);
        if (p2 == null) {
            finishedActions.addElement(this);
            return;
        }
        int dx = p1.tileX - p2.tileX;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = p1.tileY - p2.tileY;
        if (dy < 0) {
            dy = -dy;
        }
        if (dx + dy <= 1) {
            Enumeration e = queue.elements();
            while (e.hasMoreElements()) {
                Action x = (Action) e.nextElement();
                if (x.ticksLeft >= rangeStart && x.ticksLeft < rangeStart + 100) {
                    x.ticksLeft -= rangeStart;
                }
            }
            finishedActions.addElement(this);
            return;
        }
    }

    /**
     * Checks Player.turnCount each tick after the delay and releases the rangeStart block once it
     * passes threshold.
     */
    public void checkThreshold() {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (count <= 0) {
                finishedActions.addElement(this);
            }
            return;
        }
        // Strictly greater than: a turnCount equal to the threshold does not release.
        if (Player.turnCount > threshold) {
            Enumeration e = queue.elements();
            while (e.hasMoreElements()) {
                Action x = (Action) e.nextElement();
                if (x.ticksLeft >= rangeStart && x.ticksLeft < rangeStart + 100) {
                    x.ticksLeft -= rangeStart;
                }
            }
            finishedActions.addElement(this);
            return;
        }
    }


    /**
     * Walks the cursor to srcTile's square with two START_PATH actions at one tile per tick,
     * horizontal first and then vertical. ticksLeft is 0 when this runs, so the first path starts
     * at once, and the second waits expiry ticks, as many as the first moves.
     */
    public void computeMove() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        computeDelta();
        Action r1 = new Action(
                TYPE_START_PATH, ticksLeft, Player.cursor, dir, amount, count);
        Action r2 = new Action(
                TYPE_START_PATH, expiry, Player.cursor, dir2, dist2, dist2b);
        pendingActions.addElement(r1);
        pendingActions.addElement(r2);
        finishedActions.addElement(this);
    }

    /**
     * Turns the gap from the cursor to srcTile into a direction and a tile count for each axis.
     * For example, with the cursor at (5, 2) and srcTile at (2, 6), dx 3 gives dir 3 with 3 tiles
     * over 3 ticks, dy -4 gives dir2 2 with 4 tiles, and expiry becomes 3. A zero gap leaves that
     * axis's fields unchanged, which is 0 on a fresh action, so that path ends at once.
     */
    private void computeDelta() {
        Player self = Player.cursor;
        int dx = self.tileX - srcTile.tileX;
        int dy = self.tileY - srcTile.tileY;
        if (dx > 0) {
            dir = 3;
            amount = (byte) dx;
            count = (byte) (amount * 1);
        } else if (dx < 0) {
            dir = 1;
            amount = (byte) -dx;
            count = (byte) (amount * 1);
        }
        expiry = ticksLeft + count;
        if (dy > 0) {
            dir2 = 0;
            dist2 = (byte) dy;
            dist2b = (byte) (dist2 * 1);
        } else if (dy < 0) {
            dir2 = 2;
            dist2 = (byte) -dy;
            dist2b = (byte) (dist2 * 1);
        }
    }

    /**
     * After the delay, copies objectiveId into Player.objectiveId and finishes.
     */
    public void setObjective() {
        if (ticksLeft > 0) {
            ticksLeft--;
            return;
        }
        Player.objectiveId = objectiveId;
        finishedActions.addElement(this);
    }

    /**
     * Sets only the type. fromBytes then calls load, whose switch depends on it.
     */
    public Action(int type) {
        this.type = type;
    }

    /**
     * For APPLY_OFFSET, dx and dy are the position. For SPAWN_A, B and C, they carry dir and
     * value. Any other type keeps only type.
     */
    public Action(int type, int ticksLeft, Player dstTile, byte dx, byte dy) {
        this.type = type;
        switch (type) {
            case TYPE_APPLY_OFFSET:
                this.ticksLeft = ticksLeft;
                this.dx = dx;
                this.dy = dy;
                this.dstTile = dstTile;
                break;
            case TYPE_SPAWN_A:
            case TYPE_SPAWN_B:
            case TYPE_SPAWN_C:
                dir = 0;
                moved = false;
                value = 10;
                this.ticksLeft = ticksLeft;
                tile = dstTile;
                this.dir = dx;
                this.value = dy;
                break;
        }
    }

    /**
     * Sets the delay, srcTile and count, which are the fields stepForward reads.
     */
    public Action(int type, int ticksLeft, Player tile, int count) {
        this.type = type;
        this.ticksLeft = ticksLeft;
        this.srcTile = tile;
        this.count = count;
    }

    /**
     * Passing a byte picks this overload over the int-count one. count starts at
     * deltaTable.length, 10, which spawnMarker counts down.
     */
    public Action(int type, int ticksLeft, Player tile, byte value) {
        this.type = type;
        this.ticksLeft = ticksLeft;
        this.tile = tile;
        this.value = value;
        count = deltaTable.length;
    }

    /**
     * Only ADVANCE_DELTA and COMPUTE_MOVE take the delay and the tile here. Other types keep only
     * type.
     */
    public Action(int type, int ticksLeft, Player tile) {
        this.type = type;
        switch (type) {
            case TYPE_ADVANCE_DELTA:
                this.ticksLeft = ticksLeft;
                this.tile = tile;
                step = 0;
                break;
            case TYPE_COMPUTE_MOVE:
                this.ticksLeft = ticksLeft;
                this.srcTile = tile;
                break;
        }
    }

    /**
     * Movement constructor: value is the tile amount, and computeSteps runs at once, which may cut
     * count to a multiple of it.
     */
    public Action(int type, int ticksLeft, Player tile,
                  byte dir, int value, int count) {
        this.type = type;
        this.ticksLeft = ticksLeft;
        this.tile = tile;
        this.dir = dir;
        this.amount = value;
        this.count = count;
        computeSteps();
    }

    /**
     * Sets both tiles as given. applyTile reads srcTile as the unit to focus.
     */
    public Action(int type, int ticksLeft,
                  Player dstTile, Player srcTile) {
        this.type = type;
        this.ticksLeft = ticksLeft;
        this.dstTile = dstTile;
        this.srcTile = srcTile;
    }

    /**
     * Dialogue constructor: from becomes srcTile, to becomes the text in actTile, and num is the
     * count that toggleTrigger uses.
     */
    public Action(int type, int inTicks, Player from, Player to, int num) {
        this.type = type;
        this.count = 0;
        this.ticksLeft = inTicks;
        this.srcTile = from;
        this.count = num;
        this.actTile = to;
    }

    /**
     * Replaces queue with actions read from s as 10-byte records until the end of the stream,
     * filling each record across as many read calls as needed. A short last record is dropped. The
     * stream is closed on a normal end, while an exception returns at once and leaves the actions
     * read so far in queue.
     */
    public static void readAll(InputStream s) {
        queue.removeAllElements();
        int current = 0;
        int got = 0;
        // each record is one type byte followed by nine data bytes
        int totalToRead = 10;
        int read = 0;
        // One buffer is reused for every record. fromBytes copies what it needs from it before the
        // next read.
        byte buf[] = new byte[totalToRead];
        try {
            while (got >= 0) {
                got = 0;
                read = 0;
                while (read < totalToRead) {
                    got = s.read(buf, read, totalToRead - read);
                    if (got <= 0) {
                        break;
                    }
                    read += got;
                }
                if (got < 0) {
                    break;
                }
                if (read < 0) {
                    break;
                }
                Action temp = Action.fromBytes(buf);
                queue.addElement(temp);
                current++;
            }
            s.close();
            buf = null;
            s = null;
            System.gc();
        } catch (Exception err) {
            return;
        }
    }

}
