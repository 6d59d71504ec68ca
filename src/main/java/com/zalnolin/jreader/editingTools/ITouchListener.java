package com.zalnolin.jreader.editingTools;

/**
 * A figure that is drawn by the finger: down starts it, move extends it, up ends it.
 */
public interface ITouchListener {
    void touchDown(float x, float y, int strokeWidth, int color);

    void touchMove(float x, float y);

    void touchUP(float x, float y);
}
