package com.pelvoza.J2ME;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws non-negative integers from digit images. The images are either one strip with 0-9 side by
 * side or ten separate images indexed by digit, because digits come from number % 10.
 */
public class DigitRenderer {

    private int[]    digitWidths;
    private int      digitHeight;
    private Image[]  images;
    private byte[]   digits;
    private static final int DIGITS = 10;

    public DigitRenderer(Image[] images) {
        super();
        this.digitWidths = new int[DIGITS];
        // Seven slots, so only the lowest seven decimal digits of a number are ever drawn.
        this.digits      = new byte[7];
        this.images      = images;

        // A single image is split into ten equal cells, so a 100 px strip gives 10 px per digit.
        if (this.images.length == 1) {
            int dw = this.images[0].getWidth() / DIGITS;
            for (int i = 0; i < DIGITS; i++)
                this.digitWidths[i] = dw;
        } else {
            for (int i = 0; i < DIGITS; i++)
                this.digitWidths[i] = this.images[i].getWidth();
        }
        // Height is taken from the first image only, so separate digit images are expected to
        // share one height.
        this.digitHeight = this.images[0].getHeight();
    }

    public int drawNumber(int number, int dx, int dy, Graphics g, int flags, boolean draw, int minDigits) {
        // This buffer is reused on every call.
        byte b[] = this.digits; // reference to the digits array

        // copy the number into the arrays
        for (int i = b.length - 1; i >= 0; i--) {
            // Stored most-significant first, so 1234 becomes 0,0,0,1,2,3,4.
            b[i] = (byte)(number % DIGITS);
            number /= DIGITS;
        }

        // find out whether there are leading zeros
        int d = 0;
        // d counts leading zeros; for 1234, d = 3.
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0) break;
            d++;
        }

        // number now holds only what did not fit in seven digits. When it fit and no minimum was
        // asked for, one digit is kept, so zero renders as "0".
        if (number == 0 && minDigits == 0) {
            minDigits = 1;
        }

        // The drawn count is the larger of the significant digits and minDigits. 42 with minDigits
        // 4 starts at index 3 and draws 0042.
        if (minDigits > 0 && b.length - d < minDigits) d = b.length - minDigits;

        minDigits = b.length - d < minDigits ? minDigits : b.length - d;
        d = b.length - minDigits;

        // BOTTOM and BASELINE are both treated as the bottom edge of the digits.
        if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM ||
            (flags & Graphics.BASELINE) == Graphics.BASELINE) {

            dy -= getDigitHeight();
        }

        if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
            dx -= digitsWidth(b, d, minDigits);
        }

        if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
            dx -= digitsWidth(b, d, minDigits) / 2;
        }

        if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
            dy -= getDigitHeight() / 2;
        }

        // With draw false nothing is painted, and only the width is returned for layout.
        if (draw) {
            return drawDigits(b, d, minDigits, dx, dy, g);
        } else {
            return digitsWidth(b, d, minDigits);
        }
    }
    /*
     * write the number with the specified alignment at the specified position
     * and returns the width of the number
     */
    public int drawNumber(int number, int dx, int dy, Graphics g, int flags,
        boolean draw) {

        return drawNumber(number, dx, dy, g, flags, draw, 0);
    }

    public int drawNumber(int number, int dx, int dy, Graphics g, int flags) {
        return drawNumber(number, dx, dy, g, flags, true);
    }

    /*
     * draw a subset of the digits array and restore the clipping region afterwards
     * returns the width of what has been drawn !
     */
    private int drawDigits(byte b[], int d, int l, int dx, int dy, Graphics g) {
        // The clip is saved because strip drawing narrows it per digit.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
	
        int drawnWidth = 0;

        for (int i = d; i < d + l; i++) {
            int aw = drawDigit(b[i], dx, dy, g);
            dx += aw;
            drawnWidth += aw;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
	
        return drawnWidth;
    }

    // returns the width of the part of the digits array
    private int digitsWidth(byte b[], int d, int l) {
        int r = 0;

        for (int i = d; i < d + l; i++)
            r += digitWidths[b[i]];

        return r;
    }

    private int getDigitHeight() {
        return digitHeight;
    }

    /*
     * draw the specified digit at the specified position and return
     * the width of the digit
     */
    private int drawDigit(byte digit, int dx, int dy, Graphics g) {
        if (images.length == 1) {
            // Clip to one cell and shift the strip left so this digit's cell lands at dx. Digit 3
            // with 10 px cells draws the strip at dx - 30.
            g.setClip(dx, dy, digitWidths[digit], digitHeight);
            g.drawImage(images[0], dx - digitWidths[digit] * digit, dy, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(images[digit], dx, dy, Graphics.TOP | Graphics.LEFT);
        }

        return digitWidths[digit];
    }
}
