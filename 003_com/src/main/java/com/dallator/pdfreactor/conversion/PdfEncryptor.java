package com.dallator.pdfreactor.conversion;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdfwriter.compress.CompressParameters;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.encryption.AccessPermission;
import com.dallator.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.dallator.pdfreactor.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class encrypts the PDF document
 * 
 */
public class PdfEncryptor {
	ConversionSettings config;

	public PdfEncryptor(ConversionSettings config) {
		this.config = config;
	}

	/**
	 * PDF document encryption
	 * 
	 * @param	bos [ByteArrayOutputStream] Original unencrypted PDF
	 * 
	 * @throws	[IOException] I/O error.
	 * 
	 * @return	[ByteArrayOutputStream] encrypted PDF.
	 */
	public ByteArrayOutputStream encrypt(ByteArrayOutputStream bos) throws IOException {
		// ------------------------------------------------------------------
		// 1. Create access permission object to define the permissions
		// ------------------------------------------------------------------
		AccessPermission accessPermission = createPermission();
		
		// ------------------------------------------------------------------
		// 2. Define the length of the encryption key and algorithm
		// ------------------------------------------------------------------
		boolean preferAES = false;
		int keyLength = 0;
		if (config.getEncryptionSettings() != null) {
		};

		// Key length and AES preference come only from the encryption type. Any other type leaves
		// the length at 0 and AES off.
		EncryptionParams p = new EncryptionParams(this.config);

		// The encryption settings are dereferenced here without a check, so encrypt requires them
		// to be set.
		String ownerPassword = this.config.getEncryptionSettings().getOwnerPassword();
		String userPassword = this.config.getEncryptionSettings().getUserPassword();
		// The owner password comes first and the user password second.
		StandardProtectionPolicy spp = new StandardProtectionPolicy(ownerPassword, userPassword, accessPermission);
		spp.setEncryptionKeyLength(p.getKeyLength());
		spp.setPreferAES(p.isPreferAES());

		// ------------------------------------------------------------------
		// 3. Load the existing unencrypted PDF file
		// ------------------------------------------------------------------
		PDDocument document = Loader.loadPDF(bos.toByteArray());

		// ------------------------------------------------------------------
		// 4. Apply the protection policy
		// ------------------------------------------------------------------
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// The policy must be attached before save, because encryption is applied when the document
		// is written.
		document.protect(spp);
		document.save(output, config.isDebugMode()?CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION);
		document.close();
		
		// The input stream is left as it was. The encrypted bytes are returned in a new stream.
		return output;
	}
	
	/**
	 * Helper class to derive the key length and algorithm from the encryption type.
	 */
	private class EncryptionParams {

		/**
		 * These defaults stand for an absent or unlisted type: no key length and no AES.
		 */
		private boolean preferAES = false;
		private int keyLength = 0;
		
		/**
		 * Create encryption params.
		 * Some encryption types do not have a key length.
		 * 
		 * @param	config [ConversionSettings] Configuration.
		 */
		private EncryptionParams(ConversionSettings config) {
			// This reads the outer instance's config rather than the parameter. Both are the same
			// object when built from encrypt.
			if (PdfEncryptor.this.config != null) {
				if (PdfEncryptor.this.config.getEncryptionSettings() != null) {
					Configuration.Encryption encryptionType = PdfEncryptor.this.config.getEncryptionSettings().getType();
					// The TYPE_ aliases map to the same RC4 key lengths. Only the AES types set
					// preferAES, at 128 or 256 bits.
					if (Configuration.Encryption.RC4_40.equals(encryptionType) || Configuration.Encryption.TYPE_40.equals(encryptionType)) {
						this.keyLength = 40;
					} else if (Configuration.Encryption.RC4_128.equals(encryptionType) || Configuration.Encryption.TYPE_128.equals(encryptionType)) {
						this.keyLength = 128;
					} else if (Configuration.Encryption.AES_128.equals(encryptionType)) {
						this.keyLength = 128;
						this.preferAES = true;
					} else if (Configuration.Encryption.AES_256.equals(encryptionType)) {
						this.keyLength = 256;
						this.preferAES = true;
					}
				}
			}
		}
		
		/**
		 * Get whether to prefer AES encryption on 128 or 256 bit. 
		 * 
		 * @return	[boolean] Prefer AES.
		 */
		boolean isPreferAES() {
			return this.preferAES;
		}

		/**
		 * Get key length. Key length may be 0 when configuration has no key length.
		 * 
		 * @return	[int] Zero or key length.
		 */
		int getKeyLength() {
			return this.keyLength;
		}
	}
	
	/**
	 * Create permission map from configuration.
	 * 
	 * @return	[AccessPermission] creates and returns a permission object.
	 */
	private AccessPermission createPermission() {
		AccessPermission accessPermission = new AccessPermission();
		
		Configuration.EncryptionSettings encryptionProperties = config.getEncryptionSettings();
		// Without settings, the permission object keeps the library defaults.
		if (null != encryptionProperties) {
			accessPermission.setCanAssembleDocument(encryptionProperties.isAllowAssembly());
			accessPermission.setCanExtractContent(encryptionProperties.isAllowCopy());
			accessPermission.setCanExtractForAccessibility(encryptionProperties.isAllowScreenReaders());
			accessPermission.setCanFillInForm(encryptionProperties.isAllowFillIn());
			accessPermission.setCanModify(encryptionProperties.isAllowModifyContents());
			accessPermission.setCanModifyAnnotations(encryptionProperties.isAllowAnnotations());
			accessPermission.setCanPrint(encryptionProperties.isAllowPrinting());
			// This is inverted: allowing degraded printing withholds permission to print
			// faithfully.
			accessPermission.setCanPrintFaithful(!encryptionProperties.isAllowDegradedPrinting());
		}
		
		return accessPermission;
	}

}
