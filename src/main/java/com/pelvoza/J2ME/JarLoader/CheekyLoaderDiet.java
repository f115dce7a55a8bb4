/*
 * Queues image files by group and loads them from the jar in time-limited batches. Each addImage
 * call registers a kind holding one or more numbered files, adding a path to names and a four-byte
 * descriptor to entries at the same index. process calls loadBatch, which fills media[kind] in
 * order and stops once its time budget is used. Kind ids come from a static counter, and media is
 * sized from it on the first batch, so every addImage must come before the first process, and init
 * must come before both. getPercent and drawLoadingBar report progress from the count of attempted
 * loads.
 */
package com.pelvoza.J2ME.JarLoader;

import com.pelvoza.J2MEShared.ckyLoader;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CheekyLoaderDiet extends Thread implements ckyLoader {

    private MIDlet  midlet;
    private String  locale = "en";
    private String  imagePath;
    private String  resourcePath;
    private int     flags = 1;
    private Vector  names;
    /**
     * Each element is a byte[4]: group size, kind id, pending or handled state, and 1 if the path
     * is loadable.
     */
    private Vector  entries;
    private static final int TYPE_NONE = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_STRING = 2;
    private static final int TYPE_SOUND = 3;
    private static final int TYPE_RAW = 4;

    private static final byte KIND_A = 0;
    private static final byte KIND_B = 1;
    private static final byte KIND_C = 2;
    private static final byte KIND_D = 3;
    private static final byte ENTRY_PENDING = 0;
    private static final byte ENTRY_HANDLED = 1;
    /**
     * Static, so kind ids keep rising across instances, and a later instance's media array is
     * sized by the running total.
     */
    private static int    kindCounter = 0;

    private Image[][] media;
    private int       kind;
    private int       countKind;
    private int       totalCount = 0;
    private boolean   interrupted;
    private static Image logoImage;

    private static final int    INITIAL_CAPACITY = 35;
    private static final String IMAGE_EXTENSION   = ".png";

    public CheekyLoaderDiet() {

    }
    /**
     * Reads resourcepath, imagepath and locale from the application properties, with fallbacks. A
     * locale is accepted only if it is exactly two characters, so "en-US" is skipped and
     * microedition.locale is tried instead; failing that, "en" stays.
     */
    public void init(Object midlet) {
        this.midlet         = (MIDlet)midlet;

        this.resourcePath = this.midlet.getAppProperty("resourcepath");
        if (this.resourcePath == null) {
            this.resourcePath = "/resource/";
        }

        this.imagePath = this.midlet.getAppProperty("imagepath");
        if (this.imagePath == null) {
            this.imagePath = "images/";
        }

        String locale = this.midlet.getAppProperty("locale");

        if (locale != null && locale.length() == 2) {
            this.locale = locale;
        } else {
            locale = System.getProperty("microedition.locale");

            if (locale != null && locale.length() == 2) {
                this.locale = locale;
            }
        }
        
        this.names = new Vector(CheekyLoaderDiet.INITIAL_CAPACITY);
        this.entries = new Vector(CheekyLoaderDiet.INITIAL_CAPACITY);

        try {
            logoImage = Image.createImage("/com/pelvoza/J2ME/images/cheekywireless.png");
        } catch (IOException e) {
            System.out.println("CheekyLoaderDiet.init: cheeky logo not found!");
        }
    }

    /**
     * Bits are OR-ed into the starting value 1, so none can be cleared; bit 2 makes buildPath
     * zero-pad indexes below 10.
     */
    public void setFlags(int flags) {
        this.flags |= flags;
    }

    public int getFlags() {
        return this.flags;
    }

    private boolean loadBatch(long methodStartTime, int maxDelta) {
        // media is sized once, from kindCounter, so every addImage call must come before the first
        // process.
        if ( this.media == null ) {
            this.media = new Image[CheekyLoaderDiet.kindCounter][];
            this.kind = -1;
        }

        // Resumes at index totalCount, so each call continues from where the previous batch ran
        // out of time.
        for ( int n = this.totalCount; n < this.names.size(); n++ ) {
            byte[] entry = (byte[]) this.entries.elementAt(n);
            byte entryKind = entry[1];

            // A new kind id starts that kind's array, sized by its group count; this relies on
            // each kind's entries being contiguous, as addImage adds them.
            if ( this.kind != entryKind ) {
                this.kind = entryKind;
                this.media[this.kind] = new Image[entry[0]];
                this.countKind = 0;
            }

            if ( entry[3] == 1 && entry[2] == CheekyLoaderDiet.ENTRY_PENDING ) {
                try {
                    String imageName = (String)this.names.elementAt(n);
                    System.out.println(new StringBuffer().append("Attempting to load ").append(imageName).append(" from jar file "));
                    // The index expression is evaluated before createImage, so a failed load still
                    // advances countKind and leaves that slot null, keeping later images at their
                    // numbered positions.
                    this.media[this.kind][this.countKind++] = Image.createImage(imageName);
                    entry[2] = CheekyLoaderDiet.ENTRY_HANDLED;
                } catch (IOException e) {
                    System.out.println("Load failed!");
                }

                // Counted whether or not the load worked, so progress can still reach 100. The
                // budget is checked only after a load, so every batch loads at least one image,
                // even with a maxDelta of 0.
                this.totalCount++;

                if ( (System.currentTimeMillis() - methodStartTime) >= maxDelta )
                    return false;
            } else {
                entry[2] = CheekyLoaderDiet.ENTRY_HANDLED;
            }
        }
        return true;
    }

    public boolean isEverythingComplete() {
        return getPercent() == 100;
    }

    /**
     * Integer percentage of entries attempted: 7 of 20 gives 35. With no entries it returns 0, so
     * isEverythingComplete is false before anything is queued.
     */
    public int getPercent() {
        int entrySize = this.names.size();
    
        if ( entrySize == 0) {
            return 0;
        } else {
            return (this.totalCount * 100) / entrySize;
        }
    }

    public int drawLoadingBar(Object graphics, int x, int y, int width, int height, int color) {
        Graphics g = (Graphics)graphics;

        int percent = this.getPercent();
        // Filled width scales with progress: 35 percent of an 80-pixel bar is 28 pixels, drawn
        // over the outline.
        int barWidth = (percent * width) / 100;

        g.setColor(color);
        g.drawRect(x, y, width, height);
        g.fillRect(x, y, barWidth, height);
        return percent;
    }

    /**
     * With the default paths, addLocale set and locale "en", name "hero", count 3 and index 2 give
     * "/resource/images/en/hero2.png", or "hero02.png" when flag bit 2 is set. A count of 1 adds
     * no index, and without addLocale no locale folder is added.
     */
    private String buildPath(String imageName, int count, int n, boolean addLocale) {
        String locale;

        if ( !addLocale ) {
            locale = "";
        } else {
            locale = this.getLocale();
        }

        if ( locale.length() == 0 ) {
            locale = "";
        } else {
           locale = locale.concat("/"); 
        }

        imageName = this.resourcePath.concat(this.imagePath).concat(locale).concat(imageName);
        
        if ( count > 1) {
            if ( n < 10 && (this.flags & 2) != 0) {
                imageName = imageName.concat("0"); //append 0 to the filename
            }
            imageName = imageName.concat(n + ""); //append the index to the filename
        }
        imageName = imageName.concat(CheekyLoaderDiet.IMAGE_EXTENSION);

        return imageName;
    }

    public int addImage(String imageName, int count, boolean addLocale) {
        this.interrupted = false;
        int currentKind = CheekyLoaderDiet.kindCounter;
        for (int n = 0; n < count; n++) {
            String filename = this.buildPath(imageName, count, n, addLocale);
            this.names.addElement(filename);
            
            byte[] entry = new byte[4];
            entry[0] = (byte)count;
            entry[1] = (byte)currentKind;
            entry[2] = CheekyLoaderDiet.ENTRY_PENDING;
            
            if ( filename == null ||
                    filename.compareTo("null") == 0 ||
                    filename.compareTo("") == 0 ) {

                entry[3] = 0;
            } else {
                entry[3] = 1;
            }
            this.entries.addElement(entry);
        }

        // Returns the id captured before the loop (post-increment); that id indexes getMedia.
        return CheekyLoaderDiet.kindCounter++;
    }

    public int addImage(String imageName, int count) {
        return this.addImage(imageName, count, false);
    }

    public int addImage(String imageName, boolean addLocale) {
        return this.addImage(imageName, 1, addLocale);
    }

    public int addImage(String imageName) {
        return this.addImage(imageName, false);
    }

    public void replaceImage(String imageName, int kind, boolean addLocale) {

    }

    public void replaceImage(String imageName, int kind) {

    }

    /**
     * Null until the first process call; indexed first by kind id, then by file index.
     */
    public Object[][] getMedia() {
        return this.media;
    }

    public String[] getMedia(int kind) {
        return null;
    }

    public Object getPreloadedMedia(int kind) {
        return logoImage;
    }

    public byte[] getRawBytes(int kind) {
        return null;
    }

    /**
     * Returns true once loadBatch gets through every entry or everything is already complete, and
     * false when a batch runs out of its maxDelta milliseconds. Any Throwable is printed and also
     * returns false.
     */
    public boolean process(int maxDelta) {
        try {
            long methodStartTime = System.currentTimeMillis();

            if (!isEverythingComplete()) {
                if (!loadBatch(methodStartTime, maxDelta)) {
                    return false;
                }
            } else {

                return true;
            }

            return true;
        } catch (Throwable e) {
            System.out.println("CheekyLoaderDiet Thread Threw an error!");
            e.printStackTrace();
            return false;
        }
    }

    public int addString(String name, boolean isMIDLoaded, boolean addLocale, boolean lowerCase, String format, int maxSize) {
        return -1;
    }

    public int addString(String name, boolean addLocale, String format) {
        return -1;
    }

    public int addString(String name, boolean addLocale) {
        return -1;
    }

    public int addString() {
        return -1;
    }

    public String getLocale() {
        return this.locale;
    }

    /**
     * 0 selects the resource path and 1 the image path; any other value gives null.
     */
    public String getPath(int pathType) {
        String path = null;
        if ( pathType == 0 ) {
            path = this.resourcePath;
        } else if ( pathType == 1 ) {
            path = this.imagePath;
        }
        return path;
    }

    public void setSoundBank(Object bank) {}

    public Object getSoundBank() {
        return null;
    }

    public int addSound(String soundName, int flags) {
        return -1;
    }
}
