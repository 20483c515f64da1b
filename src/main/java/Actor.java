/*
 * Runs every in-level object as one class that switches on an integer type: the player (0),
 * direction and exit nodes (6), script triggers (7), pickups (13), homing orbs (18), traps and
 * ladder pieces (20), walking and shooting enemies (21-24) and the boss (25). An actor is loaded
 * from a level record through tryAttach or spawned at runtime through spawnActor, and enter then
 * does its per-type setup. After that, update runs once per tick and dispatches to a per-type
 * routine, which usually ends in moveActor for tile movement and hit tests, while draw renders the
 * actor and steps its animation. Behaviour comes from frame tables of four ints per entry, which
 * gotoFrame turns into a state, an animation, a follow-up entry and behavior bits. Much of the
 * state is static and shared, including the player reference, the scratch boxes boxA and boxB, the
 * camera nodes, player stats, equipment and the combo and charge meters, so the order of calls
 * within a tick matters.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements ScreenConstants, SpriteData {

    /**
     * The int arrays of length 9 are indexed by Game.progress, one entry per stage; those read in
     * this class are bitmasks with one bit per level object, and the bit number comes from one of
     * that object's params.
     */
    public static int[] levelFlags = new int[9];
    public static byte[] cooldowns = new byte[288];
    public static int[] extraCounts = new int[9];
    public static int[] counters = new int[9];
    /**
     * Bit params[1] of the stage entry is set when a step trap fires; enter reads it to show the
     * trap already fired (animation 7) when the stage is entered again.
     */
    public static int[] trapsFired = new int[9];
    /**
     * One-hot step for the step trap (updateTrap case 5): 1 while waiting, 2 after the player
     * steps on it, and 4 once the attack key is pressed there, which updatePlayer's state 0 does
     * by doubling it; the trap then fires and sets it back to 1.
     */
    public static byte trapStep = 1;
    /**
     * Bit params[0] is set when a placed pickup is collected, so that enter removes the pickup on
     * later visits to the same stage.
     */
    public static int[] pickupsTaken = new int[9];
    public static int[] coinTotals = new int[9];
    /**
     * updateBoss sets this once the player comes within 240 px across and 10 px up or down. Type
     * 19 actors are only kept while it is true, and the boss's death clears it.
     */
    public static boolean bossNoticedPlayer;
    public static boolean compactMode;
    /**
     * Positions of type 19 actors as they enter: indices 0 and 1 hold one facing left (flipX),
     * indices 2 and 3 one facing right.
     */
    public static int[] lastPos = new int[4];
    public static int goldBarHold = 0;
    /**
     * updatePickup raises goldBarWidth to at least 1 and sets goldBarOpening each time a coin is
     * taken.
     */
    public static short goldBarWidth = 0;
    public static boolean goldBarOpening;
    public static byte spareByte = 0;
    /**
     * Indexed by the boss's params[13]; a true entry makes enter remove that boss when it is
     * placed again.
     */
    public static boolean[] bossDefeated = new boolean[4];
    public static boolean bossFlagB;
    /**
     * Slot in Game.actorPool while active, -1 when free. tryAttach only claims an actor whose
     * handle is negative and release sets it back to -1. Shots store their shooter's handle in
     * parentRef and look the shooter up as Game.actorPool[parentRef].
     */
    int handle;
    /**
     * Index of the level record this actor came from; it indexes Game.slotFlags, Game.bounds and
     * Game.recordOffsets. Runtime spawns have a negative value, and several branches (damage, wall
     * registration, removal) test its sign.
     */
    int flagIndex;
    SpriteSheet sheet;
    int animId;
    /**
     * For enemies health starts at params[0] (syncStats), and that same param is the 100 percent
     * mark for the health bars in draw. Triggers reuse health as a marker: -2 means counting down,
     * -1 means ready to fire, 0 means fired.
     */
    int health;
    int energy;
    int attackPower;
    int defensePower;
    /**
     * On an enemy these are the numbers of coin, energy and health orbs that dropItems releases at
     * death; on a type 18 orb they hold the amount that orb gives when collected.
     */
    int coinAmount;
    int energyAmount;
    int healthAmount;
    /**
     * Experience awarded at death and the upper bound of the drop roll in spawnPickup.
     */
    int reward;
    static int tickD;
    static int exitTimer;
    int damage;
    /**
     * Damage still owed by the player; updatePlayer takes at most 5 of it per tick.
     */
    int pendingDamage;
    /**
     * Ticks since the player last hit this actor. It starts at 8 so nothing flashes, draw uses
     * values 0 and 1 for the two flash palettes, and checkCollisions skips targets at 2 or below,
     * so one target is hit at most once every three ticks.
     */
    int hitAge = 8;
    /**
     * Spark position in 8.8 fixed point, placed by takePlayerHit between the attack box and the
     * target's middle.
     */
    int hitSparkX;
    int hitSparkY;
    /**
     * Screen position for the damage number popup.
     */
    int screenX;
    int screenY;
    /**
     * Palette index passed to the sheet when drawing. On the player, a value of 3 or more also
     * freezes input, and update then skips every other actor until it counts back down.
     */
    int subState;
    int state;
    int loopCount;
    int enrageCount;
    /**
     * Frame table with four ints per entry: state, animation (a negative value makes gotoFrame
     * ignore the entry), the entry to follow next, and behavior bits.
     */
    int[] frameData;
    short[] params;
    /**
     * Body height plus 20 px; draw raises an enemy's health bar this far above its position.
     */
    int heightPx;
    /**
     * takeHit sets this on whatever hit the player. Enemies switch to a reaction state on it, and
     * traps use it to space out repeated hits.
     */
    boolean hasHitPlayer;
    boolean lockFlag;
    boolean flipY;
    boolean flipX;
    boolean touchingPlayer;
    /**
     * Entry to follow when gotoFrame receives 98 or 99, which happens when an animation with
     * behavior bit 0x2 ends.
     */
    int frameGroup;
    /**
     * The three intro flags are stages of the state-48 transition: opening counts introStep up,
     * holding freezes all animation, and closing counts introStep back down.
     */
    boolean introOpening;
    boolean introClosing;
    boolean introHolding;
    boolean active;
    /**
     * Set when a launched enemy is knocked downward; checkAttackLaunch clears it on touching
     * ground or ceiling.
     */
    boolean pendingLanding;
    /**
     * 6 or 9 on boss shots; takeHit varies their damage by 10 or 18 percent to match.
     */
    int projectileKind = 0;
    int parentRef;
    /**
     * Shared scratch rectangles in world pixels (left, top, right, bottom). getBounds writes into
     * them, and overlapsBox overwrites boxB with the body box of the actor it is called on unless
     * the tested box is empty. A box must therefore be used before the next call refills it, and
     * several methods read boxB right after overlapsBox to inspect the target.
     */
    static short[] boxA;
    static short[] boxB;
    /**
     * Set by enter for the type 0 actor; most methods read it without a null check, so an actor
     * updated before the player exists would fail.
     */
    static Actor player;
    static int relativeX;
    /**
     * setAction skips applyVelocity for this actor, so a new animation does not change its motion.
     */
    static Actor hostActor;
    static int viewOffsetX;
    static int viewOffsetY;
    static Actor otherActor;
    /**
     * One direction node per warp state 0 to 3. Nodes claim their slot in initNode or
     * updateNodeActor, reset passes a slot on to another live node, and warpTo keeps only the
     * target's slot.
     */
    static Actor[] cameraBounds;
    /**
     * Combo window: takePlayerHit sets it to 30 on a hit and only grows comboCount while it is
     * positive; takeHit clears both when the player is hurt.
     */
    static int ringTimer;
    static int comboCount;
    /**
     * Positions and velocities are 8.8 fixed point, so 256 units make one pixel and posX >> 8 is
     * the pixel column. posY is the foot point that checkGround tests for ground.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * Spawn point from the level record; walkers and attackers patrol between spawnX - params[8]
     * and spawnX + params[9] pixels.
     */
    int spawnX;
    int spawnY;
    int zOrder;
    int type;
    /**
     * Bits from the frame entry: 0x2 follows frameGroup at animation end, 0x4 holds the last
     * frame, 0x8 keeps horizontal speed and 0x10 vertical speed on animation change, and 0x80
     * stops moveActor.
     */
    int behavior;
    int frameNum;
    /**
     * Bits seen here: 0x2 blocks frame-entry changes, 0x20 marks contact during the charge move,
     * 0x40 is toggled by setFlag and clearFlag, 0x80 means touching the player, and 0x100 marks an
     * enraged walker.
     */
    int stateFlags;
    /**
     * Hit-stop: while it is above 0, draw does not advance this actor's animation.
     */
    int lockTimer;
    /**
     * Ticks since the last frame-table change; many states act on exact values of it.
     */
    int stateAge;
    /**
     * Actors that count as solid bodies for isBlockedX and checkGround, packed from index 0 with
     * wallCount entries and at most 20.
     */
    static Actor[] wallActors;
    static int wallCount;
    /**
     * frameTimer counts ticks on the current frame up to frameDuration; frameEnd stays true from
     * the end of the animation until the next setAction.
     */
    int frameTimer;
    int frameDuration;
    int frameIndex;
    boolean frameEnd;
    static int auxCounter1;
    static int auxCounter2;
    public int initFlags;
    /**
     * While extraMovesOn is set, runExtraMoves repeats moveActor within the same tick, up to
     * extraMovesLeft - 1 more times.
     */
    static boolean extraMovesOn;
    static int extraMovesLeft;
    public static int fadeState;
    public static short[][] pendingTiles;
    /**
     * Rebuilt from zero by every moveActor: 0x1 and 0x10 on the ground, 0x80 standing on a one-way
     * surface, 0x4 blocked to the right, 0x8 blocked to the left, 0x20 hit a ceiling, 0x400
     * standing on a wall actor.
     */
    public int collisionFlags;
    /**
     * Bit 0x1 lets the actor fall off one-way surfaces (checkAirborne); bit 0x2 makes one-way
     * slope tiles count as empty.
     */
    public int terrainFlags;
    public static boolean freezeAll;
    /**
     * 2 moves along the ground with moveSliding and 1 moves through the air with moveAirborne;
     * checkAirborne switches from 2 to 1 and moveAirborne switches back on landing.
     */
    public int moveMode = 2;
    /**
     * Copies taken before acceleration is added. Movement uses the previous velocity, so new
     * acceleration takes effect one tick later.
     */
    public int prevPosX;
    public int prevVelX;
    public int prevVelY;
    /**
     * When true, moveAirborne does not land the actor even when ground is found.
     */
    private static boolean cameraJump;
    public static int[] playerFrames;
    static int selectedSlot;
    /**
     * Item held in each of four slots, -1 for empty; updatePlayer cycles selectedSlot only through
     * filled slots.
     */
    public static int[] slotItems;
    /**
     * Counts vertical bounces of a dropped pickup; each bounce lowers the rebound speed by 2 px
     * per tick.
     */
    int bumpCount = 0;
    static short[] lockList;
    static int[] scratch;
    boolean moving;
    boolean lastFacing;
    int maxTrail = 4;
    /**
     * Last maxTrail orb positions as x, y pairs, newest first, with -1 for unused points;
     * drawTrail reads them.
     */
    int[] trail = new int[8];
    int homingSpeed = 0;
    int trailSpacing = 2048;
    static int[] trailFrameOffsets;
    public static int savedX;
    public static int savedY;
    public static int money;
    /**
     * Coin total from earlier stages; updatePickup recomputes money from it and the current coin
     * counters.
     */
    public static int savedMoney;
    /**
     * Value gathered from coin orbs in updateChase.
     */
    public static int orbCoins;
    public static int experienceNeeded;
    public static int experience;
    public static int baseAttack;
    public static int baseDefense;
    /**
     * Player air and action bits: 0x1 second jump used, 0x2 air attack used, 0x4 landing after a
     * long air time, and 0x20 drains one health per tick.
     */
    public static int doneFlags;
    /**
     * Player ticks since its last setAction; state 14 uses it to pick a landing entry.
     */
    public static int frameClock;
    /**
     * Ticks since the player was last hurt; takeHit ignores hits while it is below 15.
     */
    public static int hurtCooldown;
    public static int playerLevel;
    public static int maxHealth;
    public static int maxEnergy;
    public static int bonusHealth;
    public static int bonusEnergy;
    /**
     * Row from Game.readLevelStats: [1] experience needed, [2] max health, [3] max energy, [4]
     * attack, [5] defense.
     */
    public static int[] levelStats;
    /**
     * Charm bonuses summed per kind: [0] attack and crit chance, [1] extra orbs per kind on kills,
     * [2] defense, [3] damage percent in player state 47, [4] health-drain chance.
     */
    public static int[] itemBonus;
    /**
     * When false, updatePlayer recomputes attackPower and defensePower from the level stats,
     * charms and weapon level.
     */
    public static boolean bonusesApplied;
    public static int nextAction;
    public static int linkedSlot;
    public static int cooldownB;
    /**
     * Counts of ticks moving while facing each way, capped at 4 by updateStreak.
     */
    public static byte facingLeftStreak;
    public static byte facingRightStreak;
    /**
     * Animation of the last attack, used to choose the next combo step while holdTime is 4 or
     * less; -1 means no combo.
     */
    private static int lastAttackAnim;
    public static boolean savedFlip;
    /**
     * Ticks since the current idle or attack state began, compared with 4 to keep combos going.
     */
    public static int holdTime;
    /**
     * Player x at the start of the tick; updateStreak compares it to tell whether the player
     * moved.
     */
    public static int playerLastX;
    public static int introStep;
    static int[] spawnTypes;
    /**
     * Four hidden layer actors drawn at the player's place by draw: spawn types 1, 4 plus the
     * weapon index, 2 and 3.
     */
    static Actor[] bodies;
    static boolean bodiesCreated;
    static int currentWeapon;
    static boolean flashOn;
    static int flashColor;
    /**
     * Lookups from table index to the stored charm kind (1-5) and grade (1-3).
     */
    public static final int[] charmKindTable;
    public static final int[] charmGradeTable;
    /**
     * Charm grid of 8 weapon rows by 3 slots (cell row * 3 + column); kind 0 means an empty cell.
     */
    public static int[] charmKinds;
    public static int[] charmGrades;
    /**
     * Weapon ids held in three slots, -1 for empty; equipIndex selects the one in use.
     */
    public static byte[] equipped;
    public static int equipIndex;
    public static boolean skipEquip;
    public static int[] slotIconFrames;
    public static int[] stats;
    public static int[] indices;
    public static int pickedWeapon;
    public static int pickedItem;
    /**
     * charged means a charge finished, and waitingConfirm opens a 4-tick window in which the
     * attack key chains entry 61.
     */
    static boolean charged;
    static boolean waitingConfirm;
    boolean visible = true;
    private boolean pendingUp;
    /**
     * climbing is true while the player is on a ladder; climbCooldown blocks grabbing a ladder
     * again for a few ticks after jumping off.
     */
    public static boolean climbing;
    public static byte climbCooldown;
    public static boolean climbStop;
    /**
     * Last command the player issued this tick; gotoFrame and the end of updatePlayer set it back
     * to -1.
     */
    public static int lastCmd;
    public static int selectedWeapon;
    public static int selectedCharmSlot;
    public static boolean attackBlockD;
    public static boolean attackBlockA;
    public static boolean attackBlockB;
    public static boolean attackBlockC;
    /**
     * chargeBar grows from 0 to 40 (charging in state 22, or one per kill) and chargeLevel 3 marks
     * a full bar.
     */
    public static int chargeBar;
    public static int chargeBarPrev;
    public static int chargeLevel;
    public static int drawCount;
    public static int introWait;
    /**
     * Frame tables, four ints per entry, for walkers (21-22) and the boss (25).
     */
    public static final int[] walkerFrames;
    public static final int[] bossFrames;
    byte repeatCount = 0;
    /**
     * bossPhase is 0, 1 or 2 by the boss's health; spawnCounter limits the chain of boss shots to
     * 6.
     */
    public static byte bossPhase;
    public static byte spawnCounter;
    public static byte bossStreak;
    byte walkCount = 0;
    /**
     * 0 normally, 5 once the player's state-47 attack has stunned the boss, and 10 after that
     * attack ends, which updateBoss turns back into motion.
     */
    public static int bossStunState;
    /**
     * While either lock is set, update pins the camera at savedCamX and savedCamY and the player
     * cannot leave that view.
     */
    public static boolean scrollLockX;
    public static boolean scrollLockY;
    public static int savedCamY;
    public static int savedCamX;
    public static byte specialTimer;
    /**
     * When set, the attack key in player state 0 starts entry 63 if specialTimer is at most 38.
     */
    public static boolean specialReady;
    public static int renderTicks;
    /**
     * Combo counter display state: ringShake counts down from 4 after each hit, ringOffset is the
     * shake size, and ringFlip shows the alternate digits for one draw.
     */
    public static boolean ringFlip;
    public static int ringOffset;
    public static int ringShake;
    public static int ringX;
    public static int ringY;
    /**
     * Checked in order by spawnPickup; the first divisor that divides a random pick chooses the
     * drop, so the large early divisors are the rare drops.
     */
    public static final int[] enemyDropDivisors;
    public static final int[] bossDropDivisors;
    /**
     * Pickup animations for coins, consumable items and charms, indexed by tier.
     */
    public static final int[] coinAnims;
    public static final int[] itemAnims;
    public static final int[] charmAnims;
    public static final int[] nodeFrames;
    public static final int[] attackerFrames;
    public static boolean levelUpPending;
    /**
     * Drop grade on a charm pickup (selects one of three count slots) and a tick counter on traps.
     */
    int variant = 0;
    /**
     * Ticks a timed trap waits between active phases; delayCount counts up to it.
     */
    public int maxDelay;
    public int delayCount;
    /**
     * pathIndex selects the script path (-1 for none) and pathStep is the current keyframe.
     * pathFlags is that keyframe's flag byte: 0x1 facing, 0x2 immune to player hits, 0x4 hidden.
     */
    int pathIndex;
    int pathStep;
    int pathFlags;

    static {
        int[] frameOffsets = {0, 32, 64, 96, 128, 160, 192, 224};
        int[] frameDelays = {10, 10, 10, 10, 10, 10, 10, 10};
        // Scratch boxes and the wall and camera lists are allocated once and shared by all actors.
        boxA = new short[4];
        boxB = new short[4];
        cameraBounds = new Actor[4];
        wallActors = new Actor[20];
        wallCount = 0;
        pendingTiles = new short[2][6];
        int[] flashPalette = {16777215, 16711680, 16744512};
        int[] waveHeights = {1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1};
        int[][] sparkShapes = {{-2, 0, -1, 0, -1, 1, 0, 1, 0, 2, 1, 1, 1, 0, 2, 0},
                {-3, 0, -3, 1, -2, 1, -2, 2, -1, 2, -1, 3, 0, 3, 1, 3, 1, 2, 2, 2, 2, 1, 3, 1, 3, 0}};
        freezeAll = false;
        cameraJump = false;
        // Player frame table, read four ints per entry by gotoFrame.
        playerFrames = new int[]{0, 0, 1, 0, 1, 1, 0, 0, 11, 10, 0, 0, 13, 0, 1284, 2, 14, 5, 40, 2, 14, 4, 7, 10, 14, 24, 7, 10,
                14, 6, 2312, 12, 0, 8, 0, 2, 0, 9, 0, 2, 21, 12, 2, 2, 20, 11, 0, 2, 0, 3, 0, 2, 1, 2, 0, 2, 23, -1, 44,
                2, 23, 14, 0, 2, 23, 15, 0, 2, 23, 16, 0, 2, 29, -1, 7, 2, 23, 17, 20, 2, 23, 18, 0, 2, 23, -1, 22, 2,
                23, -1, 0, 2, 30, -1, 0, 2, 34, 13, 0, 4, 15, 19, 0, 2, 25, 23, 0, 2, 31, -1, 0, 2, 32, -1, 27, 2, 23,
                -1, 30, 2, 23, -1, 0, 2, 23, -1, 32, 2, 23, -1, 0, 2, 24, 22, 34, 2, 22, 20, 34, 2, 11, 19, 2, 2, 1, 1,
                1, 2, 1, 1, 1, 2, 0, 42, 0, 2, 14, 7, 8, 12, 14, 7, 2312, 4, 29, -1, 0, 2, 34, 27, 43, 2, 34, 28, 0, 2,
                23, -1, 12, 2, 46, 21, 0, 2, 48, 29, 46, 0, 47, -1, 0, 2, 47, -1, 0, 2, 47, 26, 0, 2, 47, -1, 0, 2, 23,
                -1, 7, 2, 23, -1, 7, 2, 29, -1, 0, 2, 23, -1, 55, 2, 23, -1, 0, 2, 23, -1, 0, 2, 14, 24, 7, 2, 16, 16,
                0, 2, 35, -1, 0, 2, 35, -1, 0, 2, 49, -1, 7, 2, 14, 7, 2312, 12, 50, 29, 63, 2, 51, -1, 65, 2, 51, -1,
                2, 2, 52, 31, 66, 0, 52, 32, 66, 2, 52, 33, 0, 2};
        selectedSlot = 0;
        slotItems = new int[]{-1, -1, -1, -1};
        short[] ringShape = {0, -97, 18, -90, 25, -72, 18, -56, 0, -49, -18, -56, -25, -72, -18, -90};
        lockList = new short[]{-1, -1, -1, -1, -1, -1, -1, -1};
        scratch = new int[32];
        trailFrameOffsets = new int[]{0, 1, 2, 1, 2, 2};
        savedX = 0;
        savedY = 0;
        orbCoins = 0;
        // A requirement of 0 would make the level-up loop in addExperience run forever, so it
        // starts at 1 and is never set lower.
        experienceNeeded = 1;
        experience = 0;
        baseAttack = 0;
        baseDefense = 0;
        // Starts well above 15 so the first hit on the player is not ignored.
        hurtCooldown = 100;
        levelStats = new int[]{-1, -1, -1, -1, -1, -1};
        itemBonus = new int[5];
        facingLeftStreak = 4;
        facingRightStreak = 4;
        lastAttackAnim = -1;
        introStep = 0;
        spawnTypes = new int[]{0, 0, 0, 0};
        bodies = new Actor[4];
        bodiesCreated = false;
        currentWeapon = 0;
        flashColor = 0;
        charmKindTable = new int[]{1, 2, 3, 4, 5};
        charmGradeTable = new int[]{1, 2, 3};
        charmKinds = new int[24];
        charmGrades = new int[24];
        // Slot 0 starts holding weapon 0 and the other two are empty.
        equipped = new byte[]{0, -1, -1};
        equipIndex = 0;
        slotIconFrames = new int[]{84, 83};
        stats = new int[]{0, 0, 0, 0, 0};
        indices = new int[]{0, -1, -1, -1, -1};
        pickedWeapon = 0;
        pickedItem = 0;
        climbCooldown = 0;
        lastCmd = -1;
        selectedWeapon = 0;
        selectedCharmSlot = 0;
        chargeBar = 0;
        chargeBarPrev = 0;
        drawCount = 0;
        int[] introSteps = {0, 0, 0, 4, 1, 1, 0, 34};
        walkerFrames = new int[]{0, 0, 0, 0, 1, 8, 1, 2, 2, 7, 0, 0, 4, 2, 4, 2, 4, 3, 5, 2, 4, 4, 0, 2, 5, 1, 0, 2, 1, 8, 7, 2,
                4, 3, 9, 2, 4, 4, 10, 2, 4, 5, 0, 2, 8, 6, 0, 2, 2, 7, 0, 0, 5, 1, 0, 2, 8, 6, 0, 2, 7, 5, 0, 2, 9, 2,
                17, 2, 9, 9, 18, 2, 10, 10, 19, 2, 10, 11, 0, 2, 0, 9, 20, 0, 1, 15, 21, 2, 2, 14, 20, 0, 4, 10, 24, 2,
                4, 11, 25, 2, 4, 12, 20, 2, 5, 16, 20, 2, 7, 18, 32, 2, 9, 17, 32, 2, 10, 20, 30, 2, 10, 21, 20, 2, 8,
                13, 20, 2, 9, 19, 29, 2, 15, 12, 35, 2, 15, 22, 36, 2, 10, 13, 19, 2, 10, 23, 30, 2, 9, 9, 38, 2, 6, 14,
                0, 2, 9, 19, 40, 2, 6, 24, 0, 2};
        bossFrames = new int[]{0, 0, 0, 2, 1, 12, 1, 0, 5, 5, 3, 2, 10, 1, 4, 2, 10, 4, 5, 2, 10, 0, 34, 2, 5, 11, 7, 2, 1, 12,
                2, 0, 5, 5, 0, 2, 11, 10, 0, 2, 11, -1, 0, 2, 11, -1, 0, 2, 10, 13, 33, 2, 10, 7, 14, 2, 3, 8, 0, 2, 7,
                2, 0, 0, 10, 3, 17, 2, 10, 1, 18, 2, 5, 5, 19, 2, 10, 1, 15, 2, 9, 4, 21, 2, 10, 0, 35, 2, 5, 11, 23, 2,
                10, 1, 0, 2, 10, 3, 25, 2, 5, 5, 26, 2, 9, 4, 27, 2, 10, 1, 36, 2, 5, 11, 29, 2, 10, 1, 15, 2, 4, 7, 31,
                2, 4, 8, 32, 2, 4, 9, 0, 2, 2, 6, 0, 0, 10, 14, 6, 2, 10, 14, 22, 2, 10, 14, 29, 2, 11, -1, 0, 2};
        spawnCounter = 0;
        bossStreak = 0;
        bossStunState = 0;
        int[] glowFramesA = {75, 74, 73, 72, 73, 74};
        int[] glowFramesB = {79, 78, 77, 76, 77, 78};
        savedCamY = 0;
        savedCamX = 0;
        specialTimer = 0;
        int[] scrollSteps = {-7680, -20480, 5120, 17920, 30720, 43520};
        // Enemy and boss drop divisors; the boss table ends with 1, which divides every pick.
        enemyDropDivisors = new int[]{399, 199, 29, 13, 7, 5, 3};
        bossDropDivisors = new int[]{499, 299, 39, 7, 5, 3, 1};
        coinAnims = new int[]{0, 2};
        itemAnims = new int[]{5, 7, 4, 6, 13, 9, 10, 8};
        charmAnims = new int[]{14, 15, 16, 17, 18};
        nodeFrames = new int[]{0, 2, 0, 0, 2, 3, 0, 0, 1, 4, 0, 0, 3, 5, 0, 0, 4, 0, 0, 0, 5, 8, 0, 0};
        attackerFrames = new int[]{0, 0, 0, 0, 1, 9, 5, 2, 2, 1, 0, 0, 4, 2, 0, 2, 4, 10, 0, 2, 8, 8, 0, 2, 5, 3, 0, 2, 9, 7, 0, 2,
                9, 4, 9, 2, 10, 6, 7, 2, 9, 4, 30, 2, 1, 1, 11, 2, 2, 1, 12, 2, 4, 1, 0, 2, 4, 1, 23, 2, 8, 1, 12, 2, 5,
                1, 0, 2, 9, 1, 0, 2, 9, 1, 19, 2, 10, 1, 17, 2, 9, 1, 31, 2, 13, 11, 21, 26, 13, 0, 4, 2, 1, 1, 15, 2,
                10, 12, 7, 2, 15, 5, 24, 2, 15, 5, 24, 2, 15, 1, 19, 2, 15, 1, 9, 2, 14, 1, 0, 2, 6, 13, 0, 2, 6, 1, 0,
                2};
        levelUpPending = false;
        int[] sineTable = {0, 249, 482, 685, 844, 951, 998, 982, 905, 771, 588, 368, 125, -125, -368, -588, -770, -905, -982,
                -998, -951, -844, -685, -482, -249};
        int[] fireColors = {16711680, 16736256, 16756224, 16777215, 16756224, 16736256, 16711680};
    }

    /**
     * pathIndex -1 means no script path; reset restores the same value.
     */
    public Actor() {
        int[] corners = {0, 0, 0, 0};
        delayCount = 0;
        pathIndex = -1;
        pathStep = 0;
    }

    /**
     * Adds an actor to the solid-body list; one already listed is ignored, and when all 20 places
     * are taken a warning is printed and the actor is not added.
     */
    private static void addWallActor(Actor actor) {
        for (int i = 0; i < wallCount; i++) {
            if (wallActors[i] == actor) {
                return;
            }
        }
        if (wallCount == 20) {
            System.out.println("Warning: wall actor list is full!");
            return;
        }
        wallActors[(wallCount++)] = actor;
    }

    /**
     * Shifts the later entries down one place so the list stays packed, and nulls the freed last
     * cell.
     */
    public static void removeWallActor(Actor actor) {
        for (int i = 0; i < wallCount; i++) {
            if (wallActors[i] == actor) {
                wallCount -= 1;
                while (i < wallCount) {
                    wallActors[i] = wallActors[(i + 1)];
                    i++;
                }
                wallActors[i] = null;
            }
        }
    }

    /**
     * Empties the solid-body list; the actors themselves are untouched.
     */
    public static void clearWallActors() {
        for (int i = 0; i < wallCount; i++) {
            wallActors[i] = null;
        }
        wallCount = 0;
    }

    /**
     * tier is 1-based and indexes the kind's table. For kind 2, tiers 1-2 take even entries of
     * itemAnims. Kinds other than 1-3 spawn nothing.
     */
    private void spawnAward(int count, int kind, int tier) {
        // A zero count spawns nothing and plays no sound.
        if (count == 0) {
            return;
        }
        int spawnType = -1;
        int anim = -1;
        switch (kind) {
            case 1:
                spawnType = 13;
                anim = coinAnims[(tier - 1)];
                break;
            case 2:
                if (tier <= 2) {
                    spawnType = 13;
                    anim = itemAnims[(tier - 1) * 2];
                    break;
                }
                spawnType = 13;
                anim = itemAnims[(tier - 1)];
                break;
            case 3:
                spawnType = 13;
                anim = charmAnims[(tier - 1)];
                break;
            default:
                break;
        }
        if ((spawnType == -1) || (anim == -1)) {
            return;
        }
        // Each award appears 30 px above this actor, offset sideways by velX + accelX toward the
        // facing side. It rises at 10 px per tick under 3 px per tick of gravity, with a random
        // sideways speed from Game.random(-5, 5) in pixels.
        for (int k = 0; k < count; k++) {
            Actor actor;
            (actor = spawnAt(spawnType, anim, flipX, velX + accelX, -30 * 256)).velY = -10 * 256;
            actor.accelY = 3 * 256;
            actor.velX = (Game.random(-5, 5) << 8);
        }
        SoundManager.playEffect(8);
    }

    /**
     * Same pop-out as the other overload, but the caller picks spawn type and animation directly.
     * dropVariant goes into variant, which updatePickup uses to pick one of the three count slots
     * of a charm kind.
     */
    private void spawnAward(int count, int spawnType, int anim, int dropVariant) {
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Actor actor;
            (actor = spawnAt(spawnType, anim, flipX, velX + accelX, -30 * 256)).variant = dropVariant;
            actor.velY = -10 * 256;
            actor.accelY = 3 * 256;
            actor.velX = (Game.random(-5, 5) << 8);
        }
        SoundManager.playEffect(8);
    }

    /**
     * The horizontal offset is mirrored when flip is set, so it points the way the spawner faces,
     * and the new actor faces that way too.
     */
    private Actor spawnAt(int spawnType, int anim, boolean flip, int offsetX, int offsetY) {
        return spawnActor(spawnType, anim, posX + (flip ? -offsetX : offsetX), posY + offsetY, flip);
    }

    /**
     * Takes a runtime actor from Game.activateActor(-1, true), gives it the sheet of its type and
     * zOrder 16, and runs enter so the normal per-type setup happens; anim -1 skips setting an
     * animation.
     */
    private static Actor spawnActor(int spawnType, int anim, int x, int y, boolean flip) {
        Actor actor;
        (actor = Game.activateActor(-1, true)).posX = x;
        actor.posY = y;
        actor.type = spawnType;
        actor.sheet = Game.sprites[spawnType];
        actor.flipX = flip;
        actor.zOrder = 16;
        if (anim != -1) {
            actor.setAnimation(anim);
        }
        actor.enter();
        return actor;
    }

    /**
     * Steps the animation and returns the frame to draw; draw calls it once per tick during play.
     * A frame lasts frameDuration ticks. Past the last pair the index wraps to 0, or stays on the
     * last frame when behavior bit 0x4 is set, and frameEnd is raised either way.
     */
    private int advanceFrame() {
        // While the player is airborne (no 0x10) or touching a wall or ceiling, horizontal
        // acceleration is dropped, so its horizontal speed stops changing in those cases.
        if ((this == player) && (((collisionFlags & 0x10) == 0) || ((collisionFlags & 0x20) != 0) || ((collisionFlags & 0x8) != 0) || ((collisionFlags & 0x4) != 0))) {
            accelX = 0;
        }
        // All animation stands still while the player is in the holding stage of the transition.
        if (!player.introHolding) {
            // A negative frameTimer is never incremented.
            if (frameTimer >= 0) {
                frameTimer += 1;
            }
            if (this == player) {
                // frameClock counts only the player's ticks and restarts with each new player
                // animation.
                frameClock += 1;
            }
            if (frameTimer < frameDuration) {
                return frameNum;
            }
            frameIndex += 1;
            // pairCounts gives the number of (frame, duration) pairs in this animation.
            if (frameIndex >= sheet.pairCounts[animId]) {
                if ((behavior & 0x4) == 0) {
                    frameIndex = 0;
                } else {
                    frameIndex -= 1;
                }
                frameEnd = true;
            }
            frameTimer = 0;
            loadFrame();
        }
        return frameNum;
    }

    /**
     * pairData holds (frame, duration) byte pairs per animation. Frame numbers are stored as
     * signed bytes, so negatives are mapped back to 128-255; for example -56 becomes 200.
     */
    private void loadFrame() {
        frameNum = sheet.pairData[animId][(frameIndex << 1)];
        if (frameNum < 0) {
            frameNum += 256;
        }
        frameDuration = sheet.pairData[animId][((frameIndex << 1) + 1)];
    }

    /**
     * Returns value with the mask bits cleared, honouring only the low 30 bits of the mask; for
     * example clearBits(0x40, 0x47) gives 0x07.
     */
    static int clearBits(int bits, int value) {
        return value & ~(bits & 0x3FFFFFFF);
    }

    /**
     * When a node actor (type 6) that owns a cameraBounds entry is released during play (Game.screenState
     * 15), ownership passes to another live node with the same state. Otherwise the slot is left
     * null.
     */
    final boolean reset() {
        if ((type == 6) && (state >= 0) && (state < 4) && (Game.screenState == 15) && (cameraBounds[state] == this)) {
            cameraBounds[state] = null;
            int found = 0;
            short next;
            // The active list is walked from Game.firstActive through Game.nextShell, and the
            // first other node with the same state takes the slot.
            for (int j = Game.firstActive; j >= 0; j = next) {
                next = Game.nextShell[j];
                Actor actor;
                if (((actor = Game.actorPool[j]) != this) && (actor.type == 6) && (actor.state == state)) {
                    cameraBounds[state] = actor;
                    break;
                }
            }
        }
        // Motion, animation, stats and script links are cleared. Position, facing, flagIndex and
        // handle are left to the caller: tryAttach sets the handle and release frees it.
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        zOrder = -1;
        spawnX = 0;
        pathFlags = 0;
        behavior = 0;
        initFlags = 0;
        enrageCount = 0;
        params = null;
        sheet = null;
        // type and state -1 mark the actor as empty, and update's switch has no case for -1.
        state = -1;
        frameData = null;
        frameGroup = 0;
        collisionFlags = 0;
        stateFlags = 0;
        health = 0;
        energy = 0;
        attackPower = 0;
        defensePower = 0;
        stateAge = 0;
        damage = 0;
        hitAge = 8;
        pathIndex = -1;
        type = -1;
        subState = 0;
        hasHitPlayer = false;
        lockFlag = false;
        return true;
    }

    private void setAnimation(int anim) {
        setAction(anim);
    }

    /**
     * Restarts an animation at its first frame and reloads motion through applyVelocity (except
     * for hostActor). gotoFrame and loadEntry set behavior first, so the 0x8 and 0x10 bits of the
     * new entry decide what motion is kept.
     */
    private void setAction(int anim) {
        frameEnd = false;
        animId = anim;
        frameIndex = 0;
        frameTimer = 0;
        if (this == player) {
            // Resets frameClock so the player's air-time checks measure from this animation.
            frameClock = 0;
        }
        loadFrame();
        if (this != hostActor) {
            applyVelocity();
        }
    }

    /**
     * Each animation key indexes four ints in motionTable: velX, velY, accelX and accelY. Horizontal
     * values are mirrored when facing left. Behavior bit 0x10 keeps the current vertical motion
     * and bit 0x8 keeps the horizontal velocity.
     */
    private void applyVelocity() {
        // motionKeys maps the animation to a row of motionTable, and key * 4 is that row's first
        // int; key 3 reads indices 12 to 15.
        byte key = sheet.motionKeys[animId];
        if ((behavior & 0x10) == 0) {
            accelY = 0;
            velY = 0;
            velY = sheet.motionTable[((key << 2) + 1)];
            accelY = sheet.motionTable[((key << 2) + 3)];
        }
        if ((behavior & 0x8) == 0) {
            velX = 0;
            accelX = 0;
            velX = sheet.motionTable[(key << 2)];
            if (flipX) {
                velX = -velX;
            }
            accelX = sheet.motionTable[((key << 2) + 2)];
            if (flipX) {
                accelX = -accelX;
                return;
            }
        } else {
            accelX = 0;
        }
    }

    /**
     * Finishes an actor after loading or spawning. It attaches the type's image or renderer, runs
     * the per-type setup, and registers placed actors whose slot has bit 0x80 as solid walls.
     * Several branches instead remove the actor at once (deactivate plus reset) when stage bits
     * show it was already used, setting bit 0x400 on its slot flags, the same bit set whenever a
     * placed actor is used up elsewhere in this class.
     */
    public final void enter() {
        if (Game.images[type] != null) {
            sheet.image = Game.images[type];
        } else if (Game.sheetRenderers[type] != null) {
            sheet.renderer = Game.sheetRenderers[type];
        }
        switch (type) {
            case 0:
                player = this;
                if (!player.visible) {
                    player.visible = true;
                }
                // Entering the player also starts entry 0, loads stats and restores a saved
                // position (initPlayer).
                frameData = playerFrames;
                initPlayer();
                break;
            case 6:
                frameData = nodeFrames;
                initNode();
                break;
            case 7:
                initTrigger();
                if (flagIndex > 0) {
                }
                break;
            case 13:
                // Animation 19 is the weapon pickup; once the second equipment slot is filled,
                // which updatePickup does when it is taken, it is not placed again.
                if ((animId == 19) && (equipped[1] != -1)) {
                    Game.slotFlags[flagIndex] |= 0x400;
                    Game.deactivateActor(handle);
                    reset();
                    return;
                }
                // A placed pickup whose bit params[0] is set for this stage was already collected.
                if ((type == 13) && (flagIndex > 0) && ((pickupsTaken[Game.progress] & 1 << params[0]) != 0)) {
                    Game.slotFlags[flagIndex] |= 0x400;
                    Game.deactivateActor(handle);
                    reset();
                    return;
                }
                break;
            case 19:
                // Type 19 actors only exist while the boss has noticed the player. When the stage
                // bit params[0] in counters is set, the slot is also marked used.
                if (!bossNoticedPlayer) {
                    if ((counters[Game.progress] & 1 << params[0]) != 0) {
                        Game.slotFlags[flagIndex] |= 0x400;
                    }
                    Game.deactivateActor(handle);
                    reset();
                    return;
                }
                if (flipX) {
                    lastPos[0] = posX;
                    lastPos[1] = posY;
                    break;
                }
                lastPos[2] = posX;
                lastPos[3] = posY;
                break;
            case 20:
                // Placed traps read timing, power and drop counts from params. Animation 5 is the
                // step trap, which enter shows in its fired state (animation 7) if its bit is set
                // for this stage.
                if (flagIndex > 0) {
                    loadTrapParams();
                }
                if (animId == 5) {
                    if ((trapsFired[Game.progress] & 1 << params[1]) != 0) {
                        setAction(7);
                    }
                    break;
                }
                // Restarting the animation also reapplies the trap's motion.
                setAction(animId);
                break;
            case 21:
            case 22:
                frameData = walkerFrames;
                initEnemy();
                if (flagIndex > 0) {
                    Game.slotFlags[flagIndex] |= 0x10;
                }
                break;
            case 23:
            case 24:
                // Runtime attackers, such as their own shots, skip initEnemy, so they keep the
                // entry and attackPower their spawner gives them.
                frameData = attackerFrames;
                if (flagIndex > 0) {
                    initEnemy();
                    Game.slotFlags[flagIndex] |= 0x10;
                }
                break;
            case 25:
                if (flagIndex > 0) {
                    // params[12] of 0 marks a dormant boss. It skips these removal checks and
                    // initEnemy here, and updateBoss, takePlayerHit and the health bar in draw all
                    // leave it alone.
                    if (params[12] == 0) {
                        break;
                    }
                    switch (type) {
                        case 25:
                            // params[13] selects which bossDefeated flag belongs to this boss.
                            if (bossDefeated[0] && (params[13] == 0)) {
                                Game.slotFlags[flagIndex] |= 0x400;
                                Game.deactivateActor(handle);
                                reset();
                                return;
                            }
                            if (bossDefeated[1] && (params[13] == 1)) {
                                Game.slotFlags[flagIndex] |= 0x400;
                                Game.deactivateActor(handle);
                                reset();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                switch (type) {
                    case 25:
                        frameData = bossFrames;
                        // Phase and repeat counters are shared statics, so they are reset only for
                        // a placed boss and not for its shots.
                        if (flagIndex > 0) {
                            bossPhase = 0;
                            repeatCount = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (flagIndex > 0) {
                    initEnemy();
                    Game.slotFlags[flagIndex] |= 0x10;
                }
                break;
            default:
                break;
        }
        if (type != -1) {
            // Only a placed actor with subState 0 can become a wall; a runtime actor has subState
            // forced to 0 instead.
            if ((subState == 0) && (flagIndex >= 0)) {
                if ((Game.slotFlags[flagIndex] & 0x80) != 0) {
                    addWallActor(this);
                    return;
                }
            } else if (flagIndex < 0) {
                subState = 0;
            }
        }
    }

    /**
     * Claims a free actor for pool slot newHandle. It refuses one that still has a handle, clears
     * it, and loads the level record at newFlagIndex when that index is not negative.
     */
    final boolean tryAttach(int newHandle, int newFlagIndex) {
        if (handle >= 0) {
            return false;
        }
        flagIndex = newFlagIndex;
        reset();
        if (newFlagIndex >= 0) {
            loadFromBytes(Game.levelChunk, Game.recordOffsets[newFlagIndex]);
        }
        handle = newHandle;
        return true;
    }

    /**
     * Reads one level record: 2 skipped bytes, type, animation, a 4-byte big-endian flag word (bit
     * 0 flipX, bit 1 flipY), zOrder, the params byte length, x and y as 2-byte pixel values, 8
     * more skipped bytes, then the 16-bit params. Pixel positions are shifted into 8.8 fixed
     * point, and the spawn point is kept for patrol limits.
     */
    private void loadFromBytes(byte[] data, int offset) {
        offset += 2;
        type = data[(offset++)];
        sheet = Game.sprites[type];
        animId = data[(offset++)];
        int flags = Game.readBigEndian(data, offset, 4);
        offset += 4;
        flipX = ((flags & 0x1) != 0);
        flipY = ((flags & 0x2) != 0);
        zOrder = data[(offset++)];
        // The length is in bytes, so halving it gives the count of 16-bit params; 34 bytes give 17
        // params.
        int count = data[(offset++)] >> 1;
        params = new short[count];
        posX = (Game.readBigEndian(data, offset, 2) << 8);
        spawnX = posX;
        offset += 2;
        posY = (Game.readBigEndian(data, offset, 2) << 8);
        spawnY = posY;
        offset += 2;
        offset += 8;
        if (count > 0) {
            for (int k = 0; k < count; k++) {
                params[k] = ((short) Game.readBigEndian(data, offset, 2));
                offset += 2;
            }
        }
        // Applies the record's animation and its motion.
        setAction(animId);
    }

    /**
     * kind 0 is the body box and kind 1 is the attack box, each taken from 8 coords per frame.
     * Both are mirrored for flips and then offset to world pixels. kind 2 uses the per-spawn box
     * from Game.bounds. On any array error the previous contents of out are returned as they were.
     */
    final short[] getBounds(int kind, short[] out) {
        // boxCoords holds 8 coords per frame, so frame 5 starts at 40; kind 1 reads the second
        // four.
        int base = frameNum << 3;
        try {
            if (kind != 2) {
                try {
                    if (sheet == null) {
                        return null;
                    }
                    System.arraycopy(sheet.boxCoords, base + (kind == 0 ? 0 : 4), out, 0, 4);
                }
                catch (Exception ignored) {
                    return out;
                }
                // Mirroring swaps and negates the edges, so a body from -5 to 7 becomes -7 to 5.
                if (flipX) {
                    short left = out[0];
                    out[0] = ((short) -out[2]);
                    out[2] = ((short) -left);
                }
                if (flipY) {
                    short top = out[1];
                    out[1] = ((short) -out[3]);
                    out[3] = ((short) -top);
                }
                // The box is moved from the actor's origin into world pixels.
                Game.shiftRect(out, posX >> 8, posY >> 8);
                return out;
            }
            System.arraycopy(Game.bounds, flagIndex << 2, out, 0, 4);
            return out;
        }
        catch (Exception ignored) {
            return out;
        }
    }

    /**
     * Tests this actor's body box against box with strict comparisons, so boxes that only share an
     * edge do not overlap. A box whose two corners coincide counts as empty and never overlaps.
     * Otherwise the body box is left in boxB, which callers read afterwards.
     */
    private boolean overlapsBox(short[] box) {
        if ((box[0] == box[2]) && (box[1] == box[3])) {
            return false;
        }
        getBounds(0, boxB);
        if ((boxB[0] < box[2]) && (boxB[1] < box[3]) && (boxB[2] > box[0]) && (boxB[3] > box[1])) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the actor holds no handle; otherwise frees it so tryAttach can claim it
     * again.
     */
    final boolean release() {
        if (sheet != null) {
            sheet = null;
        }
        if (handle < 0) {
            return false;
        }
        handle = -1;
        return true;
    }

    public final void clearFlag() {
        stateFlags = clearBits(0x40, stateFlags);
    }

    public final void setFlag() {
        stateFlags |= 0x40;
    }

    /**
     * Repeats moveActor within the current tick while the extra-move burst lasts. It ends early on
     * landing (0x10) and then updates the camera once. With the count of 5 set by startExtraMoves,
     * at most 4 extra moves run, because the count drops before each move.
     */
    private void runExtraMoves() {
        try {
            while (extraMovesOn) {
                extraMovesLeft -= 1;
                if (extraMovesLeft > 0) {
                    if ((collisionFlags & 0x10) == 0) {
                        moveActor();
                        continue;
                    }
                    stopExtraMoves();
                    continue;
                }
                stopExtraMoves();
            }
            return;
        }
        catch (Exception ignored) {
            return;
        }
    }

    /**
     * updatePlayer starts this on the first tick of state 29, together with a one-tick hit-stop.
     */
    private static void startExtraMoves() {
        extraMovesOn = true;
        extraMovesLeft = 5;
    }

    /**
     * The camera is updated once when the burst ends.
     */
    private static void stopExtraMoves() {
        extraMovesOn = false;
        Game.updateCamera(false);
    }

    /**
     * Per-tick entry point: runs the type's behaviour, then ages stateAge and hitAge. Animation
     * frames are advanced in draw, not here.
     */
    public final void update() {
        // Under a scroll lock the camera is pinned to the saved position on every actor's update.
        if (scrollLockX || scrollLockY) {
            Game.cameraY = savedCamY;
            Game.cameraX = savedCamX;
        }
        // Nothing runs while Game.needsClear is set, which warpTo sets. While the player's
        // subState is nonzero only the player updates, so the rest of the level is frozen.
        if (!Game.needsClear && ((player.subState == 0) || (this == player))) {
            switch (type) {
                case 0:
                    // Any extra-move burst runs before the player's own logic for this tick.
                    runExtraMoves();
                    updatePlayer();
                    break;
                case 6:
                    updateNodeActor();
                    break;
                case 7:
                    updateTrigger();
                    break;
                case 9:
                    // Type 9 effects, such as the level-up effect spawned by updatePlayer, free
                    // themselves when their animation ends.
                    if (frameEnd) {
                        Game.deactivateActor(handle);
                        reset();
                        return;
                    }
                    break;
                case 12:
                    // In animation 1 this placed actor opens scene 8 when the player is inside its
                    // own box (Game.bounds) and presses the key mask 1048576, the same key that
                    // starts attacks in updatePlayer. A running script or event blocks it.
                    if ((flagIndex > 0) && (animId == 1)) {
                        getBounds(2, boxA);
                        if ((player.overlapsBox(boxA)) && (Game.isKeyJustPressed(1048576)) && (!Game.scriptRunning) && (!Game.eventRunning)) {
                            Game.resetInput();
                            Game.setScene(8);
                        }
                    }
                    break;
                case 13:
                    updatePickup();
                    break;
                case 14:
                    // Hit sparks spawned by takePlayerHit free themselves when their animation
                    // ends.
                    if (frameEnd) {
                        Game.deactivateActor(handle);
                        reset();
                    }
                    break;
                case 18:
                    updateChase();
                    break;
                case 19:
                    // Before the boss notices the player, type 19 actors are removed, except those
                    // facing left at progress 8, which stay idle.
                    if (!bossNoticedPlayer) {
                        if (Game.progress == 8) {
                            if (!flipX) {
                                Game.deactivateActor(handle);
                                reset();
                                return;
                            }
                            break;
                        }
                        Game.deactivateActor(handle);
                        reset();
                        return;
                    }
                    // Touching hurts the player with power 0, which makes takeHit play the hurt
                    // reaction without removing health.
                    if (tryHit(0)) {
                    }
                    break;
                case 20:
                    updateTrap();
                    break;
                case 21:
                case 22:
                    updateWalker();
                    break;
                case 23:
                case 24:
                    updateAttacker();
                    break;
                case 25:
                    updateBoss();
                    break;
                default:
                    break;
            }
            stateAge += 1;
            hitAge += 1;
            // A negative ringTimer resets the combo counter to 1 and restarts renderTicks.
            if (ringTimer < 0) {
                comboCount = 1;
                renderTicks = 0;
            }
            return;
        }
    }

    public final void draw(Graphics graphics) {
        if (!visible) {
            return;
        }
        // The player is drawn through its four hidden layer actors, each with the player's frame,
        // position and facing. The layers are invisible so they are not also drawn on their own,
        // and the player's own sheet is skipped further down.
        if (this == player) {
            for (int i = 0; i < 4; i++) {
                if (i == 3) {
                    bodies[i].sheet.draw(0, frameNum, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flipX, flipY);
                } else {
                    bodies[i].sheet.draw(0, frameNum, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flipX, flipY);
                }
            }
        }
        renderTicks += 1;
        // Nodes and triggers have no picture.
        if ((type != 6) && (type != 7)) {
            if (type == 18) {
                drawTrail();
            }
            // A script path can hide an actor with pathFlags bit 0x4.
            if ((type != 0) && ((pathFlags & 0x4) == 0)) {
                // Sheets flagged 0x4 in Game.sheetFlags flash with palettes 1 and 2 on the two
                // ticks after a hit.
                if ((Game.sheetFlags[type] & 0x4) != 0) {
                    if (hitAge < 2) {
                        if (hitAge == 0) {
                            sheet.drawFrame(1, frameNum, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flipX, flipY, graphics);
                        } else if (hitAge == 1) {
                            sheet.drawFrame(2, frameNum, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flipX, flipY, graphics);
                        }
                    } else {
                        sheet.drawFrame(subState, frameNum, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flipX, flipY, graphics);
                    }
                } else {
                    sheet.drawFrame(subState, frameNum, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flipX, flipY, graphics);
                }
            }
            // Leaves this actor's attack box in boxA.
            getBounds(1, boxA);
        }
        // Placed enemies of types 21-24 get a 27 px bar above them, at heightPx above their
        // position.
        if ((!Game.scriptRunning) && (flagIndex > 0) && (type >= 21) && (type <= 24)) {
            int x = (posX >> 8) - Game.cameraX;
            int y = (posY >> 8) - Game.cameraY - heightPx;
            Game.frameSprite.draw(0, 42, x, y - 3, false, false);
            int[] colors = new int[2];
            // Width is the health fraction of params[0] scaled to 27 px, truncated twice. Health
            // 30 of 60 gives 50 percent and 13 px, while 59 of 60 gives 98 percent and 26 px,
            // which already takes the non-full colour pair.
            int barWidth = health * 100 / params[0] * 27 / 100;
            int barX = x - 14;
            int barY = y - 2;
            if (barWidth == 27) {
                colors[0] = 762157;
                colors[1] = 775476;
            } else {
                colors[0] = 11216940;
                colors[1] = 15538211;
            }
            Game.graphics.setClip(0, 0, 240, 320);
            for (int i = 0; i < 2; i++) {
                Game.graphics.setColor(colors[i]);
                // Starting at barX + (27 - barWidth) keeps the right end fixed, so the bar shrinks
                // from the left.
                Game.graphics.fillRect(barX + (27 - barWidth), barY + i * 2, barWidth, 2);
            }
        } else if ((!Game.scriptRunning) && (flagIndex > 0) && (type == 25)) {
            // A dormant boss keeps animating but shows no bar.
            if (params[12] == 0) {
                advanceFrame();
                return;
            }
            int unusedX = 0;
            Game.frameSprite.draw(0, 32, 120, 280, false, false);
            int[] colors = new int[2];
            int unusedY = 0;
            // Same scaling to 154 px, so half health gives 77 px. The bar sits at a fixed place
            // near the bottom of the 240 x 320 screen.
            int barWidth = health * 100 / params[0] * 154 / 100;
            colors[0] = 11796502;
            colors[1] = 16714023;
            Game.graphics.setClip(0, 0, 240, 320);
            for (int i = 0; i < 2; i++) {
                Game.graphics.setColor(colors[i]);
                // Row 0 is 1 px tall at y 276 and row 1 is 6 px tall starting at y 277.
                Game.graphics.fillRect(36 + (154 - barWidth), 276 + i * 1, barWidth, i * 5 + 1);
            }
        }
        // While the player is in state 48 no other actor animates.
        if ((player.state == 48) && (this != player)) {
            return;
        }
        // Animation advances only in play states 15 and 30, with no fade, with the player free,
        // and while lockTimer is not positive; this is what makes setLock a hit-stop.
        if ((fadeState == 0) && ((Game.screenState == 15) || (Game.screenState == 30)) && (player.subState == 0) && (lockTimer <= 0)) {
            advanceFrame();
        }
    }

    /**
     * Runs at the end of every moveActor. Types 21 and up hurt the player with their attack box.
     * The player, in one of its attack states, hits every overlapping enemy body, and in state 25
     * marks the enemies it touches for the charged follow-up.
     */
    private void checkCollisions() {
        // The player cannot be hurt by contact in these states.
        if ((type >= 21) && (player.state != 34) && (player.state != 42) && (player.state != 48) && (player.state != 47) && (player.state != 16) && (player.state != 31) && (player.state != 32)) {
            getBounds(1, boxA);
            if ((player.overlapsBox(boxA)) && (player.state != 23)) {
                player.takeHit(attackPower, this);
            }
            // This second test also runs in player state 23, which the first test excludes. When
            // both land in one tick, takeHit ignores the second because the first set hurtCooldown
            // below 15.
            if ((player.state != 34) && (player.state != 42) && (player.state != 50)) {
                getBounds(1, boxA);
                if (player.overlapsBox(boxA)) {
                    player.takeHit(attackPower, this);
                    // Enemy contact zeroes both facing streaks.
                    updateStreak(false);
                    return;
                }
            }
        } else if ((type == 0) && ((state == 29) || (state == 23) || (state == 25) || (player.state == 47) || (player.state == 35) || (player.state == 49))) {
            getBounds(1, boxA);
            // An attack frame with a zero-width attack box hits nothing.
            if (boxA[0] != boxA[2]) {
                int i = Game.firstActive;
                while (i >= 0) {
                    // next is read before any call that may free the current actor.
                    short next = Game.nextShell[i];
                    Actor actor = Game.actorPool[i];
                    i = next;
                    // Skipped: actors under script control (pathFlags 0x2), the boss in state 2,
                    // the player, anything below type 21, actors in states 13 and 14, dead ones,
                    // ones hit within the last two ticks, and targets whose body box has zero
                    // width.
                    if (((actor.pathFlags & 0x2) != 0) || ((actor.type == 25) && (actor.state == 2)) || (actor == player) || (actor.type < 21) || (actor.state == 13)
                            || (actor.state == 14) || (actor.health < 0) || (actor.hitAge <= 2) || (!actor.overlapsBox(boxA)) || (boxB[0] == boxB[2])) {
                        continue;
                    }
                    // Mode 0 makes takePlayerHit also show the damage number and a spark.
                    actor.takePlayerHit(player.attackPower, 0);
                }
            }
            if (player.state == 25) {
                getBounds(0, boxA);
                // With no body box the charge contact test is skipped.
                if (boxA[0] == boxA[2]) {
                    return;
                }
                int i = Game.firstActive;
                while (i >= 0) {
                    short next = Game.nextShell[i];
                    Actor actor = Game.actorPool[i];
                    i = next;
                    if (((actor.pathFlags & 0x2) != 0) || (actor.type == 15) || (actor == player) || (actor.type < 21) || (actor.state == 5) || (actor.state == 7) || (actor.state == 6)
                            || ((stateFlags & 0x2) != 0) || (actor.health < 0) || (actor.hitAge <= 2) || (!actor.overlapsBox(boxA)) || (boxB[0] == boxB[2])
                            || ((actor.stateFlags & 0x20) != 0)) {
                        continue;
                    }
                    // Bit 0x20 on both sides: the target is not marked twice, and updatePlayer's
                    // state 25 reads the player's bit to start the charged follow-up chosen by
                    // chargeLevel.
                    actor.stateFlags |= 0x20;
                    player.stateFlags |= 0x20;
                }
            }
        }
    }

    /**
     * Contact damage from this actor's attack box; the hurtCooldown test is the same one takeHit
     * applies. Player states 31, 32 and 50 are exempt, and the return value says whether takeHit
     * was called.
     */
    private boolean tryHit(int power) {
        getBounds(1, boxA);
        if ((hurtCooldown >= 15) && (player.overlapsBox(boxA)) && (player.state != 31) && (player.state != 32) && (player.state != 50)) {
            player.takeHit(power, this);
            return true;
        }
        return false;
    }

    /**
     * The player must overlap this actor's body box while the actor has no horizontal speed.
     */
    private boolean isPlayerTouchingAtRest() {
        getBounds(0, boxA);
        if ((player.overlapsBox(boxA)) && (velX == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Adds acceleration to velocity, then moves by the velocity from before that step (prevVelX,
     * prevVelY) one pixel at a time against tiles and wall actors, and finally runs
     * checkCollisions. collisionFlags is rebuilt from zero on each call, so it describes only the
     * latest move. freezeAll or behavior bit 0x80 skip all of this.
     */
    private void moveActor() {
        if (!freezeAll && ((behavior & 0x80) == 0)) {
            getBounds(0, boxA);
            prevPosX = posX;
            prevVelX = velX;
            prevVelY = velY;
            velX += accelX;
            velY += accelY;
            // Falling speed is capped at 7680, which is 30 px per tick.
            if (velY > 7680) {
                velY = 7680;
            }
            collisionFlags = 0;
            int tried = 0;
            // tried records which modes have already run, so the switch can't loop even if
            // checkAirborne changes moveMode. Only mode 2 runs here and may turn the actor
            // airborne (mode 1).
            while ((tried & 1 << moveMode) == 0) {
                tried |= 1 << moveMode;
                switch (moveMode) {
                    case 2:
                        checkAirborne();
                        break;
                    default:
                        break;
                }
                if ((tried & 1 << moveMode) == 0) {
                }
            }
            // The mode may have changed to 1 just above, so an actor that walks off a ledge moves
            // as airborne on the same tick.
            switch (moveMode) {
                case 1:
                    moveAirborne();
                    break;
                case 2:
                    moveSliding();
                    break;
                default:
                    break;
            }
            checkCollisions();
            return;
        }
    }

    /**
     * A grounded actor starts falling when it moves upward, when it stands on a one-way surface
     * while terrainFlags bit 0x1 asks to leave it, or when no ground is found under the foot point
     * or the body's bottom edge.
     */
    private void checkAirborne() {
        if (velY < 0) {
            moveMode = 1;
            return;
        }
        // checkGround returns 1 for a one-way surface and 2 for solid ground.
        if (((terrainFlags & 0x1) != 0) && (checkGround() == 1)) {
            moveMode = 1;
            return;
        }
        if (checkGround() == 0) {
            moveMode = 1;
            return;
        }
    }

    /**
     * Returns how far below a tile's top its walkable surface lies at a column, from 0 to 16. An
     * empty tile gives 16, the next tile's top. A 45-degree slope (shape 7) gives the column
     * itself, the low half slope (8) half the column, and the high half slope (9) (column + 16) /
     * 2, with bit 0x80 mirroring the column. For example, column 5 gives 2 for shape 8 and 10 for
     * shape 9, the first solid rows that classifyTilePixel reports there.
     */
    private int blockOffset(int tile, int column, int footKind) {
        if (((tile & 0x3F) == 7) || ((tile & 0x3F) == 8) || ((tile & 0x3F) == 9)) {
            if ((tile & 0x40) != 0) {
                return 0;
            }
        }
        // Unless the foot stands on solid ground (footKind 2), one-way slopes flagged 0x40 give 0.
        // Otherwise one-way slopes 4-6 are treated as their solid counterparts 7-9 so feet follow
        // them, while terrainFlags bit 0x2 turns them into tile -1, which gives 0.
        if ((footKind != 2) && (((tile & 0x3F) == 4) || ((tile & 0x3F) == 5) || ((tile & 0x3F) == 6)) && ((tile & 0x40) != 0)) {
            return 0;
        }
        if (tile == -1) {
            return 16;
        }
        if (footKind != 2) {
            if ((terrainFlags & 0x2) != 0) {
                tile = -1;
            } else {
                // Only the low nibble changes, so the 0x80 mirror bit survives.
                switch (tile & 0xF) {
                    case 4:
                        tile = tile & 0xF0 | 0x7;
                        break;
                    case 5:
                        tile = tile & 0xF0 | 0x8;
                        break;
                    case 6:
                        tile = tile & 0xF0 | 0x9;
                        break;
                    default:
                        break;
                }
            }
        }
        switch (tile & 0xF) {
            case 7:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                return column * 16 / 16;
            case 8:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                return column * 16 / 16 / 2;
            case 9:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                return (column * 16 / 16 + 16) / 2;
            default:
                return 0;
        }
    }

    /**
     * Classifies one pixel of a 16 x 16 tile: 0 empty, 1 the top line of a one-way surface, 2
     * solid. Shape 0 is a flat one-way top row, 4-6 are one-way slope lines (45 degrees and two
     * half slopes), 7-9 are solid slopes filled from the same lines downward, and 10 is fully
     * solid. Bit 0x80 mirrors horizontally, and for 7-9 bit 0x40 mirrors vertically.
     */
    private static int classifyTilePixel(int tile, int column, int row, boolean passThrough) {
        if (tile == -1) {
            return 0;
        }
        // One-way slopes flagged 0x40 count only their top row.
        if (((tile & 0x3F) == 4) || ((tile & 0x3F) == 5) || ((tile & 0x3F) == 6)) {
            if ((tile & 0x40) != 0) {
                return row == 0 ? 1 : 0;
            }
        }
        // With passThrough the one-way slopes become empty.
        if (passThrough && (((tile & 0x3F) == 4) || ((tile & 0x3F) == 5) || ((tile & 0x3F) == 6))) {
            tile = -1;
        }
        switch (tile & 0xF) {
            case 0:
                if (row == 0) {
                    return 1;
                }
                return 0;
            case 4:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                // The 45-degree line has one pixel per row: row 6 is column 6, or column 9 when
                // mirrored.
                if (row * 16 / 16 == column) {
                    return 1;
                }
                return 0;
            case 5:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                // This half slope covers two columns per row, so row 3 covers columns 6 and 7.
                if ((row * 16 / 16 * 2 + 1 == column) || (row * 16 / 16 * 2 == column)) {
                    return 1;
                }
                return 0;
            case 6:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                // The second half slope continues the same line in the next tile, so row 10 covers
                // columns 4 and 5.
                if ((row * 16 * 2 / 16 + 1 == column + 16) || (row * 16 * 2 / 16 == column + 16)) {
                    return 1;
                }
                return 0;
            case 7:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                if ((tile & 0x40) != 0) {
                    row = 15 - row;
                }
                // Solid from the line downward: column 5 is solid from row 5 on.
                if (row * 16 / 16 >= column) {
                    return 2;
                }
                return 0;
            case 8:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                if ((tile & 0x40) != 0) {
                    row = 15 - row;
                }
                // Row 2 is solid for columns 0 to 5.
                if (row * 16 / 16 * 2 + 1 >= column) {
                    return 2;
                }
                return 0;
            case 9:
                if ((tile & 0x80) != 0) {
                    column = 15 - column;
                }
                if ((tile & 0x40) != 0) {
                    row = 15 - row;
                }
                // Row 10 is solid for columns 0 to 5.
                if (row * 16 * 2 / 16 + 1 >= column + 16) {
                    return 2;
                }
                return 0;
            case 10:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Returns the foot y after a one-pixel step from fromX to toX, following the surface of the
     * tile under the foot. The result is y itself when x does not change, when the foot is on a
     * tile's bottom row with nothing below, or, without snap, when the surface moves 2 px or more.
     */
    private int resolveFootY(int fromX, int y, int toX, boolean snap, boolean passThrough) {
        if (fromX == toX) {
            return y;
        }
        int current = y;
        int unusedStep = 0;
        // footKind is what the foot stands on before the step; it decides how one-way slopes count
        // in blockOffset.
        int footKind = classifyPixelAt(fromX, y, passThrough);
        int above;
        int offset;
        // Near a tile's top (first two rows), if the tile above at toX is a rising slope whose
        // surface there is at row 15 or 16, the foot climbs into that tile. For y 32 with a
        // shape-7 tile above at column 15, the result is 31.
        if ((current % 16 < 2) && ((((above = Game.tileAt(toX / 16, current / 16 - 1)) & 0x3F) == 7) || ((above & 0x3F) == 9)
                || ((!passThrough) && (((above & 0x3F) == 4) || ((above & 0x3F) == 6)))) && ((offset = blockOffset(above, toX % 16, footKind)) > 14)) {
            return current - 16 + offset;
        }
        // On the last row with nothing below, the foot keeps its height, and any fall is left to
        // checkAirborne.
        if ((current % 16 > 14) && (Game.tileAt(toX / 16, current / 16 + 1) == -1)) {
            return y;
        }
        // Otherwise the surface in the current tile row is used: at y 40, stepping onto column 9
        // of a shape-7 tile gives 32 + 9 = 41.
        int groundOffset = blockOffset(Game.tileAt(toX / 16, current / 16), toX % 16, footKind);
        int result = current - current % 16 + groundOffset;
        // Without snap any change of 2 px or more is refused, so walking follows slopes one pixel
        // at a time and does not drop off ledges.
        if ((!snap) && ((result - y >= 2) || (y - result >= 2))) {
            return y;
        }
        return result;
    }

    /**
     * Moves through the air one pixel at a time, spreading x and y steps evenly in the way of a
     * line-drawing routine. For a speed of 3 px across and 2 px down the order is x, y, x, y, x:
     * accX grows by spanY per x step, accY by spanX per y step, and the loop ends when accX
     * reaches spanX * spanY.
     */
    private void moveAirborne() {
        int dx = prevVelX >> 8;
        int dy = prevVelY >> 8;
        int stepX = dx < 0 ? -1 : 1;
        int stepY = dy < 0 ? -1 : 1;
        int spanX = dx * stepX;
        int spanY = dy * stepY;
        // A zero span becomes one empty step, so the product stays positive and the other axis
        // still moves.
        if (spanX == 0) {
            spanX = 1;
            stepX = 0;
        }
        if (spanY == 0) {
            spanY = 1;
            stepY = 0;
        }
        int accX = 0;
        int accY = 0;
        int blocked = 0;
        while (accX < spanX * spanY) {
            if (accX + spanY < accY + spanX) {
                accX += spanY;
                // After the first blocked x step, later x steps are skipped without testing again,
                // while y steps go on, so the actor slides along the wall.
                if ((blocked != 0) || (isBlockedX(stepX))) {
                    collisionFlags |= (stepX > 0 ? 4 : 8);
                    blocked = 1;
                    if (moveMode == 1) {
                    }
                    continue;
                }
                posX += stepX * 256;
            } else {
                accY += spanX;
                // Hitting a ceiling on the way up stops vertical speed and the rest of the move.
                if ((stepY < 0) && (checkCeiling())) {
                    velY = 0;
                    return;
                }
                posY += stepY * 256;
            }
            // Any step that is not upward can land the actor, which switches it back to ground
            // mode, sets 0x11 and ends the move.
            if ((stepY >= 0) && (checkGround() != 0) && (!cameraJump)) {
                moveMode = 2;
                collisionFlags |= 0x11;
                break;
            }
        }
    }

    /**
     * Ground movement: records the kind of ground (0x80 marks a one-way surface), then walks
     * toward the new x one pixel at a time, lifting or lowering y to the surface with
     * resolveFootY. A wall sets 0x4 or 0x8 and a ceiling sets 0x20, and either stops the walk.
     */
    private void moveSliding() {
        int ground;
        if ((ground = checkGround()) == 2) {
            collisionFlags |= 0x11;
        } else if (ground == 1) {
            collisionFlags |= 0x91;
        }
        if (prevVelX == 0) {
            return;
        }
        int x = posX >> 8;
        int y = posY >> 8;
        // prevVelX * 256 >> 16 is the whole-pixel part of the speed, rounded down: 640 moves 2 px
        // right and -640 moves 3 px left.
        int targetX = x + (prevVelX * 256 >> 16);
        int currentX = x;
        int currentY = y;
        int step;
        if (currentX < targetX) {
            step = 1;
        } else {
            step = -1;
        }
        while (currentX != targetX) {
            if (isBlockedX(step)) {
                collisionFlags |= (step > 0 ? 4 : 8);
                return;
            }
            currentX += step;
            int nextY = resolveFootY(currentX - step, currentY, currentX, false, (terrainFlags & 0x2) != 0);
            if (checkCeiling()) {
                collisionFlags |= 0x20;
                return;
            }
            // Position is updated after every pixel so the next wall and ceiling tests see the new
            // box.
            posX += step * 256;
            posY += (nextY - currentY) * 256;
            currentY = nextY;
        }
        while (currentX != targetX) {
            if (isBlockedX(step)) {
                collisionFlags |= (step > 0 ? 4 : 8);
            }
            currentX += step;
            posX += step;
            if (checkCeiling()) {
                collisionFlags |= 0x20;
                return;
            }
        }
    }

    /**
     * Tells a slope step from a wall at a tile boundary. It is true when the ground at the edge
     * pixel of this column, on the dir side, and the ground at the next pixel over differ by less
     * than 2 px. A fully solid tile (shape 10) next to a tile that is not shape 10, 7 or 8 is
     * always a wall.
     */
    private boolean canStep(int column, int row, int dir) {
        int tile = Game.tileAt(column, row);
        int next = Game.tileAt(column + dir, row) & 0xF;
        if (((tile & 0xF) == 10) && (next != 10) && (next != 7) && (next != 8)) {
            return false;
        }
        int px = column * 16 + (dir > 0 ? 15 : 0);
        int py = row * 16 + blockOffset(tile, px % 16, 1);
        int ny;
        // snap is true here so the neighbour's real surface is found even when it differs by more
        // than 2 px, which then makes the step fail.
        if (((ny = resolveFootY(px, py, px + dir, true, (terrainFlags & 0x2) != 0)) - py < 2) && (py - ny < 2)) {
            return true;
        }
        return false;
    }

    /**
     * Tests the leading edge of the body box in direction dir (negative left, positive right, 0
     * never blocked). The first solid tile pixel found from the top down decides: it blocks unless
     * it lies in the actor's own tile column or canStep finds a walkable step. Wall actors block
     * when their facing edge sits exactly on the leading edge and the boxes overlap vertically.
     */
    private boolean isBlockedX(int dir) {
        if (dir == 0) {
            return false;
        }
        getBounds(0, boxA);
        short edge = dir < 0 ? boxA[0] : boxA[2];
        short top = boxA[1];
        short bottom = boxA[3];
        int y = top + 1;
        // The top and bottom rows of the box are not tested, so floor and ceiling pixels do not
        // count as walls.
        while (y < bottom) {
            int tile = Game.tileAt(edge / 16, y / 16);
            if (classifyTilePixel(tile, edge % 16, y % 16, (terrainFlags & 0x2) != 0) != 2) {
                y++;
                continue;
            }
            // canStep looks from the solid tile back toward the actor, hence -dir.
            if ((edge / 16 != (posX >> 8) / 16) && (!canStep(edge / 16, y / 16, -dir))) {
                return true;
            }
            break;
        }
        for (int i = 0; i < wallCount; i++) {
            Actor wall;
            // Only wall actors whose slot still has bit 0x80 block sideways.
            if (((wall = wallActors[i]) != this) && (wall.flagIndex >= 0) && ((Game.slotFlags[wall.flagIndex] & 0x80) != 0)) {
                wall.getBounds(0, boxB);
                short wallEdge = dir < 0 ? boxB[2] : boxB[0];
                if ((boxB[1] < boxB[3]) && (boxB[0] < boxB[2]) && (edge == wallEdge) && (boxA[1] <= boxB[3]) && (boxA[3] >= boxB[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 with no ground, 1 for one-way or non-solid support, and 2 for solid. The foot
     * point is tested first, then each pixel along the body's bottom edge (one in from each side),
     * leaving out the foot's own column and walkable steps, then wall actors whose top is exactly
     * at the body's bottom. Standing on a wall actor also sets 0x400 on the player.
     */
    private int checkGround() {
        int hit;
        if ((hit = classifyPixelAt(posX >> 8, posY >> 8, (terrainFlags & 0x2) != 0)) != 0) {
            return hit;
        }
        getBounds(0, boxA);
        int left = boxA[0] + 1;
        int right = boxA[2] - 1;
        short bottom = boxA[3];
        for (int x = left; x <= right; x++) {
            int result;
            if (((result = classifyTilePixel(Game.tileAt(x / 16, bottom / 16), x % 16, bottom % 16, (terrainFlags & 0x2) != 0)) != 0)
                    && (x / 16 != (posX >> 8) / 16) && (!canStep(x / 16, bottom / 16, x > posX >> 8 ? -1 : 1))) {
                return result;
            }
        }
        for (int i = 0; i < wallCount; i++) {
            Actor wall;
            if ((wall = wallActors[i]) != this) {
                wall.getBounds(0, boxB);
                if ((boxA[3] == boxB[1]) && (boxA[0] <= boxB[2]) && (boxA[2] >= boxB[0])) {
                    if (this == player) {
                        collisionFlags |= 0x400;
                    }
                    if ((wall.flagIndex >= 0) && ((Game.slotFlags[wall.flagIndex] & 0x80) != 0)) {
                        return 2;
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * True when any pixel along the body's top edge, one in from each side, is solid. One-way
     * surfaces never stop upward motion.
     */
    private boolean checkCeiling() {
        getBounds(0, boxA);
        int left = boxA[0] + 1;
        int right = boxA[2] - 1;
        short top = boxA[1];
        for (int x = left; x <= right; x++) {
            if (classifyTilePixel(Game.tileAt(x / 16, top / 16), x % 16, top % 16, (terrainFlags & 0x2) != 0) == 2) {
                return true;
            }
        }
        return false;
    }

    private static int classifyPixelAt(int x, int y, boolean passThrough) {
        return classifyTilePixel(Game.tileAt(x / 16, y / 16), x % 16, y % 16, passThrough);
    }

    /**
     * Switches to a frame-table entry: state, behavior and animation from its four ints, then
     * frameGroup becomes the entry to follow. 99 follows frameGroup and clears lastCmd, and 98
     * follows it without clearing; for the player lastCmd ends up -1 either way. An entry with a
     * negative animation changes nothing, so the current state keeps running.
     */
    public final void gotoFrame(int entry) {
        if ((entry == 99) || (entry == 98)) {
            if (entry != 98) {
                lastCmd = -1;
            }
            entry = frameGroup;
        }
        // Entry n occupies indices 4n to 4n + 3; entry 5 reads 20 to 23.
        if (frameData[(entry * 4 + 1)] >= 0) {
            state = frameData[(entry * 4)];
            behavior = frameData[(entry * 4 + 3)];
            // behavior is set before setAction so applyVelocity sees the new bits.
            setAction(frameData[(entry * 4 + 1)]);
            frameGroup = frameData[(entry * 4 + 2)];
            stateAge = 0;
        }
        if (this == player) {
            lastCmd = -1;
        }
    }

    /**
     * Like gotoFrame but without the 98 and 99 handling, the negative-animation guard or the
     * lastCmd reset; takePlayerHit uses it for hit reactions.
     */
    private void loadEntry(int entry) {
        state = frameData[(entry * 4)];
        behavior = frameData[(entry * 4 + 3)];
        frameGroup = frameData[(entry * 4 + 2)];
        setAction(frameData[(entry * 4 + 1)]);
        stateAge = 0;
    }

    public static void resetSavedFields() {
        Game.recordsLoaded = false;
        Game.rowOrder[0] = 340;
        Game.extraData[0] = 1;
        Game.rowOrder[2] = 1;
        Game.flagByte = 0;
    }

    /**
     * Run from enter for the player. It marks the player grounded (0x1), clears the air-action
     * bits, starts entry 0, syncs the camera and loads stats.
     */
    private void initPlayer() {
        initFlags |= 0x2;
        collisionFlags |= 0x1;
        doneFlags = 0;
        gotoFrame(0);
        // nextAction of 0 resets a few Game fields; trigger state 2 sets nextAction from its
        // params.
        if (nextAction == 0) {
            resetSavedFields();
        }
        Game.updateCamera(false);
        // A negative linkedSlot is raised by 256, so -3 becomes 253.
        if (linkedSlot < 0) {
            linkedSlot = (256 + linkedSlot);
        }
        if (this == player) {
            syncStats();
            // savedX of 0 means nothing is saved; a saved spot is used once and then cleared.
            if (savedX != 0) {
                posX = savedX;
                posY = savedY;
                savedX = 0;
                savedY = 0;
            }
        }
    }

    /**
     * Homing orbs (type 18). State 0 picks a random burst, state 16 flies outward with drag for 10
     * ticks, state 2 steers toward the middle of the player's body and pays out on contact, and
     * state 6 waits for the collect animation before freeing the actor.
     */
    private void updateChase() {
        switch (state) {
            case 0: {
                int i = 0;
                while (i < maxTrail * 2) {
                    trail[i++] = -1;
                }
                // active keeps the side and loopCount picked on the first start; state 6 clears it
                // before the actor is freed.
                if (!active) {
                    active = true;
                    flipX = (Game.random(1, 10) >= 6);
                    flipY = false;
                    loopCount = Game.random(2, 5);
                }
                // The burst goes 2 to 5 px sideways toward the facing side and 2 to 6 px up, with
                // a homing pull of 30 to 35.
                velX = (flipX ? -(Game.random(2, 5) << 8) : Game.random(2, 5) << 8);
                velY = -(Game.random(2, 6) << 8);
                homingSpeed = Game.random(30, 35);
                stateAge = 0;
                state = 16;
            }
            // falls through to start the burst immediately
            case 16:
                moving = true;
                posX += velX;
                posY += velY;
                // Multiplying by 13 and shifting right by 4 keeps 13/16 of the speed each tick, so
                // 1280 becomes 1040.
                velX = velX * 13 >> 4;
                velY = velY * 13 >> 4;
                if (stateAge >= 10) {
                    state = 2;
                    return;
                }
                break;
            case 2: {
                moving = true;
                player.getBounds(0, boxA);
                // (left + right) << 7 is the midpoint already in 8.8 form: a box from 100 to 120
                // gives 28160, which is 110 px.
                int centerX = boxA[0] + boxA[2] << 7;
                int centerY = boxA[1] + boxA[3] << 7;
                int dx = centerX - posX;
                int dy = centerY - posY;
                int dist;
                int pullX;
                int pullY;
                if ((dist = Game.isqrt(dx * dx + dy * dy)) > 0) {
                    // The pull is the unit direction to the player scaled to homingSpeed px per
                    // tick.
                    pullX = (dx << 8) * homingSpeed / dist;
                    pullY = (dy << 8) * homingSpeed / dist;
                } else {
                    pullX = 0;
                    pullY = 0;
                }
                // New speed is 13/16 of the old plus 3/16 of the pull, so the orb curves toward
                // the player instead of snapping onto it.
                velX = (velX * 13 + pullX * 3 >> 4);
                velY = (velY * 13 + pullY * 3 >> 4);
                posX += velX;
                posY += velY;
                // Collection happens when the orb's pixel lies strictly inside the player's body
                // box. The orb's animation decides the reward, and energy and health are capped at
                // their maximums.
                if ((posX >> 8 > boxA[0]) && (posX >> 8 < boxA[2]) && (posY >> 8 > boxA[1]) && (posY >> 8 < boxA[3])) {
                    switch (animId) {
                        case 1:
                            setAction(0);
                            orbCoins += coinAmount;
                            break;
                        case 2:
                            setAction(3);
                            orbCoins += coinAmount;
                            break;
                        case 8:
                            setAction(7);
                            player.energy += energyAmount;
                            if (player.energy >= maxEnergy) {
                                player.energy = maxEnergy;
                            }
                            break;
                        case 9:
                            setAction(10);
                            player.energy += energyAmount;
                            if (player.energy >= maxEnergy) {
                                player.energy = maxEnergy;
                            }
                            break;
                        case 15:
                            setAction(14);
                            player.health += healthAmount;
                            if (player.health >= maxHealth) {
                                player.health = maxHealth;
                            }
                            break;
                        case 16:
                            setAction(17);
                            player.health += healthAmount;
                            if (player.health >= maxHealth) {
                                player.health = maxHealth;
                            }
                            break;
                        default:
                            break;
                    }
                    state = 6;
                    moving = false;
                    return;
                }
                break;
            }
            case 6:
                if (frameEnd) {
                    for (int i = 0; i < trail.length; i++) {
                        trail[i] = -1;
                    }
                    active = false;
                    Game.deactivateActor(handle);
                    reset();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws up to three afterimages behind a moving orb, trailSpacing (2048, which is 8 px) apart
     * along its recent path. The newest position is pushed to the front of trail each drawn tick,
     * and a -1 point ends the walk early.
     */
    private void drawTrail() {
        // On the tick the facing changes, the history is neither updated nor drawn.
        if (lastFacing != flipX) {
            lastFacing = flipX;
            return;
        }
        if (moving) {
            for (int i = maxTrail * 2 - 1; i >= 2; i--) {
                trail[i] = trail[(i - 2)];
            }
            int frameBase = 0;
            int drawn = 0;
            int offsetIndex = 0;
            trail[0] = posX;
            trail[1] = posY;
            // Each orb kind has its own frame base; offsetIndex 3 makes the three images use frame
            // offsets 1, 2, 2 instead of 0, 1, 2.
            switch (animId) {
                case 1:
                    offsetIndex = 0;
                    frameBase = 11;
                    break;
                case 2:
                    offsetIndex = 3;
                    frameBase = 11;
                    break;
                case 8:
                    offsetIndex = 0;
                    frameBase = 25;
                    break;
                case 9:
                    offsetIndex = 3;
                    frameBase = 25;
                    break;
                case 15:
                    offsetIndex = 0;
                    frameBase = 39;
                    break;
                case 16:
                    offsetIndex = 3;
                    frameBase = 39;
                    break;
                default:
                    break;
            }
            int dist = 0;
            int endX = 0;
            int endY = 0;
            int stepX = 0;
            int stepY = 0;
            int segment = -1;
            // dist adds up path length since the last image. A segment that ends within the
            // spacing gets an image at its end and dist restarts. A segment that pushes dist past
            // the spacing gets an image set back from its end by the overshoot, and the rest
            // carries into the next test.
            while (segment < maxTrail - 1) {
                while (dist <= trailSpacing) {
                    segment++;
                    if (segment >= maxTrail - 1) {
                        return;
                    }
                    int startX = trail[(segment * 2)];
                    int startY = trail[(segment * 2 + 1)];
                    endX = trail[(segment * 2 + 2)];
                    endY = trail[(segment * 2 + 3)];
                    if ((startX == -1) || (endX == -1)) {
                        return;
                    }
                    if ((dist += Game.isqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY))) <= trailSpacing) {
                        sheet.draw(subState, frameBase + trailFrameOffsets[(offsetIndex + drawn % 3)], (endX >> 8) - Game.cameraX, (endY >> 8) - Game.cameraY, false, false);
                        if (++drawn == 3) {
                            return;
                        }
                        dist = 0;
                        continue;
                    }
                    // Per-unit step along the segment, scaled by 256, used to walk back from its
                    // end.
                    stepX = (endX - startX << 8) / dist;
                    stepY = (endY - startY << 8) / dist;
                }
                dist -= trailSpacing;
                sheet.draw(subState, frameBase + trailFrameOffsets[(offsetIndex + drawn % 3)], (endX - (stepX * dist >> 8) >> 8) - Game.cameraX, (endY - (stepY * dist >> 8) >> 8) - Game.cameraY,
                        false, false);
                if (++drawn == 3) {
                    return;
                }
            }
        }
    }

    /**
     * Writes a charm into the 3-column grid of charmKinds and charmGrades, with the weapon as row
     * and the slot as column, so row 2 column 1 is cell 7. Indexes are turned into stored values
     * through charmKindTable and charmGradeTable, and a negative index writes nothing and returns
     * false.
     */
    private static boolean recordGrid(int kindIndex, int gradeIndex, int row, int column) {
        if ((kindIndex >= 0) && (gradeIndex >= 0)) {
            int kind = charmKindTable[kindIndex];
            int grade = charmGradeTable[gradeIndex];
            charmKinds[(row * 3 + column)] = kind;
            charmGrades[(row * 3 + column)] = grade;
            return true;
        }
        return false;
    }

    /**
     * An attackPower of 0 or less means stats have not been loaded yet. Stats come from the level table
     * plus item bonuses, and any load failure leaves them unchanged.
     */
    private void updatePlayer() {
        if (player.attackPower <= 0) {
            try {
                levelStats = Game.readLevelStats(playerLevel);
                experienceNeeded = levelStats[1];
                maxHealth = (levelStats[2] + bonusHealth);
                maxEnergy = (levelStats[3] + bonusEnergy);
                baseAttack = levelStats[4];
                baseDefense = levelStats[5];
                if (experienceNeeded <= 0) {
                    experienceNeeded = 1;
                }
                player.health = maxHealth;
                player.energy = maxEnergy;
                player.attackPower = baseAttack;
                player.defensePower = baseDefense;
            }
            catch (Exception ignored) {
            }
        }
        // Below 40 percent health the warning timer restarts at 11 each time it runs out; at 40
        // percent or more it is cleared.
        if ((maxHealth > 0) && (health * 100 / maxHealth < 40)) {
            if (Game.flashTimer <= 0) {
                Game.flashTimer = 11;
            }
        } else {
            Game.flashTimer = 0;
        }
        if ((maxHealth > 0) && (health * 100 / maxHealth < 30)) {
            // Under 30 percent health one of item 0, or else item 1, is used each tick through
            // spendItem.
            Game.itemCounts = spendItem(Game.itemCounts, 0, 1);
        }
        if ((maxEnergy > 0) && (energy * 100 / maxEnergy < 30)) {
            // Under 30 percent energy item 2 is used, or else item 3; applyItem's branch for index
            // 2 switches to scene 16 rather than restoring energy.
            Game.itemCounts = spendItem(Game.itemCounts, 2, 3);
        }
        // After a weapon change or level-up, attack and defense are rebuilt from the level table,
        // the charm sums and the weapon's level.
        if (!bonusesApplied) {
            int unusedTotal = 0;
            for (int i = 0; i < itemBonus.length; i++) {
                itemBonus[i] = 0;
            }
            int unusedKind = 0;
            int unusedGrade = 0;
            for (int slot = 0; slot < 3; slot++) {
                int kind;
                // Equipment bonuses are summed from the three grid slots of the current weapon.
                // The grade is 1-based, so grades 1-3 index charmBonuses.
                if ((kind = charmKinds[(equipped[equipIndex] * 3 + slot)]) != 0) {
                    int grade = charmGrades[(equipped[equipIndex] * 3 + slot)];
                    itemBonus[(kind - 1)] += SpriteData.charmBonuses[((kind - 1) * 3 + grade - 1)];
                }
            }
            byte weapon = equipped[equipIndex];
            int weaponLevel = Game.levels[weapon];
            // weaponLevelStats holds six ints per weapon, two per level, and the odd one is the
            // attack bonus, so weapon 1 at level 2 reads index 11.
            int attack = baseAttack + itemBonus[0] + SpriteData.weaponLevelStats[(weapon * 6 + weaponLevel * 2 + 1)];
            int defense = baseDefense + itemBonus[2];
            attackPower = attack;
            defensePower = defense;
            bonusesApplied = true;
        }
        // Under a scroll lock the player cannot leave the camera's 240 px view; the move is undone
        // by restoring prevPosX.
        if (scrollLockX || scrollLockY) {
            if (posX > Game.cameraX + 240 << 8) {
                posX = prevPosX;
            } else if (posX < Game.cameraX << 8) {
                posX = prevPosX;
            }
        }
        // The four layer actors are made once; state 16 replaces only the weapon layer.
        if (!bodiesCreated) {
            spawnTypes[0] = 1;
            spawnTypes[1] = (4 + equipped[equipIndex]);
            spawnTypes[2] = 2;
            spawnTypes[3] = 3;
            for (int i = 0; i < 4; i++) {
                bodies[i] = spawnAt(spawnTypes[i], animId, false, posX, posY);
                bodies[i].visible = false;
            }
            bodiesCreated = true;
        }
        // Stored before this tick's move so updateStreak can tell whether the player moved.
        playerLastX = player.posX;
        getBounds(0, boxB);
        getBounds(1, boxA);
        // pendingDamage is taken at most 5 per tick: 12 is paid as 5, 5 and 2 over three ticks.
        if (pendingDamage >= 5) {
            pendingDamage -= 5;
            health -= 5;
        } else {
            health -= pendingDamage;
            pendingDamage = 0;
        }
        // A subState of 3 or more freezes control. The code after this block counts it down on
        // even Game.frameTick values and sets it to 0 once it drops below 3.
        if (subState < 3) {
            subState = 0;
            // 99 means no entry change; the switch may replace it with an entry number.
            int next = 99;
            // Key mask 36 holds the two bits state 0 treats as left (4 and 32), and 136 the right
            // ones (8 and 128). Facing only changes outside the listed action states.
            if ((Game.isKeyHeld(36)) && (state != 23) && (state != 29) && (state != 42) && (state != 34) && (state != 0) && (state != 31) && (state != 32) && (state != 16)
                    && (state != 24) && (state != 22) && (state != 25) && (state != 48) && (state != 47) && (state != 50) && (state != 11) && (state != 52)) {
                if (!flipX) {
                    // velX is negated on a turn, so the current speed keeps pointing the way the
                    // player faces.
                    velX = -velX;
                }
                flipX = true;
            } else if ((Game.isKeyHeld(136)) && (state != 23) && (state != 29) && (state != 42) && (state != 34) && (state != 0) && (state != 31) && (state != 32) && (state != 16)
                    && (state != 24) && (state != 22) && (state != 25) && (state != 48) && (state != 47) && (state != 50) && (state != 11) && (state != 52)) {
                if (flipX) {
                    velX = -velX;
                }
                flipX = false;
            }
            // A pending level-up spawns the type 9 effect 76 px above the player.
            if (levelUpPending) {
                spawnAt(9, 0, false, 0, -19456);
                levelUpPending = false;
            }
            switch (state) {
                case 0:
                    // After states 35 and 49 the attack key chains entry 61 within 4 ticks; after
                    // that the combo is dropped.
                    if (waitingConfirm) {
                        holdTime = stateAge;
                        if (holdTime <= 4) {
                            if (Game.isKeyJustPressed(1048576)) {
                                next = 61;
                            }
                            break;
                        }
                        waitingConfirm = false;
                        resetCombo();
                        break;
                    }
                    // pendingUp, set when landing or after state 29, clears the combo once the
                    // player is back in state 0.
                    if (pendingUp) {
                        resetCombo();
                        pendingUp = false;
                    }
                    stateFlags = clearBits(32, stateFlags);
                    holdTime = stateAge;
                    // Not on the ground: entry 62.
                    if ((collisionFlags & 0x1) == 0) {
                        next = 62;
                    } else if (Game.isKeyDoublePressed(12)) {
                        if (Game.isKeyJustPressed(4)) {
                            flipX = true;
                        } else {
                            flipX = false;
                        }
                        next = 14;
                    } else if (Game.isKeyHeld(4)) {
                        resetCombo();
                        if (flipX) {
                            next = 37;
                        } else {
                            next = 36;
                            flipX = true;
                        }
                    } else if (Game.isKeyHeld(8)) {
                        resetCombo();
                        if (flipX) {
                            next = 36;
                            flipX = false;
                        } else {
                            next = 37;
                        }
                    } else if ((Game.isKeyHeld(16)) && (Game.dialogueLine == -1)) {
                        // Key 16 starts charging (entry 33), or releases a finished charge (entry
                        // 46) and clears it.
                        if ((!charged) && (chargeLevel == 0)) {
                            resetCombo();
                            next = 33;
                        } else {
                            resetCombo();
                            next = 46;
                            charged = false;
                        }
                    } else if (Game.isKeyJustPressed(32)) {
                        resetCombo();
                        next = 4;
                        flipX = true;
                        lastCmd = 6;
                    } else if (Game.isKeyJustPressed(128)) {
                        resetCombo();
                        next = 4;
                        flipX = false;
                        lastCmd = 6;
                    } else if (Game.isKeyJustPressed(1)) {
                        resetCombo();
                        next = 5;
                        lastCmd = 6;
                    } else if (Game.isKeyJustPressed(2)) {
                        resetCombo();
                        next = 2;
                    } else if ((Game.isKeyJustPressed(1048576)) && (Game.dialogueLine == -1) && (!attackBlockA) && (!attackBlockB) && (!attackBlockC)) {
                        // Standing on a step trap at step 2, the attack press only moves trapStep
                        // to 4 for updateTrap.
                        if (trapStep == 2) {
                            if (Game.isKeyJustPressed(1048576)) {
                                trapStep <<= 1;
                            }
                            break;
                        }
                        // A ready special replaces the normal attack while specialTimer is at most
                        // 38.
                        if (specialReady && (specialTimer <= 38)) {
                            specialReady = false;
                            gotoFrame(63);
                            break;
                        }
                        next = 15;
                        if (lastCmd == -1) {
                            lastCmd = 1;
                        }
                        // Within 4 ticks of the last attack, the next attack follows its animation
                        // in the combo; after 4 ticks the combo is dropped.
                        if (holdTime <= 4) {
                            switch (lastAttackAnim) {
                                case 14:
                                    next = 16;
                                    lastCmd = 1;
                                    break;
                                case 15:
                                    next = 17;
                                    lastCmd = 1;
                                    break;
                                case 16:
                                    next = 19;
                                    lastCmd = 1;
                                    break;
                                case 18:
                                    next = 15;
                                    lastCmd = 1;
                                    break;
                                default:
                                    break;
                            }
                        } else if (holdTime >= 4) {
                            resetCombo();
                        }
                    } else if (!Game.isKeyJustPressed(8192)) {
                        // Switching weapon (entry 58) needs at least two filled equipment slots.
                        if (Game.isKeyJustPressed(32768)) {
                            int owned = 0;
                            for (int k = 0; k < equipped.length; k++) {
                                if (equipped[k] != -1) {
                                    owned++;
                                }
                            }
                            if (owned > 1) {
                                next = 58;
                            }
                        } else if (Game.isKeyJustPressed(2048)) {
                            int owned = 0;
                            for (int n = 0; n < slotItems.length; n++) {
                                if (slotItems[n] != -1) {
                                    owned++;
                                }
                            }
                            if (owned > 0) {
                                // timelineData has 12 ints per slot and 4 per level, and the
                                // fourth is the energy cost; slot 1 at level 2 reads index 23.
                                int cost = SpriteData.timelineData[selectedSlot * 12 + Game.slotsA[selectedSlot] * 4 + 3];
                                if (energy >= cost) {
                                    next = 28;
                                    energy -= cost;
                                }
                            }
                        } else if (Game.isKeyJustPressed(16384)) {
                            // Moves to the next filled item slot, wrapping around; with every slot
                            // empty it goes once around and ends where it started.
                            for (int k = 0; k < slotItems.length; k++) {
                                selectedSlot = ++selectedSlot % slotItems.length;
                                if (slotItems[selectedSlot] != -1) {
                                    break;
                                }
                            }
                        }
                    }
                    if (((collisionFlags & 0x10) == 0) && ((collisionFlags & 1) == 0)) {
                        break;
                    }
                    // Touching ground ends any climb.
                    climbing = false;
                    break;
                case 1:
                    // State 1: a second press of mask 12 goes to entry 13, leaving the ground
                    // after the first tick falls through entry 39 at half speed, and releasing the
                    // key stops (entry 12 if held 5 ticks or more, else entry 0).
                    if (Game.isKeyJustPressed(12)) {
                        next = 13;
                        break;
                    }
                    if (((collisionFlags & 1) == 0) && (stateAge > 1)) {
                        gotoFrame(39);
                        velX /= 2;
                        break;
                    }
                    if (!Game.isKeyHeld(12)) {
                        if (stateAge >= 5) {
                            next = 12;
                            break;
                        }
                        next = 0;
                    }
                    break;
                case 11:
                    // State 11: falls when unsupported, can jump, and a press of 12 with a
                    // direction key turns around (entry 2) or goes to entry 64.
                    if ((collisionFlags & 1) == 0) {
                        next = 7;
                    }
                    if (((collisionFlags & 0x20) == 0) && (Game.isKeyJustPressed(1))) {
                        next = 11;
                    }
                    if (Game.isKeyJustPressed(12)) {
                        if (Game.isKeyHeld(4)) {
                            if (flipX) {
                                next = 64;
                            } else {
                                next = 2;
                                flipX = true;
                            }
                        } else if (Game.isKeyHeld(8)) {
                            if (flipX) {
                                next = 2;
                                flipX = false;
                            } else {
                                next = 64;
                            }
                        }
                    }
                    // Pressing down on a one-way surface drops through: moving the foot down one
                    // pixel takes it off the top row, which is the only row such tiles report as
                    // ground.
                    if (((collisionFlags & 0x80) != 0) && (Game.isKeyJustPressed(2))) {
                        next = 7;
                        posY += 256;
                    }
                    // Energy refills by 1 percent of its maximum (at least 1) every 12 ticks, so a
                    // maximum of 250 adds 2.
                    if ((energy <= maxEnergy - 1) && (stateAge % 12 == 0)) {
                        energy += (maxEnergy / 100 == 0 ? 1 : maxEnergy / 100);
                    }
                    break;
                case 14:
                    // State 14 in the air: bit 0x1 of doneFlags allows one second jump (entries 6
                    // or 57) and bit 0x2 one air attack (entry 18).
                    if (waitingConfirm) {
                        if (((collisionFlags & 0x10) == 0) && ((collisionFlags & 0x1) == 0)) {
                            break;
                        }
                        next = idleAction();
                        waitingConfirm = false;
                        break;
                    }
                    holdTime = stateAge;
                    if (((collisionFlags & 0x10) == 0) && ((collisionFlags & 0x1) == 0)) {
                        if ((collisionFlags & 0x20) != 0) {
                            next = 7;
                            break;
                        }
                        // With no sideways speed, a press of 12 in the air pushes the player 8 px
                        // per tick toward the facing side.
                        if ((Game.isKeyJustPressed(12)) && (velX == 0)) {
                            if (flipX) {
                                velX = -2048;
                                break;
                            }
                            velX = 2048;
                            break;
                        }
                        if ((Game.isKeyJustPressed(1)) && ((doneFlags & 0x1) == 0)) {
                            next = 6;
                            resetCombo();
                            doneFlags = clearBits(2, doneFlags);
                            doneFlags |= 1;
                            lastCmd = 6;
                            break;
                        }
                        if ((Game.isKeyJustPressed(160)) && ((doneFlags & 0x1) == 0)) {
                            next = 57;
                            resetCombo();
                            doneFlags = clearBits(2, doneFlags);
                            doneFlags |= 1;
                            lastCmd = 6;
                            break;
                        }
                        if (Game.isKeyJustPressed(1048576)) {
                            if ((doneFlags & 0x2) == 0) {
                                gotoFrame(18);
                                doneFlags |= 2;
                            }
                            break;
                        }
                        if ((Game.isKeyJustPressed(8192)) && ((doneFlags & 0x2) == 0) || (!Game.isKeyJustPressed(32768)) || ((doneFlags & 0x2) != 0)) {
                        }
                        break;
                    }
                    // Landing clears the air-action bits, keeping only the high bits of the low
                    // byte.
                    doneFlags = clearBits(3, doneFlags);
                    doneFlags &= 0xF0;
                    // More than 6 ticks in this animation picks landing entry 9 instead of the
                    // idle entry.
                    if (frameClock > 6) {
                        doneFlags |= 4;
                    }
                    if ((doneFlags & 0x4) != 0) {
                        next = 9;
                        doneFlags = clearBits(4, doneFlags);
                        break;
                    }
                    next = idleAction();
                    pendingUp = true;
                    break;
                case 15:
                    // State 15 turns back to the facing saved when a backward press started it in
                    // state 23.
                    if (savedFlip != flipX) {
                        if (flipX) {
                            flipX = false;
                        } else {
                            flipX = true;
                        }
                        velX = -velX;
                    }
                    if ((collisionFlags & 0x10) == 0) {
                        gotoFrame(7);
                    }
                    if (Game.isKeyJustPressed(1048576)) {
                        next = 59;
                    }
                    break;
                case 16:
                    // State 16 swaps weapons on its first tick. The weapon layer is freed,
                    // equipIndex moves to the next filled slot (unless skipEquip asks to keep it),
                    // the layer is rebuilt with the new sheet, and stats are recomputed on the
                    // next tick.
                    if (stateAge == 1) {
                        Game.deactivateActor(bodies[1].handle);
                        if (!skipEquip) {
                            for (int k = 0; k < equipped.length; k++) {
                                equipIndex += 1;
                                equipIndex %= equipped.length;
                                if (equipped[equipIndex] != -1) {
                                    break;
                                }
                            }
                        } else {
                            skipEquip = false;
                        }
                        currentWeapon = equipped[equipIndex];
                        bonusesApplied = false;
                        // Keeps the weapon layer's spawn type within 4 to 11.
                        currentWeapon %= 8;
                        spawnTypes[1] = (4 + currentWeapon);
                        bodies[1] = spawnAt(spawnTypes[1], animId, false, posX, posY);
                        bodies[1].visible = false;
                    }
                    if (stateAge == 5) {
                    }
                    break;
                case 20:
                    if (checkCeiling()) {
                        gotoFrame(2);
                    }
                    break;
                case 22:
                    // State 22 charges while key 16 is held; on release entry 45 follows.
                    if (!Game.isKeyHeld(16)) {
                        gotoFrame(45);
                        break;
                    }
                    if (Game.isKeyHeld(16)) {
                        chargeLevel = fillChargeBar();
                        charged = chargeLevel != 0;
                    }
                    break;
                case 23:
                    // State 23 is an attack. A tap opposite to the facing turns around through
                    // entry 25, and holding attack queues the next combo step, which is only
                    // applied at the end of the animation.
                    lastAttackAnim = animId;
                    if (!flipX) {
                        if (Game.isKeyJustPressed(4)) {
                            resetCombo();
                            holdTime = 0;
                            gotoFrame(25);
                            savedFlip = flipX;
                        }
                    } else if ((flipX) && (Game.isKeyJustPressed(8))) {
                        resetCombo();
                        holdTime = 0;
                        gotoFrame(25);
                        savedFlip = flipX;
                    }
                    if ((collisionFlags & 0x10) == 0) {
                        gotoFrame(7);
                    }
                    if (Game.isKeyHeld(1048576)) {
                        switch (animId) {
                            case 14:
                                next = 16;
                                lastCmd = 1;
                                break;
                            case 15:
                                next = 17;
                                lastCmd = 1;
                                break;
                            case 16:
                                next = 19;
                                lastCmd = 1;
                                break;
                            case 17:
                                next = 20;
                                lastCmd = 1;
                                break;
                            case 18:
                                next = 15;
                                lastCmd = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 24:
                    if (!Game.isKeyHeld(16)) {
                        gotoFrame(0);
                    }
                    break;
                case 25:
                    // State 25: if the charge move touched an enemy (bit 0x20), chargeLevel 1 to 3
                    // picks follow-up entry 47, 48 or 49 and the charge is spent.
                    exitTimer = 0;
                    updateIntroClosing();
                    if ((player.stateFlags & 0x20) != 0) {
                        if (chargeLevel == 1) {
                            gotoFrame(47);
                        } else if (chargeLevel == 2) {
                            gotoFrame(48);
                        } else if (chargeLevel == 3) {
                            gotoFrame(49);
                        }
                        introStep = 0;
                        Game.clearLevel();
                        chargeLevel = 0;
                        break;
                    }
                    if (frameEnd) {
                        stateFlags = clearBits(32, stateFlags);
                        chargeLevel = 0;
                    }
                    break;
                case 29:
                    lastAttackAnim = animId;
                    holdTime = 0;
                    pendingUp = true;
                    break;
                case 32:
                    if (frameEnd) {
                        // State 32 shakes the screen when its animation ends.
                        Game.startShake(true, false, 3);
                    }
                    break;
                case 34:
                    stateFlags = clearBits(32, stateFlags);
                    // State 34 returns to its follow-up entry after its animation ends on the
                    // ground.
                    if ((frameEnd) && ((collisionFlags & 0x1) != 0)) {
                        next = 98;
                    }
                    break;
                case 35:
                    lastAttackAnim = animId;
                    if ((collisionFlags & 0x10) == 0) {
                        gotoFrame(7);
                    }
                    waitingConfirm = true;
                    break;
                case 42:
                    // On tick 10 of state 42 the player stops and a fade of length 35 starts.
                    if (stateAge == 10) {
                        velX = 0;
                        velY = 0;
                        Game.idleFrames = 1;
                        Game.fadeFrame = 0;
                        Game.fadeLength = 35;
                        initFlags = 0;
                    }
                    break;
                case 47:
                    // State 47 shakes during animation 26. At its end a boss stunned by it
                    // (bossStunState 5) moves to 10, which tells updateBoss to resume motion.
                    if ((animId == 26) && (!Game.shaking)) {
                        Game.startShake(true, false, 3);
                    }
                    if (frameEnd) {
                        if (bossStunState == 5) {
                            bossStunState = 10;
                            break;
                        }
                        bossStunState = 0;
                    }
                    break;
                case 48:
                    // State 48 is a transition: introStep opens step by step, holds while
                    // introWait counts down at animation ends, then closes and continues to entry
                    // 26.
                    if (frameEnd) {
                        next = 26;
                        chargeBar = 0;
                        if (Game.cutscene) {
                            Game.cutscene = false;
                        }
                    }
                    if ((!Game.drawDone) && (Game.cacheImage != null)) {
                        Game.drawDone = true;
                        introStep = 0;
                        introOpening = true;
                    }
                    updateIntroOpening();
                    if (introHolding && frameEnd) {
                        introWait -= 1;
                        if (introWait == 0) {
                            exitTimer = 0;
                            introStep = (ScreenConstants.screenSizes.length - 1);
                            introWait = 0;
                            introHolding = false;
                            introClosing = true;
                            next = 26;
                        }
                    }
                    break;
                case 49:
                    waitingConfirm = true;
                    break;
                case 50:
                    // State 50 ends as soon as the horizontal scroll lock is released.
                    if (!scrollLockX) {
                        next = 0;
                    }
                    break;
                case 52:
                    // State 52 is climbing. Animation 33 lifts the player at 2 px per tick. Up and
                    // down keys flip the climb speed at animation ends, a sideways jump leaves
                    // with a 5-tick cooldown, no input goes to entry 66, and touching ground ends
                    // the climb.
                    if (animId == 33) {
                        velY = -512;
                        if (frameEnd) {
                            next = 4;
                        }
                        break;
                    }
                    if ((!Game.isKeyJustPressed(1)) && (!Game.isKeyHeld(1))) {
                        if ((!Game.isKeyJustPressed(2)) && (!Game.isKeyHeld(2))) {
                            if ((Game.isKeyJustPressed(32)) && (!flipX)) {
                                next = 4;
                                climbCooldown = 5;
                                flipX = true;
                                climbing = false;
                            } else if ((Game.isKeyJustPressed(128)) && (flipX)) {
                                next = 4;
                                climbCooldown = 5;
                                flipX = false;
                                climbing = false;
                            } else {
                                next = 66;
                                climbStop = false;
                                doneFlags = clearBits(3, doneFlags);
                            }
                        } else {
                            if (frameEnd) {
                                gotoFrame(67);
                                if (velY < 0) {
                                    velY = -velY;
                                }
                            }
                            climbStop = false;
                        }
                    } else {
                        if (frameEnd) {
                            gotoFrame(67);
                            if (velY > 0) {
                                velY = -velY;
                            }
                        }
                        if (climbStop) {
                            velY = 0;
                        }
                    }
                    if ((collisionFlags & 0x10) != 0) {
                        next = 0;
                        climbing = false;
                    }
                    break;
                default:
                    break;
            }
            // The ladder cooldown only runs down off the ladder.
            if (state != 52) {
                climbCooldown -= 1;
                if (climbCooldown <= 0) {
                    climbCooldown = 0;
                }
            }
            // The switch's request is applied, or, when the animation has ended with behavior bit
            // 0x2, the 99 follows frameGroup. In state 23 the change waits for the animation's
            // end, which lets an attack press queue the next combo step.
            if (((next & 0xFF) != 99) || ((frameEnd) && ((behavior & 0x2) != 0))) {
                if (state == 23) {
                    if (frameEnd) {
                        gotoFrame(next);
                    }
                } else {
                    gotoFrame(next);
                }
            }
            // State 29 starts with a one-tick hit-stop and a burst of extra moves.
            if ((state == 29) && (stateAge == 0)) {
                lockTimer = 1;
                startExtraMoves();
            }
            if ((animId == 47) && (frameEnd)) {
                stateFlags = clearBits(32, stateFlags);
            }
            // exitTimer of 0 lets the player move; state 25 sets it to 0 each tick.
            if (exitTimer == 0) {
                moveActor();
            }
            // Counts up toward the 15 that takeHit needs before the player can be hurt again.
            hurtCooldown += 1;
            if (Game.invincibleTimer != 0) {
                Game.invincibleTimer -= 1;
            }
            // doneFlags bit 0x20 drains one health per tick.
            if ((doneFlags & 0x20) != 0) {
                health -= 1;
            }
            if (cooldownB > 0) {
                cooldownB -= 1;
            }
            updateStreak(true);
            lastCmd = -1;
            return;
        }
        // Frozen player: subState drops by one every other tick.
        if (Game.frameTick % 2 == 0) {
            subState -= 1;
        }
        if (subState < 3) {
            subState = 0;
        }
    }

    private void syncBox() {
        getBounds(0, boxA);
    }

    /**
     * Counts introStep down each tick; on reaching 0 the closing stage ends and Game.clearLevel
     * runs.
     */
    private void updateIntroClosing() {
        if (introClosing) {
            introStep -= 1;
            if (introStep <= 0) {
                introClosing = false;
                introStep = 0;
                Game.clearLevel();
            }
        }
    }

    /**
     * Counts introStep up to the last index of ScreenConstants.screenSizes. On reaching it the
     * charge bar is cleared and the holding stage begins, which freezes all animation until state
     * 48 ends it.
     */
    private void updateIntroOpening() {
        if (introOpening) {
            if (introStep < ScreenConstants.screenSizes.length) {
                introStep += 1;
            }
            if (introStep >= ScreenConstants.screenSizes.length - 1) {
                if (introOpening) {
                    resetChargeBar(posX, posY);
                }
                introOpening = false;
                introHolding = true;
            }
        }
    }

    public static void drawChargeBar(Graphics graphics) {
        // drawCount cycles through 0 to 11: the old value is tested and the incremented one kept,
        // except that 11 wraps to 0.
        drawCount = (drawCount++ > 10 ? 0 : drawCount);
        graphics.setClip(0, 0, 240, 320);
        // A full bar (40) cycles three colours. A bar that is still changing alternates two, and a
        // steady bar uses one.
        if (chargeBar >= 40) {
            if (drawCount % 3 == 0) {
                graphics.setColor(16174871);
                graphics.fillRect(38, 12, chargeBar, 5);
            } else if (drawCount % 3 == 1) {
                graphics.setColor(16532749);
                graphics.fillRect(38, 12, chargeBar, 5);
            } else {
                graphics.setColor(16518413);
                graphics.fillRect(38, 12, chargeBar, 5);
            }
        } else if (chargeBarPrev == chargeBar) {
            graphics.setColor(16174871);
            graphics.fillRect(38, 12, chargeBar, 5);
        } else if (drawCount % 2 == 0) {
            graphics.setColor(16532749);
            graphics.fillRect(38, 12, chargeBar, 5);
        } else if (drawCount % 2 == 1) {
            graphics.setColor(16518413);
            graphics.fillRect(38, 12, chargeBar, 5);
        }
        chargeBarPrev = chargeBar;
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Adds 1 per call up to 40 and returns 3 only when the bar is full, else 0, so a charge from
     * empty takes 40 ticks of holding.
     */
    private static int fillChargeBar() {
        int result = 0;
        if (chargeBar < 40) {
            chargeBar += 1;
        }
        if (((chargeBar < 10) || (chargeBar > 14)) && ((chargeBar < 30) || (chargeBar > 30)) && (chargeBar >= 40)) {
            result = 3;
        }
        return result;
    }

    private void resetChargeBar(int x, int y) {
        getBounds(0, boxA);
        chargeBar = 0;
    }

    /**
     * Counts ticks in which the player moved while facing each way, capped at 4; reaching 4 on the
     * current side zeroes the other. Passing false, as enemy contact does, zeroes both.
     */
    private static void updateStreak(boolean track) {
        if (track) {
            if ((playerLastX != player.posX) && (player.state != 23)) {
                if (player.flipX) {
                    facingLeftStreak += 1;
                } else {
                    facingRightStreak += 1;
                }
            }
            if ((player.flipX) && (facingLeftStreak >= 4)) {
                facingLeftStreak = 4;
                facingRightStreak = 0;
                return;
            }
            if ((!player.flipX) && (facingRightStreak >= 4)) {
                facingRightStreak = 4;
                facingLeftStreak = 0;
                return;
            }
        } else {
            facingLeftStreak = 0;
            facingRightStreak = 0;
        }
    }

    /**
     * Ends any combo: the next attack starts from the first step.
     */
    private static void resetCombo() {
        holdTime = 0;
        lastAttackAnim = -1;
    }

    /**
     * Mode 0 uses a consumable and needs a nonzero count: kinds 0-1 heal, 2 notifies, and 3 raises
     * max health. Mode 1 records equipment in the grid cell selectedWeapon, selectedCharmSlot. The index encodes
     * kind * 3 + grade.
     */
    public static boolean applyItem(int[] counts, int mode, int index) {
        if (mode == 0) {
            if (counts[index] != 0) {
                switch (index) {
                    case 0:
                    case 1:
                        // Health items add healthGains[index], capped at maxHealth.
                        player.health += SpriteData.healthGains[index];
                        if (player.health >= maxHealth) {
                            player.health = maxHealth;
                        }
                        break;
                    case 2:
                        Game.menuSelection = 0;
                        Game.setScene(16);
                        break;
                    case 3:
                        // The permanent raise also goes into bonusHealth, so the stat load in
                        // updatePlayer adds it back.
                        bonusHealth += SpriteData.healthGains[index];
                        maxHealth += SpriteData.healthGains[index];
                        player.health = maxHealth;
                        break;
                    default:
                        break;
                }
                return true;
            }
        } else if ((mode == 1) && (counts[index] != 0)) {
            int unusedRow = 0;
            int unusedColumn = 0;
            // Index 7 records kind index 2 at grade index 1; the count is only checked here, not
            // reduced.
            recordGrid(index / 3, index % 3, selectedWeapon, selectedCharmSlot);
            return true;
        }
        return false;
    }

    /**
     * Uses one of the first item if any remain, else one of the second. The count drops only when
     * applyItem succeeds and never goes below 0. applyItem checks Game.itemCounts while counts is
     * decremented, and updatePlayer passes Game.itemCounts for both.
     */
    static int[] spendItem(int[] counts, int first, int second) {
        if (counts[first] > 0) {
            if (applyItem(Game.itemCounts, 0, first)) {
                counts[first] -= 1;
                if (counts[first] <= 0) {
                    counts[first] = 0;
                }
            }
            return counts;
        }
        if (counts[second] > 0) {
            if (applyItem(Game.itemCounts, 0, second)) {
                counts[second] -= 1;
                if (counts[second] <= 0) {
                    counts[second] = 0;
                }
            }
            return counts;
        }
        return counts;
    }

    /**
     * Loads stats from params, starts entry 0 and clears active.
     */
    private void initEnemy() {
        syncStats();
        gotoFrame(0);
        active = false;
        initFlags |= 0x2;
    }

    /**
     * Walker enemies (types 21 and 22). It picks a facing from the player's distance or the patrol
     * limits, gives a falling start, runs the state logic, and changes frame entry only at the end
     * of an animation.
     */
    private void updateWalker() {
        int next = 99;
        checkTouchingPlayer();
        // When a loop ends and the walker is free, it faces the player if within params[7] px
        // across. Otherwise it patrols between spawnX - params[8] and spawnX + params[9]: with
        // spawnX at 100 px and params[8] of 40 it turns right once left of 60 px or blocked on the
        // left.
        if ((flagIndex >= 0) && (frameEnd) && (!lockFlag) && (!hasHitPlayer) && (!touchingPlayer)) {
            if (Math.abs(player.posX - posX) < params[7] << 8) {
                if ((state != 4) && (state != 10)) {
                    faceTarget(true);
                }
            } else if ((posX <= spawnX + (params[9] << 8)) && (posX <= spawnX + (params[9] << 8)) && ((collisionFlags & 0x4) == 0)) {
                if (((posX < spawnX - (params[8] << 8)) || (posX < spawnX - (params[8] << 8)) || ((collisionFlags & 0x8) != 0)) && (flipX) && (state != 4) && (state != 1)) {
                    flipX = false;
                    velX = -velX;
                    stateFlags = clearBits(1, stateFlags);
                }
            } else if ((!flipX) && (state != 4) && (state != 1)) {
                velX = -velX;
                flipX = true;
                stateFlags = clearBits(1, stateFlags);
            }
        }
        // Standing still vertically with no wall contact gives a downward start of 10 px per tick
        // and 5 px of gravity, so the walker settles onto the ground.
        if ((velY == 0) && ((collisionFlags & 0xC) == 0)) {
            velY = (10 * 256);
            accelY = (5 * 256);
        }
        switch (state) {
            case 0:
                // State 0 after a hit reacts (entry 1, or 21 when enraged) for type 21 and goes to
                // entry 7 for type 22; without a hit it patrols (entry 2 or 22, or entry 12 for
                // type 22).
                if (hasHitPlayer) {
                    if (type == 21) {
                        if ((stateFlags & 0x100) != 0) {
                            next = 21;
                            break;
                        }
                        next = 1;
                        break;
                    }
                    if (type == 22) {
                        next = 7;
                    }
                    break;
                }
                if (type == 21) {
                    if ((stateFlags & 0x100) != 0) {
                        next = 22;
                        break;
                    }
                    next = 2;
                    break;
                }
                if (type == 22) {
                    next = 12;
                }
                break;
            case 1: {
                faceTarget(true);
                hasHitPlayer = false;
                if (frameEnd) {
                    loopCount += 1;
                }
                if ((collisionFlags & 0xC) != 0) {
                    next = turnAround();
                    break;
                }
                // After two loops of the reaction the walker attacks: entry 11 for type 22, entry
                // 14 or 31 when enraged for type 21.
                if (loopCount >= 2) {
                    loopCount = 0;
                    if (type == 22) {
                        next = 11;
                        break;
                    }
                    if (type == 21) {
                        next = 14;
                        if ((stateFlags & 0x100) != 0) {
                            next = 31;
                        }
                    }
                }
                break;
            }
            case 2:
                // Within params[1] px across and 100 px up or down, and not touching, the walker
                // faces the player and picks an attack.
                if (((nearby(params[1], 100)) || (nearby(params[1], 100))) && (!touchingPlayer)) {
                    faceTarget(true);
                    if (type == 21) {
                        next = chooseAction();
                    } else if (type == 22) {
                        next = idleAction();
                    }
                }
                if ((collisionFlags & 0xC) != 0) {
                    next = turnAround();
                    if (((stateFlags & 0x100) != 0) && (type == 21)) {
                        next = 20;
                    }
                }
                break;
            case 6:
                // State 6 is death: at its end dropItems pays out and frees the walker.
                if (dropItems()) {
                    return;
                }
                break;
            case 7:
                // A type 21 walker in state 7 enrages after more than 5 animation loops, setting
                // stateFlags bit 0x100 and entry 27, which switches its later choices to the
                // enraged entries.
                if (((stateFlags & 0x100) == 0) && (type == 21)) {
                    if (frameEnd) {
                        enrageCount += 1;
                    }
                    if (enrageCount > 5) {
                        stateFlags |= 0x100;
                        enrageCount = 0;
                        gotoFrame(27);
                    }
                }
                break;
            case 8: {
                faceTarget(true);
                break;
            }
            case 10:
                if (stateAge == 1) {
                    Game.startShake(true, false, 2);
                }
                break;
            case 15:
                checkAttackLaunch();
                break;
            default:
                break;
        }
        // Unlike the boss and attackers, walkers also wait for frameEnd before any change, and
        // stateFlags bit 0x2 blocks changes.
        if ((((next & 0xFF) != 99) || ((frameEnd) && ((behavior & 0x2) != 0))) && ((stateFlags & 0x2) == 0) && (frameEnd)) {
            gotoFrame(next);
        }
        moveActor();
        if ((state == 10) && (stateAge == 0)) {
            Game.startShake(true, false, 2);
        }
    }

    /**
     * Boss logic (type 25). A dormant boss does nothing. The main body tracks noticing and phases,
     * faces the player or walls, runs state logic and reapplies motion after a stun. State 11 is
     * the separate logic of its shots, which are type 25 actors too.
     */
    private void updateBoss() {
        if ((flagIndex > 0) && (params[12] == 0)) {
            return;
        }
        if (state != 11) {
            // Noticing needs the player within 61440 across (240 px) and 2560 up or down (10 px).
            if ((!bossNoticedPlayer) && (Math.abs(player.posX - posX) <= 61440) && (Math.abs(player.posY - posY) <= 2560)) {
                bossNoticedPlayer = true;
            }
            byte previousPhase = bossPhase;
            // Phase 1 starts at 50 percent of params[0] and phase 2 at 30 percent: with 200
            // maximum, health 100 gives phase 1 and 60 gives phase 2.
            if (health > 0) {
                if (health * 100 / params[0] <= 30) {
                    bossPhase = 2;
                } else if (health * 100 / params[0] <= 50) {
                    bossPhase = 1;
                }
            }
            // A phase change restarts repeats and jumps to entry 12.
            if (previousPhase != bossPhase) {
                repeatCount = 0;
                gotoFrame(12);
            }
        }
        int next = 99;
        checkTouchingPlayer();
        if ((flagIndex >= 0) && (frameEnd) && (!lockFlag) && (!hasHitPlayer) && (!touchingPlayer)) {
            if (Math.abs(player.posX - posX) < params[7] << 8) {
                faceTarget(true);
            } else if ((collisionFlags & 0x4) != 0) {
                if (!flipX) {
                    velX = -velX;
                    flipX = true;
                }
            } else if (((collisionFlags & 0x8) != 0) && (flipX)) {
                velX = -velX;
                flipX = false;
            }
        }
        switch (state) {
            // State 0 sets the shot kind from params[13] and, at the end of its animation, walks
            // (entry 1) in phase 0 or goes to entry 15 in later phases.
            case 0:
                if (params[13] == 0) {
                    projectileKind = 6;
                } else {
                    projectileKind = 9;
                }
                if (frameEnd) {
                    switch (bossPhase) {
                        case 0:
                            next = 1;
                            break;
                        case 1:
                            next = 15;
                            break;
                        case 2:
                            next = 15;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                // Close to the player, the follow-up entry decides the attack: 2 from group 1, 8
                // from group 2.
                if ((nearby(params[1], 100)) && (!touchingPlayer)) {
                    faceTarget(true);
                    if (frameGroup == 1) {
                        next = 2;
                    } else if (frameGroup == 2) {
                        next = 8;
                    }
                }
                if ((collisionFlags & 0xC) != 0) {
                    next = turnAround();
                }
                break;
            case 2:
                // On tick 4 of animation 6 two shots fire, one each way, 40 px out from the boss.
                // Each is a type 25 actor on entry 9 carrying the boss's attackPower and shot
                // kind, and spawnCounter restarts for the chain their state 11 builds.
                if ((animId == 6) && (stateAge == 4)) {
                    Actor shot;
                    (shot = spawnAt(25, 10, flipX, 40 * 256, 0)).gotoFrame(9);
                    shot.zOrder = 12;
                    shot.attackPower = attackPower;
                    if (params[13] == 0) {
                        shot.projectileKind = 6;
                    } else {
                        shot.projectileKind = 9;
                    }
                    Actor mirrorShot;
                    (mirrorShot = spawnAt(25, 10, !flipX, 40 * 256, 0)).gotoFrame(9);
                    mirrorShot.zOrder = 12;
                    mirrorShot.attackPower = attackPower;
                    if (params[13] == 0) {
                        mirrorShot.projectileKind = 6;
                    } else {
                        mirrorShot.projectileKind = 9;
                    }
                    spawnCounter = 0;
                }
                if (stateAge == 1) {
                    flashOn = true;
                    flashColor = 16711680;
                }
                // The screen shakes every 6 ticks of this state.
                if (stateAge % 6 == 0) {
                    Game.startShake(true, false, 3);
                }
                if (frameEnd) {
                    switch (bossPhase) {
                        case 1:
                        case 2:
                            next = 13;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (frameEnd) {
                    next = 15;
                }
                break;
            case 4:
                // State 4 is death: at its end it pays out, clears the notice and records which
                // boss fell, then is used up for good.
                if (frameEnd) {
                    dropBossItems();
                    bossFlagB = false;
                    bossNoticedPlayer = false;
                    if (params[13] == 0) {
                        bossDefeated[0] = true;
                    }
                    if (params[13] == 1) {
                        bossDefeated[1] = true;
                    }
                    bossPhase = 0;
                    repeatCount = 0;
                    Game.slotFlags[flagIndex] |= 0x400;
                    Game.deactivateActor(handle);
                    reset();
                    return;
                }
                break;
            case 5:
                // In phase 1, two loops of animation 5 lead to entry 20.
                if ((animId == 5) && (frameEnd) && (bossPhase == 1)) {
                    repeatCount += 1;
                    if (repeatCount == 2) {
                        repeatCount = 0;
                        next = 20;
                    }
                }
                break;
            case 7:
                // State 7 crosses the room. faceTarget(false) returns true when a turn was needed,
                // which ends the run (entry 16); in phase 2 the second run leads to entry 24 and
                // the third back to entry 12. The facing is then flipped back, so the turn itself
                // is undone. Walls bounce the run.
                walkCount += 1;
                if (walkCount >= 3) {
                    walkCount = 3;
                }
                if (faceTarget(false)) {
                    next = 16;
                    if (bossPhase == 2) {
                        repeatCount += 1;
                        if (repeatCount == 2) {
                            next = 24;
                        } else if (repeatCount == 3) {
                            repeatCount = 0;
                            next = 12;
                        }
                    }
                    flipX = !flipX;
                    break;
                }
                if ((collisionFlags & 0x8) != 0) {
                    velX = -velX;
                    flipX = false;
                    walkCount = 0;
                    break;
                }
                if ((collisionFlags & 0x4) != 0) {
                    velX = -velX;
                    flipX = true;
                    walkCount = 0;
                }
                break;
            case 10:
                if ((animId == 3) && (frameEnd)) {
                    faceTarget(true);
                }
                if (frameGroup == 6) {
                    faceTarget(true);
                }
                break;
            case 11:
                // State 11 is a shot's own logic. On tick 5 of animation 10 each shot adds another
                // ahead of it until the shared spawnCounter reaches 6, and it frees itself at the
                // end of its animation.
                if ((animId == 10) && (spawnCounter != 6) && (stateAge == 5)) {
                    Actor shot;
                    (shot = spawnAt(25, 10, flipX, 40 * 256, 0)).gotoFrame(9);
                    shot.zOrder = 12;
                    shot.attackPower = attackPower;
                    shot.projectileKind = projectileKind;
                    spawnCounter += 1;
                }
                if (frameEnd) {
                    Game.deactivateActor(handle);
                    reset();
                    return;
                }
                break;
            default:
                break;
        }
        // When bossStreak reaches 6 the boss faces the player and takes entry 8 if Game.random(0,
        // 9) rolls below 4, else entry 14.
        if ((state != 11) && (bossStreak == 6)) {
            faceTarget(true);
            if (Game.random(0, 9) < 4) {
                next = 8;
            } else {
                next = 14;
            }
            bossStreak = 0;
        }
        if ((((next & 0xFF) != 99) || ((frameEnd) && ((behavior & 0x2) != 0))) && ((stateFlags & 0x2) == 0)) {
            gotoFrame(next);
        }
        moveActor();
        // After the player's stunning attack ends, the current animation's motion is applied
        // again.
        if ((state != 11) && (bossStunState == 10)) {
            applyVelocity();
            bossStunState = 0;
        }
    }

    /**
     * Updates touchingPlayer and stateFlags bit 0x80 from the player's body box against this
     * actor's body.
     */
    private boolean checkTouchingPlayer() {
        player.getBounds(0, boxA);
        if (overlapsBox(boxA)) {
            stateFlags |= 0x80;
            touchingPlayer = true;
        } else {
            stateFlags = clearBits(128, stateFlags);
            touchingPlayer = false;
        }
        return touchingPlayer;
    }

    private static int idleAction() {
        return 8;
    }

    /**
     * Reverses facing and speed and returns entry 0 for the caller to switch to.
     */
    private int turnAround() {
        if (flipX) {
            flipX = false;
        } else {
            flipX = true;
        }
        velX = -velX;
        return 0;
    }

    /**
     * Enraged walkers (0x100) use attack entry 23, others entry 3.
     */
    private int chooseAction() {
        int next;
        if ((stateFlags & 0x100) != 0) {
            next = 23;
        } else {
            next = 3;
        }
        return next;
    }

    /**
     * Copies stats from the level params: [0] health, [2] attack, [3] defense, [4] to [6] coin,
     * energy and health orbs, and [11] reward for types 21-25. The player keeps its own combat
     * stats.
     */
    private void syncStats() {
        getBounds(0, boxA);
        heightPx = (boxA[3] - boxA[1] + 20);
        if (this != player) {
            health = params[0];
            attackPower = params[2];
            defensePower = params[3];
        }
        if ((type != 0) && (type != 1) && (type != 2)) {
            coinAmount = params[4];
            energyAmount = params[5];
            healthAmount = params[6];
        }
        if ((type >= 21) && (type <= 25)) {
            reward = params[11];
        }
    }

    private void resetLoopCount() {
        loopCount = 0;
    }

    /**
     * Draws the combo counter at the right edge: a plate, then the count with the digit images,
     * using the larger set from 10 hits on.
     */
    public static void drawRing(Graphics graphics, int x, int anchor) {
        graphics.setClip(0, 0, 240, 320);
        int unusedOffset = 0;
        int width;
        if (comboCount < 10) {
            width = Game.coinImages[4].getWidth();
        } else {
            width = Game.coinImages[5].getWidth();
        }
        int left = 240 - ringX;
        if (ringFlip) {
            if (comboCount < 10) {
                graphics.drawImage(Game.coinImages[4], left + ringX - 2, 45 - ringY / 2, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawImage(Game.coinImages[5], left + ringX - 2, 45 - ringY / 2, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            // Without the alternate frame the plate shakes after each hit. ringShake 4 counts
            // down, giving offsets -2, then 1 (ringOffset has dropped to 1), then -1, then 0.
            ringShake -= 1;
            int unusedShift = 0;
            int shake;
            if (ringShake > 0) {
                if ((ringShake == 2) && (ringOffset > 0)) {
                    ringOffset -= 1;
                }
                if ((ringShake != 3) && (ringShake != 1)) {
                    shake = ringOffset;
                } else {
                    shake = -ringOffset;
                }
            } else {
                shake = 0;
            }
            if (comboCount < 10) {
                graphics.drawImage(Game.coinImages[4], left + ringX - shake, 45 - ringY / 2 + shake, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawImage(Game.coinImages[5], left + ringX - shake, 45 - ringY / 2 + shake, Graphics.TOP | Graphics.RIGHT);
            }
        }
        graphics.setClip(left, 45, 240, 320);
        // The count is drawn only while the combo window is open, and the alternate digits show
        // once after each hit that added to the combo.
        if (ringTimer > 0) {
            if (ringFlip) {
                if (comboCount < 10) {
                    Game.drawNumber(Game.coinImages[0], comboCount, 2, left + ringX - width, 47, anchor);
                } else {
                    Game.drawNumber(Game.coinImages[2], comboCount, 2, left + ringX - width, 47, anchor);
                }
                ringFlip = false;
                return;
            }
            if (comboCount < 10) {
                Game.drawNumber(Game.coinImages[1], comboCount, 2, left + ringX - width, 45, anchor);
                return;
            }
            Game.drawNumber(Game.coinImages[3], comboCount, 2, left + ringX - width, 47, anchor);
        }
    }

    /**
     * Damage dealt is power with plus or minus 20 percent spread, doubled on a critical hit. The
     * crit chance is 10 plus item bonus slot 0 percent, capped at 45. defensePower is subtracted
     * with a minimum of 1. For example, power 50 and defensePower 10 give 30 to 50 damage, or 90 to 110
     * on a crit.
     */
    private int takePlayerHit(int power, int mode) {
        // A dormant boss takes no damage and makes no sound.
        if ((type >= 25) && (type <= 25) && (params[12] == 0)) {
            return 0;
        }
        SoundManager.playEffect(3);
        updateBossStun(type);
        if (player.state == 47) {
            Game.startShake(true, false, 3);
        }
        hasHitPlayer = false;
        // Non-boss targets turn to face the player.
        if (type != 25) {
            if (posX < player.posX) {
                flipX = false;
            } else {
                flipX = true;
            }
        }
        // Walkers spawned at runtime take no damage.
        if ((flagIndex < 0) && ((type == 21) || (type == 22))) {
            return 0;
        }
        // Power 50 gives a spread of 10, so 40 to 60 before the crit roll.
        int spread = power * 20 / 100;
        int dealtPower = power + Game.random(-spread, spread);
        // itemBonus[0] of 20 gives a 30 percent crit chance; 35 or more is held at 45.
        int critChance = itemBonus[0] + 10;
        if (Game.random(0, 100) < (critChance > 45 ? 45 : critChance)) {
            dealtPower *= 2;
            if (!Game.shaking) {
                flashOn = true;
                flashColor = 16711680;
                Game.startShake(true, false, 3);
            }
        }
        // In player state 47 with animation 26, itemBonus[3] adds that percentage: 60 with a bonus
        // of 10 becomes 66.
        if ((player.state == 47) && (itemBonus[3] != 0) && (player.animId == 26)) {
            dealtPower += dealtPower * itemBonus[3] / 100;
        }
        if (itemBonus[4] != 0) {
            // The chance is itemBonus[4] percent and the heal comes from drain at that same index,
            // so a value of 5 heals 10 on a roll of 5 or less.
            int[] drain = {0, 2, 5, 0, 0, 10};
            if (Game.random(0, 100) <= itemBonus[4]) {
                player.health += drain[itemBonus[4]];
            }
            if (player.health > maxHealth) {
                player.health = maxHealth;
            }
        }
        int dealt;
        if ((dealt = dealtPower - defensePower) <= 0) {
            dealt = 1;
        }
        health -= dealt;
        // The damage number appears above the target by one and a half times the body height in
        // boxB.
        screenX = ((posX >> 8) - Game.cameraX);
        screenY = ((posY >> 8) - Game.cameraY - (boxB[3] - boxB[1]) * 3 / 2);
        int unusedFacing = 0;
        damage = dealt;
        // The spark goes toward the middle of the target from the side the player attacks from.
        if (player.flipX) {
            hitSparkX = (boxA[0] << 8);
            if (hitSparkX < boxB[0] + (boxB[2] - boxB[0]) / 2 << 8) {
                hitSparkX = (boxB[0] + (boxB[2] - boxB[0]) / 2 << 8);
            }
            hitSparkY = (boxB[1] + (boxB[3] - boxB[1]) / 5 << 8);
        } else {
            hitSparkX = (boxB[0] + (boxA[2] - boxA[0]) << 8);
            if (hitSparkX > boxB[2] - (boxB[2] - boxB[0]) / 2 << 8) {
                hitSparkX = (boxB[2] - (boxB[2] - boxB[0]) / 2 << 8);
            }
            hitSparkY = (boxB[1] + (boxB[3] - boxB[1]) / 5 << 8);
        }
        // Hits from outside state 47 give a one-tick hit-stop for the boss (except in its state 3)
        // and for enemies in states 8 and 12.
        if (player.state != 47) {
            if (type == 25) {
                if (state != 3) {
                    setLock(1);
                }
            } else if ((state == 8) || (state == 12)) {
                setLock(1);
            }
        }
        if (health > 1) {
            Game.random(0, 10);
            // Hits within the combo window add to the combo, and the tenth shakes the screen.
            if (ringTimer > 0) {
                comboCount += 1;
                if (comboCount == 10) {
                    Game.startShake(true, false, 2);
                }
                ringFlip = true;
            }
            ringTimer = 30;
            ringOffset = 2;
            ringShake = 4;
            hitAge = 0;
            if (health <= 0) {
                health = 1;
            }
            // Reactions happen unless bit 0x2 blocks them or the target is in state 8, and always
            // during the player's state 47.
            if (((stateFlags & 0x2) == 0) && (state != 8) || (player.state == 47)) {
                switch (type) {
                    case 21:
                        if ((state != 9) && (state != 10)) {
                            if (state == 15) {
                                // A target already in state 15 is knocked down at 40 px per tick
                                // with no gravity, and pendingLanding brings it back to its
                                // follow-up entry when it touches ground or ceiling.
                                loadEntry(34);
                                velY = (40 * 256);
                                accelY = 0;
                                pendingLanding = true;
                                break;
                            }
                            if (((stateFlags & 0x100) != 0) && (state != 9) && (state != 10)) {
                                loadEntry(26);
                                break;
                            }
                            if (((stateFlags & 0x100) == 0) && (state != 9) && (state != 10)) {
                                loadEntry(15);
                            }
                        }
                        break;
                    case 22:
                        if ((state != 9) && (state != 10)) {
                            if (state == 15) {
                                loadEntry(33);
                                velY = (40 * 256);
                                accelY = 0;
                                pendingLanding = true;
                                break;
                            }
                            loadEntry(13);
                        }
                        break;
                    case 23:
                    case 24:
                        if ((state != 9) && (state != 10)) {
                            if (state == 15) {
                                loadEntry(25);
                                velY = (40 * 256);
                                accelY = 0;
                                pendingLanding = true;
                                break;
                            }
                            loadEntry(6);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((health <= 1) && ((type != 25) || (state != 4))) {
            chargeBar += 1;
            if (chargeBar >= 40) {
                chargeBar = 40;
                chargeLevel = 3;
            }
            if ((state != 9) || (state != 5)) {
                switch (type) {
                    case 21:
                        loadEntry(39);
                        break;
                    case 22:
                        loadEntry(37);
                        break;
                    case 23:
                    case 24:
                        loadEntry(10);
                        break;
                    case 25:
                        loadEntry(30);
                        break;
                    default:
                        break;
                }
            }
        }
        // Numbers and sparks appear only for direct hits (mode 0) from the player's attack states.
        if (((player.state == 23) || (player.state == 29) || (player.state == 47) || (player.state == 35) || (player.state == 31) || (player.state == 32) || (player.state == 49)) && (mode == 0)) {
            if ((type != 21) && (type != 22)) {
                Sprite.create(Game.backBuffer, dealt, 0, screenX, screenY - 8, 0, 1, false, false, false, true);
            } else {
                Sprite.create(Game.backBuffer, dealt, 0, screenX, screenY - 14, 0, 1, false, false, false, true);
            }
            boolean facing;
            if (!player.flipX) {
                facing = false;
            } else {
                facing = true;
            }
            // Attackers get spark animation 1 and other enemies animation 0, each facing a random
            // side.
            if ((type != 23) && (type != 24)) {
                if (type == 25) {
                    if (Game.random(1, 6) < 3) {
                        spawnActor(14, 0, hitSparkX, hitSparkY, facing);
                    } else {
                        spawnActor(14, 0, hitSparkX, hitSparkY, !facing);
                    }
                } else if ((type == 22) || (type == 21)) {
                    if (Game.random(1, 6) < 3) {
                        spawnActor(14, 0, hitSparkX, hitSparkY, facing);
                    } else {
                        spawnActor(14, 0, hitSparkX, hitSparkY, !facing);
                    }
                }
            } else if (Game.random(1, 6) < 3) {
                spawnActor(14, 1, hitSparkX, hitSparkY, facing);
            } else {
                spawnActor(14, 1, hitSparkX, hitSparkY, !facing);
            }
        }
        return dealt;
    }

    /**
     * A boss hit by the player's state 47 is stunned once: its horizontal motion stops until
     * bossStunState returns to 0.
     */
    private void updateBossStun(int targetType) {
        switch (targetType) {
            case 25:
                if ((player.state == 47) && (bossStunState != 5)) {
                    bossStunState = 5;
                    velX = 0;
                    accelX = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hit-stop: draw does not advance the animation of this actor or the player while their
     * lockTimer is above 0.
     */
    private void setLock(int ticks) {
        lockTimer = ticks;
        player.lockTimer = ticks;
    }

    /**
     * Two drop modes. With a positive roll, random drops come from the divisor tables: value 0 for
     * enemies, and 1 or 2 for bosses with 5 to 10 rolls. With roll 0, value is an encoded award,
     * last digit the count and leading digits the tier.
     */
    private void spawnPickup(int value, int roll) {
        int amount = value;
        int count = 0;
        int choice = -1;
        int kind = 0;
        if (roll > 0) {
            int bonusTier = 0;
            int pick = Game.random(1, roll);
            if (value == 0) {
                // For enemies the first divisor that divides the pick decides: divisors 0-2 give a
                // charm whose grade is 2 - n, 3 an item, 4 nothing (checking goes on), 5-6 coins.
                // A pick of 26 stops at 13 (n 3) and gives an item.
                for (int n = 0; n < enemyDropDivisors.length; n++) {
                    if (pick % enemyDropDivisors[n] == 0) {
                        if (n <= 2) {
                            kind = 13;
                            choice = charmAnims[Game.random(0, charmAnims.length - 1)];
                            bonusTier = 2 - n;
                        } else if (n <= 4) {
                            if (n == 4) {
                                continue;
                            }
                            kind = 13;
                            choice = itemAnims[(n - 3 + (Game.random(0, 10) % 2 == 0 ? 0 : 2))];
                        } else if (n <= 6) {
                            kind = 13;
                            choice = coinAnims[(n - 5)];
                        }
                        // The four-argument spawnAward is used, so bonusTier ends up in the
                        // pickup's variant.
                        spawnAward(1, kind, choice, bonusTier);
                        return;
                    }
                }
            } else if ((value == 1) || (value == 2)) {
                int rolls = Game.random(5, 10);
                // Each boss roll checks every divisor without stopping, so one pick can give
                // several drops: 15 skips 5 (n 4) and then gives coins for 3 and for 1. Since the
                // last divisor is 1, each roll gives at least one coin drop.
                for (int r = 0; r < rolls; r++) {
                    int nextPick = Game.random(1, roll);
                    for (int n = 0; n < bossDropDivisors.length; n++) {
                        if (nextPick % bossDropDivisors[n] == 0) {
                            if (n <= 2) {
                                // Value 2 leaves out the rarest charm.
                                if ((value == 2) && (n == 0)) {
                                    continue;
                                }
                                kind = 13;
                                choice = charmAnims[Game.random(0, charmAnims.length - 1)];
                                bonusTier = 2 - n;
                            } else if (n <= 4) {
                                if (n == 4) {
                                    continue;
                                }
                                kind = 13;
                                choice = itemAnims[(n - 3 + (Game.random(0, 10) % 2 == 0 ? 0 : 2))];
                            } else if (n <= 6) {
                                kind = 13;
                                choice = coinAnims[(n - 5)];
                            }
                            spawnAward(1, kind, choice, bonusTier);
                        }
                    }
                }
                return;
            }
            return;
        }
        if (amount > 0) {
            // The encoded award 23 gives 3 of coin tier 2, 205 gives 5 items of tier 2, and a last
            // digit of 0 gives nothing.
            if ((amount < 100) && (amount > 0)) {
                count = amount % 10;
                choice = amount / 10;
                kind = 1;
            } else if ((amount > 99) && (amount < 1000)) {
                count = amount % 10;
                choice = amount / 100;
                kind = 2;
            } else if ((amount > 999) && (amount < 100000)) {
                count = amount % 10;
                choice = amount / 1000;
                kind = 3;
            }
            spawnAward(count, kind, choice);
        }
    }

    /**
     * Hurts the player. It returns 0 while invincible or within 15 ticks of the last hurt,
     * otherwise applies a random spread and the player's defense and plays the hurt reaction, or
     * switches scene when health runs out.
     */
    private int takeHit(int power, Actor attacker) {
        if (Game.invincibleTimer > 0) {
            return 0;
        }
        if (hurtCooldown < 15) {
            return 0;
        }
        // Getting hit in state 25 loses any charge.
        if (player.state == 25) {
            charged = false;
            chargeLevel = 0;
        }
        SoundManager.playEffect(4);
        // Under the horizontal scroll lock only 2 ticks of protection follow a hit, since
        // hurtCooldown starts at 13.
        if (!scrollLockX) {
            hurtCooldown = 0;
        } else {
            hurtCooldown = 13;
        }
        attacker.hasHitPlayer = true;
        if ((!Game.scriptRunning) && (!Game.eventRunning)) {
            // Power 0 only knocks the player back: entry 42 for the boss's frame 47 in animation
            // 5, otherwise entry 24 unless in states 11 or 51.
            if (power == 0) {
                if ((attacker.type == 25) && (attacker.animId == 5) && (attacker.frameNum == 47)) {
                    gotoFrame(42);
                } else if ((state != 11) && (state != 51)) {
                    gotoFrame(24);
                }
                if (attacker.type != 19) {
                    Game.flashing = true;
                }
                doneFlags = 0;
                return 0;
            }
            int spread = 0;
            // Boss shots vary by 10 percent (kind 6) or 18 percent (kind 9).
            if ((attacker.type == 25) && (attacker.projectileKind >= 5) && (attacker.projectileKind <= 10)) {
                if ((attacker.type == 25) || (attacker.projectileKind == 6) || (attacker.projectileKind == 9)) {
                    if (attacker.projectileKind == 6) {
                        spread = power * 10 / 100;
                    } else if (attacker.projectileKind == 9) {
                        spread = power * 18 / 100;
                    }
                    power += Game.random(-spread, spread);
                }
            } else {
                switch (attacker.type) {
                    case 21:
                    case 22:
                        // Walkers vary by 12 percent and attackers by 10, so power 40 from a
                        // walker lands between 36 and 44 before defense.
                        spread = power * 12 / 100;
                        break;
                    case 23:
                    case 24:
                        spread = power * 10 / 100;
                        break;
                    default:
                        break;
                }
                power += Game.random(-spread, spread);
            }
            if (attacker.type != 20) {
                // Defense (baseDefense plus item bonus slot 2) is subtracted, except from trap
                // attackers (type 20). Every hit does at least 1.
                power = power - baseDefense - itemBonus[2];
            }
            if (power <= 0) {
                power = 1;
            }
            health -= power;
            // In states 11 and 51 there is no hurt animation, only 10 more ticks of protection.
            if (health > 0) {
                if ((attacker.type == 25) && (attacker.animId == 5) && (attacker.frameNum == 47)) {
                    gotoFrame(42);
                } else if ((state != 11) && (state != 51)) {
                    gotoFrame(24);
                } else {
                    hurtCooldown = 5;
                }
                if (attacker.type != 19) {
                    Game.flashing = true;
                }
                doneFlags = 0;
            } else if (Game.itemCounts[(Game.itemCounts.length - 1)] == 0) {
                Game.setScene(26);
            } else {
                Game.setScene(151);
                SoundManager.pauseMusic();
            }
            getBounds(0, boxA);
            Game.random(0, 10);
            // Getting hurt ends the combo.
            ringTimer = 0;
            comboCount = 0;
            // The popup position is wrapped into the 240 x 320 screen.
            screenX = (((posX >> 8) - Game.cameraX) % 240);
            screenY = (((posY >> 8) - Game.cameraY) % 320 - (boxB[3] - boxB[1]) * 3 / 2);
            Sprite.create(Game.backBuffer, power, 0, screenX, screenY - 8, 0, 1, false, false, false, true);
            return power;
        }
        return 0;
    }

    /**
     * Both distances are strict and given in pixels: nearby(60, 100) needs less than 60 px across
     * and 100 px up or down.
     */
    private boolean nearby(int rangeX, int rangeY) {
        if ((Math.abs(player.posX - posX) < rangeX << 8) && (Math.abs(player.posY - posY) < rangeY << 8)) {
            return true;
        }
        return false;
    }

    /**
     * With false, the comparison uses the facing before this call, so the return value reports a
     * turn. With true, it is true only when the actor ends up facing right. Nothing happens while
     * touching the player.
     */
    private boolean faceTarget(boolean previous) {
        if (!previous) {
            previous = flipX;
        }
        if (touchingPlayer) {
            return false;
        }
        // Speed is negated on a turn so it keeps pointing the way the actor faces.
        if (player.posX > posX) {
            if (flipX) {
                velX = -velX;
            }
            flipX = false;
        } else {
            if (!flipX) {
                velX = -velX;
            }
            flipX = true;
        }
        if (previous == flipX) {
            return false;
        }
        return true;
    }

    /**
     * isPlayerTouchingAtRest here means the player touches the pickup while it rests. Collecting applies its
     * effect, marks flagged pickups as taken for the stage, and frees the actor.
     */
    private void updatePickup() {
        if (isPlayerTouchingAtRest()) {
            if (type == 13) {
                switch (animId) {
                    case 0:
                    case 2:
                        // Animation 0 and 2 coins count separately. money is rebuilt from
                        // savedMoney and both counters, so it always matches the coins taken this
                        // stage.
                        if (animId == 0) {
                            Game.coinCount += 1;
                        } else if (animId == 2) {
                            Game.smallCoinCount += 1;
                        }
                        if (goldBarWidth == 0) {
                            goldBarWidth = 1;
                        }
                        goldBarOpening = true;
                        money = (savedMoney + Game.coinCount * SpriteData.coinValues[1] + Game.smallCoinCount * SpriteData.coinValues[0]);
                        break;
                    case 4:
                        // Each item shows its caption with the count before pickup, then adds one,
                        // capped at 99.
                        Game.showPickupCaption(1, Game.itemCounts[1]);
                        Game.itemCounts[1] = incCapped(Game.itemCounts[1]);
                        break;
                    case 5:
                        Game.showPickupCaption(0, Game.itemCounts[0]);
                        Game.itemCounts[0] = incCapped(Game.itemCounts[0]);
                        break;
                    case 9:
                        Game.showPickupCaption(20, Game.itemCounts[3]);
                        Game.itemCounts[3] = incCapped(Game.itemCounts[3]);
                        break;
                    case 10:
                        Game.showPickupCaption(22, Game.itemCounts[4]);
                        Game.itemCounts[4] = incCapped(Game.itemCounts[4]);
                        break;
                    case 13:
                        Game.showPickupCaption(19, Game.itemCounts[2]);
                        Game.itemCounts[2] = incCapped(Game.itemCounts[2]);
                        break;
                    case 14:
                        // Charm pickups add to one of three grade slots per kind in
                        // Game.charmCounts, chosen by variant.
                        Game.showPickupCaption(10 + variant, Game.charmCounts[(6 + variant)]);
                        Game.charmCounts[(6 + variant)] = incCapped(Game.charmCounts[(6 + variant)]);
                        break;
                    case 15:
                        Game.showPickupCaption(7 + variant, Game.charmCounts[(3 + variant)]);
                        Game.charmCounts[(3 + variant)] = incCapped(Game.charmCounts[(3 + variant)]);
                        break;
                    case 16:
                        Game.showPickupCaption(13 + variant, Game.charmCounts[(9 + variant)]);
                        Game.charmCounts[(9 + variant)] = incCapped(Game.charmCounts[(9 + variant)]);
                        break;
                    case 17:
                        Game.showPickupCaption(4 + variant, Game.charmCounts[(0 + variant)]);
                        Game.charmCounts[(0 + variant)] = incCapped(Game.charmCounts[(0 + variant)]);
                        break;
                    case 18:
                        Game.showPickupCaption(16 + variant, Game.charmCounts[(12 + variant)]);
                        Game.charmCounts[(12 + variant)] = incCapped(Game.charmCounts[(12 + variant)]);
                        break;
                    case 19: {
                        // The weapon pickup fills equipment slot 1 and is used up through its slot
                        // flag, not through pickupsTaken.
                        equipped[1] = 1;
                        Game.slotFlags[flagIndex] |= 0x400;
                        Game.deactivateActor(handle);
                        reset();
                        return;
                    }
                    default:
                        break;
                }
            }
            if ((type == 13) && (flagIndex > 0)) {
                pickupsTaken[Game.progress] |= 1 << params[0];
            }
            Game.deactivateActor(handle);
            reset();
            return;
        }
        if (type == 13) {
            // Coins spawn a sparkle (animation 1 or 3) 4 px aside and 14 px up on their third
            // frame, and sparkles free themselves at the end of their animation.
            if ((animId == 0) && (frameIndex == 2)) {
                spawnAt(13, 1, false, 1024, -3584);
            } else if ((animId == 2) && (frameIndex == 2)) {
                spawnAt(13, 3, false, 1024, -3584);
            } else if (((animId == 1) || (animId == 3)) && (frameEnd)) {
                Game.deactivateActor(handle);
                reset();
                return;
            }
        }
        // Dropped pickups bounce. Each bounce off ground or ceiling lowers the rebound by 2 px per
        // tick per bump: coins count one bump a bounce (10, 8, 6 ... px), other pickups three (10,
        // then 4). Once the speed would go negative they stop sliding.
        moveActor();
        if (10 - bumpCount * 2 < 0) {
            velX = 0;
            accelX = 0;
            return;
        }
        int oldVelY = velY;
        if ((collisionFlags & 0xC) != 0) {
            velX = -velX;
        }
        if ((collisionFlags & 0x20) != 0) {
            velY = (10 - bumpCount * 2 << 8);
        }
        if ((collisionFlags & 0x10) != 0) {
            velY = -(10 - bumpCount * 2 << 8);
        }
        if ((type == 13) && ((animId == 0) || (animId == 2))) {
            if (oldVelY != velY) {
                bumpCount += 1;
                return;
            }
        } else if (oldVelY != velY) {
            bumpCount += 3;
        }
    }

    /**
     * Adds one and caps at 99.
     */
    private static int incCapped(int value) {
        if (++value > 99) {
            value = 99;
        }
        return value;
    }

    /**
     * Direction nodes 2-5 register in cameraBounds only when the player is on the allowed side.
     * Otherwise they remove themselves at once.
     */
    private void initNode() {
        if (animId == 2) {
            gotoFrame(0);
            if ((player == null) || (posX > player.posX)) {
                Game.deactivateActor(handle);
                reset();
                return;
            }
            cameraBounds[state] = this;
        } else if (animId == 3) {
            gotoFrame(1);
            if ((player == null) || (posX < player.posX)) {
                Game.deactivateActor(handle);
                reset();
                return;
            }
            cameraBounds[state] = this;
        } else if (animId == 4) {
            gotoFrame(2);
            if ((player == null) || (posY > player.posY)) {
                Game.deactivateActor(handle);
                reset();
                return;
            }
            cameraBounds[state] = this;
        } else if (animId == 5) {
            gotoFrame(3);
            if ((player == null) || (posY < player.posY)) {
                Game.deactivateActor(handle);
                reset();
            } else {
                cameraBounds[state] = this;
            }
        } else if (animId == 0) {
            // Animation 0 becomes the stage exit and animation 8 the checkpoint; their states come
            // from nodeFrames.
            gotoFrame(4);
        } else if (animId == 8) {
            gotoFrame(5);
        }
    }

    /**
     * In states 0-3 a node warps the player when the player crosses its line within 128 pixels on
     * the other axis. The first node of each direction claims the matching slot.
     */
    private void updateNodeActor() {
        if (Game.needsClear) {
            return;
        }
        switch (state) {
            case 0:
                // Warp lines: state 0 fires when the player passes left of the node, 1 above, 2
                // right and 3 below.
                if ((player.posX < posX) && (Math.abs(player.posY - posY) < 128 * 256)) {
                    warpTo();
                    return;
                }
                if (cameraBounds[0] == null) {
                    cameraBounds[0] = this;
                    return;
                }
                break;
            case 1:
                if ((player.posY < posY) && (Math.abs(player.posX - posX) < 128 * 256)) {
                    warpTo();
                    return;
                }
                if (cameraBounds[1] == null) {
                    cameraBounds[1] = this;
                    return;
                }
                break;
            case 2:
                if ((player.posX > posX) && (Math.abs(player.posY - posY) < 128 * 256)) {
                    warpTo();
                    return;
                }
                if (cameraBounds[2] == null) {
                    cameraBounds[2] = this;
                    return;
                }
                break;
            case 3:
                if ((player.posY > posY) && (Math.abs(player.posX - posX) < 128 * 256)) {
                    warpTo();
                    return;
                }
                if (cameraBounds[3] == null) {
                    cameraBounds[3] = this;
                    return;
                }
                break;
            case 4: {
                // State 4 is the stage exit: touching its body box leaves the stage.
                getBounds(0, boxA);
                if (player.overlapsBox(boxA)) {
                    int handled = 0;
                    // From progress 0 the game moves to progress 1 with scene 198 and table
                    // resets, and progress 8 leads to scene 152; both pause the music.
                    if (Game.progress == 0) {
                        handled = 1;
                        Game.progress = 1;
                        Game.setScene(198);
                        Game.resetTables();
                    } else if (Game.progress == 8) {
                        handled = 1;
                        Game.setScene(152);
                    }
                    if (handled != 0) {
                        SoundManager.pauseMusic();
                        return;
                    }
                    // params[1] is the target stage. Reaching a new stage raises Game.unlockedStages, and the
                    // group and cursor are derived in blocks of 4 stages.
                    Game.progress = (params[1] + 1);
                    // params[1] of 5 gives progress 6 and stage 5. If unlockedStages is 5 or less,
                    // menuSelection becomes 1 and unlockedStages 6; pageIndex becomes 1 and
                    // pageLastRow (6 - 1) % 4 = 1.
                    int stage = Game.progress - 1;
                    if (Game.unlockedStages <= stage) {
                        Game.menuSelection = (stage % 4);
                        Game.unlockedStages = (stage + 1);
                    }
                    if (stage >= 4) {
                        Game.pageIndex = 1;
                    } else {
                        Game.pageIndex = 0;
                    }
                    if ((Game.unlockedStages > 4) && (stage < 4)) {
                        Game.pageLastRow = 3;
                    } else {
                        Game.pageLastRow = ((Game.unlockedStages - 1) % 4);
                    }
                    Game.setScene(16);
                }
                break;
            }
            case 5: {
                // State 5 is a checkpoint in its own box. It refills health and energy, records
                // linkedSlot and opens scene 10, then is used up. checkpointInside stops a second
                // trigger until the player leaves the box.
                getBounds(2, boxA);
                if (Game.checkpointInside) {
                    if (!player.overlapsBox(boxA)) {
                        Game.checkpointInside = false;
                        return;
                    }
                    break;
                }
                if ((!Game.checkpointActive) && (player.overlapsBox(boxA))) {
                    player.health = maxHealth;
                    player.energy = maxEnergy;
                    player.velX = 0;
                    player.velY = 0;
                    linkedSlot = flagIndex;
                    Game.setScene(10);
                    Game.resetInput();
                    Game.menuSubState = 9;
                    Game.checkpointActive = true;
                    Game.checkpointInside = true;
                    Game.slotFlags[flagIndex] |= 0x400;
                    Game.deactivateActor(handle);
                    reset();
                    return;
                }
                if ((Game.checkpointActive) && (!player.overlapsBox(boxA))) {
                    Game.checkpointActive = false;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps the trigger's animation to its state: 0 talk (state 1), 1 script (state 0), 2 sets
     * nextAction, 3 records a flag; the first two also set slot flag bit 0x10.
     */
    private void initTrigger() {
        if (animId == 0) {
            state = 1;
            Game.slotFlags[flagIndex] |= 0x10;
            return;
        }
        if (animId == 1) {
            state = 0;
            Game.slotFlags[flagIndex] |= 0x10;
            return;
        }
        if (animId == 2) {
            state = 2;
            return;
        }
        if (animId == 3) {
            state = 3;
        }
    }

    /**
     * Runs level triggers; most params are read from the record. Completion is a bit params[5] in
     * the 64-bit Game.triggersDone entry for the stage, and params[10] names a next stage to set
     * (-1 for none).
     */
    private void updateTrigger() {
        short scene = params[10];
        getBounds(2, boxA);
        switch (state) {
            case 0:
                // Mode 4 also needs another stage's trigger: params[2] of 305 means bit 5 of stage
                // 3.
                if (params[1] == 4) {
                    if ((Game.triggersDone[Game.progress] & 1L << params[5]) != 0L) {
                        return;
                    }
                    if ((!player.overlapsBox(boxA)) || ((Game.triggersDone[(params[2] / 100)] & 1L << params[2] % 100) == 0L)) {
                        return;
                    }
                    health = -1;
                } else if ((params[1] == 2) && ((Game.triggersDone[Game.progress] & 1L << params[5]) == 0L)) {
                    if (health != -2) {
                        int index;
                        if ((index = Game.findShell(params[7])) == -1) {
                            return;
                        }
                        Actor target;
                        if ((target = Game.actorPool[index]).health > 0) {
                            return;
                        }
                        health = -2;
                        Game.idleFrames = 0;
                        return;
                    }
                    Game.idleFrames += 1;
                    if (Game.idleFrames <= 20) {
                        return;
                    }
                    int i = Game.firstActive;
                    while (i >= 0) {
                        Actor actor = Game.actorPool[i];
                        i = Game.nextShell[i];
                        if ((actor.flagIndex < 0) && (actor != hostActor) && (actor != otherActor)) {
                            Game.deactivateActor(actor.handle);
                            actor.reset();
                        }
                    }
                    health = -1;
                }
                // Firing cancels any other script target, starts script params[4] with this
                // trigger as target, activates the actor params[0] when given, and records
                // completion.
                if (((health == -1) && (Game.dialogueLine == -1) && (!Game.scriptRunning)) || ((player.overlapsBox(boxA)) && ((Game.triggersDone[Game.progress] & 1L << params[5]) == 0L))) {
                    int unusedIndex = 0;
                    if ((Game.actorTarget != null) && (Game.actorTarget != this) && (Game.actorTarget.handle != -1)) {
                        Game.actorTarget.pathIndex = -1;
                        Game.deactivateActor(Game.actorTarget.handle);
                    }
                    Game.scriptIndex = params[4];
                    Game.scriptSlot = flagIndex;
                    Game.actorTarget = this;
                    Game.scriptFrame = -1;
                    Game.scriptRunning = true;
                    if (params[0] != -1) {
                        int index;
                        Actor actor;
                        if ((index = Game.findShell(params[0])) == -1) {
                            actor = Game.activateActor(params[0], true);
                        } else {
                            actor = Game.actorPool[index];
                        }
                        actor.health = -1;
                        Game.dialogueLine = -1;
                        Game.eventRunning = true;
                    }
                    if (params[5] >= 0) {
                        Game.triggersDone[Game.progress] |= 1L << params[5];
                    }
                    health = 0;
                    if (scene != -1) {
                        Game.nextStage = scene;
                        return;
                    }
                }
                break;
            case 1:
                // State 1 is a talk trigger: when the player is inside (optionally pressing the
                // attack key while in animation 0, if params[15] is 1) and no dialogue is running,
                // lines params[2] to params[3] start. A weapon (params[13]) or item (params[14])
                // may be granted at the same time.
                if ((!Game.scriptRunning) && ((player.overlapsBox(boxA)) || (health == -1)) && ((Game.triggersDone[Game.progress] & 1L << params[5]) == 0L) && (Game.screenState == 15)
                        && (((params[15] == 1) && (Game.isKeyJustPressed(1048576)) && (player.animId == 0)) || (params[15] == 0))) {
                    Game.resetInput();
                    if ((Game.dialogueLine == -1) && (Game.lastDialogueLine == -1)) {
                        if (params[16] == 1) {
                            Game.shopAfterDialogue = true;
                        }
                        Game.dialogueLine = params[2];
                        Game.lastDialogueLine = params[3];
                        if (params[13] != 0) {
                            pickedWeapon = params[13];
                            equipped[1] = (byte) pickedWeapon;
                        }
                        if (params[14] != 0) {
                            int unusedSlot = 0;
                            int unusedCount = 0;
                            pickedItem = params[14];
                            slotItems[pickedItem - 1] = (byte) pickedItem;
                        }
                        if (scene != -1) {
                            Game.nextStage = scene;
                        }
                        if (params[1] == 1) {
                            Game.fadeFrame = 0;
                            Game.idleFrames = 4;
                            Game.fadeLength = 1;
                        }
                        if ((Game.actorTarget != null) && (Game.actorTarget != this) && (Game.actorTarget.handle != -1)) {
                            Game.actorTarget.pathIndex = -1;
                            if (Game.actorTarget.handle == -1) {
                                Game.actorTarget = null;
                            }
                        }
                        Game.eventRunning = true;
                        int index;
                        if ((index = Game.findShell(params[11])) >= 0) {
                            Game.actorTarget = Game.actorPool[index];
                        }
                        if (params[0] != -1) {
                            int actorIndex;
                            Actor actor;
                            if ((actorIndex = Game.findShell(params[0])) == -1) {
                                actor = Game.activateActor(params[0], true);
                            } else {
                                actor = Game.actorPool[actorIndex];
                            }
                            actor.health = -1;
                        }
                        // Only triggers without the key requirement are marked done, so
                        // key-started talks can be repeated.
                        if ((params[5] > 0) && (params[15] == 0)) {
                            Game.triggersDone[Game.progress] |= 1L << params[5];
                            return;
                        }
                    }
                }
                break;
            case 2:
                // State 2 sets nextAction on every tick while the trigger is active.
                nextAction = params[6];
                return;
            case 3: {
                getBounds(2, boxA);
                if (player.overlapsBox(boxA)) {
                    if (params[1] == 0) {
                        return;
                    }
                    // State 3 marks its flag when the player enters its box with mode 1.
                    if ((params[1] == 1) && ((Game.triggersDone[Game.progress] & 1L << params[5]) == 0L)) {
                        Game.triggersDone[Game.progress] |= 1L << params[5];
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shooting enemies (types 23 and 24). Patrol and facing match the walker, but frame-entry
     * changes do not wait for an animation end. Their shots are also types 23 and 24, spawned at
     * runtime and run by states 13 and 14.
     */
    private void updateAttacker() {
        int next = 99;
        checkTouchingPlayer();
        if ((flagIndex >= 0) && (frameEnd) && (!lockFlag) && (!hasHitPlayer) && (!touchingPlayer)) {
            if (Math.abs(player.posX - posX) < params[7] << 8) {
                if ((state != 4) && (state != 10)) {
                    faceTarget(true);
                }
            } else if ((posX <= spawnX + (params[9] << 8)) && ((collisionFlags & 0x4) == 0)) {
                if (((posX < spawnX - (params[8] << 8)) || ((collisionFlags & 0x8) != 0)) && (flipX) && (state != 4) && (state != 1)) {
                    flipX = false;
                    velX = -velX;
                }
            } else if ((!flipX) && (state != 4) && (state != 1)) {
                velX = -velX;
                flipX = true;
            }
        }
        // Shots in animation 11 get no falling start, so they fly level.
        if ((velY == 0) && ((collisionFlags & 0xC) == 0) && ((type == 23) || (type == 24)) && (animId != 11)) {
            velY = (10 * 256);
            accelY = (5 * 256);
        }
        switch (state) {
            case 0:
                if (hasHitPlayer) {
                    if ((type != 23) && (type != 24)) {
                        break;
                    }
                    next = 1;
                    break;
                }
                if ((frameEnd) && ((type == 23) || (type == 24))) {
                    next = 2;
                }
                break;
            case 1: {
                faceTarget(true);
                hasHitPlayer = false;
                if (frameEnd) {
                    loopCount += 1;
                }
                if ((collisionFlags & 0xC) != 0) {
                    next = turnAround();
                    faceTarget(true);
                    break;
                }
                if (loopCount >= 2) {
                    loopCount = 0;
                    if ((type != 23) && (type != 24)) {
                        break;
                    }
                    next = 5;
                }
                break;
            }
            case 2:
                if (((nearby(params[1], 100)) || (nearby(params[1], 100))) && (!touchingPlayer)) {
                    faceTarget(true);
                    if (type == 23) {
                        next = 4;
                    } else if (type == 24) {
                        next = 3;
                    }
                }
                if ((collisionFlags & 0xC) != 0) {
                    next = turnAround();
                }
                break;
            case 4:
                // On tick 6 of animation 10 the attacker faces the player and fires a shot 50 px
                // ahead and 20 px up, on entry 21, carrying its damage and attackPower. parentRef
                // points back to the shooter; type 24 also shakes the screen.
                if ((type == 23) && (animId == 10) && (stateAge == 6)) {
                    faceTarget(true);
                    Actor shot;
                    (shot = spawnAt(23, 11, flipX, 50 * 256, -20 * 256)).gotoFrame(21);
                    shot.damage = damage;
                    shot.attackPower = attackPower;
                    shot.parentRef = handle;
                }
                if ((type == 24) && (animId == 10) && (stateAge == 6)) {
                    faceTarget(true);
                    Actor shot;
                    (shot = spawnAt(24, 11, flipX, 50 * 256, -20 * 256)).gotoFrame(21);
                    shot.damage = damage;
                    shot.attackPower = attackPower;
                    shot.parentRef = handle;
                    Game.startShake(true, false, 3);
                }
                break;
            case 6:
                if (dropItems()) {
                    return;
                }
                break;
            case 8: {
                faceTarget(true);
                break;
            }
            case 10:
                if (stateAge == 1) {
                    Game.startShake(true, false, 2);
                }
                break;
            case 13: {
                // A runtime shot is removed once it hits the player or touches a wall, ceiling or
                // ground (0x3C). A hit sends the shooter to entry 1 unless it is in its death
                // state 6.
                if ((!hasHitPlayer) && ((collisionFlags & 0x3C) == 0) || (flagIndex >= 0)) {
                    break;
                }
                if ((hasHitPlayer) && (Game.actorPool[parentRef].state != 6)) {
                    Game.actorPool[parentRef].gotoFrame(1);
                }
                Game.deactivateActor(handle);
                reset();
                return;
            }
            case 14:
                // A runtime shot in state 14 frees itself at the end of its animation.
                if ((frameEnd) && (flagIndex < 0)) {
                    Game.deactivateActor(handle);
                    reset();
                    return;
                }
                break;
            case 15:
                checkAttackLaunch();
                break;
            default:
                break;
        }
        if ((((next & 0xFF) != 99) || ((frameEnd) && ((behavior & 0x2) != 0))) && ((stateFlags & 0x2) == 0)) {
            gotoFrame(next);
        }
        moveActor();
    }

    /**
     * After a downward knock from takePlayerHit, touching ground or ceiling resumes the follow-up
     * entry.
     */
    private void checkAttackLaunch() {
        if ((pendingLanding) && ((collisionFlags & 0x30) != 0)) {
            gotoFrame(frameGroup);
            pendingLanding = false;
        }
    }

    /**
     * Experience is added and levels apply in a loop, so one large gain can add several levels.
     * Each level resets max stats from the table without item bonuses. playerLevel 98 stops
     * progression.
     */
    private static boolean addExperience(int gained) {
        boolean leveled = false;
        if (playerLevel == 98) {
            return false;
        }
        experience += gained;
        // With 100 needed, a gain of 250 from 0 levels up and leaves 150, then the next level's
        // requirement is read and the loop goes on while experience still reaches it.
        while (experience >= experienceNeeded) {
            playerLevel += 1;
            levelUpPending = true;
            bonusesApplied = false;
            experience -= experienceNeeded;
            try {
                levelStats = Game.readLevelStats(playerLevel);
                experienceNeeded = levelStats[1];
                maxHealth = levelStats[2];
                maxEnergy = levelStats[3];
                baseAttack = levelStats[4];
                baseDefense = levelStats[5];
                if (experienceNeeded <= 0) {
                    experienceNeeded = 1;
                }
                player.health = maxHealth;
                player.energy = maxEnergy;
                player.attackPower = baseAttack;
                player.defensePower = baseDefense;
            }
            catch (Exception ignored) {
            }
            leveled = true;
        }
        return leveled;
    }

    /**
     * Awards experience and the boss drops; the boss with params[13] 0 uses mode 2, which leaves
     * out the rarest charm.
     */
    private boolean dropBossItems() {
        addExperience(reward);
        if ((type == 25) && (params[13] == 0)) {
            spawnPickup(2, reward);
        } else {
            spawnPickup(1, reward);
        }
        return true;
    }

    /**
     * At the end of the death animation, awards experience and a random drop, then releases one
     * homing orb per unit of coin, energy and health amount. itemBonus[1] is added to each kind
     * that is already nonzero, so 3 coins with a bonus of 2 give 5 orbs and 0 stays 0. The slot is
     * then used up for good.
     */
    private boolean dropItems() {
        syncBox();
        if (frameEnd) {
            addExperience(reward);
            spawnPickup(0, reward);
            int bonus = itemBonus[1];
            if (coinAmount != 0) {
                coinAmount += bonus;
            }
            for (int i = 0; i < coinAmount; i++) {
                Actor drop;
                (drop = spawnAt(18, 1, false, 0, -20 * 256)).state = 0;
                drop.coinAmount = SpriteData.pickupAmounts[1];
                drop.energyAmount = 0;
                drop.healthAmount = 0;
            }
            if (energyAmount != 0) {
                energyAmount += bonus;
            }
            for (int i = 0; i < energyAmount; i++) {
                Actor drop;
                (drop = spawnAt(18, 8, false, 0, -20 * 256)).state = 0;
                drop.coinAmount = 0;
                drop.energyAmount = SpriteData.pickupAmounts[3];
                drop.healthAmount = 0;
            }
            if (healthAmount != 0) {
                healthAmount += bonus;
            }
            for (int i = 0; i < healthAmount; i++) {
                Actor drop;
                (drop = spawnAt(18, 15, false, 0, -20 * 256)).state = 0;
                drop.coinAmount = 0;
                drop.energyAmount = 0;
                drop.healthAmount = SpriteData.pickupAmounts[5];
            }
            Game.slotFlags[flagIndex] |= 0x400;
            Game.deactivateActor(handle);
            reset();
            return true;
        }
        return false;
    }

    /**
     * Trap contact: after a hit, variant counts ticks, and once it passes 5 hasHitPlayer is
     * cleared so the trap can hit again. Each hit is power 50, and takeHit does not subtract
     * defense for traps.
     */
    private void hurtPlayerOnContact() {
        if (hasHitPlayer) {
            variant += 1;
            if (variant > 5) {
                hasHitPlayer = false;
                return;
            }
        } else {
            variant = 0;
            tryHit(50);
        }
    }

    /**
     * Trap params: [4] delay, [7] power, [8] to [10] coin, energy and health orbs released when
     * fired.
     */
    private void loadTrapParams() {
        maxDelay = params[4];
        attackPower = params[7];
        coinAmount = params[8];
        energyAmount = params[9];
        healthAmount = params[10];
    }

    /**
     * Trap and ladder pieces share type 20 and differ by animation. 0/2 wait and 1/3 are the
     * active phases of timed traps, 5 to 7 are the step trap, 8 to 12 are ladder pieces, and 13
     * hurts on contact.
     */
    private void updateTrap() {
        getBounds(0, boxA);
        switch (animId) {
            case 0:
                delayCount += 1;
                // With maxDelay 30 the trap waits 31 ticks, then stays active for one run of its
                // animation.
                if (delayCount > maxDelay) {
                    setAction(1);
                    delayCount = 0;
                    return;
                }
                break;
            case 1:
                hurtPlayerOnContact();
                if (frameEnd) {
                    setAction(0);
                    return;
                }
                break;
            case 2:
                delayCount += 1;
                if (delayCount > maxDelay) {
                    setAction(3);
                    delayCount = 0;
                    return;
                }
                break;
            case 3:
                hurtPlayerOnContact();
                if (frameEnd) {
                    setAction(2);
                    return;
                }
                break;
            case 5:
                // trapStep steps 1, 2, 4 each time the player touches the trap. A pair of
                // touches without leaving fires the trap, and leaving at step 2 resets the count.
                if (((byte) (trapStep & 0x4) != 0) && (player.overlapsBox(boxA))) {
                    setAction(6);
                    trapsFired[Game.progress] |= 1 << params[1];
                    trapStep = 1;
                } else if (((byte) (trapStep & 0x1) != 0) && (player.overlapsBox(boxA))) {
                    trapStep <<= 1;
                }
                if ((!player.overlapsBox(boxA)) && ((byte) (trapStep & 0x2) != 0)) {
                    trapStep = 1;
                    return;
                }
                break;
            // Only coinAmount is reassigned here. energyAmount and healthAmount keep their loaded values, so those
            // loops use params 9 and 10 from loadTrapParams.
            case 6:
                // Firing shows the spent animation 7 and releases orbs, then an encoded award from
                // params[11].
                setAction(7);
                coinAmount = params[8];
                for (int i = 0; i < coinAmount; i++) {
                    Actor drop;
                    (drop = spawnAt(18, 1, false, 0, -20 * 256)).state = 0;
                    drop.coinAmount = SpriteData.pickupAmounts[1];
                    drop.energyAmount = 0;
                    drop.healthAmount = 0;
                }
                coinAmount = params[9];
                for (int i = 0; i < energyAmount; i++) {
                    Actor drop;
                    (drop = spawnAt(18, 8, false, 0, -20 * 256)).state = 0;
                    drop.coinAmount = 0;
                    drop.energyAmount = SpriteData.pickupAmounts[3];
                    drop.healthAmount = 0;
                }
                coinAmount = params[10];
                for (int i = 0; i < healthAmount; i++) {
                    Actor drop;
                    (drop = spawnAt(18, 15, false, 0, -20 * 256)).state = 0;
                    drop.coinAmount = 0;
                    drop.energyAmount = 0;
                    drop.healthAmount = SpriteData.pickupAmounts[5];
                }
                spawnPickup(params[11], 0);
                return;
            case 7:
                return;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // While the player is in climb animation 33 ladder pieces only refresh the
                // cooldown.
                if (player.animId == 33) {
                    climbCooldown = 5;
                    return;
                }
                if ((animId != 8) && (animId != 12)) {
                    if (animId == 9) {
                        // Piece 9 is the ladder top: climbing up past it leaves the ladder through
                        // entry 68.
                        if ((player.overlapsBox(boxA)) && (climbCooldown == 0)) {
                            player.getBounds(0, boxB);
                            if ((boxB[1] < boxA[1]) && (climbing) && (player.animId != 33)) {
                                player.gotoFrame(68);
                                climbing = false;
                                return;
                            }
                        }
                        break;
                    }
                    if (animId == 10) {
                        // Piece 10 stops climbing up; the player is held just under it by setting
                        // its y from the box.
                        if ((player.overlapsBox(boxA)) && (climbCooldown == 0)) {
                            player.getBounds(0, boxB);
                            if ((boxB[1] < boxA[3] - 15) && (player.velY <= 0)) {
                                climbStop = true;
                                player.posY = (boxA[3] - 15 + boxB[3] - boxB[1] << 8);
                                return;
                            }
                        }
                        break;
                    }
                    // Piece 11 is the ladder bottom: climbing down past it returns to entry 0.
                    if ((animId == 11) && (player.overlapsBox(boxA)) && (climbCooldown == 0)) {
                        player.getBounds(0, boxB);
                        if ((boxB[1] > boxA[1]) && (climbing)) {
                            player.gotoFrame(0);
                            climbing = false;
                        }
                    }
                    break;
                }
                // Pieces 8 and 12 are grab points: pressing up, or passing by while moving
                // vertically, starts the climb (entry 66) 12 px from the ladder, facing its way.
                if ((player.overlapsBox(boxA)) && (climbCooldown == 0) && (!climbing)) {
                    if (Game.isKeyJustPressed(1)) {
                        player.gotoFrame(66);
                        if (flipX) {
                            player.posX = (posX + 12 * 256);
                        } else {
                            player.posX = (posX - 12 * 256);
                        }
                        player.posY = player.posY - 10 * 256;
                        player.flipX = flipX;
                        climbing = true;
                        return;
                    }
                    if (player.velY != 0) {
                        player.gotoFrame(66);
                        if (flipX) {
                            player.posX = (posX + 12 * 256);
                        } else {
                            player.posX = (posX - 12 * 256);
                        }
                        player.flipX = flipX;
                        climbing = true;
                        return;
                    }
                }
                break;
            case 13:
                hurtPlayerOnContact();
                return;
            default:
                break;
        }
    }

    /**
     * Warps the player through direction nodes. It finds or activates the target node params[0],
     * places the player there (8 px inward for horizontal directions), clears enemies, orbs,
     * pickups and most other runtime actors, and releases every used slot except the player's so
     * they can be placed again. Game.needsClear then stops updates until it is cleared.
     */
    private void warpTo() {
        Game.resetBounds();
        int index;
        Actor target;
        if ((index = Game.findShell(params[0])) == -1) {
            target = Game.activateActor(params[0], true);
        } else {
            target = Game.actorPool[index];
            cameraBounds[target.state] = target;
        }
        // A target without a state is used as placed; otherwise the node registered for its
        // direction is used.
        if (target.state == -1) {
            player.posX = target.posX;
            if (target.animId == 2) {
                player.posX += 8 * 256;
            } else if (target.animId == 3) {
                player.posX -= 8 * 256;
            }
            player.posY = target.posY;
        } else {
            player.posX = cameraBounds[target.state].posX;
            player.posY = cameraBounds[target.state].posY;
            if (target.state == 0) {
                player.posX += 8 * 256;
            } else if (target.state == 2) {
                player.posX -= 8 * 256;
            }
        }
        int i = Game.firstActive;
        while (i >= 0) {
            Actor other = Game.actorPool[i];
            i = Game.nextShell[i];
            if (other.type >= 21) {
                // Enemy slots lose bit 0x10 so they can be entered again.
                if ((other.type < 25) && (other.flagIndex > 0)) {
                    Game.slotFlags[other.flagIndex] = clearBits(16, Game.slotFlags[other.flagIndex]);
                }
                Game.deactivateActor(other.handle);
                other.reset();
                continue;
            }
            // When this node is a direction node (animation 2-5), other nodes are removed except
            // the target.
            if ((other.type == 6) && (animId >= 2) && (animId <= 5)) {
                if (target != other) {
                    Game.deactivateActor(other.handle);
                    other.reset();
                }
                continue;
            }
            if (other.type == 18) {
                Game.deactivateActor(other.handle);
                other.reset();
                continue;
            }
            if ((other.type == 13) && (other.animId >= 0)) {
                Game.deactivateActor(other.handle);
                other.reset();
                continue;
            }
            if (other.type > 5) {
                Game.deactivateActor(other.handle);
                other.reset();
            }
        }
        // Slot 0 and the player's own slot keep their used bit.
        for (int m = 1; m < Game.actorSlotCount; m++) {
            if (m != player.flagIndex) {
                Game.slotFlags[m] = clearBits(1024, Game.slotFlags[m]);
            }
        }
        Game.needsClear = true;
        player.stateAge = 0;
        for (int m = 0; m < cameraBounds.length; m++) {
            if (m != target.state) {
                cameraBounds[m] = null;
            }
        }
        if (!Game.drawDone) {
            Game.updateCamera(false);
        }
        for (int m = 0; m < 2; m++) {
            pendingTiles[m][0] = 0;
        }
        for (int m = 0; m < lockList.length; m++) {
            lockList[m] = -1;
        }
        resetLoopCount();
    }

    /**
     * Moves a script actor along path pathIndex of script Game.scriptIndex. Entries are 8 bytes:
     * slot, animation, x and y as pairs, and a flag byte. Matching the current Game.scriptFrame
     * snaps the actor and may start a fade; otherwise the actor is interpolated (slot flag 0x40)
     * or moves under normal physics.
     */
    final void followPath() {
        byte[] path;
        int entries = (path = Game.scriptTrackData[Game.scriptIndex][pathIndex]).length / 8;
        int base;
        while (true) {
            base = pathStep * 8;
            pathFlags = path[(base + 7)];
            // A position and animation snapshot is applied only every third Game.scriptTime tick while the
            // slot matches exactly.
            if (Game.scriptFrame == (path[(base + 0)] & 0xFF)) {
                // Flag byte bit 0x1 sets the facing.
                if (Game.scriptTime % 3 == 0) {
                    short x = Game.readPair(path[(base + 3)], path[(base + 3 + 1)]);
                    short y = Game.readPair(path[(base + 5)], path[(base + 5 + 1)]);
                    posX = (x << 8);
                    posY = (y << 8);
                    int anim = path[(base + 1)] & 0xFF;
                    flipX = ((pathFlags & 0x1) != 0);
                    // Trigger actors set Game.frameSleep from flag bit 0x8.
                    if ((type == 7) && ((pathFlags & 0x8) != 0)) {
                        Game.frameSleep = 320;
                    } else if (type == 7) {
                        Game.frameSleep = 80;
                    }
                    setAction(anim);
                    // When this is the script's target, animations 4 to 9 start fade modes, and
                    // the fade length is the slot byte of the next entry.
                    if (this == Game.actorTarget) {
                        if (animId == 5) {
                            Game.idleFrames = 2;
                            Game.fadeFrame = 0;
                            Game.fadeLength = (path[(base + 0 + 8)] & 0xFF);
                        } else if (animId == 4) {
                            Game.idleFrames = 1;
                            Game.fadeFrame = 0;
                            Game.fadeLength = (path[(base + 0 + 8)] & 0xFF);
                        } else if (animId == 6) {
                            Game.idleFrames = 3;
                            Game.fadeFrame = 0;
                            Game.fadeLength = (path[(base + 0 + 8)] & 0xFF);
                        } else if (animId == 7) {
                            Game.idleFrames = 7;
                            Game.fadeFrame = 0;
                            Game.fadeLength = (path[(base + 0 + 8)] & 0xFF);
                        } else if (animId == 9) {
                            Game.idleFrames = 6;
                            Game.fadeFrame = 0;
                            Game.fadeLength = (path[(base + 0 + 8)] & 0xFF);
                        } else if (animId == 8) {
                            Game.idleFrames = 5;
                            Game.fadeFrame = 0;
                            Game.fadeLength = (path[(base + 0 + 8)] & 0xFF);
                        }
                    }
                }
                break;
            }
            // This stops searching when Game.scriptFrame is past the final entry or falls strictly between
            // this entry and the next, so the actor keeps its current keyframe.
            if ((Game.scriptFrame > (path[(path.length - 8 + 0)] & 0xFF))
                    || ((Game.scriptFrame > (path[(base + 0)] & 0xFF)) && (Game.scriptFrame < (path[(base + 0 + 8)] & 0xFF)))) {
                break;
            }
            // pathStep moves backward or forward one entry at a time until it meets the current
            // Game.scriptFrame. It is clamped at 0, and in that case the method returns without
            // interpolating.
            if (Game.scriptFrame < (path[(base + 0)] & 0xFF)) {
                pathStep -= 1;
                if (pathStep < 0) {
                    pathStep = 0;
                    return;
                }
                continue;
            }
            if (Game.scriptFrame >= (path[(base + 0 + 8)] & 0xFF)) {
                pathStep += 1;
            }
        }
        if ((Game.slotFlags[flagIndex] & 0x40) != 0) {
            if (pathStep < entries - 1) {
                short startX = Game.readPair(path[(base + 3)], path[(base + 3 + 1)]);
                short startY = Game.readPair(path[(base + 5)], path[(base + 5 + 1)]);
                short endX = Game.readPair(path[(base + 3 + 8)], path[(base + 3 + 8 + 1)]);
                short endY = Game.readPair(path[(base + 5 + 8)], path[(base + 5 + 8 + 1)]);
                // This interpolates linearly between two path keyframes. Keyframe slots count in
                // units of three Game.scriptTime steps, so span and elapsed are both in ticks. For
                // example, slots 10 and 14 give span 12, and at Game.scriptTime 36 elapsed is 6, so the
                // actor is halfway.
                int span = ((path[(base + 0 + 8)] & 0xFF) - (path[(base + 0)] & 0xFF)) * 3;
                int elapsed = Game.scriptTime - (path[(base + 0)] & 0xFF) * 3;
                posX = (startX + (endX - startX) * elapsed / span << 8);
                posY = (startY + (endY - startY) * elapsed / span << 8);
                return;
            }
        } else {
            moveActor();
        }
    }
}
