/*
 * Keeps a sound volume from 0 to 9, stores it with an on/off flag in the "setting" record store,
 * and draws it as a slider. The constructor loads the stored pair and applies it to game.sound at
 * ten times the level. handleKey moves the live level up or down one step at a time, and other
 * keys save it or restore savedVolume, which holds the last loaded or saved level. A level of 0 is
 * saved as sound off and mutes the sound.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public 	 final class SettingsScreen {
	/**
	 * The live level, shared by all instances and read by drawSettings.
	 */
	private static int volume;
	
	public static int savedVolume;

	public GameCanvas 	game;

	public SettingsScreen(GameCanvas gameCanvas) {
		try {
			game = gameCanvas;

			volume = 5;
			savedVolume = 5;

			accessSettings(false, game, -1);
			game.sound.setVolume(volume * 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
		// Undoes unsaved steps by going back to the last loaded or saved level, then mutes only if
		// that level is 0.
		case -7:
			volume = savedVolume;
			if (game.sound.muted) {
				game.sound.setMuted(false);
				game.sound.update();
			}
			game.sound.setVolume(savedVolume * 10);
			refreshVolume();

			return true;
		case -6:
		// A level of 0 is stored as flag 0, so the next load mutes and sets the level to 0.
		case 8:
			if (volume == 0) {
				accessSettings(true, game, 0);
			} else {
				accessSettings(true, game, 1);
			}
			refreshVolume();

			return true;
		case 2:
			// Steps stop at 0 and 9, and reaching 0 mutes the sound; these keys return false.
			if (volume > 0) {
				volume--;
				game.sound.setVolume(volume * 10);
			}
			if (volume <= 0 && !game.sound.muted) {
				game.sound.setMuted(true);
			}
			break;
		case 5:
			if (volume < 9) {
				volume++;
				if (game.sound.muted) {
					game.sound.setMuted(false);
					game.sound.update();
				}
				game.sound.setVolume(volume * 10);
			}
			break;
		}
		return false;
	}

	private void refreshVolume() {
		game.sound.setMuted(isSoundOff());
		game.sound.update();
	}

	// record layout: [0] sound on flag, [1] volume
	private static void accessSettings(boolean save, GameCanvas gameCanvas,
			int soundOn) {
		// A soundOn of -1 marks a load, starting from sound on at level 5.
		RecordStore store = null;
		byte[] settings = new byte[3];
		if (soundOn == -1) {
			settings[0] = 1;
			settings[1] = 5;
		} else {
			settings[0] = (byte)soundOn;
			settings[1] = (byte)volume;
		}

		try {
			store = RecordStore.openRecordStore("setting", true);
			// Record IDs start at 1, so 0 here means a new, empty store.
			int recordCount = store.getNextRecordID() - 1;
			// The store is deleted and recreated, so the settings are always record 1.
			if (save || recordCount == 0) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("setting");

				RecordStore freshStore = RecordStore.openRecordStore("setting", true);
				if (recordCount == 0) {
					settings[0] = 1;
					settings[1] = 5;
				}
				// Only the first two bytes are written.
				freshStore.addRecord(settings, 0, 2);
				freshStore.closeRecordStore();
			} else {
				store.getRecord(1, settings, 0);
				store.closeRecordStore();
			}
		} catch (Exception e) {
		} finally {
			// Runs even when the store fails, applying whatever the buffer holds.
			if (settings[0] == 1) {
				gameCanvas.sound.setMuted(false);
				volume = settings[1];
			} else {
				gameCanvas.sound.setMuted(true);
				volume = 0;
				settings[1] = 0;
			}
		}
		savedVolume = volume;
	}

	public 	 static void drawSettings(Graphics g, Image buttonImg) {
		UiUtil.drawFrame(g, 59, 136, 122, 48, buttonImg, UiUtil.borderOffsetsB, 
				UiUtil.palette[1]);
		g.setClip(0, 0, 240, 320);
		g.setColor(16246742);
		g.drawString("声音设置", 120, 141, 17);
		g.drawString("小", 64, 161, 20);
		g.drawString("大", 176, 161, 24);

		g.setColor(16246742);
		g.fillRect(84, 169, 72, 3);

		g.setColor(4865090);
		g.fillRect(85, 169, 70, 2);

		g.setColor(0);
		// Integer division spreads the levels over the 70-pixel track: level 4 gives 85 + 280/9 =
		// 116, and level 9 gives 155.
		g.fillRect(85 + volume * 70 / 9 - 2, 168, 5, 5);
		g.setColor(14605196);
		g.fillRect(85 + volume * 70 / 9 - 1, 169, 3, 3);
	}

	public static boolean isSoundOff() {
		if (volume > 0) {
			return false;
		}
		return true;
	}
}
