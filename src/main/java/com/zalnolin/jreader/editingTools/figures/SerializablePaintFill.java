package com.zalnolin.jreader.editingTools.figures;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * The paint for filled shapes, such as the arrow head. It is always FILL once read back.
 */
public class SerializablePaintFill extends SerializablePaint {

    private static final long serialVersionUID = 1L;

    public SerializablePaintFill(int flags) {
        super(flags);
    }

    public SerializablePaintFill(SerializablePaintFill paint) {
        super(paint);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // SerializablePaint has already restored colour, width and flags.
        in.defaultReadObject();
        setStyle(Style.FILL);
    }
}
