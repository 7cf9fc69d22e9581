/*
 * Holds the hero's numbers, the held-key flags and the images that Battle reads and changes, and
 * runs the frame loop. run asks for a repaint about every 50 ms and waits for it, and paint hands
 * each frame to battle while screenState is 2. Key events only set or clear flags, so Battle sees
 * a key as held in every frame painted between its press and release. The constructor makes the
 * Battle after the hero, mapId and random are set, since initStage(0) reads them.
 */
package unnamed;

import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's canvas: the frame loop, the keys, the hero's numbers and what Battle draws with.
 * screenState 2 is the battle; 3 the map and 9 the story screens are not part of this code and
 * show a cleared screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public boolean loading;
	/**
	 * Each is true from the key's press until its release.
	 */
	public boolean upHeld, downHeld, leftHeld, rightHeld, softLeftHeld, softRightHeld;

	/**
	 * 2 paints the battle; any other value paints a black screen here.
	 */
	public byte screenState;
	public byte returnState;

	public byte level;
	public short exp, expNext;
	public short hp, maxHp, mp, maxMp;
	public byte attack, defense;
	public int money;
	/** The watch's count. */
	public byte watchCount;
	/** Charges of the key item and of the tool. */
	public byte weapon, armor;
	public boolean hasKey, hasTool;

	public boolean showEnding, showPurchase;
	/** 0 the key item, 1 the tool, 2 revival. */
	public byte endingType;
	public short creditsY;
	public byte storyStep;

	public byte mapId;
	public int tileX, tileY;
	public byte[][] collision;
	public Random random;

	public Image faceImg, dialogImg, heroImg, npcImg, sideImg;
	public Image purchaseImg1, purchaseImg2;
	/**
	 * Static so that the static drawNumber can reach it; each new GameCanvas loads it again.
	 */
	public static Image numberImg;

	public Battle battle;

	public GameCanvas() {
		level = 1;
		exp = 0;
		expNext = 10;
		maxHp = hp = 100;
		maxMp = mp = 10;
		attack = 1;
		defense = 1;
		money = 0;
		watchCount = 3;
		storyStep = 0;
		// Starts below the 128-pixel area; drawEnding raises it 5 a frame, so from 160 the lines
		// come to rest at 30 after 26 frames.
		creditsY = 160;
		mapId = 1;
		collision = new byte[20][20];
		tileX = 10;
		tileY = 10;
		random = new Random();
		numberImg = loadImage("number");
		purchaseImg1 = loadImage("keyitem");
		purchaseImg2 = loadImage("tool");
		battle = new Battle(this);
		battle.initStage(0);
		screenState = 2;
	}

	public void run() {
		while(true) {
			repaint();
			// serviceRepaints waits until paint has run, so frames never queue up and each pass of
			// the loop is one Battle frame.
			serviceRepaints();
			sleep(50);
		}
	}

	protected void paint(Graphics g) {
		if(loading) {
			return;
		}
		if(screenState == 2) {
			battle.paint(g);
		} else {
			// The clip is reset here because the drawing helpers leave it narrowed to their last
			// panel or frame.
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	protected void keyPressed(int keyCode) {
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		setKey(keyCode, false);
	}

	private void setKey(int keyCode, boolean held) {
		// Raw codes -6 and -7 are taken as the soft keys before getGameAction, which has no action
		// for them.
		if(keyCode == -6) {
			softLeftHeld = held;
		} else
		if(keyCode == -7) {
			softRightHeld = held;
		} else {
			// Keys that map to no direction, such as FIRE, change no flag.
			switch(getGameAction(keyCode)) {
			case UP:
				upHeld = held;
				break;

			case DOWN:
				downHeld = held;
				break;

			case LEFT:
				leftHeld = held;
				break;

			case RIGHT:
				rightHeld = held;
				break;
			}
		}
	}

	/**
	 * The purchase offer of Battle's state 10. Its lines start at creditsY and move up a step a
	 * frame until they rest. Left buys, right goes back.
	 */
	void drawEnding(Graphics g) {
		drawPanel(g, 0, 0, 128, 128);
		// A value at 30 or lower is left alone, so the lines only slide in again once creditsY is
		// set above 30.
		if(creditsY > 30) {
			creditsY -= 5;
		}
		g.setColor(0xffffff);
		switch(endingType) {
		case 0:
			g.drawString("\u8d2d\u4e70\u9053\u5177", 64, creditsY, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u53ef\u4f7f\u75289\u6b21", 64, creditsY + 20, Graphics.TOP | Graphics.HCENTER);
			break;

		case 1:
			g.drawString("\u8d2d\u4e70\u5de5\u5177", 64, creditsY, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u53ef\u4f7f\u75289\u6b21", 64, creditsY + 20, Graphics.TOP | Graphics.HCENTER);
			break;

		case 2:
			g.drawString("\u8d2d\u4e70\u590d\u6d3b", 64, creditsY, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u751f\u547d\u6062\u590d100", 64, creditsY + 20, Graphics.TOP | Graphics.HCENTER);
			break;
		}
		g.setClip(0, 0, 128, 128);
		g.drawString("\u8d2d\u4e70", 0, 128, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("\u8fd4\u56de", 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * A won battle starts story event event. The story screens are not part of this code: the
	 * story moves on one step, so the fight is marked done.
	 */
	void triggerEvent(int event) {
		storyStep++;
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		}
		catch(Exception exception) {
			// A missing or broken image gives null, and drawing that null later throws from
			// drawImage.
			System.out.println(exception);
			return null;
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch(InterruptedException exception) {
		}
	}

	/**
	 * Draws the w x h part of image at srcX,srcY to x,y: one frame of a strip. The clip stays set.
	 */
	static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
		g.setClip(x, y, w, h);
		// Shifting the whole image by srcX,srcY puts only the wanted frame inside the clip; digit
		// 3 has srcX 24 and is drawn 24 px left of x.
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A dialog box behind white text: a dark fill and a frame. The clip is set to the box.
	 */
	static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(0x202040);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * The value's decimal digits from numberImg, 8 px apart.
	 */
	static void drawNumber(Graphics g, int value, int x, int y) {
		String digits = String.valueOf(value);
		for(int i = 0; i < digits.length(); i++) {
			// numberImg is read as the digits 0 to 9 side by side, 8 px each; 105 draws the frames
			// at srcX 8, 0 and 40 to x, x + 8 and x + 16.
			drawClipped(g, numberImg, x + i * 8, y, (digits.charAt(i) - '0') * 8, 0, 8, 8);
		}
	}

	/**
	 * Sends text as a text SMS to number. True when it was sent, false on any failure.
	 */
	static boolean sendSms(String text, String number) {
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			// close is reached only after a send that did not throw; any exception, from open, a
			// cast or the send, gives false.
			connection.close();
			return true;
		}
		catch(Exception exception) {
			System.out.println(exception);
			return false;
		}
	}
}
