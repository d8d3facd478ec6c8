/*
 * Tests MapCanvas through the emulator. map() leaves the title with the 进入 command and waits for
 * the map. Keys go to keyPressed as game actions, and results are read from GameData.
 * assertPlayerAt paints a frame and compares one pixel of the player image with the screen at a
 * location's map position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest extends GameTestCase
{
    static MapCanvas map() throws Exception
    {
        command(shown(EndCanvas.class), "进入");
        return shown(MapCanvas.class);
    }

    static void press(MapCanvas map, int... actions)
    {
        for (int i = 0; i < actions.length; i++)
            map.keyPressed(map.getKeyCode(actions[i]));
    }

    /** The middle of the player's first cell stands over the location. */
    static void assertPlayerAt(MapCanvas map, int location)
    {
        Image screen = Image.createImage(162, 180);
        map.paint(screen.getGraphics());
        // A location's pixel is at (mapX + 25, mapY + 17), compared with pixel (25, 17) of the
        // player image.
        assertEquals(pixel(GameData.playerImage, 25, 17), pixel(screen, GameData.mapX[location] + 25, GameData.mapY[location] + 17));
    }

    @Test
    public void directionKeysSelectTheNextLocationAndWrap() throws Exception
    {
        MapCanvas map = map();
        int[] keys = {Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.RIGHT};
        for (int i = 0; i < keys.length; i++)
        {
            press(map, keys[i]);
            // Every direction moves the selection up by one: 1, 2, 3, 4, and then with maxIndex 4
            // the fifth press wraps to 5 % 5 = 0.
            assertEquals((i + 1) % 5, GameData.selection);
        }
        // With maxIndex raised to 5, five presses go from 0 to 5 with no wrap.
        GameData.maxIndex = 5;
        for (int i = 0; i < 5; i++)
            press(map, Canvas.UP);
        assertEquals(5, GameData.selection);
        assertPlayerAt(map, 5);
    }

    @Test
    public void travelFightsOnEachLegAndTheLocationsEnemyLast() throws Exception
    {
        MapCanvas map = map();
        // Two RIGHTs select location 2, and FIRE starts the walk.
        press(map, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        for (int leg = 1; leg <= 3; leg++)
        {
            BattleCanvas battle = shown(BattleCanvas.class);
            assertEquals(leg, GameData.segment);
            if (leg < 3)
                assertTrue(GameData.prevSelection >= 5 && GameData.prevSelection <= 8);
            else
                assertEquals(2, GameData.prevSelection);
            BattleTest.win(battle);
            BattleTest.press(battle, Canvas.FIRE);
            shown(MapCanvas.class);
        }
        assertEquals(0, GameData.segment);
        // Beating location 2's enemy gives special 2, counted in specialCards[1].
        assertEquals(1, GameData.specialCards[1]);
        assertEquals("请选择目的地", field(current(), "statusText"));
    }

    @Test
    public void theWalkHomeGoesOnWithoutBattlesAndTheMapTakesKeysAgain() throws Exception
    {
        // Starting at 2, three RIGHTs go 3, 4 and then wrap to 0, so the walk goes home.
        GameData.selection = GameData.prevSelection = 2;
        MapCanvas map = map();
        press(map, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() { return GameData.segment == 0 && !GameData.moving; }
        }, 30);
        // The player ends within 2 pixels of home.
        assertTrue(Math.abs(GameData.curX - GameData.mapX[0]) <= 2);
        map = shown(MapCanvas.class);
        assertEquals("请选择目的地", field(map, "statusText"));
        press(map, Canvas.DOWN);
        assertEquals(1, GameData.selection);
    }
}
