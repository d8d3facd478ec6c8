/*
 * Tests the title screen and leaving the game. Each test starts from the title that GameTestCase
 * waits for, and uses its commands, BattleTest.battle and the host's pause and resume calls to
 * check which screen is current and whether the MIDlet instance is gone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class TitleTest extends GameTestCase
{
    @Test
    public void startShowsTheTitleWithEnterAndExit() throws Exception
    {
        EndCanvas title = shown(EndCanvas.class);
        assertArrayEquals(new String[] {"进入", "退出"}, labels(title));
        // Painting the title must not throw.
        title.paint(Image.createImage(162, 180).getGraphics());
    }

    @Test
    public void enterOpensTheMapWithThePromptAndThePlayerAtHome() throws Exception
    {
        command(shown(EndCanvas.class), "进入");
        MapCanvas map = shown(MapCanvas.class);
        assertEquals("请选择目的地", field(map, "statusText"));
        MapTest.assertPlayerAt(map, 0);
    }

    @Test
    public void resumingAfterAPauseKeepsTheBattle() throws Exception
    {
        BattleCanvas battle = BattleTest.battle(1, 1);
        // As the host does when its window is minimised and restored.
        MIDletAccess host = MIDletBridge.getMIDletAccess(SMMIDlet.getInstance());
        host.pauseApp();
        host.startApp();
        // 500 ms gives the resumed MIDlet time to change the screen if it were going to.
        Thread.sleep(500);
        assertSame(battle, current());
    }

    @Test
    public void exitEndsTheMIDletOnTheTitleMapAndBattle() throws Exception
    {
        command(shown(EndCanvas.class), "退出");
        assertNull(SMMIDlet.getInstance());
        // @Before runs only once per test, so the MIDlet is restarted here by calling it directly.
        startMIDlet();
        command(shown(EndCanvas.class), "进入");
        command(shown(MapCanvas.class), "退出");
        assertNull(SMMIDlet.getInstance());
        startMIDlet();
        command(BattleTest.battle(1, 1), "退出");
        assertNull(SMMIDlet.getInstance());
    }
}
