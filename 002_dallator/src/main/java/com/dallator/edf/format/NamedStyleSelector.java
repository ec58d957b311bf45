package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;

import org.w3c.dom.Node;

/**
 * Represents a format name - basically used as the top-level base for node property queries. Possesses a <code>FormatValue</code> that can be used to alter
 * the node's CSS using the defined format.
 */
public class NamedStyleSelector
        extends FormatValue {

   /**
    * The set of formats this selector chooses from.
    */
   final PropertyTupleSet owner;

   /**
    * The kind codes are 0 for no name, 1 for the default and 2 for a named format held by the
    * owner.
    */
   String name;
   NodePropertySet format;
   int kind = 0;

   private int cachedHashCode;

   /**
    * Constructs a new <code>NamedStyleSelector</code> for the given format definition with a default name.
    *
    * @param owner the <code>PropertyTupleSet</code> this selector part of
    */
   public NamedStyleSelector(PropertyTupleSet owner) {
      this(owner, "[Default]");
   }

   /**
    * Constructs a new <code>NamedStyleSelector</code> for the given format definition with the specified name.
    *
    * @param owner the <code>PropertyTupleSet</code> this selector part of
    * @param name the name this instance will return
    */
   public NamedStyleSelector(PropertyTupleSet owner,
                             String name) {
      super();
      this.owner = owner;
      // Listeners are not notified during construction because the object is not yet visible to
      // anyone.
      this.applyName(name, false);
   }

   /**
    * Returns the <code>PropertyTupleSet</code> this selector is part of.
    *
    * @return the <code>PropertyTupleSet</code> "owning" this selector
    */
   public PropertyTupleSet getOwner() {
      return owner;
   }

   /**
    * Returns the <code>PropertyTupleSet</code> this selector is part of.
    *
    * @return the <code>PropertyTupleSet</code> "owning" this selector
    */
   @Override
   public FormatBase getParent() {
      return owner;
   }

   /**
    * Returns the name of the active style entry.
    *
    * @return the name of the current format, or <code>null</code> if there is none
    */
   @Override
   public String getName() {
      if (format != null) {
         QualifiedNodeSelector nameAttr = format.getNameProperty();
         if (nameAttr != null) {
            return nameAttr.getNodeName();
         }
      }
      return null;
   }

   /**
    * Returns the style this <code>NamedStyleSelector</code> uses to actually format the text.
    *
    * @return the style read from
    */
   public NodePropertySet getFormat() {
      return format;
   }

   /**
    * Returns the current abstract state of the name's source.
    * <p>
    * The return value can be one of the following:
    * <pre>
    *    0   // nothing at all
    *    1   // explicit "[Default]"
    *    2   // custom style format
    * </pre>
    *
    * @return one of the codes listed above
    */
   @Override
   public int getType() {
      return kind;
   }

   @Override
   public boolean matches(Node node) {
      if (format != null && format.matchesNode(node)) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void applyTo(Node node) {
      // clear out any other style formatting rules
      // before applying the selected one
      if (format != null) {
         NodePropertySet styleFormatNeverNull = format;
         // Every other format of the owner is removed from the node first, so that at most one
         // style of this set remains applied.
         for (NodePropertySet currentFormat : owner.tuples) {
            if (currentFormat != styleFormatNeverNull) {
               currentFormat.removeNode(node);
            }
         }
         this.format.applyNode(node);
      }
   }

   /**
    * Defines the actual name returned by this <code>NamedStyleSelector</code>.
    * <p>
    * Names not known to the owner select the default style.
    *
    * @param name a style name, or <code>null</code> for none
    */
   @Override
   public void setValueText(String name) {
      this.applyName(name, true);
   }

   private void applyName(String name, boolean notify) {
      int kind;
      if (name == null) {
         this.applyState(0, null, -1, notify);
      } else if (name.equals("[Default]") || name.length() == 0) {
         this.applyState(1, "[Default]", -1, notify);
      } else {
         Object indexObj = owner.indexByName.get(name);
         if (indexObj != null) {
            kind = 2;
            this.applyState(kind, name, ((Integer)indexObj).intValue(), notify);
         } else {
            // Names the owner does not know silently select the default instead of failing.
            this.applyState(1, "[Default]", -1, notify);
         }
      }
   }

   private void applyState(int kind, String name, int formatIndex, boolean notifyListeners) {
      // Both kind and name must be unchanged to skip the update; skipping also avoids needless
      // listener events.
      if (kind != this.kind || !StringUtils.stringsEqualOrSame(name, this.name, false)) {  // only bother if something has changed
         this.kind = kind;
         this.name = name;
         // Resetting to zero forces hashCode to recompute, since the hash depends on the name.
         cachedHashCode = 0;
         if (formatIndex != -1) {
            // formatIndex comes from owner.indexByName, so it must be a valid index into
            // owner.tuples.
            format = owner.tuples[formatIndex];
         } else {
            format = null;
         }
         if (notifyListeners) {
            notifyListeners(new EmptyEvent());
         }
      }
   }

   /**
    * Returns the name of the format.
    *
    * @return the name
    */
   @Override
   public String getValueText() {
      return name;
   }

   /**
    * This selector equals another if the name and the owning <code>PropertyTupleSet</code> are equal. Kind does not modify equality.
    *
    * @return <code>true</code> if the other object is a <code>NamedStyleSelector</code> with an equal name and owner
    */
   @Override
   public boolean equals(Object obj) {
      // Kind is left out because the same name always yields the same kind within one owner.
      if (obj == this) {
         return true;
      } else if (obj instanceof NamedStyleSelector) {
         NamedStyleSelector other = (NamedStyleSelector) obj;
         return GeneralUtils.isEqual(name, other.name)
                && GeneralUtils.isEqual(owner, other.owner);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      if (cachedHashCode == 0) {
         int result = (name != null ? name.hashCode() : 0) ^ owner.hashCode();
         // Zero marks "not cached", so a computed zero is replaced by 1 to keep it from being
         // recomputed on every call.
         if (result == 0) {
            result = 1;
         }
         cachedHashCode = result;
      }
      return cachedHashCode;
   }

}
