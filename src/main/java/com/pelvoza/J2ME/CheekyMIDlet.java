/*
 * Builds the game screen and its canvas on the first startApp only, so resuming after pauseApp
 * just puts the same canvas back on the display and calls start again. The canvas passes painting
 * and key presses and releases to the game, and pauseApp and destroyApp go straight to pause and
 * destroy.
 */
package com.pelvoza.J2ME;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: a canvas that hands drawing and keys to the game, and the
 * game's life cycle tied to the MIDlet's.
 */
public class CheekyMIDlet extends MIDlet implements CommandListener {

    /**
     * PhoneTest reads this field by reflection under the name game and casts it to GameScreen, so
     * renaming or retyping it breaks that test.
     */
    private GameJ2ME game;
    private Canvas   canvas;
    private Command  exitCommand = new Command("Exit", Command.EXIT, 1);

    protected void startApp() {
        if (this.game == null) {
            this.game = new GameScreen();
            this.canvas = new Canvas() {
                protected void paint(Graphics g) {
                    game.paint(g);
                }

                protected void keyPressed(int keyCode) {
                    game.keyPressed(keyCode);
                }

                protected void keyReleased(int keyCode) {
                    game.keyReleased(keyCode);
                }
            };
            this.canvas.addCommand(this.exitCommand);
            this.canvas.setCommandListener(this);
            // init has to come after the canvas exists, because GameScreen keeps it and sizes the
            // well from it.
            this.game.init(this, this.canvas);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.game.start();
    }

    protected void pauseApp() {
        this.game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        this.game.destroy();
    }

    public void commandAction(Command c, Displayable d) {
        // Exit is the only command on the canvas, so any command ends the MIDlet.
        destroyApp(true);
        notifyDestroyed();
    }
}
