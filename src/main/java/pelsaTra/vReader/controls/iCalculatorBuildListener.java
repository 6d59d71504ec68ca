/*
 * Callback contract for laying out calculator controls: it supplies a cursor point, line and row
 * sizes, and a container width for each control. It takes each control's view into an
 * absolute-layout container, advances lines, and looks up controllers by page position.
 */
package pelsaTra.vReader.controls;

import android.graphics.Point;
import android.view.View;
import android.widget.AbsoluteLayout;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.CalculatorViewController.AbstractController;

public interface iCalculatorBuildListener {

    void updateControls();

    Point getCursor();

    int getContainerWidthForControl(VR2CalculatorDocument.Control control);

    void addConntrollerView(View contentView_, VR2CalculatorDocument.Control control);

    void handleNewline();

    void handleNewline(int height, int rowYDelta);

    void setCurrentLinesCount(int newLine);

    int getCurrentLineCount();

    void setCurrentLinesHeight(int heigt);

    int getCurrenttLineHeight();

    int getRowHeight();

    int getCheckboxSide();

    int getBorder();

    int controlCount();

    AbsoluteLayout getContentView();

    AbstractController controlAtIndexOnPage(int j, int i);
}
