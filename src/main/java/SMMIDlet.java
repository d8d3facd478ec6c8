/*
 * Entry point that keeps one static instance and switches the display among the end, map and
 * battle screens. Each switch drops its references to the other canvases and calls System.gc
 * before building the next one, and the end screen is shown first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SMMIDlet extends MIDlet
{

    public void startApp()
    {
        // On resume after pauseApp the shown screen is kept, with the game as it was.
        if (Display.getDisplay(this).getCurrent() != null)
            return;
        // startCommand is built here rather than in GameData and must exist before the EndCanvas
        // constructor adds it.
        GameData.startCommand = new Command("进入", Command.OK, 1);
        showEndScreen();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void quitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Clears instance, so getInstance returns null after quitting.
        instance = null;
    }


    public void showMenu()
    {
        mapCanvas = null;
        System.gc();
        battleCanvas = new BattleCanvas();
        battleCanvas.startBattle();
        Display display = Display.getDisplay(this);
        display.setCurrent(battleCanvas);
    }

    public static SMMIDlet getInstance()
    {
        return instance;
    }

    public void updateMap()
    {
        mapCanvas.startNextSegment();
    }


    public void showMapScreen()
    {
        endCanvas = null;
        battleCanvas = null;
        System.gc();
        // The player sprite sheet is loaded once and kept across map screens until showEndScreen
        // clears it.
        if (GameData.playerImage == null)
            try
            {
                GameData.playerImage = Image.createImage("/acter3.png");
            }
            catch (Exception exception)
            {
            }
        mapCanvas = new MapCanvas();
        Display display = Display.getDisplay(this);
        display.setCurrent(mapCanvas);
    }

    public void showEndScreen()
    {
        // An existing end screen is reused unchanged; only a new one gets the closing message,
        // which is set when the finished battle screen reports canRetry.
        if (endCanvas == null)
        {
            endCanvas = new EndCanvas();
            mapCanvas = null;
            GameData.playerImage = null;
            if (battleCanvas != null && battleCanvas.canRetry)
                endCanvas.message = "您已经战胜所有对手顺利完成了这个游戏";
            battleCanvas = null;
            System.gc();
        }
        Display display = Display.getDisplay(this);
        display.setCurrent(endCanvas);
    }

    public SMMIDlet()
    {
        instance = this;
    }

    private static SMMIDlet instance;
    private MapCanvas mapCanvas;
    private BattleCanvas battleCanvas;
    private EndCanvas endCanvas;
}
