package com.zalnolin.mobl;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Date;
import com.zalnolin.fmslib.xml.plist.domain.Dict;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class MOBLComponentLicense {

	/* ************************************************************************************************** *
	 * ENUMS
	 * ************************************************************************************************** */

	public enum LicenseValidationResult {
		/** Validation has not completed or failed for an unexpected reason. */
		LicenseValidationResultUnknownError,
		/** The license is OK */
		LicenseValidationResultOK,
		/** The license cannot be located. */
		LicenseValidationResultMissingPlist,
		/** The contents of the license have been tampered with. */
		LicenseValidationResultBadPlistSignature,
		/** The license does not match this device. */
		LicenseValidationResultIncorrectDeviceId,
		/** The license does not match the use of the given component. */
		LicenseValidationResultIncorrectComponentId,
		/** The license was valid, but is now expired. */
		LicenseValidationResultSubscriptionExpired,
		/** The license is missing an associated signature. */
		LicenseValidationResultMissingPlistSignature,
		/** There was no available public key with which to verify this license. */
		LicenseValidationResultMissingPublicKey
	}


	/* ************************************************************************************************** *
	 * PRIVATE CONSTANTS
	 * ************************************************************************************************** */

	private final static String kDeviceId = "deviceUniqueIdentifier";
	private final static String kComponentId = "componentUniqueIdentifier";
	private final static String kExpirationDate = "expirationDate";
	private final static String kLicenseType = "licenseType";

	/* ************************************************************************************************** *
	 * PRIVATE PROPERTIES
	 * ************************************************************************************************** */

	private MOBLComponent component;
	private LicenseValidationResult validationResult;
	private Dict plist;

	
	/* ************************************************************************************************** *
	 * PRIVATE CLASS METHODS
	 * ************************************************************************************************** */
	
	private static File fileForLicensePlistForComponentIdentifier( final String identifier ) {

		final File plist = new File( MOBL.pathForComponentLicenses(),  identifier + ".plist" );
		plist.exists();
		return plist;
	}
	
	private static File fileForLicenseSignatureForComponentIdentifier( final String identifier ) {
		
		final File signature = new File( MOBL.pathForComponentLicenses(),  identifier + ".plist.sig" );
		signature.exists();
        return signature;
	}
	

	/* ************************************************************************************************** *
	 * PRIVATE METHODS
	 * ************************************************************************************************** */

	private File fileForPList() {
		return fileForLicensePlistForComponentIdentifier( component.identifier() );
	}

	

	/* ************************************************************************************************** *
	 * PUBLIC METHODS
	 * ************************************************************************************************** */

	public MOBLComponentLicense( final MOBLComponent component ) {
		
		this.component = component;
		validationResult = LicenseValidationResult.LicenseValidationResultUnknownError;

		// Attempt to read the plist
		try {
			plist = (Dict)PListFile.PList(fileForPList()).getRootElement();
		}
		catch ( Exception e ) {
		}
	}


    private static byte[] getBytesFromFile(File file) throws IOException {

        if (!file.exists()) return null;

        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            // File is too large
            throw new IOException( String.format( "The file %s is too large to be held in a byte array", file.getName() ) );
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;

        InputStream is = new FileInputStream( file );
        
        while ( offset < bytes.length && numRead >= 0 ) {
            numRead = is.read( bytes, offset, bytes.length - offset );
            offset += numRead;
        }

        // Close the input stream and return bytes
        is.close();

        // Ensure all the bytes have been read in
        if ( offset < bytes.length ) {
        	final String fileName = file.getName(); 
            throw new IOException( "Failed to read all contents of file: " + fileName );
        }
        
        // Close the input stream and return bytes
        is.close();
        
        return bytes;
    }

	
	private LicenseValidationResult confirmPlistSignature( final Boolean tryingLeakedKey ) {
		
		LicenseValidationResult result = LicenseValidationResult.LicenseValidationResultUnknownError;
		
		String publicKeyFileName = tryingLeakedKey ? "zalnorix.leaked.cert" : "zalnorix.cert";
		
		try 
		{
			InputStream keyFileStream = FMSApplication.appContext().getAssets().open( "files/" + publicKeyFileName );
			
			// Parse the public key file in order to verify the contents of this plist and its signature
			Certificate certificate = CertificateFactory.getInstance( "X.509" ).generateCertificate( keyFileStream );
			PublicKey publicKey = certificate.getPublicKey();
			Signature sig = Signature.getInstance( "SHA1withRSA" );
			
			// Read in all of the data from the given plist and its signature file
			File plist = fileForPList();
			if ( !plist.exists() ) {
				return ( LicenseValidationResult.LicenseValidationResultMissingPlist );
			}
	
			final File licenseSig = fileForLicenseSignatureForComponentIdentifier( component.identifier() );
			if ( !licenseSig.exists() ) {
				return ( LicenseValidationResult.LicenseValidationResultMissingPlistSignature );
			}
					
			byte[] plistBytes = getBytesFromFile( plist );
			
			// Verify that the signature is valid
			sig.initVerify( publicKey );
			sig.update( plistBytes );
	        
			if ( sig.verify( getBytesFromFile( licenseSig ) ) ) {
				result = LicenseValidationResult.LicenseValidationResultOK;
			}
			else {
				// If the signature cannot be verified, check to see if the component is in the leaked pool
				if ( !tryingLeakedKey ) {
					result = confirmPlistSignature( true );
				}
				else {
					result = LicenseValidationResult.LicenseValidationResultBadPlistSignature;
				}
			}
		}
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}

		return result;
	}
	
	
	public LicenseValidationResult validate() {
		
		if ( validationResult != LicenseValidationResult.LicenseValidationResultUnknownError )
			return validationResult;

		// Confirm the plist signature
		validationResult = confirmPlistSignature( false );
		if ( validationResult == LicenseValidationResult.LicenseValidationResultOK ) {
			// Confirm the device is correct
			com.zalnolin.fmslib.xml.plist.domain.String value = 
				(com.zalnolin.fmslib.xml.plist.domain.String)plist.getConfigurationObject( kDeviceId );
			if ( value.getValue().equals( MOBL.deviceIdentifier() ) ) {
				// Confirm that the component is correct
				value = (com.zalnolin.fmslib.xml.plist.domain.String)plist.getConfigurationObject( kComponentId );
				if ( value.getValue().equals( component.identifier() ) ) {
					// Confirm that the license is still valid
					final Boolean activeDateOK = new java.util.Date().before( subscriptionEnd() ) ;
					
					if ( activeDateOK.booleanValue() ) {
						validationResult = LicenseValidationResult.LicenseValidationResultOK;
					}
					else {
						switch ( licenseType() ) {
							case LicenseTypeTrial:
							case LicenseTypeSubExp:
							case LicenseTypeRestricted:
								// Valid but expired
								validationResult = LicenseValidationResult.LicenseValidationResultSubscriptionExpired;
								break;
							case LicenseTypePermanent:
							case LicenseTypePermSub:
								validationResult = LicenseValidationResult.LicenseValidationResultOK;
								break;
							case LicenseTypeNone:
							case LicenseTypeUnknown:
								// Something's wrong with the plist
								validationResult = LicenseValidationResult.LicenseValidationResultUnknownError;
								break;
							default:
								break;
						}
					}
				}
				else {
					validationResult = LicenseValidationResult.LicenseValidationResultIncorrectComponentId;
				}
			}
			else {
				validationResult = LicenseValidationResult.LicenseValidationResultIncorrectDeviceId;
			}
		}
		
		return validationResult;
	}
	

	/* ************************************************************************************************** *
	 * PROPERTY METHODS
	 * ************************************************************************************************** */

	public java.util.Date subscriptionEnd() {
		return ((Date)plist.getConfigurationObject( kExpirationDate )).getValue(); 
	}

	
	private static LicenseTypes moblLicenseType( final String licenseType ) {
		
		if ( licenseType.equals( "none" ) )
			return LicenseTypes.LicenseTypeNone;
		else if ( licenseType.equals( "trial" ) )
			return LicenseTypes.LicenseTypeTrial;
		else if ( licenseType.equals( "subexp" ) )
			return LicenseTypes.LicenseTypeSubExp;
		else if ( licenseType.equals( "permsub" ) )
			return LicenseTypes.LicenseTypePermSub;
		else if ( licenseType.equals( "permanent" ) )
			return LicenseTypes.LicenseTypePermanent;
		else if ( licenseType.equals( "restricted" ) )
			return LicenseTypes.LicenseTypeRestricted;
		else 
			return LicenseTypes.LicenseTypeUnknown;
	}
	
	
	public LicenseTypes licenseType() {
		return  plist != null ? moblLicenseType( ((com.zalnolin.fmslib.xml.plist.domain.String)plist.getConfigurationObject( kLicenseType )).getValue() )
			: LicenseTypes.LicenseTypeUnknown;
	}
	

}
