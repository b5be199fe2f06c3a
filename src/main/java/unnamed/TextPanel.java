package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one text box of the game (UiUtil.panel): opening and ending texts, help pages, SMS prompts,
 * the yes/no panel and the dialogs. The frame is the bounds inset by the margins; the text wraps
 * at the frame's inner width with GameCanvas.font and is shown one page (as many lines as the
 * frame holds) at a time. A newline and the two characters '\' 'n' both break a line.
 */
public final class TextPanel {
	/** Gap between the frame's left and right edges and the text. */
	private static final int PAD = 2;

	private int x;
	private int y;
	private int w;
	private int h;
	private int marginH = 3;
	private int marginV = 3;

	private String text = "";
	// Laid out lazily, because margins and alignment are set after the text.
	private String[] lines = null;
	private int lineHeight = 1;
	private int linesPerPage = 1;
	private int page = 0;

	/**
	 * a, iconW, iconH and z are 0 at every caller except iconW/iconH from a dialog with an icon
	 * strip, which no caller passes. The margins go back to 3/3, because the dialogs set only
	 * the bounds.
	 */
	public void setBounds(int a, int x, int y, int w, int h, int iconW, int iconH, int z) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.marginH = 3;
		this.marginV = 3;
		this.lines = null;
		this.page = 0;
	}

	/**
	 * null (a missing JAD property) shows an empty box.
	 */
	public void setText(String text) {
		if (text == null) {
			text = "";
		}
		this.text = text;
		this.lines = null;
		this.page = 0;
	}

	public void setMargins(int h, int v) {
		this.marginH = h;
		this.marginV = v;
		this.lines = null;
	}

	/**
	 * Only 0 (left, top) is ever passed, and only that is drawn.
	 */
	public void setAlign(int h, int v) {
	}

	/** Only centred alignment would use it, and no caller asks for that. */
	public void setCenter(int cx, int cy) {
	}

	/**
	 * A dialog line: its text as UTF-8 bytes.
	 */
	public void setData(byte[] data) {
		if (data == null) {
			setText(null);
			return;
		}
		try {
			setText(new String(data, "UTF-8"));
		} catch (Exception e) {
			setText(new String(data));
		}
	}

	public void clear() {
		setText(null);
	}

	/**
	 * The same answer as handleKey; UiUtil.continueDialog moves to the next dialog line when it is
	 * false.
	 */
	public boolean isActive(int key) {
		return handleKey(key);
	}

	/**
	 * UP goes back a page; DOWN and FIRE go on a page and return false once there is no further
	 * page. Every other key is ignored and returns true.
	 */
	public boolean handleKey(int key) {
		String[] ls = layout();
		switch (key) {
			case 1:
				if (page > 0) {
					page--;
				}
				return true;
			case 6:
			case 8:
				if (page + 1 < pageCount(ls)) {
					page++;
					return true;
				}
				return false;
		}
		return true;
	}

	/**
	 * The frame by UiUtil.drawFrame (fill colour bg), then the page's lines in colour fg. No caller
	 * passes an icon, and mode, speaker and progress select nothing here.
	 */
	public void draw(Graphics g, int fg, int bg, Image frame, byte[] o, Image icon, int mode, int speaker, int progress, boolean flip) {
		String[] ls = layout();

		int fx = x + marginH;
		int fy = y + marginV;
		int fw = w - 2 * marginH;
		int fh = h - 2 * marginV;

		UiUtil.drawFrame(g, fx, fy, fw, fh, frame, o, bg);

		g.setClip(fx, fy, fw, fh);
		g.setFont(GameCanvas.font);
		g.setColor(fg);

		int first = page * linesPerPage;
		for (int i = 0; i < linesPerPage && first + i < ls.length; i++) {
			g.drawString(ls[first + i], fx + PAD, fy + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, 240, 320);
	}

	/**
	 * The dialog box: drawn as draw does. speaker is the speaker kind (0 narration) and flip mirrors a
	 * portrait; no dialog has a portrait (icon is null at every caller), so they change nothing.
	 */
	public void drawAnimation(Graphics g, int fg, int bg, Image frame, byte[] o, Image icon, int mode, int speaker, int progress, boolean flip) {
		draw(g, fg, bg, frame, o, icon, mode, speaker, progress, flip);
	}

	private int pageCount(String[] ls) {
		int count = (ls.length + linesPerPage - 1) / linesPerPage;
		if (count < 1) {
			count = 1;
		}
		return count;
	}

	/**
	 * Breaks the text into lines that fit the frame's inner width, like GameScreen.setText: a
	 * character that would overflow starts the next line. Returns the lines, so a caller keeps
	 * one layout even if the text changes meanwhile on the other thread.
	 */
	private String[] layout() {
		String[] ls = lines;
		if (ls != null) {
			return ls;
		}

		Font font = GameCanvas.font;
		int width = w - 2 * marginH - 2 * PAD;

		lineHeight = font.getHeight();
		if (lineHeight < 1) {
			lineHeight = 1;
		}
		linesPerPage = (h - 2 * marginV) / lineHeight;
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}

		Vector found = new Vector();
		String s = text;
		int lineStart = 0;
		int lineWidth = 0;
		int index = 0;

		while (index < s.length()) {
			char c = s.charAt(index);
			int skip = 0;

			if (c == '\n') {
				skip = 1;
			} else if (c == '\\' && index < s.length() - 1 && s.charAt(index + 1) == 'n') {
				skip = 2;
			}

			if (skip > 0) {
				found.addElement(s.substring(lineStart, index));
				index += skip;
				lineStart = index;
				lineWidth = 0;
				continue;
			}

			int charWidth = font.charWidth(c);
			// A line always takes at least one character, so a narrow box cannot stall.
			if (lineWidth > 0 && lineWidth + charWidth > width) {
				found.addElement(s.substring(lineStart, index));
				lineStart = index;
				lineWidth = 0;
				continue;
			}

			lineWidth += charWidth;
			index++;
		}

		if (lineStart < s.length()) {
			found.addElement(s.substring(lineStart));
		}

		String[] result = new String[found.size()];
		found.copyInto(result);
		lines = result;
		return result;
	}
}
