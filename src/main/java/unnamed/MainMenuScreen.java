/*
 * Runs the world-map screen: a dial of 13 stops where an even cursor is a map (cursor >> 1 picks
 * one of 7 map images) and an odd cursor is a maze. Around it sit the system menu, three save
 * slots, settings, a status view, boss-challenge prompts and an unlock confirmation, all steered
 * by the byte state and, inside state 6, by subState. onKey mostly moves cursors, changes state or
 * sets actionPending, and onTick then does the pending load, save, battle or screen switch on a
 * later tick. enter loads every image and exit drops them, so render works only between the two.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public final class MainMenuScreen extends Screen {
    /**
     * Indexed directly by cursor, 0 to 12, both for the dial title and for the challenge prompt.
     */
    public static String[] stopNames = { "家", "青石林", "青石村", "落雁谷", "落雁镇", "幽泉洞", "泉水城", "枯木林", "古木寨", "寒冰窟", "雪山镇", "鬼哭岭", "阎罗殿" };

    // 系统菜单项标签
    public static final String[] menuLabels = { "继续游戏", "储存进度", "人物状态", "游戏设置", "游戏帮助", "回主选单" };
    /**
     * Maze index handed to mazeScreen in state 2. Cursor 5 gives 2.
     */
    private byte mazeIndex;

    // 表盘游标（偶数：地图；奇数：迷宫）
    public static byte  cursor;

    // 上次表盘游标，用于切换动画
    private byte prevCursor;

    // 系统菜单游标
    private byte menuCursor ;

    // 状态机：0=表盘，1=表盘切换动画，2=进入迷宫，3=系统菜单，4=储存进度，
    //        5=游戏设置（嵌入 SettingsScreen）， 6=挑战流程，7=储存进度后回主选单
    // 8=回主选单，9=人物状态，10=验证确认
    private byte        state;  

    // 存档槽游标
    private byte optionCursor;
    /**
     * Counts ticks of the dial transition and is reset to 0 whenever a move starts.
     */
    private int          stateTimer;   // 状态计时器
    public static byte   subState;     

    /**
     * Set by onKey in states 0, 3, 4, 6, 7 and 10; onTick clears it as it performs the action, so
     * each confirm runs once.
     */
    private boolean actionPending; 
    /**
     * Read and cleared by enter: when set, the screen opens on the save-slot list of state 7
     * instead of the dial.
     */
    public static boolean askSaveOnEnter = false; 
    /**
     * Chosen in subState 0 and read in subState 4. enter doesn't reset it, so the value from the
     * last challenge prompt decides what happens on the next return to a map stop.
     */
    public boolean canAdvance;          

    public Image background;            // mapback
    public Image[] mapTiles;            // mplace0..6
    public Image mazeTile;              // mmaze
    public Image blankSign;             // nosign
    public Image signImage;             // sign
    public Image selector;              // mapselector
    public Image menuIcon;              // menuicon
    public Image menuSelector;          // menuselector
    public Image panelLarge;            // db2
    public Image panelSmall;            // db1

    public int selectorX; 
    public int titleY;    
    public int rowY;    

    /**
     进入动作：
     - 复位状态；若 askSaveOnEnter 置位则读取记录并进入 state=7
     - 加载资源：mapback、mplace0..6、mmaze、nosign、sign、mapselector、menuicon、menuselector、db2、db1
     - 初始化参数：selectorX、titleY、rowY
     - 若游标位于 1..6 号地图，进入 state=6 的 subState=4
    */
    public final void enter(){
        prevCursor = 0;
        state = 0;
        // The flag is consumed here, so only this entry opens on the save list; records are read
        // first so state 7 can show the slots.
        if (askSaveOnEnter)
        {
            askSaveOnEnter = false;
            UiUtil.loadRecords();
            state = 7;
            optionCursor = 0;
        }
        mazeIndex = 0;
        stateTimer = 0;   
        this.background = GameCanvas.loadImage("/mapback.png");       
        this.mapTiles = new Image[7];
        for (int i = 0; i < 7; i++) {
            // The shared textBuffer is emptied before each name, building /mplace0.png through
            // /mplace6.png.
            UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
            UiUtil.textBuffer.append("/mplace");
            UiUtil.textBuffer.append(i);
            UiUtil.textBuffer.append(".png");        
            this.mapTiles[i] = GameCanvas.loadImage(UiUtil.textBuffer.toString());
        }
        this.mazeTile = GameCanvas.loadImage("/mmaze.png");
        this.blankSign = GameCanvas.loadImage("/nosign.png");
        this.signImage = GameCanvas.loadImage("/sign.png");
        this.selector = GameCanvas.loadImage("/mapselector.png");
        this.menuIcon= GameCanvas.loadImage("/menuicon.png");
        this.menuSelector = GameCanvas.loadImage("/menuselector.png");
        this.panelLarge = GameCanvas.loadImage("/db2.png");
        this.panelSmall = GameCanvas.loadImage("/db1.png");
        selectorX = 90 + this.menuSelector.getWidth() - 11;
        titleY = 122;
        // rowY = 11 puts the dial's name panel at y 12 and its text at y 5 in render state 0.
        rowY = 11;
        // For an even cursor, (cursor + 1) >> 1 equals cursor / 2, so this tests for maps 1 to 6,
        // cursors 2 to 12. Cursor 6 gives 3 and goes to state 6, subState 4, which on the first
        // tick either returns to the dial or shows the stop's follow-up dialog. Cursor 0, the home
        // stop, stays on the dial.
        if (cursor % 2 == 0 && (cursor + 1 >> 1) >= 1 && (cursor + 1 >> 1) < 7) {
            state = 6;
            subState = 4;
        }
        UiUtil.initMessageStore();
        // Drops any confirm left from the previous visit so onTick doesn't act on it.
        actionPending = false;
    }

    /**
     退出动作：
     - 调用 GameState.refreshState()
     - 释放所有持有的图像资源
     - 静音，并将 UiUtil.soundDelay 设为 1
    */
    public final void exit() {
        GameState.refreshState();
        // Each image reference is dropped so it can be collected, and render must not run again
        // until enter reloads them.
        this.background = null;
        for (int i = 0; i < 7; i++) this.mapTiles[i] = null;
        this.mapTiles = null;
        this.mazeTile = null;
        this.blankSign = null;
        this.signImage = null;
        this.selector = null;
        this.menuIcon = null;
        this.menuSelector = null;
        this.panelLarge = null;
        this.panelSmall = null;
        actionPending = false;
        // Sound is muted on leaving. Setting UiUtil.soundDelay to 1 makes onTick restore the sound
        // setting on its first tick after the next enter.
        super.game.sound.setMuted(true);
        UiUtil.soundDelay = 1;
    }

    /** 渲染入口
     *  根据状态机绘制不同子界面 */
    public final void render(Graphics g) {
        // Coordinates assume a 240 by 320 canvas: 120, 160 is the centre used with anchor 3
        // (HCENTER | VCENTER), 17 is TOP | HCENTER and 33 is BOTTOM | HCENTER. States 2 and 8
        // match no case and show only the backdrop and menu icon.
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.menuIcon, 0, 320 - this.menuIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
        switch (state) {
        case 0: {
                int pos = cursor;
                // Home stop 0 has nothing below it, so the lower signs are skipped there; cursor
                // 12 likewise skips the upper column.
                if (pos != 0) {
                    drawSigns(g, false, true);
                }
                if (pos != 12) {
                    // Same reachability test as a forward move in onKey. At level 4 (level / 3 =
                    // 1, level % 3 = 1) the upper signs are lit at cursors 0 to 3 and dimmed at
                    // cursor 4, the last stop that level can reach.
                    if ((pos - 1 >> 1) < GameState.level / 3 || (
                            GameState.level % 3 == 0 && pos % 2 == 0) 
                            || (GameState.level % 3 >= 1 && pos % 2 == 1)) {
                        drawSigns(g, true, true);
                    } else {
                        drawSigns(g, true, false);
                    }
                }
                UiUtil.drawFrame(g, 75, rowY + 1, 90, 7, panelLarge, UiUtil.borderOffsetsB, UiUtil.palette[1]);  
                g.setColor(16777215);
                if (pos % 2 == 0) {
                    g.drawImage(mapTiles[pos >> 1], 120, 160, 3);
                } else {
                    g.drawImage(mazeTile, 120, 160, 3);
                }
                // Centres the name assuming 18 px per character: a 3-character name starts at x
                // (240 - 54) >> 1 = 93.
                g.drawString(stopNames[pos], (240 - 18 * stopNames[pos].length()) >> 1, rowY - 6, Graphics.TOP | Graphics.LEFT);
                g.drawImage(selector, 120, 160, 3);
                break;
            }
        case 1: {
                int from = prevCursor;
                int to = cursor;
                int high, low;
                // Whichever way the move went, the lower-numbered stop hangs from the bottom edge
                // and the higher one from the top; a move from 2 to 3 shows map 1 below and the
                // maze above.
                if (from <= to) { high = to; low = from; } else { high = from; low = to; }
                drawSigns(g, false, true);
                drawSigns(g, true, true);
                if (low % 2 == 0) {
                    g.drawImage(mapTiles[low >> 1], 120, 320, 33);
                } else {
                    g.drawImage(mazeTile, 120, 320, 33);
                }
                if (high % 2 == 0) {
                    g.drawImage(mapTiles[high >> 1], 120, 0, 17);
                } else {
                    g.drawImage(mazeTile, 120, 0, 17);
                }
                g.drawImage(selector, 120, 160, 3);
                break;
            }
        case 3:
                UiUtil.drawLabel(g, panelLarge, "系统菜单");
                UiUtil.drawMenu(g, menuSelector, panelLarge, menuLabels, menuCursor);
                break;
            case 4:
            case 7:
                UiUtil.drawSaveLoadScreen(g, panelSmall, panelLarge, menuSelector, optionCursor, true);
                break;
            case 5: 
                UiUtil.drawLabel(g, panelLarge, menuLabels[3]);
                SettingsScreen.drawSettings(g, panelLarge);
                break;
            case 6:
                // subStates 0 and 4 draw nothing, because onTick always moves on from them on its
                // next run.
                switch (subState) {
                    case 1:
                        UiUtil.drawFrame(g, 10, 256, 220, 54, panelSmall, UiUtil.borderOffsetsA, UiUtil.palette[0]);
                        g.setColor(16777215);
                        UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                        UiUtil.textBuffer.append("要挑战"); 
                        UiUtil.textBuffer.append(stopNames[cursor]);       
                        // Map n = cursor >> 1 uses the boss of zone n - 1. Cursor 4 gives (4 - 1) >> 1
                        // = 1.
                        UiUtil.textBuffer.append(GameData.foes[GameData.encounterFoes[(cursor - 1) >> 1]].name);
                        UiUtil.textBuffer.append("?");
                        g.drawString(UiUtil.textBuffer.toString(), 120, 264, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("是", 10, 292, Graphics.TOP | Graphics.LEFT);
                        g.drawString("否", 230, 292, Graphics.TOP | Graphics.RIGHT);
                        break;
                    case 3:
                    case 5:
                        // Draws the dialog started in onTick, passing (cursor >> 1) + 1: map 2 at
                        // cursor 4 passes 3.
                        UiUtil.drawDialog(g, panelSmall, UiUtil.borderOffsetsA, null, -1, (cursor >> 1) + 1, true);
                        break;
                    case 2:
                        UiUtil.drawFrame(g, 10, 256, 220, 54, panelSmall, UiUtil.borderOffsetsA, UiUtil.palette[0]);
                        g.setColor(16777215);
                        UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
                        UiUtil.textBuffer.append("尚不能挑战");
                        UiUtil.textBuffer.append(stopNames[cursor]);
                        g.drawString(UiUtil.textBuffer.toString(), 120, 264, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("返回", 230, 292, Graphics.TOP | Graphics.RIGHT);
                        break;
                }
                break;
            case 9:
                UiUtil.drawLabel(g, panelLarge, "状态");
                UiUtil.drawStatusScreen(g, panelSmall, panelLarge);
                break;
            case 10:
                UiUtil.panel.draw(g, 0xFFFFFF, UiUtil.palette[0], panelSmall, UiUtil.borderOffsetsA, null, -1, -1, -1, false);
                UiUtil.drawTitledFrame(g, 11, 292, 18, 18, panelSmall, UiUtil.borderOffsetsA, UiUtil.palette[0], "是");
                UiUtil.drawTitledFrame(g, 212, 292, 18, 18, panelSmall, UiUtil.borderOffsetsA, UiUtil.palette[0], "否");
                break;
        }
    }

    /**
     输入处理：按 state 分发逻辑
     - state 0：表盘。方向键移动游标（前进受进度限制）；确认键在迷宫上进入 state=2，在地图 0 上切换画面，在其他地图上进入 state=6；软键打开系统菜单
     - state 1：切换动画中，确认键回到 state=0
     - state 3：系统菜单，上下选择，确认置 actionPending，返回键回到 state=0
     - state 4/7：选择存档槽，确认置 actionPending，返回键回到 state=3 或进入 state=8
     - state 5：游戏设置（委托 settings.handleKey），完成后回到 state=3 并更新音效
     - state 6：挑战流程：subState=1 选择是/否，subState=2 返回表盘，subState=3/5 翻页提示
     - state 9：任意键回到 state=3
     - state 10：验证确认框，上下操作面板，确认置 actionPending，返回键回到 state=0
    */
    public final void onKey(int keyCode) {
        // Actions 1, 2, 5, 6 and 8 equal the Canvas constants UP, LEFT, RIGHT, DOWN and FIRE, so
        // on the dial UP or RIGHT advances and LEFT or DOWN steps back.
        int action = getAction(keyCode);
        switch (state) {
        case 0: 
                switch (action) {
                case 1: 
                case 5: 
                        // Blocks a forward move unless the next stop is unlocked. At level 3
                        // (level / 3 = 1, level % 3 = 0) cursor 2 may advance, since (2 - 1) >> 1
                        // = 0 < 1. Cursor 3 is blocked, because 1 is not below 1, the remainder is
                        // 0 and the cursor is odd. Cursor 0 always passes, since (0 - 1) >> 1 =
                        // -1.
                        if ((cursor - 1 >> 1) >= (GameState.level / 3)
                                && (GameState.level % 3 != 0 || cursor % 2 != 0)
                                && (GameState.level % 3 <= 0 || cursor % 2 != 1)) {
                            return;
                        }
                        // The old cursor is kept for the transition drawing, and the timer
                        // restarts so state 1 lasts its full count.
                        prevCursor = cursor++;
                        state = 1;
                        stateTimer = 0;
                        return;
                case 8: 
                        if (cursor % 2 == 1) {
                            state = 2;
                            // A maze stop opens its maze: cursor 3 gives maze 1.
                            mazeIndex = ((byte)(cursor >> 1));
                            actionPending = true;
                            return;
                        }
                        // Map 0 leaves for homeScreen, while maps 1..6 start the challenge
                        // flow.
                        switch (cursor >> 1) {
                        case 0: 
                                super.game.setScreen(((GameApp) super.game).homeScreen);
                                return;
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6: 
                                state = 6;
                                subState = 0;
                                return;
                        }
                        return;
                case 2: 
                case 6: 
                        // Stepping back has no progress check, only the floor at stop 0.
                        if (cursor <= 0) {
                            return;
                        }
                        prevCursor = cursor--;
                        state = 1;
                        stateTimer = 0;
                        return;
                case -6: 
                        state = 3;
                        menuCursor = 0;
                        return;
                }
                return;
            case 1: 
                // During the transition only FIRE acts, ending it at once; other keys are dropped.
                if (action != 8) {
                    return;
                }
                state = 0;
                return;
        case 3: 
                switch (action) {
                case -6: 
                case 8: 
                        actionPending = true;
                        return;
                case 1: 
                        menuCursor = ((byte) (menuCursor - 1));
                        if (menuCursor < 0) {
                            // Wraps from the first item to the last (index 5) and back.
                            menuCursor = ((byte)(menuLabels.length - 1));
                        }
                        return;
                case 6: 
                        menuCursor = ((byte) (menuCursor + 1));
                        if (menuCursor > (menuLabels.length - 1)) {
                            menuCursor = 0;
                        }
                        return;
                case -7: 
                        state = 0;
                        return;
                }
                return;
            case 4: 
                switch (action) {
                case -6: 
                case 8: 
                        actionPending = true;
                        return;
                case 1: 
                        // Three save slots, 0 to 2, wrapping at both ends.
                        optionCursor = ((byte) (optionCursor - 1));
                        if (optionCursor < 0) {
                            optionCursor = 2;
                        }
                        return;
                case 6: 
                        optionCursor = ((byte) (optionCursor + 1));
                        if (optionCursor > 2) {
                            optionCursor = 0;
                        }
                        return;
                case -7: 
                        // Backing out returns to the system menu without writing.
                        state = 3;
                        return;
                }
                return;
            case 5: 
                try {
                    // handleKey returns true once the settings panel is finished, and then the new
                    // sound setting is applied and sound 1 played. An exception is printed and
                    // leaves state 5 as it was.
                    if (((GameApp) super.game).settingsScreen.handleKey(action)) {
                        state = 3;
                        super.game.sound.setMuted(SettingsScreen.isSoundOff());
                        super.game.sound.play(1, -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 6: 
                switch (subState) {
                    case 1:
                        // Only -6 and -7 respond here. Accepting moves to the dialog of subState 3
                        // with actionPending cleared, so the battle waits until the dialog is
                        // confirmed there.
                        switch (action) {
                            case -6: 
                                subState = 3;
                                actionPending = false;
                                return;
                            case -7: 
                                state = 0;
                                return;
                        }
                        return;
                    case 3:
                        // Keys for which continueDialog is false confirm; the others are ignored.
                        if (!UiUtil.continueDialog(action)) {
                            actionPending = true;
                            return;
                        }
                        return;
                    case 5:
                        if (!UiUtil.continueDialog(action)) {
                            state = 0;
                            return;
                        }
                        return;
                    case 2:
                        state = 0;
                        return;
                }
                return;
            case 7: 
                switch (action) {
                    case -6: 
                    case 8: 
                        actionPending = true;
                        return;
                    case 1: 
                        optionCursor = ((byte) (optionCursor - 1));
                        if (optionCursor < 0) {
                            optionCursor = 2;
                        }
                        return;
                    case 6: 
                        optionCursor = ((byte) (optionCursor + 1));
                        if (optionCursor > 2) {
                            optionCursor = 0;
                        }
                        return;
                    case -7: 
                        // Leaving the slot list of state 7 skips the save but still goes on to the
                        // title screen through state 8.
                        state = 8;
                        return;
                }
                return;
        case 9:
                state = 3;
                return;
        case 10:
                switch(action)
                {
                    case -6:
                        actionPending = true;
                        return;
                    case 1: 
                    case 6: 
                        // UP and DOWN are forwarded to the shared panel that holds the intro text
                        // laid out in onTick.
                        UiUtil.panel.handleKey(action);
                        return;
                    case -7:
                        state = 0;
                        return;
                }
                return;
            }
    }

    /**
     每帧逻辑更新：
     - UiUtil.soundDelay 倒计时归零时恢复音效设置并播放音效
     - 按 state 处理：
       case 1：切换动画计时，3 帧后回到 state=0
       case 2：actionPending 时把 mazeIndex 交给 mazeScreen 并切换过去
       case 3：actionPending 时执行 menuCursor 对应的菜单项：
         0 返回表盘；1 读取记录并进入 state=4；2 刷新状态并进入 state=9；3 进入 state=5；4 显示帮助；5 切换到 titleScreen
       case 4：actionPending 时保存到 optionCursor 槽位，回到 state=3
       case 6：
         subState=0：未验证时显示说明并进入 state=10；否则显示挑战提示并进入 subState=1
         subState=3：actionPending 时打开 itemScreen 开始挑战
         subState=4：若 canAdvance 回到 state=0；否则进入 subState=5 显示后续提示
       case 7：actionPending 时保存并进入 state=8
       case 8：切换到 titleScreen
       case 10：actionPending 时读取并校验属性值；通过则记录标志并进入 state=6、subState=0；否则回到 state=0
    */
    public final void onTick() {
        // Counts UiUtil.soundDelay down. On reaching 0 the sound setting is applied and sound 1 is
        // played.
        if (UiUtil.soundDelay > 0) {
            UiUtil.soundDelay = ((byte) (UiUtil.soundDelay - 1));
            if (UiUtil.soundDelay == 0) {
                super.game.sound.setMuted(SettingsScreen.isSoundOff());
                super.game.sound.play(1, -1);
            }
        }
        switch (state) {
            case 1: 
                // Counts 1 to 4 from the reset in onKey, so the transition is drawn for four ticks
                // before the dial returns.
                stateTimer += 1;
                if (stateTimer > 3) {
                    state = 0;
                }
                return;
            case 2: 
                if (!actionPending) {
                    return;
                }
                // Cleared before the switch so a maze is started only once per confirm.
                actionPending = false;
                ((GameApp)super.game).mazeScreen.startGame(mazeIndex);
                super.game.setScreen(((GameApp)super.game).mazeScreen);
                return;
            case 3: 
                if (!actionPending) {
                    return;
                }
                actionPending = false;
                // Each branch returns, so nothing runs on into case 4.
                switch (menuCursor) {
                    default:
                        return;
                    case 0:
                        state = 0;
                        return;
                    case 1:
                        // Records are read before state 4 draws the slots, and the slot cursor
                        // starts at the top.
                        UiUtil.loadRecords();
                        state = 4;
                        optionCursor = 0;
                        return;
                    case 2:
                        GameState.refreshState();
                        state = 9;
                        return;
                    case 3:
                        state = 5;
                        return;
                    case 4:
                        // State stays 3 while help is shown.
                        super.game.showHelp(true);
                        return;
                    case 5:
                        super.game.setScreen(((GameApp)super.game).titleScreen);
                        return;
                }
            case 4: 
                if (!actionPending) {
                    return;
                }
                actionPending = false;
                // Writes to slot optionCursor, 0 to 2, then returns to the menu.
                UiUtil.saveRecords(optionCursor);
                state = 3;
                return;
            case 7:
                if (!actionPending) {
                    return;
                }
                actionPending = false;
                UiUtil.saveRecords(optionCursor);
                // State 8 switches to titleScreen on the next tick.
                state = 8;                
                return;
            case 6: 
                switch (subState) {
                    case 0: 
                        // (cursor - 4) >> 1 numbers the flag for this stop: cursor 4 gives 0, 6
                        // gives 1 and 12 gives 4. With the flag clear, the text of the SMS-Intro8
                        // application property is laid out in a 226 by 90 box, and the
                        // confirmation of state 10 comes first.
                        if (!UiUtil.isMessageFlagSet((cursor - 4) >> 1)) {
                            UiUtil.drawText(UiUtil.readAppProperty("SMS-Intro8", super.game), 7, 62, 226, 90);
                            state = 10;
                            return;
                        }
                        subState = 1;
                        // Picks the stop's own dialog, three per map starting at index (cursor >>
                        // 1) * 3, while this level test holds, and the second-last dialog
                        // otherwise. At cursor 4 and level 4, 1 <= 1 and 4 % 3 = 1, so dialogs[6]
                        // is used and canAdvance is false; at level 5 the remainder 2 picks the
                        // second-last dialog and sets canAdvance true.
                        if (GameState.level / 3 <= ((cursor - 1) >> 1) && GameState.level % 3 != 2) {
                            UiUtil.startDialog(GameData.dialogs[(cursor >> 1) * 3], 7, 241, 226, 72, null, -1);
                            canAdvance = false;
                            return;
                        }
                        UiUtil.startDialog(GameData.dialogs[GameData.dialogs.length - 2], 7, 241, 226, 72, null, -1);
                        canAdvance = true;
                        return;
                    case 3: 
                        if (!actionPending) {
                            return;
                        }
                        // Zone z = (cursor - 1) >> 1 chooses the foe and is passed twice more;
                        // cursor 4 gives z = 1.
                        actionPending = false;
                        ((GameApp)super.game).battleScreen.initBattle(-1, GameData.encounterFoes[(cursor - 1) >> 1], -1, (cursor - 1) >> 1, false, (cursor - 1) >> 1);
                        super.game.setScreen(((GameApp)super.game).battleScreen);
                        return;
                    case 4: 
                        if (canAdvance) {
                            state = 0;
                            return;
                        }
                        // Index (cursor >> 1) * 3 + 1 is the dialog after the stop's first one, so
                        // cursor 6 gives 10; when it ends, onKey returns to the dial.
                        subState = 5;
                        UiUtil.startDialog(GameData.dialogs[((cursor >> 1) * 3 + 1)], 7, 241, 226, 72, null, -1);
                        return;
            }
                return;
        case 8:
                super.game.setScreen(((GameApp)super.game).titleScreen);
                return;
        case 10:
                if(actionPending)
                {
                    actionPending=false;
                    // toggleSmsCode(true) runs first. Then the application property named by
                    // whatever UiUtil.textBuffer holds is decoded into decodedValue and
                    // decodedKey, which runWithWait checks. Success records this stop's flag and
                    // restarts subState 0, which now goes straight to the challenge dialog;
                    // failure returns to the dial.
                    UiUtil.toggleSmsCode(true);
                    UiUtil.decodeBase64Pair( UiUtil.readAppProperty(UiUtil.textBuffer.toString(), super.game));
                    if (UiUtil.runWithWait(UiUtil.decodedValue, UiUtil.decodedKey)) {
                        UiUtil.setMessageFlag((cursor - 4) >> 1);
                        state = 6;
                        subState =0;                        
                    }
                    else {
                        state = 0;
                    }
                }
        return;
        }
    }

    /** 辅助：在选择框上方（upper 为真）或下方绘制一列路标；
     *  reachable 为真时使用 sign 图像，否则使用 nosign 图像 */
    private void drawSigns(Graphics g, boolean upper, boolean reachable) {
        // The upper column holds 8 images at y = 142, 126 ... 30, and the lower column 9 at y =
        // 178 ... 306, 16 px apart. Both start 18 px from center 160. upper picks upper or
        // lower, and reachable picks sign or nosign.
        int i;
        if (upper) {
            if (reachable) {
                for (i = 0; i < 8; i++) {
                    g.drawImage(signImage, 120, 142 - (i << 4), 3);
                }
            } else {
                for (i = 0; i < 8; i++) {
                    g.drawImage(blankSign, 120, 142 - (i << 4), 3);
                }
            }
        } else {
            if (reachable) {
                for (i = 0; i < 9; i++) {
                    g.drawImage(signImage, 120, 178 + (i << 4), 3);
                }
            } else {
                for (i = 0; i < 9; i++) {
                    g.drawImage(blankSign, 120, 178 + (i << 4), 3);
                }
            }
        }
    }

    /** 叠加绘制 */
    public boolean drawOverlay(Graphics g) {
        // Returns true on every call, where the base Screen returns false.
        UiUtil.drawLoading(g);
        return true;
    }
}
