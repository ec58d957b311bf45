/*
 * Intercepts script writes to the data member of a blob source so that anything other than a
 * string is stored as base64 text. A non-string value is turned into bytes through the bridge,
 * encoded, and the source is flagged as holding binary data. Every other key, and the converted
 * data value itself, is passed on to the parent's putMember.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.MimeUtils;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.objects.Blob;
import com.dallator.xml.core.javascript.bridge.HostObjectProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;

public class BlobProxy extends HostObjectProxy {

  public BlobProxy(BlobSource target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super(target, properties,oContext,bridge);
  }

  @Override
  public void putMember(String key, Value value) {
    if ("data".equals(key)) {
      Object data=bridge.fromJs(value,Object.class,false);
      if (data instanceof String) {
        value=Value.asValue(data);
      } else {
        // Only a Blob sets the binary flag and can supply a MIME type, normalized and used only
        // when the source has none yet; other non-string values get just the data-is-binary flag.
        if (data instanceof Blob) {
          ((BlobSource)target).setBinary(true);
          if (TextUtils.isEmpty(((BlobSource)target).getMimeType())) {
            ((BlobSource)target).setMimeType(MimeUtils.normalizeMimeType(((Blob)data).getType()));
          }
        }
        value=Value.asValue(TextUtils.base64Encode(bridge.toBytes(data, false, false)));
        ((BlobSource)target).setDataIsBinary(true);
      }
    }
    super.putMember(key, value);

  }

  /**
   * The setter marked HideFromJs is meant for host code such as putMember above.
   */
  public interface BlobSource {
    void setData(String data);

    void setBinary(boolean isBinary);

    boolean getBinary();

    void setMimeType(String mimeType);

    String getMimeType();

    @HideFromJs
    void setDataIsBinary(boolean b);
  }

}
