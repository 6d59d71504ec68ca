package pelsaTra.vReader.controls;

/**
 * Callbacks for left and right movement, single taps and scrolling.
 */
public interface iOnMoveSidesListener {
    void onRightMovement();
    void onLeftMovement();
    void onSingleTap();
    void onScroll();
}
