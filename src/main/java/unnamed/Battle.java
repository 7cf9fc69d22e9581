/*
 * Runs a turn-based battle on a 128x128 canvas: initStage swaps the overworld images for the
 * battle set and rolls one or two foes with their HP, rewards and the damage they deal. paint is
 * then called once per frame, and it both draws and advances a state machine held in state. Each
 * call draws the background and HUD, animates the current state by frameCounter or menuFrame, and
 * then reads the held-key flags on GameCanvas, handling at most one key per frame in a fixed
 * priority order. The hero's strike, aimed shot or item lowers foe HP through drawDamageResult,
 * which grants rewards and switches to state 8 once both foes are down. The foes' counter-attack
 * lowers game.hp through drawAttackEffect, which switches to state 7 at zero or below, and leaving
 * calls clearImages and sets game.screenState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {

	/**
	 * Current phase: 0 command menu, 1 item menu, 2 melee strike, 3 aimed shot, 5 aiming, 6 foe
	 * counter-attack, 7 reached when game.hp falls to 0 or below, 8 reached when both foes are
	 * down, 9 choosing a target, and 10 hands drawing to game.drawEnding.
	 */
	public byte state;
	/**
	 * Copy of state taken at most transitions; state 10's soft-right handler reads it to tell
	 * whether it came from the item menu (1) or from state 7, because both paths into state 10
	 * change only state.
	 */
	public byte lastState;
	/**
	 * Highlighted command in state 0: 0 leads to targeting or charging, 1 to aiming, 2 to the item
	 * menu and 3 leaves the battle; 3 is only reachable in easy mode, because otherwise up and
	 * down wrap within 0..2.
	 */
	public byte menuIndex;

	/**
	 * Foe one's top-left corner; foe two is drawn at an offset of the foe sheet's height to the
	 * right and 18 px up from it.
	 */
	private int foeX, foeY;
	private int heroX, heroY;

	/**
	 * Idle tick 0..11 from advanceHeroAnim; heroFrame / 8 picks sheet column 0 or 1 for the idle
	 * hero and idle foes, and heroFrame >> 1 bobs the hand cursor.
	 */
	private byte heroFrame;
	/**
	 * Step of the active item animation in state 1, counting 0..12; entering the item menu and
	 * finishing an animation reset it to 0.
	 */
	private byte menuFrame;
	/**
	 * In state 3, the values 1, 3 and 5 replay the shot after counting down by one, and any other
	 * value ends it; it also changes which foe frames and damage numbers are drawn.
	 */
	public byte actionIndex;
	/**
	 * Item menu choice 0..3, clamped by left and right rather than wrapped; soft-left acts on it,
	 * and state 10 reads it to pick the useItem call.
	 */
	public byte menuSelection;
	/**
	 * Charge level 0..20: each frame soft-left is held adds one, and past 20 it wraps to 0. The
	 * first frame with no key fires an attack if it is above 5 and then zeroes it. In state 1
	 * drawHud overwrites it with the selected item's count, so the HUD digits show that count.
	 */
	private byte powerGauge;
	/**
	 * Step within the multi-frame animations of states 2, 3 and 6; each increments it after a 50
	 * ms sleep and zeroes it when finished.
	 */
	public byte frameCounter;
	/**
	 * HP taken from game.hp per foe attack, set by initStage from stage, level and defense.
	 */
	private byte attackDamage;
	/**
	 * Damage of the hero's pending hit: the gauge for a strike, twice the gauge for a shot, and 40
	 * or 50 for the two item attacks.
	 */
	private byte hitPower;
	/**
	 * Granted together with moneyReward by drawDamageResult once both foes are down.
	 */
	private byte expReward;
	private byte moneyReward;

	/**
	 * Aim point, starting at 64,64 when aiming begins; each arrow-key move clamps it to x 16..112
	 * and y 16..48. State 3 tests it against each foe's rectangle.
	 */
	private short aimX, aimY;
	/**
	 * Both foes' bars are scaled by the same foeMaxHp, and initStage gives them the same starting
	 * value.
	 */
	private short foeHp, foeHpTwo, foeMaxHp;
	/**
	 * Frames the noItemMessage string has been shown; it is drawn while the timer is 0..40, so 41
	 * frames, and then cleared.
	 */
	private short messageTimer;

	/**
	 * Set by initStage and cleared on the victory screen; foe two is drawn only while this is true
	 * and foeTwoDown is false.
	 */
	private boolean showFoeTwo;
	/**
	 * True for stages 0 and 1, where the command list wraps over four entries instead of three.
	 */
	private boolean easyMode;
	/**
	 * True while a chosen item runs in state 1; left and right are ignored while it is set.
	 */
	private boolean menuOpen;
	/**
	 * Set when item 1 is chosen with watchCount 0; states 0 and 1 draw the string until
	 * messageTimer passes 40.
	 */
	private boolean noItemMessage;
	/**
	 * Counts frames of state 7's text; past 20 the battle moves to state 10, and the value 30 set
	 * then keeps state 10's soft-right test for leaving true.
	 */
	public byte fadeTimer;
	private boolean levelUpFlag;
	/**
	 * True once foe one's HP reaches 0 or below.
	 */
	private boolean foeOneDown;
	/**
	 * True once foe two's HP reaches 0 or below, or set by initStage when the fight has only one
	 * foe.
	 */
	private boolean foeTwoDown;
	/**
	 * Set when an aimed shot starts; state 9's soft-right then returns to aiming (state 5) instead
	 * of the command menu.
	 */
	public boolean pendingAttack;
	/**
	 * One-shot flag consumed by drawAttackEffect, so game.hp drops once per foe attack although
	 * the effect is drawn over several frames.
	 */
	private boolean damageDue;
	/**
	 * One-shot flag consumed by drawDamageResult, so a hit lowers foe HP once although the hit
	 * frames are drawn many times.
	 */
	private boolean heroHitDue;

	private Image backgroundImage;
	private Image foeSprite;
	private Image heroSprite;
	private Image handCursor;

	private Image menuIcons;
	private Image bulletIcon;
	private Image hudPanel;
	private Image aimImage;
	private Image aimHintImage;
	private Image numberFont;
	private Image smallNumberFont;
	private Image chargeBar;
	private Image itemIcon;
	private Image watchIcon;
	private Image arrowIcon;
	private Image textImage;
	private Image skillImage;

	public GameCanvas game;

	/**
	 * Starts at state 0 with no images loaded; paint draws nothing until initStage has set a
	 * background.
	 */
	public Battle(GameCanvas game) {
		attackDamage = 0;
		easyMode = true;
		this.game = game;
		state = 0;
		lastState = state;
	}

	/**
	 * Drops the overworld images and collects garbage before loading the battle set, so both sets
	 * are never held at once. Stage must be 0..6 because it indexes expRewards.
	 */
	public final void initStage(int stage) {
		game.loading = true;
		game.faceImg = null;
		game.dialogImg = null;
		game.heroImg = null;
		game.npcImg = null;
		game.sideImg = null;
		System.gc();
		easyMode = stage <= 1;
		handCursor = GameCanvas.loadImage("hand");
		itemIcon = GameCanvas.loadImage("glasses");
		heroSprite = GameCanvas.loadImage("hero");
		// foe0 is the default sheet, and maps 3 to 6 replace it below; only maps 1 to 6 load a
		// background, so for any other mapId backgroundImage keeps its previous value.
		foeSprite = GameCanvas.loadImage("foe0");
		menuIcons = GameCanvas.loadImage("caidanzi");
		bulletIcon = GameCanvas.loadImage("dantou");
		hudPanel = GameCanvas.loadImage("kuangkuang");
		aimImage = GameCanvas.loadImage("miaozhun");
		aimHintImage = GameCanvas.loadImage("miaozhunqi");
		numberFont = GameCanvas.loadImage("num");
		smallNumberFont = GameCanvas.loadImage("num2");
		chargeBar = GameCanvas.loadImage("xuli");
		watchIcon = GameCanvas.loadImage("shoubiao");
		arrowIcon = GameCanvas.loadImage("jiantou");
		textImage = GameCanvas.loadImage("zi");
		skillImage = GameCanvas.loadImage("s2");
		switch(game.mapId) {
		case 1:
		case 2:
			backgroundImage = GameCanvas.loadImage("battle1");
			break;

		case 3:
		case 4:
			foeSprite = GameCanvas.loadImage("foe2");
			backgroundImage = GameCanvas.loadImage("battle1");
			break;

		case 5:
		case 6:
			foeSprite = GameCanvas.loadImage("foe1");
			backgroundImage = GameCanvas.loadImage("battle3");
			break;
		}
		// Stages 4 and 5 are fixed: stage 4 has two foes and stage 5 one. Both foes get stage * 40
		// + 5 * level HP; for example, stage 4 at level 3 gives 160 + 15 = 175.
		if(stage == 4 || stage == 5) {
			foeTwoDown = stage != 4;
			expReward = expRewards[stage];
            moneyReward = (byte) ((game.random.nextInt() >>> 1) % 20);
            foeMaxHp = foeHpTwo = foeHp = (short) (stage * 40 + 5 * game.level);
		} else {
			// The >>> 1 makes the random int non-negative, so % gives 0..19. One foe gets the
			// table's exp and 0..19 money; two foes get double exp and an even amount of 0..38
			// money. HP is 40 + stage * 8 + level (stage 2 at level 3 gives 59), or 400 + stage *
			// 8 + level for stage 3 on map 2.
			if(((game.random.nextInt() >>> 1) % 2) == 0) {
				foeTwoDown = true;
				expReward = expRewards[stage];
				moneyReward = (byte) ((game.random.nextInt() >>> 1) % 20);
				foeMaxHp = foeHpTwo = foeHp = game.mapId == 2 && stage == 3 ? 
						(short) ((400 + (stage << 3)) + game.level) : (short) ((40 + (stage << 3)) + game.level);
			} else {
				foeTwoDown = false;
				expReward = (byte) (expRewards[stage] << 1);
				moneyReward = (byte) ((((game.random.nextInt() >>> 1) % 20) << 1));
				foeMaxHp = foeHpTwo = foeHp = game.mapId == 2 && stage == 3 ? 
						(short) ((400 + (stage << 3)) + game.level) : (short) ((40 + (stage << 3)) + game.level);
			}
		}
		// placeFoe reads heroY, so placeHero must run first.
		placeHero();
		placeFoe();
		// Damage per foe attack is a stage base plus stage plus level minus defense; for example,
		// stage 1, level 2 and defense 3 give 8 + 1 + 2 - 3 = 8. A stage outside 0..6 keeps the
		// previous value.
		switch(stage) {
		case 0:
		case 1:
		case 2:
			attackDamage = (byte) (8 + stage + game.level - game.defense);
			break;

		case 3:
			attackDamage = (byte) (game.mapId == 2 ? 100 + stage + game.level - game.defense : 
				10 + stage + game.level - game.defense);
			break;

		case 4:
			attackDamage = (byte) (20 + stage + game.level - game.defense);
			break;

		case 5:
		case 6:
			attackDamage = (byte) (30 + stage + game.level - game.defense);
			break;
		}
		frameCounter = 0;
		heroFrame = 0;
		// foeOneDown is not reset here; drawDamageResult clears it together with foeTwoDown when a
		// battle is won.
		cursorSide = 0;
		showFoeTwo = true;
		state = 0;
		lastState = state;
		game.loading = false;
	}

	/**
	 * Called once per frame: draws the scene for state, advances that state's animation, then
	 * handles at most one held key. Any exception is printed and the rest of that frame is
	 * skipped.
	 */
	public final void paint(Graphics graphics) {
		try {
			// clearImages nulls this image, so nothing is drawn after leaving the battle.
			if(backgroundImage == null) {
			    return;
			}
			graphics.setColor(0x580606);
			graphics.fillRect(0, 0, 128, 128);
			graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawHud(graphics);
			switch(state) {
			case 0:
				advanceHeroAnim(graphics);
				drawCursor(graphics);
				// The string set from the item menu stays for 41 frames, counted by messageTimer.
				if(noItemMessage) {
					if(messageTimer > 40) {
						messageTimer = 0;
						noItemMessage = false;
						break;
					}
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0xff0000);
					graphics.drawString("\u5df2\u7528\u5c3d!", 0, 0, 0);
					messageTimer++;
				}
				break;

			case 2:
				// Melee strike: step 0 is idle, steps 1 to 5 move the hero beside the target, 6 to
				// 14 show the strike and 15 returns the hero; after that the foes answer in state
				// 6.
				switch(frameCounter) {
				case 0:
					drawCursor(graphics);
					advanceHeroAnim(graphics);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					placeHeroNearFoe();
					drawCursor(graphics);
					drawHeroFrame4(graphics);
					break;

				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					drawFoeTargets(graphics);
					drawHeroFrame5(graphics);
					// Only the first strike frame subtracts HP, because drawDamageResult clears
					// heroHitDue.
					drawDamageResult(graphics);
					break;

				case 15:
					placeHero();
					drawCursor(graphics);
					advanceHeroAnim(graphics);
					break;
				}
				// Each of the 16 steps sleeps 50 ms, about 0.8 s plus drawing time.
				if(frameCounter < 15) {
					frameCounter++;
					GameCanvas.sleep(50);
				} else {
					// damageDue is armed so that drawAttackEffect subtracts attackDamage on the
					// counter-attack's first effect frame.
					cursorSide = 0;
					frameCounter = 0;
					state = 6;
					lastState = state;
					damageDue = true;
					return;
				}
				break;

			case 1:
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0xff0000);
				graphics.drawString("\u9000\u51fa", 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
				if(noItemMessage) {
					if(messageTimer > 40) {
						messageTimer = 0;
						noItemMessage = false;
					} else {
						graphics.setClip(0, 0, 128, 128);
						graphics.setColor(0xff0000);
						graphics.drawString("\u5df2\u7528\u5c3d!", 0, 0, 0);
						messageTimer++;
					}
				}
				// While an item runs, menuSelection picks its animation; otherwise only the idle
				// scene is drawn.
				if(menuOpen) {
					switch(menuSelection) {
					// Selection 0 shows a panel of attackDamage, a fixed 5 and foe one's HP next
					// to three labels cut from textImage.
					case 0:
						advanceHeroAnim(graphics);
						drawCursor(graphics);
						graphics.setClip(0, 0, 128, 128);
						graphics.setColor(0x00ff11);
						GameCanvas.drawClipped(graphics, textImage, 80, 4, 0, 0, 32, 11);
						GameCanvas.drawClipped(graphics, textImage, 80, 20, 32, 0, 32, 11);
						GameCanvas.drawClipped(graphics, textImage, 76, 36, 64, 0, 33, 11);
						graphics.setClip(0, 0, 128, 128);
						drawNumber(graphics, attackDamage, 120, 5);
						drawNumber(graphics, 5, 120, 21);
						drawNumber(graphics, foeHp, 114, 37);
						if(heroFrame > 9) {
							heroFrame = 0;
						}
						graphics.setClip(0, 0, 128, 128);
						graphics.setColor(0xff0000);
						graphics.drawString("\u9000\u51fa", 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
						break;

					case 1:
						// Selection 1 runs menuFrame 0..12: lines from the hero for 10 frames, a
						// 40-point hit at frame 10 (in state 1 drawDamageResult hits both foes),
						// idle at 11, and at 12 the menu closes and the foes counter-attack.
						if(menuFrame < 10) {
							advanceHeroAnim(graphics);
							drawCursor(graphics);
							graphics.setClip(0, 0, 128, 128);
							graphics.setColor(0xff0000);
							graphics.drawLine(heroX + 5, heroY, 0, 9);
							graphics.drawLine(heroX + 5, heroY, 0, 80);
							graphics.drawLine(heroX + 5, heroY, 60, 0);
						} else
						if(menuFrame == 10) {
							heroHitDue = true;
							hitPower = 40;
							drawFoeTargets(graphics);
							drawDamageResult(graphics);
						} else
						if(menuFrame == 11) {
							advanceHeroAnim(graphics);
							drawCursor(graphics);
						} else {
							menuOpen = false;
							menuSelection = 0;
							menuFrame = 0;
							state = 6;
							lastState = state;
							damageDue = true;
							frameCounter = 0;
						}
						menuFrame++;
						break;

					case 2:
						// Selection 2 needs hasKey. It shows skillImage over foe one on frames
						// 5..9 and hits both foes for 50 at frame 10, otherwise keeping selection
						// 1's timing.
						if(game.hasKey) {
							if(menuFrame < 5) {
								advanceHeroAnim(graphics);
								drawCursor(graphics);
								graphics.setClip(0, 0, 128, 128);
							} else
							if(menuFrame < 10) {
								advanceHeroAnim(graphics);
								drawCursor(graphics);
								graphics.setClip(0, 0, 128, 128);
								graphics.drawImage(skillImage, foeX - 20, foeY - 30, Graphics.TOP | Graphics.LEFT);
							} else
							if(menuFrame == 10) {
								heroHitDue = true;
								hitPower = 50;
								drawFoeTargets(graphics);
								drawDamageResult(graphics);
							} else
							if(menuFrame == 11) {
								advanceHeroAnim(graphics);
								drawCursor(graphics);
							} else {
								drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
								menuOpen = false;
								menuSelection = 0;
								menuFrame = 0;
								state = 6;
								damageDue = true;
								frameCounter = 0;
							}
							menuFrame++;
						}
						break;

					case 3:
						// Selection 3 only draws a string while hasTool is set; it starts no
						// attack.
						if(game.hasTool) {
							advanceHeroAnim(graphics);
							drawCursor(graphics);
							graphics.setClip(0, 0, 128, 128);
							graphics.setColor(0xff0000);
							graphics.drawString("\u4f7f\u7528\u6210\u529f,\u8bf7\u8fd4\u56de", 0, 0, 0);
							graphics.drawString("\u9000\u51fa", 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
						}
						break;
					}
				} else {
					advanceHeroAnim(graphics);
					drawCursor(graphics);
				}
				break;

			// The aim point picks cursorSide; if it lies in both rectangles foe two wins, and if
			// in neither cursorSide keeps its value.
			case 3:
				if(aimX > foeX && aimX < foeX + foeSprite.getWidth() / 5 && aimY > foeY
						&& aimY < foeY + foeSprite.getHeight()) {
					cursorSide = 0;
				}
				if(aimX > foeX + foeSprite.getHeight() && aimX < foeX + foeSprite.getHeight()
						+ foeSprite.getWidth() / 5 && aimY > foeY - 18
						&& aimY < (foeY - 18) + foeSprite.getHeight()) {
					cursorSide = 1;
				}
				paintAttack(graphics);
				// The shot runs steps 0..14 with 50 ms sleeps. At the end, actionIndex 1, 3 or 5
				// is decremented and the shot plays again; other values end it and start the
				// counter-attack.
				if(frameCounter < 14) {
					frameCounter++;
					GameCanvas.sleep(50);
				} else {
					frameCounter = 0;
					if(actionIndex == 1 || actionIndex == 3 || actionIndex == 5) {
						actionIndex--;
					} else {
						actionIndex = 0;
						cursorSide = 0;
						state = 6;
						damageDue = true;
					}
					return;
				}
				break;

			case 5:
				drawHeroFrame2(graphics);
				drawCursor(graphics);
				graphics.setClip(0, 0, 128, 128);
				graphics.drawImage(aimImage, aimX, aimY, Graphics.HCENTER | Graphics.VCENTER);
				break;

			case 6:
				// With one foe down, the other attacks once over 10 steps. With both standing, 22
				// steps hold two attacks, and step 12 re-arms damageDue so each attack costs the
				// hero attackDamage.
				if(foeOneDown || foeTwoDown) {
					if(foeOneDown && foeTwoDown) {
						break;
					}
					if(frameCounter < 10) {
						switch(frameCounter) {
						case 0:
						case 10:
							drawCursor(graphics);
							advanceHeroAnim(graphics);
							break;

						case 1:
						case 2:
						case 3:
							drawFoeFrame1(graphics);
							advanceHeroAnim(graphics);
							break;

						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							drawFoeFrame3(graphics);
							drawHeroFrame0(graphics);
							drawAttackEffect(graphics);
							break;
						}
						frameCounter++;
						GameCanvas.sleep(50);
					} else {
						frameCounter = 0;
						state = 0;
						lastState = state;
					}
				} else {
					if(frameCounter < 22) {
						switch(frameCounter) {
						case 0:
						case 9:
						case 10:
						case 11:
						case 22:
							drawCursor(graphics);
							advanceHeroAnim(graphics);
							break;

						case 1:
						case 2:
						case 3:
							drawFoeTwo(graphics);
							drawFoeFrame1(graphics);
							advanceHeroAnim(graphics);
							break;

						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							drawFoeTwo(graphics);
							drawFoeFrame3(graphics);
							drawHeroFrame0(graphics);
							drawAttackEffect(graphics);
							break;

						case 12:
							damageDue = true;
							drawCursor(graphics);
							advanceHeroAnim(graphics);
							break;

						case 13:
						case 14:
						case 15:
							drawFoeOne(graphics);
							drawFoeFrame1(graphics);
							advanceHeroAnim(graphics);
							break;

						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
							drawFoeOne(graphics);
							drawFoeFrame3(graphics);
							drawHeroFrame0(graphics);
							drawAttackEffect(graphics);
							break;
						}
						frameCounter++;
						GameCanvas.sleep(50);
					} else {
						frameCounter = 0;
						state = 0;
						lastState = state;
					}
				}
				break;

			case 7:
				// Shows state 7's text for 21 frames, then moves to state 10 with showPurchase set
				// and endingType 2; lastState stays 7.
				if(fadeTimer > 20) {
					game.showPurchase = true;
					game.endingType = 2;
					fadeTimer = 30;
					state = 10;
				} else {
					graphics.setClip(0, 0, 128, 128);
					GameCanvas.drawPanel(graphics, 0, 0, 128, 128);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6218\u6597\u5931\u8d25!", 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
					fadeTimer++;
				}
				break;

			case 8:
				// Hides foe two and closes the item menu, then draws state 8's strings with
				// expReward and, if levelUpFlag is set, the new level.
				showFoeTwo = false;
				menuOpen = false;
				menuSelection = 0;
				advanceHeroAnim(graphics);
				GameCanvas.drawPanel(graphics, 0, 0, 128, 128);
				graphics.setColor(0xffffff);
				graphics.drawString("\u6218\u6597\u80dc\u5229!", 20, 20, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c:" + expReward, 20, 50, Graphics.TOP | Graphics.LEFT);
				if(levelUpFlag) {
					graphics.setColor(0xffffff);
					graphics.drawLine(10, 130, 166, 130);
					graphics.setColor(0xff0000);
					graphics.drawString("\u7ea7\u522b\u63d0\u5347\u81f3:" + game.level, 20, 80, Graphics.TOP | Graphics.LEFT);
				}
				break;

			case 9:
				advanceHeroAnim(graphics);
				drawCursor(graphics);
				break;

			case 10:
				game.drawEnding(graphics);
				break;
			}
			// While game.screenState is 4, no key is read this frame.
			if(game.screenState == 4) {
			    return;
			}
			// Only the first set flag in this chain is handled per frame. In state 0, up and down
			// clear their flag so one press moves one entry; in state 5 they are not cleared here,
			// so the aim moves 3 px on every frame the flag remains set.
			if(game.downHeld) {
				switch(state) {
				case 0:
					if(easyMode) {
						// Wraps over 0..3 in easy mode and 0..2 otherwise; the up branch mirrors
						// this.
						if(++menuIndex > 3) {
							menuIndex = 0;
						}
					} else
					if(++menuIndex > 2) {
						menuIndex = 0;
					}
					game.downHeld = false;
					break;

				case 5:
					aimY += 3;
					if(aimY > 48) {
						aimY = 48;
					}
					break;
				}
			} else
			if(game.upHeld) {
				switch(state) {
				case 0:
					if(easyMode) {
						if(--menuIndex < 0) {
							menuIndex = 3;
						}
					} else
					if(--menuIndex < 0) {
						menuIndex = 2;
					}
					game.upHeld = false;
					break;

				case 5:
					aimY -= 3;
					if(aimY < 16) {
						aimY = 16;
					}
					break;
				}
			} else
			if(game.leftHeld) {
				switch(state) {
				case 1:
					if(menuOpen) {
					    return;
					}
					// Clamped to 0..3 rather than wrapped, matching the right-key branch.
					if(--menuSelection < 0) {
						menuSelection = 0;
					}
					game.leftHeld = false;
					break;

				case 5:
					aimX -= 3;
					if(aimX < 16) {
						aimX = 16;
					}
					break;

				case 9:
					// Toggles the target between the two foes; left and right behave the same.
					cursorSide = (byte) (cursorSide != 0 ? 0 : 1);
					game.leftHeld = false;
					break;
				}
			} else
			if(game.rightHeld) {
				switch(state) {
				case 1:
					if(menuOpen) {
					    return;
					}
					if(++menuSelection > 3) {
						menuSelection = 3;
					}
					game.rightHeld = false;
					break;

				case 5:
					aimX += 3;
					if(aimX > 112) {
						aimX = 112;
					}
					break;

				case 9:
					cursorSide = (byte) (cursorSide != 1 ? 1 : 0);
					game.rightHeld = false;
					break;
				}
			} else
			if(game.softLeftHeld) {
				switch(state) {
				case 0:
					switch(menuIndex) {
					case 0:
						// With a foe already down, holding soft-left charges the gauge directly.
						// With both standing it first moves to target choice (state 9), where
						// further held frames charge. The flag is not cleared, so charging
						// continues each frame.
						if(foeOneDown || foeTwoDown) {
							if(powerGauge < 20) {
								powerGauge++;
							} else {
								powerGauge = 0;
							}
							break;
						} else {
							state = 9;
							break;
						}

					case 1:
						menuIndex = 0;
						state = 5;
						aimX = 64;
						aimY = 64;
						game.softLeftHeld = false;
						break;

					case 2:
						menuIndex = 0;
						state = 1;
						lastState = state;
						menuOpen = false;
						menuSelection = 0;
						menuFrame = 0;
						game.softLeftHeld = false;
						break;

					case 3:
						// Leaving resets the command state, reloads the overworld images and hands
						// control to screenState 3 without granting rewards.
						menuIndex = 0;
						actionIndex = 0;
						cursorSide = 0;
						state = 0;
						lastState = state;
						pendingAttack = false;
						clearImages();
						game.screenState = 3;
						break;
					}
					break;

				case 1:
					// Item 1 uses watchCount as its count. At 0 it shows the message and returns to
					// the command menu. Otherwise one unit is spent when the menu opens.
					if(menuSelection == 1 && game.watchCount == 0) {
						noItemMessage = true;
						state = 0;
						lastState = state;
					} else {
						if(!menuOpen) {
							menuOpen = true;
							if(menuSelection == 1) {
								game.watchCount--;
							}
						}
						// Each soft-left on selection 2 or 3 spends a weapon or armor unit when
						// the matching flag is set. With no unit left, or without the flag, it
						// goes to state 10 with endingType 0 or 1, where soft-left calls useItem
						// for the same selection.
						if(menuSelection == 2) {
							if(game.hasKey) {
								if(game.weapon > 0) {
									game.weapon--;
								} else {
									game.showEnding = true;
									state = 10;
									game.endingType = 0;
								}
							} else
							{
								game.showEnding = true;
								state = 10;
								game.endingType = 0;
							}
						}
						if(menuSelection == 3) {
							if(game.hasTool) {
								if(game.armor > 0) {
									game.armor--;
								} else {
									game.showEnding = true;
									state = 10;
									game.endingType = 1;
								}
							} else
							{
								game.showEnding = true;
								game.endingType = 1;
								state = 10;
							}
						}
						game.softLeftHeld = false;
					}
					break;

				case 5:
					// Charging while aiming needs at least 5 mp; below that the key is ignored and
					// the frame ends.
					if(game.mp < 5) {
					    return;
					}
					if(powerGauge < 20) {
						powerGauge++;
					} else {
						powerGauge = 0;
					}
					break;

				case 8:
					game.softLeftHeld = false;
					menuIndex = 0;
					actionIndex = 0;
					cursorSide = 0;
					state = 0;
					lastState = state;
					pendingAttack = false;
					clearImages();
					// Clears map tiles in the 5x5 block centred on tileX,tileY, checked against
					// the collision bounds. Map 1 clears value 3 and then, by falling through,
					// every value above 39; maps 2 to 6 clear only the latter.
					switch(game.mapId) {
					case 1:
						for(int i = 0; i < 5; i++) {
							for(int j = 0; j < 5; j++) {
								if(game.tileX - 2 + i >= 0 && game.tileX - 2 + i < game.collision.length
										&& game.tileY - 2 + j >= 0 && game.tileY - 2 + j < game.collision[0].length
										&& game.collision[game.tileX - 2 + i][game.tileY - 2 + j] == 3) {
									game.collision[game.tileX - 2 + i][game.tileY - 2 + j] = 0;
								}
							}
						}
						// falls through: the enemy tiles are cleared as well

					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						for(int i = 0; i < 5; i++) {
							for(int j = 0; j < 5; j++) {
								if(game.tileX - 2 + i >= 0 && game.tileX - 2 + i < game.collision.length
										&& game.tileY - 2 + j >= 0 && game.tileY - 2 + j < game.collision[0].length
										&& game.collision[game.tileX - 2 + i][game.tileY - 2 + j] > 39) {
									game.collision[game.tileX - 2 + i][game.tileY - 2 + j] = 0;
								}
							}
						}
						break;

					case 7:
						if(game.mapId == 7 && state == 8) {
							game.screenState = 20;
						}
						game.screenState = 3;
						game.returnState = 3;
						break;
					}
					// Every map case ends with screenState and returnState set to 3.
					game.screenState = 3;
					game.returnState = 3;
					break;

				case 9:
					if(powerGauge < 20) {
						powerGauge++;
					} else {
						powerGauge = 0;
					}
					break;

				case 10:
					// Which useItem call runs depends on how state 10 was reached: showEnding with
					// menuSelection 2 or 3, or showPurchase from state 7.
					if(game.showEnding) {
						if(menuSelection == 2) {
							useItem(1);
						}
						if(menuSelection == 3) {
							useItem(2);
						}
						game.showEnding = false;
					}
					if(game.showPurchase) {
							useItem(3);
							game.showPurchase = false;
							fadeTimer = 0;
					}
					game.softLeftHeld = false;
					break;
				}
			} else
			if(game.softRightHeld) {
				// Both soft flags are cleared first, so a soft-right frame can't also count as a
				// charge.
				game.softRightHeld = false;
				game.softLeftHeld = false;
				switch(state) {
				case 1:
					// An open item is closed first; a second soft-right falls through to return to
					// the command menu.
					if(menuOpen) {
						menuOpen = false;
						break;
					}
					// falls through

				case 5:
					state = 0;
					lastState = state;
					menuIndex = 0;
					actionIndex = 0;
					break;

				case 9:
					if(pendingAttack) {
						pendingAttack = false;
						actionIndex = 0;
						menuIndex = 0;
						state = 5;
						break;
					} else
					{
						pendingAttack = false;
						actionIndex = 0;
						menuIndex = 0;
						state = 0;
						lastState = state;
					}
					break;

				case 10:
					// lastState 1 returns to the command menu. lastState 7 leaves only once
					// fadeTimer is past 20, setting storyStep 19 and screenState 9. Any other case
					// ends the frame without change.
					if(lastState == 1) {
						state = 0;
						game.showEnding = false;
						game.creditsY = 160;
					} else
					if(lastState == 7 && fadeTimer > 20) {
						game.showPurchase = false;
						fadeTimer = 0;
						menuIndex = 0;
						actionIndex = 0;
						cursorSide = 0;
						game.storyStep = 19;
						pendingAttack = false;
						clearImages();
						game.screenState = 9;
						game.returnState = 9;
						break;
					} else
					{
						return;
					}
					break;

				case 0:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 8:
				default:
					break;
				}
			} else {
				// No key this frame, so a gauge above 5 launches the attack. From targeting or the
				// strike command it starts a melee (state 2) with hitPower equal to the gauge,
				// e.g. 12; from aiming it starts a shot (state 3) with twice the gauge, 24. Either
				// way the gauge is then emptied.
				if(state == 9 || menuIndex == 0 && state == 0) {
					if(powerGauge > 5) {
						// If one foe is already down, the strike is forced onto the other.
						if(foeOneDown) {
							cursorSide = 1;
							heroHitDue = true;
						} else
						if(foeTwoDown) {
							cursorSide = 0;
						}
						state = 2;
						lastState = state;
						heroHitDue = true;
						hitPower = powerGauge;
					}
				} else
				if(state == 5 && powerGauge > 5) {
					state = 3;
					lastState = state;
					hitPower = (byte) (powerGauge * 2);
					heroHitDue = true;
					pendingAttack = true;
				}
				powerGauge = 0;
			}
		}
		catch(Exception exception) {
			System.out.println(exception);
		}
	}

	/**
	 * Draws step frameCounter of the shot: hero columns 2 and 3 alternate over steps 0..8, column
	 * 1 shows for 9..13 with the hit on 11..13, and step 14 is idle.
	 */
	private void paintAttack(Graphics graphics) {
		switch(frameCounter) {
		case 0:
			drawCursor(graphics);
			drawHeroFrame2(graphics);
			break;

		case 14:
			drawCursor(graphics);
			advanceHeroAnim(graphics);
			break;

		case 1:
		case 2:
			drawCursor(graphics);
			drawHeroFrame2(graphics);
			break;

		case 3:
		case 4:
			drawCursor(graphics);
			drawHeroFrame3(graphics);
			break;

		case 5:
		case 6:
			drawCursor(graphics);
			drawHeroFrame2(graphics);
			break;

		case 7:
		case 8:
			drawCursor(graphics);
			drawHeroFrame3(graphics);
			break;

		case 9:
		case 10:
			drawCursor(graphics);
			drawHeroFrame1(graphics);
			break;

		case 11:
		case 12:
		case 13:
			drawFoeTargets(graphics);
			drawHeroFrame1(graphics);
			drawDamageResult(graphics);
			break;
		}
	}

	/**
	 * Undoes initStage's swap: nulls every battle image, collects garbage and reloads the
	 * overworld set. A load failure is printed and leaves the remaining overworld images unloaded.
	 */
	private void clearImages() {
		handCursor = null;
		heroSprite = null;
		foeSprite = null;
		backgroundImage = null;
		menuIcons = null;
		bulletIcon= null;
		hudPanel = null;
		aimImage = null;
		aimHintImage = null;
		numberFont = null;
		smallNumberFont = null;
		chargeBar = null;
		itemIcon = null;
		watchIcon = null;
		arrowIcon = null;
		textImage = null;
		skillImage = null;
		System.gc();
		try
		{
			game.heroImg = GameCanvas.loadImage("heroway");
			game.npcImg = GameCanvas.loadImage("npc");
			game.faceImg = GameCanvas.loadImage("npct");
			game.dialogImg = GameCanvas.loadImage("dialog");
			game.sideImg = GameCanvas.loadImage("lcaidan");
		}
		catch(Exception exception) {
			System.out.println(exception);
		}
	}

	/**
	 * Sends a fixed SMS through GameCanvas.sendSms and grants on success: 1 sets hasKey and weapon
	 * 9, 2 sets hasTool and armor 9, 3 sets hp and maxHp to 100. It returns the send result, a
	 * failure for 3 sets screenState 9, and any other itemType sends nothing and returns false.
	 */
	private boolean useItem(int itemType) {
		boolean sent = false;
		switch(itemType) {
		case 1:
			sent = GameCanvas.sendSms("YOUR_SMS_CODE", "10000000000");
			if(sent) {
				game.hasKey = true;
				game.weapon = 9;
				state = 0;
			} else {
				state = 0;
			}
			break;

		case 2:
			sent = GameCanvas.sendSms("YOUR_SMS_CODE", "10000000000");
			if(sent) {
				game.hasTool = true;
				game.armor = 9;
				state = 0;
			} else {
				state = 0;
			}
			break;

		case 3:
			sent = GameCanvas.sendSms("YOUR_SMS_CODE", "10000000000");
			if(sent) {
				state = 0;
				game.maxHp = game.hp =  100;
			} else
			{
				game.screenState = 9;
			}
			break;
		}
		return sent;
	}

	/**
	 * Puts foe one at the left edge, half its sheet height above the hero's top; for example,
	 * heroY 61 with a 32 px tall sheet gives foeY 45.
	 */
	private void placeFoe() {
		foeX = 0;
		foeY = heroY - foeSprite.getHeight() / 2;
	}

	/**
	 * Moves the hero 20 px right of the target: foe two when it is shown, standing and targeted,
	 * otherwise foe one.
	 */
	private void placeHeroNearFoe() {
		if(showFoeTwo && !foeTwoDown && cursorSide == 1) {
			heroX = foeX + 20 + foeSprite.getHeight();
			heroY = foeY - 8;
		} else {
			heroX = foeX + 20;
			heroY = foeY + 10;
		}
	}

	/**
	 * Uses the sheet height for both axes; a 32 px tall sheet puts the hero at 71,61.
	 */
	private void placeHero() {
		heroX = 103 - heroSprite.getHeight();
		heroY = 93 - heroSprite.getHeight();
	}

	/**
	 * Each hero column is a sixth of the sheet width; frames 4 and 5 draw no HP bar, unlike frames
	 * 0 to 3.
	 */
	private void drawHeroFrame4(Graphics graphics) {
		GameCanvas.drawClipped(graphics, heroSprite, heroX, heroY, (heroSprite.getWidth() / 6) * 4,
				0, heroSprite.getWidth() / 6, heroSprite.getHeight());
	}

	private void drawHeroFrame5(Graphics graphics) {
		GameCanvas.drawClipped(graphics, heroSprite, heroX, heroY, (heroSprite.getWidth() / 6) * 5,
				0, heroSprite.getWidth() / 6, heroSprite.getHeight());
	}

	private void drawHeroFrame0(Graphics graphics) {
		drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
		GameCanvas.drawClipped(graphics, heroSprite, heroX, heroY, 0, 0, heroSprite.getWidth() / 6,
				heroSprite.getHeight());
	}

	private void drawHeroFrame1(Graphics graphics) {
		drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
		GameCanvas.drawClipped(graphics, heroSprite, heroX, heroY, heroSprite.getWidth() / 6, 0,
				heroSprite.getWidth() / 6, heroSprite.getHeight());
	}

	private void drawHeroFrame2(Graphics graphics) {
		drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
		GameCanvas.drawClipped(graphics, heroSprite, heroX, heroY, (heroSprite.getWidth() / 6) * 2,
				0, heroSprite.getWidth() / 6, heroSprite.getHeight());
	}

	private void drawHeroFrame3(Graphics graphics) {
		drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
		GameCanvas.drawClipped(graphics, heroSprite, heroX, heroY, (heroSprite.getWidth() / 6) * 3,
				0, heroSprite.getWidth() / 6, heroSprite.getHeight());
	}

	/**
	 * Draws a foe-sheet column 15 px up and left of the hero, over the hero's HP bar: column 1
	 * here and column 3 in drawFoeFrame3.
	 */
	private void drawFoeFrame1(Graphics graphics) {
		drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
		GameCanvas.drawClipped(graphics, foeSprite, heroX - 15, heroY - 15, foeSprite.getWidth() / 5,
				0, foeSprite.getWidth() / 5, foeSprite.getHeight());
	}

	private void drawFoeFrame3(Graphics graphics) {
		drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
		GameCanvas.drawClipped(graphics, foeSprite, heroX - 15, heroY - 15, (foeSprite.getWidth() / 5) * 3,
				0, foeSprite.getWidth() / 5, foeSprite.getHeight());
	}

	/**
	 * Draws the foes during a hit, with the hit foe in sheet column 4, along with their HP bars;
	 * which foes and which frames depend on state, cursorSide and actionIndex.
	 */
	private void drawFoeTargets(Graphics graphics) {
		switch(state) {
		case 1:
			if(!foeOneDown) {
				drawFoeOneHpBar(graphics, foeX, foeY - 7, 40, 3);
				GameCanvas.drawClipped(graphics, foeSprite, foeX, foeY, (foeSprite.getWidth() / 5) << 2,
						0, foeSprite.getWidth() / 5, foeSprite.getHeight());
			}
			if(!foeTwoDown && showFoeTwo) {
				drawFoeTwoHpBar(graphics, foeX + foeSprite.getHeight(), foeY - 25, 40, 3);
				GameCanvas.drawClipped(graphics, foeSprite, foeX + foeSprite.getHeight(), foeY - 18,
						(foeSprite.getWidth() / 5) << 2, 0, foeSprite.getWidth() / 5,
						foeSprite.getHeight());
			}
			break;

		case 2:
			// State 2 slices the sheet by its height instead of width / 5. Only the targeted foe
			// shows the hit column, while foe two idles or foe one shows column 1.
			switch(cursorSide) {
			case 0:
				drawFoeOneHpBar(graphics, foeX, foeY - 7, 40, 3);
				drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
				GameCanvas.drawClipped(graphics, foeSprite, foeX, foeY, foeSprite.getHeight() << 2, 0,
						foeSprite.getHeight(), foeSprite.getHeight());
				if(!foeTwoDown && showFoeTwo) {
					drawFoeTwoHpBar(graphics, foeX + foeSprite.getHeight(), foeY - 25, 40, 3);
					GameCanvas.drawClipped(graphics, foeSprite, foeX + foeSprite.getHeight(), foeY - 18,
							(foeSprite.getHeight() * (heroFrame / 8)), 0, foeSprite.getHeight(), foeSprite.getHeight());
				}
				break;

			case 1:
				drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
				if(!foeOneDown) {
					drawFoeOneHpBar(graphics, foeX, foeY - 7, 40, 3);
					GameCanvas.drawClipped(graphics, foeSprite, foeX, foeY, foeSprite.getHeight(), 0,
							foeSprite.getHeight(), foeSprite.getHeight());
				}
				drawFoeTwoHpBar(graphics, foeX + foeSprite.getHeight(), foeY - 25, 40, 3);
				GameCanvas.drawClipped(graphics, foeSprite, foeX + foeSprite.getHeight(), foeY - 18,
						foeSprite.getHeight() << 2, 0, foeSprite.getHeight(), foeSprite.getHeight());
				break;
			}
			break;

		case 3:
			switch(actionIndex) {
			case 0:
				switch(cursorSide) {
				case 0:
					drawFoeOneHpBar(graphics, foeX, foeY - 7, 40, 3);
					GameCanvas.drawClipped(graphics, foeSprite, foeX, foeY, (foeSprite.getWidth() / 5) << 2,
							0, foeSprite.getWidth() / 5, foeSprite.getHeight());
					if(!foeTwoDown && showFoeTwo) {
						drawFoeTwoHpBar(graphics, foeX + foeSprite.getHeight(), foeY - 25, 40, 3);
						GameCanvas.drawClipped(graphics, foeSprite, foeX + foeSprite.getHeight(), foeY - 18,
								((foeSprite.getWidth() / 5) * (heroFrame / 8)),
								0, foeSprite.getWidth() / 5, foeSprite.getHeight());
					}
					break;

				case 1:
					if(!foeOneDown) {
						drawFoeOneHpBar(graphics, foeX, foeY - 7, 40, 3);
						GameCanvas.drawClipped(graphics, foeSprite, foeX, foeY, foeSprite.getWidth() / 5, 0,
								foeSprite.getWidth() / 5, foeSprite.getHeight());
					}
					drawFoeTwoHpBar(graphics, foeX + foeSprite.getHeight(), foeY - 25, 40, 3);
					GameCanvas.drawClipped(graphics, foeSprite, foeX + foeSprite.getHeight(), foeY - 18,
							(foeSprite.getWidth() / 5) << 2, 0, foeSprite.getWidth() / 5,
							foeSprite.getHeight());
					break;
				}
				break;

			case 1:
			case 2:
				if(!foeOneDown) {
					drawFoeOneHpBar(graphics, foeX, foeY - 7, 40, 3);
					GameCanvas.drawClipped(graphics, foeSprite, foeX, foeY, (foeSprite.getWidth() / 5) << 2,
							0, foeSprite.getWidth() / 5, foeSprite.getHeight());
				}
				if(!foeTwoDown && showFoeTwo) {
					drawFoeTwoHpBar(graphics, foeX + foeSprite.getHeight(), foeY - 25, 40, 3);
					GameCanvas.drawClipped(graphics, foeSprite, foeX + foeSprite.getHeight(), foeY - 18,
							(foeSprite.getWidth() / 5) << 2, 0, foeSprite.getWidth() / 5,
							foeSprite.getHeight());
				}
				break;
			}
			break;
		}
	}

	/**
	 * Draws the bottom panel: a mode indicator for the current command or state, two digits of
	 * powerGauge, and the four-entry command list with menuIndex's entry highlighted.
	 */
	private void drawHud(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, 128, 128);
		graphics.drawImage(hudPanel, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setColor(0xff0000);
		// The red fill rises from y 123 in proportion to the gauge over 20; with a 10 px wide bar
		// image, gauge 15 fills 10 * 15 / 20 = 7 px, from y 116.
		if(state == 9 || menuIndex == 0 && state == 0) {
			graphics.fillRect(5, 123 - (chargeBar.getWidth() * powerGauge) / 20,
					chargeBar.getWidth(), (chargeBar.getWidth() * powerGauge) / 20);
			graphics.drawImage(chargeBar, 5, 123, Graphics.BOTTOM | Graphics.LEFT);
		} else
		if(state == 5 || menuIndex == 1 && state == 0) {
			graphics.drawImage(aimHintImage, 5, 123, Graphics.BOTTOM | Graphics.LEFT);
		} else
		if(state == 1 || menuIndex == 2 && state == 0) {
			// In the item menu the icon follows menuSelection, and powerGauge takes that item's
			// count so the digits below show it.
			if(state == 1) {
				if(menuSelection == 0) {
					graphics.drawImage(itemIcon, 5, 123, Graphics.BOTTOM | Graphics.LEFT);
				}
				if(menuSelection == 1) {
					graphics.drawImage(watchIcon, 5, 123, Graphics.BOTTOM | Graphics.LEFT);
					powerGauge = game.watchCount;
				}
				if(menuSelection == 2) {
					graphics.drawImage(game.purchaseImg1, 5, 123, Graphics.BOTTOM | Graphics.LEFT);
					powerGauge = game.weapon;
				}
				if(menuSelection == 3) {
					graphics.drawImage(game.purchaseImg2, 5, 123, Graphics.BOTTOM | Graphics.LEFT);
					powerGauge = game.armor;
				}
				GameCanvas.drawClipped(graphics, arrowIcon, 5, 123 - itemIcon.getWidth(), 0, 0, 16, 9);
				GameCanvas.drawClipped(graphics, arrowIcon, itemIcon.getWidth() - 11, 123
						- itemIcon.getWidth(), 16, 0, 16, 9);
			} else {
				graphics.drawImage(itemIcon, 5, 123, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		// Each digit is an 8 x 13 cell of numberFont, so gauge 17 reads source columns 8 and 56.
		GameCanvas.drawClipped(graphics, numberFont, 50, 113, (powerGauge / 10) * 8, 0, 8, 13);
		GameCanvas.drawClipped(graphics, numberFont, 60, 113, (powerGauge % 10) * 8, 0, 8, 13);
		// -1 draws all four entries in place. Otherwise entry i shows command 3 - i, stepping 3 px
		// left and 8 px up; the loops skip i = 3 - menuIndex, so menuIndex 1 draws i 0, 1 and 3
		// and then entry 2.
		if(menuIndex == -1) {
			for(byte i = 0; i < 4; i++) {
				graphics.drawImage(bulletIcon, 82 - i * 3, 127 - i * 8, Graphics.BOTTOM | Graphics.LEFT);
				GameCanvas.drawClipped(graphics, menuIcons, 90 - i * 3, 119 - i * 8, (3 - i) * 21, 0,
						21, 8);
			}

		} else {
			for(byte i = 0; i < 3 - menuIndex; i++) {
				graphics.drawImage(bulletIcon, 82 - i * 3, 127 - i * 8, Graphics.BOTTOM | Graphics.LEFT);
				GameCanvas.drawClipped(graphics, menuIcons, 90 - i * 3, 119 - i * 8, (3 - i) * 21, 0,
						21, 8);
			}

			for(byte i = 3; i > 3 - menuIndex; i--) {
				graphics.drawImage(bulletIcon, 82 - i * 3, 127 - i * 8, Graphics.BOTTOM | Graphics.LEFT);
				GameCanvas.drawClipped(graphics, menuIcons, 90 - i * 3, 119 - i * 8, (3 - i) * 21, 0,
						21, 8);
			}

			// the selected entry is drawn last, shifted to the left
			graphics.drawImage(bulletIcon, 82 - (3 - menuIndex) * 3 - 5, 127 - (3 - menuIndex) * 8, Graphics.BOTTOM | Graphics.LEFT);
			GameCanvas.drawClipped(graphics, menuIcons, 90 - (3 - menuIndex) * 3 - 5, 119 - (3 - menuIndex) * 8,
					(3 - (3 - menuIndex)) * 21, 0, 21, 8);
		}
	}

	/**
	 * Advances heroFrame on every call, so one idle loop is 12 paints: 8 in column 0 and 4 in
	 * column 1.
	 */
	private void advanceHeroAnim(Graphics graphics) {
		heroFrame = (byte) (heroFrame < 11 ? heroFrame + 1 : 0);
		drawHeroHpBar(graphics, heroX, heroY - 9, 40, 3);
		GameCanvas.drawClipped(graphics, heroSprite, heroX, heroY, (heroSprite.getWidth() / 6) * (heroFrame / 8),
				0, heroSprite.getWidth() / 6, heroSprite.getHeight());
	}

	/**
	 * In state 9 the hand is clipped and drawn 26 px above foe one or 44 above foe two, bobbing
	 * down 0..5 px with heroFrame; then each standing foe is drawn idle.
	 */
	private void drawCursor(Graphics graphics) {
		if(state == 9) {
			graphics.setClip(foeSprite.getHeight() * cursorSide + foeX + 15, (cursorSide == 0 ? foeY - 26
					: foeY - 44) + (heroFrame >> 1), handCursor.getWidth(), handCursor.getHeight());
			graphics.drawImage(handCursor, foeSprite.getHeight() * cursorSide + foeX + 15, cursorSide == 0 ?
					foeY - 26 + (heroFrame >> 1) : foeY - 44 + (heroFrame >> 1), Graphics.TOP | Graphics.LEFT);
		}
		if(!foeOneDown) {
			drawFoeOne(graphics);
		}
		if(showFoeTwo && !foeTwoDown) {
			drawFoeTwo(graphics);
		}
	}

	private void drawFoeOne(Graphics graphics) {
		drawFoeOneHpBar(graphics, foeX, foeY - 7, 40, 3);
		GameCanvas.drawClipped(graphics, foeSprite, foeX, foeY, (foeSprite.getWidth() / 5) * (heroFrame / 8),
				0, foeSprite.getWidth() / 5, foeSprite.getHeight());
	}

	private void drawFoeTwo(Graphics graphics) {
		drawFoeTwoHpBar(graphics, foeX + foeSprite.getHeight(), foeY - 25, 40, 3);
		GameCanvas.drawClipped(graphics, foeSprite, foeX + foeSprite.getHeight(), foeY - 18,
				(foeSprite.getWidth() / 5) * (heroFrame / 8), 0, foeSprite.getWidth() / 5,
				foeSprite.getHeight());
	}

	/**
	 * Each HP bar is a white frame, a yellow fill and a red part proportional to HP. It leaves the
	 * clip set to the bar, which is why other drawing code resets the clip to 0,0,128,128 before
	 * drawing directly.
	 */
	private void drawFoeOneHpBar(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0xffffff);
		graphics.setClip(x, y, width + 1, height + 1);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(0xfcff21);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		graphics.setColor(0xff0000);
		// The red width is hp*width/max - 1. For example, 30 of 60 HP on a 40 px bar fills 19 px.
		// foeMaxHp must not be 0.
		graphics.fillRect(x + 1, y + 1, (foeHp * width) / foeMaxHp - 1, height - 1);
	}

	private void drawFoeTwoHpBar(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0xffffff);
		graphics.setClip(x, y, width + 1, height + 1);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(0xfcff21);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		graphics.setColor(0xff0000);
		// At low or zero HP the width is -1 or less (e.g. 1 of 59 gives 40 / 59 - 1 = -1), and
		// MIDP fills nothing for a non-positive width.
		graphics.fillRect(x + 1, y + 1, (foeHpTwo * width) / foeMaxHp - 1, height - 1);
	}

	private void drawHeroHpBar(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0xffffff);
		graphics.setClip(x, y, width + 1, height + 1);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(0xfcff21);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		graphics.setColor(0xff0000);
		// hp 50 of maxHp 100 fills 40 * 50 / 100 - 1 = 19 px; maxHp must not be 0.
		graphics.fillRect(x + 1, y + 1, (game.hp * width) / game.maxHp - 1, height - 1);
	}

	/**
	 * Applies the foe attack once per damageDue. At 0 HP or below it moves to state 7 and skips
	 * drawing the number.
	 */
	private void drawAttackEffect(Graphics graphics) {
		if(damageDue) {
			damageDue = false;
			game.hp -= attackDamage;
			if(game.hp <= 0) {
				state = 7;
				lastState = state;
				return;
			}
		}
		// Draws a fixed 8x8 cell of GameCanvas.numberImg followed by attackDamage above the hero.
		GameCanvas.drawClipped(graphics, GameCanvas.numberImg, heroX + 17, heroY - 20, 88, 0, 8, 8);
		GameCanvas.drawNumber(graphics, attackDamage, heroX + 25, heroY - 20);
	}

	/**
	 * Applies hitPower once per heroHitDue. State 1 hits both foes. State 3 hits the foe whose
	 * rectangle holds the aim point, possibly neither. Otherwise cursorSide picks one foe. When
	 * both are down, rewards are granted and the battle moves to victory.
	 */
	private void drawDamageResult(Graphics graphics) {
		if(heroHitDue) {
			heroHitDue = false;
			if(state == 1) {
				foeHp -= hitPower;
				GameCanvas.drawNumber(graphics, hitPower, foeX + 18, foeY - 17);
				if(foeHp <= 0) {
					foeOneDown = true;
				}
				foeHpTwo -= hitPower;
				GameCanvas.drawNumber(graphics, hitPower, foeX + 18 + foeSprite.getHeight(), foeY - 35);
				if(foeHpTwo <= 0) {
					foeTwoDown = true;
				}
			} else
			if(state == 3) {
				if(aimX > foeX && aimX < foeX + foeSprite.getWidth() / 5 && aimY > foeY
						&& aimY < foeY + foeSprite.getHeight()) {
					foeHp -= hitPower;
					GameCanvas.drawNumber(graphics, hitPower, foeX + 18, foeY - 17);
					if(foeHp <= 0) {
						foeOneDown = true;
					}
				}
				if(aimX > foeX + foeSprite.getHeight() && aimX < foeX + foeSprite.getHeight()
						+ foeSprite.getWidth() / 5 && aimY > foeY - 18
						&& aimY < (foeY - 18) + foeSprite.getHeight()) {
					foeHpTwo -= hitPower;
					GameCanvas.drawNumber(graphics, hitPower, foeX + 18 + foeSprite.getHeight(), foeY - 35);
					if(foeHpTwo <= 0) {
						foeTwoDown = true;
					}
				}
			} else {
				switch(cursorSide) {
				case 0:
					foeHp -= hitPower;
					GameCanvas.drawNumber(graphics, hitPower, foeX + 18, foeY - 17);
					if(foeHp <= 0)
					{
						foeOneDown = true;
					}
					break;

				case 1:
					foeHpTwo -= hitPower;
					GameCanvas.drawNumber(graphics, hitPower, foeX + 18 + foeSprite.getHeight(), foeY - 35);
					if(foeHpTwo <= 0) {
						foeTwoDown = true;
					}
					break;
				}
			}
			// Both flags are cleared for the next battle, then the rewards are added and a
			// level-up is checked.
			if(foeOneDown && foeTwoDown) {
				placeHero();
				foeTwoDown = false;
				foeOneDown = false;
				frameCounter = 0;
				game.money += moneyReward;
				game.exp += expReward;
				levelUpFlag = false;
				// A level-up needs exp at or above expNext while level is 20 or less. Leftover exp
				// is dropped and expNext becomes 5 * (level + 1), e.g. 25 on reaching level 4.
				// Each level adds 1 attack, 1 defense, 3 maxHp and 2 maxMp, and refills hp and mp.
				if(game.exp >= game.expNext && game.level <= 20) {
					game.level++;
					game.exp = 0;
					game.expNext = (short) (5 * (game.level + 1));
					game.attack++;
					game.defense++;
					game.maxHp += 3;
					game.maxMp += 2;
					game.hp = game.maxHp;
					game.mp = game.maxMp;
					levelUpFlag = true;
				}
				// Clears the map tiles around the player: value 80 on maps 3 and 4 and value 81 on
				// maps 5 and 7 in a 5x5 block, and value 82 on map 9 in a 3x3 block.
				switch(game.mapId) {
				case 3:
				case 4:
					for(int i = 0; i < 5; i++) {
						for(int j = 0; j < 5; j++) {
							if(game.tileX - 2 + i >= 0 && game.tileX - 2 + i < game.collision.length
									&& game.tileY - 2 + j >= 0 && game.tileY - 2 + j < game.collision[0].length
									&& game.collision[game.tileX - 2 + i][game.tileY - 2 + j] == 80) {
								game.collision[game.tileX - 2 + i][game.tileY - 2 + j] = 0;
							}
						}
					}
					break;

				case 5:
				case 7:
					for(int i = 0; i < 5; i++) {
						for(int j = 0; j < 5; j++) {
							if(game.tileX - 2 + i >= 0 && game.tileX - 2 + i < game.collision.length
									&& game.tileY - 2 + j >= 0 && game.tileY - 2 + j < game.collision[0].length
									&& game.collision[game.tileX - 2 + i][game.tileY - 2 + j] == 81) {
								game.collision[game.tileX - 2 + i][game.tileY - 2 + j] = 0;
							}
						}
					}
					break;

				case 9:
					for(int i = 0; i < 3; i++) {
						for(int j = 0; j < 3; j++) {
							if(game.tileX - 1 + i >= 0 && game.tileX - 1 + i < game.collision.length
									&& game.tileY - 1 + j >= 0 && game.tileY - 1 + j < game.collision[0].length
									&& game.collision[game.tileX - 1 + i][game.tileY - 1 + j] == 82) {
								game.collision[game.tileX - 1 + i][game.tileY - 1 + j] = 0;
							}
						}
					}
					break;
				}
				state = 8;
				// These checks run after state becomes 8: events 4 and 9 fire for particular
				// storyStep and map pairs, and map 6 sets storyStep 33.
				if(game.storyStep == 6 && game.mapId == 4 && state == 8) {
					game.triggerEvent(4);
				}
				if(game.storyStep == 18 && game.mapId == 3 && state == 8) {
					game.triggerEvent(9);
				}
				if(game.mapId == 6 && state == 8) {
					game.storyStep = 33;
				}
				return;
			}
		}
		// actionIndex 1, 3 and 4 draw no number. A repeated shot or an item hit shows hitPower
		// over both foes while both stand. Otherwise the number shows over the cursorSide foe only
		// when the aim point lies inside it.
		if(actionIndex == 1 || actionIndex == 3 || actionIndex == 4) {
			return;
		}
		if(state == 3 && actionIndex > 0 || state == 1) {
			if(!foeOneDown && !foeTwoDown) {
				GameCanvas.drawClipped(graphics, GameCanvas.numberImg, foeX + 10, foeY - 17, 88, 0, 8, 8);
				GameCanvas.drawNumber(graphics, hitPower, foeX + 18, foeY - 17);
				GameCanvas.drawClipped(graphics, GameCanvas.numberImg, foeX + 10 + foeSprite.getHeight(),
						foeY - 35, 88, 0, 8, 8);
				GameCanvas.drawNumber(graphics, hitPower, foeX + 18 + foeSprite.getHeight(), foeY - 35);
				return;
			}
		}
		switch(cursorSide) {
		case 0:
			if(aimX > foeX && aimX < foeX + foeSprite.getWidth() / 5 && aimY > foeY
					&& aimY < foeY + foeSprite.getHeight()) {
				GameCanvas.drawClipped(graphics, GameCanvas.numberImg, foeX + 10, foeY - 25, 88, 0, 8, 8);
				GameCanvas.drawNumber(graphics, hitPower, foeX + 18, foeY - 25);
			}
			break;

		case 1:
			if(aimX > foeX + foeSprite.getHeight() && aimX < foeX + foeSprite.getHeight()
					+ foeSprite.getWidth() / 5 && aimY > foeY - 18
					&& aimY < (foeY - 18) + foeSprite.getHeight()) {
				GameCanvas.drawClipped(graphics, GameCanvas.numberImg, foeX + 10 + foeSprite.getHeight(),
						foeY - 43, 88, 0, 8, 8);
				GameCanvas.drawNumber(graphics, hitPower, foeX + 18 + foeSprite.getHeight(), foeY - 43);
			}
			break;
		}
	}

	/**
	 * Draws a non-negative value left to right with as many digits as it needs, up to five. The
	 * destination advances by a tenth of the font width, while the source column is digit * 6; for
	 * example, 175 reads columns 6, 42 and 30.
	 */
	private void drawNumber(Graphics canvas, int value, int x, int y) {
		int height = smallNumberFont.getHeight();
		int glyphWidth = smallNumberFont.getWidth() / 10;
		if(value < 10) {
			GameCanvas.drawClipped(canvas, smallNumberFont, x, y, value * 6, 0, glyphWidth, height);
		} else
		if(value < 100) {
			GameCanvas.drawClipped(canvas, smallNumberFont, x, y, (value / 10) * 6, 0, glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + glyphWidth, y, (value % 10) * 6, 0,
					glyphWidth, height);
		} else
		if(value < 1000) {
			GameCanvas.drawClipped(canvas, smallNumberFont, x, y, (value / 100) * 6, 0, glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + glyphWidth, y, ((value / 10) % 10) * 6, 0,
					glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + 2 * glyphWidth, y, (value % 10) * 6, 0,
					glyphWidth, height);
		} else
		if(value < 10000) {
			GameCanvas.drawClipped(canvas, smallNumberFont, x, y, (value / 1000) * 6, 0, glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + glyphWidth, y, ((value / 100) % 10) * 6, 0,
					glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + 2 * glyphWidth, y, ((value / 10) % 10) * 6, 0,
					glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + 3 * glyphWidth, y, (value % 10) * 6, 0,
					glyphWidth, height);
		} else {
			GameCanvas.drawClipped(canvas, smallNumberFont, x, y, (value / 10000) * 6, 0, glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + glyphWidth, y, ((value / 1000) % 10) * 6, 0,
					glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + 2 * glyphWidth, y, ((value / 100) % 10) * 6, 0,
					glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + 3 * glyphWidth, y, ((value / 10) % 10) * 6, 0,
					glyphWidth, height);
			GameCanvas.drawClipped(canvas, smallNumberFont, x + 4 * glyphWidth, y, (value % 10) * 6, 0,
					glyphWidth, height);
		}
	}

	/**
	 * Targeted foe, 0 for foe one and 1 for foe two. Left and right set it in state 9, the aim
	 * point sets it in state 3, and it is forced onto the standing foe when a strike starts.
	 */
	public byte cursorSide;
	/**
	 * Base exp per stage, indexed 0..6 by initStage; random two-foe fights double it.
	 */
	public byte[] expRewards = {
			2, 3, 5, 10, 10, 15, 20
	};

}
