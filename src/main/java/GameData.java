/*
 * Holds the program's shared static state: location coordinates on the map, the route waypoints
 * and walking progress used by the map screen, the images that canvases load and release, and the
 * shared commands. Only the exit and help commands are built here; startCommand is assigned by
 * SMMIDlet.startApp.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class GameData
{
    static int prevSelection = 0;
    static int selection = 0;
    /**
     * Route waypoints: index 0 is the start, 3 the destination and 1 and 2 turning points, with
     * pointX[1] of 0 meaning a direct walk.
     */
    static int pointX[] = new int[4];
    static int pointY[] = new int[4];
    static int mapX[] = {
        5, 58, 112, 99, 10, 50
    };
    static int mapY[] = {
        37, 2, 45, 87, 92, 44
    };
    static int specialCards[] = new int[4];
    static int curX;
    static int curY;
    static boolean moving;
    static boolean soundEnabled = false;
    static boolean animating = false;
    static boolean helpShown = false;
    static int segment = 0;
    static Image helpImage;
    static Image superImage;
    static Image endImage;
    static Image backgroundImage;
    static Image mapImage;
    static Image enemyImage;
    static Image cursorImage;
    static Image sideCursorImage;
    static Image cardImage;
    static Image faceImage;
    static Image fieldImage;
    static Image selectedImage;
    static Image wordsImage;
    static Image playerImage;
    static int maxIndex = 4;
    static int specialCardCount = 0;
    static Command exitCommand;
    static Command startCommand;
    static Command helpCommand;

    static 
    {
        exitCommand = new Command("\u9000\u51FA", Command.EXIT, 2);
        helpCommand = new Command("\u5E2E\u52A9", Command.SCREEN, 1);
    }
}
