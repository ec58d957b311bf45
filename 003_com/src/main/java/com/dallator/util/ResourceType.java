package com.dallator.util;

import com.dallator.util.annotations.CodeMarker;

/**
 * Declaration of resource types commonly missing or failing during processing.
 * 
 */
@CodeMarker(enabled = true)
public enum ResourceType {
	
    UNKNOWN, 
    
    INTERNAL,
    
    DOCUMENT("text/html", "application/xhtml+xml", "application/xml", "text/xml", "text/*"),
    // fully renderable document types 

    STYLESHEET("text/css", "text/*"),
  
    SCRIPT("text/javascript", "text/*"),
  
    IMAGE("image/svg+xml", "image/tiff", "image/png", "application/pdf", "image/jpeg", "image/gif", "image/*"),
    // vector images and common raster image formats

    FONT("font/woff", "font/otf", "font/ttf", "font/*"), 

    OBJECT, 

    IFRAME("text/html", "application/xhtml+xml", "application/xml", "text/xml", "text/*"),
    // like DOCUMENT, fully renderable types
    
    RUNNING_DOCUMENT("text/html", "application/xhtml+xml", "application/xml", "text/xml", "text/*"),
    // like DOCUMENT & IFRAME, fully renderable types
    
    ICC_PROFILE("application/vnd.iccprofile"), 
    
    MERGE_DOCUMENT("application/pdf"), 

    ATTACHMENT, 
    
    XHR,

    LICENSEKEY("text/plain", "application/xml", "text/xml", "text/*");
	
	
	private final String acceptHeaderValue;
	
	private ResourceType(String... acceptedTypes) {
		if (!CollectionUtils.isNullOrEmpty(acceptedTypes)) {
			int q = 10;
			final StringBuilder builder = new StringBuilder(256);
			for (String mimeType : acceptedTypes) {
				if (q <= 1) {
					// wildcard will be appended below
					break;
				}
				builder.append(mimeType);
				if (q < 10) {
					builder.append(";q=0.").append(q);
				}
				builder.append(",");
				q--;
			}
			acceptHeaderValue = builder.toString() + "*/*;q=0." + q;
		} else {
			acceptHeaderValue = "*/*";
		}
	}

	/**
	 * Retrieves the Accept header value for this resource type
	 */
	public String getAcceptHeaderValue() {
		return acceptHeaderValue;
	}
	
	/**
	 * Converts the specified type to the ResourceType of the same name.
	 * @param type the original type
	 * @return the corresponding ResourceType, or null if there is none
	 */
	public static ResourceType convert(Enum<?> type) {
		// Matches by constant name only; null input or an unknown name gives null.
		if (type != null) {
			try {
				return valueOf(type.name());
			} catch (IllegalArgumentException ex) {
				return null;
			}
		}
		return null;
	}


}
