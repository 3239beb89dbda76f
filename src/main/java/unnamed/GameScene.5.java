package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScene extends BaseScreen implements Runnable, PlayerListener {
  public boolean dirty;
  public boolean running;
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font font;
  public static final int itemWidth;
  public static final int lineHeight;
  public static final int digitCellWidth;
  /**
   * The item screens use this as the x position of the scrolling description. All of them share
   * it, so each entry and each navigation step resets it to 240.
   */
  public static int cheatCode;
  public static final int layoutLeft;
  public static final int layoutTop;
  public static final int layoutRight;
  public static final int layoutBottom;
  public static final int layoutGap;
  public static int aboutPage;
  public static boolean helpPage;
  public static String[] shopLabels;
  public static boolean helpShown;
  public static boolean shopDirty;
  public static final int menuX;
  public static final int menuY;
  public static int cursor;
  public static ItemList activeList;
  public static Item[] itemTemplates;
  public static ItemList inventory;

  private static final int CMD_BACK    = 64;
  private static final int CMD_CONFIRM = 48;

  private static final int FIRST_ROW_Y = 30;
  private static final int ROW_HEIGHT = 40;

  /**
   * Draws the visible window of activeList, a detail panel for the selected item and its scrolling
   * description line.
   */
  private void paintPartyA(SpriteRenderer sprites, Graphics g) {
    fillScreen(g, 0);
    drawHeader(sprites, g);
    Item[] items = activeList.items;
    int firstVisible = activeList.firstVisible;
    int count = activeList.count;
    int selected = activeList.selected;
    int rows = activeList.visibleRows;
    for (int i = 0; i < rows; i++) {
      int idx = firstVisible + i;
      if (idx >= count) break;
      // Row i sits at y = 30 + 40 * i, so the third visible row is at 110. The loop stops early
      // when the list ends before the last row.
      int y = FIRST_ROW_Y + i * ROW_HEIGHT;
      items[idx].draw(sprites, 18, y, 39);
      // Three nested one-pixel frames in different colours outline the selected icon, the
      // outermost spanning x 15 to 59.
      if (selected == idx) {
        g.setColor(0x9142D3);
        g.drawRect(15, y - 3, 44, 34);
        g.setColor(0xECF5F4);
        g.drawRect(16, y - 2, 42, 32);
        g.setColor(0x502AA6);
        g.drawRect(17, y - 1, 40, 30);
        drawPanel(g, 63, 30, 165, 136);
        // Equipped items get their name in a different colour.
        if (items[idx].isEquipped)
          g.setColor(0x660000);
        else
          g.setColor(0x9AC6CB);
        g.drawString(items[idx].name, 66, 32, 20);
        String label = "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1";
        // The label has 17 characters, so each cell is 255 / 17 = 15 pixels wide. Changing the
        // label length changes this width.
        int letterW = 255 / label.length();
        sprites.drawText(getImage(52), "\u9632", label, 72, 54, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].rarity), "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u4f53", label, 72, 78, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].hp), "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u7075", label, 72, 103, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].mp), "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(53), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].count), "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
        // scroll the description line to the left
        cheatCode -= 3;
        g.setColor(0);
        // Clears the strip behind the scrolling text each frame so earlier positions do not
        // remain. The text sits 2 pixels inside it at y 280.
        drawColorPanel(g, 2, 278, 236, lineHeight + 4, 0);
        // template of the item's group of four
        int baseId = items[idx].id - items[idx].id % 4;
        Item base = itemTemplates[baseId];
        StringBuffer desc = new StringBuffer();
        // Only positive bonuses are listed, always in the order hp, mp, luck, rarity, each ending
        // in a comma before the template description. Zero or negative values are left out.
        if (items[idx].hp > 0) desc.append("体+" + items[idx].hp + ",");
        if (items[idx].mp > 0) desc.append("灵+" + items[idx].mp + ",");
        if (items[idx].luck > 0) desc.append("力+" + items[idx].luck + ",");
        if (items[idx].rarity > 0) desc.append("防+" + items[idx].rarity + ",");
        desc.append(base.description);
        g.setColor(0x89BAC9);
        g.drawString(desc.toString(), cheatCode, 280, 0);
        // The line wraps only once its whole width has left the left edge. A 300-pixel description
        // restarts at 240 after (240 + 300) / 3 = 180 paints.
        if (cheatCode + font.stringWidth(desc.toString()) < 0) {
          cheatCode = 240;
        }
      }
    }
    // The gauge appears only when not every item fits. Its height is rows * 40 - 11, which is 189
    // for five rows.
    if (count > rows)
      drawGauge(g, 231, 30, 5, rows * ROW_HEIGHT - 11, firstVisible, rows, count);
    drawIconOne(sprites);
    drawIconFour(sprites);
  }

  private void handleInputPartyA() {
    // A navigation step restarts the description scroll for the new selection and returns without
    // clearing keys.
    if (activeList.navigate()) {
      cheatCode = 240;
      return;
    }
    if (isKeyPressed(CMD_BACK)) {
      returnFromPartyA();
    } else {
      // With neither back nor confirm pressed, the method returns before clearKeys and leaves the
      // key state as it is.
      if (!isKeyPressed(CMD_CONFIRM)) {
        return;
      }
      // Nothing happens on an empty list or when indexOfItem is false, but keys are still cleared
      // below. The screen is switched before the item leaves activeList.
      if (activeList.count > 0 && indexOfItem(activeList.selectedItem())) {
        returnFromPartyA();
        activeList.remove(activeList.selectedItem());
      }
    }
    clearKeys();
  }

  private static void enterPartyA() {
    // activeList is replaced by the category-3 subset of the inventory on each entry, and the
    // description starts again at x 240.
    activeList = inventory.byCategory(3);
    activeList.setup(0, 5, 36);
    cheatCode = 240;
  }

  private void openPartyB() {
    setScreen(25, 4, null);
  }

  private void returnFromPartyB() {
    // All four item screens return to screen 22.
    setScreen(22, 0, null);
  }

  /**
   * Same layout and scrolling as paintPartyA, for the list set by enterPartyB.
   */
  private void paintPartyB(SpriteRenderer sprites, Graphics g) {
    fillScreen(g, 0);
    drawHeader(sprites, g);
    Item[] items = activeList.items;
    int firstVisible = activeList.firstVisible;
    int count = activeList.count;
    int selected = activeList.selected;
    int rows = activeList.visibleRows;
    for (int i = 0; i < rows; i++) {
      int idx = firstVisible + i;
      if (idx >= count) break;
      int y = FIRST_ROW_Y + i * ROW_HEIGHT;
      items[idx].draw(sprites, 18, y, 39);
      if (selected == idx) {
        g.setColor(0x9142D3);
        g.drawRect(15, y - 3, 44, 34);
        g.setColor(0xECF5F4);
        g.drawRect(16, y - 2, 42, 32);
        g.setColor(0x502AA6);
        g.drawRect(17, y - 1, 40, 30);
        drawPanel(g, 63, 30, 165, 136);
        if (items[idx].isEquipped)
          g.setColor(0x660000);
        else
          g.setColor(0x9AC6CB);
        g.drawString(items[idx].name, 66, 32, 20);
        String label = "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1";
        int letterW = 255 / label.length();
        sprites.drawText(getImage(52), "\u9632", label, 72, 54, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].rarity), "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u4f53", label, 72, 78, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].hp), "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u7075", label, 72, 103, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].mp), "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(53), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].count), "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
        // scroll the description line to the left
        cheatCode -= 3;
        g.setColor(0);
        drawColorPanel(g, 2, 278, 236, lineHeight + 4, 0);
        // template of the item's group of four
        int baseId = items[idx].id - items[idx].id % 4;
        Item base = itemTemplates[baseId];
        StringBuffer desc = new StringBuffer();
        if (items[idx].hp > 0) desc.append("体+" + items[idx].hp + ",");
        if (items[idx].mp > 0) desc.append("灵+" + items[idx].mp + ",");
        if (items[idx].luck > 0) desc.append("力+" + items[idx].luck + ",");
        if (items[idx].rarity > 0) desc.append("防+" + items[idx].rarity + ",");
        desc.append(base.description);
        g.setColor(0x89BAC9);
        g.drawString(desc.toString(), cheatCode, 280, 0);
        if (cheatCode + font.stringWidth(desc.toString()) < 0) {
          cheatCode = 240;
        }
      }
    }
    if (count > rows)
      drawGauge(g, 231, 30, 5, rows * ROW_HEIGHT - 11, firstVisible, rows, count);
    drawIconOne(sprites);
    drawIconFour(sprites);
  }

  /**
   * Same rules as handleInputPartyA.
   */
  private void handleInputPartyB() {
    if (activeList.navigate()) {
      cheatCode = 240;
      return;
    }
    if (isKeyPressed(CMD_BACK)) {
      returnFromPartyB();
    } else {
      if (!isKeyPressed(CMD_CONFIRM)) {
        return;
      }
      if (activeList.count > 0 && indexOfItem(activeList.selectedItem())) {
        returnFromPartyB();
        activeList.remove(activeList.selectedItem());
      }
    }
    clearKeys();
  }

  private static void enterPartyB() {
    // Same as enterPartyA, with category 4.
    activeList = inventory.byCategory(4);
    activeList.setup(0, 5, 36);
    cheatCode = 240;
  }

  private void openPartyC() {
    setScreen(26, 4, null);
  }

  private void returnFromPartyC() {
    setScreen(22, 0, null);
  }

  /**
   * Same layout and scrolling as paintPartyA, for the list set by enterPartyC.
   */
  private void paintPartyC(SpriteRenderer sprites, Graphics g) {
    fillScreen(g, 0);
    drawHeader(sprites, g);
    Item[] items = activeList.items;
    int firstVisible = activeList.firstVisible;
    int count = activeList.count;
    int selected = activeList.selected;
    int rows = activeList.visibleRows;
    for (int i = 0; i < rows; i++) {
      int idx = firstVisible + i;
      if (idx >= count) break;
      int y = FIRST_ROW_Y + i * ROW_HEIGHT;
      items[idx].draw(sprites, 18, y, 39);
      if (selected == idx) {
        g.setColor(0x9142D3);
        g.drawRect(15, y - 3, 44, 34);
        g.setColor(0xECF5F4);
        g.drawRect(16, y - 2, 42, 32);
        g.setColor(0x502AA6);
        g.drawRect(17, y - 1, 40, 30);
        drawPanel(g, 63, 30, 165, 136);
        if (items[idx].isEquipped)
          g.setColor(0x660000);
        else
          g.setColor(0x9AC6CB);
        g.drawString(items[idx].name, 66, 32, 20);
        String label = "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1";
        int letterW = 255 / label.length();
        sprites.drawText(getImage(52), "\u9632", label, 72, 54, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].rarity), "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u4f53", label, 72, 78, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].hp), "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u7075", label, 72, 103, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].mp), "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(53), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].count), "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
        // scroll the description line to the left
        cheatCode -= 3;
        g.setColor(0);
        drawColorPanel(g, 2, 278, 236, lineHeight + 4, 0);
        // template of the item's group of four
        int baseId = items[idx].id - items[idx].id % 4;
        Item base = itemTemplates[baseId];
        StringBuffer desc = new StringBuffer();
        if (items[idx].hp > 0) desc.append("体+" + items[idx].hp + ",");
        if (items[idx].mp > 0) desc.append("灵+" + items[idx].mp + ",");
        if (items[idx].luck > 0) desc.append("力+" + items[idx].luck + ",");
        if (items[idx].rarity > 0) desc.append("防+" + items[idx].rarity + ",");
        desc.append(base.description);
        g.setColor(0x89BAC9);
        g.drawString(desc.toString(), cheatCode, 280, 0);
        if (cheatCode + font.stringWidth(desc.toString()) < 0) {
          cheatCode = 240;
        }
      }
    }
    if (count > rows)
      drawGauge(g, 231, 30, 5, rows * ROW_HEIGHT - 11, firstVisible, rows, count);
    drawIconOne(sprites);
    drawIconFour(sprites);
  }

  private void handleInputPartyC() {
    if (activeList.navigate()) {
      cheatCode = 240;
      return;
    }
    if (isKeyPressed(CMD_BACK)) {
      returnFromPartyC();
    } else {
      if (!isKeyPressed(CMD_CONFIRM)) {
        return;
      }
      if (activeList.count > 0 && indexOfItem(activeList.selectedItem())) {
        returnFromPartyC();
        activeList.remove(activeList.selectedItem());
      }
    }
    clearKeys();
  }

  private static void enterPartyC() {
    // Same as enterPartyA, with category 5.
    activeList = inventory.byCategory(5);
    activeList.setup(0, 5, 36);
    cheatCode = 240;
  }

  private void openPartyD() {
    setScreen(27, 4, null);
  }

  private void returnFromPartyD() {
    setScreen(22, 0, null);
  }

  /**
   * Same as paintPartyA with an extra luck row in the detail panel.
   */
  private void paintPartyD(SpriteRenderer sprites, Graphics g) {
    fillScreen(g, 0);
    drawHeader(sprites, g);
    Item[] items = activeList.items;
    int firstVisible = activeList.firstVisible;
    int count = activeList.count;
    int selected = activeList.selected;
    int rows = activeList.visibleRows;
    for (int i = 0; i < rows; i++) {
      int idx = firstVisible + i;
      if (idx >= count) break;
      int y = FIRST_ROW_Y + i * ROW_HEIGHT;
      items[idx].draw(sprites, 18, y, 39);
      if (selected == idx) {
        g.setColor(0x9142D3);
        g.drawRect(15, y - 3, 44, 34);
        g.setColor(0xECF5F4);
        g.drawRect(16, y - 2, 42, 32);
        g.setColor(0x502AA6);
        g.drawRect(17, y - 1, 40, 30);
        // The panel is 20 pixels taller than on the other screens to fit the luck row at 128,
        // which pushes the holding count down to 145.
        drawPanel(g, 63, 30, 165, 156);
        if (items[idx].isEquipped)
          g.setColor(0x660000);
        else
          g.setColor(0x9AC6CB);
        g.drawString(items[idx].name, 66, 32, 20);
        String label = "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1";
        int letterW = 255 / label.length();
        sprites.drawText(getImage(52), "\u9632", label, 72, 54, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].rarity), "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u4f53", label, 72, 78, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].hp), "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u7075", label, 72, 103, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].mp), "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u529b", label, 72, 128, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].luck), "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(53), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 145, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].count), "0123456789/+-", 109, 147, digitCellWidth, 11, 20, 0, 0);
        // scroll the description line to the left
        cheatCode -= 3;
        g.setColor(0);
        drawColorPanel(g, 2, 278, 236, lineHeight + 4, 0);
        // template of the item's group of four
        int baseId = items[idx].id - items[idx].id % 4;
        Item base = itemTemplates[baseId];
        StringBuffer desc = new StringBuffer();
        if (items[idx].hp > 0) desc.append("体+" + items[idx].hp + ",");
        if (items[idx].mp > 0) desc.append("灵+" + items[idx].mp + ",");
        if (items[idx].luck > 0) desc.append("力+" + items[idx].luck + ",");
        if (items[idx].rarity > 0) desc.append("防+" + items[idx].rarity + ",");
        desc.append(base.description);
        g.setColor(0x89BAC9);
        g.drawString(desc.toString(), cheatCode, 280, 0);
        if (cheatCode + font.stringWidth(desc.toString()) < 0) {
          cheatCode = 240;
        }
      }
    }
    if (count > rows)
      drawGauge(g, 231, 30, 5, rows * ROW_HEIGHT - 11, firstVisible, rows, count);
    drawIconOne(sprites);
    drawIconFour(sprites);
  }

}
