package pelsaTra.vReader.CalculatorViewController;

/**
 * An output box that an input controller tells when its value changes.
 */
public interface OutputListener {

	void subjectChanged();

}
