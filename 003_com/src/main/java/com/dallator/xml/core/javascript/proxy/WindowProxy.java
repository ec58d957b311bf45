/*
 * Wraps the global window for script, combining property accessors, names that a registry installs
 * on demand, and values held by the window itself. Reads try the accessors first, then install a
 * registered name, then fall back to the window's own store. Writes and deletes also drop the name
 * from the registry. Keys made of "on" plus lower-case letters are mirrored to the window as event
 * handlers, and a few core names are guarded against overwrite or removal.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.xml.core.javascript.GlobalRegistry;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.javascript.bridge.HostObjectProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.events.EventListener;

public class WindowProxy extends HostObjectProxy {

  private final GlobalRegistry scriptHost;

  private static final Set<String> protectedNames = new HashSet<>();

  static {
    protectedNames.add("window");
    protectedNames.add("document");
    protectedNames.add("top");
    protectedNames.add("frameElement");
  }

  public WindowProxy(Window target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge, GlobalRegistry scriptHost) {
    super(target, properties,oContext, bridge);
    this.scriptHost=scriptHost;
    // Each registered name is entered with a null accessor, so the accessor map already contains
    // it before it is installed.
    this.scriptHost.getNames().forEach(key -> properties.put(key, null));
  }

  @Override
  protected Object lookupMember(String key) {
    var result = super.lookupMember(key);
    // performance never reads as nullish; a null or undefined result becomes a new bridge object.
    if ("performance".equals(key) && bridge.isNullish(result)) {
      return bridge.newObject();
    }
    if (!bridge.isUndefined(result)) {
      return result;
    }
    if (scriptHost.isDefined(key)) {
      var value = scriptHost.install(key, this);
      if (value !=null) {
        return value;
      }
    }
    return ((Window)target).get(key);
  }

  @Override
  public boolean hasMember(String key) {
    return super.hasMember(key) || ((Window)target).get(key)!=null;
  }

  @Override
  public void putMember(String key, Value value) {
    // A guarded name can still be written while it is not yet a member; once it is present, writes
    // are ignored.
    if (protectedNames.contains(key) && hasMember(key)) {
      // this cannot be written
      return;
    }
    super.putMember(key, value);
    scriptHost.remove(key);
    // "onclick" matches, but "onClick" and a bare "on" do not, so only the first updates the
    // window handler.
    if (key.startsWith("on") && eventPattern.matcher(key).matches()) {
      EventListener listener=null;
      if (!bridge.isNullish(value)) {
        // A value that cannot be used as an EventListener leaves the listener null, which clears
        // the handler just as assigning null does.
        try {
          listener = value.as(EventListener.class);
        } catch (Exception e) {
          // leave the listener unset
        }
      }
      ((Window)target).setOn(key, listener);
    }
  }

  private static Pattern eventPattern = Pattern.compile("on[a-z]+");

  @Override
  public boolean removeMember(String key) {
    // Guarded names are never removed, even when they are absent.
    if (protectedNames.contains(key)) {
      // this cannot be removed
      return false;
    }
    boolean removed=super.removeMember(key);
    scriptHost.remove(key);
    if (key.startsWith("on") && eventPattern.matcher(key).matches()) {
      ((Window)target).setOn(key, null);
    }
    return removed;
  }

}
