/*
 * Applies one format to one root block and then runs the editor kit's root block formatting rules
 * on that block. performEditOperation compares the requested format with the format the kit
 * resolves for the element right now, and does work only when the two differ. A valid format goes
 * through applyFormat and an empty format goes through applyEmptyFormat. Both pass the element's
 * DOM node to formatElement, which hands it to a lazily created ElementFormatting and then lets
 * each matching rule apply its extra formats to that same element. The kit and the resolved format
 * are held in fields only for the span of one performEditOperation call.
 */
package com.dallator.edf.rootblock;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.editop.AbstractFormatting;
import com.dallator.edf.editop.ElementFormatting;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatTransition;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

//------------------------------------------------------------------------------

public class RootBlockFormatting extends AbstractFormatting {

  /**
   * Kit captured at the start of performEditOperation and read by the helpers and by the lazy
   * formatter creation; resetState sets it back to null after each call.
   */
  private XMLEditorKit activeEditorKit;
  private BoundaryContainer element;
  /**
   * Format the kit reports for the element before this edit. matchesRule passes it to a rule's
   * transition as the starting value, so it must be set before any rule is checked.
   */
  private Format resolvedFormat;
  /**
   * Last element handed to formatElement, which applyRuleFormats then targets. resetState does not
   * clear it, so it keeps its value between calls.
   */
  private Element blockElement;

  /**
   * Both helpers are created on first use with the kit active at that moment and are then reused
   * for every element and every rule format.
   */
  private ElementFormatting elementFormatter;
  private BlockFormatting blockFormatter;

//------------------------------------------------------------------------------

  public RootBlockFormatting() {
    this(null);
  }

//------------------------------------------------------------------------------

  public RootBlockFormatting(XMLEditorKit editor) {
    super(editor, "Root Block Formatting");
  }

//------------------------------------------------------------------------------

  public void setElement(BoundaryContainer element) {
    this.element = element;
  }

//------------------------------------------------------------------------------

  public BoundaryContainer getElement() {
    return element;
  }

//------------------------------------------------------------------------------

  public void setEditorKit(XMLEditorKit editor) {
    // Forwards the kit only to helpers that already exist; helpers created later take
    // activeEditorKit in ensureElementFormatter or ensureBlockFormatter instead.
    super.setEditorKit(editor);
    if (elementFormatter != null) {
      elementFormatter.setEditorKit(editor);
    }
    if (blockFormatter != null) {
      blockFormatter.setEditorKit(editor);
    }
  }


//------------------------------------------------------------------------------
//  Formatting
//------------------------------------------------------------------------------

  public void performEditOperation() {
    try {
      activeEditorKit = getEditorKit();
      Format format = getFormat();

      // With no element or no format nothing is changed, but the finally block still clears the
      // per-call state.
      if (element != null && format != null) {
        resolvedFormat = activeEditorKit.getFormatForElement(element, format);

        // If the kit already resolves a format equal to the requested one, the format is not
        // applied again and no rules run. For example, a paragraph that already has the requested
        // format is left untouched.
        if (!format.equals(resolvedFormat)) {
          if (format.isValid()) {
            applyFormat(format);

          } else if (format.isEmpty()) {
            // A format that is neither valid nor empty falls through both branches and changes
            // nothing.
            applyEmptyFormat(format);
          }
        }
      }

    } finally {
      // Runs in finally so the kit and the resolved format are cleared even when a formatter
      // throws.
      resetState();
    }
  }

//------------------------------------------------------------------------------

  private void applyFormat(Format format) {
    if (element instanceof Block) {
      Block block = (Block)element;
      // An anonymous block first gets the block toolkit's default paragraph format through the
      // block formatter. The formatter shares this operation's boundary container list and
      // recorder, so its changes land in the same recorder.
      if (block.isAnonymous()) {
        ensureBlockFormatter();
        blockFormatter.setBlock(block);
        blockFormatter.setFormat(getBlockToolkit().getDefaultParagraphFormat());
        blockFormatter.setBoundaryContainerList(getBoundaryContainerList());
        blockFormatter.setRecorder(getRecorder());
        blockFormatter.performEditOperation();
      }

      // isAnonymous is asked again after the block formatter ran, so a block that is no longer
      // anonymous after that pass gets the requested format in this same call. A block that is
      // still anonymous gets nothing more.
      if (!block.isAnonymous()) {
        formatElement(block.getBlockElement(), format);
      }

    } else {
      // For a container that is not a Block, the single-node fragment node is used; formatElement
      // ignores it unless it is an element node.
      formatElement(element.getSingleNodeFragmentNode(), format);
    }
  }

//------------------------------------------------------------------------------

  private void applyEmptyFormat(Format format) {
    if (element instanceof Block) {
      Block block = (Block)element;
      // For an empty format an anonymous block is left as it is, and the block formatter is not
      // run.
      if (!block.isAnonymous()) {
        formatElement(block.getBlockElement(), format);
      }

    } else {
      formatElement(element.getSingleNodeFragmentNode(), format);
    }
  }

//------------------------------------------------------------------------------

  private void formatElement(Node node, Format format) {
    // Null nodes and non-element nodes, such as text nodes, are skipped, so neither the format nor
    // any rule is applied to them.
    if ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE)) {
      blockElement = (Element)node;
      ensureElementFormatter();
      elementFormatter.setElement((Element)node);
      elementFormatter.setFormat(format);
      elementFormatter.setBoundaryContainerList(getBoundaryContainerList());
      elementFormatter.setRecorder(getRecorder());
      elementFormatter.performEditOperation();
      // Rules run only after the main format has been applied to the element.
      applyRootRules(format);
    }
  }

//------------------------------------------------------------------------------

  private void applyRootRules(Format format) {
    // Rules are taken from the active kit in index order, and every rule that matches applies its
    // formats, so a later matching rule acts on the result of the earlier ones.
    int count = activeEditorKit.getRootBlockFormattingRuleCount();
    for (int i = 0; i < count; i++) {
      RootBlockFormattingRule rule = activeEditorKit.getRootBlockFormattingRule(i);
      if (matchesRule(rule, format)) {
        applyRuleFormats(rule);
      }
    }
  }

//------------------------------------------------------------------------------

  private boolean matchesRule(RootBlockFormattingRule rule, Format format) {
    // A null rule never matches. A rule with neither a descriptor nor a transition matches every
    // format.
    if (rule != null) {
      FormatDescriptor descriptor = rule.getFormatDescriptor();
      // The descriptor acts as a filter: the rule is skipped when the requested format belongs to
      // a different descriptor.
      if ((descriptor != null) && !descriptor.equals(format.getFormatDescriptor())) {
        return false;
      }

      FormatTransition transition = rule.getFormatTransition();
      // The transition is given the old, resolved format and the new, requested format, and it
      // decides whether this change triggers the rule.
      if ((transition != null) && !transition.accept(resolvedFormat, format)) {
        return false;
      }

      return true;
    }

    return false;
  }

//------------------------------------------------------------------------------

  private void applyRuleFormats(RootBlockFormattingRule rule) {
    if (rule != null) {
      int count = rule.getFormatCount();
      // A rule without formats does nothing, even when it matches.
      if (count > 0) {
        ensureElementFormatter();
        // Element, boundary list and recorder are set once; only the format changes inside the
        // loop, and the formats are applied in the order they were added to the rule.
        elementFormatter.setElement(blockElement);
        elementFormatter.setBoundaryContainerList(getBoundaryContainerList());
        elementFormatter.setRecorder(getRecorder());

        for (int i = 0; i < count; i++) {
          elementFormatter.setFormat(rule.getFormat(i));
          elementFormatter.performEditOperation();
        }
      } 
    }
  }

//------------------------------------------------------------------------------
//  Helper
//------------------------------------------------------------------------------

  private final void resetState() {
    // blockElement and both helper formatters are kept for reuse.
    activeEditorKit = null;
    resolvedFormat = null;
  }

//------------------------------------------------------------------------------

  private final void ensureElementFormatter() {
    if (elementFormatter == null) {
      elementFormatter = new ElementFormatting(activeEditorKit);
    }
  }

//------------------------------------------------------------------------------

  private final void ensureBlockFormatter() {
    if (blockFormatter == null) {
      blockFormatter = new BlockFormatting(activeEditorKit);
    }
  }

}
