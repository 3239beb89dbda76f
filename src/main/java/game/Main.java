package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScene;

/** The MIDlet: creates the game canvas once, shows it and runs its thread. */
public final class Main extends MIDlet {
    /** The game channel page that the promo screen names. */
    private static final String CHANNEL_URL = "http://wap.gamechannel.example";

    public static GameScene gameScene;
    private static Main instance;

    protected void startApp() {
        // startApp runs again after every pause; the null check makes the scene, and starts its
        // thread, only on the first call.
        if (gameScene == null) {
            instance = this;
            gameScene = new GameScene(this);
            Display.getDisplay(this).setCurrent(gameScene);
            // The start asks about sound before the main menu.
            gameScene.setScreen(2, 4, null);
            // A Java thread can be started only once, so this stays inside the first-call branch.
            GameScene.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(gameScene);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Sets the same flag that quit sets on its first call, so the game loop winds down.
        gameScene.menuOpen = true;
    }

    /** Ends the game loop first; the loop stops the sound and calls quit again to end the MIDlet. */
    public static void quit() {
        if (!gameScene.menuOpen) {
            gameScene.menuOpen = true;
            return;
        }
        instance.notifyDestroyed();
    }

    public static void openExtras() {
        openMoreGames();
    }

    public static void openMoreGames() {
        try {
            // A failed platform request is only printed, so the game keeps running.
            instance.platformRequest(CHANNEL_URL);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
