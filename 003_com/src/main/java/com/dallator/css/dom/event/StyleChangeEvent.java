package com.dallator.css.dom.event;

import com.dallator.css.dom.AbstractCSSNode;

import java.util.EventObject;

/**
 * An event that indicates style changes.
 */
public class StyleChangeEvent extends EventObject {

  /**
   * CHANGE_0 is used as default change type when unspecified or invalid.
   */
  public static final short
          CHANGE_0 = 0,
          CHANGE_1 = 1,
          CHANGE_2 = 2,
          CHANGE_3 = 3,
          CHANGE_4 = 4,
          CHANGE_5 = 5,
          CHANGE_6 = 6,
          CHANGE_7 = 7,
          CHANGE_8 = 8,
          CHANGE_9 = 9,
          CHANGE_10 = 10,
          CHANGE_11 = 11,
          CHANGE_12 = 12,
          CHANGE_13 = 13,
          CHANGE_14 = 14,
          CHANGE_15 = 15,
          CHANGE_16 = 16,
          CHANGE_17 = 17,
          CHANGE_18 = 18,
          CHANGE_19 = 19,
          CHANGE_20 = 20,
          CHANGE_21 = 21,
          // Property changes
          CHANGE_22 = 22,
          CHANGE_23 = 23,
          CHANGE_24 = 24;

  private AbstractCSSNode targetNode;

  /**
   * The related node of the change.
   */
  private AbstractCSSNode relatedNode;

  /**
   * The type of the change.
   */
  private short kind;

  /**
   * The name of the change, e.g. the name of the property.
   */
  private String name;

  /**
   * The older value of the change, if applicable.
   */
  private Object oldValue;

  /**
   * The new or current value of the change.
   */
  private Object newValue;

  /**
   * Creates a new change event.
   *
   * @param target   The target node that changed.
   * @param type     The type of the change.
   * @param related  The related node, if applicable.
   * @param property The property which the value applies to.
   * @param oldOne   The older value, e.g. in case of update.
   * @param newOne   The new/changed value.
   */
  private StyleChangeEvent(AbstractCSSNode target, short type, AbstractCSSNode related,
      String property, Object oldOne, Object newOne) {
    // EventObject rejects a null target with an IllegalArgumentException.
    super(target);

    kind = type;
    relatedNode = related;
    name = property;
    oldValue = oldOne;
    newValue = newOne;

    // This must run after all fields are assigned, because it clears fields that the type does not
    // use and may reset the type to CHANGE_0.
    normalize();
  }

  /**
   * Creates a change event of the given type.
   *
   * @param node       The notifying node.
   * @param changeType The type of the change.
   * @param related    The related node, if applicable.
   */
  public StyleChangeEvent(AbstractCSSNode node, short changeType, AbstractCSSNode related) {
    this(node, changeType, related, (String) null, null, null);
  }

  /**
   * Creates a change event for a plain property change.
   *
   * @param target   The target node that changed.
   * @param property The name of the changed property.
   * @param oldOne   The older value, e.g. in case of update.
   * @param newOne   The new/changed value.
   */
  public StyleChangeEvent(AbstractCSSNode target, String property, Object oldOne, Object newOne) {
    // The target is also passed as the related node, so the related-node check for property
    // changes in normalize() passes.
    this(target, CHANGE_22, target, property, oldOne, newOne);
  }

  /**
   * The event has different requirements depending on its type. Each type needs a strict set of
   * attributes, so attributes not used by the type are cleared here and events missing required
   * attributes are marked as no change.
   * <p>
   * Property changes whose old and new values are equal are marked as no change as well.
   */
  private void normalize() {
    // Check the types and adapt the members
    switch (kind) {
      // These types need only the source node, so the related node, name and both values are
      // dropped.
      case CHANGE_1:
      case CHANGE_2:
      case CHANGE_3:
      case CHANGE_10:
      case CHANGE_11:
      case CHANGE_12:
      case CHANGE_13:
      case CHANGE_14:
      case CHANGE_15:
      case CHANGE_16:
      case CHANGE_17:
      case CHANGE_18:
      case CHANGE_19:
      case CHANGE_20:
      case CHANGE_21:

        if (source != null) {
          relatedNode = null;
          name = null;
          oldValue = null;
          newValue = null;
        } else {
          kind = CHANGE_0;
        }
        break;

      // These types need both the source and the related node, while the name and values are
      // dropped.
      case CHANGE_4:
      case CHANGE_5:
      case CHANGE_6:
      case CHANGE_7:
      case CHANGE_8:
      case CHANGE_9:

        if (source == null || relatedNode == null) {
          kind = CHANGE_0;
        } else {
          name = null;
          oldValue = null;
          newValue = null;
        }
        break;

      // Property types need a name and a related node. The source is cleared afterwards, so
      // getNode() returns null for these events.
      case CHANGE_22:
      case CHANGE_23:
      case CHANGE_24:
        if (name == null || relatedNode == null) {
          kind = CHANGE_0;
        } else {
          // An event is a no-op only when both values are non-null and equal. If one value is null
          // or both are null, the event still counts as a change.
          if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
            kind = CHANGE_0;
          }
          source = null;
        }
        break;

      // Any unlisted type, including negative values and values above 24, becomes CHANGE_0.
      default:
        kind = CHANGE_0;
        break;
    }

  }

  /**
   * This is false for events that normalize() reset to CHANGE_0, whether they were invalid,
   * missing attributes or had unchanged values.
   */
  public boolean isChange() {
    return kind != CHANGE_0;
  }

  /**
   * Returns the node where this event was thrown.
   *
   * @return The node the event was thrown at.
   */
  public AbstractCSSNode getNode() {
    return (AbstractCSSNode) getSource();
  }

  /**
   * Returns the type of this event.
   *
   * @return The event's type.
   */
  public short getType() {
    return kind;
  }

  /**
   * Returns the related node, if applicable.
   *
   * @return The related node or null, if none applies.
   */
  public AbstractCSSNode getRelatedNode() {
    return relatedNode;
  }

  /**
   * Returns the name of the change, if specified, e.g. the name of the property.
   *
   * @return The name of the change/property.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the old value of the change, if specified.
   *
   * @return The old value of the change.
   */
  public Object getOldValue() {
    return oldValue;
  }

  /**
   * Returns the new value of the change.
   *
   * @return The new value of the change.
   */
  public Object getNewValue() {
    return newValue;
  }
}
