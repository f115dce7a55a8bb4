/*
 * Runs the game one tick per update call: key presses move or turn the active pair, then the pair
 * and every board piece are updated. Matched groups are cleared, or the next pair is brought in,
 * only once nothing is falling or vanishing. Two pairs are held, one active and one shown as next,
 * and their indices swap when a pair is done. gameOver becomes 1 when a new pair cannot take its
 * first step.
 */
package game;

import com.pelvoza.J2MEShared.engine.Engine;

public class Game
{
	private static final int MAX_PIECES=10;

	public static final int MODE_A=0;
	public static final int MODE_B=1;

	public int gameOver=0;
	
	public static final int KEY_LEFT=0;
	public static final int KEY_RIGHT=1;
	public static final int KEY_DOWN=2;
	public static final int KEY_ROTATE =3;
	public static final int KEY_DROP=4;
	public static final int KEY_PAUSE=5;

	private boolean[] wasPressed=new boolean[5];
	private boolean[] pressed=new boolean[wasPressed.length];

	private static Engine engine;

	private GameListener listener;

	private Board board;
	/**
	 * Two pairs, pieces[current] in play and pieces[next] shown as next; the two indices
	 * always differ and swap each turn.
	 */
	private Piece[][] pieces=new Piece[2][2];

	private int next=1, current=0;

	private boolean leftFalling, rightFalling;

	private int fallSpeed, colours, minGroup;

	private static final int CLEARS_PER_SPEEDUP=8;

	private int clearCount=0, comboCount=0, score=0;


	private int startSpeed;

	private int maxSpeed;

	private int speedStep;

	/**
	 * Piece.init and the board must come before spawnPair, since each new piece reads the engine
	 * and the board size.
	 */
	public Game(int width, int height, int colours, int groupMin,
		Engine engine, GameListener listener)
	{
		this.engine=engine;

		Piece.init(engine);

		this.listener=listener;

		// All speeds scale from the engine cell size, so they stay in proportion across screens.
		startSpeed=this.engine.cellSize()/20;
		// With a cell size of 40 this gives a start speed of 2, a maximum of 16 and a step of 1.
		maxSpeed=startSpeed*8;
		speedStep=startSpeed/2;

		board=new Board(width,height);
		board.clear();

		this.colours=colours;
		minGroup=groupMin;

		fallSpeed=startSpeed;
		rightFalling=true;
		leftFalling=true;

		spawnPair(pieces[current]);

		pieces[current][0].advance();
		pieces[current][1].advance();

		spawnPair(pieces[next]);
	}

	public void update(boolean[] keys)
	{
		readKeys(keys);

		int width=board.getWidth(), height=board.getHeight();

		boolean fell=false;

		for(int i=0;i<pieces[next].length;i++)
			updatePiece(pieces[next][i]);

		// fell stays true while any piece falls or vanishes, which holds back group removal and
		// the next pair.
		fell=moveBoth(true);

		for(int x=0;x<width;x++)
			for(int y=0;y<height;y++)
			{
				Piece piece=board.getPiece(x,y);

				if(piece==null) continue;

				if(updatePiece(piece))
					fell=true;
			}

		if(!fell)
		{
			boolean removed=false;

			if(board.removeGroups(minGroup))
			{
				clearCount++;

				// Every CLEARS_PER_SPEEDUP clears raise the fall speed by speedStep, capped at
				// maxSpeed.
				if(clearCount==CLEARS_PER_SPEEDUP)
				{
					clearCount=0;

					// With step 1 and maximum 16, speed 14 becomes 15, while 15 fails the test and
					// is set to 16.
					if(fallSpeed<maxSpeed-speedStep)
						fallSpeed+=speedStep;

					else fallSpeed=maxSpeed;
				}

				comboCount++;

				// Each clear in one chain scores more than the last: 10, then 20, then 30.
				score+=10*comboCount;

				removed=true;

				notifyListener(GameListener.EVENT_CLEARED);
			}

			if(!removed)
			{
				current^=1;
				next^=1;

				boolean canLeft=pieces[current][0].canAdvance();
				boolean canRight=pieces[current][1].canAdvance();

				// Both halves must be able to step down from the top row, or play ends.
				if(canLeft&&canRight)
				{
					pieces[current][0].advance();
					pieces[current][1].advance();

					rightFalling=true;
					leftFalling=true;

					spawnPair(pieces[next]);
					
					score++;
				}

				else
				{
						gameOver=1;
				}

				comboCount=0;
			}
		}
	}

	/**
	 * Updates the half with the lower Y first, the one nearer the floor at y 0. When it lands it
	 * is then already on the board for the other half to rest on. A half that stops has its flag
	 * cleared and is skipped until the next pair.
	 */
	private boolean moveBoth(boolean auto)
	{
		boolean ret=false;

		if(pieces[current][0].getY()<pieces[current][1].getY())
		{
			Piece piece=pieces[current][0];

			if(leftFalling)
			{
				if(updatePiece(piece)) ret=true;
				else leftFalling=false;
			}

			piece=pieces[current][1];

			if(rightFalling)
			{
				if(updatePiece(piece)) ret=true;
				else rightFalling=false;
			}
		}

		else
		{
			Piece piece=pieces[current][1];

			if(rightFalling)
			{
				if(updatePiece(piece)) ret=true;
				else rightFalling=false;
			}

			piece=pieces[current][0];

			if(leftFalling)
			{
				if(updatePiece(piece)) ret=true;
				else leftFalling=false;
			}
		}

		return ret;
	}

	private void readKeys(boolean[] keys)
	{
		for(int i=0;i<pressed.length;i++)
		{
			// A key counts only on the tick it goes down. keys needs at least as many entries as
			// pressed.
			pressed[i]=keys[i]&&!wasPressed[i];
			wasPressed[i]=keys[i];
		}

		if(pieces[current][0]==null||pieces[current][1]==null)
			return;

		if(pressed[KEY_DROP])
		{
			// Runs movement steps until moveBoth has returned false twice, so the pair lands
			// within this update.
			for(int steps=0;steps<2;)
				if(!moveBoth(false)) steps++;

			notifyListener(GameListener.EVENT_LANDED);
		}

		if(pressed[KEY_LEFT])
			if(pieces[current][0].canMoveBack()&&
				pieces[current][1].canMoveBack())
			{
				pieces[current][0].moveBack();
				pieces[current][1].moveBack();
			}

		if(pressed[KEY_RIGHT])
			if(pieces[current][0].canMoveForward()&&
				pieces[current][1].canMoveForward())
			{
				pieces[current][0].moveForward();
				pieces[current][1].moveForward();
			}

		// Only the right half can turn.
		if(pressed[KEY_DOWN])
			if(pieces[current][1].turnRight())
				notifyListener(GameListener.EVENT_TURNED);

		if(pressed[KEY_ROTATE])
			if(pieces[current][1].turnLeft())
				notifyListener(GameListener.EVENT_TURNED);
	}

	public Board getBoard()
	{
		return board;
	}

	public Piece[] getCurrentPieces()
	{
		return pieces[current];
	}

	public Piece[] getNextPieces()
	{
		return pieces[next];
	}

	public Engine getEngine()
	{
		return engine;
	}

	public int getScore()
	{
		return score;
	}
	
	public int getGameState()
	{
		return gameOver;
	}

	private void spawnPair(Piece[] container)
	{
		// The team is a colour from 0 to colours - 1.
		container[0]=new Piece(this,engine.randomInt(colours),
			Piece.SIDE_LEFT);

		container[1]=new Piece(this,engine.randomInt(colours),
			Piece.SIDE_RIGHT);
	}

	protected boolean updatePiece(Piece piece)
	{
		int prev=piece.getState();

		boolean value=piece.update(fallSpeed);

		// Only a change from falling to settled is a landing, so resting pieces raise no event.
		if(prev==Piece.STATE_FALLING&&
			piece.getState()==Piece.STATE_SETTLED)
			notifyListener(GameListener.EVENT_LANDED);

		return value;
	}

	protected void notifyListener(int event)
	{
		if(listener!=null)
			listener.onEvent(this,event);
	}
}
