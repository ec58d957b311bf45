/*
 * Holds PDF encryption settings: an Encryption type, owner and user passwords and eight permission
 * flags. Values come from a full-argument constructor, from a script object whose keys match the
 * field names, or from the setters, and every getter returns the stored value unchanged. The
 * permission flags are Boolean objects, so null records that a flag was never given, as distinct
 * from an explicit false.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.Configuration.Encryption;

public class EncryptionSettingsObject extends AbstractJavaScriptObject {
	private static final String TYPE_KEY = "type";

	private static final String OWNER_PASSWORD_KEY = "ownerPassword";

	private static final String USER_PASSWORD_KEY = "userPassword";

	private static final String ALLOW_ANNOTATIONS_KEY = "allowAnnotations";

	private static final String ALLOW_ASSEMBLY_KEY = "allowAssembly";

	private static final String ALLOW_COPY_KEY = "allowCopy";

	private static final String ALLOW_DEGRADED_PRINTING_KEY = "allowDegradedPrinting";

	private static final String ALLOW_FILL_IN_KEY = "allowFillIn";

	private static final String ALLOW_MODIFY_CONTENTS_KEY = "allowModifyContents";

	private static final String ALLOW_PRINTING_KEY = "allowPrinting";

	private static final String ALLOW_SCREEN_READERS_KEY = "allowScreenReaders";

	/**
	 * Defaults to NONE, so an object built from a script object without a type key still has a
	 * non-null type.
	 */
	private Encryption type = Encryption.NONE;

	/**
	 * Both passwords stay null unless given; the script constructor stores the string form of
	 * whatever value the key holds.
	 */
	private String ownerPassword = null;

	private String userPassword = null;

	/**
	 * Null until set; the full constructor may also pass null through, and the script constructor
	 * only assigns it when the key is present.
	 */
	private Boolean allowAnnotations;

	private Boolean allowAssembly;

	private Boolean allowCopy;

	private Boolean allowDegradedPrinting;

	private Boolean allowFillIn;

	private Boolean allowModifyContents;

	private Boolean allowPrinting;

	private Boolean allowScreenReaders;

	public EncryptionSettingsObject() {
	}

	/**
	 * Runs every setter in declaration order, so a null argument is stored as null rather than
	 * replaced by a default.
	 */
	public EncryptionSettingsObject(Encryption type, String ownerPassword, String userPassword,
																	Boolean allowAnnotations, Boolean allowAssembly, Boolean allowCopy, Boolean allowDegradedPrinting, Boolean allowFillIn, Boolean allowModifyContents, Boolean allowPrinting, Boolean allowScreenReaders) {
		setType(type);
		setOwnerPassword(ownerPassword);
		setUserPassword(userPassword);
		setAllowAnnotations(allowAnnotations);
		setAllowAssembly(allowAssembly);
		setAllowCopy(allowCopy);
		setAllowDegradedPrinting(allowDegradedPrinting);
		setAllowFillIn(allowFillIn);
		setAllowModifyContents(allowModifyContents);
		setAllowPrinting(allowPrinting);
		setAllowScreenReaders(allowScreenReaders);
	}

	/**
	 * Each key is optional and handled on its own; an absent key leaves its field at the default,
	 * NONE for type and null for the rest.
	 */
	public EncryptionSettingsObject(NativeObject encryptionSettingsObject) {
		if (encryptionSettingsObject.containsKey(TYPE_KEY)) {
			// Enum.valueOf needs the exact constant name, letter case included, and throws
			// IllegalArgumentException for any other string, which propagates out of the
			// constructor.
			setType(Encryption.valueOf(encryptionSettingsObject.get(TYPE_KEY).toString()));
		}
		if (encryptionSettingsObject.containsKey(OWNER_PASSWORD_KEY)) {
			setOwnerPassword(encryptionSettingsObject.get(OWNER_PASSWORD_KEY).toString());
		}
		if (encryptionSettingsObject.containsKey(USER_PASSWORD_KEY)) {
			setUserPassword(encryptionSettingsObject.get(USER_PASSWORD_KEY).toString());
		}
		if (encryptionSettingsObject.containsKey(ALLOW_ANNOTATIONS_KEY)) {
			// Boolean.parseBoolean yields true only for the string true in any letter case; values
			// such as 1 or yes become false, not null, so a present key always yields a non-null
			// flag.
			setAllowAnnotations(Boolean.parseBoolean(encryptionSettingsObject.get(ALLOW_ANNOTATIONS_KEY).toString()));
		}
		if (encryptionSettingsObject.containsKey(ALLOW_ASSEMBLY_KEY)) {
			setAllowAssembly(Boolean.parseBoolean(encryptionSettingsObject.get(ALLOW_ASSEMBLY_KEY).toString()));
		}
		if (encryptionSettingsObject.containsKey(ALLOW_COPY_KEY)) {
			setAllowCopy(Boolean.parseBoolean(encryptionSettingsObject.get(ALLOW_COPY_KEY).toString()));
		}
		if (encryptionSettingsObject.containsKey(ALLOW_DEGRADED_PRINTING_KEY)) {
			setAllowDegradedPrinting(Boolean.parseBoolean(encryptionSettingsObject.get(ALLOW_DEGRADED_PRINTING_KEY).toString()));
		}
		if (encryptionSettingsObject.containsKey(ALLOW_FILL_IN_KEY)) {
			setAllowFillIn(Boolean.parseBoolean(encryptionSettingsObject.get(ALLOW_FILL_IN_KEY).toString()));
		}
		if (encryptionSettingsObject.containsKey(ALLOW_MODIFY_CONTENTS_KEY)) {
			setAllowModifyContents(Boolean.parseBoolean(encryptionSettingsObject.get(ALLOW_MODIFY_CONTENTS_KEY).toString()));
		}
		if (encryptionSettingsObject.containsKey(ALLOW_PRINTING_KEY)) {
			setAllowPrinting(Boolean.parseBoolean(encryptionSettingsObject.get(ALLOW_PRINTING_KEY).toString()));
		}
		if (encryptionSettingsObject.containsKey(ALLOW_SCREEN_READERS_KEY)) {
			setAllowScreenReaders(Boolean.parseBoolean(encryptionSettingsObject.get(ALLOW_SCREEN_READERS_KEY).toString()));
		}
	}

	public Encryption getType() {
		return type;
	}

	public void setType(Encryption type) {
		this.type = type;
	}

	public String getOwnerPassword() {
		return ownerPassword;
	}

	public void setOwnerPassword(String ownerPassword) {
		this.ownerPassword = ownerPassword;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * Returns null when the flag was never given; unboxing that result into a boolean throws
	 * NullPointerException.
	 */
	public Boolean getAllowAnnotations() {
		return allowAnnotations;
	}

	public void setAllowAnnotations(Boolean allowAnnotations) {
		this.allowAnnotations = allowAnnotations;
	}

	public Boolean getAllowAssembly() {
		return allowAssembly;
	}

	public void setAllowAssembly(Boolean allowAssembly) {
		this.allowAssembly = allowAssembly;
	}

	public Boolean getAllowCopy() {
		return allowCopy;
	}

	public void setAllowCopy(Boolean allowCopy) {
		this.allowCopy = allowCopy;
	}

	public Boolean getAllowDegradedPrinting() {
		return allowDegradedPrinting;
	}

	public void setAllowDegradedPrinting(Boolean allowDegradedPrinting) {
		this.allowDegradedPrinting = allowDegradedPrinting;
	}

	public Boolean getAllowFillIn() {
		return allowFillIn;
	}

	public void setAllowFillIn(Boolean allowFillIn) {
		this.allowFillIn = allowFillIn;
	}

	public Boolean getAllowModifyContents() {
		return allowModifyContents;
	}

	public void setAllowModifyContents(Boolean allowModifyContents) {
		this.allowModifyContents = allowModifyContents;
	}

	public Boolean getAllowPrinting() {
		return allowPrinting;
	}

	public void setAllowPrinting(Boolean allowPrinting) {
		this.allowPrinting = allowPrinting;
	}

	public Boolean getAllowScreenReaders() {
		return allowScreenReaders;
	}

	public void setAllowScreenReaders(Boolean allowScreenReaders) {
		this.allowScreenReaders = allowScreenReaders;
	}

}
