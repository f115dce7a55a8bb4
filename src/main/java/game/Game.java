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

	/**
	 * Holds the previous key states so that pressed is true only on the tick a key goes down.
	 */
	private boolean[] wasPressed=new boolean[5];
	private boolean[] pressed=new boolean[wasPressed.length];

	private static Engine source;

	private GameListener listener;

	private Board board;
	/**
	 * Two pairs, pieces[turn] in play and pieces[currentPlayer] shown as next; the two indices
	 * always differ and swap each turn.
	 */
	private Piece[][] pieces=new Piece[2][2];

	private int currentPlayer=1, turn=0;

	private boolean canMoveA, canMoveB;

	private int dropInterval, seed, minGroup;

	private int TICKS_PER_DROP=8;

	private int tickCounter=0, comboCount=0, score=0;


	private int cellSize=10;

	private int boardHeight=80;

	private int margin=5;

	public Game(int width, int height, int seed, int groupMin,
		Engine source, GameListener listener)
	{
		this.source=source;

		Piece.init(source);

		this.listener=listener;

		// All layout sizes scale from the engine cell size, so speed stays in proportion across
		// screens.
		cellSize=this.source.cellSize()/20;
		boardHeight=cellSize*8;
		margin=cellSize/2;

		board=new Board(width,height);
		board.clear();

		this.seed=seed;
		minGroup=groupMin;

		dropInterval=cellSize;
		canMoveB=true;
		canMoveA=true;

		// The first pair enters play at once and a second pair is made ready as the preview.
		spawnPair(pieces[turn]);

		pieces[turn][0].advance();
		pieces[turn][1].advance();

		spawnPair(pieces[currentPlayer]);
	}

	public void update(boolean[] keys)
	{
		readKeys(keys);

		int width=board.getWidth(), height=board.getHeight();

		boolean fell=false;

		Piece[] current=pieces[currentPlayer];

		for(int i=0;i<current.length;i++)
			updatePiece(pieces[currentPlayer][i]);

		// The active pair moves after the board pieces ahead of it in the same tick.
		fell=moveBoth(true);

		for(int x=0;x<width;x++)
			for(int y=0;y<height;y++)
			{
				Piece piece=board.getPiece(x,y);

				if(piece==null) continue;

				if(updatePiece(piece))
					fell=true;
			}

		// Groups are checked only when nothing moved this tick, so chains resolve one wave at a
		// time.
		if(!fell)
		{
			boolean removed=false;

			if(board.removeGroups(minGroup))
			{
				tickCounter++;

				// Every TICKS_PER_DROP clears raise the fall speed by margin, capped at
				// boardHeight.
				if(tickCounter==TICKS_PER_DROP)
				{
					tickCounter=0;

					if(dropInterval<boardHeight-margin)
						dropInterval+=margin;

					else dropInterval=boardHeight;
				}

				comboCount++;

				// Chain bonus: the third clear in a row scores 30.
				score+=10*comboCount;

				removed=true;

				notifyListener(GameListener.EVENT_CLEARED);
			}

			if(!removed)
			{
				turn^=1;
				currentPlayer^=1;

				// If the spawn cell of either new piece is blocked, the game ends.
				boolean canLeft=pieces[turn][0].canAdvance();
				boolean canRight=pieces[turn][1].canAdvance();

				if(canLeft&&canRight)
				{
					pieces[turn][0].advance();
					pieces[turn][1].advance();

					canMoveB=true;
					canMoveA=true;

					spawnPair(pieces[currentPlayer]);
					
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

	private boolean moveBoth(boolean auto)
	{
		boolean ret=false;

		// The lower piece moves first so that the upper one can then land on it.
		if(pieces[turn][0].getY()<pieces[turn][1].getY())
		{
			Piece piece=pieces[turn][0];

			if(canMoveA)
			{
				if(updatePiece(piece)) ret=true;
				else canMoveA=false;
			}

			piece=pieces[turn][1];

			if(canMoveB)
			{
				if(updatePiece(piece)) ret=true;
				else canMoveB=false;
			}
		}

		else
		{
			Piece piece=pieces[turn][1];

			if(canMoveB)
			{
				if(updatePiece(piece)) ret=true;
				else canMoveB=false;
			}

			piece=pieces[turn][0];

			if(canMoveA)
			{
				if(updatePiece(piece)) ret=true;
				else canMoveA=false;
			}
		}

		return ret;
	}

	private void readKeys(boolean[] keys)
	{
		for(int i=0;i<pressed.length;i++)
		{
			pressed[i]=keys[i]&&!wasPressed[i];
			wasPressed[i]=keys[i];
		}

		if(pieces[turn][0]==null||pieces[turn][1]==null)
			return;

		if(pressed[KEY_DROP])
		{
			// Hard drop loops until two passes move nothing, so both pieces have landed.
			for(int steps=0;steps<2;)
				if(!moveBoth(false)) steps++;

			notifyListener(GameListener.EVENT_LANDED);
		}

		if(pressed[KEY_LEFT])
			if(pieces[turn][0].canMoveBack()&&
				pieces[turn][1].canMoveBack())
			{
				pieces[turn][0].moveBack();
				pieces[turn][1].moveBack();
			}

		if(pressed[KEY_RIGHT])
			if(pieces[turn][0].canMoveForward()&&
				pieces[turn][1].canMoveForward())
			{
				pieces[turn][0].moveForward();
				pieces[turn][1].moveForward();
			}

		if(pressed[KEY_DOWN])
			if(pieces[turn][1].turnRight())
				notifyListener(GameListener.EVENT_TURNED);

		if(pressed[KEY_ROTATE])
			if(pieces[turn][1].turnLeft())
				notifyListener(GameListener.EVENT_TURNED);
	}

	public Board getBoard()
	{
		return board;
	}

	public Piece[] getCurrentPieces()
	{
		return pieces[turn];
	}

	public Piece[] getNextPieces()
	{
		return pieces[currentPlayer];
	}

	public Engine getSource()
	{
		return source;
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
		// seed bounds the team value, so it sets how many colours are in play.
		container[0]=new Piece(this,source.randomInt(seed),
			Piece.SIDE_LEFT);

		container[1]=new Piece(this,source.randomInt(seed),
			Piece.SIDE_RIGHT);
	}

	protected boolean updatePiece(Piece piece)
	{
		int prev=piece.getState();

		boolean value=piece.update(dropInterval);

		// Reports a landing once, when a falling piece comes to rest.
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
