package game;

/**
 * Receives game progress events; stage is one of the STAGE_ constants.
 */
public interface GameListener
{
	public static final int STAGE_START=0;
	public static final int STAGE_MOVE=1;
	public static final int STAGE_END=2;

	public void onEvent(Game source, int stage);
}
