package pelsaTra.iface.vReader;

/* Used to parse the parameters passed to a calculator object, and
 * make them available to the calculator object. paramAtIndex() can
 * be used to get a parameter. The parameter could be a numeric, a
 * boolean, or a string; the earlier test on what kind of parameter
 * it is assures that the correct cast is made.
 */


public class CalculatorParams {
	private Object[] params_;	/* A vector of Double, Boolean, or String parameters */

	/* Constructor used to set up the class for get-only */
	public CalculatorParams(int nparams) {
		params_ = new Object[nparams];
	}
	/* This constructor is used to parse calculator parameters and
	 * put them into a handy, indexable form.
	 */
	public CalculatorParams(CalculatorEngine.CalculatorFunctions cf, int nparams, byte[] document_data, int param_pos) {
		// Each parameter's opcode byte picks its class, and so whether it is stored as a Double,
		// Boolean or String. An opcode of any other class leaves its slot null.
		params_ = new Object[nparams];		

		int entry_pos = param_pos;
		entry_pos += 8; /* Skip the first 8 bytes */

		for(int i = 0; i < nparams; i++) {
			/* Read the param */
			int oc = document_data[entry_pos] & 0xff;
			
			CalculatorEngine.CalculatorFunctions.CalculatorOpcodeClass oclass = 
				CalculatorEngine.CalculatorFunctions.opcodeToClass(oc);
			if(oclass == CalculatorEngine.CalculatorFunctions.CalculatorOpcodeClass.OpcodeClassNumeric) {
				Double d = (Double) cf.jumpTable(oc, document_data, entry_pos);
				params_[i] = d;
			} else if(oclass == CalculatorEngine.CalculatorFunctions.CalculatorOpcodeClass.OpcodeClassBoolean) {
				Boolean b = (Boolean) cf.jumpTable(oc, document_data, entry_pos);
				params_[i] = b;
			} else if(oclass == CalculatorEngine.CalculatorFunctions.CalculatorOpcodeClass.OpcodeClassString) {
				String s = (String) cf.jumpTable(oc, document_data, entry_pos);
				params_[i] = s;
			}
			// The entry length is little-endian in bytes 2 and 3 of the entry. For example, bytes
			// 0x10, 0x00 give 16, which moves to the next parameter.
			int step_len = 
				(((int) document_data[entry_pos + 3] & 0xff) << 8) |
				((int) document_data[entry_pos + 2] & 0xff);
			entry_pos += step_len;
		}
	}


	public void setParam(int i, Object param) {
		params_[i] = param;
	}
	public Object paramAtIndex(int i) {
		return params_[i];
	}
}
