/*
 * Models one piece of a falling pair and, once landed, one board cell. A right piece sits at one
 * of eight neighbours of its column and row, chosen by facing, and turns through the odd diagonal
 * directions between straight ones. On each update a falling piece moves down in pixels via
 * rowOffset and puts itself on the board when it lands. A settled piece falls again when its
 * support goes, and a vanishing piece animates, then empties its cell.
 */
package game;

import com.pelvoza.J2MEShared.engine.Engine;

public class Piece
{
	public static final int SIDE_LEFT=0;
	public static final int SIDE_RIGHT=1;

	private static final int SHAPE_LIMIT=2;
	private static final int GROUP_MIN=5;
	private static final int TURN_STEPS=2;
	private static final int PHASE_COUNT=5;
	private static final int HOLD_LIMIT=5;
	private static final int FRAME_COUNT=SHAPE_LIMIT*2;

	// Direction lookup tables for surrounding-piece stuff
	private static final int[] DELTA_X={1,1,0,-1,-1,-1,0,1};
	/**
	 * Index 0 is +x and each next index turns 45 degrees towards +y, so even indices are straight
	 * neighbours and odd ones diagonals.
	 */
	private static final int[] DELTA_Y={0,1,1,1,0,-1,-1,-1};

	public static final int STATE_IDLE=0;
	public static final int STATE_SETTLED=1;
	public static final int STATE_VANISHING=2;
	public static final int STATE_FALLING=3;
	public static final int STATE_GONE=4;

	private static Engine engine;

	private Game game;
	private int team, side, state;
	private int column, row;
	/**
	 * An odd facing marks a right piece that is mid-turn, which blocks moves and further turns.
	 */
	private int cooldown, direction, facing, phase;

	private static int DIRECTION_COUNT=DELTA_X.length;

	private static int[] offsetsX=new int[DIRECTION_COUNT];
	private static int[] offsetsY=new int[DIRECTION_COUNT];

	private int counter, period, delta;

	private int ticks;

	private static int cellSize;
	private int rowOffset;

	/**
	 * Once this is set, each later row change must move the piece's board entry too.
	 */
	private static final int FLAG_PLACED=0x1;
	private int flags=0;

	public Piece(Game game, int team, int side)
	{
		this.game=game;
		this.team=team;
		this.side=side;

		// 100 is even, so the mid-turn checks never block a left piece. Facing 0 puts the right
		// piece at +x of its column.
		if(this.side==SIDE_LEFT)
			facing=100;
		else facing=0;

		reset();
	}

	/**
	 * Must run before any Piece is built, since reset, advance and the pixel getters use the
	 * engine and cellSize.
	 */
	public static void init(Engine engine)
	{
		Piece.engine=engine;

		int step=engine.frameSize()/FRAME_COUNT;

		for(int i=0;i<offsetsX.length;i++)
		{
			offsetsX[i]=engine.pixelX(i*step);
			offsetsY[i]=engine.pixelY(i*step);
		}

		cellSize=engine.cellSize();
	}

	private void reset()
	{
		Board board=game.getBoard();

		int width=board.getWidth();

		// Centre column, taking the lower middle when the width is even: 6 columns gives 2, 7
		// gives 3.
		column=(width/2)+((width&1)==1?0:-1);
		row=board.getHeight()-1;
		rowOffset=0;

		cooldown=0;

		phase=engine.randomInt(3);
		state=STATE_IDLE;

		period=engine.randomInt(3)+2;
		delta=1;

		counter=0;
		ticks=0;

	}

	public boolean canAdvance()
	{
		if(state!=STATE_IDLE) return false;

		Piece piece=game.getBoard().getPiece(getX(),getY()-1);

		if(piece!=null&&piece.state==STATE_SETTLED)
			return false;

		return true;
	}

	public boolean advance()
	{
		if(!canAdvance()) return false;

		// rowOffset starts a full cell so the piece eases down one row in pixels.
		state=STATE_FALLING;
		row-=1;

		rowOffset=cellSize;

		return true;
	}

	/**
	 * Returns false once the piece is settled and supported, has just landed or is gone, and true
	 * otherwise. This is how Game tells that the board has come to rest.
	 */
	public boolean update(int fall)
	{
		if(state==STATE_GONE) return false;

		Board board=game.getBoard();

		if(state==STATE_FALLING)
		{
			if(tryStep(fall))
			{
				phase=0;
				delta=1;
				state=STATE_SETTLED;
			}
		}

		else if(state==STATE_VANISHING)
		{
			// A vanishing piece steps its phase once every TURN_STEPS ticks until PHASE_COUNT, then
			// frees its cell.
			ticks++;

			if(ticks==TURN_STEPS)
			{
				ticks=0;

				// After setState resets phase to 0, phase reaches 4 on tick 8 and the cell is
				// emptied on tick 10.
				if(phase+1>=PHASE_COUNT)
				{
					board.setPiece(getX(),getY(),null);

					phase=-100;

					state=STATE_GONE;

					return false;
				}

				else phase++;
			}

			return true;
		}

		counter++;

		if(counter==period)
		{
			counter=0;

			// Bounces phase between 0 and PHASE_COUNT-1 for the idle animation.
			phase+=delta;

			if(phase==0||phase==PHASE_COUNT-1)
				delta=-delta;
		}

		if(state==STATE_SETTLED)
		{
			if(!tryStep(fall)) //nothing below any more
			{
				state=STATE_FALLING;

				return true;
			}

			else return false;
		}

		return true;
	}

	/**
	 * Returns true when the piece is resting on the board. A settled piece returns at once if the
	 * floor, or a settled or vanishing piece, is below it.
	 */
	private boolean tryStep(int fall)
	{
		Board board=game.getBoard();

		int x=getX(), y=getY();

		if(state==STATE_SETTLED)
		{
			if(y==0) return true;

			Piece piece=board.getPiece(x,y-1);

			if(piece!=null&&(piece.state==STATE_SETTLED||
				piece.state==STATE_VANISHING))
				return true;
		}

		if(side==SIDE_RIGHT&&(facing&1)==1)
		{
			cooldown--;

			if(cooldown==0)
				facing=wrap(facing+direction);
		}

		// With cellSize 40 and fall 2, a piece that has just advanced first takes this branch on
		// its 21st call.
		if(rowOffset<=0) //time to move a row
		{
			if(side==SIDE_RIGHT&&cooldown>0)
			{
				cooldown=0;
				facing=wrap(facing+direction);
			}

			int nx=getX(), ny=getY();

			if(ny==0||board.getPiece(nx,ny-1)!=null) //resting on the floor or a piece
			{
				// A landing right piece becomes a left piece at its absolute cell, so its position
				// no longer depends on facing.
				if(side!=SIDE_LEFT)
				{
					side=SIDE_LEFT;

					column=nx;
					row=ny;
				}

				board.setPiece(getX(),getY(),this);

				flags|=FLAG_PLACED;

				rowOffset=0;

				state=STATE_SETTLED;

				return true;
			}

			else
			{
				// Pieces of the active pair are not on the board until they land, so only placed
				// pieces move their entry.
				if((flags&FLAG_PLACED)!=0) //already placed on the board
					board.setPiece(getX(),getY(),null);

				rowOffset=cellSize;
				row-=1;

				if((flags&FLAG_PLACED)!=0) //place again at the new row
					board.setPiece(getX(),getY(),this);
			}
		}

		// fall is the distance fallen in pixels this tick; rowOffset counts the pixel offset left
		// before the next row.
		rowOffset-=fall;

		return false;
	}

	/**
	 * moveBack repeats this neighbour test but not the state test, so Game checks both halves
	 * first.
	 */
	public boolean canMoveBack()
	{
		if(state!=STATE_FALLING) return false;

		if((facing&1)==1) return false;

		if(getX()>0)
		{
			Piece piece=game.getBoard().getPiece(getX()-1,getY());

			if(piece==null||piece.state!=STATE_SETTLED)
				return true;
		}

		return false;
	}

	public void moveBack()
	{
		if((facing&1)==1) return;

		if(getX()>0)
		{
			Piece piece=game.getBoard().getPiece(getX()-1,getY());

			if(piece==null||piece.state!=STATE_SETTLED)
				column-=1;
		}
	}

	public boolean canMoveForward()
	{
		if(state!=STATE_FALLING) return false;

		if((facing&1)==1) return false;

		Board board=game.getBoard();

		if(getX()<board.getWidth()-1)
		{
			Piece piece=board.getPiece(getX()+1,getY());

			if(piece==null||piece.state!=STATE_SETTLED)
				return true;
		}

		return false;
	}

	public void moveForward()
	{
		if((facing&1)==1) return;

		Board board=game.getBoard();

		if(getX()<board.getWidth()-1)
		{
			Piece piece=board.getPiece(getX()+1,getY());

			if(piece==null||piece.state!=STATE_SETTLED)
				column+=1;
		}
	}

	public boolean turnRight()
	{
		return rotate(true);
	}

	public boolean turnLeft()
	{
		return rotate(false);
	}

	/**
	 * A quarter turn is two 45-degree steps. Facing moves to the diagonal now with a cooldown of
	 * 4, and tryStep makes the second step when the cooldown runs out or the next row is reached.
	 */
	private boolean rotate(boolean right)
	{
		if(state!=STATE_FALLING) return false;

		if(side!=SIDE_RIGHT) return false;

		if((facing&1)==1) return false;

		if(right) direction=1;
		else direction=-1;

		if(!checkPath(column,row,facing,direction*TURN_STEPS))
			return false;

		facing=wrap(facing+direction);

		cooldown=4;

		return true;
	}

	/**
	 * Wraps one lap only: -1 becomes 7 and 8 becomes 0.
	 */
	private int wrap(int index)
	{
		if(index<0) index+=DIRECTION_COUNT;
		else if(index>=DIRECTION_COUNT)
			index-=DIRECTION_COUNT;

		return index;
	}

	/**
	 * For facing 0 and steps 2, direction 1 at (x+1,y+1) is checked first. If
	 * engine.rotationSteps(2) is above 1, direction 2 at (x,y+1) is checked next.
	 */
	private boolean checkPath(int x, int y, int face, int steps)
	{
		int sign=steps>0 ? 1 : -1;

		int nf=wrap(face+sign);

		int nx=x+DELTA_X[nf];
		int ny=y+DELTA_Y[nf];

		Board board=game.getBoard();

		if(!board.inBounds(nx,ny)) return false;

		Piece piece=board.getPiece(nx,ny);

		if(piece!=null&&piece.state==STATE_SETTLED)
			return false;

		// Recurses on the next swept cell while the engine reports more than one step remaining.
		if(engine.rotationSteps(steps)>1)
			return checkPath(x,y,nf,steps-sign);

		return true;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		// Marking a piece that is already vanishing does not restart its fade.
		if(state==STATE_VANISHING&&this.state!=STATE_VANISHING)
		{
			phase=0;
			delta=1;
		}

		this.state=state;
	}

	public int getTeam()
	{
		return team;
	}

	public int getX()
	{
		if(side==SIDE_RIGHT)
			return column+DELTA_X[facing];

		else return column;
	}

	public int getY()
	{
		if(side==SIDE_RIGHT)
			return row+DELTA_Y[facing];

		else return row;
	}

	public int getStep()
	{
		return phase;
	}

	public int getPixelX()
	{
		int x=column*cellSize;

		if(side==SIDE_RIGHT)
		{
			x+=offsetsX[facing];
		}

		return x;
	}

	public int getPixelY()
	{
		// rowOffset adds the pixel offset for a piece between rows.
		int y=row*cellSize+rowOffset;

		if(side==SIDE_RIGHT)
		{
			y+=offsetsY[facing];
		}

		return y;
	}
}
