/*
 * Wraps a PDF attachment for scripts, built either from an existing Attachments.Attachment or from
 * a script object with name, data or url, description and binary keys. Every setter flags the
 * object as modified, and toAttachment uses that flag to choose between returning the wrapped
 * attachment unchanged and building a new one from the current fields. Data is held as text; for
 * binary attachments that text is Base64, encoded lazily from the wrapped bytes and decoded again
 * on conversion.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.apache.xerces.impl.dv.util.Base64;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.pdf.Attachments;
import com.dallator.pdfreactor.javascript.JsApiException;
import com.dallator.util.StringUtil;

public class AttachmentObject extends AbstractJavaScriptObject {

  private static final String CLASS_NAME          = "Attachment";
  private static final String DESCRIPTION_PROPERTY = "description";
  private static final String NAME_PROPERTY        = "name";
  private static final String URL_PROPERTY         = "url";
  private static final String DATA_PROPERTY        = "data";
  private static final String BINARY_PROPERTY      = "binary";

  private Attachments.Attachment attachment;

  private String name;
  private String description;
  private String data;
  private String url;
  private boolean binary;

  /**
   * dataSet records an explicit setData call, even one with null, so getData stops falling back to
   * the wrapped bytes; modified marks any setter call.
   */
  private boolean dataSet = false;
  private boolean modified = false;

  public AttachmentObject() {
    // default
  }

  public AttachmentObject(Attachments.Attachment attachment) {
    this.attachment = attachment;
    name = attachment.getName();
    description = attachment.getDescription();
    url = attachment.getUrl();
    // Binary is true because getData exposes the wrapped bytes Base64-encoded, so once a setter
    // changes another field, toAttachment decodes that text back into the original bytes.
    binary = true;
  }

  /**
   * Name is required, and so is data or url; a missing key throws JsApiException. Values are
   * converted with toString, and binary becomes true only for text equal to "true", ignoring case;
   * without the key it stays false.
   */
  public AttachmentObject(NativeObject object) throws JsApiException {
    if (object.containsKey(DATA_PROPERTY)) {
      setData(object.get(DATA_PROPERTY).toString());
    }
    if (object.containsKey(URL_PROPERTY)) {
      setUrl(object.get(URL_PROPERTY).toString());
    }
    if (object.containsKey(NAME_PROPERTY)) {
      setName(object.get(NAME_PROPERTY).toString());
      if (!object.containsKey(DATA_PROPERTY) && !object.containsKey(URL_PROPERTY)) {
        throw new JsApiException(CLASS_NAME, "Either property '" + DATA_PROPERTY + "' or '" + URL_PROPERTY + "' must be defined (Attachment name: " + object.get(NAME_PROPERTY) + ").");
      }
    }
    else {
      throw new JsApiException(CLASS_NAME, "Property '" + NAME_PROPERTY + "' must be defined.");
    }
    if (object.containsKey(DESCRIPTION_PROPERTY)) {
      setDescription(object.get(DESCRIPTION_PROPERTY).toString());
    }
    if (object.containsKey(BINARY_PROPERTY)) {
      setBinary(Boolean.parseBoolean(object.get(BINARY_PROPERTY).toString()));
    }
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getData() {
    // Encodes at most once, since the result is cached in data, and never after setData has been
    // called.
    if (!dataSet && data == null) {
      if (attachment != null && attachment.getData() != null) {
        data = Base64.encode(attachment.getData());
      }
    }
    return data;
  }

  public String getUrl() {
    return url;
  }

  public boolean getBinary() {
    return binary;
  }

  public void setName(String name) {
    modified = true;
    this.name = name;
  }

  public void setDescription(String description) {
    modified = true;
    this.description = description;
  }

  public void setData(String data) {
    modified = true;
    dataSet = true;
    this.data = data;
  }

  public void setUrl(String url) {
    modified = true;
    this.url = url;
  }

  public void setBinary(boolean binary) {
    modified = true;
    this.binary = binary;
  }

  public Attachments.Attachment toAttachment() {
    if (attachment != null && !modified) {
      return attachment;
    }
    else {
      byte[] bytes = null;
      // With a url, bytes stay null and the new attachment carries only the url, name and
      // description.
      if (getUrl() == null) {
        if (binary) {
          bytes = Base64.decode(getData());
          if (bytes == null && getUrl() == null) {
            throw new JsApiException(CLASS_NAME, "Data for binary attachment '" + getName() + "' could not be decoded, skipping attachment.");
          }
        }
        else {
          // Non-binary data is plain text, e.g. "abc" becomes its bytes in
          // StringUtil.DEFAULT_CHARSET.
          bytes = getData().getBytes(StringUtil.DEFAULT_CHARSET);
        }
      }
      return new Attachments.Attachment(bytes, getUrl(), getName(), getDescription());
    }
  }
}
