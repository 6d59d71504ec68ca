/*
 * License kinds; the user info report reads an expiry date for every type except
 * LicenseTypeUnknown.
 */
package com.zalnolin.mobl;

public enum LicenseTypes {
	LicenseTypeNone,
	LicenseTypeTrial,
	LicenseTypeSubExp,
	LicenseTypePermSub,
	LicenseTypePermanent,
	LicenseTypeRestricted,
	LicenseTypeUnknown;
}
