package game;

import static org.junit.Assert.*;

import com.pelvoza.J2ME.CheekyMIDlet;

import java.lang.reflect.Field;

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

		for(int i=0;i<100&&screen.game==null;i++)
			Thread.sleep(50);
	}

	@Test
	public void theMidletLoadsItsArtAndPlayBegins()
	{
		assertNotNull(screen.game);
		assertEquals(0,screen.game.getGameState());
	}
}
