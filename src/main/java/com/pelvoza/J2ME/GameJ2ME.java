/*
 * Declares the lifecycle, painting and key-input callbacks a game implements; init receives the
 * MIDlet and the Canvas it draws on.
 */
package com.pelvoza.J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public interface GameJ2ME {

    int CODE_A = 46641;

    void init(CheekyMIDlet parent, Canvas gameScreen);

    void start();

    void pause();

    void destroy();

    void paint(Graphics g);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    int CODE_B = 0xadff10;
}
