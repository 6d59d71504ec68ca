package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Paint that can be saved with its figure. Paint is not Serializable, so writeObject and
 * readObject store its settings by hand: colour (with alpha), style, stroke width, text size,
 * flags, cap and join. The path effect is not stored.
 */
public class SerializablePaint extends Paint implements Serializable {

    private static final long serialVersionUID = 1L;

    public SerializablePaint() {
        super();
    }

    public SerializablePaint(int flags) {
        super(flags);
    }

    public SerializablePaint(SerializablePaint paint) {
        super(paint);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // readObject must read in exactly this order.
        out.writeInt(getColor());
        out.writeInt(getStyle().ordinal());
        out.writeFloat(getStrokeWidth());
        out.writeFloat(getTextSize());
        out.writeInt(getFlags());
        out.writeInt(getStrokeCap().ordinal());
        out.writeInt(getStrokeJoin().ordinal());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int color = in.readInt();
        Style style = Style.values()[in.readInt()];
        float strokeWidth = in.readFloat();
        float textSize = in.readFloat();
        // The flags carry anti-aliasing.
        setFlags(in.readInt());
        setColor(color);
        setStyle(style);
        setStrokeWidth(strokeWidth);
        setTextSize(textSize);
        setStrokeCap(Cap.values()[in.readInt()]);
        setStrokeJoin(Join.values()[in.readInt()]);
    }
}
