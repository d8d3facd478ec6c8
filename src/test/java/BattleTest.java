/*
 * Drives BattleCanvas through the emulator as a player would. battle() leaves the title for the
 * map, sets the location and leg in the static GameData, and calls showMenu so a battle opens; the
 * battle's random source is then fixed. Each test overwrites the hand with deal, sends keys with
 * press, and waits in endOfTurn for the animation to end before checking the bars, picks and
 * result. redBars hold health and blueBars rage, index 0 for the player and 1 for the enemy;
 * GameData is shared by every screen and is reset before each test by GameTestCase.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleTest extends GameTestCase
{
    /** Enters the map and opens the battle that ends a walk on the given leg, as stepPath does. */
    static BattleCanvas battle(int location, int segment) throws Exception
    {
        command(shown(EndCanvas.class), "进入");
        shown(MapCanvas.class);
        // showMenu reads these fields to choose the battle, so they must be set before it is
        // called.
        GameData.selection = GameData.prevSelection = location;
        GameData.segment = segment;
        SMMIDlet.getInstance().showMenu();
        // The source is fixed before any key is sent, so the first turn already uses the fixed
        // rolls.
        return rig(shown(BattleCanvas.class));
    }

    /** From here on the enemy always plays a 1 of type 1, and every new card is a 1 of type 1. */
    static BattleCanvas rig(BattleCanvas battle)
    {
        return rig(battle, 0);
    }

    /** From here on every roll is this number. */
    static BattleCanvas rig(BattleCanvas battle, final int roll)
    {
        // Only the no-argument nextInt is overridden, so only draws the canvas makes through that
        // form return the fixed roll; java.util.Random's bounded nextInt does not call it.
        battle.random = new Random()
        {
            public int nextInt()
            {
                return roll;
            }
        };
        return battle;
    }

    /** Plays a 9 of type 1 against an enemy with 1 health and no specials left. */
    static void win(BattleCanvas battle)
    {
        rig(battle);
        // With 1 health left, any hit ends the battle, and with no specials left the enemy cannot
        // heal first.
        battle.redBars[1] = 1;
        battle.specialsLeft = 0;
        // All six slots hold the same 9, so the win does not depend on where the cursor is.
        deal(battle, new int[] {1, 1, 1, 1, 1, 1}, new int[] {9, 9, 9, 9, 9, 9});
        // The first FIRE picks the card under the cursor and moves the cursor to 12. The second
        // FIRE plays the turn.
        press(battle, Canvas.FIRE, Canvas.FIRE);
        endOfTurn(battle);
    }

    static void deal(BattleCanvas battle, int[] types, int[] values)
    {
        // Exactly six entries are copied, so a shorter array throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(types, 0, battle.cardTypes, 0, 6);
        System.arraycopy(values, 0, battle.cardValues, 0, 6);
    }

    static void press(BattleCanvas battle, int... actions)
    {
        // getKeyCode turns a game action into the canvas's own key code, so keyPressed gets what a
        // phone would send.
        for (int i = 0; i < actions.length; i++)
            battle.keyPressed(battle.getKeyCode(actions[i]));
    }

    /** Waits for the turn's animation to end and the next turn, or the battle's result, to begin. */
    static void endOfTurn(final BattleCanvas battle)
    {
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean()
            {
                // Slot 4 is clear again once a new turn starts, and battleResult is set once the
                // battle ends; either one ends the wait. The animation flag must also be off, and
                // the wait fails after 20 seconds.
                return !GameData.animating && (battle.selectedSlots[4] == 0 || battle.battleResult != 0);
            }
        }, 20);
    }

    @Test
    public void aTurnPlaysThePickedCardAgainstTheEnemyAndRefillsIt() throws Exception
    {
        BattleCanvas battle = battle(1, 1);
        deal(battle, new int[] {3, 1, 2, 3, 2, 3}, new int[] {5, 9, 5, 5, 5, 5});
        // RIGHT moves the cursor from slot 0 to slot 1, which holds the 9 of type 1, and FIRE
        // picks it.
        press(battle, Canvas.RIGHT, Canvas.FIRE);
        assertEquals(12, battle.cursor);
        press(battle, Canvas.FIRE);
        // A 9 of type 1 beats the enemy's 1: 9 damage, and 1 rage for the hit.
        assertTrue(GameData.animating);
        assertArrayEquals(new int[] {38, 29}, battle.redBars);
        assertArrayEquals(new int[] {20, 19}, battle.blueBars);
        // The frame is painted while the animation runs, so drawing mid-turn is exercised; it must
        // not throw.
        battle.paint(Image.createImage(162, 180).getGraphics());
        endOfTurn(battle);
        // The played slot is refilled with a 1 because the random source is fixed, its pick is
        // cleared, and the cursor returns to that slot.
        assertEquals(1, battle.cardValues[1]);
        assertEquals(0, battle.selectedSlots[1]);
        assertEquals(1, battle.cursor);
    }

    /** Gives the player one of the given special, as beating that location's enemy does. */
    static void hold(int special)
    {
        // Both the per-special count and the total go up, so specialCardCount stays equal to the
        // sum of specialCards.
        GameData.specialCards[special - 1]++;
        GameData.specialCardCount++;
    }

    @Test
    public void bothSidesPlayingSpecial1HealAndTheBattleGoesOn() throws Exception
    {
        hold(1);
        BattleCanvas battle = battle(1, 3);
        // One special left lets the enemy play its special this turn.
        battle.specialsLeft = 1;
        battle.redBars[0] = 20;
        // Below 14 health, the enemy of location 1 plays its special 1.
        battle.redBars[1] = 10;
        deal(battle, new int[] {1, 4, 3, 1, 2, 3}, new int[] {3, 4, 5, 6, 7, 8});
        // This starts at 1 so the test can see the played type 4 card take it back to 0.
        battle.comboCardCount = 1;
        press(battle, Canvas.UP, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
        assertEquals(0, GameData.specialCards[0]);
        assertEquals(1, battle.selectedSlots[3]);
        // The type 4 card played no longer counts against the limit of four.
        assertEquals(0, battle.comboCardCount);
        // Only the direction is checked: both sides healed. The amounts are not checked.
        assertTrue(battle.redBars[0] > 20 && battle.redBars[1] > 10);
        endOfTurn(battle);
        assertEquals(0, battle.battleResult);
        // The battle is still running, so a new pick moves the cursor to 12 again.
        press(battle, Canvas.FIRE);
        assertEquals(12, battle.cursor);
    }

    @Test
    public void aSpecialWithNoSecondCardOfTheSameTypePlaysTheOneCard() throws Exception
    {
        hold(4);
        hold(4);
        BattleCanvas battle = battle(1, 1);
        // The 9 in slot 0 is the only type 1 card, so special 4 finds no partner of the same type
        // for it.
        deal(battle, new int[] {1, 2, 3, 4, 4, 4}, new int[] {9, 5, 5, 5, 5, 5});
        press(battle, Canvas.UP, Canvas.FIRE, Canvas.FIRE);
        // Cancel gives the special back.
        press(battle, Canvas.DOWN, Canvas.FIRE);
        // Both held copies are back after the cancel.
        assertEquals(2, GameData.specialCards[3]);
        assertEquals(0, battle.selectedSlots[0] + battle.selectedSlots[1]);
        press(battle, Canvas.UP, Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
        // Once a special is chosen, the cursor stays in the hand and no second special is taken.
        assertEquals(6, battle.cursor);
        press(battle, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.FIRE);
        assertEquals(12, battle.cursor);
        press(battle, Canvas.FIRE);
        // Only the 9 lands, so 38 − 9 leaves 29, the same as a plain play.
        assertEquals(29, battle.redBars[1]);
        endOfTurn(battle);
        assertEquals(0, battle.battleResult);
    }

    @Test
    public void special2SwapsThePlaysAndSpecial3CarriesTheEnemysDamageBack() throws Exception
    {
        hold(2);
        hold(3);
        BattleCanvas battle = battle(1, 1);
        // Slots 0 and 1 hold the only two type 1 cards, 5 and 4.
        deal(battle, new int[] {1, 1, 2, 3, 2, 3}, new int[] {5, 4, 5, 5, 5, 5});
        press(battle, Canvas.UP, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
        // The enemy's 1 is the player's now, and the player's 9 hits the player.
        assertArrayEquals(new int[] {29, 38}, battle.redBars);
        endOfTurn(battle);
        // The hand is dealt again because the first turn's slots were refilled with 1s.
        deal(battle, new int[] {1, 1, 2, 3, 2, 3}, new int[] {5, 4, 5, 5, 5, 5});
        press(battle, Canvas.UP, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
        // The enemy's 1 is blocked and lands on the enemy with the player's 9.
        assertArrayEquals(new int[] {29, 28}, battle.redBars);
        endOfTurn(battle);
    }

    @Test
    public void aType4CardTakesAPartnerCancelClearsThePicksAndTiesGoToTheSideWithMoreRage() throws Exception
    {
        BattleCanvas battle = battle(1, 1);
        deal(battle, new int[] {4, 3, 2, 3, 1, 3}, new int[] {4, 5, 5, 5, 1, 5});
        // Picking the type 4 card moves the cursor to slot 3 to look for its partner.
        press(battle, Canvas.FIRE);
        assertEquals(3, battle.cursor);
        // FIRE picks a partner, and DOWN with FIRE cancels; both picks are cleared.
        press(battle, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
        assertEquals(0, battle.selectedSlots[1] + battle.selectedSlots[2]);
        press(battle, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
        // 4 and 5 make a 9 of the partner's type 2, which also drains 9 rage.
        assertArrayEquals(new int[] {38, 29}, battle.redBars);
        assertArrayEquals(new int[] {28, 10}, battle.blueBars);
        endOfTurn(battle);
        deal(battle, new int[] {1, 3, 3, 3, 3, 3}, new int[] {1, 5, 5, 5, 5, 5});
        // A 1 of type 1 meets the enemy's 1 of type 1 for a tie.
        press(battle, Canvas.FIRE, Canvas.FIRE);
        // A tie: the side with more rage takes 2 health and gains 1 rage.
        assertArrayEquals(new int[] {38, 27}, battle.redBars);
        // The player's 28 rage is more than the enemy's 10, so the enemy goes from 29 to 27 health
        // and the player's rage goes from 28 to 29.
        assertArrayEquals(new int[] {29, 10}, battle.blueBars);
        endOfTurn(battle);
    }

    @Test
    public void helpShowsTheHelpScreenAndBackReturnsToTheBattle() throws Exception
    {
        BattleCanvas battle = battle(1, 1);
        command(battle, "帮助");
        assertArrayEquals(new String[] {"返回", "退出"}, labels(battle));
        Image screen = Image.createImage(162, 180);
        battle.paint(screen.getGraphics());
        // The top-left pixel of the painted frame matches the help image, so help is drawn over
        // the battle.
        assertEquals(pixel(GameData.helpImage, 0, 0), pixel(screen, 0, 0));
        command(battle, "返回");
        assertArrayEquals(new String[] {"帮助", "退出"}, labels(battle));
        // Back clears the help flag as well as the commands.
        assertFalse(GameData.helpShown);
    }

    @Test
    public void aLossResetsAllProgressAndShowsTheTitle() throws Exception
    {
        hold(1);
        BattleCanvas battle = battle(2, 3);
        battle.specialsLeft = 0;
        // With 1 health, 0 rage and no enemy specials, a tie against the enemy's 1 makes the
        // player take the 2 damage and lose.
        battle.redBars[0] = 1;
        battle.blueBars[0] = 0;
        deal(battle, new int[] {1, 3, 3, 3, 3, 3}, new int[] {1, 5, 5, 5, 5, 5});
        press(battle, Canvas.FIRE, Canvas.FIRE);
        endOfTurn(battle);
        // battleResult 1 marks this loss.
        assertEquals(1, battle.battleResult);
        // LEFT leaves the result screen.
        press(battle, Canvas.LEFT);
        assertArrayEquals(new String[] {"进入", "退出"}, labels(shown(EndCanvas.class)));
        // The held special and the walk's leg are both reset, as if starting a new game.
        assertEquals(0, GameData.specialCards[0]);
        assertEquals(0, GameData.segment);
    }

    @Test
    public void beatingTheLastEnemyShowsTheVictoryAndStartsANewGame() throws Exception
    {
        for (int special = 1; special <= 4; special++)
            hold(special);
        BattleCanvas battle = battle(5, 3);
        // Below 14 health it plays a special; with every roll 2 that is special 3 with a pair of
        // type 3, which blocks the player's type 3.
        rig(battle, 2);
        battle.redBars[1] = 10;
        deal(battle, new int[] {3, 3, 3, 3, 3, 3}, new int[] {1, 1, 1, 1, 1, 1});
        press(battle, Canvas.FIRE, Canvas.FIRE);
        // Slot 4 holds the enemy's special 3.
        assertEquals(3, battle.selectedSlots[4]);
        endOfTurn(battle);
        // With the enemy still at 10 health, win sets it to 1 and plays the 9s.
        win(battle);
        press(battle, Canvas.FIRE);
        EndCanvas title = shown(EndCanvas.class);
        assertEquals("您已经战胜所有对手顺利完成了这个游戏", title.message);
        assertArrayEquals(new String[] {"退出", "重来"}, labels(title));
        command(title, "重来");
        shown(MapCanvas.class);
        assertEquals(0, GameData.specialCards[0]);
        // The new game brings maxIndex back to 4.
        assertEquals(4, GameData.maxIndex);
    }
}
