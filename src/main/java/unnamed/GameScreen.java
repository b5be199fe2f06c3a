/*
 * Runs the home menu and every sub-screen reached from it: paid healing, buying and selling, using
 * items and buying upgrades, equipping foes, repairing skills and combining, a foe catalogue, help
 * pages, a status page, the system menu, SMS redemption, and the scrolling text, dialog and
 * zone-title scenes around the story. onKey and onKeyRelease only change the byte state fields
 * (screenState, subState, itemSubState, the cursors) and the dirty flag. onTick then does the work
 * that state asks for, such as recounting lists, charging gold or switching screens, and render
 * draws from the result. Most actions follow one cycle: a key moves to an action state, the next
 * tick does the action and moves to a result state, and the next key goes back to the list with
 * dirty set so the following tick rebuilds rowCount, clamps rowIndex and refreshes statusText. The
 * static exitRequested flag carries "finished" signals from render and onKey into onTick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Through the inherited game field it reaches the other GameApp screens and the sound player. The
 * inherited getAction is only used through translateKey.
 */
public final class GameScreen extends Screen {

	/**
	 * enter loads these images and exit drops them. foeImage is the exception: it stays null until
	 * the catalogue view loads one foe picture for its popup.
	 */
	private Image homeImage, boxImage1, boxImage2, boxImage3, selectorImage, pitchOnImage, foeImage, arrowImage, menuIconImage, godImage, endImage, smsImage;
	/**
	 * Pixel position of the scrolling text. A negative value is the gap still left between the
	 * window top and the first line. setText starts it at -289, and every tick in states 8 and 10
	 * adds scrollSpeed.
	 */
	private int scrollOffset;
	/**
	 * The text being scrolled. setText sets it, clearLines drops it, and drawText cuts display
	 * lines out of it with substring.
	 */
	private String text = null;
	/**
	 * Start index into text of each wrapped line. setText allocates room for 200 lines.
	 */
	private int[] lineStarts;
	/**
	 * Character count of each wrapped line, paired with lineStarts by index.
	 */
	private int[] lineLengths;
	/**
	 * Number of valid entries in lineStarts and lineLengths. drawText stops drawing once the first
	 * visible line reaches it.
	 */
	private int lineCount;
	/**
	 * Pixels added to scrollOffset per tick. A confirm press in states 8 and 10 raises it to 8,
	 * releasing the key brings it back to 1, and exit also resets it.
	 */
	private int scrollSpeed = 1;
	/**
	 * enter reads and clears this flag. It starts the scroll of messages[0] in state 8 and sets
	 * openingDialogFlag for the enter that follows.
	 */
	public static boolean openingScrollFlag = false;
	/**
	 * enter reads and clears this flag. It starts the dialog in state 20 and prepares the battle
	 * screen with the last foe entry.
	 */
	public static boolean openingDialogFlag = false;
	/**
	 * enter reads and clears this flag. It puts messages[2] into the text panel in state 14, which
	 * leads to the dialog in state 9 and then to the zone title.
	 */
	public static boolean prologueEndFlag = false;
	/**
	 * Shared "finished" signal. drawText running out (through render), several key handlers and
	 * the save-slot confirm all set it. onTick clears it in states 8, 10, 12, 13, 14, 15, 18 and
	 * 20 and then moves on. exit also clears it.
	 */
	public static boolean exitRequested = false;
	/**
	 * Top-level mode. 0 to 7 match the entries of menuLabels. 8 and 10 scroll text, 9 and 20 show
	 * dialogs, 11 is the home menu, 12 the system menu, 13 and 14 show the text panel, 15 the end
	 * picture, 16 the zone title, and 17 to 19 handle SMS redemption.
	 */
	private byte screenState;
	/**
	 * Second level inside screenState. In most menus it is cursorIndex + 1, so each menu's last
	 * entry becomes the value that onTick turns into a return. In state 17 it is cursorIndex
	 * itself.
	 */
	private byte subState;
	/**
	 * Third level, used inside a subState. 0 is normally browsing a list, and higher values are
	 * action states (run once by onTick) or result states (left on the next key).
	 */
	private byte itemSubState;
	/**
	 * Cursor of the home menu. setState does not reset it, so the home menu keeps its selection
	 * when a sub-screen returns.
	 */
	private byte menuIndex;
	/**
	 * Cursor of the current top-level menu. setState resets it to 0.
	 */
	private byte cursorIndex;
	/**
	 * Cursor of the trade menu in the heal-and-trade screen and of the upgrade list in the
	 * training screen.
	 */
	private byte selectedOption;
	/**
	 * Selected tab of the current list view. It picks the bag or the foe group that the rows come
	 * from.
	 */
	private byte tabIndex;
	/**
	 * Absolute row in the current list, across pages. It is -1 when the list is empty, and the
	 * confirm handlers check for that before they start an action.
	 */
	private byte rowIndex;
	/**
	 * Length of the current list. onTick recomputes it from the bags or from fixed counts whenever
	 * dirty is set or an action changes a bag.
	 */
	private byte rowCount;
	/**
	 * Save slot chosen in the system menu, 0 to 2. The up and down keys wrap it.
	 */
	private byte saveSlot;
	/**
	 * The two ingredients chosen for combining. Each entry holds [tab, row], with -1 for an empty
	 * place. Rows refer to the list as shown, so tab 0 rows cover bags 0, 3 and 4 one after
	 * another.
	 */
	private byte[][] slots;
	/**
	 * Text shown in the bottom frame of the list views. onTick rebuilds it from the current
	 * selection or sets it to an action result.
	 */
	private String statusText;
	/**
	 * Set by key handling and setState, and cleared by the onTick branch that rebuilds rowCount,
	 * rowIndex and statusText. This means each rebuild runs once per change rather than every
	 * tick.
	 */
	private boolean dirty;
	/**
	 * Result of the last repair, read only by the repair result view.
	 */
	private boolean repairSuccess;
	/**
	 * Gold needed to restore the selected skill. It is recomputed on each dirty tick of the repair
	 * list and is 0 when the foe has no skill, which blocks the confirm key.
	 */
	private int repairCost;
	/**
	 * Tick count for the zone title fade in state 16. It is reset to 0 when the dialog in state 9
	 * ends, and the title leaves once it passes 43.
	 */
	private byte frameCounter = 0;
	/**
	 * Page of seven rows that contains rowIndex. A rowIndex of -1 gives page 0 because Java
	 * integer division truncates toward zero.
	 */
	public int pageIndex;
	/**
	 * Index equals the screenState that the home menu opens, because confirming on the home menu
	 * calls setState(menuIndex). The last entry opens state 7, whose tick switches to the map
	 * screen.
	 */
	public static String[] menuLabels = new String[]{"客栈", "修炼", "妖怪", "工坊", "图鉴", "帮助", "状态", "出门"};
	/**
	 * Entry index + 1 becomes subState. The third entry gives subState 3, which onTick turns into
	 * a return home.
	 */
	public static String[] innMenu = new String[]{"疗伤", "交易", "返回"};
	/**
	 * selectedOption + 1 becomes itemSubState: 1 is the buy list, 2 the sell list, and 3 goes back
	 * to the menu on the next tick.
	 */
	public static String[] tradeMenu = new String[]{"购买", "出售", "返回"};
	/**
	 * Entry index + 1 becomes subState: 1 is the item list, 2 the upgrade list, and 3 returns
	 * home.
	 */
	public static String[] trainingMenu = new String[]{"使用道具", "升级", "返回"};
	/**
	 * Options 0 to 4 each pair a GameData upgrade table with a GameState level field in onTick.
	 * Option 5 only leaves the list.
	 */
	public static String[] upgradeMenu = new String[]{"扩充行囊", "扩充妖袋", "捕获率", "装备栏", "合成率", "返回"};
	/**
	 * Tab 0 lists equipped foes through GameState.equippedIndex, and tab 1 lists the foe bag,
	 * bags[2].
	 */
	public static String[] foeTabs = new String[]{"已装备", "妖怪袋"};
	/**
	 * Indexed by tabIndex. On the equipped tab the action removes the foe, and on the bag tab it
	 * equips the foe.
	 */
	public static final String[] equipLabels = new String[]{"卸下", "装备"};
	/**
	 * Entry index + 1 becomes subState: 1 is repair, 2 is combine, and 3 returns home.
	 */
	public static String[] workshopMenu = new String[]{"修复法术", "合成", "返回"};
	/**
	 * Entry index + 1 becomes subState: 1 unlocks and reads recipe entries, 2 records bag foes, 3
	 * views recorded foes, and 4 returns home.
	 */
	public static String[] catalogueMenu = new String[]{"密传", "记录", "观看", "返回"};
	/**
	 * Tab 0 joins bags 0, 3 and 4, tab 1 is bags[1] (materials) and tab 2 is bags[2] (foes). The
	 * buy view and the SMS item view draw only the first two tabs.
	 */
	public static String[] bagTabs = new String[]{"道具", "材料", "妖怪"};
	/**
	 * Five foe groups. Row r of tab t is foe entry r + GameData.groupOffsets[t], and
	 * GameData.groupSizes[t] gives the length.
	 */
	public static String[] recordMenu = new String[]{"走兽", "飞禽", "草木", "水族", "鬼魅"};
	/**
	 * Entry index + 1 becomes subState in state 12. The third entry, 3, is run by the settings key
	 * handler rather than by onTick.
	 */
	public static final String[] systemMenu = new String[]{"继续游戏", "储存进度", "游戏设置", "游戏帮助", "回主选单"};
	/**
	 * Two entries per zone, selected with GameState.level / 3 * 2.
	 */
	public static String[] zoneTitles = new String[]{"第一章", "青石林", "第二章", "落雁谷", "第三章", "幽泉洞", "第四章", "枯木林", "第五章", "寒冰窟", "第六章", "鬼哭岭"};
	/**
	 * Unlike the other menus, subState is set to cursorIndex itself. onTick then acts on
	 * cursorIndex, so entry 0 returns home.
	 */
	public static final String[] smsMenu = new String[]{"继续游戏", "兑换金钱", "道具材料", "兑换妖怪", "大礼包"};
	/**
	 * Item ids offered on the item tab of the SMS redemption. Row 0 goes to bags[3] and the other
	 * rows to bags[4]. The pack option adds ids 9, 13, 17 and 21 from this list.
	 */
	public byte[] itemIds = new byte[]{6, 9, 10, 13, 14, 17, 18, 21, 22};
	/**
	 * Heal prompt frame. render sets all four values each time it draws the heal view, and the
	 * prompt text is placed relative to them.
	 */
	public int healBoxX;
	public int healBoxY;
	public int healBoxWidth;
	public int healBoxHeight;

	/**
	 * Loads the hub images and picks the starting state from the three static flags. Each flag is
	 * cleared once read, so it only affects one entry.
	 */
	public final void enter() {
		this.homeImage = GameCanvas.loadImage("/home.png");
		this.boxImage1 = GameCanvas.loadImage("/db1.png");
		this.boxImage2 = GameCanvas.loadImage("/db2.png");
		this.boxImage3 = GameCanvas.loadImage("/db3.png");
		this.selectorImage = GameCanvas.loadImage("/menuselector.png");
		this.pitchOnImage = GameCanvas.loadImage("/menupitchon.png");
		this.arrowImage = GameCanvas.loadImage("/arrow.png");
		this.menuIconImage = GameCanvas.loadImage("/menuicon.png");
		this.foeImage = null;
		this.godImage = GameCanvas.loadImage("/god.png");
		this.endImage = GameCanvas.loadImage("/end.png");
		this.smsImage = GameCanvas.loadImage("/sms.png");
		// Without any flag the screen opens on the home menu.
		this.screenState = 11;
		if (openingDialogFlag) {
			openingDialogFlag = false;
			this.screenState = 20;
			GameState.reset();
			// The dialog starts now and the battle screen is prepared before any key is read. When
			// the dialog ends, state 20 can switch straight to battle.
			UiUtil.startDialog(GameData.dialogs[GameData.dialogs.length - 3], 7, 241, 226, 72, null, -1);
			((GameApp) super.game).battleScreen.initBattle(GameData.foes.length - 1, GameData.foes.length - 1, GameData.foes.length - 1, 5, false, -2);
		} else if (prologueEndFlag) {
			prologueEndFlag = false;
			GameState.reset();
			// The text goes into the shared UiUtil text panel, which state 14 draws and pages
			// through.
			UiUtil.drawText(GameData.messages[2].text, 7, 241, 226, 72);
			this.screenState = 14;
		}
		// This flag is checked after the other two, so if it is set it overrides their
		// screenState.
		if (openingScrollFlag) {
			openingScrollFlag = false;
			// Leaves openingDialogFlag set, so the following enter() takes the opening branch.
			openingDialogFlag = true;
			this.screenState = 8;
			this.setText(GameData.messages[0].text);
			((GameApp) super.game).battleScreen.initBattle(GameData.foes.length - 2, GameData.foes.length - 2, GameData.foes.length - 2, 5, false, -2);
		}
		// The cursors and ingredient slots are reset on every entry. rowIndex and the home
		// menuIndex are kept.
		this.menuIndex = 0;
		this.cursorIndex = 0;
		this.selectedOption = 0;
		this.statusText = "";
		this.slots = new byte[2][2];
		this.resetSlots();
	}

	/**
	 * Marks both ingredient slots empty with -1 in tab and row. The combine view and the workshop
	 * entry key rely on this.
	 */
	private void resetSlots() {
		this.slots[0][0] = -1;
		this.slots[0][1] = -1;
		this.slots[1][0] = -1;
		this.slots[1][1] = -1;
	}

	/**
	 * Drops every image and the slot table so they can be collected while another screen runs, and
	 * clears the shared exit signal.
	 */
	public final void exit() {
		this.homeImage = null;
		this.boxImage1 = null;
		this.boxImage2 = null;
		this.boxImage3 = null;
		this.selectorImage = null;
		this.pitchOnImage = null;
		this.foeImage = null;
		this.arrowImage = null;
		this.menuIconImage = null;
		this.godImage = null;
		this.endImage = null;
		this.smsImage = null;
		this.slots = null;
		this.statusText = null;
		this.dirty = false;
		GameScreen.exitRequested = false;
		// Sound stays muted until soundDelay counts down in onTick. Then it is unmuted according
		// to the settings and track 1 starts.
		super.game.sound.setMuted(true);
		UiUtil.soundDelay = 1;
		this.scrollSpeed = 1;
	}

	/**
	 * Draws the home background and then the view for screenState and subState. It reads state
	 * only, except that states 8 and 10 raise exitRequested once the scroll runs out. The screen
	 * is 240 by 320, and the anchors are the MIDP Graphics values: 20 top-left, 24 top-right, 17
	 * top-centre and 3 centre.
	 */
	public final void render(Graphics graphics) {
		// The background is drawn for every state. Full-screen states paint black over it
		// afterwards.
		graphics.drawImage(this.homeImage, 0, 0, 20);
		// The gold header is shown only on the home menu and the first four sub-screens.
		if (this.screenState == 0 || this.screenState == 1 || this.screenState == 2 || this.screenState == 3 || this.screenState == 11) {
			UiUtil.drawFrame(graphics, 132, 11, 97, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
			graphics.setColor(16777215);
			UiUtil.clearBuffer();
			UiUtil.textBuffer.append("\u91d1: ");
			UiUtil.textBuffer.append(GameState.gold);
			graphics.drawString(UiUtil.textBuffer.toString(), 181, 5, 17);
		}
		switch (this.screenState) {
		case 0: {
			switch (this.subState) {
			case 0: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.menuLabels[this.screenState]);
				UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.innMenu, this.cursorIndex);
				break;
			}
			case 1: {
				this.healBoxX = 10;
				this.healBoxY = 124;
				this.healBoxWidth = 220;
				this.healBoxHeight = 72;
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.innMenu[0]);
				UiUtil.drawFrame(graphics, this.healBoxX, this.healBoxY, this.healBoxWidth, this.healBoxHeight, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				graphics.setColor(16777215);
				switch (this.itemSubState) {
				case 0: {
					UiUtil.clearBuffer();
					UiUtil.textBuffer.append("疗伤需要耗费");
					// Same formula as the charge in onKey. For example, level 5 gives 100 + 130 *
					// (5 >> 1) = 360.
					UiUtil.textBuffer.append(100 + 130 * (GameState.level >> 1));
					UiUtil.textBuffer.append("两");
					graphics.drawString(UiUtil.textBuffer.toString(), 120, this.healBoxY, 17);
					graphics.drawString("是否疗伤恢复体力？", 120, this.healBoxY + 18, 17);
					graphics.drawString("是", this.healBoxX, this.healBoxY + 54, 20);
					// The "no" option mirrors "yes" from the right edge: 240 - 10 - 18 = 212.
					graphics.drawString("否", 240 - this.healBoxX - 18, this.healBoxY + 54, 20);
					break;
				}
				case 1: {
					graphics.drawString("恢复全部体力！", 120, this.healBoxY + 18, 17);
					break;
				}
				case 2: {
					graphics.drawString("抱歉，银两不足！", 120, this.healBoxY + 18, 17);
					break;
				}
				}
				break;
			}
			case 2: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.innMenu[1]);
				switch (this.itemSubState) {
				case 0: {
					UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.tradeMenu, this.selectedOption);
					break;
				}
				case 1:
				case 5: {
					UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.tradeMenu[0]);
					// Two tabs, 120 px apart, starting at x 11. The selected tab uses boxImage2
					// and palette 1, and the others use boxImage3 and palette 2.
					int i = 0;
					while (i < 2) {
						if (i == this.tabIndex) {
							UiUtil.drawTitledFrame(graphics, 11 + 120 * i, 40, 99, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.bagTabs[i]);
						} else {
							UiUtil.drawTitledFrame(graphics, 11 + 120 * i, 40, 99, 7, this.boxImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.bagTabs[i]);
						}
						++i;
					}
					UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
					UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
					UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
					graphics.setColor(16777215);
					switch (this.tabIndex) {
					case 0: {
						// Seven rows per page, 18 px apart. The first row sits at 27 + 18 * 3 =
						// 81, and the loop stops early at rowCount on the last page.
						for (int line = 0; line < 7; ++line) {
							final int row = line + this.pageIndex * 7;
							if (row >= this.rowCount) {
								break;
							}
							// In the buy view the row number itself is the catalogue id, so row 3
							// shows items[3].
							final String name = GameData.items[row].name;
							final short price = GameData.items[row].price;
							graphics.drawString(name, 50, 27 + 18 * (3 + line), 20);
							UiUtil.clearBuffer();
							UiUtil.textBuffer.append(price);
							graphics.drawString(UiUtil.textBuffer.toString(), 230, 27 + 18 * (3 + line), 24);
						}
						break;
					}
					case 1: {
						for (int line = 0; line < 7; ++line) {
							final int row = line + this.pageIndex * 7;
							if (row >= this.rowCount) {
								break;
							}
							final String name = GameData.materials[row].name;
							final short price = GameData.materials[row].price;
							graphics.drawString(name, 50, 27 + 18 * (3 + line), 20);
							UiUtil.clearBuffer();
							UiUtil.textBuffer.append(price);
							graphics.drawString(UiUtil.textBuffer.toString(), 230, 27 + 18 * (3 + line), 24);
						}
						break;
					}
					}
					if (this.rowIndex > -1) {
						graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
					}
					// The status text is clipped to one 21 px line and the clip is then restored
					// to the full screen for the rest of the frame.
					graphics.setClip(5, 261, 230, 21);
					graphics.drawString(this.statusText, 5, 261, 20);
					graphics.setClip(0, 0, 240, 320);
					graphics.drawString("返回", 230, 297, 24);
					break;
				}
				case 2:
				case 7: {
					UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.tradeMenu[1]);
					// The sell view has three tabs, 80 px apart, and adds the foe bag.
					int l = 0;
					while (l < 3) {
						if (l == this.tabIndex) {
							UiUtil.drawTitledFrame(graphics, 11 + 80 * l, 40, 59, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.bagTabs[l]);
						} else {
							UiUtil.drawTitledFrame(graphics, 11 + 80 * l, 40, 59, 7, this.boxImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.bagTabs[l]);
						}
						++l;
					}
					UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
					UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
					UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
					graphics.setColor(16777215);
					switch (this.tabIndex) {
					case 0: {
						for (int line = 0; line < 7; ++line) {
							final int row = line + this.pageIndex * 7;
							if (row >= this.rowCount) {
								break;
							}
							String name;
							short sellPrice;
							// Rows run through bags 0, 3 and 4 in order. With sizes 3, 2 and 4,
							// row 4 is bags[3] index 1 and row 6 is bags[4] index 1.
							if (row < GameState.bags[0].size()) {
								name = GameData.items[(int) GameState.bags[0].elementAt(row)].name;
								sellPrice = GameData.items[(int) GameState.bags[0].elementAt(row)].sellPrice;
							} else if (row < GameState.bags[0].size() + GameState.bags[3].size()) {
								final int index = row - GameState.bags[0].size();
								name = GameData.items[(int) GameState.bags[3].elementAt(index)].name;
								sellPrice = GameData.items[(int) GameState.bags[3].elementAt(index)].sellPrice;
							} else {
								final int index = row - (GameState.bags[0].size() + GameState.bags[3].size());
								name = GameData.items[(int) GameState.bags[4].elementAt(index)].name;
								sellPrice = GameData.items[(int) GameState.bags[4].elementAt(index)].sellPrice;
							}
							graphics.drawString(name, 50, 27 + 18 * (3 + line), 20);
							UiUtil.clearBuffer();
							UiUtil.textBuffer.append(sellPrice);
							graphics.drawString(UiUtil.textBuffer.toString(), 230, 27 + 18 * (3 + line), 24);
						}
						break;
					}
					case 1: {
						for (int line = 0; line < 7; ++line) {
							final int row = line + this.pageIndex * 7;
							if (row >= this.rowCount) {
								break;
							}
							graphics.drawString(GameData.materials[(int) GameState.bags[this.tabIndex].elementAt(row)].name, 50, 27 + 18 * (3 + line), 20);
							UiUtil.clearBuffer();
							UiUtil.textBuffer.append(GameData.materials[(int) GameState.bags[this.tabIndex].elementAt(row)].sellPrice);
							graphics.drawString(UiUtil.textBuffer.toString(), 230, 27 + 18 * (3 + line), 24);
						}
						break;
					}
					case 2: {
						for (int line = 0; line < 7; ++line) {
							final int row = line + this.pageIndex * 7;
							if (row >= this.rowCount) {
								break;
							}
							// Foe bag entries pack a level above the low byte, so 0xFF recovers
							// the foe id. The right column shows that foe's level from GameData.
							graphics.drawString(GameData.foes[(int) GameState.bags[this.tabIndex].elementAt(row) & 0xFF].name, 50, 27 + 18 * (3 + line), 20);
							UiUtil.clearBuffer();
							UiUtil.textBuffer.append(GameData.foes[(int) GameState.bags[this.tabIndex].elementAt(row) & 0xFF].level);
							graphics.drawString(UiUtil.textBuffer.toString(), 230, 27 + 18 * (3 + line), 24);
						}
						break;
					}
					}
					if (this.rowIndex > -1) {
						graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
					}
					graphics.setClip(5, 261, 230, 21);
					graphics.drawString(this.statusText, 5, 261, 20);
					graphics.setClip(0, 0, 240, 320);
					graphics.drawString("返回", 230, 297, 24);
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 1: {
			switch (this.subState) {
			case 0: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.menuLabels[this.screenState]);
				UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.trainingMenu, this.cursorIndex);
				break;
			}
			case 1:
			case 5: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.trainingMenu[0]);
				UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
				graphics.setColor(16777215);
				for (int line = 0; line < 7; ++line) {
					final int row = line + this.pageIndex * 7;
					if (row >= this.rowCount) {
						break;
					}
					graphics.drawString(GameData.items[(int) GameState.bags[4].elementAt(row)].name, 50, 27 + 18 * (3 + line), 20);
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
				}
				graphics.setClip(5, 261, 230, 21);
				graphics.drawString(this.statusText, 5, 261, 20);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawString("返回", 230, 297, 24);
				// The use label shows only while browsing (1) and not in the result view (5).
				if (this.subState != 5) {
					graphics.drawString("使用", 10, 297, 20);
					break;
				}
				break;
			}
			case 2: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.trainingMenu[1]);
				// The upgrade list draws over a shorter bottom frame. Its status line comes from
				// describeUpgrade or from the tryUpgrade result.
				UiUtil.drawFrame(graphics, 10, 251, 220, 60, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.upgradeMenu, this.selectedOption);
				graphics.setColor(16777215);
				switch (this.subState) {
				case 0: {
					graphics.drawString(this.statusText, 10, 276, 20);
					break;
				}
				case 2: {
					graphics.drawString(this.statusText, 10, 276, 20);
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 2: {
			switch (this.subState) {
			case 0:
			case 2: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.menuLabels[this.screenState]);
				int n18 = 0;
				while (n18 < 2) {
					if (n18 == this.tabIndex) {
						UiUtil.drawTitledFrame(graphics, 11 + 120 * n18, 40, 99, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.foeTabs[n18]);
					} else {
						UiUtil.drawTitledFrame(graphics, 11 + 120 * n18, 40, 99, 7, this.boxImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.foeTabs[n18]);
					}
					++n18;
				}
				UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
				graphics.setColor(16777215);
				switch (this.tabIndex) {
				case 0: {
					for (int line = 0; line < 7; ++line) {
						final int row = line + this.pageIndex * 7;
						if (row >= this.rowCount) {
							break;
						}
						// Row r of the equipped tab is equip slot equippedIndex[r], and element
						// [0] of that slot is the foe id.
						graphics.drawString(GameData.foes[GameState.equipSlots[GameState.equippedIndex[row]][0]].name, 50, 27 + 18 * (3 + line), 20);
					}
					break;
				}
				case 1: {
					for (int line = 0; line < 7; ++line) {
						final int row = line + this.pageIndex * 7;
						if (row >= this.rowCount) {
							break;
						}
						graphics.drawString(GameData.foes[(int) GameState.bags[2].elementAt(row) & 0xFF].name, 50, 27 + 18 * (3 + line), 20);
					}
					break;
				}
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
					if (this.subState == 0) {
						graphics.drawString(GameScreen.equipLabels[this.tabIndex], 10, 297, 20);
					}
				}
				graphics.setClip(5, 261, 230, 21);
				graphics.drawString(this.statusText, 5, 261, 20);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawString("返回", 230, 297, 24);
				break;
			}
			}
			break;
		}
		case 3: {
			switch (this.subState) {
			case 0: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.menuLabels[this.screenState]);
				UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.workshopMenu, this.cursorIndex);
				break;
			}
			case 1: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.workshopMenu[this.cursorIndex]);
				UiUtil.drawFrame(graphics, 11, 40, 218, 162, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 222, 220, 89, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				graphics.setColor(16777215);
				for (int line = 0; line < 7; ++line) {
					if (line + this.pageIndex * 7 >= this.rowCount) {
						break;
					}
					// The repair list starts one row higher than the other lists (2 + line, so y
					// 63). Each row names the skill of the foe in equip slot usableIndex[row].
					graphics.drawString(GameData.skillDefs[GameData.foes[GameState.equipSlots[GameState.usableIndex[line + this.pageIndex * 7]][0]].skill].name, 60, 27 + 18 * (2 + line), 20);
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (2 + this.rowIndex % 7), 20);
				}
				graphics.drawString("可用法术", 120, 35, 17);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 2);
				switch (this.itemSubState) {
				case 0: {
					UiUtil.clearBuffer();
					UiUtil.textBuffer.append("修复需要花费");
					UiUtil.textBuffer.append(this.repairCost);
					UiUtil.textBuffer.append("两");
					graphics.drawString(UiUtil.textBuffer.toString(), 10, 258, 20);
					graphics.drawString("返回", 230, 294, 24);
					break;
				}
				case 2: {
					if (this.repairSuccess) {
						graphics.drawString("修复成功", 120, 240, 17);
						break;
					}
					graphics.drawString("无法修复", 120, 240, 17);
					break;
				}
				}
				break;
			}
			case 2: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.workshopMenu[this.cursorIndex]);
				int l2 = 0;
				while (l2 < GameScreen.bagTabs.length) {
					if (l2 == this.tabIndex) {
						UiUtil.drawTitledFrame(graphics, 11 + 80 * l2, 40, 60, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.bagTabs[l2]);
					} else {
						UiUtil.drawTitledFrame(graphics, 11 + 80 * l2, 40, 60, 7, this.boxImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.bagTabs[l2]);
					}
					++l2;
				}
				UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				graphics.setColor(16777215);
				switch (this.tabIndex) {
				case 0: {
					for (int line = 0; line < 7; ++line) {
						final int row = line + this.pageIndex * 7;
						if (row >= this.rowCount) {
							break;
						}
						String name;
						if (row < GameState.bags[0].size()) {
							name = GameData.items[(int) GameState.bags[0].elementAt(row)].name;
						} else if (row < GameState.bags[0].size() + GameState.bags[3].size()) {
							final int index = row - GameState.bags[0].size();
							name = GameData.items[(int) GameState.bags[3].elementAt(index)].name;
						} else {
							final int index = row - (GameState.bags[0].size() + GameState.bags[3].size());
							name = GameData.items[(int) GameState.bags[4].elementAt(index)].name;
						}
						graphics.drawString(name, 50, 27 + 18 * (3 + line), 20);
					}
					break;
				}
				case 1: {
					for (int line = 0; line < 7; ++line) {
						final int row = line + this.pageIndex * 7;
						if (row >= this.rowCount) {
							break;
						}
						graphics.drawString(GameData.materials[(int) GameState.bags[this.tabIndex].elementAt(row)].name, 50, 27 + 18 * (3 + line), 20);
					}
					break;
				}
				case 2: {
					for (int line = 0; line < 7; ++line) {
						final int row = line + this.pageIndex * 7;
						if (row >= this.rowCount) {
							break;
						}
						graphics.drawString(GameData.foes[(int) GameState.bags[this.tabIndex].elementAt(row) & 0xFF].name, 50, 27 + 18 * (3 + line), 20);
					}
					break;
				}
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
				}
				graphics.setClip(5, 261, 230, 21);
				graphics.drawString(this.statusText, 5, 261, 20);
				graphics.setClip(0, 0, 240, 320);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
				switch (this.itemSubState) {
				case 0: {
					for (int slot = 0; slot < 2; ++slot) {
						if (this.slots[slot][0] > -1 && this.slots[slot][0] == this.tabIndex && this.slots[slot][1] / 7 == this.pageIndex) {
							graphics.drawImage(this.pitchOnImage, 40, 27 + 18 * (3 + this.slots[slot][1] % 7), 20);
						}
					}
					// This label matches the '#' key, code 35, which clears both slots in onKey.
					graphics.drawString("#清空", 120, 297, 17);
					graphics.drawString("合成", 10, 297, 20);
					break;
				}
				}
				graphics.drawString("返回", 230, 297, 24);
				break;
			}
			}
			break;
		}
		case 4: {
			switch (this.subState) {
			case 0: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.menuLabels[this.screenState]);
				UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.catalogueMenu, this.cursorIndex);
				break;
			}
			case 1: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.catalogueMenu[this.cursorIndex]);
				int n36 = 0;
				// Five narrow tabs, 48 px apart, one per foe group.
				while (n36 < 5) {
					if (n36 == this.tabIndex) {
						UiUtil.drawTitledFrame(graphics, 11 + 48 * n36, 40, 27, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.recordMenu[n36]);
					} else {
						UiUtil.drawTitledFrame(graphics, 11 + 48 * n36, 40, 27, 7, this.boxImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.recordMenu[n36]);
					}
					++n36;
				}
				UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
				graphics.setColor(16777215);
				for (int line = 0; line < 7; ++line) {
					final int row = line + this.pageIndex * 7;
					// Rows stop at rowCount and also stop once past the group size.
					if (row >= this.rowCount || row > GameData.groupSizes[this.tabIndex]) {
						break;
					}
					String name;
					// Element [1] of a collection entry is the unlock flag for this view and
					// element [0] the record flag. -1 means not yet, and unset entries show as
					// "????".
					if (GameState.collection[row + GameData.groupOffsets[this.tabIndex]][1] == -1) {
						name = "????";
					} else {
						name = GameData.foes[row + GameData.groupOffsets[this.tabIndex]].name;
					}
					graphics.drawString(name, 60, 27 + 18 * (3 + line), 20);
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
				}
				graphics.drawString(this.statusText, 120, 276, 17);
				graphics.drawString("返回", 230, 294, 24);
				break;
			}
			case 2: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.catalogueMenu[this.cursorIndex]);
				UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
				graphics.setColor(16777215);
				for (int line = 0; line < 7; ++line) {
					final int row = line + this.pageIndex * 7;
					if (row >= this.rowCount) {
						break;
					}
					graphics.drawString(GameData.foes[(int) GameState.bags[2].elementAt(row) & 0xFF].name, 60, 27 + 18 * (3 + line), 20);
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
				}
				graphics.drawString(this.statusText, 120, 276, 17);
				graphics.drawString("返回", 230, 294, 24);
				break;
			}
			case 3: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.catalogueMenu[this.cursorIndex]);
				int l4 = 0;
				while (l4 < 5) {
					if (l4 == this.tabIndex) {
						UiUtil.drawTitledFrame(graphics, 11 + 48 * l4, 40, 27, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.recordMenu[l4]);
					} else {
						UiUtil.drawTitledFrame(graphics, 11 + 48 * l4, 40, 27, 7, this.boxImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.recordMenu[l4]);
					}
					++l4;
				}
				UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
				graphics.setColor(16777215);
				for (int line = 0; line < 7; ++line) {
					final int row = line + this.pageIndex * 7;
					if (row >= this.rowCount || row > GameData.groupSizes[this.tabIndex]) {
						break;
					}
					String name;
					if (GameState.collection[row + GameData.groupOffsets[this.tabIndex]][0] == -1) {
						name = "????";
					} else {
						name = GameData.foes[row + GameData.groupOffsets[this.tabIndex]].name;
					}
					graphics.drawString(name, 60, 27 + 18 * (3 + line), 20);
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
				}
				graphics.drawString(this.statusText, 120, 276, 17);
				graphics.drawString("返回", 230, 294, 24);
				// The foe picture popup appears only in the result state, after onTick has loaded
				// foeImage.
				if (this.itemSubState == 2) {
					UiUtil.drawFrame(graphics, 75, 112, 90, 95, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
					graphics.drawImage(this.foeImage, 120, 160, 3);
				}
				break;
			}
			}
			break;
		}
		case 5: {
			UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.menuLabels[this.screenState]);
			switch (this.subState) {
			case 0: {
				UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameData.optionMenu, this.cursorIndex);
				break;
			}
			case 1: {
				// The help page text was loaded into UiUtil.panel by onTick when this view opened.
				UiUtil.panel.draw(graphics, 16777215, UiUtil.palette[0], this.boxImage1, UiUtil.borderOffsetsA, null, -1, -1, this.cursorIndex, false);
				break;
			}
			}
			break;
		}
		case 6: {
			UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.menuLabels[this.screenState]);
			UiUtil.drawStatusScreen(graphics, this.boxImage1, this.boxImage2);
			break;
		}
		case 11: {
			UiUtil.drawLabel(graphics, this.boxImage2, "家");
			UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.menuLabels, this.menuIndex);
			// Both icons are aligned to the bottom using the menu icon's height. The SMS icon is
			// anchored at its right edge on x 240.
			graphics.drawImage(this.menuIconImage, 0, 320 - this.menuIconImage.getHeight(), 20);
			graphics.drawImage(this.smsImage, 240, 320 - this.menuIconImage.getHeight(), 24);
			break;
		}
		case 13:
		case 14: {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			// The panel holds messages[1] in state 13 and messages[2] in state 14, both loaded
			// before the state was entered.
			UiUtil.panel.draw(graphics, 16777215, UiUtil.palette[0], this.boxImage1, UiUtil.borderOffsetsA, null, -1, 0, 0, false);
			break;
		}
		case 12: {
			switch (this.subState) {
			case 0: {
				UiUtil.drawLabel(graphics, this.boxImage2, "系统菜单");
				UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.systemMenu, this.cursorIndex);
				break;
			}
			case 2: {
				// Shows the three save records loaded by onTick, with saveSlot highlighted.
				UiUtil.drawSaveLoadScreen(graphics, this.boxImage1, this.boxImage2, this.selectorImage, this.saveSlot, true);
				break;
			}
			case 3: {
				UiUtil.drawLabel(graphics, this.boxImage2, GameScreen.systemMenu[2]);
				SettingsScreen.drawSettings(graphics, this.boxImage2);
				break;
			}
			}
			break;
		}
		case 15: {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(this.endImage, 120, 160, 3);
			break;
		}
		case 16: {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			// fade the text in and out as the frame counter runs
			if (this.frameCounter >= 5 && (this.frameCounter >= 40 || this.frameCounter < 35)) {
				if (this.frameCounter >= 10 && (this.frameCounter < 30 || this.frameCounter >= 35)) {
					if (this.frameCounter < 30) {
						graphics.setColor(16777215);
					}
				} else {
					graphics.setColor(11184810);
				}
			} else {
				graphics.setColor(5592405);
			}
			// Two title lines per zone. For example, level 7 is zone 2 and uses entries 4 and 5.
			graphics.drawString(GameScreen.zoneTitles[GameState.level / 3 * 2], 120, 142, 17);
			graphics.drawString(GameScreen.zoneTitles[GameState.level / 3 * 2 + 1], 120, 178, 17);
			break;
		}
		case 9: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			switch (this.subState) {
			case 1: {
				graphics.drawImage(this.godImage, 120, 10, 17);
				UiUtil.drawDialog(graphics, this.boxImage1, UiUtil.borderOffsetsA, null, -1, -1, false);
				break;
			}
			case 2: {
				if (UiUtil.dialogLine < 6) {
					graphics.drawImage(this.godImage, 120, 10, 17);
				}
				UiUtil.drawDialog(graphics, this.boxImage1, UiUtil.borderOffsetsA, null, -1, -1, false);
				break;
			}
			}
			break;
		}
		case 10: {
			// drawText returns false after the last line has scrolled out. onTick then acts on
			// exitRequested on the next tick.
			if (!this.drawText(graphics)) {
				GameScreen.exitRequested = true;
				break;
			}
			break;
		}
		case 8: {
			if (!this.drawText(graphics)) {
				GameScreen.exitRequested = true;
				break;
			}
			break;
		}
		case 17: {
			switch (this.subState) {
			case 0: {
				UiUtil.drawLabel(graphics, this.boxImage2, "短信兑换");
				UiUtil.drawMenu(graphics, this.selectorImage, this.boxImage2, GameScreen.smsMenu, this.cursorIndex);
				break;
			}
			case 2: {
				// The header counts every non-foe bag against the bag limit of the current bag
				// level.
				final int itemCount = GameState.bags[0].size() + GameState.bags[1].size() + GameState.bags[3].size() + GameState.bags[4].size();
				UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
				UiUtil.textBuffer.append(itemCount);
				UiUtil.textBuffer.append(" / ");
				UiUtil.textBuffer.append(GameData.bagUpgrades[(int) GameState.bagLevel].limit);
				UiUtil.drawLabel(graphics, this.boxImage2, UiUtil.textBuffer.toString());
				int k6 = 0;
				while (k6 < 2) {
					if (k6 == this.tabIndex) {
						UiUtil.drawTitledFrame(graphics, 11 + 120 * k6, 40, 99, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.bagTabs[k6]);
					} else {
						UiUtil.drawTitledFrame(graphics, 11 + 120 * k6, 40, 99, 7, this.boxImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.bagTabs[k6]);
					}
					++k6;
				}
				UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				graphics.setColor(16777215);
				switch (this.tabIndex) {
				case 0: {
					for (int line = 0; line < 7; ++line) {
						final int row = line + this.pageIndex * 7;
						if (row >= this.rowCount) {
							break;
						}
						graphics.drawString(GameData.items[this.itemIds[row]].name, 50, 27 + 18 * (3 + line), 20);
						String priceLabel;
						// Rows that are even and not 0 use labelOn. The state 18 tick uses the
						// same test to choose toggleSmsCode(true), so the label and the request
						// match.
						if (row % 2 == 0 && row != 0) {
							priceLabel = GameData.labelOn;
						} else {
							priceLabel = GameData.labelOff;
						}
						graphics.drawString(priceLabel, 230, 27 + 18 * (3 + line), 24);
					}
					break;
				}
				case 1: {
					for (int line = 0; line < 7; ++line) {
						if (line + this.pageIndex * 7 >= this.rowCount) {
							break;
						}
						// On the material tab the row is the material id.
						graphics.drawString(GameData.materials[line + this.pageIndex * 7].name, 50, 27 + 18 * (3 + line), 20);
						graphics.drawString(GameData.labelOff, 230, 27 + 18 * (3 + line), 24);
					}
					break;
				}
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
				}
				graphics.drawString("返回", 230, 297, 24);
				graphics.setClip(5, 258, 230, 21);
				graphics.drawString(this.statusText, 5, 258, 20);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
				break;
			}
			case 3: {
				int k8 = 0;
				while (k8 < 5) {
					if (k8 == this.tabIndex) {
						UiUtil.drawTitledFrame(graphics, 11 + 48 * k8, 40, 27, 7, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], GameScreen.recordMenu[k8]);
					} else {
						UiUtil.drawTitledFrame(graphics, 11 + 48 * k8, 40, 27, 7, this.boxImage3, UiUtil.borderOffsetsB, UiUtil.palette[2], GameScreen.recordMenu[k8]);
					}
					++k8;
				}
				UiUtil.drawFrame(graphics, 11, 69, 218, 144, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1]);
				UiUtil.drawFrame(graphics, 10, 233, 220, 78, this.boxImage1, UiUtil.borderOffsetsA, UiUtil.palette[0]);
				UiUtil.drawScrollArrows(graphics, this.arrowImage, this.rowCount, this.pageIndex, 3);
				graphics.setColor(16777215);
				for (int line = 0; line < 7; ++line) {
					final int row = line + this.pageIndex * 7;
					if (row >= this.rowCount || row > GameData.groupSizes[this.tabIndex]) {
						break;
					}
					// Unlike the catalogue, this list names every foe in the group, whether
					// recorded or not.
					graphics.drawString(GameData.foes[row + GameData.groupOffsets[this.tabIndex]].name, 60, 27 + 18 * (3 + line), 20);
					graphics.drawString(GameData.labelOff, 230, 27 + 18 * (3 + line), 24);
				}
				if (this.rowIndex > -1) {
					graphics.drawImage(this.selectorImage, 20, 27 + 18 * (3 + this.rowIndex % 7), 20);
				}
				graphics.drawString(this.statusText, 120, 276, 17);
				graphics.drawString("返回", 230, 294, 24);
				break;
			}
			case 5: {
				UiUtil.panel.draw(graphics, 16777215, UiUtil.palette[1], this.boxImage2, UiUtil.borderOffsetsB, null, -1, -1, -1, false);
				break;
			}
			}
			break;
		}
		case 18: {
			// Confirm view over the intro text. In onKey the yes box pairs with action -6, which
			// starts the request, and the no box with -7, which goes back.
			UiUtil.panel.draw(graphics, 16777215, UiUtil.palette[1], this.boxImage2, UiUtil.borderOffsetsB, null, -1, -1, -1, false);
			UiUtil.drawTitledFrame(graphics, 11, 292, 18, 18, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], "是");
			UiUtil.drawTitledFrame(graphics, 212, 292, 18, 18, this.boxImage2, UiUtil.borderOffsetsB, UiUtil.palette[1], "否");
			break;
		}
		case 20: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			UiUtil.drawDialog(graphics, this.boxImage1, UiUtil.borderOffsetsA, null, -1, -1, false);
			break;
		}
		}
	}

	/**
	 * In the scroll states, releasing the confirm action (-6 or 8) ends the fast-forward that
	 * onKey started.
	 */
	public final void onKeyRelease(final int keyCode) {
		final int translateKey = this.translateKey(keyCode);
		switch (this.screenState) {
		case 8:
		case 10: {
			switch (translateKey) {
			case -6:
			case 8: {
				this.scrollSpeed = 1;
				break;
			}
			}
			break;
		}
		}
	}

	/**
	 * Routes one translated key by screenState and subState. It mostly changes cursors, moves to
	 * action states and sets dirty, and leaves the gold, bag and screen changes to onTick. Actions
	 * 1 and 6 step the row or menu cursor through UiUtil.cycleIndex with the last valid index, 2
	 * and 5 switch tabs, 8 (and in many views -6) confirms, and -7 backs out.
	 */
	public final void onKey(int translateKey) {
		translateKey = this.translateKey(translateKey);
		switch (this.screenState) {
		case 18: {
			switch (translateKey) {
			case -7: {
				// The gold and pack options (1 and 4) have no list, so they return to the SMS
				// menu. The list options (2 and 3) keep their subState and reopen the list.
				this.screenState = 17;
				switch (this.subState) {
				case 1:
				case 4: {
					this.subState = 0;
					break;
				}
				}
				break;
			}
			case -6: {
				// onTick state 18 reads this signal and sends the request for the current
				// subState.
				GameScreen.exitRequested = true;
				break;
			}
			case 1:
			case 6: {
				// Keys 1 and 6 page through the intro text in the shared panel.
				UiUtil.panel.handleKey(translateKey);
				break;
			}
			}
			break;
		}
		case 17: {
			switch (this.subState) {
			case 0: {
				switch (translateKey) {
				case -7: {
					this.setState((byte) 11);
					break;
				}
				case -6:
				case 8: {
					// subState takes the entry index directly. The dirty tick then runs the
					// matching cursorIndex branch, which opens the intro or the list.
					this.subState = this.cursorIndex;
					this.tabIndex = 0;
					this.rowIndex = 0;
					this.dirty = true;
					break;
				}
				case 1: {
					this.cursorIndex = UiUtil.cycleIndex(false, this.cursorIndex, GameScreen.smsMenu.length - 1);
					break;
				}
				case 6: {
					this.cursorIndex = UiUtil.cycleIndex(true, this.cursorIndex, GameScreen.smsMenu.length - 1);
					break;
				}
				}
				break;
			}
			case 2: {
				switch (translateKey) {
				case -7: {
					this.dirty = false;
					this.subState = 0;
					break;
				}
				case -6:
				case 8: {
					// Confirming goes to state 19, whose tick checks the capacity before showing
					// the intro.
					this.screenState = 19;
					break;
				}
				case 1: {
					this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
					break;
				}
				case 2: {
					this.tabIndex = UiUtil.cycleIndex(false, this.tabIndex, 1);
					this.rowIndex = 0;
					break;
				}
				case 5: {
					this.tabIndex = UiUtil.cycleIndex(true, this.tabIndex, 1);
					this.rowIndex = 0;
					break;
				}
				case 6: {
					this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
					break;
				}
				}
				// Every key here ends with dirty set, so the next tick reruns the state 17 branch
				// for cursorIndex and refreshes the description.
				this.dirty = true;
				break;
			}
			case 3: {
				switch (translateKey) {
				case -7: {
					this.dirty = false;
					this.subState = 0;
					break;
				}
				case -6:
				case 8: {
					this.screenState = 19;
					break;
				}
				case 1: {
					this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
					break;
				}
				case 2: {
					this.tabIndex = UiUtil.cycleIndex(false, this.tabIndex, 4);
					this.rowIndex = 0;
					break;
				}
				case 5: {
					this.tabIndex = UiUtil.cycleIndex(true, this.tabIndex, 4);
					this.rowIndex = 0;
					break;
				}
				case 6: {
					this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
					break;
				}
				}
				this.dirty = true;
				break;
			}
			case 5: {
				// handleKey returning false means the message panel is finished, so the view
				// returns to the SMS menu.
				if (!UiUtil.panel.handleKey(translateKey)) {
					this.subState = 0;
				}
				switch (translateKey) {
				case -7: {
					this.subState = 0;
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 11: {
			switch (translateKey) {
			case -7: {
				// setState(17) sets cursorIndex 0 and dirty. Left dirty, the state 17 tick would
				// run entry 0 and go straight back home, so dirty is cleared here.
				this.setState((byte) 17);
				this.dirty = false;
				break;
			}
			case -6: {
				this.setState((byte) 12);
				break;
			}
			case 1:
			case 5: {
				this.menuIndex = UiUtil.cycleIndex(false, this.menuIndex, GameScreen.menuLabels.length - 1);
				break;
			}
			case 2:
			case 6: {
				this.menuIndex = UiUtil.cycleIndex(true, this.menuIndex, GameScreen.menuLabels.length - 1);
				break;
			}
			case 8: {
				// The home cursor is the state number, so entries 0 to 7 open states 0 to 7.
				this.setState(this.menuIndex);
				break;
			}
			}
			break;
		}
		case 4: {
			switch (this.subState) {
			case 0: {
				switch (translateKey) {
				case -7: {
					this.setState((byte) 11);
					break;
				}
				case 8: {
					// The three catalogue views start on their first tab and row. dirty lets the
					// next tick fill rowCount and statusText.
					this.subState = (byte) (this.cursorIndex + 1);
					this.itemSubState = 0;
					this.selectedOption = 0;
					this.tabIndex = 0;
					this.rowIndex = 0;
					this.dirty = true;
					break;
				}
				case 1: {
					this.cursorIndex = UiUtil.cycleIndex(false, this.cursorIndex, GameScreen.catalogueMenu.length - 1);
					break;
				}
				case 6: {
					this.cursorIndex = UiUtil.cycleIndex(true, this.cursorIndex, GameScreen.catalogueMenu.length - 1);
					break;
				}
				}
				break;
			}
			case 1: {
				switch (this.itemSubState) {
				case 0: {
					switch (translateKey) {
					case -7: {
						this.subState = 0;
						break;
					}
					case -6:
					case 8: {
						// Confirm does nothing on an empty list. Otherwise itemSubState 1 lets the
						// next tick unlock or show the entry.
						if (this.rowIndex > -1) {
							this.itemSubState = 1;
						}
						break;
					}
					case 1: {
						this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					case 2: {
						this.tabIndex = UiUtil.cycleIndex(false, this.tabIndex, GameScreen.recordMenu.length - 1);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 5: {
						this.tabIndex = UiUtil.cycleIndex(true, this.tabIndex, GameScreen.recordMenu.length - 1);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 6: {
						this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					}
					break;
				}
				// In the result view any key returns to browsing. The tick already set dirty, so
				// the status text is rebuilt.
				case 2: {
					this.itemSubState = 0;
					break;
				}
				}
				break;
			}
			case 2: {
				switch (this.itemSubState) {
				case 0: {
					switch (translateKey) {
					case -7: {
						this.subState = 0;
						break;
					}
					case -6:
					case 8: {
						if (this.rowIndex > -1) {
							this.itemSubState = 1;
						}
						break;
					}
					case 1: {
						this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					case 6: {
						this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					}
					break;
				}
				case 2: {
					this.itemSubState = 0;
					break;
				}
				}
				break;
			}
			case 3: {
				switch (this.itemSubState) {
				case 0: {
					switch (translateKey) {
					case -7: {
						this.subState = 0;
						break;
					}
					case -6:
					case 8: {
						if (this.rowIndex > -1) {
							this.itemSubState = 1;
						}
						break;
					}
					case 1: {
						this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					case 2: {
						this.tabIndex = UiUtil.cycleIndex(false, this.tabIndex, GameScreen.recordMenu.length - 1);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 5: {
						this.tabIndex = UiUtil.cycleIndex(true, this.tabIndex, GameScreen.recordMenu.length - 1);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 6: {
						this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					}
					break;
				}
				case 2: {
					this.itemSubState = 0;
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 3: {
			switch (this.subState) {
			case 0: {
				switch (translateKey) {
				case -7: {
					this.setState((byte) 11);
					break;
				}
				case 1: {
					this.cursorIndex = UiUtil.cycleIndex(false, this.cursorIndex, GameScreen.workshopMenu.length - 1);
					break;
				}
				case 6: {
					this.cursorIndex = UiUtil.cycleIndex(true, this.cursorIndex, GameScreen.workshopMenu.length - 1);
					break;
				}
				case 8: {
					this.subState = (byte) (this.cursorIndex + 1);
					this.itemSubState = 0;
					this.selectedOption = 0;
					this.tabIndex = 0;
					this.rowIndex = 0;
					// Entering repair or combine always starts with no chosen ingredients.
					this.resetSlots();
					this.dirty = true;
					break;
				}
				}
				break;
			}
			case 1: {
				switch (this.itemSubState) {
				case 0: {
					switch (translateKey) {
					case -7: {
						this.subState = 0;
						break;
					}
					case 8: {
						// A cost of 0 means no skill or nothing to restore, so confirm is ignored.
						if (this.repairCost > 0) {
							this.itemSubState = 1;
						}
						break;
					}
					case 1: {
						// The bound is GameState.usableCount, the same value the repair tick
						// stores in rowCount.
						this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, GameState.usableCount - 1);
						this.dirty = true;
						break;
					}
					case 6: {
						this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, GameState.usableCount - 1);
						this.dirty = true;
						break;
					}
					}
					break;
				}
				case 2: {
					this.itemSubState = 0;
					this.dirty = true;
					break;
				}
				}
				break;
			}
			case 2: {
				switch (this.itemSubState) {
				case 0: {
					switch (translateKey) {
					case -7: {
						this.subState = 0;
						break;
					}
					case -6: {
						// Combining needs both ingredient slots filled.
						if (this.slots[0][0] > -1 && this.slots[1][0] > -1) {
							this.itemSubState = 1;
						}
						break;
					}
					case 1: {
						this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					case 2: {
						this.tabIndex = UiUtil.cycleIndex(false, this.tabIndex, 2);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 5: {
						this.tabIndex = UiUtil.cycleIndex(true, this.tabIndex, 2);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 6: {
						this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					// Confirm fills the first empty slot or empties a slot already holding this
					// tab and row. For example, with slot 0 at [1, 2], choosing [1, 2] again
					// clears it. With both slots holding other rows, the choice is ignored.
					case 8: {
						if (this.rowIndex > -1) {
							if (this.slots[0][0] == -1) {
								this.slots[0][0] = this.tabIndex;
								this.slots[0][1] = this.rowIndex;
							} else if (this.slots[0][0] == this.tabIndex && this.slots[0][1] == this.rowIndex) {
								this.slots[0][0] = -1;
								this.slots[0][1] = -1;
							} else if (this.slots[1][0] == -1) {
								this.slots[1][0] = this.tabIndex;
								this.slots[1][1] = this.rowIndex;
							} else if (this.slots[1][0] == this.tabIndex && this.slots[1][1] == this.rowIndex) {
								this.slots[1][0] = -1;
								this.slots[1][1] = -1;
							}
						}
						this.dirty = true;
						break;
					}
					// 35 is the MIDP key code for '#', which translateKey passes through
					// unchanged.
					case 35: {
						this.resetSlots();
						this.dirty = true;
						break;
					}
					}
					break;
				}
				case 2: {
					this.itemSubState = 0;
					this.dirty = true;
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 2: {
			switch (this.subState) {
			case 0: {
				switch (translateKey) {
				case -7: {
					this.setState((byte) 11);
					break;
				}
				case -6:
				case 8: {
					// Equipping or removing happens on the next tick through subState 1.
					if (this.rowIndex > -1) {
						this.subState = 1;
					}
					break;
				}
				case 1: {
					this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
					this.dirty = true;
					break;
				}
				case 2: {
					this.tabIndex = UiUtil.cycleIndex(false, this.tabIndex, GameScreen.foeTabs.length - 1);
					this.rowIndex = 0;
					this.dirty = true;
					break;
				}
				case 5: {
					this.tabIndex = UiUtil.cycleIndex(true, this.tabIndex, GameScreen.foeTabs.length - 1);
					this.rowIndex = 0;
					this.dirty = true;
					break;
				}
				case 6: {
					this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
					this.dirty = true;
					break;
				}
				}
				break;
			}
			// The result view returns to the list on any key, and dirty recounts it.
			case 2: {
				this.subState = 0;
				this.dirty = true;
				break;
			}
			}
			break;
		}
		case 1: {
			switch (this.subState) {
			case 0: {
				switch (translateKey) {
				case -7: {
					this.setState((byte) 11);
					break;
				}
				case 1: {
					this.cursorIndex = UiUtil.cycleIndex(false, this.cursorIndex, GameScreen.trainingMenu.length - 1);
					break;
				}
				case 6: {
					this.cursorIndex = UiUtil.cycleIndex(true, this.cursorIndex, GameScreen.trainingMenu.length - 1);
					break;
				}
				case 8: {
					this.subState = (byte) (this.cursorIndex + 1);
					this.itemSubState = 0;
					this.selectedOption = 0;
					this.tabIndex = 0;
					this.rowIndex = 0;
					this.dirty = true;
					break;
				}
				}
				break;
			}
			case 2: {
				switch (this.itemSubState) {
				case 0: {
					switch (translateKey) {
					case -7: {
						this.subState = 0;
						break;
					}
					case 1: {
						this.selectedOption = UiUtil.cycleIndex(false, this.selectedOption, GameScreen.upgradeMenu.length - 1);
						this.dirty = true;
						break;
					}
					case 6: {
						this.selectedOption = UiUtil.cycleIndex(true, this.selectedOption, GameScreen.upgradeMenu.length - 1);
						this.dirty = true;
						break;
					}
					case 8: {
						// Confirm on any option goes to the action state. For the last option that
						// tick leaves the upgrade list instead.
						this.itemSubState = 1;
						break;
					}
					}
					break;
				}
				case 2: {
					this.itemSubState = 0;
					break;
				}
				}
				break;
			}
			case 1: {
				switch (translateKey) {
				case -7: {
					this.subState = 0;
					break;
				}
				case -6:
				case 8: {
					if (this.rowIndex > -1) {
						// subState 4 makes the next tick use the item.
						this.subState = 4;
					}
					break;
				}
				case 1: {
					this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
					this.dirty = true;
					break;
				}
				case 6: {
					this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
					this.dirty = true;
					break;
				}
				}
				break;
			}
			// The use tick already set dirty, so returning to the list recounts and clamps
			// rowIndex.
			case 5: {
				this.subState = 1;
				break;
			}
			}
			break;
		}
		case 0: {
			switch (this.subState) {
			case 0: {
				switch (translateKey) {
				case -7: {
					this.setState((byte) 11);
					break;
				}
				case 1: {
					this.cursorIndex = UiUtil.cycleIndex(false, this.cursorIndex, GameScreen.innMenu.length - 1);
					break;
				}
				case 6: {
					this.cursorIndex = UiUtil.cycleIndex(true, this.cursorIndex, GameScreen.innMenu.length - 1);
					break;
				}
				case 8: {
					this.subState = (byte) (this.cursorIndex + 1);
					this.selectedOption = 0;
					this.itemSubState = 0;
					this.dirty = true;
					break;
				}
				}
				break;
			}
			case 1: {
				switch (this.itemSubState) {
				case 0: {
					// -6 pays the same cost shown in the prompt, and -7 declines. Any other key is
					// ignored here.
					if (translateKey == -6) {
						if (GameState.gold >= 100 + 130 * (GameState.level >> 1)) {
							GameState.gold -= 100 + 130 * (GameState.level >> 1);
							// heal to full
							GameState.life = GameState.maxLife;
							this.itemSubState = 1;
							break;
						}
						this.itemSubState = 2;
						break;
					}
					if (translateKey == -7) {
						this.subState = 0;
					}
					break;
				}
				// Any key after the heal result returns to the heal-and-trade menu.
				case 1:
				case 2: {
					this.subState = 0;
					break;
				}
				}
				break;
			}
			case 2: {
				switch (this.itemSubState) {
				case 0: {
					switch (translateKey) {
					case -7: {
						this.subState = 0;
						break;
					}
					case 1: {
						this.selectedOption = UiUtil.cycleIndex(false, this.selectedOption, GameScreen.tradeMenu.length - 1);
						break;
					}
					case 6: {
						this.selectedOption = UiUtil.cycleIndex(true, this.selectedOption, GameScreen.tradeMenu.length - 1);
						break;
					}
					case 8: {
						// The trade choice sets itemSubState to 1 (buy), 2 (sell) or 3 (leave on
						// the next tick).
						this.itemSubState = (byte) (this.selectedOption + 1);
						this.tabIndex = 0;
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					}
					break;
				}
				case 1: {
					switch (translateKey) {
					case -7: {
						this.itemSubState = 0;
						break;
					}
					case 2: {
						this.tabIndex = UiUtil.cycleIndex(false, this.tabIndex, 1);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 5: {
						this.tabIndex = UiUtil.cycleIndex(true, this.tabIndex, 1);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 1: {
						this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					case 6: {
						this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					case 8: {
						if (this.rowIndex > -1) {
							// itemSubState 4 makes the next tick buy the row, then shows the
							// result in state 5.
							this.itemSubState = 4;
						}
						break;
					}
					}
					break;
				}
				case 2: {
					switch (translateKey) {
					case -7: {
						this.itemSubState = 0;
						break;
					}
					case 2: {
						this.tabIndex = UiUtil.cycleIndex(false, this.tabIndex, 2);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 5: {
						this.tabIndex = UiUtil.cycleIndex(true, this.tabIndex, 2);
						this.rowIndex = 0;
						this.dirty = true;
						break;
					}
					case 1: {
						this.rowIndex = UiUtil.cycleIndex(false, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					case 6: {
						this.rowIndex = UiUtil.cycleIndex(true, this.rowIndex, this.rowCount - 1);
						this.dirty = true;
						break;
					}
					case 8: {
						if (this.rowIndex > -1) {
							// itemSubState 6 makes the next tick sell the row, then shows the
							// result in state 7.
							this.itemSubState = 6;
						}
						break;
					}
					}
					break;
				}
				// Buy result back to the buy list, and sell result back to the sell list.
				case 5: {
					this.itemSubState = 1;
					this.dirty = true;
					break;
				}
				case 7: {
					this.itemSubState = 2;
					this.dirty = true;
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 5: {
			switch (this.subState) {
			case 0: {
				switch (translateKey) {
				case -7: {
					this.setState((byte) 11);
					break;
				}
				// Opening a page sets dirty so the tick loads it into the panel, or returns home
				// for the last entry.
				case 8:
				case -6: {
					this.dirty = true;
					this.subState = 1;
					break;
				}
				case 1: {
					this.cursorIndex = UiUtil.cycleIndex(false, this.cursorIndex, GameData.optionMenu.length - 1);
					break;
				}
				case 6: {
					this.cursorIndex = UiUtil.cycleIndex(true, this.cursorIndex, GameData.optionMenu.length - 1);
					break;
				}
				}
				break;
			}
			case 1: {
				// The panel reports false when the page is finished, which returns to the help
				// menu, as -7 does.
				if (!UiUtil.panel.handleKey(translateKey)) {
					this.subState = 0;
				}
				switch (translateKey) {
				case -7: {
					this.subState = 0;
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 6: {
			// Any key leaves the status page.
			this.setState((byte) 11);
			break;
		}
		case 12: {
			switch (this.subState) {
			case 0: {
				switch (translateKey) {
				case -7: {
					this.setState((byte) 11);
					break;
				}
				case -6:
				case 8: {
					// System menu choices become subState 1 to 5, which the dirty tick acts on,
					// except 3.
					this.subState = (byte) (this.cursorIndex + 1);
					this.dirty = true;
					break;
				}
				case 1: {
					this.cursorIndex = UiUtil.cycleIndex(false, this.cursorIndex, GameScreen.systemMenu.length - 1);
					break;
				}
				case 6: {
					this.cursorIndex = UiUtil.cycleIndex(true, this.cursorIndex, GameScreen.systemMenu.length - 1);
					break;
				}
				}
				break;
			}
			case 2: {
				switch (translateKey) {
				case -7: {
					this.subState = 0;
					break;
				}
				case -6:
				case 8: {
					// The tick saves to saveSlot once it sees exitRequested in subState 2.
					GameScreen.exitRequested = true;
					break;
				}
				case 1: {
					// Three save slots, wrapping 0, 2, 1, 0 going up and 0, 1, 2, 0 going down.
					--this.saveSlot;
					if (this.saveSlot < 0) {
						this.saveSlot = 2;
					}
					break;
				}
				case 6: {
					++this.saveSlot;
					if (this.saveSlot > 2) {
						this.saveSlot = 0;
					}
					break;
				}
				}
				break;
			}
			case 3: {
				// The settings handler returns true when the settings view is left.
				if (((GameApp) super.game).settingsScreen.handleKey(translateKey)) {
					this.subState = 0;
					break;
				}
				break;
			}
			}
			break;
		}
		case 13:
		case 14: {
			// The key goes to the panel first. A finished panel or -7 raises exitRequested, which
			// the tick turns into the next scene.
			if (UiUtil.panel.handleKey(translateKey) && translateKey != -7) {
				break;
			}
			GameScreen.exitRequested = true;
			break;
		}
		case 15: {
			// Any key on the end picture raises exitRequested, which the state 15 tick acts on.
			GameScreen.exitRequested = true;
			break;
		}
		case 9: {
			switch (this.subState) {
			case 1: {
				// continueDialog false means the dialog has finished. -7 skips it at once.
				if (!UiUtil.continueDialog(translateKey)) {
					this.setState((byte) 16);
					this.frameCounter = 0;
				}
				switch (translateKey) {
				case -7: {
					this.setState((byte) 16);
					this.frameCounter = 0;
					break;
				}
				}
				break;
			}
			case 2: {
				if (!UiUtil.continueDialog(translateKey)) {
					this.setState((byte) 10);
				}
				switch (translateKey) {
				case -7: {
					this.setState((byte) 10);
					break;
				}
				}
				break;
			}
			}
			break;
		}
		// Any key skips the rest of the zone title fade.
		case 16: {
			this.setState((byte) 11);
			break;
		}
		case 8:
		case 10: {
			switch (translateKey) {
			case -7: {
				GameScreen.exitRequested = true;
				break;
			}
			case -6:
			case 8: {
				// Holding confirm scrolls eight times faster until onKeyRelease.
				this.scrollSpeed = 8;
				break;
			}
			}
			break;
		}
		case 20: {
			// When the dialog reports it is finished, the state 20 tick switches to the battle
			// screen.
			if (!UiUtil.continueDialog(translateKey)) {
				GameScreen.exitRequested = true;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Counts down the sound start delay, then runs the per-state work: list recounts on dirty, the
	 * action states the key handler asked for, scene transitions on exitRequested, and screen
	 * switches.
	 */
	public final void onTick() {
		// exit sets soundDelay to 1, so the first tick after that unmutes according to the
		// settings and plays track 1.
		if (UiUtil.soundDelay > 0) {
			--UiUtil.soundDelay;
			if (UiUtil.soundDelay == 0) {
				super.game.sound.setMuted(SettingsScreen.isSoundOff());
				super.game.sound.play(1, -1);
			}
		}
		switch (this.screenState) {
		case 0: {
			switch (this.subState) {
			case 2: {
				switch (this.itemSubState) {
				case 1: {
					// The page follows the cursor every tick, even when nothing else changes.
					this.pageIndex = this.rowIndex / 7;
					if (this.dirty) {
						this.dirty = false;
						switch (this.tabIndex) {
						case 0: {
							// The shop lists fixed catalogue entries, 7 items and 6 materials.
							// rowIndex is used directly as the item or material id.
							this.rowCount = 7;
							// The buy lists have fixed lengths, so only the description needs
							// refreshing.
							this.statusText = GameData.items[this.rowIndex].description;
							break;
						}
						case 1: {
							this.rowCount = 6;
							this.statusText = GameData.materials[this.rowIndex].description;
							break;
						}
						}
					}
					break;
				}
				case 2: {
					this.pageIndex = this.rowIndex / 7;
					if (this.dirty) {
						this.dirty = false;
						int id = 0;
						switch (this.tabIndex) {
						case 0: {
							// Tab 0 joins bags 0, 3 and 4, so its count is the sum of their sizes.
							this.rowCount = (byte) (GameState.bags[0].size() + GameState.bags[3].size() + GameState.bags[4].size());
							break;
						}
						case 1:
						case 2: {
							this.rowCount = (byte) GameState.bags[this.tabIndex].size();
							break;
						}
						}
						// This keeps rowIndex inside the recounted list. For example, a list that
						// shrinks to 4 moves row 6 to 3, and an empty list gives -1.
						if (this.rowCount <= 0) {
							this.rowIndex = -1;
						} else if (this.rowIndex >= this.rowCount) {
							this.rowIndex = (byte) (this.rowCount - 1);
						}
						this.statusText = "";
						if (this.rowIndex > -1) {
							switch (this.tabIndex) {
							case 0: {
								// Same mapping as render. A row past bags[0] indexes bags[3], and
								// past both it indexes bags[4].
								if (this.rowIndex < GameState.bags[0].size()) {
									id = (int) GameState.bags[0].elementAt(this.rowIndex);
								} else if (this.rowIndex < GameState.bags[0].size() + GameState.bags[3].size()) {
									id = (int) GameState.bags[3].elementAt(this.rowIndex - GameState.bags[0].size());
								} else {
									id = (int) GameState.bags[4].elementAt(this.rowIndex - GameState.bags[0].size() - GameState.bags[3].size());
								}
								this.statusText = GameData.items[id].description;
								break;
							}
							case 1: {
								id = (int) GameState.bags[this.tabIndex].elementAt(this.rowIndex);
								this.statusText = GameData.materials[id].description;
								break;
							}
							case 2: {
								id = (int) GameState.bags[this.tabIndex].elementAt(this.rowIndex) & 0xFF;
								this.statusText = GameData.foes[id].descriptionText;
								break;
							}
							}
						}
					}
					break;
				}
				case 3: {
					this.subState = 0;
					break;
				}
				case 4: {
					// Result state first, then the purchase. buyItem takes 0 for items or 1 for
					// materials and the catalogue id, and returns false when the buy is refused.
					this.itemSubState = 5;
					switch (this.tabIndex) {
					case 0: {
						if (GameState.buyItem(0, this.rowIndex)) {
							UiUtil.clearBuffer();
							UiUtil.textBuffer.append(GameData.items[this.rowIndex].name);
							UiUtil.textBuffer.append("放入行囊");
							this.statusText = UiUtil.textBuffer.toString();
							break;
						}
						this.statusText = "不能购买！";
						break;
					}
					case 1: {
						if (GameState.buyItem(1, this.rowIndex)) {
							UiUtil.clearBuffer();
							UiUtil.textBuffer.append(GameData.materials[this.rowIndex].name);
							UiUtil.textBuffer.append("放入行囊");
							this.statusText = UiUtil.textBuffer.toString();
							break;
						}
						this.statusText = "不能购买！";
						break;
					}
					}
					break;
				}
				case 6: {
					// dirty is set so that leaving the result view rebuilds the description.
					this.itemSubState = 7;
					this.dirty = true;
					switch (this.tabIndex) {
					case 0: {
						// A combined-tab row is turned back into its own bag and index before
						// selling. For example, with bags[0] size 3, row 4 sells bags[3] index 1.
						if (this.rowIndex < GameState.bags[0].size()) {
							if (GameState.sellItem(this.tabIndex, this.rowIndex)) {
								this.statusText = "交易成功";
							} else {
								this.statusText = "交易失败";
							}
						} else if (this.rowIndex < GameState.bags[0].size() + GameState.bags[3].size()) {
							if (GameState.sellItem(3, this.rowIndex - GameState.bags[0].size())) {
								this.statusText = "交易成功";
							} else {
								this.statusText = "交易失败";
							}
						} else {
							if (GameState.sellItem(4, this.rowIndex - GameState.bags[0].size() - GameState.bags[3].size())) {
								this.statusText = "交易成功";
							} else {
								this.statusText = "交易失败";
							}
							break;
						}
						break;
					}
					case 1:
					case 2: {
						if (GameState.sellItem(this.tabIndex, this.rowIndex)) {
							this.statusText = "交易成功";
							break;
						}
						this.statusText = "交易失败";
						break;
					}
					}
					// The sale shrinks a bag, so the count and cursor are rebuilt here rather than
					// waiting for a dirty tick.
					if (this.tabIndex == 0) {
						this.rowCount = (byte) (GameState.bags[0].size() + GameState.bags[3].size() + GameState.bags[4].size());
					} else {
						this.rowCount = (byte) GameState.bags[this.tabIndex].size();
					}
					if (this.rowCount <= 0) {
						this.rowIndex = -1;
					} else if (this.rowIndex >= this.rowCount) {
						this.rowIndex = (byte) (this.rowCount - 1);
					}
					// The sale has added gold, and GameState.clampGold is called on the new total.
					GameState.clampGold();
					this.pageIndex = this.rowIndex / 7;
					break;
				}
				}
				break;
			}
			case 3: {
				this.setState((byte) 11);
				break;
			}
			}
			break;
		}
		case 1: {
			switch (this.subState) {
			case 1: {
				this.pageIndex = this.rowIndex / 7;
				if (this.dirty) {
					this.dirty = false;
					// The item list shows bags[4] only.
					this.rowCount = (byte) GameState.bags[4].size();
					if (this.rowCount <= 0) {
						this.rowIndex = -1;
					} else if (this.rowIndex >= this.rowCount) {
						this.rowIndex = (byte) (this.rowCount - 1);
					}
					this.statusText = "";
					if (this.rowIndex > -1) {
						this.statusText = GameData.items[(int) GameState.bags[4].elementAt((int) this.rowIndex)].description;
					}
				}
				break;
			}
			case 2: {
				switch (this.itemSubState) {
				case 0: {
					if (this.dirty) {
						this.dirty = false;
						switch (this.selectedOption) {
						case 0: {
							// Each option describes the next step of its own table from the
							// matching GameState level.
							describeUpgrade(GameData.bagUpgrades, GameState.bagLevel);
							break;
						}
						case 1: {
							describeUpgrade(GameData.monsterBagUpgrades, GameState.monsterBagLevel);
							break;
						}
						case 2: {
							describeUpgrade(GameData.captureUpgrades, GameState.captureLevel);
							break;
						}
						case 3: {
							describeUpgrade(GameData.equipSlotUpgrades, GameState.equipSlotLevel);
							break;
						}
						case 4: {
							describeUpgrade(GameData.forgeUpgrades, GameState.forgeLevel);
							break;
						}
						case 5: {
							UiUtil.clearBuffer();
							UiUtil.textBuffer.append("");
							break;
						}
						}
						// describeUpgrade writes into the shared text buffer, so its text is
						// copied into statusText here.
						this.statusText = UiUtil.textBuffer.toString();
					}
					break;
				}
				case 1: {
					this.itemSubState = 2;
					this.dirty = true;
					// The failure text stays unless tryUpgrade succeeds and puts the new level's
					// label in statusText.
					this.statusText = "升级失败";
					switch (this.selectedOption) {
					case 0: {
						if (tryUpgrade(GameData.bagUpgrades, GameState.bagLevel)) {
							++GameState.bagLevel;
							break;
						}
						break;
					}
					case 1: {
						if (tryUpgrade(GameData.monsterBagUpgrades, GameState.monsterBagLevel)) {
							++GameState.monsterBagLevel;
							break;
						}
						break;
					}
					case 2: {
						if (tryUpgrade(GameData.captureUpgrades, GameState.captureLevel)) {
							++GameState.captureLevel;
							break;
						}
						break;
					}
					case 3: {
						if (tryUpgrade(GameData.equipSlotUpgrades, GameState.equipSlotLevel)) {
							++GameState.equipSlotLevel;
							break;
						}
						break;
					}
					case 4: {
						if (tryUpgrade(GameData.forgeUpgrades, GameState.forgeLevel)) {
							++GameState.forgeLevel;
							break;
						}
						break;
					}
					case 5: {
						// Option 5 leaves the upgrade list.
						this.subState = 0;
						break;
					}
					}
					break;
				}
				}
				break;
			}
			case 4: {
				this.subState = 5;
				this.dirty = true;
				// The item is taken out of bags[4] before applyItemStat runs, so it is used up
				// whether or not the stat could rise.
				final int itemId = (int) GameState.bags[4].elementAt(this.rowIndex);
				GameState.bags[4].removeElementAt(this.rowIndex);
				UiUtil.textBuffer.delete(0, UiUtil.textBuffer.length());
				UiUtil.textBuffer.append("提升");
				if (GameState.applyItemStat(itemId)) {
					UiUtil.textBuffer.append(GameData.items[itemId].upgradeText);
					this.statusText = UiUtil.textBuffer.toString();
				} else {
					UiUtil.clearBuffer();
					this.statusText = "已到最大值！";
				}
				this.rowCount = (byte) GameState.bags[4].size();
				if (this.rowCount <= 0) {
					this.rowIndex = -1;
				}
				// Only an empty list is handled here. Going back to the list (subState 1 with
				// dirty) clamps any other out-of-range row.
				this.pageIndex = this.rowIndex / 7;
				break;
			}
			case 3: {
				this.setState((byte) 11);
				break;
			}
			}
			break;
		}
		case 2: {
			switch (this.subState) {
			case 0: {
				this.pageIndex = this.rowIndex / 7;
				if (this.dirty) {
					this.dirty = false;
					// GameState.refreshState runs before equippedCount is read, so the equipped
					// tab's length is current.
					GameState.refreshState();
					int foeId = 0;
					switch (this.tabIndex) {
					case 0: {
						this.rowCount = GameState.equippedCount;
						break;
					}
					case 1: {
						this.rowCount = (byte) GameState.bags[2].size();
						break;
					}
					}
					if (this.rowCount <= 0) {
						this.rowIndex = -1;
					} else if (this.rowIndex >= this.rowCount) {
						this.rowIndex = (byte) (this.rowCount - 1);
					}
					this.statusText = "";
					if (this.rowIndex > -1) {
						switch (this.tabIndex) {
						case 0: {
							// The equipped tab reaches the foe through equippedIndex and
							// equipSlots, and the bag tab takes the low byte of the packed bag
							// entry.
							foeId = GameState.equipSlots[GameState.equippedIndex[this.rowIndex]][0];
							break;
						}
						case 1: {
							foeId = (int) GameState.bags[2].elementAt(this.rowIndex) & 0xFF;
							break;
						}
						}
						// Shows the foe's base attack, defense and speed from GameData.
						UiUtil.clearBuffer();
						UiUtil.textBuffer.append("攻:");
						UiUtil.textBuffer.append(GameData.foes[foeId].attack);
						UiUtil.textBuffer.append(" 防:");
						UiUtil.textBuffer.append(GameData.foes[foeId].defense);
						UiUtil.textBuffer.append(" 速:");
						UiUtil.textBuffer.append(GameData.foes[foeId].speed);
						this.statusText = UiUtil.textBuffer.toString();
					}
					break;
				}
				break;
			}
			case 1: {
				// Runs the equip or remove chosen in onKey. The name is appended before the call,
				// because the call changes the lists the name comes from.
				this.subState = 2;
				UiUtil.clearBuffer();
				UiUtil.textBuffer.append(GameScreen.equipLabels[this.tabIndex]);
				switch (this.tabIndex) {
				case 0: {
					UiUtil.textBuffer.append(GameData.foes[GameState.equipSlots[GameState.equippedIndex[this.rowIndex]][0]].name);
					// On success the equipped count is refreshed. On failure the buffer is
					// rewritten to the action label plus the failure text.
					if (GameState.unequipItem(GameState.equippedIndex[this.rowIndex])) {
						GameState.refreshState();
						this.rowCount = GameState.equippedCount;
						break;
					}
					UiUtil.clearBuffer();
					UiUtil.textBuffer.append(GameScreen.equipLabels[this.tabIndex]);
					UiUtil.textBuffer.append("失败");
					break;
				}
				case 1: {
					UiUtil.textBuffer.append(GameData.foes[(int) GameState.bags[2].elementAt((int) this.rowIndex) & 0xFF].name);
					if (GameState.equipItem(this.rowIndex)) {
						GameState.refreshState();
						this.rowCount = (byte) GameState.bags[2].size();
						break;
					}
					UiUtil.clearBuffer();
					UiUtil.textBuffer.append(GameScreen.equipLabels[this.tabIndex]);
					UiUtil.textBuffer.append("失败");
					break;
				}
				}
				this.statusText = UiUtil.textBuffer.toString();
				// Equipping or removing shrinks the current tab, so rowIndex is clamped or set to
				// -1.
				if (this.rowCount <= 0) {
					this.rowIndex = -1;
					break;
				}
				if (this.rowIndex >= this.rowCount) {
					this.rowIndex = (byte) (this.rowCount - 1);
					break;
				}
				break;
			}
			}
			break;
		}
		case 3: {
			switch (this.subState) {
			case 1: {
				switch (this.itemSubState) {
				case 0: {
					this.pageIndex = this.rowIndex / 7;
					// The repair list is recounted every tick, not only on dirty.
					this.rowCount = GameState.usableCount;
					if (this.rowCount == 0) {
						this.rowIndex = -1;
					}
					if (this.rowIndex > -1 && this.dirty) {
						this.dirty = false;
						this.statusText = "";
						this.repairCost = 0;
						byte skill;
						if ((skill = GameData.foes[GameState.equipSlots[GameState.usableIndex[this.rowIndex]][0]].skill) > -1) {
							this.statusText = GameData.skillDefs[skill].descriptionText;
							// Cost is costPerLevel times the levels missing. For example, 20 per
							// level with skillUses 10 and current level 7 costs 60. A foe with no
							// skill (skill -1) costs 0, and the key handler then refuses to start
							// the repair.
							this.repairCost += GameData.skillDefs[skill].costPerLevel * (GameData.foes[GameState.equipSlots[GameState.usableIndex[this.rowIndex]][0]].skillUses -
									GameState.equipSlots[GameState.usableIndex[this.rowIndex]][1]);
						}
					}
					break;
				}
				case 1: {
					this.itemSubState = 2;
					this.repairSuccess = false;
					// The gold check is repeated here because the cost was set on an earlier tick.
					if (GameState.gold >= this.repairCost && this.rowIndex > -1) {
						GameState.gold -= this.repairCost;
						// A successful repair raises the slot's current level, equipSlots[..][1],
						// straight to the foe's skillUses.
						GameState.equipSlots[GameState.usableIndex[this.rowIndex]][1] = GameData.foes[GameState.equipSlots[GameState.usableIndex[this.rowIndex]][0]].skillUses;
						this.repairSuccess = true;
					}
					break;
				}
				}
				break;
			}
			case 2: {
				switch (this.itemSubState) {
				case 0: {
					this.pageIndex = this.rowIndex / 7;
					if (this.dirty) {
						this.dirty = false;
						switch (this.tabIndex) {
						case 0: {
							// Same counting and clamping as the sell list. The status line then
							// lists the chosen ingredients.
							this.rowCount = (byte) (GameState.bags[0].size() + GameState.bags[3].size() + GameState.bags[4].size());
							break;
						}
						case 1:
						case 2: {
							this.rowCount = (byte) GameState.bags[this.tabIndex].size();
							break;
						}
						}
						if (this.rowCount <= 0) {
							this.rowIndex = -1;
						} else if (this.rowIndex >= this.rowCount) {
							this.rowIndex = (byte) (this.rowCount - 1);
						}
						this.statusText = "";
						UiUtil.clearBuffer();
						// Builds "name1 name2 " from both slots. An empty slot adds only its
						// space.
						for (int k = 0; k < 2; ++k) {
							if (this.slots[k][0] > -1) {
								switch (this.slots[k][0]) {
								case 0: {
									int itemId;
									// The ingredient rows are resolved against the current bag
									// sizes, so this is the same mapping as the tab 0 list.
									if (this.slots[k][1] < GameState.bags[0].size()) {
										itemId = (int) GameState.bags[0].elementAt(this.slots[k][1]);
									} else if (this.slots[k][1] < GameState.bags[0].size() + GameState.bags[3].size()) {
										itemId = (int) GameState.bags[3].elementAt(this.slots[k][1] - GameState.bags[0].size());
									} else {
										itemId = (int) GameState.bags[4].elementAt(this.slots[k][1] - GameState.bags[0].size() - GameState.bags[3].size());
									}
									UiUtil.textBuffer.append(GameData.items[itemId].name);
									break;
								}
								case 1: {
									final int materialId = (int) GameState.bags[1].elementAt(this.slots[k][1]);
									UiUtil.textBuffer.append(GameData.materials[materialId].name);
									break;
								}
								case 2: {
									final int foeId = (int) GameState.bags[2].elementAt(this.slots[k][1]) & 0xFF;
									UiUtil.textBuffer.append(GameData.foes[foeId].name);
									break;
								}
								}
							}
							UiUtil.textBuffer.append(" ");
						}
						this.statusText = UiUtil.textBuffer.toString();
					}
					break;
				}
				case 1: {
					// itemSubState 2 is the result view. Any key there returns to choosing.
					this.itemSubState = 2;
					// map each slot from the combined item tab back to the bag it came from
					for (int l = 0; l < 2; ++l) {
						if (this.slots[l][0] == 0) {
							if (this.slots[l][1] < GameState.bags[0].size()) {
								this.slots[l][0] = 0;
							} else if (this.slots[l][1] < GameState.bags[0].size() + GameState.bags[3].size()) {
								this.slots[l][0] = 3;
								this.slots[l][1] -= GameState.bags[0].size();
							} else {
								this.slots[l][0] = 4;
								this.slots[l][1] -= GameState.bags[0].size() + GameState.bags[3].size();
							}
						}
					}
					// combineItems receives real bag numbers and indexes. It returns the product
					// id, or -1 when nothing is made, and GameState.craftedMonster says whether
					// the id is a foe or an item.
					final byte craftedId = GameState.combineItems(this.slots[0][0], this.slots[0][1], this.slots[1][0], this.slots[1][1]);
					// The slots are emptied whatever the result, since the ingredient rows may no
					// longer match the bags.
					this.slots[0][0] = -1;
					this.slots[0][1] = -1;
					this.slots[1][0] = -1;
					this.slots[1][1] = -1;
					UiUtil.clearBuffer();
					if (craftedId > -1) {
						UiUtil.textBuffer.append("合成:");
						if (GameState.craftedMonster) {
							UiUtil.textBuffer.append(GameData.foes[craftedId].name);
							// The foe bag has its own capacity, taken from
							// monsterBagUpgrades[monsterBagLevel].limit. A crafted foe that does not fit is
							// dropped, and the text says so.
							if (GameState.bags[2].size() < GameData.monsterBagUpgrades[GameState.monsterBagLevel].limit) {
								// Foe bag entries pack the foe id in the low 8 bits and a level
								// above it. For example, foe 12 with skillUses 3 is stored as 12 |
								// 3 << 8 = 780. Readers mask with 0xFF to get the id back.
								GameState.bags[2].addElement(new Integer(craftedId | GameData.foes[craftedId].skillUses << 8));
							} else {
								UiUtil.textBuffer.append(",丢弃!");
							}
						} else {
							UiUtil.textBuffer.append(GameData.items[craftedId].name);
							// Items count against the shared bag limit through
							// GameState.hasBagSpace. Without space the product is reported as
							// discarded.
							if (GameState.hasBagSpace()) {
								int bag = 0;
								// The item kind picks its bag: 0 to bags[0], 1 to 4 to bags[4], 5
								// and 6 to bags[3]. Any other kind falls back to bags[0].
								switch (GameData.items[craftedId].kind) {
								case 0: {
									bag = 0;
									break;
								}
								case 1:
								case 2:
								case 3:
								case 4: {
									bag = 4;
									break;
								}
								case 5:
								case 6: {
									bag = 3;
									break;
								}
								}
								GameState.bags[bag].addElement(new Integer(craftedId));
							} else {
								UiUtil.textBuffer.append(",丢弃!");
							}
						}
					} else {
						UiUtil.textBuffer.append("合成失败！");
					}
					// The bags have changed, so the open tab is recounted and the cursor clamped.
					switch (this.tabIndex) {
					case 0: {
						this.rowCount = (byte) (GameState.bags[0].size() + GameState.bags[3].size() + GameState.bags[4].size());
						break;
					}
					case 1:
					case 2: {
						this.rowCount = (byte) GameState.bags[this.tabIndex].size();
						break;
					}
					}
					if (this.rowCount <= 0) {
						this.rowIndex = -1;
					} else if (this.rowIndex >= this.rowCount) {
						this.rowIndex = (byte) (this.rowCount - 1);
					}
					this.statusText = UiUtil.textBuffer.toString();
					break;
				}
				}
				break;
			}
			case 3: {
				this.setState((byte) 11);
				break;
			}
			}
			break;
		}
		case 4: {
			switch (this.subState) {
			case 1: {
				switch (this.itemSubState) {
				case 0: {
					this.pageIndex = this.rowIndex / 7;
					if (this.dirty) {
						this.dirty = false;
						// Catalogue tabs list whole foe groups, so the length comes from
						// GameData.groupSizes rather than a bag.
						this.rowCount = GameData.groupSizes[this.tabIndex];
						if (this.rowCount <= 0) {
							this.rowIndex = -1;
						}
						if (this.rowIndex > -1) {
							// A locked entry (-1) shows the unlock price, which matches the 100
							// gold charged on confirm.
							if (GameState.collection[this.rowIndex + GameData.groupOffsets[this.tabIndex]][1] == -1) {
								UiUtil.clearBuffer();
								UiUtil.textBuffer.append("开密传需要");
								UiUtil.textBuffer.append(100);
								UiUtil.textBuffer.append("两");
								this.statusText = UiUtil.textBuffer.toString();
							} else {
								byte recipe;
								// GameData.fusionResult gives the recipe that makes this foe, or
								// -1 when none does. The two ingredient names are then joined with
								// " + ".
								if ((recipe = GameData.fusionResult[this.rowIndex + GameData.groupOffsets[this.tabIndex]]) > -1) {
									UiUtil.clearBuffer();
									for (int l = 1; l < 3; ++l) {
										// A recipe entry holds a type in the high byte (0 item, 1
										// material, 2 foe) and an index in the low byte. For
										// example, 0x203 is foe 3. Entries 1 and 2 are the two
										// ingredients.
										switch (GameData.recipes[recipe][l] >> 8) {
										case 0: {
											UiUtil.textBuffer.append(GameData.items[GameData.recipes[recipe][l] & 0xFF].name);
											break;
										}
										case 1: {
											UiUtil.textBuffer.append(GameData.materials[GameData.recipes[recipe][l] & 0xFF].name);
											break;
										}
										case 2: {
											UiUtil.textBuffer.append(GameData.foes[GameData.recipes[recipe][l] & 0xFF].name);
											break;
										}
										}
										if (l == 1) {
											UiUtil.textBuffer.append(" + ");
										}
									}
									this.statusText = UiUtil.textBuffer.toString();
								} else {
									this.statusText = "不能合成！";
								}
							}
						}
						break;
					}
					break;
				}
				case 1: {
					// Unlocking costs 100 gold once. After that, confirm just shows the foe
					// description.
					this.itemSubState = 2;
					if (GameState.collection[this.rowIndex + GameData.groupOffsets[this.tabIndex]][1] == -1) {
						if (GameState.gold >= 100) {
							GameState.gold -= 100;
							GameState.collection[this.rowIndex + GameData.groupOffsets[this.tabIndex]][1] = 1;
							this.statusText = GameData.foes[this.rowIndex + GameData.groupOffsets[this.tabIndex]].descriptionText;
						} else {
							this.statusText = "抱歉，无法打开";
						}
					} else {
						this.statusText = GameData.foes[this.rowIndex + GameData.groupOffsets[this.tabIndex]].descriptionText;
					}
					this.dirty = true;
					break;
				}
				}
				break;
			}
			case 2: {
				switch (this.itemSubState) {
				case 0: {
					this.pageIndex = this.rowIndex / 7;
					if (this.dirty) {
						this.dirty = false;
						// The record view lists the foe bag, bags[2], and shows the description of
						// the selected foe.
						this.rowCount = (byte) GameState.bags[2].size();
						this.statusText = "";
						if (this.rowCount <= 0) {
							this.rowIndex = -1;
						}
						if (this.rowIndex > -1) {
							this.statusText = GameData.foes[(int) GameState.bags[2].elementAt((int) this.rowIndex) & 0xFF].descriptionText;
						}
						break;
					}
					break;
				}
				case 1: {
					this.itemSubState = 2;
					this.dirty = true;
					// The record flag is looked up by foe id, the low byte of the bag entry.
					// GameState.recordCollection is given the bag row.
					if (GameState.collection[(int) GameState.bags[2].elementAt((int) this.rowIndex) & 0xFF][0] == -1) {
						GameState.recordCollection(this.rowIndex);
						this.statusText = "记录入册！";
						// level / 3 is the zone and level % 3 == 2 its last step. Recording the
						// zone's foe from encounterFoes advances the level. For example, level 8
						// becomes 9 and shows dialog 9 / 3 * 3 + 2 = 11. Zone 5 instead plays the
						// final dialog and queues message 93 for the ending scroll.
						if (GameState.level / 3 < 5 && GameState.level % 3 == 2 && GameState.collection[GameData.encounterFoes[GameState.level / 3]][0] == 1) {
							++GameState.level;
							UiUtil.startDialog(GameData.dialogs[GameState.level / 3 * 3 + 2], 7, 241, 226, 72, null, -1);
							this.setState((byte) 9);
							this.subState = 1;
						} else if (GameState.level / 3 == 5 && GameState.level % 3 == 2 && GameState.collection[GameData.encounterFoes[GameState.level / 3]][0] == 1) {
							UiUtil.startDialog(GameData.dialogs[GameData.dialogs.length - 1], 7, 241, 226, 72, null, -1);
							this.setState((byte) 9);
							this.setText(GameData.messages[93].text);
							this.subState = 2;
						}
					} else {
						this.statusText = "已记录！";
					}
					break;
				}
				}
				break;
			}
			case 3: {
				switch (this.itemSubState) {
				case 0: {
					this.pageIndex = this.rowIndex / 7;
					if (this.dirty) {
						this.dirty = false;
						// The view tab lists a whole group, and unrecorded entries only say so.
						this.rowCount = GameData.groupSizes[this.tabIndex];
						if (this.rowCount <= 0) {
							this.rowIndex = -1;
						}
						if (this.rowIndex > -1) {
							if (GameState.collection[this.rowIndex + GameData.groupOffsets[this.tabIndex]][0] == -1) {
								this.statusText = "尚未记录";
								break;
							}
							this.statusText = GameData.foes[this.rowIndex + GameData.groupOffsets[this.tabIndex]].descriptionText;
						}
						break;
					}
					break;
				}
				case 1: {
					// An unrecorded foe has no picture, so confirm falls back to browsing.
					if (GameState.collection[this.rowIndex + GameData.groupOffsets[this.tabIndex]][0] == -1) {
						this.itemSubState = 0;
						break;
					}
					UiUtil.clearBuffer();
					// The picture path is "/foe" + fileId + ".png". The previous picture is
					// dropped before loading the next.
					UiUtil.textBuffer.append("/foe");
					UiUtil.textBuffer.append(GameData.foes[this.rowIndex + GameData.groupOffsets[this.tabIndex]].fileId);
					UiUtil.textBuffer.append(".png");
					this.foeImage = null;
					this.foeImage = GameCanvas.loadImage(UiUtil.textBuffer.toString());
					this.itemSubState = 2;
					break;
				}
				}
				break;
			}
			case 4: {
				this.setState((byte) 11);
				break;
			}
			}
			break;
		}
		case 5: {
			// Help is opened once per dirty flag. The last option returns home, and any other
			// loads its page into the text panel.
			if (this.dirty && this.subState == 1) {
				this.dirty = false;
				if (this.cursorIndex == GameData.optionMenu.length - 1) {
					this.setState((byte) 11);
				} else {
					UiUtil.drawText(GameData.helpPages[this.cursorIndex], 7, 40, 226, 230);
				}
				break;
			}
			break;
		}
		case 6: {
			// GameState.refreshState runs once when the status page opens.
			if (this.dirty) {
				this.dirty = false;
				GameState.refreshState();
				break;
			}
			break;
		}
		case 7: {
			// The last home entry hands over to the map screen.
			super.game.setScreen(((GameApp) super.game).mapScreen);
			break;
		}
		case 8: {
			// Scroll one step. Once the text runs out, or -7 is pressed, messages[1] goes into the
			// panel, and after state 13 the battle screen follows.
			this.scrollOffset += this.scrollSpeed;
			if (GameScreen.exitRequested) {
				GameScreen.exitRequested = false;
				this.clearLines();
				UiUtil.drawText(GameData.messages[1].text, 7, 241, 226, 72);
				this.setState((byte) 13);
				break;
			}
			break;
		}
		case 9: {
			// subState 0 starts dialogs[2]. When it ends, state 16 shows the zone title.
			if (this.subState == 0) {
				UiUtil.startDialog(GameData.dialogs[2], 7, 241, 226, 72, null, -1);
				this.subState = 1;
				break;
			}
			break;
		}
		case 10: {
			// After this scroll ends, state 15 shows the end picture.
			this.scrollOffset += this.scrollSpeed;
			if (GameScreen.exitRequested) {
				GameScreen.exitRequested = false;
				this.clearLines();
				this.setState((byte) 15);
				break;
			}
			break;
		}
		case 12: {
			// The system menu choice runs once per dirty flag.
			if (this.dirty) {
				this.dirty = false;
				// subState is cursorIndex + 1. 1 resumes, 2 loads the record list, 4 shows
				// the help, and 5 returns to the title. 3 is handled by the key handler.
				switch (this.subState) {
				case 1: {
					this.setState((byte) 11);
					break;
				}
				case 5: {
					super.game.setScreen(((GameApp) super.game).titleScreen);
					break;
				}
				case 2: {
					UiUtil.loadRecords();
					this.saveSlot = 0;
					break;
				}
				case 4: {
					this.subState = 0;
					super.game.showHelp(true);
					break;
				}
				}
			}
			// Confirm in the save view raises exitRequested, and the record is written to the
			// chosen slot here.
			if (this.subState == 2 && GameScreen.exitRequested) {
				GameScreen.exitRequested = false;
				UiUtil.saveRecords(this.saveSlot);
				this.subState = 0;
				break;
			}
			break;
		}
		case 13: {
			// When the state 13 panel is finished, control passes to the battle screen prepared in
			// enter.
			if (GameScreen.exitRequested) {
				GameScreen.exitRequested = false;
				super.game.setScreen(((GameApp) super.game).battleScreen);
				break;
			}
			break;
		}
		case 14: {
			// When the state 14 panel is finished, state 9 with subState 0 starts dialogs[2] on
			// the next tick.
			if (GameScreen.exitRequested) {
				GameScreen.exitRequested = false;
				this.setState((byte) 9);
				break;
			}
			break;
		}
		case 15: {
			// Leaving the end picture sets MainMenuScreen.askSaveOnEnter before switching to the
			// map screen.
			if (GameScreen.exitRequested) {
				GameScreen.exitRequested = false;
				MainMenuScreen.askSaveOnEnter = true;
				super.game.setScreen(((GameApp) super.game).mapScreen);
				break;
			}
			break;
		}
		case 16: {
			// The title runs for 44 ticks (frameCounter 0 to 43) and then returns home.
			++this.frameCounter;
			if (this.frameCounter > 43) {
				this.setState((byte) 11);
				break;
			}
			break;
		}
		case 17: {
			// In the SMS views the work depends on cursorIndex, which set subState, and runs once
			// per dirty flag.
			this.pageIndex = this.rowIndex / 7;
			if (this.dirty) {
				this.dirty = false;
				switch (this.cursorIndex) {
				case 0: {
					this.setState((byte) 11);
					break;
				}
				case 1: {
					// The gold option is offered only if 3000 more stays within GameData.goldCap.
					// Otherwise a message panel opens in subState 5.
					if (GameState.gold + 3000 <= GameData.goldCap) {
						UiUtil.drawText(UiUtil.readAppProperty("SMS-Intro0", super.game), 7, 40, 226, 90);
						// screenState is changed directly rather than through setState, so
						// subState, cursorIndex and the list position stay set for the state 18
						// tick.
						this.screenState = 18;
						break;
					}
					UiUtil.clearBuffer();
					UiUtil.textBuffer.append("金不能超过");
					UiUtil.textBuffer.append(GameData.goldCap);
					UiUtil.textBuffer.append("！按确定返回");
					UiUtil.drawText(UiUtil.textBuffer.toString(), 7, 40, 226, 90);
					this.subState = 5;
					break;
				}
				case 2: {
					switch (this.tabIndex) {
					case 0: {
						// The item tab has the nine entries of itemIds, and the material tab
						// covers every material.
						this.rowCount = 9;
						this.statusText = GameData.items[this.itemIds[this.rowIndex]].description;
						break;
					}
					case 1: {
						this.rowCount = (byte) GameData.materials.length;
						this.statusText = GameData.materials[this.rowIndex].description;
						break;
					}
					}
					break;
				}
				case 3: {
					// Each foe tab offers the first five foes of its group.
					this.rowCount = 5;
					this.statusText = GameData.foes[this.rowIndex + GameData.groupOffsets[this.tabIndex]].descriptionText;
					break;
				}
				case 4: {
					// The pack adds 4 items, so 4 free places are needed under the bag limit. Bag
					// 2 (foes) is not counted.
					if (GameState.bags[0].size() + GameState.bags[1].size() + GameState.bags[3].size() + GameState.bags[4].size() + 4 <= GameData.bagUpgrades[(int) GameState.bagLevel].limit) {
						UiUtil.drawText(UiUtil.readAppProperty("SMS-Intro7", super.game), 7, 40, 226, 90);
						this.screenState = 18;
						break;
					}
					UiUtil.drawText("不能超过行囊上限，按确定返回", 7, 40, 226, 90);
					this.subState = 5;
					break;
				}
				}
			}
			break;
		}
		case 18: {
			// The request runs once, when state 18 raises exitRequested.
			if (GameScreen.exitRequested) {
				GameScreen.exitRequested = false;
				switch (this.subState) {
				// toggleSmsCode chooses the request by the given flag, and the property name read
				// next is whatever it leaves in UiUtil.textBuffer.
				case 3: {
					UiUtil.toggleSmsCode(false);
					break;
				}
				case 2: {
					switch (this.tabIndex) {
					case 0: {
						if (this.rowIndex % 2 == 0 && this.rowIndex != 0) {
							UiUtil.toggleSmsCode(true);
							break;
						}
						UiUtil.toggleSmsCode(false);
						break;
					}
					case 1: {
						UiUtil.toggleSmsCode(false);
						break;
					}
					}
					break;
				}
				case 1: {
					UiUtil.toggleSmsCode(false);
					break;
				}
				case 4: {
					UiUtil.toggleSmsCode(true);
					break;
				}
				}
				// The property value is split into UiUtil.decodedValue and UiUtil.decodedKey,
				// which UiUtil.runWithWait uses to send the request. Only true grants the reward.
				UiUtil.decodeBase64Pair(UiUtil.readAppProperty(UiUtil.textBuffer.toString(), super.game));
				// An unpaid purchase returns to the redemption menu and grants nothing. dirty is
				// cleared after setState so the menu does not re-run the cursor action on the next
				// tick.
				if (!UiUtil.runWithWait(UiUtil.decodedValue, UiUtil.decodedKey)) {
					this.setState((byte) 17);
					this.dirty = false;
					break;
				}
				switch (this.subState) {
				case 1: {
					// The gold cap is checked again, because gold may have changed since the
					// option was offered.
					if (GameState.gold + 3000 <= GameData.goldCap) {
						GameState.gold += 3000;
					}
					this.subState = 0;
					break;
				}
				case 2: {
					switch (this.tabIndex) {
					case 0: {
						if (this.rowIndex == 0) {
							// Row 0 of the item tab goes to bags[3], and the other rows to
							// bags[4].
							GameState.bags[3].addElement(new Integer(this.itemIds[this.rowIndex]));
							break;
						}
						GameState.bags[4].addElement(new Integer(this.itemIds[this.rowIndex]));
						break;
					}
					case 1: {
						GameState.bags[1].addElement(new Integer(this.rowIndex));
						break;
					}
					}
					break;
				}
				case 3: {
					// The foe is stored as its plain entry id, group offset plus row.
					GameState.bags[2].addElement(new Integer(this.rowIndex + GameData.groupOffsets[this.tabIndex]));
					break;
				}
				case 4: {
					// The four free places are checked again before the pack's items are added.
					if (GameState.bags[0].size() + GameState.bags[1].size() + GameState.bags[3].size() + GameState.bags[4].size() + 4 <= GameData.bagUpgrades[(int) GameState.bagLevel].limit) {
						GameState.bags[4].addElement(new Integer(9));
						GameState.bags[4].addElement(new Integer(13));
						GameState.bags[4].addElement(new Integer(17));
						GameState.bags[4].addElement(new Integer(21));
					}
					this.subState = 0;
					break;
				}
				}
				// Back to the SMS views. The list options keep their subState and reopen on their
				// list.
				this.screenState = 17;
				break;
			}
			break;
		}
		case 19: {
			switch (this.subState) {
			case 2: {
				// An item or material needs one free place under the bag limit. Otherwise the
				// message panel opens in subState 5.
				if (GameState.bags[0].size() + GameState.bags[1].size() + GameState.bags[3].size() + GameState.bags[4].size() < GameData.bagUpgrades[(int) GameState.bagLevel].limit) {
					switch (this.tabIndex) {
					case 0: {
						if (this.rowIndex % 2 == 0 && this.rowIndex != 0) {
							UiUtil.drawText(UiUtil.readAppProperty("SMS-Intro5", super.game), 7, 40, 226, 90);
							break;
						}
						UiUtil.drawText(UiUtil.readAppProperty("SMS-Intro4", super.game), 7, 40, 226, 90);
						break;
					}
					case 1: {
						UiUtil.drawText(UiUtil.readAppProperty("SMS-Intro3", super.game), 7, 40, 226, 90);
						break;
					}
					}
					// The intro text depends on the tab and, for items, on the same even-row rule
					// used to choose the request.
					this.screenState = 18;
					break;
				}
				UiUtil.drawText("不能超过行囊上限！按确定返回", 7, 40, 226, 90);
				this.subState = 5;
				this.screenState = 17;
				break;
			}
			case 3: {
				// A foe needs one free place under the foe bag limit for the current foe bag
				// level.
				if (GameState.bags[2].size() < GameData.monsterBagUpgrades[(int) GameState.monsterBagLevel].limit) {
					UiUtil.drawText(UiUtil.readAppProperty("SMS-Intro6", super.game), 7, 40, 226, 90);
					this.screenState = 18;
					break;
				}
				UiUtil.drawText("不能超过妖怪空间上限！按确定返回", 7, 40, 226, 90);
				this.subState = 5;
				this.screenState = 17;
				break;
			}
			}
			break;
		}
		case 20: {
			// When the state 20 dialog is finished, control passes to the battle screen prepared
			// in enter.
			if (GameScreen.exitRequested) {
				GameScreen.exitRequested = false;
				super.game.setScreen(((GameApp) super.game).battleScreen);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Switching state resets subState, cursorIndex and tabIndex and sets dirty, so the new state's
	 * first tick builds its view. rowIndex, itemSubState and menuIndex are kept.
	 */
	private void setState(final byte screenState) {
		this.screenState = screenState;
		this.subState = 0;
		this.cursorIndex = 0;
		this.tabIndex = 0;
		this.dirty = true;
	}

	/**
	 * The '*' key (42) and the '#' key (35) are the MIDP key codes and are passed through
	 * unchanged so handlers can test them. Every other code goes through the inherited getAction.
	 */
	private int translateKey(int action) {
		if (action != 42 && action != 35) {
			action = this.getAction(action);
		}
		return action;
	}

	/**
	 * Drops the scroll text and line tables after a scroll finishes.
	 */
	private void clearLines() {
		this.text = null;
		this.lineStarts = null;
		this.lineLengths = null;
	}

	/**
	 * Splits text into display lines and resets the scroll to start below the window. A line ends
	 * at a newline character, at the two characters backslash and 'n', or when the next character
	 * would reach 240 px. For example, "ab\ncd" with a real newline gives two lines: start 0
	 * length 2, and start 3 length 2.
	 */
	private void setText(final String text) {
		int index = 0;
		int skip = 0;
		int lineCount = 0;
		this.text = text;
		this.lineStarts = new int[200];
		this.lineLengths = new int[200];
		int lineWidth = 0;
		int lineStart = 0;
		while (index < this.text.length()) {
			boolean breakLine = false;
			if (text.charAt(index) == '\n') {
				breakLine = true;
				skip = 1;
			}
			// a literal backslash followed by 'n' also ends the line
			if (index < text.length() - 1 && text.charAt(index) == '\\' && text.charAt(index + 1) == 'n') {
				skip = 2;
				breakLine = true;
			}
			// Widths come from the shared GameCanvas font, the same one drawString uses.
			final int charWidth = GameCanvas.font.charWidth(text.charAt(index));
			// skip 0 leaves the overflowing character unconsumed, so it starts the next line.
			if (lineWidth + charWidth >= 240) {
				breakLine = true;
				skip = 0;
			}
			if (breakLine) {
				this.lineStarts[lineCount] = lineStart;
				this.lineLengths[lineCount] = index - lineStart;
				// A newline consumes one character and the two-character form two. These are not
				// part of either line.
				index += skip;
				lineStart = index;
				++lineCount;
				lineWidth = 0;
				continue;
			}
			lineWidth += charWidth;
			++index;
		}
		// Any text after the last break becomes the final line.
		if (lineStart < text.length()) {
			this.lineStarts[lineCount] = lineStart;
			this.lineLengths[lineCount] = text.length() - lineStart;
			++lineCount;
		}
		this.lineCount = lineCount;
		this.scrollOffset = -289;
	}

	/**
	 * Draws the lines visible at scrollOffset in a 290 px window from y 15, 20 px per line, and
	 * returns whether any line was still visible.
	 */
	private boolean drawText(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Lines are clipped to y 15 to 305. The black bars drawn at the end cover the edges.
		graphics.setClip(0, 15, 240, 290);
		int firstLine = 0;
		int lineY = 0;
		int shownLines;
		if (this.scrollOffset < 0) {
			lineY = -this.scrollOffset;
			// Before the first line reaches the top, lines start lower. For example, offset -100
			// gives lineY 100 and (190 + 19) / 20 = 10 lines.
			shownLines = (290 - lineY + 20 - 1) / 20;
		} else {
			// After that, whole lines scroll off the top. For example, offset 45 gives firstLine
			// 2, lineY -5 and (290 + 5 - 1 + 19) / 20 = 15 lines.
			firstLine = this.scrollOffset / 20;
			lineY = -(this.scrollOffset % 20);
			shownLines = (290 + this.scrollOffset % 20 - 1 + 20 - 1) / 20;
		}
		// The count is limited to the lines left. It drops to 0 or below once firstLine reaches
		// lineCount.
		if (shownLines + firstLine > this.lineCount) {
			shownLines = this.lineCount - firstLine;
		}
		graphics.setColor(16777215);
		for (int i = 0; i < shownLines; ++i) {
			graphics.drawString(this.text.substring(this.lineStarts[i + firstLine], this.lineStarts[i + firstLine] + this.lineLengths[i + firstLine]), 2, lineY + 15, 20);
			lineY += 20;
		}
		// Black bars at the top and bottom 15 px hide partly drawn lines.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 15);
		graphics.fillRect(0, 305, 240, 15);
		// Returns false only once every line has scrolled past the top, because firstLine reached
		// this.lineCount. render turns that into exitRequested, which onTick consumes in states 8
		// and 10.
		return shownLines > 0;
	}

	/**
	 * Draws the shared loading overlay over this screen and always reports it as drawn.
	 */
	public final boolean drawOverlay(final Graphics graphics) {
		UiUtil.drawLoading(graphics);
		return true;
	}

	/**
	 * level is the current level, so the next costs upgrades[level + 1].cost. For example, with 4
	 * entries, level 2 can rise to 3, and level 3 always fails. The caller bumps the GameState
	 * field on true.
	 */
	private boolean tryUpgrade(final Upgrade[] upgrades, final byte level) {
		if (level < upgrades.length - 1 && GameState.gold >= upgrades[level + 1].cost) {
			final byte next = (byte) (level + 1);
			GameState.gold -= upgrades[next].cost;
			// On success statusText holds the new level's label. The caller keeps its failure text
			// otherwise.
			this.statusText = upgrades[next].label;
			return true;
		}
		return false;
	}

	/**
	 * Writes into UiUtil.textBuffer only, and the caller copies it into statusText. Below the top
	 * level it shows the next level's name and cost. At the top it shows the current name with a
	 * top-level note, for example when level is 3 in a table of 4.
	 */
	private static void describeUpgrade(final Upgrade[] upgrades, final byte level) {
		UiUtil.clearBuffer();
		if (level < upgrades.length - 1) {
			UiUtil.textBuffer.append("升至");
			UiUtil.textBuffer.append(upgrades[level + 1].name);
			UiUtil.textBuffer.append("需");
			UiUtil.textBuffer.append(upgrades[level + 1].cost);
			UiUtil.textBuffer.append("两");
		} else {
			UiUtil.textBuffer.append(upgrades[level].name);
			UiUtil.textBuffer.append("(最高级!)");
		}
	}

}
