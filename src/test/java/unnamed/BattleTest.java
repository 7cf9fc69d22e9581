/*
 * Drives Battle along the player's own path: key events go to GameCanvas, and each call to
 * Battle.paint on an offscreen 128 by 128 image is one frame, so a key held over n frames charges
 * for n frames. The emulator is started once for the class so that LCDUI images and the sms
 * connector work. Each test builds its own GameCanvas; only startShowsTheBattle checks the one the
 * MIDlet made. Private Battle fields are read by reflection, and stage fixes mapId and the seed so
 * that foe choices repeat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * The battle screen's jobs, under MicroEmulator with no window: keys through GameCanvas, frames
 * through Battle.paint on an offscreen Graphics.
 */
public class BattleTest {

	private GameCanvas game;
	private Battle battle;
	private Image frame;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet"});
		// Waits up to 100 × 50 ms, five seconds, for the MIDlet's canvas; on a timeout nothing
		// fails here, but the cast in startShowsTheBattle then does.
		for(int i = 0; i < 100 && !(current() instanceof GameCanvas); i++) {
			Thread.sleep(50);
		}
	}

	private static Object current() {
		// null until a MIDlet is running.
		return MIDletBridge.getCurrentMIDlet() == null ? null
				: Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	@Before
	public void newGame() {
		game = new GameCanvas();
		battle = game.battle;
		frame = Image.createImage(128, 128);
	}

	@After
	public void unpaid() {
		// paid is static and would otherwise carry into the next test.
		Connection.paid = false;
	}

	private void frames(int count) {
		Graphics graphics = frame.getGraphics();
		for(int i = 0; i < count; i++) {
			battle.paint(graphics);
		}
	}

	/**
	 * The release comes after the frame, so exactly one frame sees the key held.
	 */
	private void key(int keyCode) {
		game.keyPressed(keyCode);
		frames(1);
		game.keyReleased(keyCode);
	}

	/**
	 * The extra frame with the key up is where Battle acts on a release; hold(-6, 8) charges for 8
	 * frames, then strikes.
	 */
	private void hold(int keyCode, int count) {
		game.keyPressed(keyCode);
		frames(count);
		game.keyReleased(keyCode);
		frames(1);
	}

	/** From the command menu: the item menu, right to item, and soft-left on it. */
	private void useItem(int item) {
		// Two downs move from entry 0 to entry 2, the one that opens the item menu; each right
		// then moves one item from item 0.
		key(-2);
		key(-2);
		key(-6);
		for(int i = 0; i < item; i++) {
			key(-4);
		}
		key(-6);
	}

	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off so that only the colour is compared.
		return rgb[0] & 0xffffff;
	}

	private int field(String name) throws Exception {
		Field field = Battle.class.getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(battle);
		// Booleans come back as 1 or 0, so every field compares as an int.
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	private void stage(int mapId, int stage, long seed) {
		game.mapId = (byte) mapId;
		game.random = new Random(seed);
		battle.initStage(stage);
	}

	@Test
	public void startShowsTheBattle() {
		GameCanvas started = (GameCanvas) current();
		assertEquals(2, started.screenState);
		assertEquals(0, started.battle.state);
		battle = started.battle;
		frames(1);
		assertEquals(0x1e5028, pixel(120, 5));
		assertEquals(0xc81e1e, pixel(20, 60));
		assertEquals(0x285ae6, pixel(80, 80));
		assertEquals(0x3c3c3c, pixel(120, 110));
	}

	@Test
	public void initStageSetsFoesRewardsAndDamage() throws Exception {
		game.defense = 3;
		// Map 1, stage 4, defense 3: each foe has 4 × 40 + 5 = 165 hp and attackDamage is 20 + 4 +
		// 1 - 3 = 22.
		stage(1, 4, 1);
		assertEquals(0, field("foeTwoDown"));
		assertEquals(4 * 40 + 5, field("foeHp"));
		assertEquals(4 * 40 + 5, field("foeHpTwo"));
		assertEquals(10, field("expReward"));
		assertEquals(20 + 4 + 1 - 3, field("attackDamage"));
		assertEquals(0, field("easyMode"));
		stage(1, 5, 1);
		// At stage 5 the second foe starts down.
		assertEquals(1, field("foeTwoDown"));
		stage(1, 6, 1);
		assertEquals(30 + 6 + 1 - 3, field("attackDamage"));
		stage(2, 3, 1);
		// Map 2, stage 3: 425 hp and attackDamage 100 + 3 + 1 - 3 = 101.
		assertEquals(400 + 24 + 1, field("foeHp"));
		assertEquals(100 + 3 + 1 - 3, field("attackDamage"));
		stage(5, 2, 1);
		assertEquals(0, field("easyMode"));
		frames(1);
		assertEquals(0x503c1e, pixel(120, 5));
		assertEquals(0x9628aa, pixel(20, 60));
		// Stages 0-1: a coin flip, two foes doubling the experience, and four menu entries.
		stage(1, 0, 1);
		assertEquals(0, field("foeTwoDown"));
		assertEquals(4, field("expReward"));
		assertEquals(40 + 1, field("foeHp"));
		assertEquals(1, field("easyMode"));
		stage(1, 0, 2);
		// Seed 2 flips the coin the other way: one foe, and the experience halves from 4 to 2.
		assertEquals(1, field("foeTwoDown"));
		assertEquals(2, field("expReward"));
	}

	@Test
	public void menuMovesAndWraps() {
		// Up from entry 0 wraps to entry 3 at stage 0; at stage 2 only three entries exist, so it
		// wraps to 2.
		key(-1);
		assertEquals(3, battle.menuIndex);
		key(-2);
		assertEquals(0, battle.menuIndex);
		stage(1, 2, 1);
		key(-1);
		assertEquals(2, battle.menuIndex);
		key(-2);
		assertEquals(0, battle.menuIndex);
	}

	@Test
	public void meleeTakesTheGaugeOffTheChosenFoe() throws Exception {
		stage(1, 4, 1);
		hold(-6, 1);
		assertEquals(9, battle.state);
		// A charge of 5 or less strikes no one.
		hold(-6, 5);
		assertEquals(9, battle.state);
		// Left moves the cursor to the second foe.
		key(-4);
		assertEquals(1, battle.cursorSide);
		hold(-6, 8);
		assertEquals(2, battle.state);
		frames(16);
		assertEquals(165, field("foeHp"));
		// Eight frames of charge take 8 off the second foe and leave the first at 165.
		assertEquals(165 - 8, field("foeHpTwo"));
		assertEquals(6, battle.state);
	}

	@Test
	public void aimedShotHitsTheFoeUnderTheAimForTwiceTheGauge() throws Exception {
		stage(1, 4, 1);
		key(-2);
		key(-6);
		assertEquals(5, battle.state);
		// Twenty frames of left and then of up stop the aim at 16,16, where no foe stands.
		hold(-3, 20);
		hold(-1, 20);
		assertEquals(16, field("aimX"));
		assertEquals(16, field("aimY"));
		// Below 5 mp no charge builds.
		game.mp = 4;
		hold(-6, 8);
		assertEquals(5, battle.state);
		game.mp = 10;
		// A miss hits no one.
		hold(-6, 8);
		assertEquals(3, battle.state);
		frames(15);
		assertEquals(165, field("foeHp"));
		assertEquals(165, field("foeHpTwo"));
		assertEquals(6, battle.state);
		frames(23);
		key(-2);
		key(-6);
		key(-7);
		assertEquals(0, battle.state);
		key(-2);
		key(-6);
		// Six frames of charge take 12, twice the gauge, off the foe under the aim.
		hold(-6, 6);
		frames(15);
		assertEquals(165, field("foeHp"));
		assertEquals(165 - 12, field("foeHpTwo"));
	}

	@Test
	public void itemMenuBrowsesAndTheWatchHitsBothFoes() throws Exception {
		stage(1, 4, 1);
		key(-2);
		key(-2);
		key(-6);
		assertEquals(1, battle.state);
		// Left at item 0 stays at 0, and five rights stop at item 3: the item cursor does not
		// wrap.
		key(-3);
		assertEquals(0, battle.menuSelection);
		for(int i = 0; i < 5; i++) {
			key(-4);
		}
		assertEquals(3, battle.menuSelection);
		key(-3);
		key(-3);
		key(-3);
		// Item 0 shows the stats; soft-right closes it, then leaves the item menu.
		key(-6);
		assertEquals(1, field("menuOpen"));
		key(-7);
		assertEquals(1, battle.state);
		key(-7);
		assertEquals(0, battle.state);
		useItem(1);
		// The watch spends one of its 3 charges and takes 40 off each foe.
		assertEquals(2, game.watchCount);
		frames(13);
		assertEquals(165 - 40, field("foeHp"));
		assertEquals(165 - 40, field("foeHpTwo"));
		assertEquals(6, battle.state);
		frames(23);
		game.watchCount = 0;
		useItem(1);
		assertEquals(0, battle.state);
		// With no charges left, the menu closes to state 0 with a message and no foe is hurt.
		assertEquals(1, field("noItemMessage"));
		frames(13);
		assertEquals(165 - 40, field("foeHp"));
	}

	@Test
	public void boughtKeyItemAndToolSpendACharge() throws Exception {
		stage(1, 4, 1);
		Connection.paid = true;
		// Paid: buying the key item and then the tool gives each 9 charges.
		useItem(2);
		key(-6);
		useItem(3);
		key(-6);
		useItem(2);
		// Using the key item leaves 8 charges and takes 50 off each foe.
		assertEquals(8, game.weapon);
		frames(13);
		assertEquals(165 - 50, field("foeHp"));
		assertEquals(165 - 50, field("foeHpTwo"));
		assertEquals(6, battle.state);
		frames(23);
		useItem(3);
		assertEquals(8, game.armor);
		// The tool spends a charge but stays in the item menu without striking.
		assertEquals(1, battle.state);
	}

	@Test
	public void purchaseOfferSendsTheSmsAndGivesTheItemOnlyWhenPaid() {
		useItem(2);
		assertEquals(10, battle.state);
		assertEquals(0, game.endingType);
		frames(1);
		key(-6);
		// The unpaid SMS fails, so the offer closes with no item; the stub still keeps the text
		// and address it was sent.
		assertEquals(0, battle.state);
		assertFalse(game.hasKey);
		assertEquals(0, game.weapon);
		assertEquals("YOUR_SMS_CODE", Connection.lastText);
		assertEquals("sms://10000000000", Connection.lastAddress);
		useItem(3);
		assertEquals(1, game.endingType);
		key(-7);
		assertEquals(0, battle.state);
		assertFalse(game.hasTool);
		Connection.paid = true;
		useItem(3);
		key(-6);
		assertTrue(game.hasTool);
		assertEquals(9, game.armor);
		assertEquals(0, battle.state);
	}

	@Test
	public void eachLiveFoeStrikesOnce() {
		stage(1, 4, 1);
		hold(-6, 1);
		hold(-6, 6);
		frames(16);
		assertEquals(6, battle.state);
		frames(23);
		assertEquals(0, battle.state);
		// Two live foes take 24 each: 100 - 48 = 52.
		assertEquals(100 - 2 * 24, game.hp);
		stage(1, 5, 1);
		hold(-6, 6);
		frames(16 + 11);
		assertEquals(0, battle.state);
		// At stage 5 only the one live foe strikes, for 35.
		assertEquals(100 - 2 * 24 - 35, game.hp);
	}

	private void defeat() {
		stage(1, 4, 1);
		// 20 hp cannot survive the two strikes of 24.
		game.hp = 20;
		hold(-6, 1);
		hold(-6, 6);
		// The defeat text shows for 21 frames, then the revival offer.
		frames(16 + 5 + 21);
		assertEquals(7, battle.state);
		frames(1);
		assertEquals(10, battle.state);
		assertEquals(2, game.endingType);
	}

	@Test
	public void defeatOffersRevivalOrLeavesForTheStory() {
		defeat();
		key(-7);
		// Declining the revival leaves for the story screen at step 19.
		assertEquals(9, game.screenState);
		assertEquals(19, game.storyStep);
		assertTrue(game.heroImg != null);
		newGame();
		defeat();
		key(-6);
		assertEquals(9, game.screenState);
		// An unpaid revival also leaves, with the hero still at 0 hp or below.
		assertTrue(game.hp <= 0);
		newGame();
		defeat();
		Connection.paid = true;
		key(-6);
		assertEquals(0, battle.state);
		assertEquals(100, game.hp);
		assertEquals(100, game.maxHp);
		// The revival is bought once: a declined purchase after it keeps the battle going, and
		// the next defeat shows its text again.
		Connection.paid = false;
		useItem(2);
		key(-6);
		assertEquals(2, game.screenState);
		defeat();
	}

	@Test
	public void victoryGivesRewardsAndReturnsToTheMap() throws Exception {
		// Seed 2 gives one foe of 41 hp, so two watches of 40 end the fight; exp 9 plus the reward
		// crosses expNext 10.
		stage(4, 0, 2);
		game.storyStep = 6;
		game.exp = 9;
		game.collision[8][12] = 80;
		game.collision[13][10] = 80;
		game.collision[11][9] = 41;
		int money = field("moneyReward");
		useItem(1);
		frames(13 + 11);
		useItem(1);
		frames(11);
		assertEquals(8, battle.state);
		assertEquals(money, game.money);
		assertEquals(2, game.level);
		assertEquals(0, game.exp);
		assertEquals(15, game.expNext);
		assertEquals(2, game.defense);
		assertEquals(103, game.hp);
		assertEquals(12, game.mp);
		assertEquals(7, game.storyStep);
		// The victory clears [8][12] but not [13][10], and [11][9] only after soft-left.
		assertEquals(0, game.collision[8][12]);
		assertEquals(80, game.collision[13][10]);
		key(-6);
		assertEquals(0, game.collision[11][9]);
		assertEquals(3, game.screenState);
		assertTrue(game.heroImg != null);
		// At the map's edge the cleared block stops at the edge.
		for(int mapId = 1; mapId <= 4; mapId += 3) {
			newGame();
			stage(mapId, 0, 2);
			game.tileX = 0;
			game.tileY = 19;
			game.collision[1][18] = 3;
			useItem(1);
			frames(13 + 11);
			useItem(1);
			frames(11);
			key(-6);
			assertEquals(3, game.screenState);
			// At tile 0,19 map 1 clears [1][18], while map 4 keeps it.
			assertEquals(mapId == 1 ? 0 : 3, game.collision[1][18]);
		}
	}

	@Test
	public void fleeLeavesWithoutReward() {
		// Up from entry 0 selects entry 3, flee.
		key(-1);
		key(-6);
		assertEquals(3, game.screenState);
		assertEquals(0, game.money);
		assertEquals(0, game.exp);
		assertTrue(game.heroImg != null);
	}
}
