/*
 * Runs one level of the game on a full-screen canvas: the pool of actor shells, the tile-map
 * drawing, the scrolling camera, scripted sequences and the shake and flash effects, all held in
 * static state. Shells sit on one of two doubly linked lists sharing nextActive/prevActive, the
 * active list from firstActive and the free list from freeHead, and slotActor maps a level slot to
 * its shell. Each frame updateActors updates the active actors, steps any running script through
 * beginScript and endScript, and activates or releases slot actors by testing their rectangles
 * against the view rectangle in effectFlags. It then calls updateCamera, which rewrites
 * effectFlags for the next frame's test. initActors must size slotActor before the first update,
 * and releaseResources drops the level's images and script tables.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Game
extends FullCanvas
implements Runnable, ScreenConstants, SpriteData {
    public static Midlet midlet;
    public static Graphics graphics;
    static SpriteSheet[] sprites;
    static SpriteSheet iconSprites;
    public static int frameCounter2;
    public static DataInputStream dataStream;
    static byte[] dataBuffer;
    static Image[] images;
    static AnimationData[] sprites2;
    static Image background;
    static Image bgImage;
    static Image lastImage;
    static Image backlineImage;
    static boolean needsClear;
    static boolean active;
    public static int progress = 0;
    static final int[] cursorOrder = {2, 3, -1, 4, 5, 6};
    static int fontHeight = Game.font.getHeight();
    static Image bufferImage;
    public static int frameTick = 0;
    public static short cameraMode = 0;
    public static boolean confirmPending;
    public static final int[] keyCodes = {41, 38, 40, 39};
    /**
     * Puts a block of four text lines of fontHeight pixels in the middle of a 240-pixel span,
     * shifted by 50; with fontHeight 20 it is 50 + (240 - 80) / 2 = 130.
     */
    public static final int centerOffset = 50 + (240 - 4 * Game.fontHeight) / 2;
    public static int cursorX = 0;
    public static int cursorY = 1;
    public static int cameraScroll = 0;
    public static int fadeMax = 0;
    public static boolean confirmOpen;
    public static boolean menuOpen;
    public static int pageCount;
    MIDlet hostMidlet;
    public static int levelState;
    Image cachedImage = null;
    Image cachedImage2 = null;
    Player mediaPlayer;
    Image backgroundImage = null;
    int[] jumpSteps = {16, 14, 5, 1, -3, -2, 2};
    static int[] actorFlags;
    public static int animFrame;
    public static int[] bitTable;
    public static final int[] dirTable;
    public static int amount;
    public static int[] arrowTimers;
    public static int bonusCount;
    public static int[] bonusFlags;
    /**
     * Fixed pool of actors indexed by shell id; a shell is reused through the free list, never
     * reallocated here.
     */
    static Actor[] actorPool;
    /**
     * Next link for both lists; -1 ends a list, and a shell is on exactly one list at a time.
     */
    static short[] nextActive;
    static short[] prevActive;
    static int firstActive;
    static int freeHead;
    /**
     * Next shell saved before an actor updates, so the walk can go on if that update deactivates
     * the current shell.
     */
    static int nextTemp;
    /**
     * Ids for actors with no slot: negative, with the shell index in the low six bits of the
     * negated value; each release subtracts 64, so an id handed out earlier no longer matches.
     */
    static int[] actorBase;
    static int activeCount;
    static int layerCount;
    /**
     * Map size in tiles per layer; pixelWidth and pixelHeight hold the same sizes in pixels for
     * the camera clamps.
     */
    static int[] mapWidth;
    static int[] mapHeight;
    static byte[][] tileData;
    static int[] pixelWidth;
    static int[] pixelHeight;
    static Image tileset;
    private static AnimationData[] tileSprites;
    private static Image[] layerImages;
    static Image cacheImage;
    static Graphics cacheGraphics;
    public static boolean drawDone;
    static int lockX;
    static int lockY;
    static int lockFlagX;
    static int lockFlagY;
    static int boundMinY;
    static int boundMaxY;
    static int boundMinX;
    static int boundMaxX;
    static int cameraX;
    static int cameraY;
    static int cameraStepX;
    static int cameraStepY;
    /**
     * Visible rectangle in world pixels as left, top, right, bottom, written at the end of
     * updateCamera and compared with slot rectangles in updateActors.
     */
    static short[] effectFlags;
    static int focusX;
    static int focusY;
    static int scrollMinX;
    static int scrollMaxX;
    static int prevViewX;
    static boolean useFocus;
    static boolean autoScrolling;
    static int scrollLimit;
    static int scrollAnchor;
    static int scrollOffsetX;
    static int scrollOffsetY;
    static int scrollSpeed;
    static int scrollTimer;
    static int scrollDeltaX;
    static boolean atRightEdge;
    static int cameraOffsetX;
    /**
     * Script tables indexed by scriptIndex: layerIds gives the frame count, layerKinds the track
     * count, layerRects the actor id of each track and layerData each track's eight-byte records.
     */
    static short[] layerIds;
    static byte[] layerKinds;
    static short[][] layerRects;
    static byte[][][] layerData;
    static int scriptIndex;
    static int scriptFrame;
    static int scriptTime;
    static int scriptSlot;
    static Actor actorTarget;
    static boolean actorActive;
    static boolean dragging;
    static boolean hudAlternate;
    static int actorSlotCount;
    static int[] actorSlotFlags;
    static short[] slotActor;
    static int pendingSlot;
    static boolean waitingFlag;
    static int waitValue;
    /**
     * Shake state read by updateShake; shakeBase is the camera coordinate that the shake swings
     * around.
     */
    static boolean shaking;
    static int shakeCount;
    static int shakePhase;
    static boolean shakeHoriz;
    public static boolean flashing;
    public static int flashSize;
    public static boolean flashGrow;
    private static int shakeBase;
    static Image backBuffer;
    static Image[] coinImages;
    public static boolean cutscene;
    static int connectState;
    static int lastScript;
    public static Image[] sideImages;

    /**
     * Takes the shell at the head of the free list and moves it to the head of the active list. A
     * non-negative n is a level slot; a negative n asks for an unslotted actor, which gets its id
     * from actorBase. Returns null when the pool is empty, when the slot is already live and bl is
     * false, or when tryAttach refuses; in each case the lists are left untouched.
     */
    static Actor activateActor(int n, boolean bl) {
        boolean bl2;
        new StringBuffer().append("actor #").append(n).append(" has been already activated.").toString();
        short n2 = (short) freeHead;
        if (n2 < 0) return null;
        // A slot that already maps to a shell is refused unless bl is set; unslotted requests
        // always pass this check.
        bl2 = n >= 0 && !bl && slotActor[n] >= 0 ? false : true;
        if (!bl2) return null;
        if (!actorPool[n2].tryAttach(n2, n)) return null;
        if (n >= 0) {
            slotActor[n] = (short)n2;
        } else {
            // The actor takes the shell's current generation id, and n becomes that negative
            // value, so enter() below is not called for it.
            n = actorPool[n2].actorId = actorBase[n2];
        }
        // The taken shell was the free head, so unlinking it only needs the head to move on.
        freeHead = nextActive[n2];
        if (freeHead >= 0) {
            prevActive[freeHead] = -1;
        }
        nextActive[n2] = (short)firstActive;
        if (firstActive >= 0) {
            prevActive[firstActive] = (short)n2;
        }
        firstActive = n2;
        ++activeCount;
        new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(n).append(" : shellID = ").append(n2).append(", pos = (").append(actorPool[n2].x >> 8).append(", ").append(actorPool[n2].y >> 8).append(")").append(", animationID(actionID) =  ").append(n < 0 ? "unknown now" : new StringBuffer().append(actorPool[n2].animationId).append("(").append(actorPool[n2].actionId).append(")").toString()).toString();
        actorPool[n2].activated = true;
        if (n >= 0) {
            // Only slot actors get enter(); unslotted ones start without it.
            actorPool[n2].enter();
        }
        return actorPool[n2];
    }

    /**
     * Takes a shell index rather than an actor id. When release() vetoes, nothing changes and null
     * is returned. Otherwise the slot mapping is cleared, or an unslotted id is aged by 64, and
     * the shell is unlinked from the active list and pushed onto the free head; the caller gets
     * the actor back, for example to reset it.
     */
    static Actor deactivateActor(int n) {
        if (n < 0) return null;
        if (!actorPool[n].release()) return null;
        int n2 = actorPool[n].actorId;
        if (n2 >= 0) {
            slotActor[n2] = -1;
        } else {
            // Ages the generation: shell 5 with id -5 becomes -69, and 69 & 63 is still 5, but
            // findActorSlot(-5) now fails the equality test.
            actorBase[n] = actorBase[n] - 64;
        }
        // With no previous link the shell is the active head, so firstActive moves past it.
        if (prevActive[n] >= 0) {
            nextActive[prevActive[n]] = nextActive[n];
        } else {
            firstActive = nextActive[n];
        }
        if (nextActive[n] >= 0) {
            prevActive[nextActive[n]] = prevActive[n];
        }
        prevActive[n] = -1;
        nextActive[n] = (short)freeHead;
        if (freeHead >= 0) {
            prevActive[freeHead] = (short)n;
        }
        freeHead = n;
        --activeCount;
        new StringBuffer().append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(n2).append(" : shellID = ").append(n).append(", pos = (").append(actorPool[n].x >> 8).append(", ").append(actorPool[n].y >> 8).append(")").append(", animationID(actionID) = ").append(actorPool[n].animationId).append("(").append(actorPool[n].actionId).append(")").toString();
        Actor.removeWallActor(actorPool[n]);
        return actorPool[n];
    }

    /**
     * Maps an actor id to its shell index, or -1 when it has none; for a slot this is slotActor's
     * entry, which holds -1 while the slot is inactive.
     */
    static int findActorSlot(int n) {
        if (n >= 0) {
            return slotActor[n];
        }
        // negative ids carry their shell index in the low six bits
        int n2 = -n & 63;
        // The id counts only if it equals the shell's current generation, so -5 finds shell 5
        // until that shell is released once.
        if (n == actorBase[n2]) return n2;
        return -1;
    }

    /**
     * Returns the live actor for an id, activating a slot actor on demand with bl true; a negative
     * id with no live shell gives null.
     */
    private static Actor getOrActivateActor(int n) {
        int n2;
        if ((n2 = Game.findActorSlot(n)) < 0) {
            if (n >= 0) {
                return Game.activateActor(n, true);
            }
            return null;
        }
        return actorPool[n2];
    }

    static void resetScroll() {
        drawDone = false;
        Game.collectGarbage();
    }

    /**
     * Fills the screen with a colour chosen by progress, then either draws the layer-3 image or
     * the buffer image, and then draws the visible tiles of every layer except layer 2 for the
     * view whose top-left is n, n2 in world pixels.
     */
    private static void drawMap(int n, int n2) {
        if (progress > 4) {
            graphics.setColor(3355460);
        } else {
            graphics.setColor(14597492);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        if (layerImages[3] != null && progress <= 3) {
            graphics.drawImage(layerImages[3], 0, 0, 20);
        } else {
            if (bufferImage != null) {
                graphics.drawImage(bufferImage, 0, 0, 0);
            }
            if (cacheImage != null && cacheGraphics != null) {
                cacheGraphics.drawImage(tileset, 0, 0, 20);
            }
        }
        // 16 columns and 21 rows, inclusive, cover the 240x320 screen with a partly visible tile
        // at each edge, and are then clipped to the map.
        int startCol = n / 16;
        int endCol = startCol + 15;
        int startRow = n2 / 16;
        int endRow = startRow + 20;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= mapWidth[0]) {
            endCol = mapWidth[0] - 1;
        }
        if (endRow >= mapHeight[0]) {
            endRow = mapHeight[0] - 1;
        }
        int n5 = 0;
        int n6 = -(n2 % 16) + 0;
        int row = startRow;
        while (row <= endRow) {
            // The first column starts left of the screen by the sub-tile offset: with n = 37,
            // startCol is 2 and drawing starts at x = -5.
            int n9 = -(n % 16);
            int col = startCol;
            while (col <= endCol) {
                // Clipping to one cell keeps a frame from painting over its neighbours.
                graphics.setClip(n9, n6, 16, 16);
                int layer = 0;
                while (layer < layerCount) {
                    if (layer != 2) {
                        int index = mapWidth[layer] * row + col;
                        int tile = tileData[layer][index] & 255;
                        int transform = 0;
                        // high bit marks a mirrored tile
                        if ((tile & 128) != 0) {
                            transform = 2;
                        }
                        int frame;
                        // After masking off the mirror bit, 127 marks an empty cell that is not
                        // drawn.
                        if ((frame = tile & 127) != 127) {
                            try {
                                // A failing frame is skipped so one bad tile does not stop the map
                                // from drawing.
                                tileSprites[layer].drawFrame(graphics, frame, n9, n6, transform, 20, 256);
                            }
                            catch (Exception exception) {}
                        }
                    }
                    ++layer;
                }
                n9 += 16;
                ++col;
            }
            n6 += 16;
            ++row;
        }
    }

    /**
     * Clears the one-shot bounds and locks; MAX_VALUE stands for no upper limit and -1 for no
     * lock.
     */
    private static void resetBounds() {
        boundMinY = 0;
        boundMaxY = Integer.MAX_VALUE;
        boundMinX = 0;
        boundMaxX = Integer.MAX_VALUE;
        lockFlagX = 0;
        lockFlagY = 0;
        lockX = -1;
        lockY = -1;
        Game.resetLock();
    }

    private static void resetLock() {
        scrollMinX = -1;
        scrollMaxX = -1;
    }

    /**
     * Chooses a target view, clamps it and moves the camera toward it: eased when bl is true,
     * snapped when false. The target follows focusX/focusY, a locked coordinate or the player, and
     * actorTarget while dragging or in the alternate HUD. It then applies auto-scroll, the
     * one-shot bounds and the scroll window, and publishes the view rectangle.
     */
    static void updateCamera(boolean bl) {
        if (autoScrolling) {
            // During auto-scroll the player is kept inside the view, pushed along 10 px from the
            // left edge and held at the right edge.
            if ((Actor.player.x >> 8) - 10 <= cameraX) {
                Actor.player.x = cameraX + 10 << 8;
                ++Actor.player.vx;
            } else if (Actor.player.x >> 8 >= cameraX + 240) {
                Actor.player.x = cameraX + 240 << 8;
            }
        }
        int n2;
        int n3;
        if (!dragging && !hudAlternate) {
            if (useFocus) {
                n2 = focusX;
                n3 = focusY;
            } else {
                // A timed drift: scrollSpeed is added to the horizontal target once per frame
                // while scrollTimer counts down.
                if (scrollOffsetX == 0 && scrollTimer >= 0 && !autoScrolling) {
                    scrollDeltaX += scrollSpeed;
                    --scrollTimer;
                }
                n2 = lockFlagX < 0 ? lockX : (Actor.player.x >> 8) + Actor.viewOffsetX + scrollDeltaX;
                n3 = lockFlagY < 0 ? lockY : (Actor.player.y >> 8) + Actor.viewOffsetY + scrollOffsetY;
            }
        } else {
            n2 = lockFlagX < 0 ? lockX : (actorTarget.x >> 8) + Actor.viewOffsetX;
            n3 = lockFlagY < 0 ? lockY : (actorTarget.y >> 8) + Actor.viewOffsetY;
        }
        int n;
        if (Actor.player != null && Actor.player.facingRight) {
            // Shifts the target sideways by a tenth of the screen per look-ahead step below 4;
            // lookAheadRight 2 gives 120 + 480/10 = 168, putting the target 168 px from the view's
            // left edge.
            if (Actor.lookAheadRight < 4) {
                cameraOffsetX = 120 + 240 * Actor.lookAheadRight / 10;
                n = n2 - cameraOffsetX;
            } else {
                cameraOffsetX = 120;
                n = n2 - cameraOffsetX;
            }
        } else if (Actor.lookAheadLeft < 4) {
            cameraOffsetX = 120 - 240 * Actor.lookAheadLeft / 10;
            n = n2 - cameraOffsetX;
        } else {
            cameraOffsetX = 120;
            n = n2 - cameraOffsetX;
        }
        if (n <= 0) {
            n = 0;
        }
        // The view's left edge may not pass the map's last screen width; reaching it also sets
        // atRightEdge.
        if ((n += scrollOffsetX) >= pixelWidth[0] - 240) {
            n = mapWidth[0] * 16 - 240;
            atRightEdge = true;
        } else {
            atRightEdge = false;
        }
        // n2 is reused here: the target is placed 256 px down the 320-pixel view, and the top edge
        // is clamped at 0.
        if ((n2 = n3 - 256) <= 0) {
            n2 = 0;
        }
        if ((n3 = n2 + scrollOffsetY) >= pixelHeight[0] - 320) {
            n3 = mapHeight[0] * 16 - 320;
        }
        // cameraBounds holds optional left, top, right and bottom limit actors in 8.8 fixed point;
        // they are ignored while dragging unless actorTarget exists and its actionId is not 6.
        if (!dragging || actorTarget != null && actorTarget.actionId != 6) {
            if (Actor.cameraBounds[2] != null && n >= (Actor.cameraBounds[2].x >> 8) - 240) {
                n = (Actor.cameraBounds[2].x >> 8) - 240;
                atRightEdge = true;
            }
            if (Actor.cameraBounds[0] != null && n <= Actor.cameraBounds[0].x >> 8) {
                n = Actor.cameraBounds[0].x >> 8;
            }
            if (Actor.cameraBounds[3] != null && n3 >= (Actor.cameraBounds[3].y >> 8) - 320) {
                n3 = (Actor.cameraBounds[3].y >> 8) - 320;
            }
            if (Actor.cameraBounds[1] != null && n3 <= Actor.cameraBounds[1].y >> 8) {
                n3 = Actor.cameraBounds[1].y >> 8;
            }
        }
        if (bl) {
            // ease toward the target position
            cameraStepX = n - cameraX + cameraStepX;
            cameraStepY = n3 - cameraY + cameraStepY;
            cameraStepX /= 4;
            cameraStepY /= 4;
            // Normal motion is limited to 30 px per frame; while dragging the limit is 20000.
            if (!dragging) {
                if (cameraStepX < -30) {
                    cameraStepX = -30;
                }
                if (cameraStepX > 30) {
                    cameraStepX = 30;
                }
            } else {
                if (cameraStepX < -20000) {
                    cameraStepX = -20000;
                }
                if (cameraStepX > 20000) {
                    cameraStepX = 20000;
                }
            }
            // During auto-scroll cameraX is driven only by the fixed 3 px advance below.
            if (!autoScrolling) {
                cameraX = cameraX + cameraStepX;
            }
            cameraY = cameraY + cameraStepY;
        } else {
            if (!autoScrolling) {
                cameraX = n;
            }
            cameraY = n3;
            cameraStepX = 0;
            cameraStepY = 0;
        }
        // Auto-scroll stops at scrollLimit, when set, or at the map's right end, and records
        // scrollAnchor so the camera can no longer move left of that point.
        if (autoScrolling) {
            if (cameraX + 240 < mapWidth[0] * 16 - 1) {
                if (scrollLimit != 0) {
                    if (cameraX + 240 < scrollLimit) {
                        cameraX = cameraX + 3;
                    } else {
                        autoScrolling = false;
                        scrollAnchor = cameraX;
                    }
                } else {
                    cameraX = cameraX + 3;
                }
            } else {
                autoScrolling = false;
                scrollAnchor = cameraX;
            }
        }
        // The view centre is kept inside each one-shot bound once, and that bound is then cleared,
        // so it has to be set again to hold.
        if (cameraY + 160 < boundMinY) {
            cameraY = boundMinY - 160;
            boundMinY = 0;
        }
        if (cameraY + 160 > boundMaxY) {
            cameraY = boundMaxY - 160;
            boundMaxY = Integer.MAX_VALUE;
        }
        if (cameraX + 120 < boundMinX) {
            cameraX = boundMinX - 120;
            boundMinX = 0;
        }
        if (cameraX + 120 > boundMaxX) {
            cameraX = boundMaxX - 120;
            boundMaxX = Integer.MAX_VALUE;
        }
        // A scroll window needs both edges set; crossing the right edge puts the camera back at
        // last frame's x, and the player is held inside the window.
        if (scrollMinX != -1 && scrollMaxX != -1) {
            if (cameraX <= scrollMinX) {
                cameraX = scrollMinX;
            }
            if (cameraX + 240 >= scrollMaxX) {
                cameraX = prevViewX;
            }
            if (Actor.player.x >> 8 <= scrollMinX) {
                Actor.player.x = scrollMinX << 8;
            }
            if (Actor.player.x >> 8 >= scrollMaxX) {
                Actor.player.x = scrollMaxX << 8;
            }
            cameraY = cameraY - 10;
        }
        prevViewX = cameraX;
        // Published before the scrollAnchor clamp below, so this frame's activation test sees the
        // unclamped left edge.
        effectFlags[0] = (short)cameraX;
        effectFlags[1] = (short)cameraY;
        effectFlags[2] = (short)(cameraX + 240);
        effectFlags[3] = (short)(cameraY + 320);
        // Records the view centre, so turning on useFocus holds the camera where it is.
        focusX = cameraX + 120;
        focusY = cameraY + 160;
        // Locks last a single frame and must be set again each frame to keep holding.
        lockFlagX = 0;
        lockFlagY = 0;
        lockX = -1;
        lockY = -1;
        if (scrollAnchor != 0 && cameraX <= scrollAnchor) {
            cameraX = scrollAnchor;
        }
    }

    /**
     * Starts the script at scriptIndex: clears every active actor's track, activates each track's
     * actor and gives it its track number, starts the player's script at step 0 and runs one
     * scriptUpdate per actor. The frame counter is then set to 1 and the time to 3, matching the
     * 3-per-frame advance in updateActors.
     */
    private static void beginScript() {
        int n = firstActive;
        while (n >= 0) {
            actorPool[n].scriptTrack = -1;
            n = nextActive[n];
        }
        scriptFrame = 0;
        scriptTime = 0;
        int n2 = 0;
        while (n2 < layerKinds[scriptIndex]) {
            Actor actor = Game.getOrActivateActor(layerRects[scriptIndex][n2]);
            actor.scriptTrack = n2;
            actor.scriptStep = 0;
            if (actor == Actor.player) {
                Actor.player.startScript(0);
            }
            actor.scriptUpdate();
            n2 = n2 + 1;
        }
        scriptFrame = 1;
        scriptTime = 3;
        actorActive = true;
    }

    /**
     * Ends a script by moving the player to its track's final recorded position and taking every
     * track actor off its track. The sequence is closed only when the actor in scriptSlot has
     * remaining at 0; otherwise scriptIndex stays set and the frame counter stays at or past the
     * frame count, so updateActors calls this again on the following frames.
     */
    private static void endScript() {
        int n = 0;
        while (n < layerKinds[scriptIndex]) {
            Actor actor = Game.getOrActivateActor(layerRects[scriptIndex][n]);
            if (actor == Actor.player) {
                byte[] byArray = layerData[scriptIndex][n];
                // the last eight-byte record holds the final position
                int last = (byArray.length / 8 - 1) * 8;
                Actor.player.x = makeShort(byArray[last + 3], byArray[last + 3 + 1]) << 8;
                Actor.player.y = makeShort(byArray[last + 5], byArray[last + 5 + 1]) << 8;
                Actor.player.dirtyFlags |= 1;
            }
            actor.scriptTrack = -1;
            ++n;
        }
        short s = slotActor[scriptSlot];
        if (actorPool[s].remaining == 0) {
            scriptIndex = -1;
            scriptFrame = -1;
            if (s >= 0) {
                // params[0] names the next actor to follow; its params[11], when not -1, redirects
                // to another actor that is activated if needed.
                n = findActorSlot(actorPool[s].params[0]);
                Game.deactivateActor(actorPool[s].shellId);
                if (n != -1) {
                    actorTarget = actorPool[n];
                    if (actorTarget.params[11] != -1) {
                        int n2;
                        if ((n2 = findActorSlot(actorTarget.params[11])) < 0) {
                            Actor actor;
                            n2 = (actor = activateActor(actorTarget.params[11], false)).shellId;
                        }
                        actorTarget = actorPool[n2];
                    }
                }
                // A params[12] other than -1 changes scene, the choice depending on progress; from
                // progress 0 it also advances progress to 1 and resets the tables.
                if (actorTarget.params[12] != -1) {
                    if (progress == 0) {
                        progress = 1;
                        Game.setScene(198);
                        Game.resetTables();
                    } else if (progress == 8) {
                        Game.setScene(152);
                    } else {
                        Game.setScene(12);
                    }
                    SoundManager.pauseMusic();
                }
            }
            scriptSlot = -1;
            actorActive = false;
            dragging = false;
            pendingSlot = -1;
        }
    }

    /**
     * Runs whole frames of actor updates, with no drawing in between, until the running script
     * clears scriptIndex or scriptFrame.
     */
    private static void processScripts() {
        while (scriptIndex >= 0 && scriptFrame >= 0) {
            Game.updateActors();
        }
    }

    /**
     * Drops every image, sprite and script table the level held and returns actor, camera-limit
     * and script state to the values a new level expects.
     */
    private static void releaseResources() {
        Actor.clearWallActors();
        Game.resetSpriteList();
        Actor.cameraBounds[0] = null;
        Actor.cameraBounds[1] = null;
        Actor.cameraBounds[2] = null;
        Actor.cameraBounds[3] = null;
        Actor.player = null;
        Actor.locked = false;
        Actor.focusActor = null;
        Actor.lastActor = null;
        layerImages[0] = null;
        layerImages[1] = null;
        layerImages[2] = null;
        layerImages[3] = null;
        tileSprites[0] = null;
        tileSprites[1] = null;
        tileSprites[2] = null;
        if (images != null) {
            int n = 0;
            while (n < images.length) {
                images[n] = null;
                sprites2[n] = null;
                if (sprites[n] != null) {
                    sprites[n].image = null;
                    sprites[n].renderer = null;
                }
                ++n;
            }
        }
        int n = 0;
        while (n < sideImages.length) {
            sideImages[n] = null;
            ++n;
        }
        n = 0;
        while (n < coinImages.length) {
            coinImages[n] = null;
            ++n;
        }
        bufferImage = null;
        background = null;
        backBuffer = null;
        n = 0;
        while (n < Actor.trackedIds.length) {
            Actor.trackedIds[n] = -1;
            ++n;
        }
        n = 0;
        while (n < Actor.trackedValues.length) {
            Actor.trackedValues[n] = 0;
            ++n;
        }
        layerIds = null;
        layerKinds = null;
        layerRects = (short[][])null;
        layerData = (byte[][][])null;
        scriptIndex = -1;
        scriptFrame = -1;
        scriptSlot = -1;
        actorTarget = null;
        actorActive = false;
        connectState = -1;
        hudAlternate = false;
        lastScript = -1;
        Game.collectGarbage();
    }

    private static void clearImages() {
        bgImage = null;
        background = null;
        lastImage = null;
        backlineImage = null;
    }

    /**
     * Gives every slot -1, meaning no shell, clears the bounds and sets needsClear so the next
     * update snaps the camera instead of easing it.
     */
    private static void initActors() {
        slotActor = null;
        slotActor = new short[actorSlotCount];
        int n = 0;
        while (n < actorSlotCount) {
            slotActor[n] = -1;
            ++n;
        }
        Game.resetBounds();
        needsClear = true;
        frameCounter2 = 0;
    }

    /**
     * One game frame. The wait flag can skip the whole frame until the awaited key is held. Then
     * each active actor is updated, the script is advanced, slot actors are activated or released
     * against the view rectangle, and finally the camera moves. Actor positions are 8.8 fixed
     * point, hence the shifts by 8.
     */
    private static void updateActors() {
        Object object = null;
        Sprite.updateAll();
        if ((dragging || hudAlternate) && actorActive && !Game.isKeyHeld(16) && (!hudAlternate || !Game.isKeyHeld(512))) {
            Game.resetInput();
        }
        if (!Game.isKeyHeld(1245200) && connectState != -1) {
            Game.resetInput();
        }
        if (waitingFlag) {
            if (!Game.isKeyHeld(waitValue)) {
                return;
            }
            waitingFlag = false;
        }
        int n = firstActive;
        while (n >= 0) {
            Actor actor;
            nextTemp = nextActive[n];
            actor = actorPool[n];
            // During a cutscene, or while the player is in state 48, only the player updates.
            if (Game.cutscene && actor != Actor.player || Actor.player.state == 48 && actor != Actor.player) {
                n = nextTemp;
                continue;
            }
            // While dragging, actors on a script track follow the script instead of their own
            // logic.
            if (dragging && actor.scriptTrack >= 0) {
                actor.scriptUpdate();
            } else if ((actor.animationId != 7 || !dragging) && (actor.stateFlags & 2) == 0) {
                // Flags an actor whose horizontal gap to the player, plus its own width, fits
                // within the player's on-screen distance to the view edge on that side; relativeX
                // 100 allows 100 px plus width behind and 140 px plus width ahead.
                if (actor != Actor.player && drawDone && actor.animationId != 1 && actor.animationId != 15 && actor.animationId != 8 && actor.animationId != 7 && actor.animationId != 6) {
                    Game.computeRelX();
                    if (Actor.player.x - actor.x > 0) {
                        actor.getBounds(0, Actor.rectBuffer);
                        int n2 = Actor.rectBuffer[2] - Actor.rectBuffer[0];
                        if (Actor.player.x - actor.x <= Actor.relativeX + n2 << 8 && (Actor.player.flags & 32) == 0) {
                            actor.setFlag();
                        }
                    } else if (actor.x - Actor.player.x > 0) {
                        actor.getBounds(0, Actor.rectBuffer);
                        int n3 = Actor.rectBuffer[2] - Actor.rectBuffer[0];
                        if (actor.x - Actor.player.x <= 240 - Actor.relativeX + n3 << 8 && (Actor.player.flags & 32) == 0) {
                            actor.setFlag();
                        }
                    }
                } else {
                    actor.clearFlag();
                }
                // An actor runs its own update only once its timer has gone below zero.
                --actor.timer;
                try {
                    if ((actor.flags & 64) == 0) {
                        if (actor.timer < 0) {
                            actor.update();
                        }
                        if ((Actor.player.flags & 32) == 0) {
                            actor.flags = Actor.maskBits(32, actor.flags);
                        } else if ((actor.flags & 32) != 0 && actor.animationId != 25) {
                            actor.vx = 0;
                            actor.vy = 0;
                        }
                    }
                }
                catch (Exception exception) {}
            }
            n = nextTemp;
        }
        if (scriptIndex >= 0) {
            if (scriptFrame < 0) {
                beginScript();
            } else {
                // Script time advances 3 per frame; reaching the frame count in layerIds ends the
                // script.
                scriptTime += 3;
                ++scriptFrame;
                if (scriptFrame >= layerIds[scriptIndex]) {
                    endScript();
                }
            }
        }
        n = 0;
        while (n < actorSlotCount) {
            int n5 = actorSlotFlags[n];
            short s;
            if ((s = slotActor[n]) < 0) {
                // An empty slot is activated when not dragging and either flag 16 is set or its
                // rectangle overlaps the view, as long as flags 4 and 1024 are clear; pendingSlot
                // is activated regardless of the view, while 1024 still blocks it.
                if ((!dragging && (n5 & 16) != 0 || !dragging && rectsOverlap(effectFlags, Game.readRect(n, Actor.rectBuffer))) && (n5 & 4) == 0 && (n5 & 1024) == 0 || pendingSlot == n && (n5 & 1024) == 0) {
                    Game.activateActor(n, false);
                }
            } else {
                Actor actor;
                // A live slot is released and reset only when not dragging, with no connectState,
                // with flags 16 and 32 clear and with its rectangle outside the view.
                if (!dragging && connectState == -1 && (n5 & 16) == 0 && !rectsOverlap(effectFlags, Game.readRect(n, Actor.rectBuffer)) && (n5 & 32) == 0 && (actor = Game.deactivateActor(s)) != null) {
                    actor.reset();
                }
            }
            ++n;
        }
        // The camera eases normally but snaps when active or needsClear is set; active lasts a
        // single frame.
        if (!active && !needsClear) {
            if (!drawDone) {
                Game.updateCamera(true);
            }
        } else {
            if (!drawDone) {
                Game.updateCamera(false);
            }
            active = false;
        }
    }

    private static void computeRelX() {
        // Player x relative to the camera's left edge; Java's % keeps the sign, so a player left
        // of the camera gives a negative value.
        Actor.relativeX = ((Actor.player.x >> 8) - cameraX) % 240;
    }

    public static void clearShake() {
        shaking = false;
        shakeCount = 0;
    }

    /**
     * Saves the camera coordinate on the chosen axis as the centre the shake returns to on every
     * step.
     */
    public static void startShake(boolean bl, boolean bl2, int n) {
        shaking = bl;
        shakeHoriz = bl2;
        shakeCount = n;
        if (shakeHoriz) {
            shakeBase = cameraX;
        } else {
            shakeBase = cameraY;
        }
    }

    /**
     * Draws a red border flashSize pixels thick on all four edges, the side bars filling the gap
     * between the top and bottom bars. Its size does not change while shaking. Starting at 0 with
     * flashGrow false, the border thickens to 5, flips flashGrow, thins back to 0 and stops once
     * the size drops below 0.
     */
    private static void drawFlash(Graphics graphics2) {
        if (!flashing) return;
        int n = flashSize;
        int n2 = 320 - 2 * flashSize;
        graphics2.setColor(16711680);
        graphics2.setClip(0, 0, 240, 320);
        graphics2.fillRect(0, 0, 240, flashSize);
        graphics2.fillRect(0, 320 - flashSize, 240, flashSize);
        graphics2.fillRect(0, n, flashSize, n2);
        graphics2.fillRect(240 - flashSize, n, flashSize, n2);
        if (shaking) return;
        if (flashGrow) {
            --flashSize;
        }
        if (flashSize < 5) {
            if (!flashGrow) {
                ++flashSize;
            }
        } else {
            flashGrow = !flashGrow;
        }
        if (flashSize < 0) {
            flashing = false;
            flashGrow = false;
            flashSize = 0;
        }
    }

    /**
     * Moves the camera back to the saved base, then offsets it by -count and then +count, lowering
     * count after each pair; a count of 3 gives -3, +3, -2, +2, -1, +1, 0 and then stops. Because
     * the base is restored on every call, the shaken axis ignores updateCamera's movement while
     * the shake lasts.
     */
    private static void updateShake() {
        if (!shaking) return;
        if (shakeHoriz) {
            cameraX = shakeBase;
        } else {
            cameraY = shakeBase;
        }
        if (shakePhase >= 2) {
            shakePhase = 0;
            --shakeCount;
        }
        if (shakePhase == 0) {
            if (shakeHoriz) {
                cameraX = cameraX - shakeCount;
            } else {
                cameraY = cameraY - shakeCount;
            }
        } else if (shakePhase == 1) {
            if (shakeHoriz) {
                cameraX = cameraX + shakeCount;
            } else {
                cameraY = cameraY + shakeCount;
            }
        }
        ++shakePhase;
        if (shakeCount <= 0) {
            shaking = false;
            shakePhase = 0;
        }
    }

}
