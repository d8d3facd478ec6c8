/*
 * Base for every test. Before each test it starts SMMIDlet in MicroEmulator's headless host and
 * resets the static GameData to a new game. After each test it quits the MIDlet and clears the
 * flags that keep the game's threads running. The helpers poll the host's current screen and read
 * a screen's commands and listener through Displayable's package-private methods. Other helpers
 * read single pixels and private fields by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts SMMIDlet in MicroEmulator's headless host, as a phone would, and acts as its player:
 * keys go to the shown canvas and commands to its listener.
 */
public abstract class GameTestCase
{
    @Before
    public void startMIDlet() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "SMMIDlet"});
        // A new game, as on a phone that has just installed the MIDlet.
        GameData.selection = GameData.prevSelection = GameData.segment = GameData.specialCardCount = 0;
        GameData.maxIndex = 4;
        Arrays.fill(GameData.specialCards, 0);
        // The title must be up before the test body runs; shown waits up to 30 seconds for it.
        shown(EndCanvas.class);
    }

    @After
    public void stopMIDlet() throws Exception
    {
        // A test that already pressed exit leaves no instance, so quitApp is skipped.
        if (SMMIDlet.getInstance() != null)
            SMMIDlet.quitApp();
        // Ends the walk and battle threads before the next test starts the MIDlet again.
        GameData.moving = GameData.animating = GameData.helpShown = false;
        // 300 ms gives those threads time to see the cleared flags and stop.
        Thread.sleep(300);
    }

    static Displayable current()
    {
        return Display.getDisplay(SMMIDlet.getInstance()).getCurrent();
    }

    /** Waits for the screen of the given class to be current and returns it. */
    static <T> T shown(final Class<T> screen)
    {
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() { return screen.isInstance(current()); }
        }, 30);
        return screen.cast(current());
    }

    static void waitUntil(BooleanSupplier condition, int seconds)
    {
        // Multiplying by 1000L keeps the deadline in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean())
        {
            // The condition is checked at least once; the test fails with "timed out" once the
            // deadline has passed, polling every 20 ms until then.
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    /** Calls one of Displayable's package-private methods, as the host does. */
    static Object host(Displayable screen, String method) throws Exception
    {
        // No parameter types are given, so only a no-argument method of that name is found.
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    /** The labels of the commands the screen offers, as its soft keys show them. */
    static String[] labels(Displayable screen) throws Exception
    {
        Vector commands = (Vector) host(screen, "getCommands");
        String[] labels = new String[commands.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = ((Command) commands.elementAt(i)).getLabel();
        // Sorting makes the comparisons independent of the order in which the screen added its
        // commands.
        Arrays.sort(labels);
        return labels;
    }

    /** Presses the soft key with this label, as the host does: the screen's listener gets it. */
    static void command(Displayable screen, String label) throws Exception
    {
        Vector commands = (Vector) host(screen, "getCommands");
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label))
            {
                ((CommandListener) host(screen, "getCommandListener")).commandAction(c, screen);
                return;
            }
        }
        // Reached only when no command has that label.
        Assert.fail(label + " is not offered");
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        // Reads one ARGB value with a scan length of 1.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
