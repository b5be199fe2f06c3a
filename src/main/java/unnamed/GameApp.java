/*
 * Builds every object of the game once, on the first tick: a GameState sized by the last
 * equip-slot tier, the music player, the settings screen and each other screen. It then queues the
 * logo screen and enters it at once.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * This game on the engine: one object of each screen, created by load.
 */
public class GameApp extends GameCanvas {
    public TitleScreen titleScreen;
    public MainMenuScreen mapScreen;
    public GameScreen homeScreen;
    public MazeGame mazeScreen;
    public BattleScreen battleScreen;
    public SettingsScreen settingsScreen;

    public GameApp(MIDlet midlet) {
        super(midlet);
    }

    void load(int index) {
        try {
            // The last tier of equipSlotUpgrades has limit 3, so GameState gets 3.
            new GameState(GameData.equipSlotUpgrades[GameData.equipSlotUpgrades.length - 1].limit);
            sound = new Sound();
            settingsScreen = new SettingsScreen(this);
            titleScreen = new TitleScreen();
            mapScreen = new MainMenuScreen();
            homeScreen = new GameScreen();
            mazeScreen = new MazeGame();
            battleScreen = new BattleScreen();
            // setScreen only queues the logo, so completeSwitch enters it here.
            setScreen(new LogoScreen());
            completeSwitch();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
