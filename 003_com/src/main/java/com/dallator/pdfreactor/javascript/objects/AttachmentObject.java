/*
 * Holds one document attachment as script-facing properties and converts it to and from an
 * Attachment. It is built either from an existing Attachment, kept as its source, or from a script
 * object whose name, data or url, description, mimeType and binary keys are read and checked.
 * Every setter marks the object as modified. toAttachment returns the untouched source when
 * nothing was set; otherwise it builds a new Attachment, decoding base64 data for binary
 * attachments or taking the UTF-8 bytes of text data.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.conversion.AttachmentHandler.Attachment;
import com.dallator.pdfreactor.javascript.JsApiException;
import com.dallator.util.MimeUtils;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.Blob;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.proxy.BlobProxy.BlobSource;

public class AttachmentObject extends AbstractJavaScriptObject implements BlobSource {

	private static final String TYPE_NAME = "Attachment";

	private static final String DESCRIPTION_KEY = "description";

	private static final String NAME_KEY = "name";

	private static final String URL_KEY = "url";

	private static final String MIME_TYPE_KEY = "mimeType";

	private static final String DATA_KEY = "data";

	private static final String BINARY_KEY = "binary";

	/**
	 * Attachment this object was built from, or null for script-built objects; toAttachment
	 * returns it as is while no setter has run.
	 */
	private Attachment sourceAttachment;

	private String name;

	private String description;

	private String data;

	private String url;

	private String mimeType;

	private boolean binary;

	/**
	 * Kept apart from binary; getBinary reports true if either flag is set.
	 */
	private boolean dataIsBinary;

	/**
	 * Tells an explicit setData call, even with null, apart from data never assigned, so getData
	 * stops falling back to the source attachment's bytes.
	 */
	private boolean dataAssigned = false;

	private boolean modified = false;

	public AttachmentObject() {
		super();
	}

	/**
	 * Copies the descriptive fields but not the data, which getData encodes on demand; no setter
	 * runs here, so modified stays false and toAttachment hands back this same source.
	 */
	public AttachmentObject(Attachment attachment) {
		super();
		sourceAttachment = attachment;
		name = attachment.getName();
		description = attachment.getDescription();
		url = attachment.getUrl();
		mimeType = attachment.getMimeType();
		binary = true;
	}

	public AttachmentObject(NativeObject attachment) throws JsApiException {
		super();

		// binary is read before data because a Blob in data then forces binary to true, overriding
		// a false given here.
		if (attachment.containsKey(BINARY_KEY)) {
			setBinary(Boolean.parseBoolean(attachment.get(BINARY_KEY).toString()));
		}

		if (attachment.containsKey(DATA_KEY)) {
			Object data = attachment.get(DATA_KEY);
			if (data instanceof Blob) {
				this.setData(TextUtils.base64Encode(((Blob)data).getData()));
				this.setBinary(true);
				// The mimeType key is applied further down and replaces this Blob type when it is
				// non-empty.
				if (TextUtils.isEmpty(getMimeType())){
					setMimeType(MimeUtils.normalizeMimeType(((Blob)data).getType()));
				}
			} else {
				setData(data.toString());
			}
		}
		if (attachment.containsKey(URL_KEY)) {
			setUrl(attachment.get(URL_KEY).toString());
		}
		if (attachment.containsKey(NAME_KEY)) {
			setName(attachment.get(NAME_KEY).toString());
			// name is required, and so is at least one of data or url; description and mimeType
			// are only read once that check passes.
			if (attachment.containsKey(DATA_KEY) || attachment.containsKey(URL_KEY)) {
				if (attachment.containsKey(DESCRIPTION_KEY)) {
					setDescription(attachment.get(DESCRIPTION_KEY).toString());
				}
				if (attachment.containsKey(MIME_TYPE_KEY)) {
					String mimeType = attachment.get(MIME_TYPE_KEY).toString();
					if (!TextUtils.isEmpty(mimeType)) {
						setMimeType(mimeType);
					}
				}
			} else {
				throw new JsApiException(TYPE_NAME, "Either property '" + DATA_KEY + "' or '" + URL_KEY + "' must be defined (Attachment name: " + attachment.get(NAME_KEY) + ").");
			}
		} else {
			throw new JsApiException(TYPE_NAME, "Property '" + NAME_KEY + "' must be defined.");
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	public String getData() {
		// On first call, encodes the source attachment's bytes to base64 and caches them in data;
		// an earlier setData call, even with null, prevents this.
		if (!dataAssigned && data == null && sourceAttachment != null && sourceAttachment.getData() != null){
			data = TextUtils.base64Encode(sourceAttachment.getData());
		}
		return data;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public boolean getBinary() {
		return binary || dataIsBinary;
	}

	public void setName(String name) {
		modified = true;
		this.name = name;
	}

	public void setDescription(String description) {
		modified = true;
		this.description = description;
	}

	@Override
	public void setMimeType(String mimeType) {
		modified = true;
		this.mimeType = mimeType;
	}

	@Override
	public void setData(String data) {
		modified = true;
		dataAssigned = true;
		this.data = data;
	}

	public void setUrl(String url) {
		modified = true;
		this.url = url;
	}

	@Override
	public void setBinary(boolean binary) {
		modified = true;
		this.binary = binary;
	}

	@Override
	@HideFromJs
	public void setDataIsBinary(boolean dataIsBinary) {
		modified = true;
		this.dataIsBinary = dataIsBinary;
	}


	public Attachment toAttachment() {
		// Script-built objects always get a new Attachment, since the constructor's setters set
		// modified. A url takes precedence: data stays null whenever a url is set.
		if (sourceAttachment == null || modified) {
			byte[] data = null;
			if (getUrl() == null) {
				if (getBinary()) {
					// Binary data is held as base64, so it is decoded back to bytes here; a null
					// decode result throws rather than producing an attachment without content.
					data = TextUtils.base64Decode(getData());
					if (data == null && getUrl() == null) {
						throw new JsApiException(TYPE_NAME, "Data for binary attachment '" + getName() + "' could not be decoded, skipping attachment.");
					}
				} else {
					data = getData().getBytes(TextUtils.UTF_8);
				}

			}
			return new Attachment(data, getUrl(), getName(), getDescription(), getMimeType());
		} else {
			return sourceAttachment;
		}
	}
}
