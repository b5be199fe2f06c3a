package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * This game on the engine: one object of each screen, created by load.
 */
public class GameApp extends GameCanvas {
    public TitleScreen mainMenu;
    public MainMenuScreen mainMenuScreen;
    public GameScreen continueScreen;
    public MazeGame saveScreen;
    public BattleScreen battleScreen;
    public SettingsScreen settingsScreen;

    public GameApp(MIDlet midlet) {
        super(midlet);
    }

    void load(int index) {
        try {
            new GameState(GameData.chapterUpgrades[GameData.chapterUpgrades.length - 1].limit);
            sound = new Sound();
            settingsScreen = new SettingsScreen(this);
            mainMenu = new TitleScreen();
            mainMenuScreen = new MainMenuScreen();
            continueScreen = new GameScreen();
            saveScreen = new MazeGame();
            battleScreen = new BattleScreen();
            setScreen(new LogoScreen());
            completeSwitch();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
