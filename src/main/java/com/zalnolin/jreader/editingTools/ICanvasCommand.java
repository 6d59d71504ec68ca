package com.zalnolin.jreader.editingTools;

import android.graphics.Canvas;

/**
 * A figure that can draw itself on the page canvas and take back its last change.
 */
public interface ICanvasCommand {
    void draw(Canvas canvas, float currentScale);

    void undo();
}
