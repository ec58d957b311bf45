package com.dallator.edf.rootblock;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.ElementFormattingOperation2;
import com.dallator.edf.editop.FormattingEditOp;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatTransition;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies a format to a single root block and afterwards the matching root block formatting rules.
 */
public class RootBlockFormatting extends FormattingEditOp {
    /**
     * Root block to format; set before each doEdit and kept afterwards, unlike kit and
     * currentFormat, which resetState clears.
     */
    private CaretRange rootBlock;

    private XMLEditorKit kit;

    /**
     * Format the root block had before this edit; rule matching compares it against the applied
     * format, so it is only valid during doEdit.
     */
    private FormatValue currentFormat;

    /**
     * Created on first use and reused for every later block edit; setEditorKit forwards a new kit
     * to it once it exists.
     */
    private BlockFormatAction blockFormatEdit;

    private ElementFormattingOperation2 elementFormatEdit;

    public RootBlockFormatting() {
        this(null);
    }

    /**
     * @param kit
     *            com.dallator.editor.XMLEditorKit
     */
    public RootBlockFormatting(XMLEditorKit kit) {
        super(kit, "Root Block Formatting");
    }

    /**
     * @param aRoot
     *            com.dallator.util.dom.CaretRange
     */
    public void setRootBlock(CaretRange aRoot) {
        this.rootBlock = aRoot;
    }

    /**
     * Forwards the kit to the nested edits already created, since they were built with the old kit
     * and are reused.
     */
    @Override
    public void setEditorKit(XMLEditorKit aKit) {
        super.setEditorKit(aKit);
        if (blockFormatEdit != null) {
            blockFormatEdit.setEditorKit(aKit);
        }
        if (elementFormatEdit != null) {
            elementFormatEdit.setEditorKit(aKit);
        }
    }

    /**
     * Does nothing when no root block or format is set, or when the block already carries the
     * requested format.
     */
    @Override
    public void doEdit() {
        try {
            kit = getEditorKit();
            FormatValue newFormat = getFormat();
            if (rootBlock != null && newFormat != null) {
                // Read before any change so that matchesRule can test the transition from this old
                // format to the new one.
                currentFormat = kit.getFormatForElement(rootBlock, newFormat);
                // apply formatting only if the new format is different than
                // the current
                if (!newFormat.equals(currentFormat)) {
                    // apply the new format
                    if (newFormat.isValid()) {
                        // A format that is neither valid nor empty is ignored.
                        applyNewFormat(newFormat);
                    } else if (newFormat.isEmpty()) {
                        // requested format is empty: do minimal formatting
                        applyExistingFormat(newFormat);
                    }
                }
            }
        } finally {
            // Clears kit and currentFormat even when a nested edit throws, so no stale state leaks
            // into the next call.
            resetState();
        }
    }

    /**
     * Applies the new format to the root block.
     * 
     * @param newFormat
     *            com.dallator.edf.format.FormatValue
     */
    private void applyNewFormat(FormatValue newFormat) {
        // Only a BlockRange can be at an element boundary; any other range is formatted through
        // its root element.
        if (rootBlock instanceof BlockRange) {
            BlockRange blockRange = (BlockRange) rootBlock;
            // At an element boundary the block is first reset to the default paragraph format, and
            // the requested format is then applied only if that reset leaves the block off the
            // boundary.
            if (blockRange.isElementBoundary()) {
                // the block is at an element boundary: reset it to the
                // default paragraph format first
                ensureBlockEditor();
                blockFormatEdit.setBlock(blockRange);
                // pass the formatting mode and the caret policy on to the
                // block edit
                blockFormatEdit.setFormat(getFormatToolkit()
                        .getDefaultParagraphFormat());
                // Set on every use because the reused block edit keeps whatever mode and policy an
                // earlier call left on it.
                blockFormatEdit.setFormattingMode(getFormattingMode());
                blockFormatEdit.setCaretPolicy(getCaretPolicy());
                blockFormatEdit.doEdit();
            }
            // Checked again rather than using else: the reset above can move the block off the
            // boundary.
            if (!blockRange.isElementBoundary()) {
                formatBlock(blockRange, newFormat);
            }
        } else {
            // format the node of the root block
            formatNode(rootBlock.getRootNode(), newFormat);
        }
    }

    /**
     * Applies the format to the root block unless it is at an element boundary.
     * 
     * @param newFormat
     *            com.dallator.edf.format.FormatValue
     */
    private void applyExistingFormat(FormatValue newFormat) {
        // Unlike applyNewFormat, a block at an element boundary is left unchanged here.
        if (rootBlock instanceof BlockRange) {
            BlockRange blockRange = (BlockRange) rootBlock;
            if (!blockRange.isElementBoundary()) {
                formatBlock(blockRange, newFormat);
            }
        } else {
            // format the node of the root block
            formatNode(rootBlock.getRootNode(), newFormat);
        }

    }

    /**
     * 
     * @param aBlock
     *            com.dallator.edf.block.BlockRange
     * @param newFormat
     *            com.dallator.edf.format.FormatValue
     */
    private void formatBlock(BlockRange aBlock, FormatValue newFormat) {
        // The rules run only after the block edit, so their formats override what the requested
        // format set.
        if (aBlock != null) {
            ensureBlockEditor();
            blockFormatEdit.setBlock(aBlock);
            blockFormatEdit.setFormat(newFormat);
            blockFormatEdit.setFormattingMode(getFormattingMode());
            blockFormatEdit.setCaretPolicy(getCaretPolicy());
            blockFormatEdit.doEdit();
            applyRules(newFormat, aBlock);
        }
    }

    
    /**
     * 
     * @param node Node
     * @param newFormat FormatValue
     */
    private void formatNode(Node node, FormatValue newFormat) {
        // Text and other non-element nodes are silently skipped.
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            ensureElementEditor();
            elementFormatEdit.setElement((Element) node);
            elementFormatEdit.setElementFormat(newFormat);
            elementFormatEdit.setFormattingMode(getFormattingMode());
            elementFormatEdit.setCaretPolicy(getCaretPolicy());
            elementFormatEdit.doEdit();
            applyRulesToElement(newFormat, (Element) node);
        }
    }    
    
    /**
     * Check the formatting rules and apply them if necessary.
     * 
     * @param appliedFormat
     *            com.dallator.edf.format.FormatValue
     * @param aBlock
     *            com.dallator.edf.block.BlockRange
     */
    private void applyRules(FormatValue appliedFormat, BlockRange aBlock) {
        // get the rule count and apply them
        int ruleCount = kit.getRootBlockFormattingRuleCount();
        // Rules are applied in the kit's index order; a later matching rule can override formats
        // set by an earlier one.
        for (int i = 0; i < ruleCount; i++) {
            RootBlockFormattingRule rule = kit.getRootBlockFormattingRule(i);
            if (matchesRule(rule, appliedFormat)) {
                applyRule(rule, aBlock);
            }
        }
    }

    /**
     * Apply the given rule to the root block range
     * 
     * @param rule
     *            com.dallator.edf.rootblock.RootBlockFormattingRule
     * @param aBlock
     *            com.dallator.edf.block.BlockRange
     */
    private void applyRule(RootBlockFormattingRule rule, BlockRange aBlock) {
        if (rule != null) {
            int formatCount = rule.getFormatCount();
            if (formatCount > 0) {
                ensureElementEditor();
                // Targets the whole root block range rather than aBlock, which is passed in but
                // not used here.
                elementFormatEdit.setRange(rootBlock);
                elementFormatEdit.setFormattingMode(getFormattingMode());
                elementFormatEdit.setCaretPolicy(getCaretPolicy());
                // Each format of the rule is a separate edit on the same target, applied in list
                // order.
                for (int i = 0; i < formatCount; i++) {
                    elementFormatEdit.setElementFormat(rule.getFormat(i));
                    elementFormatEdit.doEdit();
                }
            }
        }
    }
    
    /**
     * 
     * @param appliedFormat FormatValue
     * @param element Element
     */
    private void applyRulesToElement(FormatValue appliedFormat, Element element) {
        // get the rule count and apply them
        int ruleCount = kit.getRootBlockFormattingRuleCount();
        for (int i = 0; i < ruleCount; i++) {
            RootBlockFormattingRule rule = kit.getRootBlockFormattingRule(i);
            if (matchesRule(rule, appliedFormat)) {
                applyRuleToElement(rule, element);
            }
        }
    }
        
    /**
     * 
     * @param rule RootBlockFormattingRule
     * @param element Element
     */
    private void applyRuleToElement(RootBlockFormattingRule rule, Element element) {
        if (rule != null) {
            int formatCount = rule.getFormatCount();
            if (formatCount > 0) {
                ensureElementEditor();
                // Same as applyRule but targets one element instead of the root block range.
                elementFormatEdit.setElement(element);
                elementFormatEdit.setFormattingMode(getFormattingMode());
                elementFormatEdit.setCaretPolicy(getCaretPolicy());
                for (int i = 0; i < formatCount; i++) {
                    elementFormatEdit.setElementFormat(rule.getFormat(i));
                    elementFormatEdit.doEdit();
                }
            }
        }
    }
    
    /**
     * Check, whether the current format matches the given rule. This means, check the appliedFormat against the elementMatcher and check the
     * format transition between the current format inside the block and the appliedFormat against the formatMatcher.
     * 
     * @param rule
     *            com.dallator.edf.rootblock.RootBlockFormattingRule
     * @param appliedFormat
     *            com.dallator.edf.format.FormatValue
     * @return boolean
     */
    private boolean matchesRule(RootBlockFormattingRule rule,
            FormatValue appliedFormat) {

        // A null matcher counts as a wildcard; a rule with neither matcher matches every applied
        // format, and a null rule never matches.
        if (rule != null) {
            FormatBase elementMatcher = rule.getElementMatcher();
            if (elementMatcher != null) {
                if (!elementMatcher.equals(appliedFormat.getFormatBase())) {
                    return false;
                }
            }
            // test next the format transition
            FormatTransition transitionMatcher = rule.getFormatMatcher();
            if (transitionMatcher != null) {
                // Uses currentFormat from doEdit, so this is only meaningful while an edit is
                // running.
                if (!transitionMatcher.matches(currentFormat, appliedFormat)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reset the state of this operation.
     */
    private void resetState() {
        // Leaves rootBlock and the cached nested edits in place for reuse.
        kit = null;
        currentFormat = null;
    }

    private void ensureBlockEditor() {
        if (blockFormatEdit == null) {
            // Built with the kit current at first use; later kit changes reach it through
            // setEditorKit.
            blockFormatEdit = new BlockFormatAction(kit);
        }
    }
    
    private void ensureElementEditor() {
        if (elementFormatEdit == null) {
            elementFormatEdit = new ElementFormattingOperation2(kit);
        }
    }   

    public CaretRange getRootBlock() {
        return rootBlock;
    }
}
