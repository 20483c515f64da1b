/*
 * Runs the game's full-screen canvas and keeps nearly all shared game state in static fields.
 * saveState packs progress, timers, scores and many Actor tables into the saveData byte array in
 * one fixed order. setScene switches screens and resets per-screen cursors and counters. Loading
 * is done a step at a time: runInitStep and runLoadStep are called once per frame, do the work
 * tied to the current idleFrames value, then advance it. Once idleFrames passes 100 they switch
 * scenes, while drawLoading shows idleFrames as a progress bar. Level resources are chosen by bits
 * of the per-entry masks read from "/a", and actors come from a fixed pool of 70 linked by index
 * arrays.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds its state in statics, so every method works on one shared game instance and the order of
 * calls between them matters.
 */
public final class Game extends FullCanvas implements Runnable, ScreenConstants, SpriteData {
   public static Midlet midlet;
   public static Graphics graphics;
   /**
    * Counts frames on some screens and also acts as the loading percentage that picks the step in
    * runInitStep and runLoadStep.
    */
   public static int idleFrames;
   /**
    * Current screen id; setScene copies the old value into gameMode before replacing it.
    */
   public static int screenState = 0;
   static SpriteSheet[] sprites;
   static SpriteSheet currentSheet;
   public static byte flagByte;
   public static boolean recordsLoaded;
   static short[] shortValues;
   static byte[] byteValues;
   public static int frameCounter2;
   public static DataInputStream dataStream;
   public static int levelCount;
   static byte[] data;
   static Image[] images;
   static AnimationData[] sprites2;
   static Image bgImage;
   static int effectC;
   static int effectD;
   static int effectE;
   static Image lastImage;
   static Image backlineImage;
   static int lastIndex;
   static String[] texts;
   static String[] altTexts;
   public static int progress = 0;
   public static boolean hasResume;
   public static int menuSelection;
   public static int lastKey;
   /**
    * Fixed table of six entries, where -1 sits at position 2.
    */
   static final int[] cursorOrder = new int[]{2, 3, -1, 4, 5, 6};
   static int optionCursor;
   static final Font smallFont;
   static Font altFont;
   static int lineHeight;
   static Image bufferImage;
   public static int cameraScroll;
   public static int frameTick;
   public static int pageCount;
   public static int cursorX;
   public static boolean cancelOpen;
   public static int hudDelay;
   public static int[] colIndex;
   public static int[] rowIndex;
   public static int[] coinCounts;
   public static int coinCount;
   public static int dragY;
   public static int[] itemValues;
   public static int[] counts;
   public static int[] slotsA;
   public static int[] levels;
   public static int cursor;
   public static int blinkPhase;
   public static boolean blinkDirection;
   public static int creditsOffset;
   /**
    * Indexed by progress in runLoadStep to choose the music started when a level finishes loading.
    */
   public static final int[] optionValues;
   public static int activeLevel;
   public static boolean[] hitFlags;
   /**
    * Filled by saveState with the encoded snapshot; it keeps its previous contents if encoding
    * throws.
    */
   static byte[] saveData;
   public static int[] rowOrder;
   public static byte[] extraData;
   /**
    * Nine entries are written by saveState, while resetState zeroes the whole array.
    */
   public static long[] timestamps;
   public static byte difficulty;
   public static long elapsedBase;
   public static long startTime;
   public static long totalTime;
   public static int gameMode;
   private static int loadingFrame;
   public static int loadingTextIndex;
   /**
    * Seventy preallocated actors, reused rather than created per spawn; nextActive, prevActive,
    * sortNext and actorBase are parallel arrays of the same size.
    */
   static Actor[] actorPool;
   /**
    * Next-index links of the actor chain; -1 ends the chain.
    */
   static short[] nextActive;
   static short[] prevActive;
   /**
    * Head of the active chain; -1 means no actor is active.
    */
   static int firstActive;
   /**
    * Index of the first free pool slot after resetSpriteList.
    */
   static int freeHead;
   static short[] sortNext;
   static int[] actorBase;
   static int activeCount;
   static int layerCount;
   static int[] mapWidth;
   static int[] mapHeight;
   /**
    * One byte per tile for each map layer, holding mapWidth times mapHeight entries.
    */
   static byte[][] tileData;
   /**
    * Layer width in pixels, derived from mapWidth at 16 pixels per tile.
    */
   static int[] pixelWidth;
   static int[] pixelHeight;
   /**
    * Slots 0 and 1 are filled at load step 40; updateEffects walks four slots and skips the null
    * ones.
    */
   private static AnimationData[] effectFrames2;
   static int levelStat0;
   static int levelStat1;
   static int levelStat2;
   static int levelStat3;
   static short[] triggerStates;
   static int levelStat4;
   static int levelStat5;
   static int actorA;
   static int actorB;
   static int actorC;
   static int actorD;
   static Actor linkedActor;
   static boolean linkedFlag;
   public static int bannerTimer;
   public static int idleMillis;
   static Image backBuffer;
   static Image[] coinImages;

   /**
    * The field order below is the record format itself, and no lengths or tags are stored, so any
    * reader must read the same fields with the same types and array lengths in this exact order.
    */
   private static void saveState() {
      Object unusedRef = null;

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         // writeByte keeps only the low 8 bits, so progress and the byte-sized fields that follow
         // are stored modulo 256.
         out.writeByte(progress);
         out.writeByte(Actor.playerState);
         // Stores the total play time so far: for example, elapsedBase 60000 with a start 5000 ms
         // ago writes 65000.
         out.writeLong(elapsedBase + (System.currentTimeMillis() - startTime));
         out.writeInt(Actor.score);
         out.writeInt(cameraScroll);
         out.writeByte(Actor.musicMode);
         // Raw bytes with no length prefix, so a reader must know extraData's length in advance.
         out.write(extraData);
         out.writeByte(Actor.effectMode);
         out.writeByte((byte)Actor.soundState);
         out.writeByte((byte)Actor.splashState);
         out.writeByte((byte)Actor.askState);
         out.writeShort(rowOrder[0]);
         out.writeShort(rowOrder[1]);
         out.writeShort(rowOrder[2]);
         out.writeShort(rowOrder[3]);
         // Whole seconds only; 2999 ms is saved as 2.
         out.writeInt(idleMillis / 1000);
         out.writeByte(difficulty);

         int index;
         for(index = 0; index < 9; ++index) {
            out.writeLong(timestamps[index]);
         }

         out.writeInt(Actor.app.cachedImage);
         out.writeInt(Actor.app.cachedImage2);

         // Each array loop writes exactly its current length in elements, so changing an array's
         // size changes the record layout.
         for(index = 0; index < Actor.stats.length; ++index) {
            out.writeInt(Actor.stats[index]);
         }

         for(index = 0; index < Actor.indices.length; ++index) {
            out.writeInt(Actor.indices[index]);
         }

         for(index = 0; index < Actor.statValues.length; ++index) {
            out.writeInt(Actor.statValues[index]);
         }

         for(index = 0; index < Actor.slotIds.length; ++index) {
            out.writeByte(Actor.slotIds[index]);
         }

         out.writeInt(Actor.currentSlot);
         out.writeInt(Actor.selected);

         for(index = 0; index < Actor.timers.length; ++index) {
            out.writeInt(Actor.timers[index]);
         }

         for(index = 0; index < Actor.frames.length; ++index) {
            out.writeInt(Actor.frames[index]);
         }

         for(index = 0; index < Actor.reelIndices.length; ++index) {
            out.writeInt(Actor.reelIndices[index]);
         }

         for(index = 0; index < coinCounts.length; ++index) {
            out.writeInt(coinCounts[index]);
         }

         for(index = 0; index < counts.length; ++index) {
            out.writeInt(counts[index]);
         }

         out.writeInt(pageCount);
         out.writeInt(coinCount);
         out.writeInt(dragY);
         out.writeInt(Actor.extraOffset);
         out.writeInt(Actor.baseOffset);

         for(index = 0; index < Actor.levelFlags.length; ++index) {
            out.writeInt(Actor.levelFlags[index]);
         }

         for(index = 0; index < Actor.cooldowns.length; ++index) {
            out.writeByte(Actor.cooldowns[index]);
         }

         for(index = 0; index < Actor.counters.length; ++index) {
            out.writeInt(Actor.counters[index]);
         }

         for(index = 0; index < Actor.spawnCounts.length; ++index) {
            out.writeInt(Actor.spawnCounts[index]);
         }

         for(index = 0; index < Actor.hitCounts.length; ++index) {
            out.writeInt(Actor.hitCounts[index]);
         }

         for(index = 0; index < Actor.coinTotals.length; ++index) {
            out.writeInt(Actor.coinTotals[index]);
         }

         for(index = 0; index < Actor.rewards.length; ++index) {
            out.writeInt(Actor.rewards[index]);
         }

         for(index = 0; index < Actor.done.length; ++index) {
            out.writeBoolean(Actor.done[index]);
         }

         for(index = 0; index < slotsA.length; ++index) {
            out.writeInt(slotsA[index]);
         }

         for(index = 0; index < levels.length; ++index) {
            out.writeInt(levels[index]);
         }

         out.writeInt(Actor.total);

         for(index = 0; index < colIndex.length; ++index) {
            out.writeInt(colIndex[index]);
         }

         for(index = 0; index < rowIndex.length; ++index) {
            out.writeInt(rowIndex[index]);
         }

         out.writeInt(Actor.wins);
         out.writeInt(Actor.lives);
         out.writeInt(Actor.delay);
         out.writeByte(flagByte);
         out.writeBoolean(recordsLoaded);
         // Closing flushes the DataOutputStream, so buffer holds every byte before toByteArray
         // copies it.
         out.close();
         saveData = buffer.toByteArray();
      } catch (Exception ignored) {
      }

   }

   /**
    * Besides setting screenState, this clears or keeps per-screen counters depending on the target
    * state, so adding a state means checking each condition below.
    */
   public static void setScene(int state) {
      gameMode = screenState;
      screenState = state;
      if (state == 198) {
         layoutCredits(0);
      } else if (state == 152) {
         layoutCredits(1);
      }

      // States 12, 5, 22 and 21 get a random offset from randomInRange(0, 65), state 15 gets 120,
      // and every other state gets 0.
      if (state != 12 && state != 5 && state != 22 && state != 21) {
         if (state == 15) {
            creditsOffset = 120;
         } else {
            creditsOffset = 0;
         }
      } else {
         creditsOffset = randomInRange(0, 65);
      }

      if (state == 4) {
         lastKey = 0;
         hudDelay = 8;
      }

      if (state == 2) {
         frameCounter2 = 0;
      }

      if (state == 9 || state == 22 || state == 3 || state == 20 || state == 19 || state == 23) {
         menuSelection = 0;
      }

      // idleFrames carries over into states 2, 15 and 3; every other state restarts it at 0, which
      // is also where the loading sequence begins.
      if (state != 2 && state != 15 && state != 3) {
         idleFrames = 0;
      }

      // Only state 12 keeps its cursor position.
      if (state != 12) {
         cursor = 0;
      }

      blinkPhase = 0;
      blinkDirection = false;
      bannerTimer = 0;
      // Whatever was set above, menuSelection ends at 0 for every state except 16, which keeps its
      // old value.
      if (state != 16) {
         menuSelection = 0;
      }

      // Chooses which of the texts entries from index 254 onward drawLoading shows as its hint
      // line.
      loadingTextIndex = randomInRange(0, 25);
   }

   /**
    * Draws the loading screen for one frame from idleFrames and the hint index chosen by setScene.
    */
   private static void drawLoading() {
      clearScreen(graphics, 2696484);
      drawPanel(30, 53, 180, 190, Integer.MIN_VALUE, 6777171, 16777215, 1, 15);
      // Bar length scales the 240-pixel width by the percentage; for example, idleFrames 45 gives
      // 240 * 45 / 100 = 108 pixels.
      int barWidth = 240 * idleFrames / 100;
      graphics.setColor(6841936);
      graphics.fillRect(0, 310, 240, 5);
      graphics.setColor(16711680);
      graphics.fillRect(0, 310, barWidth, 5);
      graphics.setColor(16777215);
      if (idleFrames > 100) {
         idleFrames = 100;
      }

      drawParagraph(texts[145], 0, 120, 57, 1, 1, 240, false, 16777215, false, false, 0);
      drawParagraph(texts[254 + loadingTextIndex], 0, 40, 81, 0, 6, 170, false, 16777215, false, false, 0);
      // Anchor 33 is HCENTER plus BOTTOM, so the caption is centred at x 120 with its baseline
      // area ending at y 310.
      graphics.drawString(texts[146], 120, 310, 33);
      // Cycles loadingFrame through 0, 1, 2, 3 and back to 0.
      loadingFrame = loadingFrame + 1 >= 4 ? 0 : ++loadingFrame;
   }

   /**
    * Resource "/s" holds two blocks, each made of a short string count, an int byte length, then
    * that many UTF strings.
    */
   private static void loadStrings() throws Exception {
      DataInputStream stream;
      short count = (stream = new DataInputStream("".getClass().getResourceAsStream("/s"))).readShort();
      int skipLength = stream.readInt();
      int index;
      // The main table is read only once; on later calls its byte length is used to skip past it,
      // so only altTexts is rebuilt.
      if (texts == null) {
         texts = new String[count];

         for(index = 0; index < count; ++index) {
            texts[index] = stream.readUTF();
         }
      } else {
         stream.skip((long)skipLength);
      }

      count = stream.readShort();
      // The second block's byte length is read only to move the stream past it.
      stream.readInt();
      altTexts = new String[count];

      for(index = 0; index < count; ++index) {
         altTexts[index] = stream.readUTF();
      }

      stream.close();
   }

   /**
    * Resource "/pv" is an array of six-int records of 24 bytes each; for example, entry 3 skips 72
    * bytes and returns the fourth record.
    */
   public static int[] loadMetrics(int entry) throws Exception {
      int[] values = new int[6];
      DataInputStream stream;
      (stream = new DataInputStream("".getClass().getResourceAsStream("/pv"))).skip((long)(entry * 6 * 4));

      for(int index = 0; index < 6; ++index) {
         values[index] = stream.readInt();
      }

      return values;
   }

   /**
    * Performs one step of level loading per call, picked by idleFrames; values with no case do
    * nothing but still advance the counter.
    */
   private static void runLoadStep() {
      try {
         // Starting from 0, the counter visits 0, 5, ... 100, so each case below runs exactly once
         // per load.
         switch (idleFrames) {
            case 15:
               Actor.ready = false;
               Actor.changed = false;

               int index;
               for(index = 0; index < triggerStates.length; ++index) {
                  triggerStates[index] = 0;
               }

               for(index = 0; index < Actor.pendingSlots.length; ++index) {
                  Actor.pendingSlots[index] = null;
               }

               Actor.pending = false;
               SoundPlayer.stopMusic();
               break;
            case 20:
               initLevelState();
               initSpriteState();
               collectGarbage();
               loadItemImages();
               break;
            case 25:
               loadChunk(progress);
               break;
            case 30:
               loadEntries();
               images[9] = Image.createImage("/levelStr");
               images[18] = Image.createImage("/soul");
               // Bit progress of each entry's mask marks whether that level needs the image; for
               // progress 2 the test uses mask 4.
               if ((SpriteSheet.tempLongs[20] & (long)(1 << progress)) != 0L) {
                  images[20] = Image.createImage("/jiguan");
               }

               if ((SpriteSheet.tempLongs[11] & (long)(1 << progress)) != 0L) {
                  images[11] = Image.createImage("/npc");
               }

               if ((SpriteSheet.tempLongs[19] & (long)(1 << progress)) != 0L) {
                  images[19] = Image.createImage("/Seal");
               }
               break;
            case 35:
               if ((SpriteSheet.tempLongs[25] & (long)(1 << progress)) != 0L) {
                  images[25] = Image.createImage("/boss2");
               }

               images[12] = Image.createImage("/jianzhong");
               if ((SpriteSheet.tempLongs[17] & (long)(1 << progress)) != 0L) {
                  images[17] = Image.createImage("/snow3");
               }
               break;
            case 40:
               // Levels below 5 use one pair of effect animations, and later levels use the other
               // pair.
               if (progress < 5) {
                  effectFrames2[0] = new AnimationData(new DataInputStream("".getClass().getResourceAsStream("/fr_1")));
                  effectFrames2[1] = new AnimationData(new DataInputStream("".getClass().getResourceAsStream("/fr_2")));
               } else {
                  effectFrames2[0] = new AnimationData(new DataInputStream("".getClass().getResourceAsStream("/snow1")));
                  effectFrames2[1] = new AnimationData(new DataInputStream("".getClass().getResourceAsStream("/snow2")));
               }
               break;
            case 55:
               setPanelMode(progress);
               break;
            case 60:
               effectC = 0;
               effectD = 0;
               effectE = 0;
               activeLevel = progress;
               hitFlags[0] = false;
               hitFlags[1] = false;
               hitFlags[2] = false;
               hitFlags[3] = false;
               if ((SpriteSheet.tempLongs[16] & (long)(1 << progress)) != 0L) {
                  images[16] = Image.createImage("/for_3");
               }

               // One goat image is loaded when either slot 21 or slot 22 needs it and shared by
               // whichever slots are flagged; the goblin slots below work the same way.
               if ((SpriteSheet.tempLongs[21] & (long)(1 << progress)) != 0L || (SpriteSheet.tempLongs[22] & (long)(1 << progress)) != 0L) {
                  Image goatImage = Image.createImage("/goat");
                  if ((SpriteSheet.tempLongs[21] & (long)(1 << progress)) != 0L) {
                     images[21] = goatImage;
                  }

                  if ((SpriteSheet.tempLongs[22] & (long)(1 << progress)) != 0L) {
                     images[22] = goatImage;
                  }
               }

               if ((SpriteSheet.tempLongs[23] & (long)(1 << progress)) != 0L || (SpriteSheet.tempLongs[24] & (long)(1 << progress)) != 0L) {
                  Image goblinImage = Image.createImage("/goblin");
                  if ((SpriteSheet.tempLongs[23] & (long)(1 << progress)) != 0L) {
                     images[23] = goblinImage;
                  }

                  if ((SpriteSheet.tempLongs[24] & (long)(1 << progress)) != 0L) {
                     images[24] = goblinImage;
                  }
               }
               break;
            case 65:
               images[14] = Image.createImage("/hurtEf");
               break;
            case 75:
               images[0] = Image.createImage("/pcg");
               // Slots 0 to 2 all share one image, as do coin images 0 to 3 and 4 to 5 below.
               images[1] = images[0];
               images[2] = images[0];
               images[3] = Image.createImage("/daoguang");
               images[4] = Image.createImage("/wq1");
               images[5] = Image.createImage("/wq4");
               break;
            case 80:
               backBuffer = Image.createImage("/co_n");
               coinImages[0] = Image.createImage("/co_n_01");
               coinImages[2] = coinImages[0];
               coinImages[1] = coinImages[0];
               coinImages[3] = coinImages[0];
               coinImages[4] = Image.createImage("/co_c");
               coinImages[5] = coinImages[4];
               updateSprites(1000);
               collectGarbage();
               break;
            case 90:
               // Animation data is cleared and memory collected before the map is read, since the
               // map load allocates one large buffer.
               AnimationData.clearAnimation(3, true);
               collectGarbage();
               loadLevelMap(progress);
               break;
            case 95:
               collectGarbage();
               initActors();
               collectGarbage();
         }
      } catch (Exception ignored) {
      }

      idleFrames += 5;
      // After the step at 100 the counter reaches 105, which ends loading, opens screen 15 and
      // starts the level's music.
      if (idleFrames > 100) {
         setScene(15);
         SoundPlayer.playMusic(optionValues[progress]);
      }

   }

   /**
    * Returns progress, counters, actor tables and timing to new-game values, and then calls
    * resetTables.
    */
   private static void resetState() {
      progress = 0;
      totalTime = 0L;

      int index;
      for(index = 0; index < Actor.levelFlags.length; ++index) {
         Actor.levelFlags[index] = 0;
      }

      for(index = 0; index < Actor.cooldowns.length; ++index) {
         Actor.cooldowns[index] = 0;
      }

      for(index = 0; index < Actor.extraCounts.length; ++index) {
         Actor.extraCounts[index] = 0;
      }

      for(index = 0; index < Actor.counters.length; ++index) {
         Actor.counters[index] = 0;
      }

      for(index = 0; index < Actor.spawnCounts.length; ++index) {
         Actor.spawnCounts[index] = 0;
      }

      for(index = 0; index < Actor.hitCounts.length; ++index) {
         Actor.hitCounts[index] = 0;
      }

      for(index = 0; index < Actor.coinTotals.length; ++index) {
         Actor.coinTotals[index] = 0;
      }

      for(index = 0; index < Actor.rewards.length; ++index) {
         Actor.rewards[index] = 0;
      }

      Actor.total = 0;

      for(index = 0; index < Actor.done.length; ++index) {
         Actor.done[index] = false;
      }

      for(index = 0; index < timestamps.length; ++index) {
         timestamps[index] = 0L;
      }

      for(index = 0; index < triggerStates.length; ++index) {
         triggerStates[index] = 0;
      }

      actorA = 0;
      actorB = 0;
      actorC = 0;
      actorD = 0;
      linkedActor = null;
      linkedFlag = false;
      levelStat0 = 0;
      levelStat1 = 0;
      levelStat2 = 0;
      levelStat3 = 0;
      levelStat4 = 0;
      levelStat5 = 0;
      // Replaces the pool with a fresh four-element array, matching the limits of 4 set just
      // below.
      Actor.pool = null;
      Actor.pool = new Actor[4];
      Actor.maxA = 4;
      Actor.maxB = 4;
      Actor.resetA = 0;
      Actor.resetB = 0;

      for(index = 0; index < Actor.stats.length; ++index) {
         Actor.stats[index] = 0;
      }

      // Entry 0 starts at 0 and the rest at -1, which marks them empty; slotIds below follows the
      // same pattern.
      for(index = 0; index < Actor.indices.length; ++index) {
         if (index == 0) {
            Actor.indices[index] = 0;
         } else {
            Actor.indices[index] = -1;
         }
      }

      for(index = 0; index < Actor.slotIds.length; ++index) {
         if (index == 0) {
            Actor.slotIds[index] = 0;
         } else {
            Actor.slotIds[index] = -1;
         }
      }

      Actor.currentSlot = 0;
      Actor.selected = 0;

      for(index = 0; index < Actor.timers.length; ++index) {
         Actor.timers[index] = 0;
      }

      for(index = 0; index < Actor.frames.length; ++index) {
         Actor.frames[index] = 0;
      }

      for(index = 0; index < Actor.reelIndices.length; ++index) {
         Actor.reelIndices[index] = -1;
      }

      int[] initialCoins;
      // A new game starts with 5 in coinCounts slot 1 and every other count at 0.
      coinCounts = initialCoins = new int[]{0, 5, 0, 0, 0};
      int[] initialCounts;
      counts = initialCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      Actor.playerState = 0;
      Actor.score = 0;
      pageCount = 1;
      cursorX = 0;
      frameTick = 0;
      // resetTables installs fresh reelIndices, slotIds and indices arrays, so those values come
      // from its literals in the end.
      resetTables();
   }

   /**
    * Replaces the reel, slot and index tables with new arrays, clears slotsA, levels, timers and
    * frames, and recomputes extraOffset.
    */
   public static void resetTables() {
      int[] reels = new int[]{-1, -1, -1, -1};
      byte[] slots = new byte[]{0, -1, -1};
      Actor.reelIndices = reels;
      Actor.slotIds = slots;
      Actor.selected = 0;
      Actor.currentSlot = 0;
      int[] indexTable = new int[]{0, -1, -1, -1, -1};
      Actor.indices = indexTable;
      Actor.total = 0;

      int index;
      for(index = 0; index < slotsA.length; ++index) {
         slotsA[index] = 0;
      }

      for(index = 0; index < levels.length; ++index) {
         levels[index] = 0;
      }

      // Clears frames with the same index, so it relies on frames being at least as long as
      // timers.
      for(index = 0; index < Actor.timers.length; ++index) {
         Actor.timers[index] = 0;
         Actor.frames[index] = 0;
      }

      Actor.baseOffset = 0;
      // With baseOffset at 0, coinCount 2 and dragY 1 this gives 2 * limitTable[1] +
      // limitTable[0].
      Actor.extraOffset = Actor.baseOffset + coinCount * SpriteData.limitTable[1] + dragY * SpriteData.limitTable[0];
   }

   /**
    * Performs one step of startup loading per call, advancing idleFrames by 10 so that steps 0
    * through 100 run once each.
    */
   private static void runInitStep() throws Exception {
      try {
         switch (idleFrames) {
            case 10:
               SoundPlayer.stopMusic();
               resetState();
               break;
            case 20:
               initLevelState();
               loadItemImages();
               break;
            case 30:
               Sprite.releaseAll();
               break;
            case 40:
               bgImage = Image.createImage("/logo.png");
               break;
            case 70:
               // The level index is loaded only the first time; later runs reuse sprites.
               if (sprites == null) {
                  loadLevelIndex();
               }
               break;
            case 80:
               Image.createImage("/more.png");
               lastImage = Image.createImage("/last.png");
               backlineImage = Image.createImage("/backline.png");
               lastIndex = 0;
               break;
            case 100:
               images[0] = Image.createImage("/pcg");
               AnimationData.clearAnimation(0, true);
               AnimationData.clearAnimation(1, true);
         }
      } catch (Exception ignored) {
      }

      idleFrames += 10;
      // After the step at 100 the counter becomes 110, which opens screen 2 and starts track 0.
      if (idleFrames > 100) {
         setScene(2);
         SoundPlayer.playMusic(0);
      }

   }

   /**
    * Selects animation 0 on every entry that has both a sprite sheet and animation data, then
    * starts channel 0 for the given duration.
    */
   private static void updateSprites(int duration) {
      for(int index = 0; index < levelCount; ++index) {
         if (sprites[index] != null && sprites2[index] != null) {
            sprites2[index].selectAnimation(0);
         }
      }

      AnimationData.initAnimation(0, duration);
   }

   /**
    * Same as updateSprites, but for the four effect slots on channel 1.
    */
   private static void updateEffects(int duration) {
      for(int index = 0; index < 4; ++index) {
         if (effectFrames2[index] != null) {
            effectFrames2[index].selectAnimation(1);
         }
      }

      AnimationData.initAnimation(1, duration);
   }

   /**
    * "/a" holds an unsigned short count, then one byte plus one 64-bit level mask per entry, then
    * per entry an ignored unsigned short followed by sheet data.
    */
   private static void loadLevelIndex() throws Exception {
      dataStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
      levelCount = dataStream.readUnsignedShort();
      // images and sprites2 are allocated once and kept across reloads, while data and the masks
      // are rebuilt every time.
      if (images == null) {
         images = new Image[levelCount];
         sprites2 = new AnimationData[levelCount];
      }

      data = new byte[levelCount];
      SpriteSheet.tempLongs = new long[levelCount];

      int index;
      for(index = 0; index < levelCount; ++index) {
         data[index] = dataStream.readByte();
         SpriteSheet.tempLongs[index] = dataStream.readLong();
      }

      sprites = new SpriteSheet[levelCount];
      SpriteSheet.tempInts = new int[levelCount];

      for(index = 0; index < levelCount; ++index) {
         dataStream.readUnsignedShort();
         SpriteSheet sheet = new SpriteSheet();
         sprites[index] = sheet;
         sheet.load(dataStream);
         // Stores each sheet's frame count by entry index for later lookup.
         SpriteSheet.tempInts[index] = sheet.frameCount;
      }

      dataStream.close();
      dataStream = null;
   }

   /**
    * The map section starts with a layer count byte; each layer then has a short width, a short
    * height, two skipped bytes and width times height tile bytes.
    */
   private static void loadLevelMap(int level) throws Exception {
      DataInputStream stream = openSection(new StringBuffer().append("/l").append(level).toString(), 0);
      int size;
      byte[] bytes = new byte[size = sectionSize(0)];
      stream.readFully(bytes, 0, size);
      stream.close();
      System.gc();
      int offset = 0;
      layerCount = bytes[0];
      ++offset;
      tileData = new byte[layerCount][];
      mapWidth = new int[layerCount];
      mapHeight = new int[layerCount];
      pixelWidth = new int[layerCount];
      pixelHeight = new int[layerCount];

      for(int layer = 0; layer < layerCount; ++layer) {
         mapWidth[layer] = readShortAt(bytes, offset);
         offset += 2;
         mapHeight[layer] = readShortAt(bytes, offset);
         offset += 2;
         // Tiles are 16 pixels square, so a 20-tile-wide layer is 320 pixels wide.
         pixelWidth[layer] = mapWidth[layer] * 16;
         pixelHeight[layer] = mapHeight[layer] * 16;
         ++offset;
         ++offset;
         tileData[layer] = new byte[mapWidth[layer] * mapHeight[layer]];
         copyBytes(bytes, offset, tileData[layer]);
         // Moves past this layer's tiles; the first layer's tiles begin at offset 7 (1 count byte
         // plus 2 + 2 + 2 header bytes).
         offset += tileData[layer].length;
      }

      System.gc();
   }

   /**
    * Creates all 70 actors up front, so later spawning only relinks indices and never allocates.
    */
   private static void initActorPool() {
      actorPool = new Actor[70];
      nextActive = new short[70];
      prevActive = new short[70];
      sortNext = new short[70];
      actorBase = new int[70];

      for(int index = 0; index < 70; ++index) {
         actorPool[index] = new Actor();
      }

   }

   /**
    * Puts every pool slot back in order and clears each actor, leaving no active actors.
    */
   private static void resetSpriteList() {
      activeCount = 0;

      for(int index = 0; index < 70; ++index) {
         // Links slot i to i + 1 and i - 1, making the whole pool one chain; the ends are set to
         // -1 after the loop.
         nextActive[index] = (short)(index + 1);
         prevActive[index] = (short)(index - 1);
         actorPool[index].slot = -1;
         // Drops both body references before reset, so a reused actor keeps no links from its
         // previous life.
         if (actorPool[index].body != null && (actorPool[index].body.bodyA != null || actorPool[index].body.bodyB != null)) {
            actorPool[index].body.bodyA = null;
            actorPool[index].body.bodyB = null;
         }

         actorPool[index].reset();
         // Gives each slot a distinct negative base, so slot 0 gets -64 and slot 5 gets -69.
         actorBase[index] = -index - 64;
      }

      prevActive[0] = -1;
      nextActive[69] = -1;
      // An empty active chain is marked by -1, and the free chain begins at slot 0.
      firstActive = -1;
      freeHead = 0;
   }

   static {
      // In MIDP these arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, and lineHeight below
      // is taken from that font.
      smallFont = Font.getFont(0, 0, 8);
      lineHeight = smallFont.getHeight();
      cameraScroll = 0;
      frameTick = 0;
      pageCount = 1;
      cursorX = 0;
   }
}
