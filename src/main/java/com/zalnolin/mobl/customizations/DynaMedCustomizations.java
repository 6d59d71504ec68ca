package com.zalnolin.mobl.customizations;

import com.zalnolin.mobl.MOBLCustomizations;

/**
 * Allows custom component classes to be registered and provides an opportunity to perform preflight initialization.
 */
public class DynaMedCustomizations extends MOBLCustomizations {	
	
}
