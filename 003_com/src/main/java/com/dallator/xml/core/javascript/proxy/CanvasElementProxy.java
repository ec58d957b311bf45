/*
 * Adds toBlob and roToBlobHD functions to a canvas element seen from script, on top of the usual
 * element members. Each name maps to a callable that is created on first lookup and then cached.
 * When called, it renders the canvas bitmap to PNG bytes, wraps them in a Blob of type image/png
 * and hands that Blob to the callback given as the first argument. The HD variant encodes the full
 * bitmap, while toBlob encodes the scaled-down one.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyExecutable;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.xml.core.javascript.objects.Blob;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;
import com.dallator.xml.replacedElements.canvas.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class CanvasElementProxy extends ElementProxy {

  private final ScriptContext scriptContext;
  private ProxyExecutable toBlobFunction=null;

  public CanvasElementProxy(HTMLCanvasElementImpl target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge, ScriptContext scriptContext) {
    super(target, properties,oContext,bridge);
    this.scriptContext=scriptContext;
  }

  @Override
  public boolean hasMember(String key) {
    // Both names count as members regardless of what the accessor map holds.
    if ("toBlob".equals(key) || "roToBlobHD".equals(key)) {
      return true;
    }
    return super.hasMember(key);
  }


  @Override
  protected Object lookupMember(String key) {
    if ("toBlob".equals(key)) {
      // Reused after the first lookup, so repeated reads of toBlob return the same function
      // object.
      if (this.toBlobFunction==null) {
        this.toBlobFunction=new ToBlobExecutable(false);
      }
      return this.toBlobFunction;
    } else if ("roToBlobHD".equals(key)) {
      if (this.toBlobHDFunction==null) {
        this.toBlobHDFunction=new ToBlobExecutable(true);
      }
      return this.toBlobHDFunction;
    } else {
      return super.lookupMember(key);
    }
  }

  /**
   * Cache for the HD variant, filled by lookupMember in the same way as toBlobFunction.
   */
  private ProxyExecutable toBlobHDFunction = null;

  private class ToBlobExecutable implements ProxyExecutable {

    private final boolean highDefinition;

    public ToBlobExecutable(boolean highDefinition) {
      this.highDefinition=highDefinition;
    }

    @Override
    public Object execute(Value ... arguments) {
      // Without a callback argument nothing is encoded and the call returns null.
      if (arguments!=null && arguments.length>=1) {
        Bitmap bmp=((HTMLCanvasElementImpl)target).getCanvas().getBitmap();
        BufferedImage im;
        if (highDefinition) {
          im=bmp.getBufferedImage();
        } else {
          im=bmp.getBufferedImageScaledDown();
        }
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        try {
          ImageIO.write(im,"PNG",bos);
        } catch (IOException e) {
          // ignored
        }
        Blob blob = new Blob(scriptContext, bridge,bos.toByteArray(), "image/png");
        // The callback runs synchronously, before execute returns null to the script.
        arguments[0].execute(bridge.toJs(blob));
        return null;
      } else  {
        return null;
      }
    }
  }
}
