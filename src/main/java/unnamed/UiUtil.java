/*
 * Static helpers for a 240x320 MIDP game screen: framed boxes tiled from a border image, menus,
 * status and save/load screens, a dialog sequence shown through one shared TextPanel, save slots
 * and message flags kept in record stores, and decoding of a packed key/value string. The draw
 * methods share textBuffer, clearing it before each use, so its contents do not survive from one
 * call to the next. startDialog sets dialog and dialogLine, and continueDialog advances them.
 * loadRecords fills savedSlots and savedGold for drawSaveLoadScreen. base64Decode fills
 * decodeBuffer, which unscramble and then decodeBase64Pair consume in that order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class UiUtil {
	/**
	 * Shared scratch text. toggleSmsCode leaves its result here for the caller to read.
	 */
	public static StringBuffer textBuffer = new StringBuffer();
	public static byte soundDelay = 0x01;
	/**
	 * One entry per save slot, with -1 meaning empty. drawSaveLoadScreen shows a stored value v as
	 * chapter v / 3 + 1.
	 */
	public static byte[] savedSlots = { -1, -1, -1 };
	public static int[] savedGold = {
		-1, -1, -1
	};
	public static final Random random = new Random();
	/**
	 * Layout read by drawFrame: eight groups of six bytes (source x, source y, clip width, clip
	 * height, x anchor, y anchor) for the corners 0-3, then top, bottom, left and right. Indices
	 * 26 and 27, the top group's clip size, also serve as the tile step. borderOffsetsB has the
	 * same layout, with each step of 10 scaled to 11.
	 */
	public static final byte[] borderOffsetsA = {
		0x00, 0x00, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x00, 0x0a, 0x0a, 0x00, 0x0a,
		0x0a, 0x0a, 0x0a, 0x0a, 0x00, 0x00, 0x00, 0x0a, 0x0a, 0x0a, 0x0a, 0x00,
		0x00, 0x14, 0x14, 0x0a, 0x00, 0x0a, 0x00, 0x1e, 0x14, 0x0a, 0x00, 0x00,
		0x14, 0x00, 0x0a, 0x14, 0x0a, 0x00, 0x1e, 0x00, 0x0a, 0x14, 0x00, 0x00
	};
	public static final byte[] borderOffsetsB = {
		0x00, 0x00, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x00, 0x0b, 0x0b, 0x00, 0x0b,
		0x0b, 0x0b, 0x0b, 0x0b, 0x00, 0x00, 0x00, 0x0b, 0x0b, 0x0b, 0x0b, 0x00,
		0x00, 0x16, 0x16, 0x0b, 0x00, 0x0b, 0x00, 0x21, 0x16, 0x0b, 0x00, 0x00,
		0x16, 0x00, 0x0b, 0x16, 0x0b, 0x00, 0x21, 0x00, 0x0b, 0x16, 0x00, 0x00
	};
	/**
	 * Used by both the dialog and drawTextBox, and both call setBounds, so a text box replaces the
	 * dialog's layout.
	 */
	public static TextPanel panel = new TextPanel();
	/**
	 * Indices into GameData.dialogLines. null means no dialog is running.
	 */
	private static short[] dialog = null;
	public static int dialogLine;
	/**
	 * Index 0 fills A-style frames and dialogs, index 1 fills B-style frames, and index 3 colours
	 * the save-screen separators.
	 */
	public static final int[] palette = {
		0x000e13, 0x0a1519, 0x0a161a, 0x9daaaa
	};
	public static byte spinFrame = 0x00;
	public static Image loadingImage = GameCanvas.loadImage("/loading.png");
	/**
	 * Each of these is 0 or 1, flipped by toggleSmsCode so that successive codes alternate.
	 */
	public static byte smsSlotA = (byte) randomBelow(2);
	public static byte smsSlotB = (byte) randomBelow(2);
	/**
	 * runWithWait sets loading and polls until it becomes false elsewhere, then returns
	 * loadResult.
	 */
	public static boolean loading = false;
	public static boolean loadResult = false;
	/**
	 * Outputs of decodeBase64Pair, reset to empty strings at the start of each call.
	 */
	public static String decodedKey;
	public static String decodedValue;
	private static byte[] decodeBuffer = null;
	private static int decodeLength = 0x00;
	/**
	 * Six flags mirroring record 1 of the "message" store. A nonzero byte means the flag is set.
	 */
	private static byte[] messageFlags = new byte[6];

	/**
	 * Returns a value in [min, max) when max > min, and min when they are equal. Example:
	 * randomRange(3, 7) calls randomBelow(4), which gives 0..3, so the result is 3..6.
	 */
	public static int randomRange(int min, int max) {
		return randomBelow(max - min) + min;
	}

	/**
	 * Java's % keeps the dividend's sign, so a negative remainder is shifted up by bound. Example:
	 * -7 % 5 = -2, which becomes 3. A zero bound returns 0 instead of dividing by zero.
	 */
	public static int randomBelow(int bound) {
		if (bound == 0x00) {
			return 0x00;
		}
		int result;
		if ((result = random.nextInt() % bound) < 0x00) {
			result += bound;
		}

		return result;
	}

	/**
	 * Negative remainders are not shifted here, so for a positive bound the result lies in
	 * -(bound-1)..bound-1.
	 */
	public static int randomBelowShort(short bound) {
		if (bound == 0x00) {
			return 0x00;
		}
		return random.nextInt() % bound;
	}

	/**
	 * Edges are tiled first (top and bottom, then left and right), and the corners are drawn last
	 * over the tile ends. Each piece clips to one cell and draws the whole source image offset so
	 * that the wanted region lands in the clip. Anchor 0x14 is TOP|LEFT.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, Image src, byte[] o, int color) {
		int dstX = 0x00;
		int dstY = 0x00;
		int totalW = 0x00;
		int totalH = 0x00;
		int totalW2 = 0x00;
		int totalH2 = 0x00;

		// Only fill the background when the colour has no alpha bits set
		if ((color & 0xff000000) == 0x00) {
			g.setClip(x, y, w, h);
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}

		int tileW = o[0x1a];

		for (int side = 0x04; side <= 0x05; side++) {
			switch (side) {
				case 0x04: // 上
					dstY = y;
					// The edge starts past the left corner (its clip width minus its x anchor) and
					// stops before the right corner's x anchor. Example with borderOffsetsA and w
					// = 110: the start is 10 - 10 = 0 and the length is 110, so tiles of 20 give
					// five full tiles and a last one clipped to 10.
					totalW2 = o[0x02] - o[0x04];
					totalW = (w - totalW2) - o[0x0a];
					break;
				case 0x05: // 下
					dstY = y + (h - 0x01);
					totalW2 = o[0x14] - o[0x16];
					totalW = (w - totalW2) - o[0x10];
					break;
			}

			// Moves the row up by the edge group's y anchor (entry 5 of the group).
			dstY -= o[side * 0x06 + 0x05];

			for (int i = 0x00; i < totalW; i += tileW) {
				g.setClip(
					(x + i) + totalW2, dstY,
					((i + tileW) >= totalW) ? (totalW - i) : tileW, o[side * 0x06 + 0x03]
				);
				g.drawImage(
					src,
					((x + i) + totalW2) - o[side * 0x06 + 0x00],
					dstY - o[side * 0x06 + 0x01],
					0x14
				);
			}
		}

		int tileH = o[0x1b];

		for (int side = 0x06; side <= 0x07; side++) {
			switch (side) {
				case 0x06: // 左
					dstX = x;
					// Same scheme vertically: it starts below the top corner (clip height minus y
					// anchor) and stops before the bottom corner's y anchor.
					totalH2 = o[0x03] - o[0x05];
					totalH = (h - totalH2) - o[0x17];
					break;
				case 0x07: // 右
					dstX = x + (w - 0x01);
					totalH2 = o[0x09] - o[0x0b];
					totalH = (h - totalH2) - o[0x11];
					break;
			}

			dstX -= o[side * 0x06 + 0x04];

			for (int i = 0x00; i < totalH; i += tileH) {
				// The last tile is clipped to whatever length remains.
				int clipH = ((i + tileH) >= totalH) ? (totalH - i) : tileH;

				g.setClip(dstX, (y + i) + totalH2, o[side * 0x06 + 0x02], clipH);
				g.drawImage(
					src,
					dstX - o[side * 0x06 + 0x00],
					((y + i) + totalH2) - o[side * 0x06 + 0x01],
					0x14
				);
			}
		}

		for (int corner = 0x00; corner <= 0x03; corner++) {
			switch (corner) {
				case 0x00: // 左上
					dstX = x;
					dstY = y;
					break;
				case 0x01: // 右上
					dstX = x + (w - 0x01);
					dstY = y;
					break;
				case 0x02: // 右下
					dstX = x + (w - 0x01);
					dstY = y + (h - 0x01);
					break;
				case 0x03: // 左下
					dstX = x;
					dstY = y + (h - 0x01);
					break;
			}

			dstX -= o[corner * 0x06 + 0x04];
			dstY -= o[corner * 0x06 + 0x05];

			g.setClip(dstX, dstY, o[corner * 0x06 + 0x02], o[corner * 0x06 + 0x03]);
			g.drawImage(
				src,
				dstX - o[corner * 0x06 + 0x00],
				dstY - o[corner * 0x06 + 0x01],
				0x14
			);
		}

		// Restores the full-screen clip so that later drawing is not confined to the last cell.
		g.setClip(0x00, 0x00, 240, 320);
	}

	/**
	 * Treats src as a single column of `rows` equal cells and draws cell `frame`.
	 */
	public static void drawSpriteFrame(Graphics g, int x, int y, Image src, int rows, int frame, int anchor) {
		drawSpriteCell(g, x, y, src, 0x01, rows, 0x00, frame, anchor);
	}

	/**
	 * Cell size comes from integer division. The anchor flags move the cell's top-left corner the
	 * way Graphics anchors would. Example: a 32x96 image with 3 rows, row 2, anchor HCENTER|BOTTOM
	 * at (100,200) gives a 32x32 cell at (84,168), with the image drawn at (84,104).
	 */
	private static void drawSpriteCell(Graphics g, int x, int y, Image src, int cols, int rows, int col, int row, int anchor) {
		int cellW = src.getWidth() / cols;
		int cellH = src.getHeight() / rows;

		int cx = x;
		int cy = y;

		if ((anchor & Graphics.RIGHT) != 0x00) {
			cx = x - cellW;
		} else if ((anchor & Graphics.HCENTER) != 0x00) {
			cx = x - (cellW / 0x02);
		}

		if ((anchor & Graphics.BOTTOM) != 0x00) {
			cy = y - cellH;
		} else if ((anchor & Graphics.VCENTER) != 0x00) {
			cy = y - (cellH / 0x02);
		}

		g.setClip(cx, cy, cellW, cellH);
		g.drawImage(src, cx - (cellW * col), cy - (cellH * row), 0x14);
	}

	/**
	 * Keys 1, 6 and 8 advance to the next line unless the panel reports itself active for that
	 * key. The result is false only when no line is left or no dialog is set.
	 */
	public static boolean continueDialog(int key) {
		switch (key) {
			case 0x01:
			case 0x06:
			case 0x08:
				if (!panel.isActive(key)) {
					return nextDialogLine();
				}
				break;
		}
		return true;
	}

	/**
	 * dialogLine starts at -1 so the first advance lands on entry 0. A null dialog clears the
	 * sequence, and later advances return false.
	 */
	public static void startDialog(short[] dialog, int x, int y, int w, int h, Image src, int rows) {
		// Cleared first so that a null argument leaves no stale sequence behind.
		UiUtil.dialog = null;

		if (dialog == null) {
			return;
		}

		UiUtil.dialog = dialog;
		dialogLine = -0x01;

		if (src == null) {
			panel.setBounds(0x00, x, y, w, h, 0x00, 0x00, 0x00);
		} else {
			// The icon area is one cell of an image holding `rows` stacked cells.
			panel.setBounds(0x00, x, y, w, h, src.getWidth(), src.getHeight() / rows, 0x00);
		}

		// Moves from -1 to entry 0 and loads that entry's itemIds into the panel.
		nextDialogLine();
	}

	/**
	 * Needs a running dialog with dialogLine >= 0. flipX takes effect only when the current
	 * entry's kind is nonzero.
	 */
	public static void drawDialog(Graphics g, Image frameImage, byte[] o, Image iconImage, int mode, int progress, boolean flipX) {
		if (flipX && GameData.dialogLines[dialog[dialogLine]].kind != 0x00) {
			panel.drawAnimation(g, 0xffffff, palette[0x00], frameImage, o, iconImage, mode, GameData.dialogLines[dialog[dialogLine]].kind, progress, true);
		} else {
			panel.drawAnimation(g, 0xffffff, palette[0x00], frameImage, o, iconImage, mode, GameData.dialogLines[dialog[dialogLine]].kind, progress, false);
		}
	}

	/**
	 * When the sequence is exhausted, the panel is still cleared and dialogLine stays on the last
	 * entry.
	 */
	private static boolean nextDialogLine() {
		if (dialog != null) {
			panel.clear();

			if (dialogLine < dialog.length - 0x01) {
				dialogLine++;
				panel.setData(GameData.dialogLines[dialog[dialogLine]].itemIds);
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws nothing itself. It only configures the shared panel, centred on the box. Example: x =
	 * 10 and w = 100 put the centre at x 60.
	 */
	private static void drawTextBox(String text, int x, int y, int w, int h, int align, int paddingH, int paddingV) {
		panel.setBounds(0x00, x, y, w, h, 0x00, 0x00, 0x00);

		panel.setText(text);
		panel.setMargins(paddingH, paddingV);
		panel.setAlign(align, 0x00);

		panel.setCenter(x + (w / 0x02), y + (h / 0x02));
	}

	public static void drawText(String text, int x, int y, int w, int h) {
		drawTextBox(text, x, y, w, h, 0x00, 0x03, 0x03);
	}

	/**
	 * The box is 126 plus the cursor width wide and 22 per item minus 11 tall, centred on the
	 * screen. Example: 3 items with a 16-pixel cursor give a 142x55 box at (49,132). Item text is
	 * anchored TOP|HCENTER at x 120. selected must be a valid index.
	 */
	public static void drawMenu(Graphics g, Image cursor, Image bg, String[] items, byte selected) {
		int totalW = 126 + cursor.getWidth();
		int totalH = 22 * items.length - 0x0b;

		int x = (240 - totalW) >> 0x01;
		int y = (0x0140 - totalH) >> 0x01;

		drawFrame(g, x, y, totalW, totalH, bg, borderOffsetsB, palette[0x01]);

		g.setColor(0xffffff);

		int itemY = y;

		for (int i = 0x00; i < items.length; i++) {
			g.drawString(items[i], 0x78, itemY - 0x06, 0x11);
			itemY += 0x16;
		}

		g.drawImage(cursor, x, (y + 22 * selected) - 6, 20);

		// Highlight the selected entry
		g.setColor(0xf7e7d6);
		// Drawn over the white copy of the same entry.
		g.drawString(items[selected], 0x78, (y + 22 * selected) - 6, 0x11);
	}

	public static void drawLabel(Graphics g, Image bg, String text) {
		// The width grows by 18 per character (plus one).
		drawFrame(g, 0x0b, 0x0b, 0x12 * (text.length() + 0x01), 0x07, bg, borderOffsetsB, palette[0x01]);

		g.setColor(0xffffff);
		g.drawString(text, 0x14, 0x05, 0x14);
	}

	public static void drawTitledFrame(Graphics g, int x, int y, int w, int h, Image bg, byte[] o, int color, String title) {
		drawFrame(g, x, y, w, h, bg, o, color);

		g.setColor(0xffffff);
		// The title is centred 5 pixels above the frame's top edge.
		g.drawString(title, x + (w >> 0x01), y - 0x05, 0x11);
	}

	/**
	 * Slot i lives in record i+1 and the store is created if missing. An unreadable slot is marked
	 * -1 and makes the result false while the other slots are still read, so a fresh store returns
	 * false.
	 */
	public static boolean loadRecords() {
		boolean status = true;
		int i;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("FixSword3", true);

			// Each of the three slots stores its chapter byte followed by the gold amount
			for (i = 0x00; i < 0x03; i++) {
				try {
					byte[] raw = store.getRecord(i + 0x01);

					DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));

					savedSlots[i] = in.readByte();
					savedGold[i] = in.readInt();

					in.close();
				} catch (Exception e1) {
					status = false;

					savedSlots[i] = -0x01;
					savedGold[i] = -0x01;
				}
			}

			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e2) {
			status = false;
		}

		return status;
	}

	/**
	 * Hands the raw record to GameState.loadState. Any exception returns false and triggers a
	 * close attempt, whose own failure is ignored.
	 */
	public static boolean loadRecord(byte slot) {
		boolean status = true;
		byte[] buf = null;
		DataInputStream in = null;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("FixSword3", true);

			buf = store.getRecord(slot + 0x01);

			in = new DataInputStream(new ByteArrayInputStream(buf));
			GameState.loadState(in);

			in.close();

			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e1) {
			status = false;
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}

		return status;
	}

	/**
	 * Serialises GameState before opening the store, then writes it into record progress+1, where
	 * progress is the slot index.
	 */
	public static boolean saveRecords(byte progress) {
		boolean status = true;
		byte[] buf = null;
		RecordStore store = null;

		ByteArrayOutputStream baos = null;
		DataOutputStream out = null;

		try {
			baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);
			GameState.saveState(out);

			out.close();
			buf = baos.toByteArray();

			store = RecordStore.openRecordStore("FixSword3", true);
		} catch (Exception eA) {
			status = false;
		}

		// Make sure every record up to the target slot exists
		for (int i = 0x01; i <= progress + 0x01; i++) {
			try {
				store.getRecordSize(i);
			} catch (Exception e1) {
				try {
					store.addRecord(null, 0x00, 0x00);
				} catch (Exception e2) {
					status = false;
				}
			}
		}

		// Writes only if serialising, opening and padding all succeeded.
		if (status) {
			try {
				store.setRecord(progress + 0x01, buf, 0x00, buf.length);
			} catch (Exception e) {
				e.printStackTrace();
				status = false;
			}
		}

		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}

		return status;
	}

	/**
	 * Draws an outer box at y 70 and an inner list at y 100. Each slot takes two 22-pixel rows
	 * (chapter, then gold), and the cursor sits on row 2 * saveProgress.
	 */
	public static void drawSaveLoadScreen(Graphics g, Image panelImage, Image boxImage, Image cursor, byte saveProgress, boolean saveMode) {
		int totalW = 0x00 + 0xa2 + cursor.getWidth();
		int totalH = 0x000b4;

		int x = (240 - totalW) >> 0x01;

		drawFrame(
			g,
			x,
			0x46,
			totalW,
			totalH,
			boxImage,
			borderOffsetsB,
			palette[0x01]
		);

		totalW = 0x90 + cursor.getWidth();
		totalH = 0x78;

		x = (240 - totalW) >> 0x01;

		drawFrame(
			g,
			x,
			0x64,
			totalW,
			totalH,
			panelImage,
			borderOffsetsA,
			palette[0x00]
		);

		// Separator lines between the three slots
		g.setColor(palette[0x03]);

		g.drawLine(
			x - 0x09,
			0x89,
			(x - 0x09) + totalW + 0x10,
			0x89
		);

		g.drawLine(
			x - 0x09,
			0xb5,
			(x - 0x09) + totalW + 0x10,
			0xb5
		);

		g.setColor(0xffffff);

		for (int i = 0x00; i < 0x03; i++) {
			if (savedSlots[i] > -0x01) {
				clearBuffer();
				textBuffer.append("第");
				// Example: a stored 7 shows chapter 7 / 3 + 1 = 3.
				textBuffer.append((savedSlots[i] / 0x03) + 0x01);
				textBuffer.append("章");

				g.drawString(
					textBuffer.toString(),
					x + cursor.getWidth(),
					(0x64 + 22 * (2 * i)) - 0x06,
					0x14
				);

				clearBuffer();
				textBuffer.append("金钱:");
				textBuffer.append(savedGold[i]);

				g.drawString(
					textBuffer.toString(),
					x + cursor.getWidth(),
					(0x64 + 22 * ((2 * i) + 1)) - 0x06,
					0x14
				);
			}
		}

		if (saveMode) {
			g.drawString("保存记录", 0x78, 0x43, 0x11);
		} else {
			g.drawString("读取进度", 0x78, 0x43, 0x11);
		}

		// Anchor 0x18 is TOP|RIGHT, so the text ends 72 pixels right of (240 + cursor width) / 2.
		g.drawString("返回", (240 + cursor.getWidth() >> 0x01) + 0x48, 0xed, 0x18);

		g.drawImage(
			cursor,
			x - 0x05,
			(0x64 + 22 * (2 * saveProgress)),
			0x14
		);
	}

	/**
	 * Items come in pages of seven on 18-pixel rows from y 27. The top half of the arrows image is
	 * the up arrow and the bottom half the down arrow, so the down arrow is drawn shifted up by
	 * half the image height to show only that half.
	 */
	public static void drawScrollArrows(Graphics g, Image arrows, int itemCount, int page, int startY) {
		// Upper arrow when earlier pages exist
		if (page > 0x00) {
			g.setClip(
				0x00da,
				(0x1b + 18 * startY) - 0x05,
				arrows.getWidth(),
				arrows.getHeight() >> 0x01
			);

			g.drawImage(
				arrows,
				0x00da,
				(0x1b + 18 * startY) - 0x05,
				0x14
			);
		}

		// Lower arrow when later pages of seven items exist
		if (page < (itemCount - 0x01) / 0x07) {
			g.setClip(
				0x00da,
				(0x1b + 18 * (startY + 0x07)) + 0x05,
				arrows.getWidth(),
				arrows.getHeight() >> 0x01
			);

			g.drawImage(
				arrows,
				0x00da,
				((0x1b + 18 * (startY + 0x07)) + 0x05) - (arrows.getHeight() >> 0x01),
				0x14
			);
		}

		g.setClip(0x00, 0x00, 240, 320);
	}

	/**
	 * Each step moves the start one pixel left and one row down (up when direction is 2) and
	 * lengthens the line by 2, so the right end moves one pixel right. Example: length 4 draws
	 * lines of 0, 2 and 4.
	 */
	public static void drawLineFan(Graphics g, int x, int y, int length, int count, int direction) {
		int dir = 0x01;
		int i = 0x00;
		int j = 0x00;

		if (direction == 0x02) {
			dir = -0x01;
		}

		while (j <= length && i <= count) {
			g.drawLine(x, y, x + j, y);

			x--;
			j += 0x02;
			y += dir;
			i++;
		}
	}

	/**
	 * Shows GameState values, with the title indexed by GameState.progress. Equipment appears in
	 * two columns, even slots at x 14 and odd slots at x 120, on row 7 + i/2. A first element of
	 * -1 leaves the slot blank, and any other value indexes GameData.foes for the name.
	 */
	public static void drawStatusScreen(Graphics g, Image panelImage, Image boxImage) {
		drawFrame(g, 0x0b, 0x28, 0x00da, 0x006c, boxImage, borderOffsetsB, palette[0x01]);

		drawFrame(
			g,
			0x000a,
			0x00a8,
			0x00dc,
			0x008f,
			panelImage,
			borderOffsetsA,
			palette[0x00]
		);

		g.setColor(0xffffff);

		g.drawString("姓名:廖不凡", 0x06, 0x28, 0x14);

		clearBuffer();
		textBuffer.append("称号:");
		textBuffer.append(GameData.titles[GameState.progress]);

		g.drawString(textBuffer.toString(), 0x78, 0x28, 0x14);

		clearBuffer();
		textBuffer.append("体力:");
		textBuffer.append(GameState.life);
		textBuffer.append(" / ");
		textBuffer.append(GameState.maxLife);

		g.drawString(textBuffer.toString(), 0x06, 0x3c, 0x14);

		clearBuffer();
		textBuffer.append("攻击:");
		textBuffer.append(GameState.attack);

		g.drawString(textBuffer.toString(), 0x06, 0x50, 0x14);

		clearBuffer();
		textBuffer.append("防御:");
		textBuffer.append(GameState.defense);

		g.drawString(textBuffer.toString(), 0x06, 0x64, 0x14);

		clearBuffer();
		textBuffer.append("速度:");
		textBuffer.append(GameState.speed);

		g.drawString(textBuffer.toString(), 0x06, 0x78, 0x14);

		g.drawString("返回", 0x00e6, 0x012a, 0x0018);

		drawFrame(g, 0x0084, 0x0b, 0x0061, 0x07, boxImage, borderOffsetsB, palette[0x01]);

		g.setColor(0xffffff);

		clearBuffer();
		textBuffer.append("金: ");
		textBuffer.append(GameState.gold);

		g.drawString(textBuffer.toString(), 0x00b5, 0x05, 0x0011);

		// Equipment names in two columns
		for (int i = 0x00; i < GameState.equipSlots.length; i++) {
			int x;

			if (i % 0x02 == 0x01) {
				x = 0x78;
			} else {
				x = 0x0e;
			}

			if (GameState.equipSlots[i][0x00] > -0x01) {
				g.drawString(
					GameData.foes[GameState.equipSlots[i][0x00]].name,
					x,
					0x21 + 18 * (0x07 + i / 0x02) + 0x09,
					0x14
				);
			}
		}
	}

	/**
	 * Wraps within 0..max, and a negative max is treated as 0. Example: forward from 3 with max 3
	 * gives 0, and backward from 0 gives max.
	 */
	public static byte cycleIndex(boolean forward, byte index, int max) {
		if (max < 0x00) {
			max = 0x00;
		}

		// Negative indices mean "no selection" and are left alone
		if (index > -0x01) {
			if (forward) {
				if (index < max) {
					index++;
				} else {
					index = 0x00;
				}
			} else {
				if (index > 0x00) {
					index--;
				} else {
					index = (byte) max;
				}
			}
		}

		return index;
	}

	public static void drawLoading(Graphics g) {
		g.setClip(0, 0, 240, 320);

		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);

		// The loading image holds three animation frames side by side
		g.setClip(48, 0x97, loadingImage.getWidth() / 3, loadingImage.getHeight());
		// The source is shifted left by frame * width / 3. Example: a width of 90 on frame 2 draws
		// at x 48 - 60 = -12.
		g.drawImage(loadingImage, 48 - (spinFrame * loadingImage.getWidth()) / 3, 0x97, 20);
		g.setClip(0, 0, 240, 320);

		g.setColor(0xff, 0xff, 0xff);
		g.drawString("读取中...", 0x78, 0x97, 0x11);

		// Advances once per call and cycles 0, 1, 2.
		spinFrame++;
		if (spinFrame == 3) {
			spinFrame = 0;
		}
	}

	public static void clearBuffer() {
		textBuffer.delete(0x00, textBuffer.length());
	}

	/**
	 * Any nonzero input also maps to 0.
	 */
	private static byte invertBit(byte bit) {
		if (bit == 0x00) {
			return 0x01;
		}
		return 0x00;
	}

	/**
	 * Appends 0 or 1 for slot A, or 2 or 3 for slot B, then flips that slot's bit so the next call
	 * appends the other digit.
	 */
	public static void toggleSmsCode(boolean slotA) {
		textBuffer.delete(0x00, textBuffer.length());
		textBuffer.append("SMS-Billing-Code");

		if (slotA) {
			textBuffer.append(smsSlotA);
			smsSlotA = invertBit(smsSlotA);
		} else {
			textBuffer.append(0x02 + smsSlotB);
			smsSlotB = invertBit(smsSlotB);
		}
	}

	/**
	 * The arguments reach DecodeThread in reverse order. The calling thread blocks, polling every
	 * 200 ms.
	 */
	public static boolean runWithWait(String a, String b) {
		loading = true;

		DecodeThread thread = new DecodeThread(b, a);
		thread.start();

		// Block until the worker clears the flag
		while (loading) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}

		return loadResult;
	}

	/**
	 * Counts trailing '=' from the end without examining index 0. More than two is rejected. The
	 * rest is decoded, unscrambled and split into key and value.
	 */
	public static boolean decodeBase64Pair(String src) {
		int range = 0x00;
		int i = 0x00;

		decodedKey = "";
		decodedValue = "";

		char[] chars = src.toCharArray();

		i = chars.length - 0x01;

		while (i > 0x00) {
			if (chars[i] == '=') {
				range++;
				i--;
			} else {
				break;
			}
		}

		if (range > 0x02) {
			return false;
		}

		int scanned;

		for (scanned = 0x00; scanned <= i; scanned++) {
		}

		if (scanned < i) {
			return false;
		}

		base64Decode(chars, chars.length);
		unscramble();

		// Layout: key length, key bytes, then value characters as little-endian 16-bit units
		int keyLen = decodeBuffer[0x00];

		StringBuffer keyBuilder = new StringBuffer();
		StringBuffer valBuilder = new StringBuffer();

		for (int j = 0x00; j < keyLen; j++) {
			keyBuilder.append((char) decodeBuffer[j + 0x01]);
		}

		for (int k = keyLen + 0x01; k < decodeLength; k += 0x02) {
			valBuilder.append((char) (((decodeBuffer[k + 0x01] << 0x08) & 0x0ff00) | (decodeBuffer[k] & 0x0ff)));
		}

		decodedKey = keyBuilder.toString();
		decodedValue = valBuilder.toString();

		return true;
	}

	/**
	 * The first byte is the seed and is left unchanged. Example: seed 0x03 turns byte 0x05 into
	 * 0x06, and the key becomes rotr(0x03) = 0x81 XOR 0x06 = 0x87.
	 */
	private static void unscramble() {
		int i = 0x00;
		int j = 0x00;

		// Rolling XOR key seeded by the first byte, rotated and mixed with each decoded byte
		j = decodeBuffer[i] & 0x0ff;

		for (i++; i < decodeLength; i++) {
			decodeBuffer[i] = (byte) ((decodeBuffer[i] & 0x0ff) ^ j);

			j = (((j >>> 0x01) | (j << 0x07)) & 0x0ff) ^ (decodeBuffer[i] & 0x0ff);
			j = j & 0x0ff;
		}
	}

	/**
	 * The alphabet puts digits first, and any other character, including '=', counts as 0. Within
	 * a group the first character supplies the lowest 6 bits. Example: "1000" decodes to bytes 1,
	 * 0, 0.
	 */
	private static void base64Decode(char[] src, int len) {
		int i = 0x00;
		int j = 0x00;
		int k = 0x00;

		int digit = 0x00;

		// The length is rounded down to a multiple of 4, and the mask keeps only its low 16 bits.
		int usable = len & 0x0fffc;
		int padding = 0x00;

		if (src[usable - 2] == '=') {
			padding = 2;
		} else if (src[usable - 1] == '=') {
			padding = 1;
		}

		// The buffer holds three bytes per group plus two. Example: 8 characters give last = 7, so
		// decodeLength = 6 minus the padding.
		int last = ((usable / 4) * 3) + 1;
		byte[] buf = new byte[last + 1];

		for (i = 0x00; i <= padding; i++) {
			buf[last - i] = 0x00;
		}

		decodeBuffer = buf;
		decodeLength = last - padding - 0x01;

		int pos = 0x00;

		// Digits run 0-9, A-Z, a-z, '+', '/'; each group of four packs little-endian into three bytes
		for (i = 0; i < usable; i += 0x04) {
			k = 0;
			for (j = i + 3; j >= i; j--) {
				digit = 0;

				if (src[j] == '/') {
					digit = 63;
				} else if (src[j] == '+') {
					digit = 62;
				} else if (src[j] >= '0' && src[j] <= '9') {
					digit = src[j] - '0';
				} else if (src[j] >= 'A' && src[j] <= 'Z') {
					digit = (src[j] - 'A') + 10;
				} else if (src[j] >= 'a' && src[j] <= 'z') {
					digit = (src[j] - 'a') + 36;
				}

				k = (k << 0x06) | (digit & 0x0ff);
			}

			buf[pos] = (byte) (k & 0x0ff);
			buf[pos + 0x01] = (byte) ((k >>> 0x08) & 0x0ff);
			buf[pos + 0x02] = (byte) ((k >>> 0x10) & 0x0ff);

			pos += 0x03;
		}
	}

	/**
	 * Resets the in-memory flags, then loads record 1 over them. If the read fails, the cleared
	 * flags are written with setRecord, or with addRecord when that fails. The result is true
	 * whatever the store does.
	 */
	public static boolean initMessageStore() {
		int i = 0x00;

		boolean ok = false;
		RecordStore store = null;

		for (i = 0x00; i < 0x06; i++) {
			messageFlags[i] = 0x00;
		}

		ok = true;

		try {
			store = RecordStore.openRecordStore("message", true);
		} catch (Exception e) {
			ok = false;
		}

		if (ok) {
			try {
				store.getRecord(0x01, messageFlags, 0x00);
			} catch (Exception e1) {
				// No record yet: write the cleared flags
				try {
					try {
						store.setRecord(0x01, messageFlags, 0x00, 0x06);
					} catch (Exception e2) {
						store.addRecord(messageFlags, 0x00, 0x06);
					}
				} catch (Exception e3) {}
			}

			try {
				store.closeRecordStore();
			} catch (Exception e5) {}
		}

		return true;
	}

	/**
	 * An index outside 0..5 reports true.
	 */
	public static boolean isMessageFlagSet(int index) {
		if (index >= 0x00 && index < 0x06) {
			if (messageFlags[index] != 0x00) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Sets the flag in memory before touching the store, so it stays set even if saving fails.
	 * Then it writes all six bytes. An index outside 0..5 returns false and changes nothing.
	 */
	public static boolean setMessageFlag(int index) {
		if (index >= 0x00 && index < 0x06) {
			boolean ok = true;
			RecordStore store = null;

			messageFlags[index] = 0x01;

			try {
				store = RecordStore.openRecordStore("message", true);
			} catch (Exception e) {
				ok = false;
			}

			if (ok) {
				try {
					try {
						store.setRecord(0x01, messageFlags, 0x00, 0x06);
					} catch (Exception e1) {
						store.addRecord(messageFlags, 0x00, 0x06);
					}
				} catch (Exception e2) {
					ok = false;
				}

				try {
					store.closeRecordStore();
				} catch (Exception e3) {}
			}

			return ok;
		}

		return false;
	}

	/**
	 * Reads an application property through the canvas's MIDlet. A missing key makes value null,
	 * so the length check throws and the method returns null.
	 */
	public static String readAppProperty(String key, GameCanvas canvas) {
		String value = null;
		boolean hasHighBytes = false;

		try {
			value = ((MIDlet) canvas.midlet).getAppProperty(key);

			hasHighBytes = false;

			for (int i = 0x00; i < value.length(); i++) {
				if (value.charAt(i) >= 128 && value.charAt(i) <= 255) {
					hasHighBytes = true;
					break;
				}
			}

			// Characters in the 0x80-0xff range mean the UTF-8 bytes were read as single-byte text
			if (hasHighBytes) {
				// Re-encoding the characters as ISO-8859-1 recovers the original bytes, which are
				// then decoded as UTF-8.
				value = new String(value.getBytes("ISO-8859-1"), "utf-8");
			}

			return value;
		} catch (Exception e) {
			value = null;
		}

		return value;
	}

}
