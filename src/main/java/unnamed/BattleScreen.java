/*
 * Runs a turn-based fight between the hero and up to three foes on a 240 by 320 screen. initBattle
 * fixes the foes, the speed-sorted turn order and the skills the hero may use. enter then sets foe
 * hit points and loads every image, and exit releases them again. The field state decides what
 * render draws, what onKey accepts and what onTick advances: the command menu, picking a target or
 * list entry, turn playback, the victory steps, hero death with a revive offer, game over, and
 * leaving. During playback onTick walks turnOrder one turn at a time through phases 0 to 3,
 * counting frames in tick, while drawAttackEffects reads the same phase, mode, tick and damage to
 * animate each turn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends Screen {
    /**
     * Three rows, one per slot. [0] is the foe id into GameData.foes, or -1 for an empty slot. [1]
     * is hit points: -1 when empty, 0 once killed. [2] is set to 1 on the turn the foe dies so its
     * fade-out is drawn, and it is cleared in phase 2 of the hero's turn.
     */
    public int[][] foes;

    /**
     * Number of living foes. enter counts it up and each kill in a hero turn counts it down.
     * Victory starts once it drops below 1, and it also sizes the foe menu.
     */
    public byte foeCount;
    /**
     * Slot the hero targets, 0 to 2. A value of -1 makes a skill act on the whole side;
     * handleMenuKey sets it for skills that do not damage.
     */
    public byte selectedSlot;
    /**
     * Row of the foe menu, counting only living foes. handleFoeKey moves it together with
     * selectedSlot.
     */
    public byte foeCursor;
    /**
     * Slot whose turn is being played: 0 to 2 for a foe, 3 for the hero.
     */
    public byte activeSlot;
    public boolean canEscape;
    /**
     * Who acts in each of the four turns of a round, fastest first, using 0 to 2 for foe slots and
     * 3 for the hero.
     */
    public byte[] turnOrder = new byte[4];
    /**
     * Position in turnOrder during playback. Moving past 3 ends the round and returns to the
     * command menu.
     */
    public byte turnIndex;
    public Image mapImage;
    public Image boardImage;
    public Image panelImage;
    public Image selectorImage;
    public Image[] foeImages;
    public Image heroDieImage;
    public Image[] skillImages;
    public Image attackImage;
    public Image heroImage;
    public Image arrowImage;
    public Image numberImage;
    /**
     * Page of five rows shown in the skill or item list. onTick recomputes it from the list's
     * cursor.
     */
    public int pageIndex;
    /**
     * Indices into GameState.equipSlots whose foe has a skill and uses left. Only the first
     * eligibleCount entries are filled.
     */
    public byte[] eligibleIndices;
    public byte eligibleCount;
    /**
     * Cursor into eligibleIndices for the skill list, or -1 when that list is empty.
     */
    public byte listCursor;
    /**
     * Skill id into GameData.skillDefs, taken from the foe held in the chosen equip slot.
     */
    public byte selectedSkill;
    /**
     * Cursor into GameState.bags[0], or -1 when the bag is empty.
     */
    public byte itemCursor;
    /**
     * Set in phase 0 of an escape turn when the roll succeeds, and acted on in phase 2.
     */
    public boolean escaped;
    /**
     * Set by a key press in states 8 and 9 and consumed by the next onTick, so the screen change
     * or the revive check runs on the tick rather than in the key handler.
     */
    public boolean actionPending = false;

    /**
     * Current screen: 0 command menu, 1 picking a target or list entry, 2 turn playback, 3 and 4
     * victory, 5 hero death, 6 leaving, 7 a short wait before leaving, 8 game over, 9 revive
     * offer.
     */
    public byte state;
    /**
     * Chosen command, copied from menuIndex: 0 plain attack on one foe, 1 skill from an equip
     * slot, 2 item from bags[0], 3 escape. A non-damaging skill switches it to 2 so it plays as
     * healing.
     */
    public byte mode;
    /**
     * Step within one turn: 0 is an 8-tick wind-up, 1 is the action lasting 8 ticks per frame, 2
     * shows the result for 8 ticks, and 3 takes one tick to move to the next turn.
     */
    public byte phase;
    /**
     * Skill a foe uses this turn, or -1 for a plain attack.
     */
    public int skillId;
    /**
     * Foe attacks since the last foe skill. All foes share this counter.
     */
    public byte hitCounter;
    /**
     * Hit points the current turn removes. A negative value restores the hero's life instead.
     */
    public int damage;
    /**
     * Frames in the current action. Phase 1 lasts 8 ticks per frame.
     */
    public int frameCount;
    /**
     * Highlighted entry of the four-entry command menu. It wraps at both ends in onKey.
     */
    public byte menuIndex;
    /**
     * Values -2 and -1 mark battles without an encounter entry; they pick where state 6 goes and
     * which text state 5 loads. A value of 0 or more indexes GameData.encounterFoes and gives the
     * encounter reward in state 3.
     */
    public int encounterId;
    /**
     * Static, so it keeps its value between battles. In mode 1, true shows the skill list and
     * false the foe menu. In mode 0, true lets the back key return to the command menu.
     */
    private static boolean inMenu;
    /**
     * Map number from initBattle that picks the background image.
     */
    private byte mapIndex;
    /**
     * Animation counter. onTick raises it once per tick during timed states and resets it at each
     * phase change.
     */
    private byte tick;
    /**
     * Gold won in this battle, summed in state 3 and shown on the victory panel.
     */
    private int gold;
    /**
     * Name of a foe caught by the random capture in state 3, shown on the victory panel.
     */
    private String capturedName;
    /**
     * True once a foe was added to bags[2] during this battle.
     */
    public boolean captured;

    /**
     * Command menu labels, drawn in this order and chosen by menuIndex, so their order fixes the
     * mode numbers 0 to 3.
     */
    public static String[] menuLabels = new String[]{"攻击", "法术", "道具", "逃跑"};

    /**
     * x and y pairs for slots 0, 1 and 2, giving the bottom-right corner where each foe image is
     * drawn (anchor 40 is BOTTOM|RIGHT). Slot 2 therefore sits furthest left and lowest.
     */
    public static final short slotPositions[] = {
        (short) 130, (short) 170, (short) 99, (short) 185, (short) 68, (short) 200
    };

    /**
     * Hero sprite box, set in enter: one frame wide, at the right edge, standing on top of the
     * board.
     */
    public int heroX;
    public int heroY;
    public int heroWidth;
    public int heroHeight;
    /**
     * Command menu frame, set in enter and placed 11 px in from the right and bottom edges.
     */
    public int menuWidth;
    public int menuHeight;
    public int menuX;
    public int menuY;

    public BattleScreen() {
    }

    /**
     * Stores the foes and battle options, and must run before enter, which reads foes and
     * mapIndex. Each foe argument is an id into GameData.foes or -1 for an empty slot. escapeOk
     * allows the escape roll to succeed, and encounterIndex becomes encounterId.
     */
    public final void initBattle(int foe0, int foe1, int foe2, int mapId, boolean escapeOk, int encounterIndex) {
        eligibleIndices = new byte[GameState.equipSlots.length];
        eligibleCount = 0;
        // Only the first limit entries of equipSlots for the current equipSlotLevel are scanned, so
        // that count must not exceed equipSlots.length. An entry counts when it holds a foe, has
        // uses left in [1], and that foe has a skill.
        for (byte i = 0; i < GameData.equipSlotUpgrades[GameState.equipSlotLevel].limit; i++) {
            if (GameState.equipSlots[i][0] > -1 && GameState.equipSlots[i][1] > 0 && GameData.foes[GameState.equipSlots[i][0]].skill > -1) {
                eligibleIndices[eligibleCount] = i;
                eligibleCount++;
            }
        }

        // Only column 0 is filled here. enter sets hit points in column 1 and clears column 2.
        foes = new int[3][3];
        foes[0][0] = foe0;
        foes[1][0] = foe1;
        foes[2][0] = foe2;
        foeCount = 0;
        // The order starts as hero, slot 0, slot 1, slot 2, and a selection sort then moves the
        // fastest to the front. fasterOf keeps the earlier entry on equal speed, and empty slots
        // report -1. Example: hero speed 10 and slot speeds 12, empty and 8 give the order 0, 3,
        // 2, 1.
        turnOrder[1] = 0;
        turnOrder[2] = 1;
        turnOrder[3] = 2;
        turnOrder[0] = 3;
        // sort the turn order by speed, fastest first
        for (byte i = 0; i < 3; i++) {
            byte fastest = i;
            for (byte j = (byte) (i + 1); j < 4; j++) {
                fastest = fasterOf(fastest, j);
            }
            if (fastest != i) {
                byte swap = turnOrder[i];
                turnOrder[i] = turnOrder[fastest];
                turnOrder[fastest] = swap;
            }
        }
        canEscape = escapeOk;
        encounterId = encounterIndex;
        mapIndex = (byte) mapId;
    }

    /**
     * Sets hit points for the slots initBattle filled and loads every image the battle draws. File
     * names are built in the shared UiUtil.textBuffer, which is cleared before each name. Cursors,
     * hitCounter and the hero and menu boxes are reset here, so each battle starts at the command
     * menu.
     */
    public final void enter() {
        foeImages = new Image[3];
        for (byte i = 0; i < 3; i++) {
            if (foes[i][0] > -1) {
                foes[i][1] = GameData.foes[foes[i][0]].maxHp;
                foes[i][2] = 0;
                UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                UiUtil.textBuffer.append("/foe");
                UiUtil.textBuffer.append(GameData.foes[foes[i][0]].fileId);
                UiUtil.textBuffer.append(".png");
                foeImages[i] = GameCanvas.loadImage(UiUtil.textBuffer.toString());
                foeCount++;
            } else {
                foes[i][1] = -1;
                foeImages[i] = null;
            }
        }
        // When all three slots are empty, foe 0 is placed in the middle slot so the fight has at
        // least one foe.
        if (foeCount == 0) {
            foes[1][0] = 0;
            foes[1][1] = GameData.foes[0].maxHp;
            foes[1][2] = 0;
            UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
            UiUtil.textBuffer.append("/foe");
            UiUtil.textBuffer.append(GameData.foes[0].fileId);
            UiUtil.textBuffer.append(".png");
            foeImages[1] = GameCanvas.loadImage(UiUtil.textBuffer.toString());
            foeCount++;
        }
        // Loads skill0 to skill9. Images 8 and 9 are also drawn directly for the healing
        // animation.
        skillImages = new Image[10];
        for (byte i = 0; i < 10; i++) {
            UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
            UiUtil.textBuffer.append("/skill");
            UiUtil.textBuffer.append(i);
            UiUtil.textBuffer.append(".png");
            skillImages[i] = GameCanvas.loadImage(UiUtil.textBuffer.toString());
        }
        UiUtil.clearBuffer();
        UiUtil.textBuffer.append("/fmap");
        // maps 3 and 4 reuse backgrounds 0 and 1
        if (mapIndex == 3)
            UiUtil.textBuffer.append((int) 0);
        else if (mapIndex == 4)
            UiUtil.textBuffer.append((int) 1);
        else
            UiUtil.textBuffer.append(mapIndex);
        UiUtil.textBuffer.append(".png");
        mapImage = GameCanvas.loadImage(UiUtil.textBuffer.toString());
        boardImage = GameCanvas.loadImage("/board.png");
        panelImage = GameCanvas.loadImage("/db2.png");
        UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
        UiUtil.textBuffer.append("/hero");
        // Hero images hero0 to hero3 follow equippedCount; values outside that range use hero0.
        if (GameState.equippedCount > -1 && GameState.equippedCount <= 3)
            UiUtil.textBuffer.append(GameState.equippedCount);
        else
            UiUtil.textBuffer.append((int) 0);
        UiUtil.textBuffer.append(".png");
        heroImage = GameCanvas.loadImage(UiUtil.textBuffer.toString());
        heroDieImage = GameCanvas.loadImage("/herodie.png");
        selectorImage = GameCanvas.loadImage("/menuselector.png");
        UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
        // The attack effect image follows equipSlotLevel, starting with attack1 at level 0.
        UiUtil.textBuffer.append("/attack");
        UiUtil.textBuffer.append(GameState.equipSlotLevel + 1);
        UiUtil.textBuffer.append(".png");
        attackImage = GameCanvas.loadImage(UiUtil.textBuffer.toString());
        arrowImage = GameCanvas.loadImage("/arrow.png");
        numberImage = GameCanvas.loadImage("/num.png");
        menuIndex = 0;
        listCursor = 0;
        itemCursor = 0;
        hitCounter = 0;
        // The hero sprite is a strip of six equal frames side by side. Drawing it at heroX minus
        // k times heroWidth inside the hero clip shows frame k.
        heroWidth = heroImage.getWidth() / 6;
        heroHeight = heroImage.getHeight();
        // The board is drawn at the bottom-right corner, so the hero stands on its top edge at the
        // right side of the screen.
        heroX = 240 - heroWidth;
        heroY = 320 - boardImage.getHeight() - heroHeight;
        state = 0;
        captured = false;
        // The menu is wide enough for a 72 px label column plus the selector image.
        menuWidth = 72 + selectorImage.getWidth();
        menuHeight = 65;
        menuX = 240 - menuWidth - 11;
        menuY = 320 - menuHeight - 11;
    }

    /**
     * Drops the images and battle arrays, clears the escape and capture flags, mutes the sound and
     * sets UiUtil.soundDelay to 1 for the countdown shown in onTick.
     */
    public final void exit() {
        foes = null;
        mapImage = null;
        boardImage = null;
        panelImage = null;
        selectorImage = null;
        foeImages[0] = null;
        foeImages[1] = null;
        foeImages[2] = null;
        foeImages = null;
        heroImage = null;
        heroDieImage = null;
        for (byte i = 0; i < 10; i++) {
            skillImages[i] = null;
        }
        skillImages = null;
        attackImage = null;
        arrowImage = null;
        numberImage = null;
        eligibleIndices = null;
        canEscape = false;
        capturedName = null;
        captured = false;
        game.sound.setMuted(true);
        UiUtil.soundDelay = 1;
    }

    /**
     * Draws the map, the board and the life bar with its text, then the layer for the current
     * state. Anchors are MIDP Graphics constants: 20 TOP|LEFT, 40 BOTTOM|RIGHT, 17 TOP|HCENTER, 36
     * BOTTOM|LEFT, 24 TOP|RIGHT.
     */
    public final void render(Graphics g) {
        g.drawImage(mapImage, 0, 0, 20);
        g.drawImage(boardImage, 240, 320, 40);
        g.setColor(0xbf2226);
        // The bar is 100 px at full life and scales with life, so 45 of 90 gives 50 px.
        g.fillRect(63, 294, GameState.life * 100 / GameState.maxLife, 2);
        g.setColor(0xffffff);
        UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
        UiUtil.textBuffer.append(GameState.life);
        UiUtil.textBuffer.append(" / ");
        UiUtil.textBuffer.append(GameState.maxLife);
        g.drawString(UiUtil.textBuffer.toString(), 80, 289, 36);
        switch (state) {
        // Command menu: each label sits 19 px below the one before, starting 6 px above menuY. The
        // selector is drawn on the highlighted row, and that label is drawn again on top of it.
        case 0: {
            drawFoes(g);
            UiUtil.drawFrame(g, menuX, menuY, menuWidth, menuHeight, panelImage, UiUtil.borderOffsetsB, UiUtil.palette[1]);
            g.setColor(0xffffff);
            for (int i = 0; i < 4; i++) {
                g.drawString(menuLabels[i], menuX + 20, menuY + 19 * i - 6, 20);
            }
            g.drawImage(selectorImage, menuX, menuY + 19 * menuIndex - 6, 20);
            g.setColor(0xffffff);
            g.drawString(menuLabels[menuIndex], menuX + 20, menuY + 19 * menuIndex - 6, 20);
            break;
        }
        case 2: {
            drawAttackEffects(g);
            break;
        }
        case 1: {
            drawTargetList(g);
            break;
        }
        // State 3 lasts one tick before onTick moves to state 4, so only the hero is drawn over
        // the map here.
        case 3: {
            g.setClip(heroX, heroY, heroWidth, heroHeight);
            g.drawImage(heroImage, heroX, heroY, 20);
            break;
        }
        case 4: {
            g.setClip(heroX, heroY, heroWidth, heroHeight);
            g.drawImage(heroImage, heroX, heroY, 20);
            UiUtil.drawFrame(g, 11, 106, 218, 108, panelImage, UiUtil.borderOffsetsB, UiUtil.palette[1]);
            g.setColor(0xffffff);
            int step = 0;
            g.drawString("战斗胜利", 11 + 218 / 2, 106, 17);
            // step 0: show gold and captured foe
            // step 2: show the discard label
            if ((step = (tick - 1) / 8) == 0) {
                // Encounter battles name the encounter's foe from GameData.encounterFoes. Other
                // battles name the foe caught by the random capture.
                if (encounterId > -1 && captured) {
                    UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                    UiUtil.textBuffer.append("得到妖怪:       ");
                    UiUtil.textBuffer.append(GameData.foes[GameData.encounterFoes[encounterId]].name);
                    g.drawString(UiUtil.textBuffer.toString(), 11 + 11, 182, 20);
                } else if (captured) {
                    UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                    UiUtil.textBuffer.append("捕获妖怪:       ");
                    UiUtil.textBuffer.append(capturedName);
                    g.drawString(UiUtil.textBuffer.toString(), 11 + 11, 182, 20);
                }
                UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                UiUtil.textBuffer.append("得到金钱:       ");
                UiUtil.textBuffer.append(gold);
                g.drawString(UiUtil.textBuffer.toString(), 11 + 11, 125, 20);
            } else if (step == 1) {
                // nothing is drawn at this step
            } else if (step == 2) {
                g.drawString("丢弃:", 11, 125, 20);
            }
            break;
        }
        case 6:
        case 7: {
            break;
        }
        // Death pose, right-aligned on top of the board.
        case 5: {
            g.drawImage(heroDieImage, 240, 320 - boardImage.getHeight(), 40);
            break;
        }
        // Game over page over a black full screen. onKey waits for a confirm key, and onTick then
        // goes to the title screen.
        case 8: {
            g.setClip(0, 0, 240, 320);
            g.setColor(0x0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawString("200X年失踪人口档案", 240 / 2, 124, 17);
            g.drawString("编号：1219", 240 / 2, 142, 17);
            g.drawString("姓名：廖不凡", 240 / 2, 160, 17);
            g.drawString("游戏失败", 240 / 2, 196, 17);
            break;
        }
        // Revive offer: UiUtil.panel shows the text laid out in state 5, and two small boxes in
        // the bottom corners show the two choices that onKey handles.
        case 9: {
            g.setClip(0, 0, 240, 320);
            g.setColor(0x0);
            g.fillRect(0, 0, 240, 320);
            UiUtil.panel.draw(g, 0xffffff, UiUtil.palette[1], panelImage, UiUtil.borderOffsetsB, null, -1, -1, -1, false);
            UiUtil.drawTitledFrame(g, 11, 292, 18, 18, panelImage, UiUtil.borderOffsetsB, UiUtil.palette[1], "是");
            UiUtil.drawTitledFrame(g, 212, 292, 18, 18, panelImage, UiUtil.borderOffsetsB, UiUtil.palette[1], "否");
            break;
        }
        }
    }

    /**
     * Draws each living foe at its slot, then the hero in frame 0. The hero clip is still set when
     * this returns.
     */
    private void drawFoes(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (foeImages[i] != null && foes[i][1] > 0) {
                g.drawImage(foeImages[i], slotPositions[2 * i], slotPositions[2 * i + 1], 40);
            }
        }
        g.setClip(heroX, heroY, heroWidth, heroHeight);
        g.drawImage(heroImage, heroX, heroY, 20);
    }

    /**
     * Draws the state 1 overlay for the current mode on top of the foes.
     */
    private void drawTargetList(Graphics g) {
        drawFoes(g);
        switch (mode) {
        case 0: {
            drawFoeMenu(g);
            break;
        }
        case 1: {
            // Skill list, five rows per page starting at entry pageIndex * 5. Each row shows the
            // skill name and, right-aligned, the uses left in its equip slot.
            if (inMenu) {
                int menuWidth = 162 + selectorImage.getWidth() - 11;
                // The shift binds looser than the minus, so this is (240 - menuWidth) / 2, which
                // centres the frame; a width of 100 gives x 70.
                int menuX = 240 - menuWidth >> 1;
                UiUtil.drawFrame(g, menuX, 106, menuWidth, 108, panelImage, UiUtil.borderOffsetsB, UiUtil.palette[1]);
                g.setColor(0xffffff);
                for (int i = 0; i < 5 && i + pageIndex * 5 < eligibleCount; i++) {
                    byte skillIndex = GameData.foes[GameState.equipSlots[eligibleIndices[i + pageIndex * 5]][0]].skill;
                    g.drawString(GameData.skillDefs[skillIndex].name, menuX + 20, 106 + 19 * i + 6, 20);
                    UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                    UiUtil.textBuffer.append(GameState.equipSlots[eligibleIndices[i + pageIndex * 5]][1]);
                    g.drawString(UiUtil.textBuffer.toString(), menuX + 20 + 126, 106 + 19 * i + 6, 24);
                }
                // The selector row is listCursor modulo 5 on the current page; cursor 7 sits on
                // row 2 of page 1.
                if (listCursor > -1) {
                    g.drawImage(selectorImage, menuX, 106 + 19 * (listCursor % 5) + 6, 20);
                }
                // The arrow image holds two halves stacked. Its top half is shown above the frame
                // when earlier pages exist, and its bottom half below when later pages exist. With
                // 12 entries the last page is (12 - 1) / 5 = 2.
                if (pageIndex > 0) {
                    g.setClip(120, 101, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
                    g.drawImage(arrowImage, 120, 101, 20);
                }
                if (pageIndex < (eligibleCount - 1) / 5) {
                    g.setClip(120, 214, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
                    g.drawImage(arrowImage, 120, 214 - (arrowImage.getHeight() >> 1), 20);
                }
            } else {
                drawFoeMenu(g);
            }
            break;
        }
        // Item list from bags[0], whose elements are Integer ids into GameData.items, paged five
        // rows at a time like the skill list.
        case 2: {
            int menuWidth = 9 * 10 + selectorImage.getWidth() - 11;
            int menuX = 240 - menuWidth >> 1;
            UiUtil.drawFrame(g, menuX, 106, menuWidth, 108, panelImage, UiUtil.borderOffsetsB, UiUtil.palette[1]);
            g.setColor(0xffffff);
            for (int i = 0; i < 5 && i + pageIndex * 5 < GameState.bags[0].size(); i++) {
                int itemIndex = ((Integer) GameState.bags[0].elementAt(i + pageIndex * 5)).intValue();
                g.drawString(GameData.items[itemIndex].name, menuX + 20, 106 + 19 * i + 6, 20);
            }
            if (itemCursor > -1) {
                g.drawImage(selectorImage, menuX, 106 + 19 * (itemCursor % 5) + 6, 20);
            }
            if (pageIndex > 0) {
                g.setClip(120, 101, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
                g.drawImage(arrowImage, 120, 101, 20);
            }
            if (pageIndex < (GameState.bags[0].size() - 1) / 5) {
                g.setClip(120, 214, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
                g.drawImage(arrowImage, 120, 214 - (arrowImage.getHeight() >> 1), 20);
            }
            break;
        }
        // Escape question with its two answers. Only the two keys handled for mode 3 in
        // handleMenuKey act on it.
        case 3: {
            int menuWidth = 9 * 10 + selectorImage.getWidth() - 11;
            int menuX = 240 - menuWidth >> 1;
            UiUtil.drawFrame(g, menuX, 137, menuWidth, 46, panelImage, UiUtil.borderOffsetsB, UiUtil.palette[1]);
            g.setColor(0xffffff);
            g.drawString("    要逃跑？", menuX, 137, 20);
            g.drawString("是", menuX, 156, 20);
            g.drawString("否", menuX + 9 * 8, 156, 20);
            break;
        }
        }
    }

    /**
     * Lists living foes in slot order, one row each, so row numbers skip dead slots and foeCursor,
     * not selectedSlot, places the selector. The frame height 19 * foeCount - 11 shrinks as foes
     * die, and the frame is centred on both axes.
     */
    private void drawFoeMenu(Graphics g) {
        int row = 0;
        int menuWidth = 9 * 10 + selectorImage.getWidth() - 11;
        int menuHeight = 18 * foeCount + foeCount - 11;
        int menuX = 240 - menuWidth >> 1;
        int menuY = 320 - menuHeight >> 1;
        UiUtil.drawFrame(g, menuX, menuY, menuWidth, menuHeight, panelImage, UiUtil.borderOffsetsB, UiUtil.palette[1]);
        g.setColor(0xffffff);
        for (byte j = 0; j < 3; j++) {
            if (foes[j][1] > 0) {
                g.drawString(GameData.foes[foes[j][0]].name, menuX + 20, menuY + 19 * row - 6, 20);
                row++;
            }
        }
        g.drawImage(selectorImage, menuX, menuY + 19 * foeCursor - 6, 20);
    }

    /**
     * Draws turn playback. For a foe turn (activeSlot below 3) it walks the slots, drawing the
     * other foes as usual and the acting foe and the hero by phase, and returns after slot 2. For
     * the hero's turn it draws all foes, then the hero and the effects by phase and mode.
     */
    private void drawAttackEffects(Graphics g) {
        // active foe = not player
        if (activeSlot < 3) {
            byte j = 0;
            do {
                if (j < 3) {
                    g.setClip(0, 0, 240, 320);
                    if (j != activeSlot) {
                        if (foeImages[j] != null && foes[j][1] > 0) {
                            g.drawImage(foeImages[j], slotPositions[2 * j], slotPositions[2 * j + 1], 40);
                        }
                        j++;
                        continue;
                    }
                    switch (phase) {
                    case 0: {
                        g.drawImage(foeImages[activeSlot], slotPositions[2 * activeSlot], slotPositions[2 * activeSlot + 1], 40);
                        g.setClip(heroX, heroY, heroWidth, heroHeight);
                        g.drawImage(heroImage, heroX, heroY, 20);
                        break;
                    }
                    case 1: {
                        // In phase 1 the acting foe is drawn 5 px right and down. The hero, in
                        // frame 1 of its strip, moves back and forth 1 px each tick.
                        g.drawImage(foeImages[activeSlot], slotPositions[2 * activeSlot] + 5, slotPositions[2 * activeSlot + 1] + 5, 40);
                        g.setClip(heroX + tick % 2, heroY, heroWidth, heroHeight);
                        g.drawImage(heroImage, heroX - heroWidth + tick % 2, heroY, 20);
                        if (skillId > -1) {
                            // Each skill frame runs 8 ticks, and its image holds four sub-frames
                            // across. (tick - 8*frame) >> 1 picks the sub-frame, so tick 13 shows
                            // frame 1, sub-frame 2.
                            int frame = tick / 8;
                            int skillImageWidth = skillImages[GameData.skillDefs[skillId].frames[frame]].getWidth() >> 2;
                            int skillImageHeight = skillImages[GameData.skillDefs[skillId].frames[frame]].getHeight();
                            g.setClip(heroX + (heroWidth >> 1), heroY + heroHeight - skillImageHeight, skillImageWidth, skillImageHeight);
                            g.drawImage(
                                skillImages[GameData.skillDefs[skillId].frames[frame]],
                                (heroX + (heroWidth >> 1) - skillImageWidth * (tick - 8 * frame >> 1)),
                                (heroY + heroHeight - skillImageHeight),
                                20
                            );
                        }
                        break;
                    }
                    case 2: {
                        g.drawImage(foeImages[activeSlot], slotPositions[2 * activeSlot], slotPositions[2 * activeSlot + 1], 40);
                        g.setClip(heroX, heroY, heroWidth, heroHeight);
                        g.drawImage(heroImage, heroX - heroWidth, heroY, 20);
                        g.setClip(0, 0, 240, 320);
                        UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                        UiUtil.textBuffer.append("-");
                        UiUtil.textBuffer.append(damage);
                        // with one equip slot the number shows at a fixed spot
                        if (GameState.equipSlotLevel == 0)
                            drawNumber(g, UiUtil.textBuffer.toString(), 210, heroY - 10 + 36);
                        else
                            drawNumber(g, UiUtil.textBuffer.toString(), 240 - heroWidth / 3, heroY - 10 + heroHeight / 3);
                        break;
                    }
                    case 3: {
                        g.drawImage(foeImages[activeSlot], slotPositions[2 * activeSlot], slotPositions[2 * activeSlot + 1], 40);
                        g.setClip(heroX, heroY, heroWidth, heroHeight);
                        g.drawImage(heroImage, heroX, heroY, 20);
                        break;
                    }
                    }
                    j++;
                    if (true) continue;
                }
                return;
            } while (true);
        }
        // Hero turn: every living foe is drawn. A foe flagged dying in [2] is redrawn through a
        // clip that starts 95 px above its slot and loses 11 px of height per tick, so it vanishes
        // from the bottom up: 95 px show at tick 0 and 7 px at tick 8.
        byte i = 0;
        do {
            if (!(i < 3)) break;
            g.setClip(0, 0, 240, 320);
            if (foeImages[i] != null && foes[i][1] > 0) {
                g.drawImage(foeImages[i], slotPositions[2 * i], slotPositions[2 * i + 1], 40);
            }
            if (foes[i][2] == 1) {
                g.setClip(slotPositions[2 * i] - 90, slotPositions[2 * i + 1] - 95, 90, 95 - 11 * tick);
                g.drawImage(foeImages[i], slotPositions[2 * i], slotPositions[2 * i + 1], 40);
            }
            i++;
        } while (true);
        switch (phase) {
        case 0: {
            g.setClip(heroX, heroY, heroWidth, heroHeight);
            g.drawImage(heroImage, heroX, heroY, 20);
            break;
        }
        case 1: {
            switch (mode) {
            case 0: {
                // Plain attack: the target shakes 1 px on odd ticks, and the attack image is two
                // frames wide.
                for (byte j = 0; j < 3; j++) {
                    g.setClip(0, 0, 240, 320);
                    if (j == selectedSlot) {
                        g.drawImage(foeImages[j], slotPositions[2 * j] + tick % 2, slotPositions[2 * j + 1], 40);
                        // The clip is the half-width just left of the slot's x. (tick - 2) >> 1 is
                        // -1 for ticks 0 and 1, 0 for 2 and 3, 1 for 4 and 5 and 2 for 6 and 7. So
                        // nothing shows until tick 4, then the left half shows, and the right half
                        // shows at ticks 6 and 7.
                        int halfAttackImageWidth = attackImage.getWidth() >> 1;
                        g.setClip(slotPositions[2 * j] - halfAttackImageWidth, slotPositions[2 * j + 1] - attackImage.getHeight(), halfAttackImageWidth, attackImage.getHeight());
                        g.drawImage(attackImage, (slotPositions[2 * j] - halfAttackImageWidth * (tick - 2 >> 1)), (slotPositions[2 * j + 1] - attackImage.getHeight()), 20);
                    } else if (foeImages[j] != null && foes[j][1] > 0) {
                        g.drawImage(foeImages[j], slotPositions[2 * j], slotPositions[2 * j + 1], 40);
                    }
                }
                g.setClip(heroX, heroY, heroWidth, heroHeight);
                // The hero steps through frames 0 to 3, one frame per two ticks.
                g.drawImage(heroImage, (heroX - (tick >> 1) * heroWidth), heroY, 20);
                break;
            }
            case 1: {
                // Single-target skill: the effect is centred over the target, at slot x minus half
                // the foe's width minus half the effect's width, and stands on the foe's base
                // line.
                if (selectedSlot > -1) {
                    for (byte j = 0; j < 3; j++) {
                        g.setClip(0, 0, 240, 320);
                        if (j == selectedSlot) {
                            g.drawImage(foeImages[j], slotPositions[2 * j] + tick % 2, slotPositions[2 * j + 1], 40);
                            int frame = tick / 8;
                            int skillImageWidth = skillImages[GameData.skillDefs[selectedSkill].frames[frame]].getWidth() >> 2;
                            int skillImageHeight = skillImages[GameData.skillDefs[selectedSkill].frames[frame]].getHeight();
                            g.setClip((slotPositions[2 * j] - (foeImages[j].getWidth() >> 1) - (skillImageWidth >> 1)),
                                      (slotPositions[2 * j + 1] - skillImageHeight), skillImageWidth, skillImageHeight);
                            g.drawImage(skillImages[GameData.skillDefs[selectedSkill].frames[frame]],
                                        ((slotPositions[2 * j] - (foeImages[j].getWidth() >> 1) -
                                          (skillImageWidth >> 1)) - skillImageWidth *
                                         (tick - 8 * frame >> 1)),
                                        (slotPositions[2 * j + 1] - skillImageHeight),
                                        20);
                        } else if (foeImages[j] != null && foes[j][1] > 0) {
                            g.drawImage(foeImages[j], slotPositions[2 * j], slotPositions[2 * j + 1], 40);
                        }
                    }
                } else {
                    // With no single target, the same effect plays over every living foe.
                    for (byte j = 0; j < 3; j++) {
                        if (foeImages[j] != null && foes[j][1] > 0) {
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(foeImages[j], slotPositions[2 * j] + tick % 2, slotPositions[2 * j + 1], 40);
                            int frame = tick / 8;
                            int skillImageWidth = skillImages[GameData.skillDefs[selectedSkill].frames[frame]].getWidth() >> 2;
                            int skillImageHeight = skillImages[GameData.skillDefs[selectedSkill].frames[frame]].getHeight();
                            g.setClip((slotPositions[2 * j] - (foeImages[j].getWidth() >> 1) - (skillImageWidth >> 1)),
                                      (slotPositions[2 * j + 1] - skillImageHeight), skillImageWidth, skillImageHeight);
                            g.drawImage(skillImages[GameData.skillDefs[selectedSkill].frames[frame]],
                                        ((slotPositions[2 * j] - (foeImages[j].getWidth() >> 1) -
                                          (skillImageWidth >> 1)) - skillImageWidth *
                                         (tick - 8 * frame >> 1)),
                                        (slotPositions[2 * j + 1] - skillImageHeight),
                                        20);
                        }
                    }
                }
                // Hero frame for skills: ticks 0 to 3 give frames 0 and 1, ticks 4 and 5 give
                // frame 4, and tick 6 onward gives frame 5, so frames 2 and 3 are skipped.
                int heroFrame = tick >> 1;
                if (heroFrame > 1) {
                    if (heroFrame > 3) {
                        heroFrame = 3;
                    }
                    heroFrame = heroFrame + 2;
                }
                g.setClip(heroX, heroY, heroWidth, heroHeight);
                g.drawImage(heroImage, (heroX - heroFrame * heroWidth), heroY, 20);
                break;
            }
            // Healing: skillImages 9 or 8 is treated as a strip of 68 px frames, clipped at x 172.
            // Drawing it at 240 - 68 * (tick >> 1) shows nothing at ticks 0 and 1, the first frame
            // at ticks 2 and 3, and the next frame every two ticks after that. A heal of 150 or
            // more uses image 8.
            case 2: {
                g.setClip(heroX, heroY, heroWidth, heroHeight);
                g.drawImage(heroImage, heroX, heroY, 20);
                g.setClip(168 + 4, (heroY + heroHeight) - skillImages[9].getHeight(), 68, 72);
                if (-damage < 150) {
                    g.drawImage(skillImages[9], 240 - 68 * (tick >> 1), (heroY + heroHeight) - skillImages[9].getHeight(), 20);
                } else {
                    g.drawImage(skillImages[8], 240 - 68 * (tick >> 1), (heroY + heroHeight) - skillImages[8].getHeight(), 20);
                }
                break;
            }
            }
            break;
        }
        case 2: {
            switch (mode) {
            case 0: {
                g.setClip(0, 0, 240, 320);
                UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                UiUtil.textBuffer.append("-");
                UiUtil.textBuffer.append(damage);
                // The number is drawn 45 px left of the slot's x and 10 px above the top of the
                // foe image.
                drawNumber(g, UiUtil.textBuffer.toString(), slotPositions[2 * selectedSlot] - 9 * 5, slotPositions[2 * selectedSlot + 1] - foeImages[selectedSlot].getHeight() - 10);
                g.setClip(heroX, heroY, heroWidth, heroHeight);
                g.drawImage(heroImage, heroX, heroY, 20);
                break;
            }
            case 1: {
                g.setClip(0, 0, 240, 320);
                if (selectedSlot > -1) {
                    UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                    UiUtil.textBuffer.append("-");
                    UiUtil.textBuffer.append(damage);
                    drawNumber(g, UiUtil.textBuffer.toString(), slotPositions[2 * selectedSlot] - 9 * 5, slotPositions[2 * selectedSlot + 1] - foeImages[selectedSlot].getHeight() - 10);
                } else {
                    // Whole side: each living or just-killed foe shows the same number.
                    for (byte j = 0; j < 3; j++) {
                        if (foeImages[j] != null && foes[j][1] > 0 || foes[j][2] == 1) {

                            UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                            UiUtil.textBuffer.append("-");
                            UiUtil.textBuffer.append(damage);
                            drawNumber(g, UiUtil.textBuffer.toString(), slotPositions[2 * j] - 9 * 5, slotPositions[2 * j + 1] - foeImages[j].getHeight() - 10);
                        }
                    }
                }
                g.setClip(heroX, heroY, heroWidth, heroHeight);
                g.drawImage(heroImage, heroX, heroY, 20);
                break;
            }
            case 2: {
                g.setClip(heroX, heroY, heroWidth, heroHeight);
                g.drawImage(heroImage, heroX, heroY, 20);
                g.setClip(0, 0, 240, 320);
                UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                // Damage is negative when healing, so the restored amount is shown with a plus
                // sign.
                UiUtil.textBuffer.append("+");
                UiUtil.textBuffer.append(-damage);
                // with one equip slot the number shows at a fixed spot
                if (GameState.equipSlotLevel == 0)
                    drawNumber(g, UiUtil.textBuffer.toString(), 210, heroY - 10 + 36);
                else
                    drawNumber(g, UiUtil.textBuffer.toString(), 240 - heroWidth / 3, heroY - 10 + heroHeight / 3);
                break;
            }
            // Escape: the hero stays in frame 1 while the result shows.
            case 3: {
                g.setClip(heroX, heroY, heroWidth, heroHeight);
                g.drawImage(heroImage, heroX - heroWidth, heroY, 20);
                break;
            }
            }
            break;
        }
        case 3: {
            g.setClip(heroX, heroY, heroWidth, heroHeight);
            g.drawImage(heroImage, heroX, heroY, 20);
            break;
        }
        }
    }

    /**
     * Advances the screen once per tick: first the sound countdown, then the current state. Timed
     * steps count tick up to multiples of 8.
     */
    public final void onTick() {
        // UiUtil.soundDelay counts down once per tick. On the tick it reaches 0, the sound is unmuted
        // per the settings and track 3 starts.
        if (UiUtil.soundDelay > 0) {
            UiUtil.soundDelay--;
            if (UiUtil.soundDelay == 0) {
                game.sound.setMuted(SettingsScreen.isSoundOff());
                game.sound.play(3, -1);
            }
        }
        switch (state) {
        case 0: {
            break;
        }
        // Keeps cursors and page in step with the bag and the skill list. A cursor of -1 gives
        // page 0, since -1 / 5 truncates to 0.
        case 1: {
            // A cursor of -1 hides the selector and blocks confirmation.
            if (GameState.bags[0].size() == 0) {
                itemCursor = -1;
            }

            if (eligibleCount == 0)
                listCursor = -1;

            switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                pageIndex = listCursor / 5;
                break;
            }
            case 2: {
                pageIndex = itemCursor / 5;
                break;
            }
            case 3: {
                break;
            }
            }
            break;
        }
        // On the tick after a confirm key, game over leaves for the title screen.
        case 8: {
            if (actionPending) {
                actionPending = false;
                game.setScreen(((GameApp) game).titleScreen);
            }
            break;
        }
        case 2: {
            // Entries below 3 in turnOrder are foe slots. A slot without hit points, whether dead
            // or empty, is skipped in one tick with no phases.
            if (turnOrder[turnIndex] < 3) {
                if (foes[turnOrder[turnIndex]][1] > 0) {
                    activeSlot = turnOrder[turnIndex];
                    tick++;
                    switch (phase) {
                    case 0: {
                        // a foe tries its skill on every fourth turn,
                        // otherwise it uses a plain attack
                        if (tick >= 8) {
                            hitCounter++;
                            if (hitCounter > 3) {
                                skillId = 0;
                            } else {
                                skillId = -1;
                            }

                            if (skillId == 0) {
                                skillId = GameData.foes[foes[turnOrder[turnIndex]][0]].skill;
                                // -1 means no skill; a non-damaging skill
                                // falls back to a plain attack
                                if (skillId > -1 && GameData.skillDefs[skillId].damaging == 0) {
                                    skillId = -1;
                                }
                            }
                            if (skillId > -1) {
                                hitCounter = 0;
                                frameCount = GameData.skillDefs[skillId].frames.length;
                                // Example: power 20, roll 3, foe attack 15, defense 10 and
                                // maxDefenseBonus 8 give 20 + 3 + 15 - 10 - 4 = 24. Any result
                                // below 1 becomes 1.
                                damage = GameData.skillDefs[skillId].power + UiUtil.randomBelow(GameData.skillDefs[skillId].spread) +
                                         GameData.foes[foes[turnOrder[turnIndex]][0]].attack -
                                         GameState.defense - GameState.maxDefenseBonus / 2;
                            } else {
                                frameCount = 1;
                                damage = GameData.foes[foes[turnOrder[turnIndex]][0]].attack - GameState.defense - GameState.maxDefenseBonus / 2;
                            }
                            if (damage < 1) {
                                damage = 1;
                            }
                            phase = 1;
                            tick = 0;
                        }
                        break;
                    }
                    case 1: {
                        // Life drops only when phase 1 ends, after the effect has played, and
                        // never goes below 0. Phase 2 then shows the number.
                        if (tick >= 8 * frameCount) {
                            phase = 2;
                            tick = 0;
                            GameState.life -= damage;
                            if (GameState.life < 0) {
                                GameState.life = 0;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (tick >= 8) {
                            phase = 3;
                            tick = 0;
                            // A hero at 0 life moves to the death state after the number has shown
                            // for 8 ticks.
                            if (GameState.life == 0) {
                                setState((byte) 5);
                            }
                        }
                        break;
                    }
                    // Phase 3 takes one tick. After the fourth turn the round ends and the command
                    // menu returns.
                    case 3: {
                        tick = 0;
                        turnIndex++;
                        if (turnIndex > 3) {
                            setState((byte) 0);
                        }
                        phase = 0;
                        break;
                    }
                    }
                } else {
                    tick = 0;
                    turnIndex++;
                    if (turnIndex > 3) {
                        setState((byte) 0);
                    }
                    phase = 0;
                }
            } else {
                // Hero turn: the command chosen in state 1 is resolved at the end of the 8-tick
                // wind-up.
                activeSlot = 3;
                tick++;
                switch (phase) {
                case 0: {
                    if (tick >= 8) {
                        tick = 0;
                        phase = 1;
                        switch (mode) {
                        case 1: {
                            // A skill use is spent as the action starts, before its effect plays.
                            GameState.equipSlots[eligibleIndices[listCursor]][1]--;
                            frameCount = GameData.skillDefs[selectedSkill].frames.length;
                            if (selectedSlot > -1) {
                                // Example: power 30, roll 5, attack 12, maxAttackBonus 9 (9 >> 1 =
                                // 4) and target defense 20 give 31.
                                damage = GameData.skillDefs[selectedSkill].power + UiUtil.randomBelow(GameData.skillDefs[selectedSkill].spread) +
                                         GameState.attack + (GameState.maxAttackBonus >> 1) -
                                         GameData.foes[foes[selectedSlot][0]].defense;
                            } else {
                                // A whole-side action uses the average defense of every occupied
                                // slot, dead foes included. enter guarantees at least one occupied
                                // slot, so occupiedCount is never 0. Example: defenses 6 and 9 plus an
                                // empty slot give 15 / 2 = 7.
                                int occupiedCount = 0;
                                int totalDefense = 0;
                                for (byte j = 0; j < 3; j++) {
                                    if (foes[j][0] > -1) {
                                        totalDefense += GameData.foes[foes[j][0]].defense;
                                        occupiedCount++;
                                    }
                                }
                                damage = GameData.skillDefs[selectedSkill].power + UiUtil.randomBelow(GameData.skillDefs[selectedSkill].spread) +
                                         GameState.attack + (GameState.maxAttackBonus >> 1) - totalDefense / occupiedCount;
                            }
                            if (damage < 1) {
                                damage = 1;
                            }
                            // a non-damaging skill heals the hero: negative
                            // damage, handled like an item from here on
                            if (GameData.skillDefs[selectedSkill].damaging == 0) {
                                damage = -damage;
                                mode = 2;
                            }
                            break;
                        }

                        case 0: {
                            // A plain attack has no random part: attack plus half of
                            // maxAttackBonus minus the target's defense, at least 1.
                            frameCount = 1;
                            damage = GameState.attack + (GameState.maxAttackBonus >> 1) - GameData.foes[foes[selectedSlot][0]].defense;
                            if (damage < 1) {
                                damage = 1;
                            }
                            break;
                        }

                        case 2: {
                            frameCount = 1;
                            // Items restore life: restoreAmount becomes negative damage and the
                            // item leaves bags[0] at once, so itemCursor must point at an existing
                            // element.
                            damage = -GameData.items[((Integer) GameState.bags[0].elementAt(itemCursor)).intValue()].restoreAmount;
                            GameState.bags[0].removeElementAt(itemCursor);
                            break;
                        }

                        case 3: {
                            // Escape skips phase 1 by jumping to phase 2, where the result is
                            // acted on. The roll succeeds when randomBelow(100) is below 70, and
                            // always fails when escape is not allowed.
                            frameCount = 1;
                            phase = 2;
                            escaped = false;
                            if (canEscape && UiUtil.randomBelow(100) < 70) {
                                escaped = true;
                            }
                            break;
                        }
                        }
                    }
                    break;
                }

                case 1: {
                    if (tick >= 8 * frameCount) {
                        phase = 2;
                        tick = 0;
                        // Subtracting negative damage adds life, capped at maxLife.
                        if (damage < 0) {
                            GameState.life -= damage;
                            if (GameState.life > GameState.maxLife) {
                                GameState.life = GameState.maxLife;
                            }
                        } else {
                            // A kill sets hit points to 0, flags [2] for the fade, and lowers
                            // foeCount once. Only foes with hit points are hit, so a dead foe is
                            // not counted twice.
                            if (selectedSlot > -1) {
                                foes[selectedSlot][1] -= damage;
                                if (foes[selectedSlot][1] <= 0) {
                                    foes[selectedSlot][1] = 0;
                                    foes[selectedSlot][2] = 1;
                                    foeCount--;
                                }
                            } else {
                                for (byte j = 0; j < 3; j++) {
                                    if (foes[j][1] > 0) {
                                        foes[j][1] -= damage;
                                        if (foes[j][1] <= 0) {
                                            foes[j][1] = 0;
                                            foes[j][2] = 1;
                                            foeCount--;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case 2: {
                    if (tick >= 8) {
                        phase = 3;
                        tick = 0;
                        // The fade for flagged foes plays over the 8 ticks of phase 2, so the
                        // flags are cleared once it ends.
                        foes[0][2] = 0;
                        foes[1][2] = 0;
                        foes[2][2] = 0;
                        // With no foes left, the victory step runs next. gold restarts at 0 for
                        // the sum made in state 3.
                        if (foeCount < 1) {
                            setState((byte) 3);
                            gold = 0;
                        }
                        // A successful escape leaves at once through state 6.
                        if (escaped) {
                            escaped = false;
                            tick = 0;
                            setState((byte)6);
                        }
                    }
                    break;
                }

                case 3: {
                    tick = 0;
                    turnIndex++;
                    if (turnIndex > 3) {
                        setState((byte) 0);
                    }
                    phase = 0;
                    break;
                }
                default: {
                    break;
                }
                }
            }
            break;
        }
        // Victory step, one tick. gold becomes the sum over every occupied slot, killed foes
        // included. Then comes the capture reward, and finally the totals go into GameState.
        case 3: {
            tick = 0;
            state = 4;
            for (byte i = 0; i < 3; i++) {
                if (foes[i][0] > -1) {
                    gold += GameData.foes[foes[i][0]].gold;
                }
            }
            frameCount = 1;
            if (encounterId > -1) {
                // The encounter's foe is stored in bags[2] with its index in the low 8 bits and
                // its skillUses (full skill uses) shifted left by 8: index 5 with skillUses 2 becomes
                // 517. A full bag instead cuts the gold to a fifth.
                if (GameState.bags[2].size() < GameData.monsterBagUpgrades[GameState.monsterBagLevel].limit) {
                    GameState.bags[2].addElement(
                        new Integer(GameData.encounterFoes[encounterId] |
                                    GameData.foes[GameData.encounterFoes[encounterId]].skillUses << 8));
                    captured = true;
                } else {
                    gold /= 5;
                }
            } else {
                // chance to capture the middle foe if the bag has room
                if (UiUtil.randomBelow(100) < GameData.captureUpgrades[GameState.captureLevel].limit &&
                    GameState.bags[2].size() < GameData.monsterBagUpgrades[GameState.monsterBagLevel].limit) {
                    // The capture roll passed and bags[2] has room. The middle slot's foe is
                    // stored packed like encounter foes, and its name is kept for the panel.
                    GameState.bags[2].addElement(new Integer(foes[1][0] | (GameData.foes[foes[1][0]].skillUses << 8)));
                    capturedName = GameData.foes[foes[1][0]].name;
                    captured = true;
                }
            }
            // Gold is added first, then GameState.clampGold and refreshState run.
            GameState.gold += gold;
            GameState.clampGold();
            GameState.refreshState();
            break;
        }
        // The victory panel stays for 8 * frameCount ticks, which is 8 since state 3 set
        // frameCount to 1, then leaves through state 6.
        case 4: {
            tick++;
            if (tick >= 8 * frameCount) {
                // Story progress: at level 7, 7 / 3 is 2 and 7 % 3 is 1, so winning encounter 2
                // raises the level to 8.
                if (encounterId > -1 && GameState.level / 3 == encounterId && GameState.level % 3 == 1) {
                    GameState.level++;
                }
                state = 6;
                tick = 0;
            }
            break;
        }
        // The death pose shows for 16 ticks. Battles with encounterId -2 then leave. Others lay
        // out the text of app property SMS-Intro1 (encounters) or SMS-Intro2 (encounterId -1) in a
        // 226 px wide area and move to the revive offer.
        case 5: {
            tick++;
            if (tick >= 16) {
                if (encounterId == -2) {
                    state = 6;
                } else {
                    String smsKey;
                    if (encounterId == -1) {
                        smsKey = "SMS-Intro2";
                    } else {
                        smsKey = "SMS-Intro1";
                    }
                    UiUtil.drawText(UiUtil.readAppProperty(smsKey, game), 7, 40, 240 - 7 * 2, 90);
                    state = 9;
                }
                tick = 0;
            }
            break;
        }
        case 6: {
            // The exit target depends on encounterId: -2 ends the prologue at home, -1 goes
            // back to the maze, and 0 or more goes to the map dial.
            if (encounterId == -2) {
                GameScreen.prologueEndFlag = true;
                game.setScreen(((GameApp) game).homeScreen);
            } else if (encounterId == -1) {
                game.setScreen(((GameApp) game).mazeScreen);
            } else if (encounterId > -1) {
                game.setScreen(((GameApp) game).mapScreen);
            }
            break;
        }
        case 7: {
            tick++;
            if (tick >= 8) {
                tick = 0;
                state = 6;
            }
            break;
        }
        // Revive offer: the confirm key sets actionPending and this tick acts on it.
        // UiUtil.toggleSmsCode gets false for encounterId -1 and true otherwise.
        case 9: {
            if (actionPending) {
                actionPending = false;
                if (encounterId == -1)
                    UiUtil.toggleSmsCode(false);
                else
                    UiUtil.toggleSmsCode(true);
                // The app property named by the current content of UiUtil.textBuffer goes to
                // decodeBase64Pair. runWithWait then decides: true restores full life and returns
                // to the command menu, false goes to game over.
                UiUtil.decodeBase64Pair(UiUtil.readAppProperty(UiUtil.textBuffer.toString(), game));
                if (UiUtil.runWithWait(UiUtil.decodedValue, UiUtil.decodedKey)) {
                    GameState.life = GameState.maxLife;
                    state = 0;
                } else {
                    state = 8;
                }
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Turns the key into an action code with getAction and handles it for the current state;
     * states without a case ignore keys. Codes 1 and 6 move up and down, 8 confirms, and -6 and -7
     * act as confirm and back.
     */
    public final void onKey(int key) {
        int act = getAction(key);
        switch (state) {
        case 0: {
            switch (act) {
            // Opening a command resets the page and cursors, sets inMenu, copies mode from
            // menuIndex and moves selectedSlot to the first living foe.
            case 8: {
                pageIndex = 0;
                setState((byte) 1);
                inMenu = true;
                mode = menuIndex;
                selectFirstAlive();
                foeCursor = 0;
                itemCursor = 0;
                break;
            }
            case 1: {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = 3;
                }
                break;
            }
            case 6: {
                if (menuIndex < 3) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
                break;
            }
            default: {
                break;
            }
            }
            break;
        }
        case 1:
            handleMenuKey(act);
            break;
        // Game over accepts code 8 or -7.
        case 8:
            switch (act) {
            case -7:
            case 8:
                actionPending = true;
                break;
            }
            break;
        // Revive offer: -6 accepts through onTick, -7 goes straight to game over, and up and down
        // are passed to UiUtil.panel.
        case 9:
            switch (act) {
            case -6:
                actionPending = true;
                break;
            case -7:
                state = 8;
                break;
            case 1:
            case 6:
                UiUtil.panel.handleKey(act);
            }
        }
    }

    /**
     * Returns the turnOrder position whose member is faster, keeping i on equal speed.
     */
    private byte fasterOf(byte i, byte j) {
        if (speedOf(turnOrder[i]) >= speedOf(turnOrder[j])) {
            return i;
        } else {
            return j;
        }
    }

    /**
     * Speed of a member in turnOrder numbering: a foe's speed, -1 for an empty slot so it sorts
     * after foes with speeds of 0 or more, or the hero's speed.
     */
    private int speedOf(byte slot) {
        if (slot < 3) {
            if (foes[slot][0] > -1) {
                return GameData.foes[foes[slot][0]].speed;
            } else {
                return -1;
            }
        } else {
            // Hero speed includes half of equippedSpeed: speed 10 with equippedSpeed 7 gives 13.
            return GameState.speed + (GameState.equippedSpeed >> 1);
        }
    }

    /**
     * Changing state through here restarts the turn at phase 0. Places that write state directly
     * keep the current phase.
     */
    private void setState(byte newState) {
        state = newState;
        phase = 0;
    }

    /**
     * State 1 keys for the current mode. A confirm that starts playback resets tick and turnIndex
     * so the round begins at turnOrder[0].
     */
    private void handleMenuKey(int key) {
        switch (mode) {
        case 0: {
            handleFoeKey(key);
            break;
        }
        // Item: confirming needs a non-empty bag (itemCursor above -1). Up and down step the
        // cursor over bags[0].size() entries.
        case 2:
            switch (key) {
            case 8:
            case -6:
                if (itemCursor > -1) {
                    tick = 0;
                    turnIndex = 0;
                    setState((byte) 2);
                }
                break;
            case 1:
                itemCursor = UiUtil.cycleIndex(false, itemCursor, GameState.bags[0].size() - 1);
                break;
            case 6:
                itemCursor = UiUtil.cycleIndex(true, itemCursor, GameState.bags[0].size() - 1);
                break;
            case -7:
                setState((byte) 0);
                break;
            }
            break;

        case 1:
            if (inMenu) {
                switch (key) {
                case -7:
                    setState((byte) 0);
                    break;
                case -6:
                case 8:
                    // Skill: the chosen slot needs uses left. A damaging skill clears inMenu so
                    // the next keys pick a target in the foe menu. Any other skill starts playback
                    // at once with selectedSlot -1.
                    if (listCursor > -1 && GameState.equipSlots[eligibleIndices[listCursor]][1] > 0) {
                        selectedSkill = GameData.foes[GameState.equipSlots[eligibleIndices[listCursor]][0]].skill;
                        if (GameData.skillDefs[selectedSkill].damaging == 1) {
                            inMenu = false;
                        } else {
                            inMenu = true;
                        }
                        if (inMenu) {
                            selectedSlot = -1;
                            tick = 0;
                            turnIndex = 0;
                            setState((byte) 2);
                        }
                    }
                    break;
                case 1:
                    listCursor = UiUtil.cycleIndex(false, listCursor, eligibleCount - 1);
                    break;
                case 6:
                    listCursor = UiUtil.cycleIndex(true, listCursor, eligibleCount - 1);
                    break;
                }
            } else {
                handleFoeKey(key);
            }
            break;
            
        // Escape: only -6 and -7 act. -6 starts playback, whose phase 0 rolls the escape.
        case 3: {
            switch (key) {
            case -7:
                setState((byte) 0);
                break;

            case -6: {
                tick = 0;
                turnIndex = 0;
                setState((byte) 2);
                break;
            }
            }
            break;
        }
        }
    }

    /**
     * Picking a foe. Confirm starts playback on selectedSlot. Up and down move foeCursor over the
     * rows of living foes and selectedSlot over slots 0 to 2, and moveSelection steps past dead
     * slots so both point at the same foe. Back returns to the command menu when inMenu is set,
     * otherwise to the skill list.
     */
    private void handleFoeKey(int key) {
        switch (key) {
        case 8:
        case -6:
            tick = 0;
            turnIndex = 0;
            setState((byte) 2);
            break;

        case 1:
            foeCursor = UiUtil.cycleIndex(false, foeCursor, foeCount - 1);
            selectedSlot = UiUtil.cycleIndex(false, selectedSlot, 2);
            moveSelection(false);
            break;

        case 6:
            foeCursor = UiUtil.cycleIndex(true, foeCursor, foeCount - 1);
            selectedSlot = UiUtil.cycleIndex(true, selectedSlot, 2);
            moveSelection(true);
            break;

        case -7:
            if (inMenu) {
                setState((byte) 0);
            } else {
                inMenu = true;
            }
            break;
        }
    }

    /**
     * Picks the lowest slot with hit points. If no slot has any, selectedSlot keeps its previous
     * value.
     */
    private void selectFirstAlive() {
        if (foes[0][1] > 0) {
            selectedSlot = 0;
        } else {
            if (foes[1][1] > 0) {
                selectedSlot = 1;
            } else {
                if (foes[2][1] > 0) {
                    selectedSlot = 2;
                }
            }
        }
    }

    /**
     * After selectedSlot has moved one step, this steps it up to two more times in the same
     * direction while it rests on a slot without hit points.
     */
    private void moveSelection(boolean forward) {
        if (foes[selectedSlot][1] < 1) {
            selectedSlot = UiUtil.cycleIndex(forward, selectedSlot, 2);
            if (foes[selectedSlot][1] < 1) {
                selectedSlot = UiUtil.cycleIndex(forward, selectedSlot, 2);
            }
        }
    }

    /**
     * Draws s right to left using glyphs from numberImage, matching each byte as ASCII. Digits 48
     * to 57 take the cell 7 px times the digit into the strip, '+' (43) is at 70 px and '-' (45)
     * at 77 px, and other bytes draw nothing. Glyphs are 8 px apart, with the last one at baseX =
     * x + (7 * length) / 2. Example: "-25" has length 3, so baseX is x + 10, '5' lands at x + 10,
     * '2' at x + 2 and '-' at x - 6.
     */
    private void drawNumber(Graphics g, String s, int x, int y) {
        byte[] bytes = s.getBytes();
        int length = bytes.length;
        int baseX = x + (length * 7 >> 1);
        int i = length - 1;
        do {
            if (!(i >= 0)) {
                break;
            }
            // A 7 by 10 clip per glyph shows only that cell of the strip. The full-screen clip is
            // restored after the loop.
            g.setClip(baseX - 8 * (length - 1 - i), y, 7, 10);
            if (bytes[i] >= 48 && bytes[i] <= 57) {
                g.drawImage(numberImage, (baseX - 8 * (length - 1 - i) - 7 * (bytes[i] - 48)), y, 20);
            } else if (bytes[i] == 43) {
                g.drawImage(numberImage, (baseX - 8 * (length - 1 - i) - 70), y, 20);
            } else if (bytes[i] == 45) {
                g.drawImage(numberImage, (baseX - 8 * (length - 1 - i) - 77), y, 20);
            }
            i--;
        } while (true);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws UiUtil's loading display and returns true to the caller.
     */
    public final boolean drawOverlay(Graphics g) {
        UiUtil.drawLoading(g);
        return true;
    }
}
