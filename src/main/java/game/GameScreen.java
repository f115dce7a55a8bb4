/*
 * Runs the game on one worker thread. Each pass feeds the loader a slice of time until all the art
 * is in. It then builds an Engine and a Game sized to the canvas, and after that it advances one
 * tick per pass unless play is paused or over. Every pass repaints and waits for the paint to
 * finish. The key handlers run on the UI thread and only write the shared keys array and the
 * paused flag, which the worker reads on its next tick.
 */
package game;

import com.pelvoza.J2ME.CheekyMIDlet;
import com.pelvoza.J2ME.DigitRenderer;
import com.pelvoza.J2ME.FpsCounter;
import com.pelvoza.J2ME.GameJ2ME;
import com.pelvoza.J2ME.JarLoader.CheekyLoaderDiet;
import com.pelvoza.J2MEShared.ckyLoader;
import com.pelvoza.J2MEShared.engine.Engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The playing screen: loads the art, then runs the rules a frame at a time and draws the well,
 * the score, the next pair and the frame stats. # pauses; the phone vibrates on game events.
 */
public class GameScreen implements GameJ2ME, GameListener, Runnable
{
	private static final int WIDTH=6;
	private static final int HEIGHT=12;
	private static final int COLOURS=4;
	private static final int GROUP_MIN=4;

	private static final int MAX_FPS=20;
	private static final int LOAD_SLICE_MS=20;

	/**
	 * Engine units per pixel, so that the fall per tick, a fraction of a cell, is not rounded to
	 * nothing.
	 */
	private static final int FIXED=256;

	/** Vibration for EVENT_LANDED, EVENT_TURNED and EVENT_CLEARED. */
	private static final int[] VIBRATE_MS={40,15,150};

	private CheekyMIDlet parent;
	private Canvas canvas;
	private ckyLoader loader;
	private FpsCounter fpsCounter;
	private int pieceKind, digitKind;

	Game game;
	private DigitRenderer digits;
	private Image[] pieceImages;
	private int cell, wellX, wellY;

	/**
	 * Indexed by Game's KEY_ constants and passed whole to game.update, so a key counts as held
	 * from its press to its release.
	 */
	private boolean[] keys=new boolean[Game.KEY_PAUSE+1];
	private boolean paused;

	/**
	 * run loops only while this field still names its own thread, so writing null ends the old
	 * loop after its current pass. volatile makes that write visible to the worker.
	 */
	private volatile Thread thread;

	public void init(CheekyMIDlet parent, Canvas gameScreen)
	{
		this.parent=parent;
		canvas=gameScreen;

		loader=new CheekyLoaderDiet();
		loader.init(parent);
		loader.setFlags(2);

		pieceKind=loader.addImage("piece",COLOURS);
		digitKind=loader.addImage("digits");

		fpsCounter=new FpsCounter(MAX_FPS);
	}

	public void start()
	{
		// startApp calls this on every resume; while a worker is still running, nothing changes.
		if(thread!=null) return;

		thread=new Thread(this);
		thread.start();
	}

	public void pause()
	{
		thread=null;
	}

	public void destroy()
	{
		thread=null;
	}

	public void run()
	{
		Thread self=Thread.currentThread();

		while(thread==self)
		{
			fpsCounter.startFrame();

			if(game==null)
			{
				// game stays null until the pass that finds loading complete, and paint tests that
				// same null to choose the loading view.
				loader.process(LOAD_SLICE_MS);

				if(loader.isEverythingComplete())
					begin();
			}

			else if(!paused&&game.getGameState()==0)
				game.update(keys);

			canvas.repaint();
			// serviceRepaints blocks until paint has run, so the next tick waits for this frame's
			// drawing.
			canvas.serviceRepaints();

			fpsCounter.limitFrame();
		}
	}

	private void begin()
	{
		Object[][] media=loader.getMedia();

		pieceImages=(Image[])media[pieceKind];
		digits=new DigitRenderer((Image[])media[digitKind]);

		// The well and a column beside it for the next pair fit the canvas, with a spare row above.
		cell=Math.min(canvas.getWidth()/(WIDTH+4),canvas.getHeight()/(HEIGHT+1));
		wellX=cell/2;
		// For a 240×320 canvas, cell = min(240/10, 320/13) = 24, so wellX is 12 and wellY is 320 -
		// 288 = 32; 13 rows always fit, so at least one row is left above the well.
		wellY=canvas.getHeight()-HEIGHT*cell;

		// With a 24-pixel cell the engine counts 6144 units per cell, and the seed comes from the
		// clock.
		Engine engine=new Engine(cell*FIXED,System.currentTimeMillis());
		game=new Game(WIDTH,HEIGHT,COLOURS,GROUP_MIN,engine,this);
	}

	public void onEvent(Game source, int event)
	{
		Display.getDisplay(parent).vibrate(VIBRATE_MS[event]);
	}

	public void paint(Graphics g)
	{
		int width=canvas.getWidth(), height=canvas.getHeight();

		g.setColor(0x000000);
		g.fillRect(0,0,width,height);

		if(game==null)
		{
			Image logo=(Image)loader.getPreloadedMedia(0);

			if(logo!=null)
				g.drawImage(logo,width/2,height/2,Graphics.HCENTER|Graphics.BOTTOM);

			loader.drawLoadingBar(g,width/4,height/2+4,width/2,6,0xffffff);

			return;
		}

		g.setColor(0x606060);
		g.drawRect(wellX-1,wellY-1,WIDTH*cell+1,HEIGHT*cell+1);

		Piece[][] cells=game.getBoard().getCells();

		for(int x=0;x<WIDTH;x++)
			for(int y=0;y<HEIGHT;y++)
				if(cells[x][y]!=null)
					drawPiece(g,cells[x][y]);

		Piece[] current=game.getCurrentPieces();

		drawPiece(g,current[0]);
		drawPiece(g,current[1]);

		// With cell 24 the column starts at 12 + 144 + 12 = 168. The next pair is drawn at x 168
		// and 192, two rows down, in screen pixels rather than through the engine mapping.
		int side=wellX+WIDTH*cell+cell/2;

		digits.drawNumber(game.getScore(),width-2,2,g,Graphics.TOP|Graphics.RIGHT,true,6);

		Piece[] next=game.getNextPieces();

		drawImage(g,next[0],side,cell*2);
		drawImage(g,next[1],side+cell,cell*2);

		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		fpsCounter.drawStats(g,side,height-32);

		boolean over=game.getGameState()!=0;

		if(!over&&!paused) return;

		int centre=wellX+WIDTH*cell/2;

		g.setColor(0x000000);
		g.fillRect(wellX,height/2-16,WIDTH*cell,32);

		g.setColor(0xffffff);
		g.drawString(over?"GAME OVER":"PAUSED",centre,height/2,Graphics.BOTTOM|Graphics.HCENTER);

		if(over)
			digits.drawNumber(game.getScore(),centre,height/2+2,g,Graphics.TOP|Graphics.HCENTER);
	}

	/**
	 * Turns a piece's engine position, y up from the floor row, into screen pixels.
	 */
	private void drawPiece(Graphics g, Piece piece)
	{
		if(piece.getStep()<0) return;

		// A vanishing piece blinks through its steps.
		if(piece.getState()==Piece.STATE_VANISHING&&(piece.getStep()&1)==1) return;

		int x=wellX+piece.getPixelX()/FIXED;
		// pixelY 0 is the floor row; with cell 24 and wellY 32 it maps to y = 32 + 11*24 = 296,
		// the row touching the canvas bottom.
		int y=wellY+(HEIGHT-1)*cell-piece.getPixelY()/FIXED;

		drawImage(g,piece,x,y);
	}

	private void drawImage(Graphics g, Piece piece, int x, int y)
	{
		// The team indexes the piece frames, so it must lie in 0 to COLOURS-1; a frame that loaded
		// as null is skipped.
		Image image=pieceImages[piece.getTeam()];

		if(image!=null)
			g.drawImage(image,x+cell/2,y+cell/2,Graphics.HCENTER|Graphics.VCENTER);
	}

	public void keyPressed(int keyCode)
	{
		// # toggles pause only on press; every other key sets its game action's slot.
		if(keyCode==Canvas.KEY_POUND) paused=!paused;

		else setKey(keyCode,true);
	}

	public void keyReleased(int keyCode)
	{
		setKey(keyCode,false);
	}

	private void setKey(int keyCode, boolean down)
	{
		switch(canvas.getGameAction(keyCode))
		{
			case Canvas.LEFT: keys[Game.KEY_LEFT]=down; break;
			case Canvas.RIGHT: keys[Game.KEY_RIGHT]=down; break;
			case Canvas.DOWN: keys[Game.KEY_DOWN]=down; break;
			case Canvas.UP: keys[Game.KEY_ROTATE]=down; break;
			case Canvas.FIRE: keys[Game.KEY_DROP]=down; break;
		}
	}
}
