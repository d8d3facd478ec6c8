/*
 * Runs the map screen: the player cycles through locations with the direction keys and confirms
 * with fire, and a sprite then walks a route of one or three straight legs between waypoints held
 * in GameData. keyPressed fills the waypoints, and startNextSegment sets up one leg with setPath
 * and starts a thread whose run loop repaints, animates and calls stepPath every 250 ms. When a
 * leg ends, stepPath either hands over to the battle screen or, for location 0, lets run start the
 * next leg. GameData.segment counts finished legs and returns to 0 once the route is done;
 * position, selection and progress are static, so they outlast this canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapCanvas extends Canvas
    implements Runnable, CommandListener
{

    public MapCanvas()
    {
        // frameIndex starts at 0 and run cycles it through 1 and 2, because reaching frames.length
        // (3) resets it to 1; paint multiplies it by 50 to get the x offset of the walking frame.
        frames = new int[] {
            1, 2, 3
        };
        showAtSelection = true;
        // Segment 0 is at rest and 3 means the last leg has been walked, so both show the rest
        // text; 1 or 2 means a route is part-way, so the loading text is shown, shifted right.
        if (GameData.segment == 0 || GameData.segment == 3)
        {
            textX = 20;
            statusText = "请选择目的地";
        }
        else
        {
            statusText = "载入……";
            textX = 55;
        }
        addCommand(GameData.exitCommand);
        setCommandListener(this);
    }

    protected void paint(Graphics g)
    {
        g.drawImage(GameData.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.fillRect(20, 155, 140, 25);
        g.setColor(0, 0, 0);
        g.drawString(statusText, textX, 160, Graphics.TOP | Graphics.LEFT);
        // At rest the sprite stands on the selected location using the first cell of the sheet;
        // while walking, or after a leg ended without returning to rest, it is drawn at curX, curY
        // with the current walking frame. Each cell is 50 by 35.
        if (!GameData.moving && showAtSelection)
            drawSprite(g, GameData.playerImage, GameData.mapX[GameData.selection], GameData.mapY[GameData.selection], 0, 0, 50, 35);
        else
            drawSprite(g, GameData.playerImage, GameData.curX, GameData.curY, frameIndex * 50, 0, 50, 35);
    }

    protected void keyPressed(int keyCode)
    {
        // Keys are taken only at segment 0, so no new destination can be chosen while a route is
        // under way.
        if (GameData.segment == 0)
        {
            switch (getGameAction(keyCode))
            {
                default:
                    break;

                case UP:
                case LEFT:
                case RIGHT:
                case DOWN:
                    // Every direction key moves forward one location and wraps after maxIndex:
                    // with maxIndex 4 the order is 0, 1, 2, 3, 4, 0, so keys here reach only
                    // indexes 0 to 4.
                    if (GameData.selection < GameData.maxIndex)
                        GameData.selection++;
                    else
                        GameData.selection = 0;
                    break;

                case FIRE:
                    // Confirming the location already stood on only repaints; otherwise the route
                    // runs from prevSelection to selection.
                    if (GameData.selection != GameData.prevSelection)
                    {
                        GameData.pointX[0] = GameData.mapX[GameData.prevSelection];
                        GameData.pointX[3] = GameData.mapX[GameData.selection];
                        GameData.pointY[0] = GameData.mapY[GameData.prevSelection];
                        GameData.pointY[3] = GameData.mapY[GameData.selection];
                        // Each start and destination pair either gets two fixed turning points,
                        // giving three legs, or zeros in points 1 and 2, which startNextSegment
                        // reads as one direct leg. For example, 0 to 2 gives x 5, 44, 82, 112 and
                        // y 37, 34, 26, 45.
                        switch (GameData.prevSelection)
                        {
                        case 0:
                            if (GameData.selection == 2)
                            {
                                GameData.pointX[1] = 44;
                                GameData.pointY[1] = 34;
                                GameData.pointX[2] = 82;
                                GameData.pointY[2] = 26;
                            }
                            else
                            if (GameData.selection == 3)
                            {
                                GameData.pointX[1] = 40;
                                GameData.pointY[1] = 61;
                                GameData.pointX[2] = 80;
                                GameData.pointY[2] = 61;
                            }
                            else
                            if (GameData.selection != 0)
                            {
                                if (GameData.selection == 1)
                                {
                                    // For 0 to 1 the direct leg starts 15 left of and 10 above
                                    // location 0 and ends 20 left of location 1.
                                    GameData.pointX[0] -= 15;
                                    GameData.pointY[0] -= 10;
                                    GameData.pointX[3] -= 20;
                                }
                                GameData.pointX[1] = 0;
                                GameData.pointY[1] = 0;
                                GameData.pointX[2] = 0;
                                GameData.pointY[2] = 0;
                            }
                            break;

                        case 1:
                            if (GameData.selection == 3)
                            {
                                GameData.pointX[1] = 82;
                                GameData.pointY[1] = 26;
                                GameData.pointX[2] = 86;
                                GameData.pointY[2] = 50;
                            }
                            else
                            if (GameData.selection == 4)
                            {
                                GameData.pointX[1] = 44;
                                GameData.pointY[1] = 34;
                                GameData.pointX[2] = 40;
                                GameData.pointY[2] = 61;
                            }
                            else
                            {
                                if (GameData.selection == 0)
                                {
                                    GameData.pointX[0] -= 15;
                                    GameData.pointY[0] -= 10;
                                    GameData.pointX[3] -= 20;
                                } else
                                if (GameData.selection == 2)
                                {
                                    // For 1 to 2 the direct leg starts 20 right of location 1.
                                    GameData.pointX[0] += 20;
                                }
                                GameData.pointX[1] = 0;
                                GameData.pointY[1] = 0;
                                GameData.pointX[2] = 0;
                                GameData.pointY[2] = 0;
                            }
                            break;

                        case 2:
                            if (GameData.selection == 4)
                            {
                                GameData.pointX[1] = 86;
                                GameData.pointY[1] = 50;
                                GameData.pointX[2] = 80;
                                GameData.pointY[2] = 61;
                            }
                            else
                            if (GameData.selection == 0)
                            {
                                GameData.pointX[1] = 82;
                                GameData.pointY[1] = 26;
                                GameData.pointX[2] = 44;
                                GameData.pointY[2] = 34;
                            } else
                            {
                                GameData.pointX[1] = 0;
                                GameData.pointY[1] = 0;
                                GameData.pointX[2] = 0;
                                GameData.pointY[2] = 0;
                            }
                            break;

                        case 3:
                            if (GameData.selection == 0)
                            {
                                GameData.pointX[1] = 80;
                                GameData.pointY[1] = 61;
                                GameData.pointX[2] = 40;
                                GameData.pointY[2] = 61;
                            }
                            else
                            if (GameData.selection == 1)
                            {
                                GameData.pointX[1] = 86;
                                GameData.pointY[1] = 50;
                                GameData.pointX[2] = 82;
                                GameData.pointY[2] = 26;
                            } else
                            {
                                GameData.pointX[1] = 0;
                                GameData.pointY[1] = 0;
                                GameData.pointX[2] = 0;
                                GameData.pointY[2] = 0;
                            }
                            break;

                        case 4:
                            if (GameData.selection == 1)
                            {
                                GameData.pointX[1] = 40;
                                GameData.pointY[1] = 61;
                                GameData.pointX[2] = 44;
                                GameData.pointY[2] = 34;
                            }
                            else
                            if (GameData.selection == 2)
                            {
                                GameData.pointX[1] = 80;
                                GameData.pointY[1] = 61;
                                GameData.pointX[2] = 86;
                                GameData.pointY[2] = 50;
                            } else
                            {
                                GameData.pointX[1] = 0;
                                GameData.pointY[1] = 0;
                                GameData.pointX[2] = 0;
                                GameData.pointY[2] = 0;
                            }
                            break;
                        }
                        // prevSelection is updated before the walk starts, so the next
                        // confirmation routes from this destination; no repaint is needed here
                        // because the walking thread repaints.
                        statusText = "载入……";
                        textX = 55;
                        GameData.prevSelection = GameData.selection;
                        startNextSegment();
                        return;
                    }
                    break;
                }
            repaint();
        }
    }

    public void startNextSegment()
    {
        // Each call walks one leg and advances segment, while a direct route jumps segment
        // straight to 3. With the 0 to 2 route, successive calls walk (5,37) to (44,34), (44,34)
        // to (82,26) and (82,26) to (112,45), leaving segment at 1, 2 and 3, and the next call
        // returns to rest.
        if (GameData.segment < 3)
        {
            if (GameData.pointX[1] == 0)
            {
                setPath(GameData.pointX[0], GameData.pointY[0], GameData.pointX[3], GameData.pointY[3]);
                GameData.segment = 3;
            }
            else
            {
                setPath(GameData.pointX[GameData.segment], GameData.pointY[GameData.segment], GameData.pointX[GameData.segment + 1], GameData.pointY[GameData.segment + 1]);
                GameData.segment++;
            }
            // moving must be set before the thread starts, or run's loop would end at once.
            GameData.moving = true;
            new Thread(this).start();
        }
        else
        {
            GameData.segment = 0;
            // Back at rest, the map takes a new destination, as when it opens.
            showAtSelection = true;
            textX = 20;
            statusText = "请选择目的地";
            repaint();
        }
    }

    public void run()
    {
        // Each pass repaints only while the canvas is visible, advances the walking frame, waits
        // 250 ms and then moves the sprite one step; a leg whose longer axis is 39 takes 20
        // passes, about 5 seconds.
        while (GameData.moving) 
        {
            if (isShown())
                repaint();
            frameIndex++;
            if (frameIndex == frames.length)
                frameIndex = 1;
            try
            {
                Thread.sleep(250L);
            }
            catch (Exception exception) { }
            stepPath();
        }
        // No battle hands on the walk to location 0, so its next leg starts here.
        if (GameData.selection == 0)
            startNextSegment();
    }

    protected void drawSprite(Graphics g, Image img, int x, int y, int sx, int sy, int width, int height)
    {
        // Clipping to the target cell and drawing the whole sheet shifted back by (sx, sy) shows
        // only the cell starting at (sx, sy); the clip is then reset to 162 by 180 for later
        // drawing.
        g.setClip(x, y, width, height);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 162, 180);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == GameData.exitCommand)
            SMMIDlet.quitApp();
    }

    public void stepPath()
    {
        // stepCount starts at 1 and grows by 2 per call, matching the 2 px each call moves along
        // the longer axis, so walking stops once it reaches that axis's length.
        if (stepCount < deltaX)
        {
            // While the error term is positive the shorter axis moves 2 px and the term drops by
            // twice the longer length; after the main step it rises by twice the shorter length.
            // For (5,37) to (44,34) the term starts at -33 and rises by 6 per call, turning
            // positive at 3, so y first moves on the seventh call.
            for (; errorTerm > 0; errorTerm -= 2 * deltaX)
                if (majorAxisFlag == 1)
                    GameData.curX += stepX;
                else
                    GameData.curY += stepY;

            if (majorAxisFlag == 1)
                GameData.curY += stepY;
            else
                GameData.curX += stepX;
            errorTerm += 2 * deltaY;
            stepCount += 2;
        }
        else
        if (GameData.moving)
        {
            // At the end of a leg, a non-zero selection hands over to the battle screen; location
            // 0 has no battle, and run walks its next leg.
            if (GameData.selection != 0)
                SMMIDlet.getInstance().showMenu();
            // Clearing moving ends run's loop, and showAtSelection false keeps the sprite drawn
            // where the leg ended instead of on the selected location.
            GameData.moving = false;
            showAtSelection = false;
        }
    }

    // Prepares a Bresenham-style line walk from (x1, y1) to (x2, y2)
    public void setPath(int x1, int y1, int x2, int y2)
    {
        startX = x1;
        GameData.curX = x1;
        startY = y1;
        GameData.curY = y1;
        endX = x2;
        endY = y2;
        stepCount = 1;
        deltaX = endX - startX;
        deltaY = endY - startY;
        // Each axis steps 2 px in the direction of the leg, or 0 when that axis does not change,
        // and its delta is made positive.
        if (deltaX > 0)
            stepX = 2;
        else
        if (deltaX < 0)
        {
            deltaX = -deltaX;
            stepX = -2;
        } else
        {
            stepX = 0;
        }
        if (deltaY > 0)
            stepY = 2;
        else
        if (deltaY < 0)
        {
            deltaY = -deltaY;
            stepY = -2;
        } else
        {
            stepY = 0;
        }
        // The deltas are swapped when needed so that deltaX holds the longer length, with
        // majorAxisFlag 1 marking y as the longer axis. For (82,26) to (112,45) the lengths are 30
        // and 19, x is the longer axis, and errorTerm starts at 2·19−30 = 8.
        if (deltaY > deltaX)
        {
            int temp = deltaX;
            deltaX = deltaY;
            deltaY = temp;
            majorAxisFlag = 1;
        } else
        {
            majorAxisFlag = 0;
        }
        errorTerm = 2 * deltaY - deltaX;
    }

    protected void showNotify()
    {
        try
        {
            // The map image is held only while this screen is shown; paint relies on it having
            // loaded.
            GameData.mapImage = Image.createImage("/map.png");
        }
        catch (Exception exception) { }
    }

    protected void hideNotify()
    {
        GameData.mapImage = null;
    }

    int frames[];
    private int stepCount;
    private int frameIndex;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int deltaX;
    private int deltaY;
    private int stepX;
    private int stepY;
    private int majorAxisFlag;
    private int errorTerm;
    private String statusText;
    private int textX;
    /**
     * True at rest and false from the end of a leg until the route returns to rest; it chooses
     * where paint draws the sprite.
     */
    private boolean showAtSelection;
}
