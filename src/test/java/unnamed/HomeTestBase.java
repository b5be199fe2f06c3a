package unnamed;

/** Home (GameScreen) helpers: enter home as the dial does, open menu entries, read the screen. */
public abstract class HomeTestBase extends GameTestBase {

    /** A fresh game at the home menu (screenState 11), entered as from the dial's stop 0. */
    static void home() {
        GameState.reset();
        GameScreen.openingScrollFlag = false;
        GameScreen.prologueEndFlag = false;
        GameScreen.openingDialogFlag = false;
        GameScreen.exitRequested = false;
        MainMenuScreen.cursor = 0;
        MainMenuScreen.askSaveOnEnter = false;
        show(game.homeScreen);
    }

    /** Home menu entry i, reached with DOWN (the next entry) from where the cursor is, then FIRE. */
    static void open(int entry) {
        press(DOWN, (entry - st("menuIndex") + 8) % 8);
        press(FIRE);
    }

    /** A byte or int field of the home screen (screenState, subState, itemSubState, rowIndex...). */
    static int st(String name) {
        return state(game.homeScreen, name);
    }

    static String status() {
        return (String) field(game.homeScreen, "statusText");
    }

    static String panelText() {
        return (String) field(UiUtil.panel, "text");
    }

    /** Presses key until the home screen is in screenState s, at most max times. */
    static void pressUntil(int key, int s, int max) {
        for (int i = 0; i < max && st("screenState") != s; i++) {
            press(key);
        }
    }
}
