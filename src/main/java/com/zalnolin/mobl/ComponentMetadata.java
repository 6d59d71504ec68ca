/*
 * Package-private kinds of component metadata, ending with ComponentMetadataLast.
 */
package com.zalnolin.mobl;

enum ComponentMetadata {
	ComponentMetadataUnknown,
	
	ComponentMetadataTOS,
	ComponentMetadataLicense,
	ComponentMetadataAbout,
	ComponentMetadataDisclaimer,
	ComponentMetadataPrivacy,
	ComponentMetadataLast;
}
