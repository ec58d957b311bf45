/*
 * Computes the JavaScript greater-or-equal comparison by choosing, from the runtime classes of the
 * two operand values, one of the static do* methods of JSGreaterOrEqualNode, and recording each
 * choice as a flag in the compilation-final state field. The frame entry point evaluates the left
 * then the right operand node. It uses the recorded flags to choose a path that reads int or
 * double operands unboxed when few specializations are active, and otherwise uses boxed Object
 * dispatch. A value pair not covered by the flags triggers transferToInterpreterAndInvalidate and
 * executeAndSpecialize, which sets a flag, creates any cached helper node, and returns the result.
 * Helper nodes sit in child fields and in two holder nodes, OverloadedData and GenericData, and
 * are published with a store-store fence before the flag that enables them.
 */
package com.dallator.oracle.truffle.js.nodes.binary;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnexpectedResultException;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSTypes;
import com.dallator.oracle.truffle.js.nodes.JSTypesGen;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSStringToNumberNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNodeGen;
import com.dallator.oracle.truffle.js.nodes.cast.JSToPrimitiveNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToStringOrNumberNode;
import com.dallator.oracle.truffle.js.runtime.BigInt;
import com.dallator.oracle.truffle.js.runtime.SafeInteger;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Final subclass of JSGreaterOrEqualNode that holds the specialization state and cached helper
 * nodes and routes each operand pair to a static do* method of the superclass; the only way to
 * build one here is create, since the constructor is private.
 */
@GeneratedBy(JSGreaterOrEqualNode.class)
public final class JSGreaterOrEqualNodeGen extends JSGreaterOrEqualNode {

    /**
     * State updater over OverloadedData.overloaded_state_0_, found through that class's private
     * lookup; it exists to give the inlined to-boolean node a place to keep its own specialization
     * bits.
     */
    private static final InlineSupport.StateField OVERLOADED_JS_GREATER_OR_EQUAL_NODE_OVERLOADED_STATE_0_UPDATER = InlineSupport.StateField.create(OverloadedData.lookup_(), "overloaded_state_0_");
    /**
     * One static JSToBooleanNode handle passed to doOverloaded: its state is bits 0 to 14 of
     * overloaded_state_0_ and its child reference is overloaded_toBooleanNode__field1_, both read
     * from the OverloadedData instance passed with it, so each comparison node keeps its own
     * to-boolean state although this field is shared.
     */
    private static final JSToBooleanNode INLINED_OVERLOADED_TO_BOOLEAN_NODE_ = JSToBooleanNodeGen.inline(InlineSupport.InlineTarget.create(JSToBooleanNode.class, OVERLOADED_JS_GREATER_OR_EQUAL_NODE_OVERLOADED_STATE_0_UPDATER.subUpdater(0, 15), InlineSupport.ReferenceField.create(OverloadedData.lookup_(), "overloaded_toBooleanNode__field1_", Node.class)));

    /**
     * Bits 0 to 17 flag active specializations: 0 doInt, 1 to 3 the doSafeInteger forms, 4 doLong,
     * 5 doDouble, 6 doString, 7 doGeneric, 8 doStringDouble, 9 doDoubleString, 10 doStringBigInt,
     * 11 doBigIntString, 12 doBigInt, 13 doBigIntAndInt, 14 doBigIntAndNumber, 15 doIntAndBigInt,
     * 16 doNumberAndBigInt, 17 doOverloaded. Bits 18 to 20 hold the left operand's implicit-double
     * type code, bits 21 to 23 the right's. Zero means nothing has specialized. It is changed only
     * after transferToInterpreterAndInvalidate.
     */
    @CompilerDirectives.CompilationFinal
    private int state;
    /**
     * Shared by doStringDouble and doDoubleString: whichever specializes first creates it and the
     * other reuses it. It is set back to null when doGeneric takes over.
     */
    @Node.Child
    private JSStringToNumberNode stringToDouble;
    /**
     * Used only by doString; created at its first specialization and cleared when doGeneric
     * activates.
     */
    @Node.Child
    private TruffleString.CompareCharsUTF16Node stringCompareNode;
    /**
     * Holder for the overloaded operator node and the inlined to-boolean state; written before bit
     * 17 is set.
     */
    @Node.Child
    private OverloadedData overloadedCache;
    /**
     * Holder for doGeneric's conversion nodes; written before bit 7 is set, and replaced by a new
     * holder whenever the generic branch of executeAndSpecialize runs.
     */
    @Node.Child
    private GenericData genericCache;

    /**
     * The operand nodes are kept by the superclass.
     */
    private JSGreaterOrEqualNodeGen(JavaScriptNode leftNode, JavaScriptNode rightNode) {
        super(leftNode, rightNode);
    }

    /**
     * Dispatch for operand values already evaluated by the caller. Each block tests a
     * specialization's flag before its type check, so a type pair not yet recorded falls through
     * even if a matching do* method exists. Blocks follow the order in which executeAndSpecialize
     * tests types, except that doOverloaded comes before doGeneric, which does not matter because
     * their guards exclude each other.
     */
    @Override
    public boolean executeBoolean(Object leftValue, Object rightValue) {
        // The field is read once into a local so every check in this call sees one consistent
        // value even if the node respecializes meanwhile.
        int state_ = this.state;
        // The low 18 bits are the activity flags; if all are clear the node has never specialized,
        // every check would fail, and control goes straight to the slow path.
        if ((state_ & 0b111111111111111111) != 0 /* is-active */) {
            // An int left pairs here only with an int or SafeInteger right; an int left with a
            // BigInt right is handled further down by the block keyed on a BigInt right.
            if ((state_ & 0b11) != 0 /* is-active JSGreaterOrEqualNode.doInt(int, int) || JSGreaterOrEqualNode.doSafeInteger(int, SafeInteger) */ && leftValue instanceof Integer) {
                int leftValue_ = (int) leftValue;
                if ((state_ & 0b1) != 0 /* is-active JSGreaterOrEqualNode.doInt(int, int) */ && rightValue instanceof Integer) {
                    return JSGreaterOrEqualNode.doInt(leftValue_, (int) rightValue);
                }
                if ((state_ & 0b10) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(int, SafeInteger) */ && rightValue instanceof SafeInteger) {
                    SafeInteger rightValue_ = (SafeInteger) rightValue;
                    return JSGreaterOrEqualNode.doSafeInteger(leftValue_, rightValue_);
                }
            }
            if ((state_ & 0b1100) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, int) || JSGreaterOrEqualNode.doSafeInteger(SafeInteger, SafeInteger) */ && leftValue instanceof SafeInteger) {
                SafeInteger leftValue_ = (SafeInteger) leftValue;
                if ((state_ & 0b100) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, int) */ && rightValue instanceof Integer) {
                    return JSGreaterOrEqualNode.doSafeInteger(leftValue_, (int) rightValue);
                }
                if ((state_ & 0b1000) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, SafeInteger) */ && rightValue instanceof SafeInteger) {
                    SafeInteger rightValue_ = (SafeInteger) rightValue;
                    return JSGreaterOrEqualNode.doSafeInteger(leftValue_, rightValue_);
                }
            }
            // doLong has a single flag covering both sides, so a Long left still needs a Long
            // right.
            if ((state_ & 0b10000) != 0 /* is-active JSGreaterOrEqualNode.doLong(long, long) */ && leftValue instanceof Long) {
                long leftValue_ = (long) leftValue;
                if (rightValue instanceof Long) {
                    return JSGreaterOrEqualNode.doLong(leftValue_, (long) rightValue);
                }
            }
            // The left code in bits 18 to 20 limits which boxed types isImplicitDouble accepts, so
            // only source types seen when doDouble was specialized pass; if the left was first an
            // Integer, a later Double left fails here and executeAndSpecialize ORs its code into
            // the same bits.
            if ((state_ & 0b100000) != 0 /* is-active JSGreaterOrEqualNode.doDouble(double, double) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, leftValue)) {
                double leftValue_ = JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, leftValue);
                if (JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, rightValue)) {
                    return JSGreaterOrEqualNode.doDouble(leftValue_, JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, rightValue));
                }
            }
            // Bits 6 and 8 both need a string left operand, so the instanceof check is done once
            // before choosing doString or doStringDouble.
            if ((state_ & 0b101000000) != 0 /* is-active JSGreaterOrEqualNode.doString(TruffleString, TruffleString, CompareCharsUTF16Node) || JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */ && leftValue instanceof TruffleString) {
                TruffleString leftValue_ = (TruffleString) leftValue;
                if ((state_ & 0b1000000) != 0 /* is-active JSGreaterOrEqualNode.doString(TruffleString, TruffleString, CompareCharsUTF16Node) */ && rightValue instanceof TruffleString) {
                    TruffleString rightValue_ = (TruffleString) rightValue;
                    TruffleString.CompareCharsUTF16Node stringCompareNode = this.stringCompareNode;
                    // The cached node is read into a local and null-checked because activating
                    // doGeneric sets this field to null; a null here drops through to
                    // respecialization instead of calling doString without a node.
                    if (stringCompareNode != null) {
                        return JSGreaterOrEqualNode.doString(leftValue_, rightValue_, stringCompareNode);
                    }
                }
                // A string right operand has already been tried for doString above; this branch
                // takes a number-like right value, decoded with the right-side type code in bits
                // 21 to 23.
                if ((state_ & 0b100000000) != 0 /* is-active JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */, rightValue)) {
                    double rightValue_ = JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */, rightValue);
                    JSStringToNumberNode stringToDouble = this.stringToDouble;
                    if (stringToDouble != null) {
                        return JSGreaterOrEqualNode.doStringDouble(leftValue_, rightValue_, stringToDouble);
                    }
                }
            }
            // Number-like left with a string right; it shares stringToDouble with doStringDouble,
            // so the same null check guards it.
            if ((state_ & 0b1000000000) != 0 /* is-active JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */, leftValue)) {
                double leftValue_ = JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */, leftValue);
                if (rightValue instanceof TruffleString) {
                    TruffleString rightValue_ = (TruffleString) rightValue;
                    JSStringToNumberNode stringToDouble = this.stringToDouble;
                    if (stringToDouble != null) {
                        return JSGreaterOrEqualNode.doDoubleString(leftValue_, rightValue_, stringToDouble);
                    }
                }
            }
            // doStringBigInt needs its own block because bit 10 is outside the 0b101000000 mask
            // above, so the string check on the left is repeated.
            if ((state_ & 0b10000000000) != 0 /* is-active JSGreaterOrEqualNode.doStringBigInt(TruffleString, BigInt) */ && leftValue instanceof TruffleString) {
                TruffleString leftValue_ = (TruffleString) leftValue;
                if (rightValue instanceof BigInt) {
                    BigInt rightValue_ = (BigInt) rightValue;
                    return JSGreaterOrEqualNode.doStringBigInt(leftValue_, rightValue_);
                }
            }
            // Bits 11 to 14 all need a BigInt left; the right is tried as string, BigInt, Integer,
            // then implicit double, so an Integer right reaches doBigIntAndInt before the
            // implicit-double test.
            if ((state_ & 0b111100000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntString(BigInt, TruffleString) || JSGreaterOrEqualNode.doBigInt(BigInt, BigInt) || JSGreaterOrEqualNode.doBigIntAndInt(BigInt, int) || JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */ && leftValue instanceof BigInt) {
                BigInt leftValue_ = (BigInt) leftValue;
                if ((state_ & 0b100000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntString(BigInt, TruffleString) */ && rightValue instanceof TruffleString) {
                    TruffleString rightValue_ = (TruffleString) rightValue;
                    return JSGreaterOrEqualNode.doBigIntString(leftValue_, rightValue_);
                }
                if ((state_ & 0b1000000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigInt(BigInt, BigInt) */ && rightValue instanceof BigInt) {
                    BigInt rightValue_ = (BigInt) rightValue;
                    return JSGreaterOrEqualNode.doBigInt(leftValue_, rightValue_);
                }
                if ((state_ & 0b10000000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntAndInt(BigInt, int) */ && rightValue instanceof Integer) {
                    return JSGreaterOrEqualNode.doBigIntAndInt(leftValue_, (int) rightValue);
                }
                if ((state_ & 0b100000000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */, rightValue)) {
                    return JSGreaterOrEqualNode.doBigIntAndNumber(leftValue_, JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */, rightValue));
                }
            }
            // Keyed on the right operand instead: bits 15 and 16 need a BigInt right with an int
            // or number-like left.
            if ((state_ & 0b11000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doIntAndBigInt(int, BigInt) || JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */ && rightValue instanceof BigInt) {
                BigInt rightValue_ = (BigInt) rightValue;
                if ((state_ & 0b1000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doIntAndBigInt(int, BigInt) */ && leftValue instanceof Integer) {
                    int leftValue_ = (int) leftValue;
                    return JSGreaterOrEqualNode.doIntAndBigInt(leftValue_, rightValue_);
                }
                if ((state_ & 0b10000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */, leftValue)) {
                    return JSGreaterOrEqualNode.doNumberAndBigInt(JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */, leftValue), rightValue_);
                }
            }
            // Bits 7 and 17, the two catch-all specializations, are reached only for pairs that no
            // typed block returned for.
            if ((state_ & 0b100000000010000000) != 0 /* is-active JSGreaterOrEqualNode.doOverloaded(Object, Object, OverloadedData, JSOverloadedBinaryNode, JSToBooleanNode) || JSGreaterOrEqualNode.doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                if ((state_ & 0b100000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doOverloaded(Object, Object, OverloadedData, JSOverloadedBinaryNode, JSToBooleanNode) */) {
                    OverloadedData overloadedCache = this.overloadedCache;
                    if (overloadedCache != null) {
                        // doOverloaded runs only when at least one operand has overloaded
                        // operators, and doGeneric only when neither does, so at most one of the
                        // two applies to a given pair.
                        if (hasOverloadedOperators(leftValue) || hasOverloadedOperators(rightValue)) {
                            // overloadedCache is passed as the node in which the static inlined
                            // to-boolean node finds its state fields.
                            return JSGreaterOrEqualNode.doOverloaded(leftValue, rightValue, overloadedCache, overloadedCache.overloadedOperatorNode_, INLINED_OVERLOADED_TO_BOOLEAN_NODE_);
                        }
                    }
                }
                if ((state_ & 0b10000000) != 0 /* is-active JSGreaterOrEqualNode.doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                    GenericData genericCache = this.genericCache;
                    if (genericCache != null) {
                        if (!hasOverloadedOperators(leftValue) && !hasOverloadedOperators(rightValue)) {
                            // The two conversion pairs and the nested comparison node from the
                            // holder are passed to doGeneric after the two operands.
                            return JSGreaterOrEqualNode.doGeneric(leftValue, rightValue, genericCache.toStringOrNumber1_, genericCache.toPrimitive1_, genericCache.toStringOrNumber2_, genericCache.toPrimitive2_, genericCache.greaterOrEqualNode_);
                        }
                    }
                }
            }
        }
        // No recorded specialization matched; compiled code that relied on the current state is
        // discarded before the state changes.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(leftValue, rightValue);
    }

    /**
     * Entry used when this node runs in an AST. When the active flags fit one of six narrow shapes
     * it calls a path that reads one or both operands unboxed; any other state, including zero,
     * goes to the boxed path.
     */
    @Override
    public boolean executeBoolean(VirtualFrame frameValue) {
        int state_ = this.state;
        // Type-code bits above 17 are outside both masks; the test passes when bit 0 is the only
        // flag set, so a state of exactly 1 takes the int-int path.
        if ((state_ & 0b111111111111111110) == 0b0 /* only-active JSGreaterOrEqualNode.doInt(int, int) */ && (state_ & 0b111111111111111111) != 0 /* is-active */) {
            return executeBoolean_int_int0(state_, frameValue);
        } else if ((state_ & 0b111111111111011111) == 0b0 /* only-active JSGreaterOrEqualNode.doDouble(double, double) */ && (state_ & 0b111111111111111111) != 0 /* is-active */) {
            // The mask leaves only bit 5 free, so this shape means doDouble alone and both
            // operands are read as doubles.
            return executeBoolean_double_double1(state_, frameValue);
        } else if ((state_ & 0b110111111111111101) == 0b0 /* only-active JSGreaterOrEqualNode.doSafeInteger(int, SafeInteger) || JSGreaterOrEqualNode.doIntAndBigInt(int, BigInt) */ && (state_ & 0b111111111111111111) != 0 /* is-active */) {
            // Only bits 1 and 15 may be set; both take an int left, so the left is read unboxed
            // while the right stays boxed.
            return executeBoolean_int2(state_, frameValue);
        } else if ((state_ & 0b111101111111111011) == 0b0 /* only-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, int) || JSGreaterOrEqualNode.doBigIntAndInt(BigInt, int) */ && (state_ & 0b111111111111111111) != 0 /* is-active */) {
            // Only bits 2 and 13 may be set; both take an int right, so the right is read unboxed.
            return executeBoolean_int3(state_, frameValue);
        } else if ((state_ & 0b111011111011111111) == 0b0 /* only-active JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) || JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */ && (state_ & 0b111111111111111111) != 0 /* is-active */) {
            // Only bits 8 and 14 may be set; both take a double right.
            return executeBoolean_double4(state_, frameValue);
        } else if ((state_ & 0b101111110111111111) == 0b0 /* only-active JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) || JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */ && (state_ & 0b111111111111111111) != 0 /* is-active */) {
            // Only bits 9 and 16 may be set; both take a double left.
            return executeBoolean_double5(state_, frameValue);
        }
        // Mixed states, for example doInt together with doString, and the empty state evaluate
        // both operands boxed.
        return executeBoolean_generic6(state_, frameValue);
    }

    /**
     * executeInt throws UnexpectedResultException, carrying the real value, when the left result
     * is not an int.
     */
    private boolean executeBoolean_int_int0(int state_, VirtualFrame frameValue) {
        int leftValue_;
        try {
            leftValue_ = leftNode.executeInt(frameValue);
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // The right operand is still evaluated, once, so side effects stay in left-then-right
            // order and neither node runs twice before the slow path sees both values.
            Object rightValue__ = rightNode.execute(frameValue);
            return executeAndSpecialize(ex.getResult(), rightValue__);
        }
        int rightValue_;
        try {
            rightValue_ = rightNode.executeInt(frameValue);
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // The int left is boxed back to an Integer so executeAndSpecialize sees its real type.
            return executeAndSpecialize(leftValue_, ex.getResult());
        }
        // Holds because this path is chosen only when bit 0 is the single active flag.
        assert (state_ & 0b1) != 0 /* is-active JSGreaterOrEqualNode.doInt(int, int) */;
        return JSGreaterOrEqualNode.doInt(leftValue_, rightValue_);
    }

    private boolean executeBoolean_double_double1(int state_, VirtualFrame frameValue) {
        // Starts at zero only so it is definitely assigned; it is meaningful only when the left
        // was read with executeInt.
        int leftInt = 0;
        double leftValue_;
        try {
            // If bits 19 and 20 are clear the left has been recorded only as a double and
            // executeDouble is used; if only bit 19 may be set it has been recorded only as an int
            // and is read with executeInt and widened; otherwise the boxed value is converted by
            // the recorded code.
            if ((state_ & 0b110000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */) {
                leftValue_ = leftNode.executeDouble(frameValue);
            } else if ((state_ & 0b101000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */) {
                leftInt = leftNode.executeInt(frameValue);
                leftValue_ = JSTypes.intToDouble(leftInt);
            } else {
                // expectImplicitDouble throws UnexpectedResultException when the value's type is
                // not among the recorded ones, which lands in the catch below.
                leftValue_ = JSTypesGen.expectImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, leftNode.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            Object rightValue__ = rightNode.execute(frameValue);
            // ex.getResult() is the left value that could not be converted; the right operand is
            // evaluated once before specializing.
            return executeAndSpecialize(ex.getResult(), rightValue__);
        }
        double rightValue_;
        try {
            if ((state_ & 0b110000000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */) {
                rightValue_ = rightNode.executeDouble(frameValue);
            } else if ((state_ & 0b101000000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */) {
                rightValue_ = JSTypes.intToDouble(rightNode.executeInt(frameValue));
            } else {
                rightValue_ = JSTypesGen.expectImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, rightNode.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // The left is passed as an Integer when it was read with executeInt and as a Double
            // otherwise; passing a Double for an int-sourced left would make executeAndSpecialize
            // record the wrong left type code.
            return executeAndSpecialize((state_ & 0b101000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */ ? (Object) Integer.valueOf(leftInt) : Double.valueOf(leftValue_), ex.getResult());
        }
        assert (state_ & 0b100000) != 0 /* is-active JSGreaterOrEqualNode.doDouble(double, double) */;
        return JSGreaterOrEqualNode.doDouble(leftValue_, rightValue_);
    }

    /**
     * Serves states where only doSafeInteger(int, SafeInteger) and doIntAndBigInt are active.
     */
    private boolean executeBoolean_int2(int state_, VirtualFrame frameValue) {
        int leftValue;
        try {
            leftValue = leftNode.executeInt(frameValue);
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            Object rightValue__ = rightNode.execute(frameValue);
            return executeAndSpecialize(ex.getResult(), rightValue__);
        }
        // The right stays boxed because it may be a SafeInteger or a BigInt.
        Object rightValue = rightNode.execute(frameValue);
        if ((state_ & 0b1000000000000010) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(int, SafeInteger) || JSGreaterOrEqualNode.doIntAndBigInt(int, BigInt) */) {
            if ((state_ & 0b10) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(int, SafeInteger) */ && rightValue instanceof SafeInteger) {
                SafeInteger rightValue_ = (SafeInteger) rightValue;
                return JSGreaterOrEqualNode.doSafeInteger(leftValue, rightValue_);
            }
            if ((state_ & 0b1000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doIntAndBigInt(int, BigInt) */ && rightValue instanceof BigInt) {
                BigInt rightValue_ = (BigInt) rightValue;
                return JSGreaterOrEqualNode.doIntAndBigInt(leftValue, rightValue_);
            }
        }
        // An int left with any other right, for example an Integer, is new for this node and is
        // specialized with the left boxed again.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(leftValue, rightValue);
    }

    /**
     * The left is evaluated first, boxed, to keep evaluation order, although only the right is
     * read unboxed.
     */
    private boolean executeBoolean_int3(int state_, VirtualFrame frameValue) {
        Object leftValue = leftNode.execute(frameValue);
        int rightValue_;
        try {
            rightValue_ = rightNode.executeInt(frameValue);
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // leftValue was already evaluated and is passed with the unexpected right value.
            return executeAndSpecialize(leftValue, ex.getResult());
        }
        if ((state_ & 0b10000000000100) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, int) || JSGreaterOrEqualNode.doBigIntAndInt(BigInt, int) */) {
            if ((state_ & 0b100) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, int) */ && leftValue instanceof SafeInteger) {
                SafeInteger leftValue_ = (SafeInteger) leftValue;
                return JSGreaterOrEqualNode.doSafeInteger(leftValue_, rightValue_);
            }
            if ((state_ & 0b10000000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntAndInt(BigInt, int) */ && leftValue instanceof BigInt) {
                BigInt leftValue_ = (BigInt) leftValue;
                return JSGreaterOrEqualNode.doBigIntAndInt(leftValue_, rightValue_);
            }
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(leftValue, rightValue_);
    }

    /**
     * Serves states with only doStringDouble and doBigIntAndNumber; the right is read as a double
     * with the same three-way choice as the double-double path, using bits 21 to 23.
     */
    private boolean executeBoolean_double4(int state_, VirtualFrame frameValue) {
        Object leftValue = leftNode.execute(frameValue);
        // Same role as leftInt in the double-double path: it lets an int-read right value be
        // passed back as an Integer.
        int rightInt = 0;
        double rightValue_;
        try {
            if ((state_ & 0b110000000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */) {
                rightValue_ = rightNode.executeDouble(frameValue);
            } else if ((state_ & 0b101000000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */) {
                rightInt = rightNode.executeInt(frameValue);
                rightValue_ = JSTypes.intToDouble(rightInt);
            } else {
                rightValue_ = JSTypesGen.expectImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, rightNode.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(leftValue, ex.getResult());
        }
        // stringToDouble is read and null-checked for the same reason as in the Object dispatch,
        // since activating doGeneric clears it.
        if ((state_ & 0b100000100000000) != 0 /* is-active JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) || JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */) {
            if ((state_ & 0b100000000) != 0 /* is-active JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */ && leftValue instanceof TruffleString) {
                TruffleString leftValue_ = (TruffleString) leftValue;
                JSStringToNumberNode stringToDouble = this.stringToDouble;
                if (stringToDouble != null) {
                    return JSGreaterOrEqualNode.doStringDouble(leftValue_, rightValue_, stringToDouble);
                }
            }
            if ((state_ & 0b100000000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */ && leftValue instanceof BigInt) {
                BigInt leftValue_ = (BigInt) leftValue;
                return JSGreaterOrEqualNode.doBigIntAndNumber(leftValue_, rightValue_);
            }
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        // The right is reboxed as an Integer if it came from executeInt, so respecializing records
        // the right type code correctly.
        return executeAndSpecialize(leftValue, (state_ & 0b101000000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */ ? (Object) Integer.valueOf(rightInt) : Double.valueOf(rightValue_));
    }

    /**
     * Serves states with only doDoubleString and doNumberAndBigInt; the left is read unboxed with
     * the same three-way choice and the right stays boxed.
     */
    private boolean executeBoolean_double5(int state_, VirtualFrame frameValue) {
        int leftInt = 0;
        double leftValue_;
        try {
            if ((state_ & 0b110000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */) {
                leftValue_ = leftNode.executeDouble(frameValue);
            } else if ((state_ & 0b101000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */) {
                leftInt = leftNode.executeInt(frameValue);
                leftValue_ = JSTypes.intToDouble(leftInt);
            } else {
                leftValue_ = JSTypesGen.expectImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, leftNode.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            Object rightValue__ = rightNode.execute(frameValue);
            return executeAndSpecialize(ex.getResult(), rightValue__);
        }
        Object rightValue = rightNode.execute(frameValue);
        if ((state_ & 0b10000001000000000) != 0 /* is-active JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) || JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */) {
            if ((state_ & 0b1000000000) != 0 /* is-active JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */ && rightValue instanceof TruffleString) {
                TruffleString rightValue_ = (TruffleString) rightValue;
                JSStringToNumberNode stringToDouble = this.stringToDouble;
                if (stringToDouble != null) {
                    return JSGreaterOrEqualNode.doDoubleString(leftValue_, rightValue_, stringToDouble);
                }
            }
            if ((state_ & 0b10000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */ && rightValue instanceof BigInt) {
                BigInt rightValue_ = (BigInt) rightValue;
                return JSGreaterOrEqualNode.doNumberAndBigInt(leftValue_, rightValue_);
            }
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        // The left is reboxed by the same rule used in the double-double path.
        return executeAndSpecialize((state_ & 0b101000000000000000000) == 0b0 && (state_ & 0b111111111111111111) != 0 /* is-active */ ? (Object) Integer.valueOf(leftInt) : Double.valueOf(leftValue_), rightValue);
    }

    /**
     * Fallback for any state that fits none of the six shapes; after evaluating both operands it
     * runs the same checks, in the same order, as the Object-argument executeBoolean.
     */
    private boolean executeBoolean_generic6(int state_, VirtualFrame frameValue) {
        Object leftValue = leftNode.execute(frameValue);
        Object rightValue = rightNode.execute(frameValue);
        // With no flags set the whole block is skipped and the first call goes directly to
        // executeAndSpecialize.
        if ((state_ & 0b111111111111111111) != 0 /* is-active */) {
            if ((state_ & 0b11) != 0 /* is-active JSGreaterOrEqualNode.doInt(int, int) || JSGreaterOrEqualNode.doSafeInteger(int, SafeInteger) */ && leftValue instanceof Integer) {
                int leftValue_ = (int) leftValue;
                if ((state_ & 0b1) != 0 /* is-active JSGreaterOrEqualNode.doInt(int, int) */ && rightValue instanceof Integer) {
                    return JSGreaterOrEqualNode.doInt(leftValue_, (int) rightValue);
                }
                if ((state_ & 0b10) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(int, SafeInteger) */ && rightValue instanceof SafeInteger) {
                    SafeInteger rightValue_ = (SafeInteger) rightValue;
                    return JSGreaterOrEqualNode.doSafeInteger(leftValue_, rightValue_);
                }
            }
            if ((state_ & 0b1100) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, int) || JSGreaterOrEqualNode.doSafeInteger(SafeInteger, SafeInteger) */ && leftValue instanceof SafeInteger) {
                SafeInteger leftValue_ = (SafeInteger) leftValue;
                if ((state_ & 0b100) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, int) */ && rightValue instanceof Integer) {
                    return JSGreaterOrEqualNode.doSafeInteger(leftValue_, (int) rightValue);
                }
                if ((state_ & 0b1000) != 0 /* is-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, SafeInteger) */ && rightValue instanceof SafeInteger) {
                    SafeInteger rightValue_ = (SafeInteger) rightValue;
                    return JSGreaterOrEqualNode.doSafeInteger(leftValue_, rightValue_);
                }
            }
            if ((state_ & 0b10000) != 0 /* is-active JSGreaterOrEqualNode.doLong(long, long) */ && leftValue instanceof Long) {
                long leftValue_ = (long) leftValue;
                if (rightValue instanceof Long) {
                    return JSGreaterOrEqualNode.doLong(leftValue_, (long) rightValue);
                }
            }
            if ((state_ & 0b100000) != 0 /* is-active JSGreaterOrEqualNode.doDouble(double, double) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, leftValue)) {
                double leftValue_ = JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, leftValue);
                if (JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, rightValue)) {
                    return JSGreaterOrEqualNode.doDouble(leftValue_, JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doDouble(double, double) */, rightValue));
                }
            }
            if ((state_ & 0b101000000) != 0 /* is-active JSGreaterOrEqualNode.doString(TruffleString, TruffleString, CompareCharsUTF16Node) || JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */ && leftValue instanceof TruffleString) {
                TruffleString leftValue_ = (TruffleString) leftValue;
                if ((state_ & 0b1000000) != 0 /* is-active JSGreaterOrEqualNode.doString(TruffleString, TruffleString, CompareCharsUTF16Node) */ && rightValue instanceof TruffleString) {
                    TruffleString rightValue_ = (TruffleString) rightValue;
                    TruffleString.CompareCharsUTF16Node stringCompareNode = this.stringCompareNode;
                    if (stringCompareNode != null) {
                        return JSGreaterOrEqualNode.doString(leftValue_, rightValue_, stringCompareNode);
                    }
                }
                if ((state_ & 0b100000000) != 0 /* is-active JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */, rightValue)) {
                    double rightValue_ = JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */, rightValue);
                    JSStringToNumberNode stringToDouble = this.stringToDouble;
                    if (stringToDouble != null) {
                        return JSGreaterOrEqualNode.doStringDouble(leftValue_, rightValue_, stringToDouble);
                    }
                }
            }
            if ((state_ & 0b1000000000) != 0 /* is-active JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */, leftValue)) {
                double leftValue_ = JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */, leftValue);
                if (rightValue instanceof TruffleString) {
                    TruffleString rightValue_ = (TruffleString) rightValue;
                    JSStringToNumberNode stringToDouble = this.stringToDouble;
                    if (stringToDouble != null) {
                        return JSGreaterOrEqualNode.doDoubleString(leftValue_, rightValue_, stringToDouble);
                    }
                }
            }
            if ((state_ & 0b10000000000) != 0 /* is-active JSGreaterOrEqualNode.doStringBigInt(TruffleString, BigInt) */ && leftValue instanceof TruffleString) {
                TruffleString leftValue_ = (TruffleString) leftValue;
                if (rightValue instanceof BigInt) {
                    BigInt rightValue_ = (BigInt) rightValue;
                    return JSGreaterOrEqualNode.doStringBigInt(leftValue_, rightValue_);
                }
            }
            if ((state_ & 0b111100000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntString(BigInt, TruffleString) || JSGreaterOrEqualNode.doBigInt(BigInt, BigInt) || JSGreaterOrEqualNode.doBigIntAndInt(BigInt, int) || JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */ && leftValue instanceof BigInt) {
                BigInt leftValue_ = (BigInt) leftValue;
                if ((state_ & 0b100000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntString(BigInt, TruffleString) */ && rightValue instanceof TruffleString) {
                    TruffleString rightValue_ = (TruffleString) rightValue;
                    return JSGreaterOrEqualNode.doBigIntString(leftValue_, rightValue_);
                }
                if ((state_ & 0b1000000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigInt(BigInt, BigInt) */ && rightValue instanceof BigInt) {
                    BigInt rightValue_ = (BigInt) rightValue;
                    return JSGreaterOrEqualNode.doBigInt(leftValue_, rightValue_);
                }
                if ((state_ & 0b10000000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntAndInt(BigInt, int) */ && rightValue instanceof Integer) {
                    return JSGreaterOrEqualNode.doBigIntAndInt(leftValue_, (int) rightValue);
                }
                if ((state_ & 0b100000000000000) != 0 /* is-active JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */, rightValue)) {
                    return JSGreaterOrEqualNode.doBigIntAndNumber(leftValue_, JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000000) >>> 21 /* extract-implicit-state JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */, rightValue));
                }
            }
            if ((state_ & 0b11000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doIntAndBigInt(int, BigInt) || JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */ && rightValue instanceof BigInt) {
                BigInt rightValue_ = (BigInt) rightValue;
                if ((state_ & 0b1000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doIntAndBigInt(int, BigInt) */ && leftValue instanceof Integer) {
                    int leftValue_ = (int) leftValue;
                    return JSGreaterOrEqualNode.doIntAndBigInt(leftValue_, rightValue_);
                }
                if ((state_ & 0b10000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */ && JSTypesGen.isImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */, leftValue)) {
                    return JSGreaterOrEqualNode.doNumberAndBigInt(JSTypesGen.asImplicitDouble((state_ & 0b111000000000000000000) >>> 18 /* extract-implicit-state JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */, leftValue), rightValue_);
                }
            }
            if ((state_ & 0b100000000010000000) != 0 /* is-active JSGreaterOrEqualNode.doOverloaded(Object, Object, OverloadedData, JSOverloadedBinaryNode, JSToBooleanNode) || JSGreaterOrEqualNode.doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                if ((state_ & 0b100000000000000000) != 0 /* is-active JSGreaterOrEqualNode.doOverloaded(Object, Object, OverloadedData, JSOverloadedBinaryNode, JSToBooleanNode) */) {
                    OverloadedData overloadedCache = this.overloadedCache;
                    if (overloadedCache != null) {
                        if (hasOverloadedOperators(leftValue) || hasOverloadedOperators(rightValue)) {
                            return JSGreaterOrEqualNode.doOverloaded(leftValue, rightValue, overloadedCache, overloadedCache.overloadedOperatorNode_, INLINED_OVERLOADED_TO_BOOLEAN_NODE_);
                        }
                    }
                }
                if ((state_ & 0b10000000) != 0 /* is-active JSGreaterOrEqualNode.doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                    GenericData genericCache = this.genericCache;
                    if (genericCache != null) {
                        if (!hasOverloadedOperators(leftValue) && !hasOverloadedOperators(rightValue)) {
                            return JSGreaterOrEqualNode.doGeneric(leftValue, rightValue, genericCache.toStringOrNumber1_, genericCache.toPrimitive1_, genericCache.toStringOrNumber2_, genericCache.toPrimitive2_, genericCache.greaterOrEqualNode_);
                        }
                    }
                }
            }
        }
        // Both values are already evaluated and are passed boxed, so neither operand runs again
        // during specialization.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(leftValue, rightValue);
    }

    /**
     * Runs the full comparison for the operands' side effects; the boolean result is dropped.
     */
    @Override
    public void executeVoid(VirtualFrame frameValue) {
        executeBoolean(frameValue);
        return;
    }

    /**
     * Slow path, entered after transferToInterpreterAndInvalidate. It tests the pair against each
     * specialization in priority order, sets the matching flag plus any type code, creates the
     * cached node it needs, and returns that result. Exact types come first, so an Integer pair
     * becomes doInt rather than doDouble even though an int also converts to double.
     */
    private boolean executeAndSpecialize(Object leftValue, Object rightValue) {
        int state_ = this.state;
        if (leftValue instanceof Integer) {
            int leftValue_ = (int) leftValue;
            if (rightValue instanceof Integer) {
                int rightValue_ = (int) rightValue;
                // Updates both the field and the local; a first call with 3 and 5 leaves the state
                // at 1, after which the frame entry uses the int-int path.
                this.state = state_ = state_ | 0b1 /* add-active JSGreaterOrEqualNode.doInt(int, int) */;
                return JSGreaterOrEqualNode.doInt(leftValue_, rightValue_);
            }
            if (rightValue instanceof SafeInteger) {
                SafeInteger rightValue_ = (SafeInteger) rightValue;
                this.state = state_ = state_ | 0b10 /* add-active JSGreaterOrEqualNode.doSafeInteger(int, SafeInteger) */;
                return JSGreaterOrEqualNode.doSafeInteger(leftValue_, rightValue_);
            }
        }
        if (leftValue instanceof SafeInteger) {
            SafeInteger leftValue_ = (SafeInteger) leftValue;
            if (rightValue instanceof Integer) {
                int rightValue_ = (int) rightValue;
                this.state = state_ = state_ | 0b100 /* add-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, int) */;
                return JSGreaterOrEqualNode.doSafeInteger(leftValue_, rightValue_);
            }
            if (rightValue instanceof SafeInteger) {
                SafeInteger rightValue_ = (SafeInteger) rightValue;
                this.state = state_ = state_ | 0b1000 /* add-active JSGreaterOrEqualNode.doSafeInteger(SafeInteger, SafeInteger) */;
                return JSGreaterOrEqualNode.doSafeInteger(leftValue_, rightValue_);
            }
        }
        if (leftValue instanceof Long) {
            long leftValue_ = (long) leftValue;
            if (rightValue instanceof Long) {
                long rightValue_ = (long) rightValue;
                this.state = state_ = state_ | 0b10000 /* add-active JSGreaterOrEqualNode.doLong(long, long) */;
                return JSGreaterOrEqualNode.doLong(leftValue_, rightValue_);
            }
        }
        // specializeImplicitDouble returns 0 when the value cannot serve as a double, otherwise a
        // type code that fits the three state bits for that side.
        int leftValue__;
        // With a left Integer 2 and a right Double 1.5, the int and SafeInteger checks fail on the
        // right, so this branch computes both codes, stores the left code from bit 18 and the
        // right from bit 21, sets bit 5 and compares 2.0 with 1.5.
        if ((leftValue__ = JSTypesGen.specializeImplicitDouble(leftValue)) != 0) {
            double leftValue_ = JSTypesGen.asImplicitDouble(leftValue__, leftValue);
            int rightValue__;
            if ((rightValue__ = JSTypesGen.specializeImplicitDouble(rightValue)) != 0) {
                double rightValue_ = JSTypesGen.asImplicitDouble(rightValue__, rightValue);
                this.state = state_ = state_ | leftValue__ << 18 /* set-implicit-state 1:0 JSGreaterOrEqualNode.doDouble(double, double) */ | rightValue__ << 21 /* set-implicit-state 2:0 JSGreaterOrEqualNode.doDouble(double, double) */ | 0b100000 /* add-active JSGreaterOrEqualNode.doDouble(double, double) */;
                return JSGreaterOrEqualNode.doDouble(leftValue_, rightValue_);
            }
        }
        // String and BigInt pairs are specialized only while doGeneric is inactive; once bit 7 is
        // set such pairs fall through to the generic branch instead.
        if (leftValue instanceof TruffleString) {
            TruffleString leftValue_ = (TruffleString) leftValue;
            if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */ && rightValue instanceof TruffleString) {
                TruffleString rightValue_ = (TruffleString) rightValue;
                // insert adopts the new node as a child of this node before it is used.
                TruffleString.CompareCharsUTF16Node doString_stringCompareNode__ = insert(TruffleString.CompareCharsUTF16Node.create());
                // A null from create could not be told apart from the unset field, so it is
                // rejected.
                Objects.requireNonNull(doString_stringCompareNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence makes the node's construction visible before the field write that
                // publishes it, and the field is written before the flag, so a reader that sees
                // bit 6 also sees the node.
                VarHandle.storeStoreFence();
                this.stringCompareNode = doString_stringCompareNode__;
                this.state = state_ = state_ | 0b1000000 /* add-active JSGreaterOrEqualNode.doString(TruffleString, TruffleString, CompareCharsUTF16Node) */;
                return JSGreaterOrEqualNode.doString(leftValue_, rightValue_, doString_stringCompareNode__);
            }
            int rightValue__;
            if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */ && (rightValue__ = JSTypesGen.specializeImplicitDouble(rightValue)) != 0) {
                double rightValue_ = JSTypesGen.asImplicitDouble(rightValue__, rightValue);
                JSStringToNumberNode doStringDouble_stringToDouble__ = this.stringToDouble;
                // A node left by an earlier doDoubleString specialization is reused, so there is
                // one stringToDouble child.
                if (doStringDouble_stringToDouble__ == null) {
                    doStringDouble_stringToDouble__ = insert((JSStringToNumberNode.create()));
                    if (doStringDouble_stringToDouble__ == null) {
                        // For this shared field null means not yet created, so a null from create
                        // cannot be stored.
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.stringToDouble = doStringDouble_stringToDouble__;
                }
                // Only the right type code is recorded; the left is a string and needs none.
                this.state = state_ = state_ | rightValue__ << 21 /* set-implicit-state 2:0 JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */ | 0b100000000 /* add-active JSGreaterOrEqualNode.doStringDouble(TruffleString, double, JSStringToNumberNode) */;
                return JSGreaterOrEqualNode.doStringDouble(leftValue_, rightValue_, doStringDouble_stringToDouble__);
            }
        }
        int leftValue___;
        // leftValue___ is reused later for the BigInt-right case.
        if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */ && (leftValue___ = JSTypesGen.specializeImplicitDouble(leftValue)) != 0) {
            double leftValue_ = JSTypesGen.asImplicitDouble(leftValue___, leftValue);
            if (rightValue instanceof TruffleString) {
                TruffleString rightValue_ = (TruffleString) rightValue;
                JSStringToNumberNode doDoubleString_stringToDouble__ = this.stringToDouble;
                if (doDoubleString_stringToDouble__ == null) {
                    doDoubleString_stringToDouble__ = insert((JSStringToNumberNode.create()));
                    if (doDoubleString_stringToDouble__ == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.stringToDouble = doDoubleString_stringToDouble__;
                }
                // The left code goes into bits 18 to 20 so the dispatch can decode the left number
                // on later calls.
                this.state = state_ = state_ | leftValue___ << 18 /* set-implicit-state 1:0 JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */ | 0b1000000000 /* add-active JSGreaterOrEqualNode.doDoubleString(double, TruffleString, JSStringToNumberNode) */;
                return JSGreaterOrEqualNode.doDoubleString(leftValue_, rightValue_, doDoubleString_stringToDouble__);
            }
        }
        if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
            if (leftValue instanceof TruffleString) {
                TruffleString leftValue_ = (TruffleString) leftValue;
                if (rightValue instanceof BigInt) {
                    BigInt rightValue_ = (BigInt) rightValue;
                    this.state = state_ = state_ | 0b10000000000 /* add-active JSGreaterOrEqualNode.doStringBigInt(TruffleString, BigInt) */;
                    return JSGreaterOrEqualNode.doStringBigInt(leftValue_, rightValue_);
                }
            }
        }
        // The right is tested as string, BigInt, Integer, then implicit double, so an Integer
        // right selects doBigIntAndInt and records no right type code.
        if (leftValue instanceof BigInt) {
            BigInt leftValue_ = (BigInt) leftValue;
            if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                if (rightValue instanceof TruffleString) {
                    TruffleString rightValue_ = (TruffleString) rightValue;
                    this.state = state_ = state_ | 0b100000000000 /* add-active JSGreaterOrEqualNode.doBigIntString(BigInt, TruffleString) */;
                    return JSGreaterOrEqualNode.doBigIntString(leftValue_, rightValue_);
                }
            }
            if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                if (rightValue instanceof BigInt) {
                    BigInt rightValue_ = (BigInt) rightValue;
                    this.state = state_ = state_ | 0b1000000000000 /* add-active JSGreaterOrEqualNode.doBigInt(BigInt, BigInt) */;
                    return JSGreaterOrEqualNode.doBigInt(leftValue_, rightValue_);
                }
            }
            if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                if (rightValue instanceof Integer) {
                    int rightValue_ = (int) rightValue;
                    this.state = state_ = state_ | 0b10000000000000 /* add-active JSGreaterOrEqualNode.doBigIntAndInt(BigInt, int) */;
                    return JSGreaterOrEqualNode.doBigIntAndInt(leftValue_, rightValue_);
                }
            }
            int rightValue__;
            if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                if ((rightValue__ = JSTypesGen.specializeImplicitDouble(rightValue)) != 0) {
                    double rightValue_ = JSTypesGen.asImplicitDouble(rightValue__, rightValue);
                    // The right code is ORed into bits 21 to 23, the same bits doDouble and
                    // doStringDouble use for their right operand.
                    this.state = state_ = state_ | rightValue__ << 21 /* set-implicit-state 2:1 JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */ | 0b100000000000000 /* add-active JSGreaterOrEqualNode.doBigIntAndNumber(BigInt, double) */;
                    return JSGreaterOrEqualNode.doBigIntAndNumber(leftValue_, rightValue_);
                }
            }
        }
        // An int left is tested before the implicit-double form, so an Integer left gets
        // doIntAndBigInt and no left type code.
        if (rightValue instanceof BigInt) {
            BigInt rightValue_ = (BigInt) rightValue;
            if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                if (leftValue instanceof Integer) {
                    int leftValue_ = (int) leftValue;
                    this.state = state_ = state_ | 0b1000000000000000 /* add-active JSGreaterOrEqualNode.doIntAndBigInt(int, BigInt) */;
                    return JSGreaterOrEqualNode.doIntAndBigInt(leftValue_, rightValue_);
                }
            }
            if ((state_ & 0b10000000) == 0 /* is-not doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */) {
                if ((leftValue___ = JSTypesGen.specializeImplicitDouble(leftValue)) != 0) {
                    double leftValue_ = JSTypesGen.asImplicitDouble(leftValue___, leftValue);
                    this.state = state_ = state_ | leftValue___ << 18 /* set-implicit-state 1:1 JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */ | 0b10000000000000000 /* add-active JSGreaterOrEqualNode.doNumberAndBigInt(double, BigInt) */;
                    return JSGreaterOrEqualNode.doNumberAndBigInt(leftValue_, rightValue_);
                }
            }
        }
        // Every typed case missed or was barred by doGeneric; the pair is now split by whether
        // either operand has overloaded operators.
        if (!hasOverloadedOperators(leftValue) && !hasOverloadedOperators(rightValue)) {
            if (!hasOverloadedOperators(leftValue) && !hasOverloadedOperators(rightValue)) {
                // A new holder is built and installed on each pass through here, replacing any
                // earlier one.
                GenericData data = insert(new GenericData());
                // The conversion nodes are adopted by the holder, not directly by this node.
                data.toStringOrNumber1_ = data.insert(JSToStringOrNumberNode.create());
                JSToPrimitiveNode toPrimitive1__ = data.insert(JSToPrimitiveNode.create());
                Objects.requireNonNull(toPrimitive1__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                data.toPrimitive1_ = toPrimitive1__;
                data.toStringOrNumber2_ = data.insert(JSToStringOrNumberNode.create());
                JSToPrimitiveNode toPrimitive2__ = data.insert(JSToPrimitiveNode.create());
                Objects.requireNonNull(toPrimitive2__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                data.toPrimitive2_ = toPrimitive2__;
                data.greaterOrEqualNode_ = data.insert(JSGreaterOrEqualNode.create());
                // All holder children are set before the fence and the publishing write, so code
                // that reads genericCache finds them filled.
                VarHandle.storeStoreFence();
                this.genericCache = data;
                // Dropping these references detaches the nodes of the specializations doGeneric
                // retires.
                this.stringCompareNode = null;
                this.stringToDouble = null;
                // doGeneric replaces the string, string/number and BigInt specializations
                this.state = state_ & ~0b11111111101000000 | 0b10000000 /* add-active JSGreaterOrEqualNode.doGeneric(Object, Object, JSToStringOrNumberNode, JSToPrimitiveNode, JSToStringOrNumberNode, JSToPrimitiveNode, JSGreaterOrEqualNode) */;
                // Called with the locals just created rather than reading them back from the
                // holder.
                return JSGreaterOrEqualNode.doGeneric(leftValue, rightValue, data.toStringOrNumber1_, toPrimitive1__, data.toStringOrNumber2_, toPrimitive2__, data.greaterOrEqualNode_);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.leftNode, this.rightNode}, leftValue, rightValue);
        }
        // Reached when at least one operand has overloaded operators.
        OverloadedData data = insert(new OverloadedData());
        // The operator name comes from the superclass and is passed to
        // createHintNumberLeftToRight.
        JSOverloadedBinaryNode overloadedOperatorNode__ = data.insert(JSOverloadedBinaryNode.createHintNumberLeftToRight(getOverloadedOperatorName()));
        Objects.requireNonNull(overloadedOperatorNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        data.overloadedOperatorNode_ = overloadedOperatorNode__;
        VarHandle.storeStoreFence();
        this.overloadedCache = data;
        // Bit 7 is left untouched, so doGeneric and doOverloaded can both be active; the
        // hasOverloadedOperators guards in the dispatch pick one per call.
        this.state = state_ | 0b100000000000000000 /* add-active JSGreaterOrEqualNode.doOverloaded(Object, Object, OverloadedData, JSOverloadedBinaryNode, JSToBooleanNode) */;
        return JSGreaterOrEqualNode.doOverloaded(leftValue, rightValue, data, overloadedOperatorNode__, INLINED_OVERLOADED_TO_BOOLEAN_NODE_);
    }

    @NeverDefault
    public static JSGreaterOrEqualNode create(JavaScriptNode leftNode, JavaScriptNode rightNode) {
        return new JSGreaterOrEqualNodeGen(leftNode, rightNode);
    }

    @GeneratedBy(JSGreaterOrEqualNode.class)
    @DenyReplace
    private static final class OverloadedData extends Node implements DSLSupport.SpecializationDataNode {

        /**
         * Bits 0 to 14 belong to the inlined to-boolean node, reached through the updater built
         * from this class's lookup.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int overloaded_state_0_;
        /**
         * Set once in executeAndSpecialize, built from the operator name.
         */
        @Node.Child JSOverloadedBinaryNode overloadedOperatorNode_;
        /**
         * Child slot of the inlined to-boolean node, reached through a ReferenceField handle
         * rather than by direct access.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private Node overloaded_toBooleanNode__field1_;

        OverloadedData() {
        }

        /**
         * Gives InlineSupport access to this class's private fields for the StateField and
         * ReferenceField handles.
         */
        private static MethodHandles.Lookup lookup_() {
            return MethodHandles.lookup();
        }
    }

    /**
     * Per-node holder for doGeneric's helpers, installed as one child so all five nodes are
     * published together.
     */
    @GeneratedBy(JSGreaterOrEqualNode.class)
    @DenyReplace
    private static final class GenericData extends Node implements DSLSupport.SpecializationDataNode {

        /**
         * The two conversion pairs, ending in 1 and 2, are passed to doGeneric in that order after
         * the two operands.
         */
        @Node.Child JSToStringOrNumberNode toStringOrNumber1_;
        @Node.Child JSToPrimitiveNode toPrimitive1_;
        @Node.Child JSToStringOrNumberNode toStringOrNumber2_;
        @Node.Child JSToPrimitiveNode toPrimitive2_;
        /**
         * Built by JSGreaterOrEqualNode.create() with no operand nodes and passed to doGeneric as
         * its last argument.
         */
        @Node.Child JSGreaterOrEqualNode greaterOrEqualNode_;

        GenericData() {
        }
    }
}
