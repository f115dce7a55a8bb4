/*
 * Holds the playfield grid, and finds and marks groups of same-team pieces on it. removeGroups
 * flood-fills from each cell with countGroup, sharing one visited grid across the whole scan so
 * each group is counted once, and passes groups of at least minSize to markGroup, which only sets
 * them vanishing.
 */
package game;

/**
 * Grid addressed as cells[x][y]; getWidth is the x extent and getHeight the y extent.
 */
public class Board
{
	private Piece[][] cells;
	private boolean[][] visited;

	public Board(int width, int height)
	{
		cells=new Piece[width][height];
		visited=new boolean[width][height];
	}

	public void clear()
	{
		for(int x=0;x<cells.length;x++)
			for(int y=0;y<cells[0].length;y++)
				cells[x][y]=null;

		clearVisited();
	}

	private void clearVisited()
	{
		for(int x=0;x<visited.length;x++)
			for(int y=0;y<visited[0].length;y++)
				visited[x][y]=false;
	}

	public int getWidth()
	{
		return cells.length;
	}

	public int getHeight()
	{
		return cells[0].length;
	}

	public Piece[][] getCells()
	{
		return cells;
	}

	public Piece getPiece(int x, int y)
	{
		if(!inBounds(x,y)) return null;

		return cells[x][y];
	}

	public boolean setPiece(int x, int y, Piece piece)
	{
		if(!inBounds(x,y)) return false;

		cells[x][y]=piece;

		return true;
	}

	public boolean inBounds(int x, int y)
	{
		if(x<0||x>=cells.length) return false;

		if(y<0||y>=cells[0].length) return false;

		return true;
	}

	/**
	 * The first call passes the same cell twice. Later calls compare each neighbour with the cell
	 * it was reached from, and a visited or other-team cell adds 0.
	 */
	private int countGroup(int x, int y, int nx, int ny)
	{
		if(cells[x][y]==null||cells[nx][ny]==null)
			return 0;

		if(visited[nx][ny]||
			cells[x][y].getTeam()!=cells[nx][ny].getTeam())
			return 0;

		visited[nx][ny]=true;

		int value=1;

		if(ny>0&&cells[nx][ny-1]!=null)
			value+=countGroup(nx,ny,nx,ny-1);

		if(nx>0&&cells[nx-1][ny]!=null)
			value+=countGroup(nx,ny,nx-1,ny);

		if(ny<getHeight()-1&&cells[nx][ny+1]!=null)
			value+=countGroup(nx,ny,nx,ny+1);

		if(nx<getWidth()-1&&cells[nx+1][ny]!=null)
			value+=countGroup(nx,ny,nx+1,ny);

		return value;
	}

	/**
	 * Uses the vanishing state as its visited flag, so callers must start on a non-empty cell.
	 */
	private void markGroup(int x, int y, int nx, int ny)
	{
		if(cells[nx][ny].getState()==Piece.STATE_VANISHING||
			cells[x][y].getTeam()!=cells[nx][ny].getTeam())
			return;

		cells[nx][ny].setState(Piece.STATE_VANISHING);

		if(ny>0&&cells[nx][ny-1]!=null)
			markGroup(nx,ny,nx,ny-1);

		if(nx>0&&cells[nx-1][ny]!=null)
			markGroup(nx,ny,nx-1,ny);

		if(ny<getHeight()-1&&cells[nx][ny+1]!=null)
			markGroup(nx,ny,nx,ny+1);

		if(nx<getWidth()-1&&cells[nx+1][ny]!=null)
			markGroup(nx,ny,nx+1,ny);
	}

	public boolean removeGroups(int minSize)
	{
		boolean value=false;

		for(int x=0;x<getWidth();x++)
			for(int y=0;y<getHeight();y++)
				if(countGroup(x,y,x,y)>=minSize)
				{
					markGroup(x,y,x,y);
					value=true;
				}

		// Cleared only after the scan, or each group would be counted again from each of its
		// cells.
		clearVisited();

		return value;
	}
}
