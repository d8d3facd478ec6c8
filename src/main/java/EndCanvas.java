/*
 * Shows a full-screen end picture and, when message is set, draws that text one character per row
 * in two vertical columns. Its two commands either quit or open the map screen. The picture is
 * loaded each time the screen is shown and dropped when it is hidden, so paint relies on
 * showNotify having run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EndCanvas extends Canvas
    implements CommandListener
{
    public EndCanvas()
    {
        message = null;
        index = 0;
        addCommand(GameData.startCommand);
        addCommand(GameData.exitCommand);
        setCommandListener(this);
    }

    public void paint(Graphics g)
    {
        g.drawImage(GameData.endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (message != null)
        {
            // Message is drawn vertically, one character per row, in two columns of nine
            for (int j = 0; j < 2; j++)
            {
                for (int k = 0; k < 9; k++)
                {
                    // Reads characters 0 to 17 of message, so the message needs at least 18
                    // characters; character 10, for example, gives j 1 and k 1 and is drawn at
                    // (30, 27).
                    int i = j * 9 + k;
                    g.drawSubstring(message, i, 1, 10 + j * 20, 12 + k * 15, Graphics.TOP | Graphics.LEFT);
                }

            }
            
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == GameData.exitCommand)
            SMMIDlet.quitApp();
        else
        if (command == GameData.startCommand)
            SMMIDlet.getInstance().showMapScreen();
        
    }

    protected void showNotify()
    {
        try
        {
            GameData.endImage = Image.createImage("/end.png");
        }
        catch (Exception exception)
        {
        }
    }

    protected void hideNotify()
    {
        GameData.endImage = null;
    }

    String message;
    int index;
}
