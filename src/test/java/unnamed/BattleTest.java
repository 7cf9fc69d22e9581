package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
		for(int i = 0; i < 100 && !(current() instanceof GameCanvas); i++) {
			Thread.sleep(50);
		}
	}

	private static Object current() {
		return MIDletBridge.getCurrentMIDlet() == null ? null
				: Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	@Before
	public void newGame() {
		game = new GameCanvas();
		battle = game.battle;
		frame = Image.createImage(128, 128);
	}

	private void frames(int count) {
		Graphics graphics = frame.getGraphics();
		for(int i = 0; i < count; i++) {
			battle.paint(graphics);
		}
	}

	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private int field(String name) throws Exception {
		Field field = Battle.class.getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(battle);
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
		stage(1, 4, 1);
		assertEquals(0, field("foeTwoDown"));
		assertEquals(4 * 40 + 5, field("foeHp"));
		assertEquals(4 * 40 + 5, field("foeHpTwo"));
		assertEquals(10, field("expReward"));
		assertEquals(20 + 4 + 1 - 3, field("attackDamage"));
		assertEquals(0, field("easyMode"));
		stage(1, 5, 1);
		assertEquals(1, field("foeTwoDown"));
		stage(2, 3, 1);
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
		assertEquals(1, field("foeTwoDown"));
		assertEquals(2, field("expReward"));
	}
}
