/*
 * Callback through which a single component is handed over to be opened.
 */
package com.zalnolin.mobl.ui.controls;

import com.zalnolin.mobl.MOBLComponent;

public interface ComponentActionListener {
    void openComponent(MOBLComponent component);
}
