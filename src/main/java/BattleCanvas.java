/*
 * Runs one card battle on a MIDP canvas between the player (left) and an enemy (right), with the
 * state shared through GameData's static fields. startBattle resets the bars and deals six cards.
 * keyPressed then moves a cursor over the hand, the special cards and two side buttons, recording
 * choices in selectedSlots. Playing a turn calls planEnemyMove, then resolveAttacks, which uses
 * applyHit and setAnimation to change the health and rage bars and queue animation frames. A new
 * thread then steps run() through the frames and calls beginTurn, which checks for a knockout and
 * deals new cards into the played positions. paint draws everything from this state, showNotify
 * loads the images and hideNotify drops them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The event thread (keyPressed, paint) and the animation thread (run) both use these fields. While
 * GameData.animating is true, keys do nothing but repaint, so the selection is not edited during a
 * turn's animation.
 */
public final class BattleCanvas extends Canvas implements Runnable, CommandListener
{

	/**
	 * Every drawImage uses this top-left anchor, so each coordinate is the image's top-left
	 * corner.
	 */
	int anchor = Graphics.TOP | Graphics.LEFT;
	// 左右生命值和怒气值
	int[] blueBars = new int[2];
	/**
	 * Index 0 is the player and 1 the enemy. Each value is drawn as a bar width in pixels, so 38
	 * is a full bar. beginTurn clamps health to 0..38, and rage is capped at 38 when raised and
	 * floored at 0 when drained.
	 */
	int[] redBars = new int[2];
	// 左右角色位置
	int leftSpriteX;
	/**
	 * paint recomputes both positions from step on every frame.
	 */
	int rightSpriteX;
	// 玩家卡牌类型、数值与已选位置
	int[] cardTypes = new int[6];
	/**
	 * Values are 1 to 9 and types are 1 to 4; special 1 rewrites the played cards' types to 5.
	 */
	int[] cardValues = new int[6];
	/**
	 * Slot 0 is the player's special (1 to 4, 0 for none), and slots 1 and 2 are the 1-based hand
	 * positions of the played cards (0 for none). Slot 3 is the enemy's special, and slots 4 and 5
	 * are the enemy card types, with their values in enemyValues.
	 */
	int[] selectedSlots = new int[6];
	// 对方出牌数值
	int[] enemyValues = new int[2];
	// 左右角色动画
	int[] rightFrames = { 0, 1, 2, 1, 2, 1, 2, 0, 0, 0, 0, 0 };
	/**
	 * Entries 0 to 6 are the fixed approach frames. setAnimation fills entries 7 to 11 for each
	 * turn and beginTurn clears them. step indexes both arrays, and each value times 50 gives the
	 * source x in the sprite strip.
	 */
	int[] leftFrames = { 0, 1, 2, 1, 2, 1, 2, 0, 0, 0, 0, 0 };
	/**
	 * Values 1 to 6 are hand cards, 7 to 10 are specials 1 to 4, 11 is the cancel button and 12 is
	 * the play button.
	 */
	int cursor = 1;// 光标位置
	/**
	 * Set by applyHit from the attacker's rage: 2 at full rage, 1 at any rage and 0 at none.
	 */
	int[] multipliers = new int[2];
	/**
	 * The turn's totals, player at index 0 and enemy at index 1. Special 2 swaps the two entries.
	 */
	int[] damage = new int[2];
	/**
	 * Number of steps run() plays, either 10 or 12. The last setAnimation call in a turn decides
	 * it.
	 */
	int animLength;
	/**
	 * The type that decides the player's hit this turn; 5 means special 1 was used.
	 */
	int playerType;
	/**
	 * Zero-based hand positions of the played cards, hidden from the hand row by paint; -1 means
	 * none.
	 */
	int[] lockedSlots = new int[2];
	int enemyType;
	// 动画帧
	int step;
	/**
	 * Enemy specials still available to planEnemyMove this battle.
	 */
	int specialsLeft;
	/**
	 * Milliseconds slept per animation step; run raises it to 500 for the last frames and restores
	 * 250 at the end.
	 */
	int frameDelay = 250;
	/**
	 * Type 4 cards now in play; rollCard caps it at 4 and playing a type 4 card lowers it again.
	 */
	int comboCardCount;
	/**
	 * Damage absorbed by special 3 from a type 1 or 2 play, added to the next applyHit's defender.
	 * beginTurn zeroes it every turn.
	 */
	int carryDamage = 0;
	Random random;
	/**
	 * Lets UP reach the specials; set at turn start when any special is held, and cleared once one
	 * is chosen.
	 */
	boolean specialReady = false;
	/**
	 * Chooses which label the command gets when result 1 sends the game to the end screen.
	 */
	boolean canRetry = false;
	/**
	 * 0 while fighting. Result 1 leads to the end screen, while 2 and 3 return to the map, and 3
	 * also awards a special. paint also draws it as a banner at row 100 + result * 20.
	 */
	int battleResult;

	public BattleCanvas()
	{
		// Seeded from the clock, so each battle deals differently.
		random = new Random(System.currentTimeMillis());
		addCommand(GameData.helpCommand);
		addCommand(GameData.exitCommand);
		setCommandListener(this);
	}

	/**
	 * Call before a battle begins. Both bars are refilled, the enemy's special budget is set from
	 * GameData.segment, a full hand is dealt and the per-turn state is cleared.
	 */
	public void startBattle()
	{
		battleResult = 0;
		comboCardCount = 0;
		// -1 matches no hand index, so no card is hidden.
		lockedSlots[0] = lockedSlots[1] = -1;
		// 初始化生命值和怒气值
		redBars[0] = redBars[1] = 38;
		blueBars[0] = blueBars[1] = 19;
		if (GameData.segment == 3)
		{
			// Outside segment 3, prevSelection picks the enemy; inside it, a value of 5 becomes 0
			// and grants 20 specials instead of 5.
			if (GameData.prevSelection == 5)
			{
				GameData.prevSelection = 0;
				specialsLeft = 20;
			}
			else
			{
				specialsLeft = 5;
			}
		}
		else
		{
			// % keeps the sign of nextInt, and abs makes it 0..3. For example, -7 % 4 is -3, abs
			// gives 3, and adding 5 gives 8.
			GameData.prevSelection = Math.abs(random.nextInt() % 4) + 5; // 5或6或7或8
			// With zero specials left, planEnemyMove always plays a normal card.
			specialsLeft = 0;
		}
		// 生成六张牌（0-5）
		for (int i = 0; i < 6; i++)
		{
			// The same index serves as both value index and type index, so the value and type of
			// hand card i stay aligned.
			rollCard(cardValues, cardTypes, i, i);
		}
		// selectedSlots[1] is normally 0 here, so beginTurn mostly just clears the per-turn state.
		beginTurn();
	}

	/**
	 * Runs at battle start and after each animation. If a card was played, it clamps health and
	 * decides any result, and if the battle goes on it refills the played positions. It then
	 * clears the cursor, types, damages, enemy values, frames 7 to 11 and all six selection slots.
	 */
	private void beginTurn()
	{
		// Re-arms UP on the specials whenever any are held.
		if (GameData.specialCardCount > 0)
		{
			specialReady = true;
		}
		carryDamage = 0;
		if (selectedSlots[1] > 0)
		{
			lockedSlots[0] = lockedSlots[1] = -1;
			// 限制生命值范围
			if (redBars[0] > 38)
			{
				redBars[0] = 38;
			}
			else if (redBars[0] < 0)
			{
				redBars[0] = 0;
			}
			if (redBars[1] > 38)
			{
				redBars[1] = 38;
			}
			else if (redBars[1] < 0)
			{
				redBars[1] = 0;
			}
			// The player's knockout is checked first, so if both sides reach 0 the result is 1.
			if (redBars[0] == 0)
			{
				battleResult = 1;
				return;
			}
			if (redBars[1] == 0)
			{
				// With prevSelection 0 the result is 1 with retry; with 1 to 4 it is 3 plus a
				// special; with 5 to 8 it is 2.
				if (GameData.prevSelection == 0)
				{
					battleResult = 1;
					canRetry = true;
				}
				else if (GameData.prevSelection < 5)
				{
					battleResult = 3;
					// 获得对应的怒气技
					GameData.specialCards[GameData.prevSelection - 1]++;
					GameData.specialCardCount++;
				}
				else
				{
					battleResult = 2;
				}
				// The early return keeps selectedSlots and step, so the final frame and the played
				// cards stay on screen.
				return;
			}
			step = 0;
			// 补充已出的牌
			rollCard(cardValues, cardTypes, selectedSlots[1] - 1, selectedSlots[1] - 1);
			if (selectedSlots[2] != 0)
			{
				rollCard(cardValues, cardTypes, selectedSlots[2] - 1, selectedSlots[2] - 1);
			}
		}
		cursor = 1;
		enemyType = 0;
		playerType = 0;
		animLength = 0;
		// One loop clears damage and enemy values for i < 2, frames 7 to 11 for i < 5, and all six
		// selection slots.
		for (int i = 0; i < 6; i++)
		{
			if (i < 2)
			{
				enemyValues[i] = damage[i] = 0;
			}
			if (i < 5)
			{
				leftFrames[i + 7] = rightFrames[i + 7] = 0;
			}
			selectedSlots[i] = 0;
		}
	}

	/**
	 * The help image covers everything while helpShown is set. Otherwise every sprite-sheet cell
	 * is cut out with drawClipped.
	 */
	protected void paint(Graphics g)
	{
		if (!GameData.helpShown)// 未显示帮助画面
		{
			g.drawImage(GameData.backgroundImage, 0, 0, anchor);// 底板
			// Face row 0 uses column prevSelection for values 0 to 4, and row 1 (y 20) uses column
			// prevSelection - 5 for values 5 to 8.
			if (GameData.prevSelection < 5)
			{
				drawClipped(g, GameData.faceImage, 82, 1, 20 * (GameData.prevSelection), 0, 20, 20);
			}
			else
			{
				drawClipped(g, GameData.faceImage, 82, 1, 20 * (GameData.prevSelection - 5), 20, 20, 20);
			}
			// 生命值
			g.setColor(255, 0, 0);
			// Bar width equals the bar value, so a value of 38 is a 38-pixel bar.
			g.fillRect(30, 3, redBars[0], 5);
			g.fillRect(111, 3, redBars[1], 5);
			// 怒气值
			g.setColor(0, 0, 255);
			g.fillRect(30, 13, blueBars[0], 5);
			g.fillRect(111, 13, blueBars[1], 5);
			// 战斗场地
			drawClipped(g, GameData.fieldImage, 0, 37, 0, 70 * (GameData.prevSelection > 4 ? GameData.prevSelection - 4 : GameData.prevSelection), 162, 70);
			// 双方已出的牌
			for (int i = 1; i < 3; i++)
			{
				// Type glyphs come from row y 8 at column (type - 1) * 11, and value glyphs from
				// row 0 at column (value - 1) * 11.
				if (selectedSlots[i] > 0)
				{
					drawClipped(g, GameData.cardImage, 1 + (i - 1) * 19, 123, 0, 0, 18, 26);
					// 牌的类型
					drawClipped(g, GameData.wordsImage, 5 + (i - 1) * 19, 126, (cardTypes[selectedSlots[i] - 1] - 1) * 11, 8, 11, 8);
					// 牌的数值
					drawClipped(g, GameData.wordsImage, 5 + (i - 1) * 19, 137, (cardValues[selectedSlots[i] - 1] - 1) * 11, 0, 11, 8);
				}
				else
				{
					drawClipped(g, GameData.cardImage, 1 + (i - 1) * 19, 123, 18, 0, 18, 26);
				}
				// The enemy's types come from slots 4 and 5 and its values from enemyValues.
				if (selectedSlots[i + 3] > 0)
				{
					drawClipped(g, GameData.cardImage, 124 + (i - 1) * 19, 123, 0, 52, 18, 26);
					// 牌的类型
					drawClipped(g, GameData.wordsImage, 128 + (i - 1) * 19, 126, (selectedSlots[i + 3] - 1) * 11, 8, 11, 8);
					// 牌的数值
					drawClipped(g, GameData.wordsImage, 128 + (i - 1) * 19, 137, (enemyValues[i - 1] - 1) * 11, 0, 11, 8);
				}
				else
				{
					drawClipped(g, GameData.cardImage, 124 + (i - 1) * 19, 123, 18, 52, 18, 26);
				}
			}
			// 怒气技牌
			for (int i = 0; i < 4; i++)
			{
				// The count glyph is count - 1 in the digit row. Cards sit at 43 + i * 19,
				// matching cursor positions 7 to 10.
				if (GameData.specialCards[i] > 0)
				{
					drawClipped(g, GameData.cardImage, 43 + i * 19, 123, 0, 26, 18, 26);
					drawClipped(g, GameData.wordsImage, 47 + i * 19, 126, (i + 4) * 11, 8, 11, 8);
					// 剩余个数
					drawClipped(g, GameData.wordsImage, 47 + i * 19, 137, (GameData.specialCards[i] - 1) * 11, 0, 11, 8);
				}
				else
				{
					drawClipped(g, GameData.cardImage, 43 + i * 19, 123, 18, 26, 18, 26);
				}
			}
			// 待选牌
			for (int i = 0; i < 6; i++)
			{
				// Played cards leave a gap in the hand row until beginTurn clears lockedSlots.
				if (lockedSlots[0] != i && lockedSlots[1] != i)
				{
					drawClipped(g, GameData.cardImage, 3 + i * 19, 151, 0, 0, 18, 26);
					drawClipped(g, GameData.wordsImage, 7 + i * 19, 154, (cardTypes[i] - 1) * 11, 8, 11, 8);
					drawClipped(g, GameData.wordsImage, 7 + i * 19, 165, (cardValues[i] - 1) * 11, 0, 11, 8);
				}
			}
			// 敌我双方角色
			if (GameData.animating || battleResult != 0)
			{
				// Steps 0 to 5 move each sprite 8 pixels inward; step 3, for example, puts them at
				// 25 and 87. From step 6 on they stand at 53 and 69.
				if (step < 6)// 双方向中间靠拢
				{
					leftSpriteX = 1 + step * 8;
					rightSpriteX = 111 - step * 8;
				}
				else
				{
					leftSpriteX = 53;
					rightSpriteX = 69;
				}
				drawClipped(g, GameData.playerImage, leftSpriteX, 64, 50 * leftFrames[step], 0, 50, 35);
				// The enemy row uses the same prevSelection mapping as the face.
				drawClipped(g, GameData.enemyImage, rightSpriteX, 64, 50 * rightFrames[step],
						35 * (GameData.prevSelection > 4 ? GameData.prevSelection - 5 : GameData.prevSelection), 50, 35);
			}
			else
			{
				// Idle pose, frame 0 at the home positions.
				drawClipped(g, GameData.playerImage, 3, 64, 0, 0, 50, 35);
				drawClipped(g, GameData.enemyImage, 109, 64, 0, 35 * (GameData.prevSelection > 4 ? GameData.prevSelection - 5 : GameData.prevSelection), 50, 35);
			}
			// 指示符
			if (selectedSlots[0] != 0 && step == 0)
			{
				// Markers show only while step is 0, that is, while choosing.
				g.drawImage(GameData.selectedImage, (selectedSlots[0] - 1) * 19 + 43, 123, anchor);
			}
			for (int i = 1; i < 3; i++)
			{
				if (selectedSlots[i] != 0 && step == 0)
				{
					g.drawImage(GameData.selectedImage, (selectedSlots[i] - 1) * 19 + 3, 151, anchor);
				}
			}
			// 光标
			if (cursor < 7)
			{
				// Hand cursor x is 9 + (c - 1) * 19 and special cursor x is 49 + (c - 7) * 19. The
				// side cursor sits at y 166 for 11 and y 155 for 12.
				g.drawImage(GameData.cursorImage, (cursor - 1) * 19 + 9, 174, anchor);
			}
			else if (cursor < 11)
			{
				g.drawImage(GameData.cursorImage, (cursor - 7) * 19 + 49, 146, anchor);
			}
			else
			{
				g.drawImage(GameData.sideCursorImage, 150, 166 - (cursor - 11) * 11, anchor);
			}
			if (selectedSlots[0] > 0)
			{
				// Banner at row 100 for the player's special. The enemy banner row is taken from
				// prevSelection.
				drawClipped(g, GameData.superImage, 0, 37, 0, 100, 81, 20);
			}
			if (selectedSlots[3] > 0)
			{
				drawClipped(g, GameData.superImage, 81, 37, 0, GameData.prevSelection * 20, 81, 20);
			}
			// The result banner goes on the left and row 180 on the right.
			if (battleResult > 0)
			{
				drawClipped(g, GameData.superImage, 0, 37, 0, 100 + battleResult * 20, 81, 20);
				drawClipped(g, GameData.superImage, 81, 37, 0, 180, 81, 20);
			}
		}
		else
		{
			g.drawImage(GameData.helpImage, 0, 0, anchor);// 帮助画面
		}
	}

	/**
	 * Once battleResult is set, any key leaves the battle. Otherwise, while no animation runs,
	 * game actions move and select. Every key ends by repainting the play area below the bars.
	 */
	protected void keyPressed(int keyCode)
	{
		// Restored when no allowed stop exists in the direction moved.
		int savedCursor = cursor;
		if (battleResult > 0)
		{
			if (battleResult > 1)
			{
				// Results 2 and 3 keep progress and return to the map.
				GameData.prevSelection = GameData.selection;
				SMMIDlet.getInstance().showMapScreen();
				SMMIDlet.getInstance().updateMap();
				return;
			}
			else
			{
				// 恢复开局状态
				GameData.selection = GameData.prevSelection = 0;
				// Result 1 wipes the map points, specials, flags and segment back to their opening
				// values.
				GameData.pointX[0] = GameData.pointX[1] = GameData.pointX[2] = GameData.pointX[3] = GameData.pointY[0] = GameData.pointY[1] = GameData.pointY[2] = GameData.pointY[3] = 0;
				GameData.specialCards[0] = GameData.specialCards[1] = GameData.specialCards[2] = GameData.specialCards[3] = 0;
				GameData.curY = GameData.curX = 0;
				GameData.moving = false;
				GameData.soundEnabled = false;
				GameData.animating = false;
				GameData.helpShown = false;
				GameData.segment = 0;
				GameData.maxIndex = 4;
				GameData.specialCardCount = 0;
				// The label is chosen here, before the end screen is shown.
				if (canRetry)
				{
					GameData.startCommand = new Command("重来", Command.ITEM, 1);
				}
				else
				{
					GameData.startCommand = new Command("进入", Command.ITEM, 1);
				}
				SMMIDlet.getInstance().showEndScreen();
				return;
			}
		}
		else if (!GameData.animating)
		{// 选卡牌
			switch (getGameAction(keyCode))
			{
			case LEFT:
				// Moves only within 2 to 6 or 8 to 10; at 1, 7, 11 and 12 LEFT does nothing.
				if (cursor > 1 && cursor < 11)
				{
					if (cursor < 7)
					{
						cursor--;
						// Skips the first played card. With no special after a type 4 first card,
						// it skips types 3 and 4. With a special above 1 and a first card chosen,
						// it skips cards of another type.
						while (cursor == selectedSlots[1] || selectedSlots[0] == 0 && selectedSlots[1] > 0
								&& cardTypes[selectedSlots[1] - 1] == 4 && cardTypes[cursor - 1] > 2
								|| selectedSlots[0] > 1 && selectedSlots[1] != 0
								&& cardTypes[selectedSlots[1] - 1] != cardTypes[cursor - 1])
						{
							if (cursor > 1)
							{
								cursor--;
							}
							else
							{
								cursor = savedCursor;
								break;
							}
						}
					}
					else if (cursor > 7)
					{
						cursor--;
						// Skips specials whose count is 0.
						while (GameData.specialCards[cursor - 7] == 0)
						{
							if (cursor > 7)
							{
								cursor--;
							}
							else
							{
								cursor = savedCursor;
								break;
							}
						}
					}
				}
				break;
			case RIGHT:
				if (cursor < 6)
				{
					cursor++;
					// Same skip rules as LEFT, except the type match applies with any special, not
					// only specials above 1.
					while (cursor == selectedSlots[1] || selectedSlots[0] == 0 && selectedSlots[1] > 0
							&& cardTypes[selectedSlots[1] - 1] == 4 && cardTypes[cursor - 1] > 2
							|| selectedSlots[0] > 0 && selectedSlots[1] != 0
							&& cardTypes[selectedSlots[1] - 1] != cardTypes[cursor - 1])
					{
						if (cursor < 6)
						{
							cursor++;
						}
						else
						{
							cursor = savedCursor;
							break;
						}
					}
				}
				else if (cursor > 6 && cursor < 10)
				{
					cursor++;
					// Moves right through specials 8 to 10, skipping empty ones.
					while (GameData.specialCards[cursor - 7] == 0)
					{
						if (cursor < 10)
						{
							cursor++;
						}
						else
						{
							cursor = savedCursor;
							break;
						}
					}
				}
				break;
			case UP:
				if (cursor < 7 && specialReady)
				{
					// 跳到第一个可用的怒气技
					cursor = 7;
					// The loop stops only on a nonzero count, so it relies on specialReady meaning
					// at least one special count is above 0.
					while (GameData.specialCards[cursor - 7] == 0)
					{
						if (cursor < 10)
						{
							cursor++;
						}
					}
				}
				else if (cursor == 11)
				{
					cursor = 12;
				}
				break;
			case DOWN:
				// DOWN from specials returns to the first hand card, and from play (12) to cancel
				// (11).
				if (cursor > 6 && cursor < 10)
				{
					cursor = 1;
				}
				else if (cursor == 12)
				{
					cursor = 11;
				}
				break;
			case FIRE:
				if (cursor < 7)// 选择自己的牌
				{
					// Without a special, a type 4 first card needs a partner of type 1 or 2. The
					// cursor moves to the first such card, and if none exists the pick is undone.
					// Any other first card goes straight to play.
					if (selectedSlots[0] == 0)
					{
						if (selectedSlots[1] == 0)
						{
							selectedSlots[1] = cursor;
							if (cardTypes[selectedSlots[1] - 1] == 4)// 需要再选一张类型不大于2的牌
							{
								cursor = 1;
								while (cardTypes[cursor - 1] > 2)
								{
									if (cursor < 6)
									{
										cursor++;
									}
									else
									{
										selectedSlots[1] = 0;
										cursor = 1;
										break;
									}
								}
							}
							else
							{
								cursor = 12;
							}
						}
						else
						{
							// The skip rules in LEFT and RIGHT already kept the cursor off
							// disallowed cards.
							selectedSlots[2] = cursor;
							cursor = 12;
						}
					}
					else
					{
						// With a special, the cursor moves to the first other card, of the same
						// type when the special is above 1. If none exists it goes to play, and a
						// single card is played.
						if (selectedSlots[1] == 0)
						{
							selectedSlots[1] = cursor;
							cursor = 1;
							while (cursor == selectedSlots[1]
									|| selectedSlots[0] > 1
									&& cardTypes[selectedSlots[1] - 1] != cardTypes[cursor - 1])
							{
								if (cursor < 6)
								{
									cursor++;
								}
								else
								{
									cursor = 12;
									break;
								}
							}
						}
						else
						{
							selectedSlots[2] = cursor;
							cursor = 12;
						}
					}
				}
				else if (cursor < 11)// 选怒气技
				{
					// Cursor 7 to 10 maps to special 1 to 4 and specialCards index 0 to 3.
					selectedSlots[0] = cursor - 6;
					// The count drops only when above 0, and the cancel button refunds it.
					if (GameData.specialCards[cursor - 7] > 0)
					{
						GameData.specialCards[cursor - 7]--;
						GameData.specialCardCount--;
					}
					cursor = 1;
					while (cursor == 4)
					{
						if (cursor < 6)
						{
							cursor++;
						}
						else
						{
							cursor = 12;
							break;
						}
					}
					// Cleared so UP cannot pick a second special this turn.
					specialReady = false;
				}
				else if (cursor == 12)// 出牌
				{
					// The enemy slots must be filled before resolveAttacks reads them, and
					// lockedSlots is set only after the played positions are final.
					planEnemyMove();
					resolveAttacks();
					lockedSlots[0] = selectedSlots[1] - 1;
					if (selectedSlots[2] != 0)
					{
						// With a single card, lockedSlots[1] stays -1.
						lockedSlots[1] = selectedSlots[2] - 1;
					}
					// While animating is true, run() animates the turn and keys are ignored.
					GameData.animating = true;
					// run() clears animating and calls beginTurn when the frames end.
					new Thread(this).start();
				}
				else
				{
					// 撤销已选
					if (selectedSlots[0] == 0)
					{
						// Without a special, only the cards are cleared; with one, it is refunded
						// and the whole selection is reset.
						selectedSlots[1] = selectedSlots[2] = 0;
					}
					else
					{
						// 退回怒气技
						GameData.specialCards[selectedSlots[0] - 1]++;
						GameData.specialCardCount++;
						specialReady = true;
						selectedSlots[0] = selectedSlots[1] = selectedSlots[2] = 0;
					}
					cursor = 1;
				}
				// Asks for a collection after each FIRE.
				System.gc();
				break;
			default:
				break;
			}
		}
		// Repaints only y 37 to 180; the bars and face above are redrawn on full repaints.
		repaint(0, 37, 162, 143);
	}

	/**
	 * Sets each side's total and deciding type, applies the specials, then compares. A type 5 side
	 * is hit by the other side; otherwise the higher total hits, and a tie goes to the higher
	 * rage. For example, a player type 2 value 6 against an enemy type 1 value 4, with no
	 * specials, gives applyHit(2, 7, 0, 1).
	 */
	private void resolveAttacks()
	{
		// 玩家出牌
		if (selectedSlots[0] == 0)
		{
			// A type 4 card combines with a second card: the values add and the second card's type
			// decides the hit. Playing it frees one place in the comboCardCount limit.
			if (cardTypes[selectedSlots[1] - 1] != 4)
			{
				damage[0] = cardValues[selectedSlots[1] - 1];
				playerType = cardTypes[selectedSlots[1] - 1];
			}
			else
			{
				comboCardCount--;
				damage[0] = cardValues[selectedSlots[1] - 1] + cardValues[selectedSlots[2] - 1];
				playerType = cardTypes[selectedSlots[2] - 1];
			}
		}
		else
		{
			if (selectedSlots[0] == 1)
			{
				// Each type 4 card played under special 1 frees its comboCardCount place before
				// both cards become type 5.
				comboCardCount = cardTypes[selectedSlots[1] - 1] == 4 ? comboCardCount - 1 : comboCardCount;
				comboCardCount = cardTypes[selectedSlots[2] - 1] == 4 ? comboCardCount - 1 : comboCardCount;
				playerType = cardTypes[selectedSlots[2] - 1] = cardTypes[selectedSlots[1] - 1] = 5;
				damage[0] = cardValues[selectedSlots[1] - 1] + cardValues[selectedSlots[2] - 1];
			}
			else
			{
				// Specials 2 to 4 use the first card's type and the sum of one or two values.
				playerType = cardTypes[selectedSlots[1] - 1];
				damage[0] = cardValues[selectedSlots[1] - 1] + (selectedSlots[2] == 0 ? 0 : cardValues[selectedSlots[2] - 1]);
			}
			switch (selectedSlots[0])
			{
				case 1:
					// Special 1 heals by the total; beginTurn later clamps health to 38.
					redBars[0] += damage[0];
					break;
			}
		}
		// 对方出牌
		if (selectedSlots[3] == 0)
		{
			// Mirrors the player's rules using the enemy's slots 4 and 5 and enemyValues.
			if (selectedSlots[4] != 4)
			{
				damage[1] = enemyValues[0];
				enemyType = selectedSlots[4];
			}
			else
			{
				damage[1] = enemyValues[0] + enemyValues[1];
				enemyType = selectedSlots[5];
			}
		}
		else
		{
			if (selectedSlots[3] == 1)
			{
				enemyType = 5;
				damage[1] = enemyValues[0] + enemyValues[1];
			}
			else
			{
				enemyType = selectedSlots[4];
				damage[1] = enemyValues[0] + enemyValues[1];
			}
			switch (selectedSlots[3])
			{
				case 1:
					redBars[1] += damage[1];
					break;
				// Enemy special 2 swaps the types and totals, so each side plays the other's
				// cards.
				case 2:
				{
					int j = enemyType;
					enemyType = playerType;
					playerType = j;
					swap(damage, 1, 0);
				}
					break;
				// If both sides use special 3, both totals are cancelled. Otherwise the player's
				// total is cancelled, and kept as carryDamage when its type is 1 or 2.
				case 3:
					if (selectedSlots[0] == 3)
					{
						damage[0] = damage[1] = 0;
					}
					else
					{
						if (playerType == 1 || playerType == 2)
						{
							carryDamage = damage[0];
						}
						damage[0] = 0;
					}
					break;
			}
		}
		// The player's specials 2 and 3 act on the enemy's play, so they wait until it is known.
		switch (selectedSlots[0])
		{
			// If both sides use special 2, this second swap undoes the enemy's.
			case 2:
			{
				int j = enemyType;
				enemyType = playerType;
				playerType = j;
				swap(damage, 1, 0);
			}
				break;
			case 3:
				// The player's special 3 cancels the enemy's total, keeping it as carryDamage for
				// types 1 and 2.
				if (enemyType == 1 || enemyType == 2)
				{
					carryDamage = damage[1];
				}
				damage[1] = 0;
				break;
		}
		// 比较双方结果
		if (playerType == 5 || enemyType == 5)
		{
			// The side without type 5 attacks, with reaction 5 on the type 5 side. If both are
			// type 5, both heal by their own totals.
			if (enemyType != 5)
			{
				applyHit(enemyType, 5, 1, 0);
			}
			else if (playerType != 5)
			{
				applyHit(playerType, 5, 0, 1);
			}
			else
			{
				setAnimation(leftFrames, 5);
				setAnimation(rightFrames, 5);
				redBars[0] += damage[0];
				redBars[1] += damage[1];
			}
		}
		else if (damage[0] > damage[1])
		{
			// When a type 3 card is involved, the loser's type is passed as reaction so a type 3
			// loser takes only the difference. Otherwise reaction 7 is the plain hit.
			if (playerType == 3 || enemyType == 3)
			{
				// For example, a player type 1 total 7 against an enemy type 3 total 4 passes
				// reaction 3, so the hit is (7 - 4) * multiplier. A type 3 winner changes only
				// rage.
				applyHit(playerType, enemyType, 0, 1);
			}
			else
			{// 我打敌人
				applyHit(playerType, 7, 0, 1);
			}
		}
		else if (damage[1] > damage[0])
		{
			if (playerType == 3 || enemyType == 3)
			{
				applyHit(enemyType, playerType, 1, 0);
			}
			else
			{// 敌人打我
				applyHit(enemyType, 7, 1, 0);
			}
		}
		else
		{// 数值相同
			// On a tie the bars change only when the rage values differ.
			if (enemyType == playerType)
			{
				setAnimation(leftFrames, 6);
				setAnimation(rightFrames, 6);
			}
			else
			{
				setAnimation(leftFrames, playerType);
				setAnimation(rightFrames, enemyType);
			}
			// 怒气值高的一方扣对方2点生命
			if (blueBars[0] > blueBars[1])
			{
				// Health floors at 0, and rage rises by 1 up to 38.
				redBars[1] = redBars[1] > 2 ? redBars[1] - 2 : 0;
				blueBars[0] = blueBars[0] == 38 ? 38 : blueBars[0] + 1;
				if (redBars[1] == 0)
				{
					setAnimation(rightFrames, 9);
				}
			}
			else if (blueBars[1] > blueBars[0])
			{
				redBars[0] = redBars[0] > 2 ? redBars[0] - 2 : 0;
				blueBars[1] = blueBars[1] == 38 ? 38 : blueBars[1] + 1;
				if (redBars[0] == 0)
				{
					setAnimation(leftFrames, 9);
				}
			}
		}
	}

	/**
	 * self is the attacker and other the defender. reaction is the defender's animation, and a
	 * reaction of 3 also reduces the hit to the difference of the totals. Type 1 removes health
	 * and adds 1 rage, type 2 also drains the same amount of rage, and type 3 adds only rage.
	 * carryDamage and the knockout frames are applied afterward.
	 */
	private void applyHit(int attackType, int reaction, int self, int other)
	{
		// 怒气满时伤害加倍，无怒气时无伤害
		if (blueBars[self] == 38)
		{
			// For example, a total of 6 deals 12 at full rage, 6 at some rage and 0 at none.
			multipliers[self] = 2;
		}
		else if (blueBars[self] > 0)
		{
			multipliers[self] = 1;
		}
		else
		{
			multipliers[self] = 0;
		}
		int dealt = 0;
		if (reaction == 3)
		{
			dealt = (damage[self] - damage[other]) * multipliers[self];
		}
		else
		{
			dealt = damage[self] * multipliers[self];
		}
		switch (attackType)
		{
			case 1:
			{
				redBars[other] -= dealt;
				blueBars[self] = blueBars[self] == 38 ? 38 : blueBars[self] + 1;
				if (self == 0)
				{
					setAnimation(leftFrames, 1);
					setAnimation(rightFrames, reaction);
					// A type 4 combo without a special overwrites the frames just set with the
					// combo frames.
					if (selectedSlots[0] == 0 && cardTypes[selectedSlots[1] - 1] == 4)
					{
						setAnimation(leftFrames, 4);// 组合动画
						setAnimation(rightFrames, 8);
					}
					break;
				}
				setAnimation(rightFrames, 1);
				setAnimation(leftFrames, reaction);
				if (selectedSlots[3] == 0 && selectedSlots[4] == 4)
				{// 组合动画
					setAnimation(rightFrames, 4);
					setAnimation(leftFrames, 8);
				}
				break;
			}
			case 2:// 吸取怒气
				redBars[other] -= dealt;
				// For example, with dealt 5, rage 36 becomes 38 (capped) and a defender's 3
				// becomes 0.
				blueBars[self] = blueBars[self] + dealt > 38 ? 38 : blueBars[self] + dealt;
				blueBars[other] = blueBars[other] - dealt < 0 ? 0 : blueBars[other] - dealt;
				if (self == 0)
				{
					setAnimation(leftFrames, 2);
					setAnimation(rightFrames, reaction);
					if (selectedSlots[0] == 0 && cardTypes[selectedSlots[1] - 1] == 4)
					{
						setAnimation(leftFrames, 4);
						setAnimation(rightFrames, 8);
					}
					break;
				}
				setAnimation(rightFrames, 2);
				setAnimation(leftFrames, reaction);
				if (selectedSlots[3] == 0 && selectedSlots[4] == 4)
				{
					setAnimation(rightFrames, 4);
					setAnimation(leftFrames, 8);
				}
				break;
			case 3:
				blueBars[self] = blueBars[self] == 38 ? 38 : blueBars[self] + 1;
				setAnimation(self == 0 ? leftFrames : rightFrames, 3);
				setAnimation(self == 0 ? rightFrames : leftFrames, reaction);
				break;
		}
		// carryDamage ignores the multiplier and always hits the defender of this call.
		if (carryDamage != 0)
		{
			// 附带伤害
			redBars[other] -= carryDamage;
			if (attackType == 2)
			{
				blueBars[self] = blueBars[self] + carryDamage > 38 ? 38 : blueBars[self] + carryDamage;
				blueBars[other] = blueBars[other] - carryDamage < 0 ? 0 : blueBars[other] - carryDamage;
			}
			if (self == 0)
			{
				setAnimation(leftFrames, 4);
				setAnimation(rightFrames, 8);
			}
			else
			{
				setAnimation(rightFrames, 4);
				setAnimation(leftFrames, 8);
			}
		}
		// Health is not clamped here; beginTurn does it.
		if (redBars[other] <= 0)
		{// 死亡判定
			if (other == 1)
			{
				setAnimation(rightFrames, 9);
			}
			else
			{
				setAnimation(leftFrames, 9);
			}
		}
	}

	/**
	 * Used to exchange the two sides' totals for special 2.
	 */
	private void swap(int[] list, int x, int y)
	{
		int tmp = list[x];
		list[x] = list[y];
		list[y] = tmp;
	}

	// 设置动作后段的帧并决定动画长度
	private void setAnimation(int[] animation, int actionIndex)
	{
		// Actions 1, 2, 3, 5, 6 and 7 write frames 7 to 9 with length 10. Actions 4, 8 and 9 write
		// frames 9 to 11 with length 12, extending an earlier action. Each frame value selects a
		// 50-pixel cell.
		switch (actionIndex)
		{
			case 1:
				animation[7] = 3;
				animation[8] = 4;
				animation[9] = 0;
				animLength = 10;
				break;
			case 2:
				animation[7] = 5;
				animation[8] = 6;
				animation[9] = 0;
				animLength = 10;
				break;
			case 3:
				animation[7] = 9;
				animation[8] = 10;
				animation[9] = 0;
				animLength = 10;
				break;
			case 4:
				animation[9] = 7;
				animation[10] = 8;
				animation[11] = 0;
				animLength = 12;
				break;
			case 5:
				animation[7] = 9;
				animation[8] = 0;
				animation[9] = 0;
				animLength = 10;
				break;
			case 6:
				animation[7] = 3;
				animation[8] = 9;
				animation[9] = 0;
				animLength = 10;
				break;
			case 7:
				animation[7] = 9;
				animation[8] = 11;
				animation[9] = 0;
				animLength = 10;
				break;
			case 8:
				animation[9] = 11;
				animation[10] = 12;
				animation[11] = 0;
				animLength = 12;
				break;
			case 9:
				// 被击败
				animation[9] = 13;
				animation[10] = 14;
				animation[11] = 14;
				animLength = 12;
				break;
		}
	}

	/**
	 * Separate value and type indexes let the enemy write its type into selectedSlots[4]. The
	 * value is 1 to 9, and rand 0 to 2, 3 to 5, 6 to 8 and 9 give types 1, 2, 3 and 4.
	 */
	private void rollCard(int[] values, int[] types, int valueIndex, int typeIndex)
	{
		values[valueIndex] = Math.abs(random.nextInt() % 9) + 1;
		// 类型1、2、3各占3/10，类型4占1/10
		int rand = Math.abs(random.nextInt() % 10);
		if (rand < 3)
		{
			types[typeIndex] = 1;
		}
		else if (rand < 6)
		{
			types[typeIndex] = 2;
		}
		else if (rand < 9)
		{
			types[typeIndex] = 3;
		}
		else
		{
			types[typeIndex] = 4;
			// comboCardCount caps type 4 rolls at four, and a roll beyond that becomes type 1 to 3.
			if (comboCardCount < 4)
			{
				comboCardCount++;
			}
			else
			{
				// 类型4已达上限时改为普通类型
				types[typeIndex] = Math.abs(random.nextInt() % 3) + 1;
			}
		}
	}

	/**
	 * Below 14 health the enemy always uses a special if any remain; otherwise rand 8 or 9 (one in
	 * five) does.
	 */
	private void planEnemyMove()
	{
		// 怪物决定出牌
		int rand;
		if (redBars[1] < 14)
		{
			rand = 8;
		}
		else
		{
			rand = Math.abs(random.nextInt() % 10);
		}
		if (rand > 7 && specialsLeft > 0)
		{// 使用怒气技
			specialsLeft--;
			// The special is prevSelection, or a random 1 to 4 when that is 0.
			selectedSlots[3] = GameData.prevSelection;
			if (selectedSlots[3] == 0)
			{
				selectedSlots[3] = Math.abs(random.nextInt() % 4) + 1;
			}
			// Specials above 1 give both cards one random type from 1 to 3; special 1 gives type
			// 5.
			if (selectedSlots[3] > 1)
			{
				selectedSlots[4] = selectedSlots[5] = Math.abs(random.nextInt() % 3) + 1;
			}
			else
			{
				selectedSlots[5] = selectedSlots[4] = 5;
			}
			// Special 2 fixes both values at 1, so its total of 2 is what the swap hands the
			// player.
			if (selectedSlots[3] != 2)
			{
				enemyValues[0] = Math.abs(random.nextInt() % 9) + 1;
				enemyValues[1] = Math.abs(random.nextInt() % 9) + 1;
			}
			else
			{
				enemyValues[0] = enemyValues[1] = 1;
			}
		}
		else
		{// 普通出牌
			// The enemy's type goes into selectedSlots[4], and a type 4 roll counts against the
			// same comboCardCount limit as the player's.
			rollCard(enemyValues, selectedSlots, 0, 4);
			// A type 4 partner is type 1 or 2 with a value of 1 to 9, and it does not count toward
			// comboCardCount.
			if (selectedSlots[4] == 4)
			{
				selectedSlots[5] = Math.abs(random.nextInt() % 2) + 1;
				enemyValues[1] = Math.abs(random.nextInt() % 9) + 1;
			}
		}
	}

	/**
	 * Clips to the target rectangle and draws the whole image shifted so the source cell lands on
	 * the target, then resets the clip to the 162 by 180 screen. For example, source (18, 0) drawn
	 * at (1, 123) places the image at (-17, 123).
	 */
	protected void drawClipped(Graphics g, Image image, int targetX, int targetY, int offsetX, int offsetY, int width,
			int height)
	{
		g.setClip(targetX, targetY, width, height);
		g.drawImage(image, targetX - offsetX, targetY - offsetY, anchor);
		g.setClip(0, 0, 162, 180);
	}

	/**
	 * Each step paints synchronously and then advances. With animLength 10, steps 0 to 9 are
	 * shown; the delay becomes 500 when step reaches 7, and at 10 step backs up to 9 and the turn
	 * ends. While help is shown, the loop only yields.
	 */
	public void run()
	{
		while (GameData.animating)
		{
			if (GameData.helpShown)
			{
				Thread.yield();
			}
			else
			{
				if (isShown())
				{
					repaint(0, 37, 162, 143);
					serviceRepaints();
				}
				step++;
				if (step == animLength)// 动画结束
				{
					step--;
					frameDelay = 250;
					GameData.animating = false;
					// maxIndex becomes 5 only when all four specials are held.
					if (GameData.specialCards[0] == 0 || GameData.specialCards[1] == 0 || GameData.specialCards[2] == 0 || GameData.specialCards[3] == 0)
					{
						GameData.maxIndex = 4;
					}
					else
					{
						GameData.maxIndex = 5;
					}
					beginTurn();
				}
				else if (step == animLength - 3)
				{// 最后几帧放慢
					frameDelay = 500;
				}
				try
				{
					Thread.sleep(frameDelay);
				}
				catch (Exception e)
				{
				}
			}
		}
		// A full repaint after the loop also redraws the bars above the play area.
		repaint();
	}

	/**
	 * Help swaps its command for startCommand and loads the help image; startCommand reverses this
	 * and frees the image.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == GameData.exitCommand)
		{
			SMMIDlet.quitApp();
		}
		else if (c == GameData.helpCommand)
		{
			try
			{
				// Help swaps its command for a back command, and helpShown makes paint show the
				// help image.
				GameData.startCommand = new Command("返回", Command.ITEM, 1);
				removeCommand(GameData.helpCommand);
				addCommand(GameData.startCommand);
				GameData.helpImage = Image.createImage("/help.png");
			}
			catch (Exception e)
			{
			}
			// helpShown is set even if loading the image fails.
			GameData.helpShown = true;
			repaint();
		}
		else if (c == GameData.startCommand)
		{
			removeCommand(GameData.startCommand);
			GameData.startCommand = null;
			GameData.helpImage = null;
			addCommand(GameData.helpCommand);
			GameData.helpShown = false;
			repaint();
			System.gc();
		}
	}

	protected void showNotify()
	{
		try
		{
			// acter1 is used for prevSelection below 5 and acter2 otherwise. Load failures are
			// ignored.
			GameData.enemyImage = Image.createImage("/acter" + (GameData.prevSelection < 5 ? 1 : 2) + ".png");
			GameData.backgroundImage = Image.createImage("/bg.png");
			GameData.cardImage = Image.createImage("/card.png");
			GameData.faceImage = Image.createImage("/face.png");
			GameData.fieldImage = Image.createImage("/field.png");
			GameData.cursorImage = Image.createImage("/select1.png");
			GameData.sideCursorImage = Image.createImage("/select2.png");
			GameData.selectedImage = Image.createImage("/selected.png");
			GameData.wordsImage = Image.createImage("/words.png");
			GameData.superImage = Image.createImage("/super.png");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Drops the image references loaded by showNotify while the canvas is hidden; showNotify
	 * reloads them.
	 */
	protected void hideNotify()
	{
		GameData.backgroundImage = null;
		GameData.cardImage = null;
		GameData.faceImage = null;
		GameData.fieldImage = null;
		GameData.cursorImage = null;
		GameData.sideCursorImage = null;
		GameData.selectedImage = null;
		GameData.wordsImage = null;
		GameData.superImage = null;
		GameData.enemyImage = null;
	}

}
