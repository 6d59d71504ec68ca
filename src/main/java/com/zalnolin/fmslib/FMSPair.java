/*
 * A generic pair with no behaviour beyond android.util.Pair.
 */
package com.zalnolin.fmslib;

import android.util.Pair;

public class FMSPair<F, S> extends Pair<F, S> {
    public FMSPair(F first, S second) {
        super(first, second);
    }
}
