/*
 * Defines one class that stands for several kinds of map object (tile, unit, item, effect), told
 * apart by the kind field, and also holds static game state. Records are loaded by readAll, which
 * reads a count byte and then that many records through readPlayer; writePlayer emits the same
 * field order. getStat and addStat find a Player in the shared registry by its type and then read
 * or change one stat picked by a slot number. A static cursor, with an optional override unit,
 * supplies the pixel position that getPixelX and getPixelY report.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Player {

    public static Vector pendingUnits = new Vector();
    public static Vector removedUnits = new Vector();
    public static boolean awaitingKey = false;
    public static boolean confirmed = false;
    public static int choiceIndex = 0;
    public static int choiceCount = 0;
    public static Player[] choices = null;
    public static boolean showingStory = false;
    public static int storyStep = 0;
    public static int storySteps = 0;
    public static boolean showingArea = false;
    public static int objectiveId = 51;
    public static boolean showingText = false;
    public static int dialogLine = 0;
    public static int dialogLines = 0;
    public static boolean speaking = false;
    public static int areaX = 0;
    public static int areaY = 0;
    public static int areaWidth = 0;
    public static int areaHeight = 0;
    public static int turnCount = 0;
    public static int commandStep = 0;
    public static int sceneRequest;
    public static final int KIND_EMPTY = 0;
    public static final int KIND_TILE = 1;
    public static final int KIND_UNIT = 2;
    public static final int KIND_ITEM = 3;
    public static final int KIND_EFFECT = 4;
    public int kind;
    public static final int STATE_IDLE = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_ATTACKING = 2;
    public static final int STATE_DEAD = 3;
    public static final int STATE_SPECIAL = 4;
    /**
     * Shared position holder: setPosition and focusUnit write its tile, and refreshPixels derives
     * its pixels from that tile. It is built in the static initializer, so it exists before any of
     * those methods run.
     */
    public static Player cursor = new Player(2);
    public static Player shownText = null;
    /**
     * findById casts every element to Player, so anything else stored here makes a lookup throw
     * ClassCastException when it is reached.
     */
    public static Vector registry = new Vector();
    public static Player activeUnit = null;
    public byte type;
    public byte subtype;
    public byte status;
    public byte side;
    public byte tileX;
    public byte tileY;
    public int pixelX;
    public int pixelY;
    public byte facing;
    public int animFrame;
    public boolean alive = true;
    public static byte idSeed = 30;

    // Hands out ids cycling from 30 up to 100.
    public static synchronized byte nextSeed() {
        // The value before the increment is returned. With idSeed at 100 the call returns 100,
        // idSeed becomes 101 and is reset to 30, so the cycle has 71 values and never nears the
        // byte limit of 127.
        byte seed = idSeed;
        idSeed++;
        if (idSeed > 100) {
            idSeed = 30;
        }
        return seed;
    }

    /**
     * Does a linear scan and returns the first entry whose type equals id, or null when none
     * match. Because type is a byte, an id outside -128..127 can never match.
     */
    public static Player findById(int id) {
        Enumeration enumeration = registry.elements();
        do {
            if (!enumeration.hasMoreElements()) {
                return null;
            }
            Player player = (Player) enumeration.nextElement();
            if (player.type == id) {
                return player;
            }
        } while (true);
    }
    public static final byte TYPE_A = 3;
    public static final byte TYPE_B = 4;
    public static final byte TYPE_C = 5;
    /**
     * Each of these stat tables holds three values, so a valid index is 0 to 2.
     */
    public static byte[] baseHp = {40, 40, 30};
    public static byte[] baseAttack = {10, 10, 20};
    public static byte[] baseDefense = {35, 40, 40};
    public static byte[] baseIntelligence = {15, 10, 10};
    public static byte[] baseSpeed = {3, 4, 3};
    public static byte[] baseLuck = {2, 1, 3};
    public static byte[] baseMagic = {2, 3, 2};
    public static byte[] baseSkill = {3, 2, 2};
    public String name;
    public byte life;
    public byte maxLife;
    public byte damage;
    public byte mana;
    public byte moves;
    public byte maxMoves;
    public byte job;
    public byte luck;
    public byte hp;
    public byte magic;
    public byte intelligence;
    public byte spriteId;
    public Player target = null;
    public byte equipLevel;
    public static byte[][] reachMap = null;
    public byte tier;
    public String label = "";
    public int experience = 0;
    public byte slot;
    public Player parent;
    public String spriteName = "xx";
    public static final int HP_OFFSET = 18;
    public static final int MP_OFFSET = 19;

    public static int getMaxLevel() {
        return 32;
    }

    /**
     * Reads 19 bytes plus one UTF name, in exactly the order writePlayer writes them. Job, tier
     * and, for subtypes 0 to 10, moves are then recomputed from the subtype.
     */
    public static Player readPlayer(DataInputStream stream) {
        Player player = new Player(0);
        try {
            player.type = stream.readByte();
            player.subtype = stream.readByte();
            player.name = stream.readUTF();
            player.life = stream.readByte();
            player.maxLife = stream.readByte();
            player.damage = stream.readByte();
            player.mana = stream.readByte();
            player.moves = stream.readByte();
            player.maxMoves = stream.readByte();
            player.job = stream.readByte();
            player.luck = stream.readByte();
            player.hp = stream.readByte();
            player.magic = stream.readByte();
            player.intelligence = stream.readByte();
            player.status = stream.readByte();
            player.spriteId = stream.readByte();
            player.tileX = stream.readByte();
            player.tileY = stream.readByte();
            player.side = stream.readByte();
            player.facing = stream.readByte();
            // A status of 0 means alive and any other value means dead, the same rule addStat
            // applies for offset 8.
            if (player.status == 0) {
                player.alive = true;
            } else {
                player.alive = false;
            }
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("error Player.fromByte: ").append(e).toString());
        }
        // The subtype decides job and tier, overriding the stored values.
        switch (player.subtype) {
            // Example: subtype 6 gives job 2 and tier 1 here, and 6 moves below.
            case 0:
            case 3:
            case 8:
                player.job = 0;
                player.tier = 2;
                break;
            case 1:
            case 6:
                player.job = 2;
                player.tier = 1;
                break;
            case 2:
            case 7:
                player.job = 3;
                player.tier = 2;
                break;
            case 4:
            case 9:
                player.job = 1;
                player.tier = 2;
                break;
            case 5:
            case 10:
                player.job = 4;
                player.tier = 3;
                break;
            default:
                player.job = 3;
                player.tier = 0;
                break;
        }
        // This also overwrites the moves and maxMoves read from the stream, but only for subtypes 0
        // to 10; any other subtype keeps the stored values.
        switch (player.subtype) {
            case 0:
            case 3:
            case 4:
            case 8:
            case 9:
                player.moves = 8;
                player.maxMoves = 8;
                break;
            case 1:
            case 2:
            case 6:
            case 7:
                player.moves = 6;
                player.maxMoves = 6;
                break;
            case 5:
            case 10:
                player.moves = 4;
                player.maxMoves = 4;
                break;
        }
        return player;
    }

    /**
     * The field order must match readPlayer for records to round-trip. Tier is not written because
     * readPlayer rebuilds it, and the job written here is always replaced on read. If name is
     * null, writeUTF throws after type and subtype are already written, and the catch only logs
     * it.
     */
    public void writePlayer(DataOutputStream stream) {
        try {
            stream.writeByte(type);
            stream.writeByte(subtype);
            stream.writeUTF(name);
            stream.writeByte(life);
            stream.writeByte(maxLife);
            stream.writeByte(damage);
            stream.writeByte(mana);
            stream.writeByte(moves);
            stream.writeByte(maxMoves);
            stream.writeByte(job);
            stream.writeByte(luck);
            stream.writeByte(hp);
            stream.writeByte(magic);
            stream.writeByte(intelligence);
            stream.writeByte(status);
            stream.writeByte(spriteId);
            stream.writeByte(tileX);
            stream.writeByte(tileY);
            stream.writeByte(side);
            stream.writeByte(facing);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("error Player.toByte: ").append(e).toString());
        }
    }

    public static Vector readAll(InputStream stream) {
        getMaxLevel();
        Vector vector = new Vector();
        try {
            DataInputStream dataStream = new DataInputStream(stream);
            // The count is a signed byte, so at most 127 records are read, and a stored value
            // above 127 reads as negative and adds none.
            byte count = dataStream.readByte();
            for (int i = 0; i < count; i++) {
                // readPlayer swallows its own read errors, so a short stream still yields count
                // entries, the later ones only partly filled. This catch therefore sees mainly
                // failures on the count byte or while closing.
                vector.addElement(readPlayer(dataStream));
            }
            dataStream.close();
            stream.close();
            stream = null;
            dataStream = null;
            System.gc();
            return vector;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("error fromStream: ").append(e).toString());
            return vector;
        }
    }
    /**
     * While this is non-null, getPixelX and getPixelY return its pixel fields instead of the
     * cursor's.
     */
    public static Player override;

    /**
     * The player must be non-null. Its tile is copied into cursor, but getPixelX and getPixelY read
     * the override's own pixel fields until setPosition clears it.
     */
    public static void focusUnit(Player player) {
        override = player;
        cursor.tileX = override.tileX;
        cursor.tileY = override.tileY;
        refreshPixels();
    }

    public static void setPosition(byte x, byte y) {
        // Clearing override first makes the getters fall back to the cursor pixels computed just
        // below.
        override = null;
        cursor.tileX = x;
        cursor.tileY = y;
        refreshPixels();
    }

    public static void setPos(int x, int y) {
        // The byte casts wrap values outside -128..127; for example 130 becomes -126.
        setPosition((byte) x, (byte) y);
    }

    // Tiles are 16 pixels wide.
    public static void refreshPixels() {
        // Example: tile (5, 2) gives pixels (80, 32). A negative tile such as -1 gives -16,
        // because the byte is sign-extended before the shift.
        cursor.pixelX = cursor.tileX << 4;
        cursor.pixelY = cursor.tileY << 4;
    }

    public static int getPixelX() {
        if (override != null) {
            return override.pixelX;
        }
        return cursor.pixelX;
    }

    public static int getPixelY() {
        if (override != null) {
            return override.pixelY;
        }
        return cursor.pixelY;
    }

    /**
     * The kind constructors set KIND_TILE, KIND_ITEM and KIND_EFFECT in turn; cursor is built as
     * KIND_UNIT.
     */
    public Player(int kind) {
        this.kind = kind;
    }

    /**
     * Builds a KIND_TILE object that carries only a type and a label.
     */
    public Player(byte type, String label) {
        kind = 1;
        this.type = type;
        this.label = label;
    }

    /**
     * The parent must be non-null because its side is copied into the new item.
     */
    public Player(byte type, byte subtype, byte tileX, byte tileY, byte slot, Player parent) {
        kind = 3;
        this.type = type;
        this.subtype = subtype;
        this.tileX = tileX;
        this.tileY = tileY;
        // Pixels start at the tile origin, tile times 16, the same rule refreshPixels uses for the
        // cursor.
        this.pixelX = this.tileX << 4;
        pixelY = this.tileY << 4;
        this.slot = slot;
        this.parent = parent;
        side = parent.side;
    }

    public Player(byte tag, byte x, byte y, String spriteName) {
        kind = 4;
        this.tileX = x;
        tileY = y;
        // Effects are placed 18 and 19 pixels past the tile origin; tile (2, 3) gives pixels (50,
        // 67).
        pixelX = (x << 4) + 18;
        pixelY = (y << 4) + 19;
        this.spriteName = spriteName;
    }

    /**
     * Slot numbers match addStat offsets. 999 is returned both for an unknown id and for an
     * unknown slot, so a caller cannot tell the two apart. Slot 8 reports 0 for alive and 1 for
     * dead.
     */
    public static int getStat(int index, int slot) {
        Player player = findById(index);
        if (player == null) {
            return 999;
        }
        switch (slot) {
            case 0:
                return player.hp;
            case 1:
                return player.life;
            case 2:
                return player.damage;
            case 3:
                return player.moves;
            case 4:
                return player.job;
            case 5:
                return player.luck;
            case 6:
                return player.magic;
            case 7:
                return player.intelligence;
            case 8:
                return player.alive ? 0 : 1;
            case 9:
                return player.facing;
            default:
                return 999;
        }
    }

    /**
     * The type argument is the amount for offsets 0 to 7 and the new value for offsets 8 and 9.
     * The compound additions cast back to byte, so they wrap: hp 120 plus 10 becomes -126. The
     * method returns false only for an unknown id or offset.
     */
    public static boolean addStat(int id, int offset, int type) {
        Player player = findById(id);
        if (player == null) {
            return false;
        }
        switch (offset) {
            case 0:
                player.hp += type;
                break;
            case 1:
                player.life += type;
                break;
            case 2:
                player.damage += type;
                break;
            case 3:
                player.moves += type;
                break;
            case 4:
                player.job += type;
                break;
            case 5:
                player.luck += type;
                break;
            case 6:
                player.magic += type;
                break;
            case 7:
                player.intelligence += type;
                break;
            case 8:
                if (type == 0) {
                    player.alive = true;
                } else {
                    player.alive = false;
                }
                // Status and alive are set together so that readPlayer and getStat see the same
                // state; the cast keeps only the low byte of type.
                player.status = (byte) type;
                break;
            // Unlike the other offsets, facing is assigned rather than added to.
            case 9:
                player.facing = (byte) type;
                break;
            default:
                return false;
        }
        return true;
    }
}
