package game;

/**
 * Receives game progress events; event is one of the EVENT_ constants.
 */
public interface GameListener
{
	public static final int EVENT_LANDED=0;
	public static final int EVENT_TURNED=1;
	public static final int EVENT_CLEARED=2;

	public void onEvent(Game source, int event);
}
