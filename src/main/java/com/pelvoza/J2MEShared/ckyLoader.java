package com.pelvoza.J2MEShared;

/**
 * The loader calls a game screen makes; midlet and graphics are passed as Object.
 */
public interface ckyLoader {

    void init(Object midlet);

    void setFlags(int flags);

    /**
     * The returned kind indexes the rows of getMedia(); a row holds count images.
     */
    int addImage(String imageName, int count);

    int addImage(String imageName);

    boolean process(int maxDelta);

    boolean isEverythingComplete();

    int drawLoadingBar(Object graphics, int x, int y, int width, int height, int color);

    Object[][] getMedia();

    Object getPreloadedMedia(int kind);
}
