/*
 * Plays Game directly, without a phone: each test builds a game from a fixed seed, feeds it the
 * shared keys array one tick at a time and records every listener event. The assertions then check
 * the board, the falling pair, the score and the events.
 */
package game;

import static org.junit.Assert.*;

import com.pelvoza.J2MEShared.engine.Engine;

import java.util.Vector;

import org.junit.Test;

/**
 * The rules on a 6 wide, 12 high well, the spawn pair in columns 2 and 3.
 */
public class GameTest implements GameListener
{
	private boolean[] keys=new boolean[Game.KEY_PAUSE+1];
	private Vector events=new Vector();

	public void onEvent(Game source, int event)
	{
		events.addElement(new Integer(event));
	}

	private Game newGame(int colours, int groupMin, long seed)
	{
		// An engine cell of 400 units; the seed fixes the order of colours.
		return new Game(6,12,colours,groupMin,new Engine(400,seed),this);
	}

	private void ticks(Game game, int count)
	{
		for(int i=0;i<count;i++)
			game.update(keys);
	}

	/**
	 * The key is down for one tick and up for the next, so each press is a separate down edge and
	 * costs two ticks.
	 */
	private void press(Game game, int key)
	{
		keys[key]=true;
		game.update(keys);
		keys[key]=false;
		game.update(keys);
	}

	/** Ticks until the next pair has entered play. */
	private void waitForNextPair(Game game)
	{
		// The pair is compared by identity, so the wait ends only when this exact piece is
		// falling; 2000 ticks bound the loop if it never arrives.
		Piece next=game.getNextPieces()[0];

		for(int i=0;i<2000&&game.getCurrentPieces()[0]!=next;i++)
			game.update(keys);

		assertSame(next,game.getCurrentPieces()[0]);
	}

	@Test
	public void pairFallsToTheFloorAndTheNextPairEnters()
	{
		Game game=newGame(1,4,1);
		Piece[] pair=game.getCurrentPieces();
		Piece first=pair[0], second=pair[1];

		waitForNextPair(game);

		assertSame(first,game.getBoard().getPiece(2,0));
		assertSame(second,game.getBoard().getPiece(3,0));
		// A new pair enters at row 10 of the 12, and the score is 1 after one landed pair.
		assertEquals(10,game.getCurrentPieces()[0].getY());
		assertEquals(1,game.getScore());
	}

	@Test
	public void leftAndRightStopAtTheWalls()
	{
		Game game=newGame(1,4,1);
		Piece[] pair=game.getCurrentPieces();

		for(int i=0;i<4;i++)
			press(game,Game.KEY_LEFT);

		assertEquals(0,pair[0].getX());
		assertEquals(1,pair[1].getX());

		for(int i=0;i<6;i++)
			press(game,Game.KEY_RIGHT);

		assertEquals(4,pair[0].getX());
		assertEquals(5,pair[1].getX());
	}

	@Test
	public void bothRotationsAndOneBlockedByTheWall()
	{
		Game game=newGame(1,4,1);
		Piece[] pair=game.getCurrentPieces();

		// DOWN leaves the second piece above the first, and two ROTATE presses bring it below;
		// four ticks follow each turn before positions are read.
		press(game,Game.KEY_DOWN);
		ticks(game,4);
		assertEquals(pair[0].getX(),pair[1].getX());
		assertEquals(pair[0].getY()+1,pair[1].getY());

		press(game,Game.KEY_ROTATE);
		ticks(game,4);
		press(game,Game.KEY_ROTATE);
		ticks(game,4);
		assertEquals(pair[0].getX(),pair[1].getX());
		assertEquals(pair[0].getY()-1,pair[1].getY());
		assertTrue(events.contains(new Integer(GameListener.EVENT_TURNED)));

		game=newGame(1,4,1);
		pair=game.getCurrentPieces();
		press(game,Game.KEY_LEFT);
		press(game,Game.KEY_LEFT);
		press(game,Game.KEY_DOWN);
		ticks(game,4);
		// Standing in column 0 with its partner below, the piece is expected to refuse turnRight
		// and keep its place.
		assertFalse(pair[1].turnRight());
		assertEquals(0,pair[1].getX());
		assertEquals(pair[0].getY()+1,pair[1].getY());
	}

	@Test
	public void hardDropLandsThePairAtOnce()
	{
		Game game=newGame(1,4,1);
		Piece[] pair=game.getCurrentPieces();
		Piece first=pair[0], second=pair[1];

		press(game,Game.KEY_DROP);

		assertSame(first,game.getBoard().getPiece(2,0));
		assertSame(second,game.getBoard().getPiece(3,0));
		assertTrue(events.contains(new Integer(GameListener.EVENT_LANDED)));
	}

	/**
	 * With this seed the pairs come in colours B B, A A, B B, A A. Three rows of two at the left
	 * wall, then an upright A A pair beside them clears the A group of four; the B pair above falls
	 * onto the bottom one and clears as the second link of the chain.
	 */
	@Test
	public void groupsVanishPiecesAboveFallAndChainsScore()
	{
		Game game=newGame(2,4,110);

		for(int pair=0;pair<3;pair++)
		{
			press(game,Game.KEY_LEFT);
			press(game,Game.KEY_LEFT);
			press(game,Game.KEY_DROP);
		}

		Board board=game.getBoard();
		int a=board.getPiece(0,1).getTeam(), b=board.getPiece(0,0).getTeam();
		assertTrue(a!=b);
		assertEquals(a,game.getCurrentPieces()[0].getTeam());
		assertEquals(3,game.getScore());

		// Stands the A pair upright in column 2, next to the A pieces in row 1, so its drop gives
		// a group of four.
		press(game,Game.KEY_DOWN);
		ticks(game,4);
		press(game,Game.KEY_DROP);
		assertEquals(Piece.STATE_VANISHING,board.getPiece(2,1).getState());

		waitForNextPair(game);

		for(int x=0;x<6;x++)
			for(int y=0;y<12;y++)
				assertNull(board.getPiece(x,y));

		// After four landed pairs and two cleared links the board is empty, and the score shows
		// the chain.
		assertEquals(4+10+20,game.getScore());

		int ends=0;
		for(int i=0;i<events.size();i++)
			if(((Integer)events.elementAt(i)).intValue()==GameListener.EVENT_CLEARED) ends++;
		// One EVENT_CLEARED for each link of the chain.
		assertEquals(2,ends);
	}

	@Test
	public void gameIsOverWhenTheSpawnCellIsBlocked()
	{
		Game game=newGame(1,99,1);

		// GROUP_MIN 99 keeps every group on the board, so 11 drops fill column 2 from row 0 to the
		// spawn row 10, and the eleventh ends the game.
		for(int i=0;i<11;i++)
		{
			assertEquals(0,game.getGameState());
			press(game,Game.KEY_DROP);
		}

		assertEquals(1,game.getGameState());
		assertNotNull(game.getBoard().getPiece(2,10));
	}
}
