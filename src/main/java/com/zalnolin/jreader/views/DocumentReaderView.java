package com.zalnolin.jreader.views;

import android.content.Context;

/**
 * The page pager of the PDF reader. The activities subclass it to react to double taps and page
 * changes.
 */
public class DocumentReaderView extends ReaderView {

    public DocumentReaderView(Context context) {
        super(context);
    }
}
