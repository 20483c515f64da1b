/*
 * Implements a full-screen canvas whose static helpers draw the start and splash screens, the
 * level-name banner animation, letterbox fade bars and text, and read and write save slots in the
 * record store. Text takes one of two paths. drawTextBlock tries bitmap glyphs through layoutText
 * and drawGlyph, and falls back to drawWrappedText with the system font. drawParagraph lays out
 * lines and passes each one to drawStyledText. Every drawing helper paints through the shared
 * graphics field, so it must be set first. Saves put one record per slot; loadSlotSummaries reads
 * only the headers, while loadGame and readSaveData restore the full state.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the drawing code and the save code share one set of fields with Actor
 * rather than per-instance state.
 */
public final class Game extends FullCanvas implements Runnable, ScreenConstants, SpriteData {
  /**
   * Redraws the panel and polls keys on every call; leaving depends only on the scene change made
   * here. The first key path puts the hero back at Actor.spawnX/spawnY in state 0, sets fadeTimer
   * to 70, takes one from the last coinCounts entry and resumes music. The second only switches to
   * scene 26.
   */
  private static void showStartScreen() {
    Actor.hudVisible = false;
    drawFramedBox(0, 0, 240, 320, -1610612736, 0, 0, graphics);
    drawPanel(32, 111, 176, 98, -1610612736, 6777171, 16777215, 2, 15);
    graphics.setColor(16777215);
    graphics.setClip(0, 0, 240, 320);
    // Both lines are centred on x 120, the middle of the 176-wide panel starting at 32, and the
    // pair is centred in the panel's 98-pixel height. With lineHeight 14 the first line starts at
    // 111 + (98 - 30) / 2 = 145 and the second at 158.
    drawParagraph(texts[95], 0, 120, 111 + (98 - 2 * lineHeight - 2) / 2, 1, 2, 176, false, 16777215, false, false, 0);
    drawParagraph(texts[96], 0, 120, 111 + (98 - 2 * lineHeight - 2) / 2 + lineHeight - 1, 1, 2, 176, false, 16777215, false, false, 0);
    if (isKeyHeld(1114112)) {
      setScene(15);
      fadeTimer = 70;
      Actor.hero.setState(0);
      Actor.hero.x = Actor.spawnX;
      Actor.hero.y = Actor.spawnY;
      coinCounts[coinCounts.length - 1]--;
      SoundManager.resumeMusic();
    } else if (isKeyHeld(131072)) {
      setScene(26);
    } 
  }
  
  /**
   * The four images load on the first call and stay in icons until the confirm key clears it, so
   * they load again on the next visit. A failed load only prints the trace and leaves that entry
   * null.
   */
  private static void drawSplash(Graphics g) {
    if (icons == null) {
      String[] names = { "qqOne", "qqTwo", "npc3", "npc7" };
      icons = new Image[names.length];
      int i;
      for (i = 0; i < icons.length; i++) {
        try {
          icons[i] = Image.createImage("/" + names[i]);
        } catch (IOException e) {
          e.printStackTrace();
        } 
      } 
    } 
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(10766080);
    g.fillRect(38, 150, 175, 4);
    g.setColor(9175040);
    g.fillRect(38, 154, 175, 49);
    g.setColor(10766080);
    g.fillRect(38, 203, 175, 4);
    g.drawImage(icons[0], 42, 59, 0);
    g.drawImage(icons[1], 107, 220, 0);
    g.drawImage(icons[3], 58, 106, 0);
    // Transform 2 is Sprite.TRANS_MIRROR, so the third image is drawn flipped left to right.
    g.drawRegion(icons[2], 0, 0, icons[2].getWidth(), icons[2].getHeight(), 2, 106, 119, 0);
    if (isKeyHeld(1114112)) {
      icons = null;
      progress = 2;
      setScene(12);
      SoundManager.pauseMusic();
    } 
  }
  
  /**
   * Has two modes. If any of the first four hitFlags is set, the banner for activeLevel is drawn
   * still. Otherwise, while sceneCounter is not negative, the banner for activeLevel + 1 plays an
   * animation whose state carries across calls in sceneCounter, slideY and lastIndex. Each text is
   * drawn twice, first in the darker colour one pixel up and left as a shadow.
   */
  private static void drawBanner(Graphics g) {
    if (hitFlags[0] || hitFlags[1] || hitFlags[2] || hitFlags[3]) {
      String lstr = "", rstr = "", text = texts[slotIds[activeLevel]];
      char[] chars = text.toCharArray();
      boolean div = false;
      // a '|' splits the banner into a left and a right part
      for (int j = 0; j < chars.length; j++) {
        if (text.charAt(j) == '|') {
          div = true;
          lstr = text.substring(0, j);
          rstr = text.substring(j + 1, chars.length);
          break;
        } 
      } 
      // With oft and by both equal to lineHeight, the right part's y reduces to 108. Anchor 24 is
      // RIGHT|TOP, so that part ends at x 191, while the left part starts at x 50.
      int oft = lineHeight, by = lineHeight;
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      g.fillRect(50, 106, 140, 1);
      g.setColor(6316128);
      g.fillRect(51, 107, 140, 1);
      if (div) {
        g.setColor(6316128);
        g.drawString(lstr, 49, 103 - oft, 0);
        g.drawString(rstr, 190, 108 + oft - by, 24);
        g.setColor(16777215);
        g.drawString(lstr, 50, 104 - oft, 0);
        g.drawString(rstr, 191, 109 + oft - by, 24);
      } else {
        g.setColor(6316128);
        // Anchor 33 is HCENTER|BOTTOM, so undivided text sits centred just above the underline at
        // y 106.
        g.drawString(text, 119, 103, 33);
        g.setColor(16777215);
        g.drawString(text, 120, 104, 33);
      } 
    } else if (sceneCounter >= 0) {
      String lstr = "", rstr = "", text;
      // Progress 0 cancels the animation by making sceneCounter negative, which skips this branch
      // on later calls too.
      if (progress == 0) {
        sceneCounter = -1;
        return;
      } 
      text = texts[slotIds[activeLevel + 1]];
      char[] chars = text.toCharArray();
      boolean div = false;
      for (int j = 0; j < chars.length; j++) {
        if (text.charAt(j) == '|') {
          div = true;
          lstr = text.substring(0, j);
          rstr = text.substring(j + 1, chars.length);
          break;
        } 
      } 
      int oft = lineHeight, by = lineHeight;
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      // The underline spans 120 plus or minus sceneCounter. It grows 3 pixels per side per call
      // while slideY is not negative, and shrinks after slideY drops below zero; once sceneCounter
      // is negative this branch stops.
      g.fillRect(120 - sceneCounter, 106, sceneCounter * 2, 1);
      g.setColor(6316128);
      g.fillRect(121 - sceneCounter, 107, sceneCounter * 2, 1);
      if (slideY < 0) {
        sceneCounter -= 3;
      } else {
        sceneCounter += 3;
      } 
      // When the step pushes sceneCounter past 70, it is taken back by 3, so the width holds
      // still. Counting 0, 3, ..., 69, the next step gives 72 and returns to 69. The text is drawn
      // and slideY moved only in this held state.
      if (sceneCounter > 70) {
        sceneCounter -= 3;
        if (div) {
          g.setColor(6316128);
          // The clip is a band slideY pixels tall just above y 104, or just below y 109 for the
          // right part. The text therefore rises out of the underline as slideY grows and sinks
          // back as it shrinks; at slideY 0 nothing shows.
          g.setClip(0, 104 - slideY, 240, slideY);
          g.drawString(lstr, 120 - sceneCounter - 1, 103 - slideY, 0);
          g.setClip(0, 109, 240, slideY);
          g.drawString(rstr, 120 + sceneCounter, 108 + slideY - by, 24);
          g.setColor(16777215);
          g.setClip(0, 104 - slideY, 240, slideY);
          g.drawString(lstr, 120 - sceneCounter, 104 - slideY, 0);
          g.setClip(0, 109, 240, slideY);
          g.drawString(rstr, 121 + sceneCounter, 109 + slideY - by, 24);
        } else {
          g.setColor(6316128);
          g.setClip(0, 104 - slideY, 240, slideY);
          g.drawString(text, 119, 103 - slideY, 17);
          g.setColor(16777215);
          g.setClip(0, 104 - slideY, 240, slideY);
          g.drawString(text, 120, 104 - slideY, 17);
        } 
        // slideY climbs by 1 until it passes oft, then is clamped to oft while lastIndex counts
        // those calls. Once lastIndex exceeds 20, slideY counts down. With lineHeight 14 the text
        // stays fully open for about 21 calls, and after slideY reaches -1 the underline starts
        // shrinking.
        if (lastIndex > 20) {
          slideY--;
        } else {
          slideY++;
        } 
        if (slideY <= oft)
          return; 
        slideY = oft;
        lastIndex++;
      } 
    } 
  }
  
  /**
   * While dragging is set, black bars grow 5 pixels per call from the top and bottom edges until
   * each is sy tall. When it is clear, fadeAmount only counts back toward 0 and this call draws no
   * bars.
   */
  private static void drawFade(Graphics g, int sy) {
    g.setClip(0, 0, 240, 320);
    if (dragging) {
      fadeAmount += 5;
      if (fadeAmount >= sy)
        fadeAmount = sy; 
      graphics.setColor(0);
      g.fillRect(0, 0, 240, fadeAmount);
      g.fillRect(0, 320 - fadeAmount, 240, fadeAmount);
    } else {
      fadeAmount -= 5;
      if (fadeAmount >= 0)
        return; 
      fadeAmount = 0;
    } 
  }
  
  /**
   * Follows the MIDP shutdown order: destroyApp does the MIDlet's clean-up first, then
   * notifyDestroyed tells the device the MIDlet has ended.
   */
  private static void quitApp() {
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }
  
  /**
   * Adds one pixel of spacing to the glyph cell, so a 7 by 9 glyph gives advance 8 and line step
   * 10. Always returns 0.
   */
  static int setGlyphSize(int w, int h) {
    glyphAdvance = w + 1;
    glyphHeight = h + 1;
    return 0;
  }
  
  /**
   * Returns the x advance: 3 for a space, which draws nothing; glyphAdvance when the character is
   * in the mode's table and drawn as frame p of iconSprites; and 0 when it is not found. The frame
   * is the mode's base plus the character's table position, so in mode 3 the character '5' sits at
   * index 7 and frame digitBase + 7 is drawn.
   */
  private static int drawGlyph(int page, char c, int mode, int x, int y) {
    boolean ok = false;
    int w = 0;
    int p;
    if (c == ' ') {
      w = 3;
    } else {
      switch (mode) {
        case 3:
          p = "/x0123456789-:".indexOf(c) + digitBase;
          if (p >= digitBase) {
            ok = true;
            iconSprites.draw(page, p, x, y, false, false);
            break;
          } 
          ok = false;
          break;
        case 4:
          p = "".indexOf(c) + letterBase;
          if (p >= letterBase) {
            ok = true;
            iconSprites.draw(page, p, x, y, false, false);
            break;
          } 
          ok = false;
          break;
        case 5:
          p = "".indexOf(c) + punctBase;
          if (p >= punctBase) {
            ok = true;
            iconSprites.draw(page, p, x, y, false, false);
            break;
          } 
          ok = false;
          break;
        case 6:
          p = "".indexOf(c) + iconBase;
          if (p >= iconBase) {
            ok = true;
            iconSprites.draw(page, p, x, y, false, false);
          } else {
            ok = false;
          } 
          break;
        case 1:
          // Mode 1 uses the character's position in this string as the frame, with no base offset.
          p = "等级战魂完成时间生命魔力防御攻击经验值".indexOf(c);
          if (p >= 0) {
            ok = true;
            iconSprites.draw(page, p, x, y, false, false);
            break;
          } 
          ok = false;
          break;
        case 2:
          p = "".indexOf(c) + symbolBase;
          if (p >= symbolBase) {
            ok = true;
            iconSprites.draw(page, p, x, y, false, false);
          } else {
            ok = false;
          } 
          break;
      } 
      if (ok)
        w = glyphAdvance; 
    } 
    return w;
  }
  
  /**
   * currentFont is null until something assigns it (drawParagraph sets smallFont), so a font must
   * be set before this is called.
   */
  private static int measureChar(char c) {
    return currentFont.charWidth(c);
  }
  
  /**
   * Draws s from index start as bitmap glyphs, moving x by each advance and starting a new line at
   * baseX once curLen reaches lineLen. Returns false when every character is drawn or the next
   * line would start below 320 - glyphHeight. Returns true when any character throws, which
   * drawTextBlock takes as the cue to use the system font.
   */
  private static boolean layoutText(int page, String s, int start, int x, int y, int lineLen, int align, int baseSpr) {
    // Both sizes start at zero, so curLen and the line step grow only by what glyphAdvance and
    // glyphHeight hold as each character is reached.
    glyphAdvance = 0;
    glyphHeight = 0;
    int curLen = 0;
    int curH = 0;
    int baseX = x;
    int baseY = y;
    int curSpr = baseSpr;
    int atlasLeft = 0;
    int slen = s.length();
    // Align 8 shifts the start left by the full lineLen and align 1 by half of it. The shift
    // applies only to the first line, because wrapped lines restart at baseX.
    if (align == 8) {
      x -= lineLen;
    } else if (align == 1) {
      x -= lineLen / 2;
    } 
    for (int i = start; i < slen; i++) {
      try {
        curLen += glyphAdvance;
        if (curLen >= lineLen) {
          curLen = 0;
          curH += glyphHeight;
          x = baseX;
          y = baseY + curH;
          if (y > 320 - glyphHeight)
            return false; 
        } 
        // With clipText set, cameraMode takes the current line position plus 40 on every
        // character.
        if (clipText)
          cameraMode = (short)(curLen + 40); 
        // an 'x' switches the next glyph to the digit set
        if (s.charAt(i) == 'x') {
          curSpr = 3;
          atlasLeft = 1;
        } 
        if (atlasLeft == 0) {
          x += drawGlyph(page, s.charAt(i), baseSpr, x, y);
        } else {
          x += drawGlyph(page, s.charAt(i), curSpr, x, y);
          atlasLeft--;
        } 
      } catch (Exception e) {
        return true;
      } 
    } 
    return false;
  }
  
  /**
   * The fallback redraws the whole string from the original x and y, including any characters
   * already drawn as glyphs.
   */
  private static void drawTextBlock(int page, String s, int start, int x, int y, int align, int lineLen, int baseSpr) {
    if (layoutText(page, s, start, x, y, lineLen, align, baseSpr))
      drawWrappedText(s, x, y, align, lineLen); 
  }
  
  /**
   * Draws s in white with smallFont, wrapping by pixel width; s must be non-empty because of
   * charAt(0). A line is cut once its running width exceeds lineLen minus the first character's
   * width, and the crossing character stays on that line. For example, with lineLen 100 and an
   * 8-pixel first character, the cut comes once the width passes 92.
   */
  private static void drawWrappedText(String s, int x, int y, int align, int lineLen) {
    int w = smallFont.stringWidth(s);
    int sw = smallFont.charWidth(s.charAt(0));
    graphics.setColor(16777215);
    graphics.setClip(0, 0, 240, 320);
    if (w > lineLen) {
      int curLen = 0;
      int st = 0;
      for (int i = 0; i < s.length(); i++) {
        curLen += smallFont.charWidth(s.charAt(i));
        if (curLen > lineLen - sw) {
          // Anchors 8 and 1 (RIGHT and HCENTER) gain TOP, becoming 24 and 17. Other values pass
          // unchanged, and because the converted values no longer match, the mapping happens only
          // once.
          if (align == 8) {
            align = 24;
          } else if (align == 1) {
            align = 17;
          } 
          graphics.drawString(s.substring(st, i + 1), x, y, align);
          st = i + 1;
          curLen = 0;
          y += lineHeight;
        } 
      } 
      // Whatever follows the last cut becomes the final line.
      if (st != s.length()) {
        if (align == 8) {
          align = 24;
        } else if (align == 1) {
          align = 17;
        } 
        graphics.drawString(s.substring(st, s.length()), x, y, align);
      } 
    } else {
      if (align == 8) {
        align = 24;
      } else if (align == 1) {
        align = 17;
      } 
      graphics.drawString(s, x, y, align);
    } 
  }
  
  // Draws up to the given number of lines; in measure mode returns the height used,
  // otherwise the index to continue from, -1 when the text is done, 0 when off screen.
  private static int drawParagraph(String text, int start, int x, int y, int align, int lines, int width, boolean wrap, int color, boolean measureOnly, boolean shadow, int style) {
    // lh starts at one line's height, so measuring a single-line text returns the font height + 1,
    // and each further line adds the same again.
    int len, i = start;
    if (!measureOnly)
      graphics.setClip(0, 0, 240, 320); 
    currentFont = smallFont;
    int lh = currentFont.getHeight() + 1;
    int idx = i;
    len = text.length();
    while (lines > 0) {
      int strW = 0;
      // In wrap mode, lines split only at '|' and width is ignored; the '|' itself is skipped by
      // the idx++ below. Otherwise characters are taken while the running width stays below width,
      // and width 0 means no limit.
      if (wrap) {
        for (; idx < len && text.charAt(idx) != '|'; idx++)
          strW += measureChar(text.charAt(idx)); 
      } else {
        // The width is added before the comparison, so the character that makes strW reach width
        // is left for the next line.
        for (; idx < len && ((strW += measureChar(text.charAt(idx))) < width || width == 0); idx++) {}
        if (idx >= len)
          idx = len; 
      } 
      // A line starting below 320 ends the call: drawing mode returns 0 and measure mode returns
      // the height counted so far.
      if (!measureOnly) {
        if (y > 320)
          return 0; 
      } else if (y > 320) {
        return lh;
      } 
      // Lines at y 0 or above the top edge are not drawn, but they still consume their characters
      // and height.
      if (y > 0) {
        int rx = x;
        // Align 8 right-aligns the line at x and align 1 centres it, both using the measured strW.
        if (align == 8) {
          rx -= strW;
        } else if (align == 1) {
          rx -= strW / 2;
        } 
        if (y >= -50)
          drawStyledText(text, i, idx, rx, y, currentFont, color, shadow, style); 
      } 
      // Reaching the end of text returns -1 in drawing mode. If lines run out first, the index of
      // the next unread character is returned so a later call can continue from it.
      if (idx == len) {
        if (!measureOnly)
          return -1; 
        return lh;
      } 
      y += currentFont.getHeight() + 1;
      lh += currentFont.getHeight() + 1;
      if (wrap)
        idx++; 
      i = idx;
      lines--;
    } 
    if (!measureOnly)
      return idx; 
    return lh;
  }
  
  /**
   * Draws characters from start up to end one at a time, advancing by measureChar. With shadow
   * set, each character is first stamped at its eight one-pixel neighbours in colour style to form
   * an outline, then drawn in color. The main colour is skipped when x is outside -40..240 or y
   * outside -40..320, but the outline is not. An exception on one character is swallowed and the
   * loop goes on.
   */
  private static void drawStyledText(String text, int start, int end, int x, int y, Font font, int color, boolean shadow, int style) {
    int lx = x;
    int ly = y;
    graphics.setFont(font);
    graphics.setColor(color);
    for (int i = start; i < end; i++) {
      try {
        char c = text.charAt(i);
        if (shadow) {
          graphics.setColor(style);
          graphics.drawChar(c, lx + 1, ly, 20);
          graphics.drawChar(c, lx, ly + 1, 20);
          graphics.drawChar(c, lx - 1, ly, 20);
          graphics.drawChar(c, lx, ly - 1, 20);
          graphics.drawChar(c, lx + 1, ly + 1, 20);
          graphics.drawChar(c, lx - 1, ly - 1, 20);
          graphics.drawChar(c, lx + 1, ly - 1, 20);
          graphics.drawChar(c, lx - 1, ly + 1, 20);
          graphics.setColor(color);
        } 
        if (lx <= 240 && lx > -40) {
          if (ly >= -40)
            if (ly <= 320)
              graphics.drawString("" + c, lx, ly, 20);  
        } 
        lx += measureChar(c);
      } catch (Exception e) {}
    } 
  }
  
  /**
   * Each slot has its own record store named from the slot number, created if absent and holding a
   * single record. saveState runs first, then saveData is stored as record 1: added when the store
   * is empty, which yields ID 1, or overwritten otherwise. Any exception returns false.
   */
  private static boolean saveGame(int slot) {
    try {
      recordStore = RecordStore.openRecordStore("LOsM" + slot + "sav", true);
      saveState();
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(saveData, 0, saveData.length);
      } else {
        recordStore.setRecord(1, saveData, 0, saveData.length);
      } 
      recordStore.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
  
  // Reads the header of each of the three save slots for the slot list.
  private static boolean loadSlotSummaries() {
    // A slot whose store is missing throws from openRecordStore with create false and is skipped,
    // so its saveRecords entries keep their old values. Slot i fills saveRecords[i * 5] to [i * 5
    // + 4], so slot 2 fills indices 10 to 14. The chapter is shown one-based.
    for (int i = 0; i < 3; i++) {
      try {
        recordStore = RecordStore.openRecordStore("LOsM" + i + "sav", false);
        if (recordStore.getNumRecords() > 0) {
          ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
          DataInputStream dis = new DataInputStream(bais);
          // Uses the live game fields as scratch space, reading the header in the same order as
          // readSaveData.
          progress = dis.readByte();
          Actor.chapter = dis.readByte();
          elapsedBase = dis.readLong();
          Actor.points = dis.readInt();
          cameraScroll = dis.readInt();
          dis.close();
          recordStore.closeRecordStore();
          saveRecords[i * 5] = String.valueOf(progress);
          saveRecords[i * 5 + 1] = String.valueOf(Actor.chapter + 1);
          saveRecords[i * 5 + 2] = formatTime(elapsedBase, false);
          saveRecords[i * 5 + 3] = String.valueOf(Actor.points);
          saveRecords[i * 5 + 4] = String.valueOf(cameraScroll);
        } 
      } catch (Exception e) {}
    } 
    // Only these three fields are reset; progress, Actor.chapter and Actor.points keep the values
    // of the last slot read.
    cameraScroll = 0;
    elapsedBase = 0L;
    startTime = 0L;
    return true;
  }
  
  /**
   * Returns false when the store is missing or empty. Otherwise it returns true after
   * readSaveData, which reports true even when reading stopped early.
   */
  private static boolean loadGame(int slot) {
    try {
      recordStore = RecordStore.openRecordStore("LOsM" + slot + "sav", false);
      if (recordStore != null && recordStore.getNumRecords() > 0) {
        readSaveData();
        recordStore.closeRecordStore();
        return true;
      } 
      return false;
    } catch (Exception e) {
      return false;
    } 
  }
  
  // Restores the full game state from the open record store; read errors are ignored.
  private static boolean readSaveData() {
    DataInputStream dis = null;
    try {
      // The read order is the record layout: header first, then every other field. A new field
      // must be written at the same position, and each array is filled to its current length, so
      // array sizes must match those used when the record was written.
      ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
      dis = new DataInputStream(bais);
      progress = dis.readByte();
      Actor.chapter = dis.readByte();
      elapsedBase = dis.readLong();
      Actor.points = dis.readInt();
      cameraScroll = dis.readInt();
      baseTime = elapsedBase;
      Actor.mapId = dis.readByte();
      dis.readFully(extraData);
      Actor.areaId = dis.readByte();
      Actor.weaponId = dis.readByte();
      Actor.armorId = dis.readByte();
      Actor.charmId = dis.readByte();
      rowOrder[0] = dis.readShort();
      rowOrder[1] = dis.readShort();
      rowOrder[2] = dis.readShort();
      rowOrder[3] = dis.readShort();
      // Stored in seconds and converted here, so 30 in the record gives 30000 milliseconds.
      idleMillis = dis.readInt() * 1000;
      difficulty = dis.readByte();
      int i = 0;
      for (i = 0; i < 9; i++)
        timestamps[i] = dis.readLong(); 
      Actor.health = dis.readInt();
      Actor.mana = dis.readInt();
      for (i = 0; i < Actor.itemCounts.length; ) {
        Actor.itemCounts[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.questStates.length; ) {
        Actor.questStates[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.questSteps.length; ) {
        Actor.questSteps[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.skillLevels.length; ) {
        Actor.skillLevels[i] = dis.readByte();
        i++;
      } 
      Actor.killCount = dis.readInt();
      Actor.comboCount = dis.readInt();
      for (i = 0; i < Actor.shopStock.length; ) {
        Actor.shopStock[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.shopPrices.length; ) {
        Actor.shopPrices[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.stats.length; ) {
        Actor.stats[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < coinCounts.length; ) {
        coinCounts[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < counts.length; ) {
        counts[i] = dis.readInt();
        i++;
      } 
      pageCount = dis.readInt();
      coinCount = dis.readInt();
      dragY = dis.readInt();
      Actor.mapX = dis.readInt();
      Actor.mapY = dis.readInt();
      for (i = 0; i < Actor.inventory.length; ) {
        Actor.inventory[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.equipment.length; ) {
        Actor.equipment[i] = dis.readByte();
        i++;
      } 
      for (i = 0; i < Actor.attributes.length; ) {
        Actor.attributes[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.bonuses.length; ) {
        Actor.bonuses[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.cooldowns.length; ) {
        Actor.cooldowns[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.timers.length; ) {
        Actor.timers[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.gems.length; ) {
        Actor.gems[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.unlocked.length; ) {
        Actor.unlocked[i] = dis.readBoolean();
        i++;
      } 
      for (i = 0; i < slotsA.length; ) {
        slotsA[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < levels.length; ) {
        levels[i] = dis.readInt();
        i++;
      } 
      Actor.gold = dis.readInt();
      for (i = 0; i < colIndex.length; ) {
        colIndex[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < rowIndex.length; ) {
        rowIndex[i] = dis.readInt();
        i++;
      } 
      Actor.attack = dis.readInt();
      Actor.defense = dis.readInt();
      Actor.magic = dis.readInt();
      flagByte = dis.readByte();
      recordsLoaded = dis.readBoolean();
      dis.close();
    } catch (Exception e) {} 
    startTime = System.currentTimeMillis();
    return true;
  }
  
  public static Midlet midlet;
  
  public static Graphics graphics;
  
  static SpriteSheet iconSprites;
  
  public static byte flagByte;
  
  public static boolean recordsLoaded;
  
  static byte[] buffer;
  
  static int[] values;
  
  public static DataInputStream input;
  
  /**
   * Half-width of the animated banner underline; a negative value turns the animation off.
   */
  static int sceneCounter;
  
  /**
   * Height of the band through which the animated banner text shows; it goes negative while the
   * banner closes.
   */
  static int slideY;
  
  /**
   * Counts drawBanner calls made with the text fully open; above 20 the text starts to close.
   */
  static int lastIndex;
  
  static String[] texts;
  
  static String[] labels;
  
  static boolean menuOpen;
  
  static boolean dialogOpen;
  
  public static int progress = 0;
  
  public static boolean hasResume;
  
  static final Font smallFont = Font.getFont(0, 0, 8);
  
  static Font currentFont;
  
  /**
   * Set after smallFont because static fields initialise in declaration order.
   */
  static int lineHeight = Game.smallFont.getHeight();
  
  public static int cameraScroll = 0;
  
  public static short cameraMode = 0;
  
  public static boolean clipText;
  
  public static int pageCount = 1;
  
  public static int[] colIndex;
  
  public static int[] rowIndex;
  
  public static int[] coinCounts;
  
  public static int coinCount;
  
  public static int dragY;
  
  public static int[] counts;
  
  public static int[] slotsA;
  
  public static int[] levels;
  
  public static int fadeTimer;
  
  public static Image[] icons;
  
  /**
   * Maps a level index to its banner entry in texts; drawBanner reads activeLevel and activeLevel
   * + 1.
   */
  public static final int[] slotIds;
  
  public static int activeLevel;
  
  public static boolean[] hitFlags;
  
  /**
   * Height of each drawFade bar, kept between 0 and that call's sy limit.
   */
  static int fadeAmount;
  
  public static final int symbolBase;
  
  public static final int digitBase;
  
  public static final int letterBase;
  
  public static final int punctBase;
  
  public static final int iconBase;
  
  public static int glyphAdvance;
  
  public static int glyphHeight;
  
  /**
   * The store opened last; readSaveData reads record 1 of whatever store is open here.
   */
  static RecordStore recordStore;
  
  static byte[] saveData;
  
  public static int[] rowOrder;
  
  public static byte[] extraData;
  
  public static long[] timestamps;
  
  public static byte difficulty;
  
  public static long elapsedBase;
  
  public static long startTime;
  
  public static long baseTime;
  
  public static String[] saveRecords;
  
  /**
   * Chooses whether drawFade grows or shrinks its bars.
   */
  static boolean dragging;
  
  public static int idleMillis;
}
