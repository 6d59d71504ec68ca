package com.zalnolin.jreader.pdf;

/**
 * The state of one PDFRenderManager: free, busy drawing, or destroyed. Destroyed is final, so
 * every later draw sees it and returns null.
 */
public class PdfStateController {
    public static final int STATE_FREE = 0;
    public static final int STATE_BUSY = 1;
    public static final int STATE_DESTROYED = 2;

    private volatile int mState = STATE_FREE;

    /**
     * Each render manager gets its own controller, starting free.
     */
    public static PdfStateController createInstance() {
        return new PdfStateController();
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        if (mState != STATE_DESTROYED) {
            mState = state;
        }
    }
}
