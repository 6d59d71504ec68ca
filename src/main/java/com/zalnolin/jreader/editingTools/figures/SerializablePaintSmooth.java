package com.zalnolin.jreader.editingTools.figures;

import android.graphics.CornerPathEffect;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * The freehand stroke paint: round caps and joins, stroke style and rounded corners. The corner
 * effect is not stored, so it is set again when the paint is read back.
 */
public class SerializablePaintSmooth extends SerializablePaint {

    private static final long serialVersionUID = 1L;

    public SerializablePaintSmooth() {
        super();
    }

    public SerializablePaintSmooth(SerializablePaintSmooth paint) {
        super(paint);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // SerializablePaint has already restored colour, width and flags.
        in.defaultReadObject();
        setStyle(Style.STROKE);
        setStrokeCap(Cap.ROUND);
        setStrokeJoin(Join.ROUND);
        setPathEffect(new CornerPathEffect(15));
    }
}
