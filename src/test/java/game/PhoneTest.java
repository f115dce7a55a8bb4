/*
 * Boots the MIDlet in MicroEmulator's headless phone, reaches its GameScreen through the private
 * game field and waits for loading to finish. The tests then watch play through the falling pair
 * from outside. They share one screen and one game, so each test leaves them running and unpaused.
 */
package game;

import static org.junit.Assert.*;

import com.pelvoza.J2ME.CheekyMIDlet;
import com.pelvoza.J2ME.DigitRenderer;
import com.pelvoza.J2ME.JarLoader.CheekyLoaderDiet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator's headless phone, with the app properties of pairs.jad.
 */
public class PhoneTest
{
	private static CheekyMIDlet midlet;
	private static GameScreen screen;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		Headless.main(new String[]{"--usesystemclassloader","--quiet",
			"--propertiesjad","src/test/resources/pairs.jad","com.pelvoza.J2ME.CheekyMIDlet"});

		midlet=(CheekyMIDlet)MIDletBridge.getCurrentMIDlet();

		Field field=CheekyMIDlet.class.getDeclaredField("game");
		field.setAccessible(true);
		screen=(GameScreen)field.get(midlet);

		// Waits up to 100 × 50 ms, 5 s, for begin to create the Game; a slower load fails the
		// first test.
		for(int i=0;i<100&&screen.game==null;i++)
			Thread.sleep(50);
	}

	@Test
	public void theMidletLoadsItsArtAndPlayBegins()
	{
		assertNotNull(screen.game);
		assertEquals(0,screen.game.getGameState());
	}

	/** The falling pair and its height, which change from one tick of play to the next. */
	private String playState()
	{
		Piece piece=screen.game.getCurrentPieces()[0];

		// The piece's text and its height together change on every tick of play.
		return piece+"@"+piece.getPixelY();
	}

	private boolean playMovesWithin(int ms) throws InterruptedException
	{
		String before=playState();

		Thread.sleep(ms);

		return !before.equals(playState());
	}

	@Test
	public void pauseStopsPlayAndResumeGoesOn() throws Exception
	{
		screen.keyPressed(Canvas.KEY_POUND);
		// The sleep lets the worker finish any tick already under way before the comparison
		// starts.
		Thread.sleep(100);
		assertFalse(playMovesWithin(300));

		screen.keyPressed(Canvas.KEY_POUND);
		assertTrue(playMovesWithin(300));

		// pause clears the thread, so start builds a new worker; the same Game shows that play
		// resumes rather than restarts.
		screen.pause();
		Thread.sleep(100);
		assertFalse(playMovesWithin(300));

		Game game=screen.game;
		screen.start();
		assertTrue(playMovesWithin(300));
		assertSame(game,screen.game);
	}

	@Test
	public void gameOverStopsUpdates() throws Exception
	{
		Game game=screen.game;

		// Any non-zero state stops the worker's updates; it is reset so that the other tests still
		// see play.
		game.gameOver=1;
		Thread.sleep(100);
		assertFalse(playMovesWithin(300));
		game.gameOver=0;
	}

	@Test
	public void scoreDigitsMeasureAndDrawFromTheStrip() throws Exception
	{
		DigitRenderer digits=new DigitRenderer(new Image[]{Image.createImage("/resource/images/digits.png")});
		int flags=Graphics.TOP|Graphics.RIGHT;

		// With null graphics and false, drawNumber only measures: 42 padded to four digits is 4 ×
		// 8 px.
		assertEquals(4*8,digits.drawNumber(42,0,0,null,flags,false,4));
		assertEquals(8,digits.drawNumber(0,0,0,null,flags,false));
		assertEquals(7*8,digits.drawNumber(123456789,0,0,null,flags,false));

		Image image=Image.createImage(40,12);
		Graphics g=image.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0,0,40,12);
		// Drawn right-aligned at x 40, two digits take 16 px, so lit pixels may only appear from x
		// 24 on.
		assertEquals(16,digits.drawNumber(11,40,0,g,flags,true));

		int[] row=new int[40];
		int lit=0;
		for(int y=0;y<12;y++)
		{
			image.getRGB(row,0,40,0,y,40,1);
			for(int x=0;x<40;x++)
				if((row[x]&0xffffff)!=0)
				{
					assertTrue(x>=24);
					lit++;
				}
		}
		assertTrue(lit>0);
	}

	/**
	 * pairs.jad sets resourcepath "/", imagepath "resource/images/" and locale "de"; the art has
	 * zero-padded frame numbers.
	 */
	@Test
	public void loaderTakesItsOptionsAndCountsEveryImage()
	{
		CheekyLoaderDiet padded=new CheekyLoaderDiet();
		padded.init(midlet);
		padded.setFlags(2);
		assertEquals("/",padded.getPath(0));
		assertEquals("resource/images/",padded.getPath(1));
		assertEquals("de",padded.getLocale());

		int kind=padded.addImage("piece",2);
		padded.process(0);
		// Each process(0) loads one image here, so one of two frames is 50 percent.
		assertEquals(50,padded.getPercent());
		padded.process(0);
		assertTrue(padded.isEverythingComplete());
		assertNotNull(padded.getMedia()[kind][1]);

		CheekyLoaderDiet plain=new CheekyLoaderDiet();
		plain.init(midlet);
		kind=plain.addImage("piece",2);
		plain.process(0);
		plain.process(0);
		assertTrue(plain.isEverythingComplete());
		assertNull(plain.getMedia()[kind][0]);
		assertNull(plain.getMedia()[kind][1]);
	}
}
