package com.dallator.css.dom;

import com.dallator.css.CssFunction;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

/**
 * Holds a calc() expression in one of three states: a built tree (root set, nodes null, source
 * null); a node chain waiting for substitution (root null, nodes non-empty, NEEDS_SUBSTITUTION);
 * or an empty chain (root null, INVALID), where the public constructor keeps the source text so
 * toString can print it.
 */
public class CalcTree {

  /**
   * Attributes of a {@link CalcTree} that will be collected during
   * construction.
   */
  private enum CalcTreeAttributes {
    NON_ZERO_LENGTH,
    PERCENTAGE,
    NEEDS_SUBSTITUTION,
    INVALID
  }

  private static final Set<CalcTreeAttributes> complexPercentageAttributes = EnumSet.of(
      CalcTreeAttributes.NON_ZERO_LENGTH, CalcTreeAttributes.PERCENTAGE);

  private final EnumSet<CalcTreeAttributes> attributes = EnumSet.noneOf(
      CalcTreeAttributes.class);

  /**
   * The source string that was used to create this instance.
   */
  private final String source;

  /**
   * The list of operators and substitutions that still need to be converted
   * into a real {@link TreeNode} instance.
   */
  private LinkedList<TreeNode> nodes = new LinkedList<>();

  /**
   * The root of this calc tree. Might be {@code null} in case that this class
   * could not create a proper tree for the calculation. This can occur if it
   * contained substitions or if it includes invalid expressions.
   */
  private final TreeNode root;

  /**
   * Creates a new instance out of a {@link LexicalUnitImpl}.
   *
   * @param lexicalUnit - The value chain that has to contain the calc().
   */
  public CalcTree(LexicalUnitImpl lexicalUnit) {
    String text = lexicalUnit.toString();
    // On success the chain and source text are dropped. An empty lexical chain also ends up here,
    // and the null root from buildTree then yields INVALID through collectAttributes.
    if (collectNodes(lexicalUnit, nodes)) {
      root = buildTree(nodes);
      nodes = null;
      source = null;
      collectAttributes(root, attributes);
    }
    else {
      root = null;
      // collectNodes clears the list only when a unit could not be turned into a node.
      if (nodes.isEmpty()) {
        attributes.add(CalcTreeAttributes.INVALID);
      }
      else {
        attributes.add(CalcTreeAttributes.NEEDS_SUBSTITUTION);
      }
      source = text;
    }
  }

  /**
   * Creates a new instance from a node chain.
   *
   * @param nodes - The node chain. This instance will change it.
   */
  private CalcTree(LinkedList<TreeNode> nodes) {
    // An empty chain, for example from substituting an invalid tree, yields an invalid instance
    // without a root.
    if (nodes.isEmpty()) {
      this.nodes = nodes;
      root = null;
      if (nodes.isEmpty()) {
        attributes.add(CalcTreeAttributes.INVALID);
      }
      else {
        attributes.add(CalcTreeAttributes.NEEDS_SUBSTITUTION);
      }
    }
    else {
      root = buildTree(nodes);
      this.nodes = null;
      collectAttributes(root, attributes);
    }
    source = null;
  }

  /**
   * Creates a new instance directly from a root node.
   *
   * @param rootNode - The node to use as root of the tree.
   */
  private CalcTree(TreeNode rootNode) {
    root = rootNode;
    nodes = null;
    source = null;
    collectAttributes(root, attributes);
  }

  /**
   * Collects all information of the lexical units within <code>lexicalUnit</code> and adds it
   * to <code>list</code>.
   *
   * @param lexicalUnit - The first lexical unit of the chain to collect.
   * @param list - The list the created nodes are added to.
   * @return {@code true} if all nodes could be created and none of them needs substitution.
   * Otherwise {@code false}. If a node could not be created, <code>list</code> is cleared.
   */
  private boolean collectNodes(LexicalUnitImpl lexicalUnit, LinkedList<TreeNode> list) {
    boolean resolved = true;
    LexicalUnitImpl current = lexicalUnit;
    for (; current != null; current = (LexicalUnitImpl)current.getNextLexicalUnit()) {
      TreeNode node = createNode(current);
      if (node == null) {
        // An empty list tells the caller the chain is invalid. A non-empty list with a false
        // result means substitution is still needed.
        list.clear();
        return false;
      }

      // Substitutions and groups whose tree could not be built mark the chain as unresolved. They
      // are still added, so the chain can be substituted later.
      if (resolved && (node.type == CalcTreeNodeType.SUBSTITUTABLE || node.type == CalcTreeNodeType.GROUP
            && ((GroupNode)node).group == null)) {
        resolved = false;
      }
      list.add(node);
    }

    return resolved;
  }

  /**
   * Builds a hierarchical tree out of the flat list of operators and
   * elements of <code>nodes</code>.
   *
   * @param nodes - The flat list.
   * @return The parsed tree from the array chain.
   */
  private TreeNode buildTree(LinkedList<TreeNode> nodes) {
    if (nodes == null) {
      return null;
    }

    // check for substitutables and return null if at least one was found
    for (TreeNode node : nodes) {
      if (node.type == CalcTreeNodeType.SUBSTITUTABLE) {
        return null;
      }
    }

    // apply shunting yard algorithmn
    LinkedList<TreeNode> output = new LinkedList<>();
    LinkedList<OperatorNode> operators = new LinkedList<>();

    for (TreeNode node : nodes) {
      switch (node.type) {
        case ADD:
        case SUBTRACT:
        case MULTIPLY:
        case DIVIDE:
          TreeNode operator = operators.peek();
          // Shunting yard: operators of equal or higher priority are applied before the incoming
          // one is pushed, so equal operators bind to the left. "10px - 2px - 1px" becomes (10px -
          // 2px) - 1px. In "1 + 2 * 3", '+' (1) stays below '*' (2), which gives 1 + (2 * 3).
          while (operator != null && operator.type.comparePriority(node.type) >= 0) {
            if (!applyOperator(output, operators.pop())) {
              return null;
            }
            operator = operators.peek();
          }
          operators.push((OperatorNode)node);
          break;

        case GROUP:
          if (((GroupNode)node).group == null) {
            TreeNode group = buildTree(((GroupNode)node).nodeChain);
            if (group == null) {
              return null;
            }
            // A sub-tree that is only a value or a group replaces the group node, so single values
            // are not wrapped twice. Operator sub-trees stay inside the group.
            if (group.type == CalcTreeNodeType.VALUE || group.type == CalcTreeNodeType.GROUP) {
              node = group;
            }
            else {
              ((GroupNode)node).group = group;
            }
            ((GroupNode)node).nodeChain = null;
          }
          output.push(node);
          break;

        case VALUE:
          output.push(node);
          break;

        case SUBSTITUTABLE:
          // invalid case, return invalid
          return null;
      }
    }

    while (!operators.isEmpty()) {
      if (!applyOperator(output, operators.pop())) {
        return null;
      }
    }
    // Anything other than one operand is malformed. Two adjacent values such as "1px 2px" leave
    // two entries and produce null.
    if (output.size() != 1) {
      return null;
    }

    TreeNode result = output.pop();

    // avoid double grouping
    while (result.type == CalcTreeNodeType.GROUP) {
      result = ((GroupNode)result).group;
    }

    return result;
  }

  /**
   * Creates a proper value node for <code>value</code>.
   *
   * @param value - The value create the node from.
   * @param factory - A value factory that will be used if required for the node.
   * @return A tree node that contains the actual value.
   */
  private TreeNode createNodeFromValue(ComputedValue value, ValueFactoryImpl factory) {
    TreeNode node = null;

    // Sub-expressions and nested calc() become groups. Any other function, a calc() without a
    // root, or an unsupported unit yields null, which invalidates the substitution.
    if (value.isSubExpression()) {
      node = new GroupNode();
      TreeNode sub = createNodeFromValue(value.getSubExpression(), factory);
      if (sub == null) {
        return null;
      }
      ((GroupNode)node).group = sub;
    } else if (value.isFunction()) {
      if (value.getFunctionType() == CssFunction.CALC) {
        node = new GroupNode();
        TreeNode group = value.getCalcTree().root;
        if (group == null) {
          return null;
        }
        ((GroupNode)node).group = group;
      }
    } else if (value.getUnit() != null) {
      if (value.isAbsoluteLength() || value.isRelativeLength() || value.isPercentage() ||
          value.isAngle() || value.isFrequency() || value.isTime() || value.isNumber()) {
        node = new ValueNode(factory.createDimension(value.getRawFloatValue(), value.getUnit()));
      }
    } else if (value.getOperator() != null) {
      switch (value.getOperator()) {
        case MINUS:
          node = new OperatorNode(CalcTreeNodeType.SUBTRACT);
          break;
        case MULTIPLY:
          node = new OperatorNode(CalcTreeNodeType.MULTIPLY);
          break;
        case PLUS:
          node = new OperatorNode(CalcTreeNodeType.ADD);
          break;
        case SLASH:
          node = new OperatorNode(CalcTreeNodeType.DIVIDE);
          break;
      }
    }

    if (node == null) {
      return null;
    }

    return node;
  }

  /**
   * Creates a proper node for <code>unit</code>.
   *
   * @param lexicalUnit - The lexical unit to create the node out of.
   * @return A new tree node that contains the information of <code>lexicalUnit</code>.
   */
  private TreeNode createNode(LexicalUnitImpl lexicalUnit) {
    // first allow a group node
    short lexicalUnitType = lexicalUnit.getLexicalUnitType();
    TreeNode node = null;

    if (lexicalUnitType == 40) {
      node = new GroupNode();
    }

    // collect function nodes chains
    else if (lexicalUnit.getFunctionRef() != null) {
      switch (lexicalUnit.getFunctionRef()) {
        case CALC:
          node = new GroupNode();
          break;

        case VAR:
        case ATTR:
        case RO_ATTR_ANCESTOR:
        case ATTRBYUNIT:
        case ATTRVALUE:
          // These functions are stored unevaluated and are resolved by substituteValues.
          CSSValueImpl value = new CSSValueImpl(lexicalUnit, true);
          node = new SubstitutionNode(value);
          break;
      }
    }

    else if (lexicalUnit.getUnitType() != null) {
      // isZero lets a unitless 0 through next to lengths, percentages and the other dimensions.
      // Relative lengths (em, rem, ...) stay in the tree until resolveRelativeUnits.
      if (lexicalUnit.isZero() || CssUnits.isRelativeLength(lexicalUnit.getUnitType()) ||
          lexicalUnit.isPercentage() || lexicalUnit.isLengthUnit() ||
          lexicalUnit.isTime() || lexicalUnit.isAngle() || lexicalUnit.isNumber()) {
        ComputedValue resultValue = ValueFactoryImpl.plainFactory
            .createDimension(lexicalUnit.getFloatValue(), lexicalUnit.getUnitType());
        node = new ValueNode(resultValue);
      }
    }

    else if (lexicalUnitType == 1 /*SAC_OPERATOR_PLUS*/) {
      node = new OperatorNode(CalcTreeNodeType.ADD);
    }

    else if (lexicalUnitType == 2 /*SAC_OPERATOR_MINUS*/) {
      node = new OperatorNode(CalcTreeNodeType.SUBTRACT);
    }

    else if (lexicalUnitType == 3 /*SAC_OPERATOR_MULTIPLY*/) {
      node = new OperatorNode(CalcTreeNodeType.MULTIPLY);
    }

    else if (lexicalUnitType == 4 /*SAC_OPERATOR_SLASH*/) {
      node = new OperatorNode(CalcTreeNodeType.DIVIDE);
    }

    if (node == null) {
      return null;
    }

    if (node.type == CalcTreeNodeType.GROUP) {
      // fill group node
      GroupNode groupNode = ((GroupNode)node);
      // The result is ignored. An unresolved group is recognised later by group being null while
      // its nodeChain is kept. A group with no usable parameters makes the whole unit unusable.
      collectNodes(lexicalUnit.getParameters(), groupNode.nodeChain);
      if (groupNode.nodeChain.isEmpty()) {
        return null;
      }

      // This is null when the chain holds substitutions or is malformed. The chain is then kept
      // for substituteValues.
      groupNode.group = buildTree(groupNode.nodeChain);
      if (groupNode.group != null) {
        groupNode.nodeChain = null;
      }
    }

    return node;
  }

  /**
   * Substitutes all substitutables in this calc tree and returns a new calc tree
   * instance with all data set.
   *
   * @param substituter - The substituter to use for the substitution.
   * @param data - Information on how and who shall be substituted.
   * @return A new calc tree instance with all substitutables substituted.
   */
  public CalcTree substituteValues(CssValueSubstituter substituter, CssValueSubstituter.SubstitutionData data) {
    // Only instances that kept a node chain can be substituted. An instance with a built tree
    // returns null.
    if (nodes == null) {
      return null;
    }

    // copy current node list while substituting the subsitutables
    LinkedList<TreeNode> result = substituteNodes(substituter, data, nodes);
    if (result == null) {
      return null;
    }

    // create calc tree from resolved chain
    return new CalcTree(result);
  }

  /**
   * Substitutes all substitutables in <code>nodes</code> returns a copy of the
   * node chain.
   *
   * @param substituter - The substituter to use for the substitution.
   * @param data - Information on how and who shall be substituted.
   * @param nodes - The node list.
   * @return A new node list with all substitutables substituted.
   */
  private LinkedList<TreeNode> substituteNodes(CssValueSubstituter substituter,
          CssValueSubstituter.SubstitutionData data, LinkedList<TreeNode> nodes) {
    LinkedList<TreeNode> result = new LinkedList<>();
    for (TreeNode node : nodes) {
      if (node.type == CalcTreeNodeType.SUBSTITUTABLE) {
        CssValueSubstituter.SubstitutionData resolveData = new CssValueSubstituter.SubstitutionData(
            data.factory.createValue(((SubstitutionNode)node).value), data);
        substituter.resolveValue(resolveData);
        // A nested substitution that still needs work is reported to the caller through data.
        if (resolveData.isSubstitionRequired()) {
          data.flagSubstitutable();
        }

        // discard values without source or resolvable cycles (invalid tree then also)
        ComputedValue source = resolveData.getSubsitutionSourceValue();
        // A missing source or a cycle stops the substitution, and the cycle name is passed up to
        // the caller's data.
        if (source == null || resolveData.cycleStartName != null) {
          data.cycleStartName = resolveData.cycleStartName;
          return null;
        }

        // append new nodes from substituted value
        for (int i = 0; i < source.getItemCount(); i++) {
          TreeNode treeNode = createNodeFromValue(source.getItemAt(i), data.factory);
          if (treeNode == null) {
            return null;
          }
          result.add(treeNode);
        }
      } else if (node.type == CalcTreeNodeType.GROUP && ((GroupNode)node).group == null) {
        // Nested unresolved groups are substituted recursively. If that fails, group stays null
        // with no chain, and buildTree of the outer chain then returns null.
        LinkedList<TreeNode> subnodes = substituteNodes(substituter, data, ((GroupNode)node).nodeChain);
        GroupNode replacementNode = new GroupNode();
        replacementNode.group = buildTree(subnodes);
        replacementNode.nodeChain = null;
        result.add(replacementNode);
      } else {
        result.add(node);
      }
    }
    return result;
  }

  /**
   * Checks if this calc tree is a simple percentage. That is a single
   * value with a percentage unit.
   *
   * @return {@code true} if this calc tree is a single percentage value.
   * @see #isPercentage()
   */
  public boolean isSimplePercentage() {
    if (!isPercentage()) {
      return false;
    }

    // A percentage attribute together with a value root means the root itself is the percentage.
    return root.type == CalcTreeNodeType.VALUE;
  }

  /**
   * Returns this calc tree as a percentage value.
   *
   * @return This calc tree as percentage value or 0 if not a simple percentage.
   * @see #isSimplePercentage()
   */
  public float getSimplePercentage() {
    if (!isSimplePercentage()) {
      return 0f;
    }

    // Returns the raw number: 25% gives 25, not 0.25.
    return ((ValueNode)root).getValue().getRawFloatValue();
  }

  /**
   * Checks if this calc tree contains at least one percentage value.
   *
   * @return {@code true} if this calc tree contains percentage values.
   */
  public boolean isPercentage() {
    return attributes.contains(CalcTreeAttributes.PERCENTAGE);
  }

  @Override
  public String toString() {
    // Without a root or a chain, the original source text is the only representation left.
    if (root == null && (nodes == null || nodes.isEmpty())) {
      return source;
    }

    StringBuilder builder = new StringBuilder();
    if (root != null) {
      if (root instanceof GroupNode) {
        ((GroupNode)root).appendWithParentheses(builder, true);
      }
      else {
        root.appendTo(builder);
      }
    }
    else if (nodes.size() == 1 && nodes.getFirst() instanceof GroupNode) {
      ((GroupNode)nodes.getFirst()).appendWithParentheses(builder, true);
    }
    else {
      TreeNode previous = null;
      for (TreeNode node : nodes) {
        // Operator nodes without operands print their own surrounding spaces, so a space is added
        // only between two adjacent non-operators.
        if (previous != null && !(previous instanceof OperatorNode) && !(node instanceof OperatorNode)) {
          builder.append(" ");
        }
        node.appendTo(builder);
        previous = node;
      }
    }
    return builder.toString();
  }

  @Override
  public int hashCode() {
    return Objects.hash(source, nodes, root);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    CalcTree other = (CalcTree)obj;
    return Objects.equals(source, other.source) &&
        Objects.equals(nodes, other.nodes) &&
        Objects.equals(root, other.root);
  }

  /**
   * Creates a new calc tree where all relative units are converted to absolute
   * lengths.
   *
   * @param resolver - A resolver for the relative values.
   * @return This instance if there were no units to resolve or a new instance
   * containing the resolved tree.
   */
  public CalcTree resolveRelativeUnits(RelativeValueResolver resolver) {
    if (root == null) {
      return null;
    }

    TreeNode newRoot = root.withResolvedUnits(resolver);
    // Returns this instance when no unit changed, so callers can compare by reference.
    if (newRoot != root) {
      return new CalcTree(newRoot);
    }
    return this;
  }

  /**
   * Resolves this calc tree to a number value, taking all factors into account.
   * <p>
   * It is special to this tree
   * that units might be forwarded instead of immediately added or calculated.
   * </p>
   * <p>
   * The returned {@code CalcResult} instance <strong>will always</strong> be non {@code null}. Check
   * the flag, whether the result is valid or not.
   * </p>
   *
   * @param percentageBase - The base same scale that is used for the percentages. This will be ignored
   *                       if the unit can be forwarded (after lengths are resolved).
   * @param resolver - A resolver for relative units and styles.
   * @param fontSize - The current font size to use for the calculation.
   * @param pixelScale - A scale between CSS pixels and device dependent pixel.
   *
   * @return The calculated value with unit. This object will always be not {@code null}, though the
   * result might be invalid. Use the result's flag.
   */
  public CalcResult resolve(float percentageBase, RelativeValueResolver resolver, float fontSize, float pixelScale) {
    // The result is invalid when there is no tree, when the unit cannot be determined (such as px
    // * px), or when the value is NaN.
    CalcResult result = new CalcResult();
    if (root == null) {
      result.invalid = true;
      return result;
    }
    result.unit = root.getUnit2();
    // A null unit comes from incompatible operands, such as px + s or px / px.
    if (result.unit == null) {
      result.invalid = true;
      return result;
    }

    result.value = root.resolve(new ResolutionData(percentageBase, resolver, fontSize, pixelScale));
    if (Float.isNaN(result.value)) {
      result.invalid = true;
    }

    return result;
  }

  /**
   * Applies <code>operator</code> to the two operands on top of <code>operands</code>
   * and, when both are present, pushes the result back on the list.
   *
   * @param operands - The list of operands and calculation results.
   * @param operator - The operator to apply to the next two elements.
   * @return {@code true} if both operands were present.
   */
  private boolean applyOperator(LinkedList<TreeNode> operands, OperatorNode operator) {
    // push() adds at the head, so the right operand is on top and is popped first. For "8 / 2" the
    // 2 is popped into op2 and the 8 into op1.
    TreeNode op2 = operands.poll();
    TreeNode op1 = operands.poll();

    if (op1 == null || op2 == null) {
      return false;
    }

    OperatorNode node = new OperatorNode(operator.type);
    node.leftSide = op1;
    node.rightSide = op2;
    operands.push(node);
    return true;
  }

  /**
   * Returns if this calc tree contains only valid elements.
   *
   * @return If this calc contains an invalid (unknown) element.
   */
  public boolean isInvalid() {
    return attributes.contains(CalcTreeAttributes.INVALID);
  }

  /**
   * Checks if this {@link CalcTree} contains at least one percentage
   * value beside a regular value.
   *
   * @return {@code true} if this {@link CalcTree} contains a complex percentage value.
   */
  public boolean containsComplexPercentage() {
    // True only when a percentage appears next to a non-zero length, as in "50% + 10px".
    return attributes.containsAll(complexPercentageAttributes);
  }

  /**
   * Checks if substitution is required.
   *
   * @return If this instance still needs substitution. Or in other words returns
   * {@code false} if there are no <code>var()</code> elements to resolve.
   */
  public boolean isSubsitutionRequired() {
    return attributes.contains(CalcTreeAttributes.NEEDS_SUBSTITUTION);
  }

  /**
   * Collects all {@link CalcTreeAttributes attributes} of the given node's
   * subtree into <code>attributes</code>.
   *
   * @param node - The node to start with.
   * @param attributes - The bitset to collect the attributes in.
   */
  private void collectAttributes(TreeNode node, EnumSet<CalcTreeAttributes> attributes) {
    if (node == null) {
      attributes.add(CalcTreeAttributes.INVALID);
      return;
    }

    switch (node.type) {

      case ADD:
      case SUBTRACT:
      case MULTIPLY:
      case DIVIDE:
        OperatorNode operatorNode = (OperatorNode)node;
        collectAttributes(operatorNode.leftSide, attributes);
        collectAttributes(operatorNode.rightSide, attributes);
        break;

      case GROUP:
        collectAttributes(((GroupNode)node).group, attributes);
        break;

      case VALUE:
        ComputedValue value = ((ValueNode)node).getValue();
        CssUnit unit = value.getUnit();
        // Zero lengths set no attribute, so "50% + 0px" is not a complex percentage. An FR value
        // makes the tree invalid.
        if (unit != null && unit == CssUnit.PERCENTAGE) {
          attributes.add(CalcTreeAttributes.PERCENTAGE);
        }
        else if (unit == CssUnit.FR) {
          attributes.add(CalcTreeAttributes.INVALID);
        } else if (unit != null && CssUnits.isLength(unit) && value.getRawFloatValue() != 0) {
          attributes.add(CalcTreeAttributes.NON_ZERO_LENGTH);
        }
        break;

      case SUBSTITUTABLE:
        // collect nothing
        break;
    }
  }

  /**
   * What kind of value a specific {@link TreeNode} contains.
   */
  private enum CalcTreeNodeType {
    ADD(1),
    SUBTRACT(1),
    MULTIPLY(2),
    DIVIDE(2),
    GROUP(4),
    VALUE(0),
    SUBSTITUTABLE(0);

    final int priority;

    CalcTreeNodeType(int priority) {
      this.priority = priority;
    }

    /**
     * Compares the priority of this type with the one of <code>type</code>.
     *
     * @param type - The type to compare against.
     * @return A positive value if this type has a bigger priority (higher in the hierarchy),
     * zero if both are equal, otherwise a negative value.
     */
    public int comparePriority(CalcTreeNodeType type) {
      // Only operators are compared while building. MULTIPLY against ADD gives 1, so the
      // multiplication is applied first.
      return this.priority - type.priority;
    }
  }

  /**
   * Helper data object.
   */
  private static class ResolutionData {
    final float percentageBase;
    final RelativeValueResolver resolver;
    final float fontSize;
    final float pixelScale;

    public ResolutionData(float percentageBase, RelativeValueResolver resolver, float fontSize, float pixelScale) {
      this.percentageBase = percentageBase;
      this.resolver = resolver;
      this.fontSize = fontSize;
      this.pixelScale = pixelScale;
    }
  }

  /**
   * An abstract base of a {@link CalcTree} node.
   */
  private abstract static class TreeNode {
    public final CalcTreeNodeType type;

    TreeNode(CalcTreeNodeType type) {
      this.type = type;
    }

    /**
     * Resolves this calc tree node with {@link #getUnit2() result's unit}.
     *
     * @param data - Everything that could be required during computation.
     * @return May return {@link Float#NaN} if certain preferences are NaN.
     */
    public abstract float resolve(ResolutionData data);

    /**
     * Appends this node to <code>builder</code>.
     *
     * @param builder - The builder to append to.
     */
    abstract void appendTo(StringBuilder builder);

    /**
     * Returns the unit known at compile time. Substitutions might change the unit later.
     * <p>
     *   Substitutions lead to {@code null} as unit.
     * </p>
     *
     * @return The unit that is calculated in this node.
     */
    abstract CssUnit getUnit2();

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      appendTo(builder);
      return builder.toString();
    }

    /**
     * Resolves relative units to absolute lengths.
     * <p>
     * It clones the subtree until it hit a leaf or a group.
     * </p>
     *
     * @param resolver - A resolver for the relative units.
     *
     * @return The new node with resolved values or the same node as long as not
     * changes were necessary.
     */
    protected abstract TreeNode withResolvedUnits(RelativeValueResolver resolver);

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
  }

  /**
   * A {@link CalcTree} node that contains a single value.
   */
  private static class ValueNode extends TreeNode {
    private final ComputedValue value;

    private final CssUnit unit;

    /**
     * Creates a new node with a value.
     *
     * @param value - The value to contain in this node.
     */
    ValueNode(ComputedValue value) {
      super(CalcTreeNodeType.VALUE);
      this.value = value;
      // Normalises the unit so operands of the same kind compare equal: lengths become PX, angles
      // RAD, times S and frequencies HZ. The first matching check wins.
      if (value.isInteger()) {
        unit = CssUnit.INTEGER;
      } else if (value.isNumber()) {
        unit = CssUnit.NUMBER;
      } else if (value.isLength()) {
        unit = CssUnit.PX;
      } else if (value.isAngle()) {
        unit = CssUnit.RAD;
      } else if (value.isFrequency()) {
        unit = CssUnit.HZ;
      } else if (value.isTime()) {
        unit = CssUnit.S;
      } else if (value.isPercentage()) {
        unit = CssUnit.PERCENTAGE;
      } else {
        unit = value.getUnit();
      }
    }

    @Override
    public float resolve(ResolutionData data) {
      switch (unit) {
        case INTEGER:
        case NUMBER:
          return getValue().getFloatValue(getValue().getUnit());
        case PX:
          // Relative lengths need a resolver. Without one the result is NaN and the whole
          // calculation becomes invalid.
          if (getValue().isRelativeLength()) {
            if (data.resolver == null) {
              return Float.NaN;
            }
            // pixelScale converts CSS pixels to device pixels.
            return getValue().resolveRelative(data.resolver).getFloatValue(CssUnit.PX, data.fontSize) * data.pixelScale;
          } else {
            return getValue().getFloatValue(CssUnit.PX, data.fontSize) * data.pixelScale;
          }
        case PERCENTAGE:
          // Percentages resolve to their raw number, so a lone 50% gives 50. The base is applied
          // only by ADD and SUBTRACT.
          return getValue().getRawFloatValue();
        case RAD:
          return getValue().getFloatValue(CssUnit.RAD);
        case S:
          return getValue().getFloatValue(CssUnit.S);
        case HZ:
          return getValue().getFloatValue(CssUnit.HZ);
        default:
          return Float.NaN;
      }
    }

    @Override
    CssUnit getUnit2() {
      return unit;
    }

    @Override
    void appendTo(StringBuilder builder) {
      builder.append(getValue());
    }

    public ComputedValue getValue() {
      return value;
    }

    @Override
    protected TreeNode withResolvedUnits(RelativeValueResolver resolver) {
      // The same node is returned when nothing changed, so callers can detect changes by
      // reference.
      if (value.isRelativeLength()) {
        ComputedValue newValue = getValue().resolveRelative(resolver);
        if (newValue != getValue()) {
          return new ValueNode(newValue);
        }
      }
      return this;
    }

    @Override
    public int hashCode() {
      return Objects.hash(unit, value);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      ValueNode other = (ValueNode)obj;
      return unit == other.unit && Objects.equals(value, other.value);
    }
  }

  /**
   * A {@link CalcTree} node that contains a group state.
   */
  private static class GroupNode extends TreeNode {
    /**
     * The node that is inside the braces.
     */
    public TreeNode group;

    /**
     * A chain of nodes until a real node is created.
     */
    public LinkedList<TreeNode> nodeChain = new LinkedList<>();

    GroupNode() {
      super(CalcTreeNodeType.GROUP);
    }

    @Override
    public float resolve(ResolutionData data) {
      return group.resolve(data);
    }

    @Override
    CssUnit getUnit2() {
      return group.getUnit2();
    }

    @Override
    void appendTo(StringBuilder builder) {
      appendWithParentheses(builder, false);
    }

    void appendWithParentheses(StringBuilder builder, boolean decide) {
      // With decide set, parentheses are never written. Otherwise they are written unless the
      // content is a single value or group: a group of 1px + 2px prints "(1px + 2px)", while one
      // of 5px prints "5px".
      boolean needsBraces = !decide && !needsParentheses();
      if (needsBraces) {
        builder.append("(");
      }

      if (group != null) {
        builder.append(group);
      }
      else {
        TreeNode previous = null;
        for (TreeNode node : nodeChain) {
          if (previous != null && !(previous instanceof OperatorNode) && !(node instanceof OperatorNode)) {
            builder.append(" ");
          }
          node.appendTo(builder);
          previous = node;
        }
      }
      if (needsBraces) {
        builder.append(")");
      }
    }

    private boolean needsParentheses() {

      if (group != null) {
        return  group.type == CalcTreeNodeType.GROUP || group.type == CalcTreeNodeType.VALUE;
      }
      else {
        if (nodeChain.size() == 1) {
          TreeNode node = nodeChain.get(0);
          return node.type == CalcTreeNodeType.GROUP || node.type == CalcTreeNodeType.VALUE;
        }
      }
      return false;
    }

    @Override
    protected TreeNode withResolvedUnits(RelativeValueResolver resolver) {
      // Builds a new group only when the content changed, keeping the original node otherwise.
      TreeNode result = group.withResolvedUnits(resolver);
      if (result != group) {
        GroupNode groupNode = new GroupNode();
        groupNode.group = result;
        return groupNode;
      }
      return this;
    }

    @Override
    public int hashCode() {
      return Objects.hash(group, nodeChain);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      GroupNode other = (GroupNode)obj;
      return Objects.equals(group, other.group) && Objects.equals(nodeChain, other.nodeChain);
    }
  }

  /**
   * A {@link CalcTree} node that contains an operator as type.
   */
  private static class OperatorNode extends TreeNode {

    public TreeNode leftSide;
    public TreeNode rightSide;
    private CssUnit resultUnit = null;

    OperatorNode(CalcTreeNodeType type) {
      super(type);
    }

    @Override
    public float resolve(ResolutionData data) {
      float left = leftSide.resolve(data);
      float right = rightSide.resolve(data);

      switch (type) {
        case ADD:
        case SUBTRACT:
          CssUnit leftUnit = leftSide.getUnit2();
          CssUnit rightUnit = rightSide.getUnit2();

          // A percentage is scaled only when mixed with another unit, and the left side is checked
          // first. With base 200, "50% + 10px" gives 100 + 10 = 110, while "10% + 20%" stays 30 in
          // percent.
          if (leftUnit != rightUnit) {
            if (leftUnit == CssUnit.PERCENTAGE) {
              left = data.percentageBase * left / 100f;
            } else if (rightUnit == CssUnit.PERCENTAGE) {
              right = data.percentageBase * right / 100f;
            }
          }

          if (type == CalcTreeNodeType.ADD) {
            return left + right;
          } else {
            return left - right;
          }

        case MULTIPLY:
          return left * right;

        case DIVIDE:
          // Division by zero yields NaN, which resolve() reports as invalid.
          if (right == 0) {
            return Float.NaN;
          }
          return left / right;

        default:
          throw new IllegalArgumentException("CalcTreeNodeOperator does not allow type " + type + ".");
      }
    }

    @Override
    CssUnit getUnit2() {
      // The computed unit is cached. A null result is not cached and is computed again on each
      // call.
      if (resultUnit != null) {
        return resultUnit;
      }
      if (leftSide == null || rightSide == null) {
        return resultUnit;
      }

      CssUnit leftUnit = leftSide.getUnit2();
      CssUnit rightUnit = rightSide.getUnit2();

      if (leftUnit == rightUnit) {
        resultUnit = leftUnit;
      }

      switch (type) {
        case ADD:
        case SUBTRACT:
          resultUnit = addUnits(leftUnit, rightUnit);
          break;

        case MULTIPLY:
          resultUnit = multiplyUnits(leftUnit, rightUnit);
          break;

        case DIVIDE:
          resultUnit = divideUnits(leftUnit, rightUnit);
          break;
      }

      return resultUnit;
    }

    /**
     * Multiplies <code>leftUnit</code> and <code>rightUnit</code> and
     * returns the unit of the result.
     *
     * @param leftUnit - Multiplicator 1
     * @param rightUnit - Multiplicator 2
     * @return If just one of the multiplicand cn be assigned to a unit (like integers) it is returned.
     * If not {@code null} is returned.
     */
    private CssUnit multiplyUnits(CssUnit leftUnit, CssUnit rightUnit) {

      // One side must be a plain number. INTEGER * INTEGER stays INTEGER, INTEGER * NUMBER gives
      // NUMBER, 2 * 10px gives PX, and px * px gives null.
      if (leftUnit == CssUnit.INTEGER || leftUnit == CssUnit.NUMBER
            || rightUnit == CssUnit.INTEGER || rightUnit == CssUnit.NUMBER) {
        if (leftUnit == CssUnit.INTEGER && rightUnit == CssUnit.INTEGER) {
          return CssUnit.INTEGER;
        }
        else if (leftUnit == CssUnit.INTEGER || leftUnit == CssUnit.NUMBER) {
          if (rightUnit == CssUnit.INTEGER) {
            return CssUnit.NUMBER;
          }
          else {
            return rightUnit;
          }
        }
        else if (rightUnit == CssUnit.INTEGER || rightUnit == CssUnit.NUMBER) {
          if (leftUnit == CssUnit.INTEGER) {
            return CssUnit.NUMBER;
          }
          else {
            return leftUnit;
          }
        }
      }

      return null;
    }

    /**
     * Divides <code>leftUnit</code> by <code>rightUnit</code> and
     * returns the unit of the result.
     *
     * @param leftUnit - Dividend
     * @param rightUnit - Divisor
     * @return The resulting unit of the division.
     */
    private CssUnit divideUnits(CssUnit leftUnit, CssUnit rightUnit) {

      // Only division by a plain number has a unit: 10px / 2 gives PX, 3 / 2 gives NUMBER, and
      // 10px / 2px gives null.
      if (rightUnit == CssUnit.INTEGER || rightUnit == CssUnit.NUMBER) {
        if (leftUnit == CssUnit.INTEGER) {
          return CssUnit.NUMBER;
        }
        else {
          return leftUnit;
        }
      }

      return null;
    }

    /**
     * Combines two unit to a common unit. If the units can not be combined the
     * method return <code>null</code>.
     *
     * @param leftUnit The left side of the expression.
     * @param rightUnit The right side of the expression.
     * @return The unit that represents both expression sides.
     */
    private CssUnit addUnits(CssUnit leftUnit, CssUnit rightUnit) {
      if (leftUnit == rightUnit) {
        return rightUnit;
      }

      // ValueNode reports every length as PX, so mixed lengths and percentages add up in PX. For
      // example, 50% + 1em gives PX, and the percentage is scaled with percentageBase in resolve.
      if (CssUnits.isLengthOrPercentage(leftUnit) && CssUnits.isLengthOrPercentage(rightUnit)) {
        return CssUnit.PX;
      }

      if (CssUnits.isAngle(leftUnit) && CssUnits.isAngle(rightUnit)) {
        return CssUnit.RAD;
      }

      if (CssUnits.isFrequency(leftUnit) && CssUnits.isFrequency(rightUnit)) {
        return CssUnit.HZ;
      }

      if (CssUnits.isTime(leftUnit) && CssUnits.isTime(rightUnit)) {
        return CssUnit.S;
      }

      // Adding INTEGER and NUMBER widens to NUMBER. Any other mix of units cannot be added and
      // gives null.
      if (leftUnit == CssUnit.NUMBER && rightUnit == CssUnit.INTEGER
            || rightUnit == CssUnit.NUMBER && leftUnit == CssUnit.INTEGER) {
        return CssUnit.NUMBER;
      }

      return null;
    }

    @Override
    protected TreeNode withResolvedUnits(RelativeValueResolver resolver) {
      // Rebuilds this node only when a side changed. Unchanged sub-trees are shared between the
      // old and new tree.
      TreeNode newLeft = leftSide.withResolvedUnits(resolver);
      TreeNode newRight = rightSide.withResolvedUnits(resolver);
      if (newLeft != leftSide || newRight != rightSide) {
        OperatorNode node = new OperatorNode(type);
        node.leftSide = newLeft;
        node.rightSide = newRight;
        return node;
      }
      return this;
    }

    @Override
    void appendTo(StringBuilder builder) {
      if (leftSide != null) {
        builder.append(leftSide);
      }

      switch (type) {
        case ADD:
          builder.append(" + ");
          break;

        case SUBTRACT:
          builder.append(" - ");
          break;

        case MULTIPLY:
          builder.append(" * ");
          break;

        case DIVIDE:
          builder.append(" / ");
          break;
      }

      if (rightSide != null) {
        builder.append(rightSide);
      }
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, leftSide, rightSide);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      OperatorNode other = (OperatorNode)obj;
      return type == other.type && Objects.equals(leftSide, other.leftSide) &&
          Objects.equals(rightSide, other.rightSide);
    }
  }

  /**
   * A {@link CalcTree} node that contains a substitutable.
   */
  private static class SubstitutionNode extends TreeNode {
    private final CSSValueImpl value;
    private final int hash;

    SubstitutionNode(CSSValueImpl value) {
      super(CalcTreeNodeType.SUBSTITUTABLE);
      this.value = value;
      // The CSS text is fixed for the node, so the hash is computed once.
      hash = Objects.hash(value.getCssText());
    }

    @Override
    public float resolve(ResolutionData data) {
      throw new UnsupportedOperationException("A substitution node can not be resovled");
    }

    @Override
    void appendTo(StringBuilder builder) {
      builder.append(value.getCssText());
    }

    @Override
    CssUnit getUnit2() {
      return null;
    }

    @Override
    protected TreeNode withResolvedUnits(RelativeValueResolver resolver) {
      return this;
    }

    // the hash is computed once from the CSS text
    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      SubstitutionNode other = (SubstitutionNode)obj;
      return Objects.equals(value, other.value);
    }
  }
}
