/*
 * Node classes for the JSON builtins parse, stringify, rawJSON and isRawJSON, plus inlinable
 * helpers that compute the stringify gap and turn a replacer into a list. Each builtin node
 * evaluates its argument children and then tests a compilation-final state bitmask that records
 * which JSONBuiltins specializations are active. On a match, it calls that method directly with
 * its cached helper nodes. On a miss, it drops to the interpreter, invalidates compiled code, and
 * lets executeAndSpecialize choose a case, create and publish its helpers behind a store-store
 * fence, and set the state bit. Inlined helpers keep their state bits and child references in
 * fields of the node that hosts them.
 */
package com.dallator.oracle.truffle.js.builtins.json;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.api.strings.TruffleStringBuilder;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.CreateDataPropertyNode;
import com.dallator.oracle.truffle.js.nodes.access.ReadElementNode;
import com.dallator.oracle.truffle.js.nodes.array.JSGetLengthNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToIntegerAsIntNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToNumberNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToStringNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.unary.IsCallableNode;
import com.dallator.oracle.truffle.js.nodes.unary.JSIsArrayNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.Strings;
import com.dallator.oracle.truffle.js.runtime.builtins.JSNumberObject;
import com.dallator.oracle.truffle.js.runtime.builtins.JSStringObject;
import com.dallator.oracle.truffle.js.runtime.util.StringBuilderProfile;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Objects;

/**
 * Groups the four builtin node classes and the inline factories for the two helper nodes; every
 * member is a static nested class, so none of them holds a reference to an enclosing instance.
 */
@GeneratedBy(JSONBuiltins.class)
public final class JSONBuiltinsFactory {

    /**
     * Dispatches parse(text, reviver) to one of three JSONBuiltins.JSONParseNode methods.
     * parseString takes a TruffleString text with an undefined reviver. parseUnfiltered takes any
     * text with a non-callable reviver. parse takes a callable reviver. The first argument child
     * supplies the text and the second the reviver.
     */
    @GeneratedBy(JSONBuiltins.JSONParseNode.class)
    public static final class JSONParseNodeGen extends JSONBuiltins.JSONParseNode {

        /**
         * Child that produces the text argument; it is left null when the builtin is built with no
         * argument nodes.
         */
        @Child private JavaScriptNode arguments0_;
        /**
         * Child that produces the reviver argument; it is evaluated on every call, even when the
         * reviver turns out to be undefined.
         */
        @Child private JavaScriptNode arguments1_;
        /**
         * Active-specialization bits: 0b1 is parseString, 0b10 is parseUnfiltered and 0b100 is
         * parse. Compiled code treats this value as a constant, so every change to it happens only
         * after transferToInterpreterAndInvalidate.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Callable test shared by parseUnfiltered and parse; whichever of them activates first
         * creates it, and the other reuses it.
         */
        @Child private IsCallableNode isCallable;
        /**
         * Text conversion node shared the same way as isCallable; it stays null until one of the
         * two reviver-aware cases has activated.
         */
        @Child private JSToStringNode toStringNode;
        /**
         * Wrapper-property creator used only by parse; it is written once, when parse activates,
         * and read on each parse call after that.
         */
        @Child private CreateDataPropertyNode parse_createWrapperPropertyNode_;

        /**
         * Takes the first two argument nodes. A null array, or an array shorter than a position,
         * leaves the matching child null.
         */
        private JSONParseNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && 0 < argumentNodes.length
                    ? argumentNodes[0]
                    : null;
            this.arguments1_ = argumentNodes != null && 1 < argumentNodes.length
                    ? argumentNodes[1]
                    : null;
        }

        /**
         * Builds a new array on each call that holds both children in argument order, nulls
         * included.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.arguments0_, this.arguments1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is read once, before the arguments run, so one consistent bitmask guides
            // the whole dispatch of this call.
            int stateValue0 = this.state_0_;
            // Both arguments are evaluated exactly once here, and the values are handed to
            // executeAndSpecialize on a miss. Argument side effects therefore never repeat when
            // the node respecializes.
            Object argumentValue0 = this.arguments0_.execute(frameValue);
            Object argumentValue1 = this.arguments1_.execute(frameValue);
            // Zero means no case has run yet, so the call skips every test and goes straight to
            // specialization.
            if (stateValue0 != 0 /* is-active parseString(TruffleString, Object), parseUnfiltered(Object, Object, IsCallableNode, JSToStringNode), parse(Object, Object, IsCallableNode, JSToStringNode, CreateDataPropertyNode) */) {
                // parseString needs its bit plus both of its guards: a TruffleString text and an
                // undefined reviver. For example, a string text with no reviver and a state of 0b1
                // returns here without touching any cached child.
                if ((stateValue0 & 0b1) != 0 /* is-state_0 parseString(TruffleString, Object) && JSGuards.isUndefined(reviver) */ && argumentValue0 instanceof TruffleString && JSGuards.isUndefined(argumentValue1)) {
                    TruffleString string = (TruffleString) argumentValue0;
                    return parseString(string, argumentValue1);
                }
                // Bits 0b110 cover the two reviver-aware cases, which share the isCallable and
                // toStringNode children read below.
                if ((stateValue0 & 0b110) != 0 /* is-active parseUnfiltered(Object, Object, IsCallableNode, JSToStringNode), parse(Object, Object, IsCallableNode, JSToStringNode, CreateDataPropertyNode) */) {
                    if ((stateValue0 & 0b10) != 0 /* is-state_0 parseUnfiltered(Object, Object, IsCallableNode, JSToStringNode) */) {
                        IsCallableNode callableNode__ = this.isCallable;
                        // A null shared node means it was never published. This case cannot run
                        // yet, so control falls through to the later checks.
                        if (callableNode__ != null) {
                            JSToStringNode stringNode_ = this.toStringNode;
                            // parseUnfiltered applies only when the reviver is not callable, which
                            // includes undefined. Once the parseString bit has been cleared, this
                            // branch also serves plain string texts.
                            if (stringNode_ != null && !callableNode__.executeBoolean(argumentValue1)) {
                                return parseUnfiltered(argumentValue0, argumentValue1, callableNode__, stringNode_);
                            }
                        }
                    }
                    if ((stateValue0 & 0b100) != 0 /* is-state_0 parse(Object, Object, IsCallableNode, JSToStringNode, CreateDataPropertyNode) */) {
                        IsCallableNode callableNode__1 = this.isCallable;
                        if (callableNode__1 != null) {
                            JSToStringNode stringNode__1 = this.toStringNode;
                            if (stringNode__1 != null) {
                                // The loop runs at most once. Each break abandons the parse case,
                                // so the call ends in specialization.
                                while (true) {
                                    CreateDataPropertyNode createWrapperPropertyNode__ = this.parse_createWrapperPropertyNode_;
                                    if (createWrapperPropertyNode__ == null) {
                                        break;
                                    }
                                    // parse requires a callable reviver, for example a function
                                    // passed as the second argument.
                                    if (!callableNode__1.executeBoolean(argumentValue1)) {
                                        break;
                                    }
                                    return parse(argumentValue0, argumentValue1, callableNode__1, stringNode__1, createWrapperPropertyNode__);
                                }
                            }
                        }
                    }
                }
            }
            // No active case matched. Compiled code is dropped first because the state and the
            // cached children are about to change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue0, argumentValue1);
        }

        /**
         * Picks the first fitting case, in the order parseString, parseUnfiltered, parse, using
         * the already evaluated arguments. It caches what that case needs, records the case's bit
         * and runs it. Shared children are created on demand and stored only while their field is
         * still null, so a node created for an earlier case is reused.
         */
        private Object executeAndSpecialize(Object argumentValue0, Object argumentValue1) {
            int stateValue0 = this.state_0_;
            // parseString is never added again once parseUnfiltered is active. parseUnfiltered
            // accepts the same inputs, and it cleared the parseString bit when it was added.
            if ((stateValue0 & 0b10) == 0 /* is-not-state_0 parseUnfiltered(Object, Object, IsCallableNode, JSToStringNode) */  && argumentValue0 instanceof TruffleString) {
                TruffleString string = (TruffleString) argumentValue0;
                if (JSGuards.isUndefined(argumentValue1)) {
                    this.state_0_ = stateValue0 | 0b1 /* add-state_0 parseString(TruffleString, Object) */;
                    return parseString(string, argumentValue1);
                }
            }
            IsCallableNode callableNode__ = this.isCallable;
            // Reuses the shared callable test if one exists. Otherwise insert adopts a fresh one
            // into this node's tree before the reviver is probed with it.
            if (callableNode__ == null) {
                callableNode__ = this.insert((IsCallableNode.create()));
                // A null result cannot be cached, because a null field is what marks a shared slot
                // as uninitialized.
                if (callableNode__ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            // A non-callable reviver selects parseUnfiltered. This includes an undefined reviver
            // paired with a non-string text, which parseString does not accept.
            if (!callableNode__.executeBoolean(argumentValue1)) {
                // The node is stored only if no earlier case published one. The fence orders the
                // node's construction before the reference becomes visible to other threads or to
                // compiled code.
                if (this.isCallable == null) {
                    VarHandle.storeStoreFence();
                    this.isCallable = callableNode__;
                }
                JSToStringNode stringNode__ = this.toStringNode;
                if (stringNode__ == null) {
                    stringNode__ = super.insert((JSToStringNode.create()));
                    if (stringNode__ == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.toStringNode == null) {
                    VarHandle.storeStoreFence();
                    this.toStringNode = stringNode__;
                }
                // 0xfffffffe clears bit 0 while 0b10 is added, so parseUnfiltered replaces
                // parseString. For example, a state of 0b1 becomes 0b10, and a state of 0b101
                // becomes 0b110.
                this.state_0_ = (stateValue0 & 0xfffffffe) | 0b10 /* remove-state_0 parseString(TruffleString, Object) add-state_0 parseUnfiltered(Object, Object, IsCallableNode, JSToStringNode) */;
                return parseUnfiltered(argumentValue0, argumentValue1, callableNode__, stringNode__);
            }
            // Reached only when the reviver tested as callable, so parse is the last remaining
            // candidate.
            IsCallableNode callableNode__1 = this.isCallable;
            if (callableNode__1 == null) {
                callableNode__1 = this.insert((IsCallableNode.create()));
                if (callableNode__1 == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            // The callable test runs again on the same reviver. A false result here means no case
            // fits, and the values are reported together with both argument nodes.
            if (!(callableNode__1.executeBoolean(argumentValue1))) {
                throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_}, argumentValue0, argumentValue1);
            }
            if (this.isCallable == null) {
                VarHandle.storeStoreFence();
                this.isCallable = callableNode__1;
            }
            JSToStringNode stringNode__1 = this.toStringNode;
            if (stringNode__1 == null) {
                stringNode__1 = super.insert((JSToStringNode.create()));
                if (stringNode__1 == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (this.toStringNode == null) {
                VarHandle.storeStoreFence();
                this.toStringNode = stringNode__1;
            }
            // parse owns its wrapper-property creator, built for the current context with an
            // empty-string key. Unlike the shared nodes, it is not looked up first but always
            // created fresh here.
            CreateDataPropertyNode createWrapperPropertyNode__ = super.insert((CreateDataPropertyNode.create(getContext(), Strings.EMPTY_STRING)));
            Objects.requireNonNull(createWrapperPropertyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The order is fence, field, then state bit, so the cached creator is visible before
            // execute can see the parse bit that leads to reading it.
            VarHandle.storeStoreFence();
            this.parse_createWrapperPropertyNode_ = createWrapperPropertyNode__;
            this.state_0_ = stateValue0 | 0b100 /* add-state_0 parse(Object, Object, IsCallableNode, JSToStringNode, CreateDataPropertyNode) */;
            return parse(argumentValue0, argumentValue1, callableNode__1, stringNode__1, createWrapperPropertyNode__);
        }

        /**
         * Entry point that builds the parse node for a builtin. NeverDefault states that the
         * result is never null.
         */
        @NeverDefault
        public static JSONBuiltins.JSONParseNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSONParseNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Dispatches stringify(value, replacer, space) to three JSONBuiltins.JSONStringifyNode
     * methods. stringifyNoReplacer takes non-string values with no replacer, stringifyWithReplacer
     * takes any defined replacer, and stringifyAStringNoReplacer takes a TruffleString value with
     * no replacer. The gap helper and the replacer-list helper are inlined, so their state lives
     * in this node or in its replacer data node.
     */
    @GeneratedBy(JSONBuiltins.JSONStringifyNode.class)
    public static final class JSONStringifyNodeGen extends JSONBuiltins.JSONStringifyNode {

        /**
         * Handle to this node's own state_0_. The low three bits mark the stringify cases, and the
         * range above them is lent to the inlined no-replacer gap helper.
         */
        private static final InlineSupport.StateField STATE_0_JSONStringifyNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Handle to the state int of StringifyWithReplacerData. It is obtained through that
         * class's lookup because the field is private to it.
         */
        private static final InlineSupport.StateField STRINGIFY_WITH_REPLACER_JS_ON_STRINGIFY_NODE_STRINGIFY_WITH_REPLACER_STATE_0_UPDATER = InlineSupport.StateField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_state_0_");
        /**
         * Gap helper for the no-replacer case. It gets seven state bits starting at bit 3 of
         * state_0_, so bits 3 to 9, plus the six stringifyNoReplacer_getGapNode fields in the
         * order the helper reads them. This single instance is shared, and per-node data is
         * reached through the host node passed to it.
         */
        private static final JSONBuiltins.GetGapNode INLINED_STRINGIFY_NO_REPLACER_GET_GAP_NODE_ = GetGapNodeGen.inline(InlineSupport.InlineTarget.create(JSONBuiltins.GetGapNode.class, STATE_0_JSONStringifyNode_UPDATER.subUpdater(3, 7), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "stringifyNoReplacer_getGapNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "stringifyNoReplacer_getGapNode__field2_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "stringifyNoReplacer_getGapNode__field3_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "stringifyNoReplacer_getGapNode__field4_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "stringifyNoReplacer_getGapNode__field5_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "stringifyNoReplacer_getGapNode__field6_", Node.class)));
        /**
         * Gap helper for the replacer case. It uses bits 0 to 6 of the data node's state and that
         * node's six gap fields, not any field of this node.
         */
        private static final JSONBuiltins.GetGapNode INLINED_STRINGIFY_WITH_REPLACER_GET_GAP_NODE_ = GetGapNodeGen.inline(InlineSupport.InlineTarget.create(JSONBuiltins.GetGapNode.class, STRINGIFY_WITH_REPLACER_JS_ON_STRINGIFY_NODE_STRINGIFY_WITH_REPLACER_STATE_0_UPDATER.subUpdater(0, 7), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_getGapNode__field1_", Node.class), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_getGapNode__field2_", Node.class), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_getGapNode__field3_", Node.class), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_getGapNode__field4_", Node.class), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_getGapNode__field5_", Node.class), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_getGapNode__field6_", Node.class)));
        /**
         * Replacer-list helper that uses bit 7 of the same data-node state, just past the gap
         * helper's seven bits, plus three reference fields. The two bit ranges must stay disjoint,
         * or each helper would overwrite the other's state.
         */
        private static final JSONBuiltins.ToReplacerListNode INLINED_STRINGIFY_WITH_REPLACER_TO_REPLACER_LIST_NODE_ = ToReplacerListNodeGen.inline(InlineSupport.InlineTarget.create(JSONBuiltins.ToReplacerListNode.class, STRINGIFY_WITH_REPLACER_JS_ON_STRINGIFY_NODE_STRINGIFY_WITH_REPLACER_STATE_0_UPDATER.subUpdater(7, 1), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_toReplacerListNode__field1_", Node.class), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_toReplacerListNode__field2_", Node.class), InlineSupport.ReferenceField.create(StringifyWithReplacerData.lookup_(), "stringifyWithReplacer_toReplacerListNode__field3_", Node.class)));

        /**
         * Children for value, replacer and space, filled from the argument array the same way as
         * in the parse node.
         */
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;
        /**
         * Bits 0b1, 0b10 and 0b100 mark the three stringify cases, and bits 3 to 9 belong to the
         * inlined gap helper. The helper writes those bits through the static handle, which is why
         * the field is marked unsafe-accessed.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Six child slots owned by the no-replacer gap helper. Slots 1 to 6 hold, in turn, the
         * to-integer, from-byte-array, switch-encoding, substring, number-object to-number and
         * string-object to-string nodes.
         */
        @Child @InlineSupport.UnsafeAccessedField private Node stringifyNoReplacer_getGapNode__field1_;
        @Child @InlineSupport.UnsafeAccessedField private Node stringifyNoReplacer_getGapNode__field2_;
        @Child @InlineSupport.UnsafeAccessedField private Node stringifyNoReplacer_getGapNode__field3_;
        @Child @InlineSupport.UnsafeAccessedField private Node stringifyNoReplacer_getGapNode__field4_;
        @Child @InlineSupport.UnsafeAccessedField private Node stringifyNoReplacer_getGapNode__field5_;
        @Child @InlineSupport.UnsafeAccessedField private Node stringifyNoReplacer_getGapNode__field6_;
        /**
         * Cache for stringifyWithReplacer; it stays null until the first call with a defined
         * replacer.
         */
        @Child private StringifyWithReplacerData stringifyWithReplacer_cache;
        /**
         * Cache for stringifyAStringNoReplacer; it stays null until a string value is stringified
         * without a replacer.
         */
        @Child private StringifyAStringNoReplacerData stringifyAStringNoReplacer_cache;

        /**
         * Copies up to three argument nodes; any position the array does not reach stays null.
         */
        private JSONStringifyNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && 0 < argumentNodes.length
                    ? argumentNodes[0]
                    : null;
            this.arguments1_ = argumentNodes != null && 1 < argumentNodes.length
                    ? argumentNodes[1]
                    : null;
            this.arguments2_ = argumentNodes != null && 2 < argumentNodes.length
                    ? argumentNodes[2]
                    : null;
        }

        /**
         * Builds a new array on each call that holds the three children in argument order.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.arguments0_, this.arguments1_, this.arguments2_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // One state read guards the whole dispatch, and all three arguments are evaluated
            // before any test so they run exactly once.
            int stateValue0 = this.state_0_;
            Object argumentValue0 = this.arguments0_.execute(frameValue);
            Object argumentValue1 = this.arguments1_.execute(frameValue);
            Object argumentValue2 = this.arguments2_.execute(frameValue);
            // Only the low three bits are tested here. The higher bits record the gap helper's
            // progress, not a stringify case.
            if ((stateValue0 & 0b111) != 0 /* is-active stringifyNoReplacer(Object, Object, Object, GetGapNode), stringifyWithReplacer(Object, Object, Object, StringifyWithReplacerData, GetGapNode, IsCallableNode, JSIsArrayNode, ToReplacerListNode), stringifyAStringNoReplacer(TruffleString, Object, Object, StringBuilderProfile, ReadCharUTF16Node, AppendCharUTF16Node, AppendStringNode, AppendSubstringByteIndexNode, ToStringNode) */) {
                if ((stateValue0 & 0b11) != 0 /* is-active stringifyNoReplacer(Object, Object, Object, GetGapNode), stringifyWithReplacer(Object, Object, Object, StringifyWithReplacerData, GetGapNode, IsCallableNode, JSIsArrayNode, ToReplacerListNode) */) {
                    // Matches a non-string value with an undefined replacer. For example,
                    // stringifying a plain object with bit 0b1 set returns here. String values
                    // fall through to the 0b100 case instead.
                    if ((stateValue0 & 0b1) != 0 /* is-state_0 stringifyNoReplacer(Object, Object, Object, GetGapNode) && !(JSGuards.isString(value)) && JSGuards.isUndefined(replacer) */ && !JSGuards.isString(argumentValue0) && JSGuards.isUndefined(argumentValue1)) {
                        // Passes the shared helper instance, which reads its bits and children
                        // from this node through the static handles.
                        return stringifyNoReplacer(argumentValue0, argumentValue1, argumentValue2, INLINED_STRINGIFY_NO_REPLACER_GET_GAP_NODE_);
                    }
                    // Needs the replacer data to be published and the replacer to be defined; the
                    // value itself may be of any kind.
                    if ((stateValue0 & 0b10) != 0 /* is-state_0 stringifyWithReplacer(Object, Object, Object, StringifyWithReplacerData, GetGapNode, IsCallableNode, JSIsArrayNode, ToReplacerListNode) */) {
                        StringifyWithReplacerData s0_ = this.stringifyWithReplacer_cache;
                        if (s0_ != null && !JSGuards.isUndefined(argumentValue1)) {
                            // The callable and array-like tests are plain fields of the data node.
                            // The two inlined helpers find their own fields in that same node,
                            // because their handles are bound to its class.
                            return stringifyWithReplacer(argumentValue0, argumentValue1, argumentValue2, s0_, INLINED_STRINGIFY_WITH_REPLACER_GET_GAP_NODE_, s0_.isCallableNode_, s0_.isArrayNode_, INLINED_STRINGIFY_WITH_REPLACER_TO_REPLACER_LIST_NODE_);
                        }
                    }
                }
                // Matches a TruffleString value with an undefined replacer; all six cached entries
                // come from the string data node.
                if ((stateValue0 & 0b100) != 0 /* is-state_0 stringifyAStringNoReplacer(TruffleString, Object, Object, StringBuilderProfile, ReadCharUTF16Node, AppendCharUTF16Node, AppendStringNode, AppendSubstringByteIndexNode, ToStringNode) */ && argumentValue0 instanceof TruffleString) {
                    StringifyAStringNoReplacerData s1_ = this.stringifyAStringNoReplacer_cache;
                    if (s1_ != null && JSGuards.isUndefined(argumentValue1)) {
                        TruffleString string = (TruffleString) argumentValue0;
                        return stringifyAStringNoReplacer(string, argumentValue1, argumentValue2, s1_.stringBuilderProfile_, s1_.readCharNode_, s1_.appendRawValueNode_, s1_.appendStringNode_, s1_.appendSubstringNode_, s1_.builderToStringNode_);
                    }
                }
            }
            // No case fit, so compiled code is left before the state and caches change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue0, argumentValue1, argumentValue2);
        }

        /**
         * Tries, in order, a non-string value with no replacer, then any defined replacer, then a
         * TruffleString with no replacer. The only inputs left after these are an undefined
         * replacer with a value that JSGuards.isString accepts but that is not a TruffleString,
         * and those are reported as unsupported.
         */
        private Object executeAndSpecialize(Object argumentValue0, Object argumentValue1, Object argumentValue2) {
            int stateValue0 = this.state_0_;
            if (!JSGuards.isString(argumentValue0) && JSGuards.isUndefined(argumentValue1)) {
                // stringifyNoReplacer caches nothing itself. Its gap helper specializes lazily
                // within bits 3 to 9 of this same state word.
                this.state_0_ = stateValue0 | 0b1 /* add-state_0 stringifyNoReplacer(Object, Object, Object, GetGapNode) */;
                return stringifyNoReplacer(argumentValue0, argumentValue1, argumentValue2, INLINED_STRINGIFY_NO_REPLACER_GET_GAP_NODE_);
            }
            JSONBuiltins.ToReplacerListNode toReplacerList_ = null;
            if (!JSGuards.isUndefined(argumentValue1)) {
                // The data node is inserted before its children, so the later inserts on s0_ adopt
                // those children under it rather than under this node.
                StringifyWithReplacerData s0_ = super.insert((new StringifyWithReplacerData()));
                StringifyWithReplacerData stringifyWithReplacerData_ = s0_;
                IsCallableNode callableNode__ = s0_.insert((IsCallableNode.create()));
                Objects.requireNonNull(callableNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                s0_.isCallableNode_ = callableNode__;
                // The array-like test comes from createIsArrayLike and is stored without a null
                // check, unlike the callable test above it.
                s0_.isArrayNode_ = s0_.insert((JSIsArrayNode.createIsArrayLike()));
                // The data node's children are complete before the fence, so the published cache
                // is never seen half filled.
                VarHandle.storeStoreFence();
                this.stringifyWithReplacer_cache = s0_;
                this.state_0_ = stateValue0 | 0b10 /* add-state_0 stringifyWithReplacer(Object, Object, Object, StringifyWithReplacerData, GetGapNode, IsCallableNode, JSIsArrayNode, ToReplacerListNode) */;
                return stringifyWithReplacer(argumentValue0, argumentValue1, argumentValue2, stringifyWithReplacerData_, INLINED_STRINGIFY_WITH_REPLACER_GET_GAP_NODE_, callableNode__, s0_.isArrayNode_, INLINED_STRINGIFY_WITH_REPLACER_TO_REPLACER_LIST_NODE_);
            }
            if (argumentValue0 instanceof TruffleString && JSGuards.isUndefined(argumentValue1)) {
                TruffleString string = (TruffleString) argumentValue0;
                // Follows the same pattern for the string case: insert the holder, fill every
                // slot, fence, publish, then set 0b100.
                StringifyAStringNoReplacerData s1_ = super.insert((new StringifyAStringNoReplacerData()));
                // The profile comes from the inherited createStringBuilderProfile. It is a
                // compilation-final value, not a child node, so it needs no insert.
                s1_.stringBuilderProfile_ = (createStringBuilderProfile());
                TruffleString.ReadCharUTF16Node readCharNode__ = s1_.insert((TruffleString.ReadCharUTF16Node.create()));
                Objects.requireNonNull(readCharNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                s1_.readCharNode_ = readCharNode__;
                TruffleStringBuilder.AppendCharUTF16Node appendRawValueNode__ = s1_.insert((TruffleStringBuilder.AppendCharUTF16Node.create()));
                Objects.requireNonNull(appendRawValueNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                s1_.appendRawValueNode_ = appendRawValueNode__;
                TruffleStringBuilder.AppendStringNode appendStringNode__ = s1_.insert((TruffleStringBuilder.AppendStringNode.create()));
                Objects.requireNonNull(appendStringNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                s1_.appendStringNode_ = appendStringNode__;
                TruffleStringBuilder.AppendSubstringByteIndexNode appendSubstringNode__ = s1_.insert((TruffleStringBuilder.AppendSubstringByteIndexNode.create()));
                Objects.requireNonNull(appendSubstringNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                s1_.appendSubstringNode_ = appendSubstringNode__;
                TruffleStringBuilder.ToStringNode builderToStringNode__ = s1_.insert((TruffleStringBuilder.ToStringNode.create()));
                Objects.requireNonNull(builderToStringNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                s1_.builderToStringNode_ = builderToStringNode__;
                VarHandle.storeStoreFence();
                this.stringifyAStringNoReplacer_cache = s1_;
                this.state_0_ = stateValue0 | 0b100 /* add-state_0 stringifyAStringNoReplacer(TruffleString, Object, Object, StringBuilderProfile, ReadCharUTF16Node, AppendCharUTF16Node, AppendStringNode, AppendSubstringByteIndexNode, ToStringNode) */;
                // The fresh locals are passed directly; they are the same objects just stored in
                // s1_.
                return stringifyAStringNoReplacer(string, argumentValue1, argumentValue2, s1_.stringBuilderProfile_, readCharNode__, appendRawValueNode__, appendStringNode__, appendSubstringNode__, builderToStringNode__);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_, this.arguments2_}, argumentValue0, argumentValue1, argumentValue2);
        }

        /**
         * Entry point that builds the stringify node for a builtin, with a non-null result.
         */
        @NeverDefault
        public static JSONBuiltins.JSONStringifyNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSONStringifyNodeGen(context, builtin, argumentNodes);
        }

        /**
         * Per-node cache for stringifyWithReplacer. Its state int packs gap-helper bits 0 to 6 and
         * the replacer-list bit 7. DenyReplace forbids replacing this node, so the field layout
         * the static handles depend on stays the one they were created for.
         */
        @GeneratedBy(JSONBuiltins.JSONStringifyNode.class)
        @DenyReplace
        private static final class StringifyWithReplacerData extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * Written only through the static StateField handle in the enclosing class, never
             * directly.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int stringifyWithReplacer_state_0_;
            /**
             * Six gap-helper child slots, in the same slot order as in the no-replacer case.
             */
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_getGapNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_getGapNode__field2_;
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_getGapNode__field3_;
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_getGapNode__field4_;
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_getGapNode__field5_;
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_getGapNode__field6_;
            /**
             * Read directly as s0_.isCallableNode_ by execute and set once, when the replacer case
             * activates.
             */
            @Child IsCallableNode isCallableNode_;
            @Child JSIsArrayNode isArrayNode_;
            /**
             * Three child slots for the replacer-list helper, holding the length reader, the
             * element reader and the to-string node in that order.
             */
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_toReplacerListNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_toReplacerListNode__field2_;
            @Child @InlineSupport.UnsafeAccessedField private Node stringifyWithReplacer_toReplacerListNode__field3_;

            StringifyWithReplacerData() {
            }

            /**
             * Returns a lookup created inside this class, which the enclosing class's static
             * handles need in order to reach its private fields.
             */
            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }

        }

        /**
         * Per-node cache for stringifyAStringNoReplacer. It holds a builder profile and five nodes
         * for reading characters, appending to the builder and producing the result.
         */
        @GeneratedBy(JSONBuiltins.JSONStringifyNode.class)
        @DenyReplace
        private static final class StringifyAStringNoReplacerData extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * Marked compilation-final because it is not a child node but must still be constant
             * in compiled code.
             */
            @CompilerDirectives.CompilationFinal StringBuilderProfile stringBuilderProfile_;
            @Child TruffleString.ReadCharUTF16Node readCharNode_;
            @Child TruffleStringBuilder.AppendCharUTF16Node appendRawValueNode_;
            @Child TruffleStringBuilder.AppendStringNode appendStringNode_;
            @Child TruffleStringBuilder.AppendSubstringByteIndexNode appendSubstringNode_;
            @Child TruffleStringBuilder.ToStringNode builderToStringNode_;

            StringifyAStringNoReplacerData() {
            }

        }
    }

    /**
     * Handles rawJSON(text) with a single specialization, rawJSON, which needs one cached
     * to-string conversion.
     */
    @GeneratedBy(JSONBuiltins.JSONRawJSONNode.class)
    public static final class JSONRawJSONNodeGen extends JSONBuiltins.JSONRawJSONNode {

        @Child private JavaScriptNode arguments0_;
        /**
         * Bit 0b1 is set only after toStringNode_ has been published.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Child private JSToStringNode toStringNode_;

        private JSONRawJSONNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && 0 < argumentNodes.length
                    ? argumentNodes[0]
                    : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.arguments0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = this.state_0_;
            Object argumentValue0 = this.arguments0_.execute(frameValue);
            // Requires both the bit and a non-null child; otherwise the call goes to
            // specialization.
            if (stateValue0 != 0 /* is-active rawJSON(Object, JSToStringNode) */) {
                JSToStringNode stringNode__ = this.toStringNode_;
                if (stringNode__ != null) {
                    return rawJSON(argumentValue0, stringNode__);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue0);
        }

        /**
         * Reached only before the first specialization completes, so it always inserts a new
         * conversion node, fences, stores it and then sets the bit.
         */
        private Object executeAndSpecialize(Object argumentValue0) {
            int stateValue0 = this.state_0_;
            JSToStringNode stringNode__ = super.insert((JSToStringNode.create()));
            Objects.requireNonNull(stringNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toStringNode_ = stringNode__;
            this.state_0_ = stateValue0 | 0b1 /* add-state_0 rawJSON(Object, JSToStringNode) */;
            return rawJSON(argumentValue0, stringNode__);
        }

        @NeverDefault
        public static JSONBuiltins.JSONRawJSONNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSONRawJSONNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Handles isRawJSON(value) with no state or cache; each call forwards the evaluated argument
     * to the static isRawJSON.
     */
    @GeneratedBy(JSONBuiltins.JSONIsRawJSONNode.class)
    public static final class JSONIsRawJSONNodeGen extends JSONBuiltins.JSONIsRawJSONNode {

        @Child private JavaScriptNode arguments0_;

        private JSONIsRawJSONNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && 0 < argumentNodes.length
                    ? argumentNodes[0]
                    : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.arguments0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            Object argumentValue0 = this.arguments0_.execute(frameValue);
            return JSONBuiltins.JSONIsRawJSONNode.isRawJSON(argumentValue0);
        }

        @NeverDefault
        public static JSONBuiltins.JSONIsRawJSONNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSONIsRawJSONNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Provides inline(), which binds a GetGapNode to state and child fields owned by a host node.
     */
    @GeneratedBy(JSONBuiltins.GetGapNode.class)
    static final class GetGapNodeGen {

        /**
         * The required fields are seven state bits followed by six node references, which the host
         * supplies in that order through its InlineTarget. The returned helper holds only field
         * handles.
         */
        @NeverDefault
        public static JSONBuiltins.GetGapNode inline(@InlineSupport.RequiredFields({@InlineSupport.RequiredField(bits = 7, value = InlineSupport.StateField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class)}) InlineSupport.InlineTarget inliningTarget) {
            return new Inlined(inliningTarget);
        }

        /**
         * Shared, unadoptable gap helper that converts the space argument into a gap string
         * through one of seven JSONBuiltins.GetGapNode methods. One instance serves every host
         * node, so all per-node state is reached through the inliningTarget argument.
         */
        @GeneratedBy(JSONBuiltins.GetGapNode.class)
        @DenyReplace
        private static final class Inlined extends JSONBuiltins.GetGapNode implements UnadoptableNode {

            /**
             * State handle at index 0 of the target. The bits are 0b1 doUndefined, 0b10
             * doNumberObject, 0b100 doStringObject, 0b1000 doNumber, 0b10000 doLong, 0b100000
             * doString and 0b1000000 doOther.
             */
            private final InlineSupport.StateField state_0_;
            /**
             * Shared by doNumberObject, doNumber and doLong, as are fromByteArrayNode and
             * switchEncodingNode below; whichever of those cases runs first creates it.
             */
            private final InlineSupport.ReferenceField<JSToIntegerAsIntNode> toIntegerNode;
            private final InlineSupport.ReferenceField<TruffleString.FromByteArrayNode> fromByteArrayNode;
            private final InlineSupport.ReferenceField<TruffleString.SwitchEncodingNode> switchEncodingNode;
            /**
             * Shared by doStringObject and doString.
             */
            private final InlineSupport.ReferenceField<TruffleString.SubstringByteIndexNode> substringNode;
            /**
             * Used only by doNumberObject, just as stringObject_toStringNode_ is used only by
             * doStringObject.
             */
            private final InlineSupport.ReferenceField<JSToNumberNode> numberObject_toNumberNode_;
            private final InlineSupport.ReferenceField<JSToStringNode> stringObject_toStringNode_;

            /**
             * Takes handles by index. Indexes 1 to 6 must match the order of the reference fields
             * the host passes to InlineTarget.create.
             */
            private Inlined(InlineSupport.InlineTarget inliningTarget) {
                assert inliningTarget.getTargetClass().isAssignableFrom(JSONBuiltins.GetGapNode.class);
                this.state_0_ = inliningTarget.getState(0, 7);
                this.toIntegerNode = inliningTarget.getReference(1, JSToIntegerAsIntNode.class);
                this.fromByteArrayNode = inliningTarget.getReference(2, TruffleString.FromByteArrayNode.class);
                this.switchEncodingNode = inliningTarget.getReference(3, TruffleString.SwitchEncodingNode.class);
                this.substringNode = inliningTarget.getReference(4, TruffleString.SubstringByteIndexNode.class);
                this.numberObject_toNumberNode_ = inliningTarget.getReference(5, JSToNumberNode.class);
                this.stringObject_toStringNode_ = inliningTarget.getReference(6, JSToStringNode.class);
            }

            /** Whether no specialization other than doOther that is not yet active matches the value. */
            private boolean fallbackGuard_(int state, Node node, Object value) {
                // For example, with only doOther active (0b1000000) and a TruffleString value, the
                // doString bit is clear and the type matches. This returns false, so execute falls
                // through to specialization, which adds doString.
                if ((state & 0b1) == 0 /* is-not-state_0 doUndefined(Object) */ && (JSGuards.isUndefined(value))) {
                    return false;
                } else if ((state & 0b10) == 0 /* is-not-state_0 doNumberObject(JSNumberObject, JSToNumberNode, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */ && value instanceof JSNumberObject) {
                    return false;
                } else if ((state & 0b100) == 0 /* is-not-state_0 doStringObject(JSStringObject, JSToStringNode, TruffleString.SubstringByteIndexNode) */ && value instanceof JSStringObject) {
                    return false;
                } else if ((state & 0b1000) == 0 /* is-not-state_0 doNumber(Object, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */ && JSGuards.isNumber(value)) {
                    return false;
                } else if ((state & 0b10000) == 0 /* is-not-state_0 doLong(long, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */ && value instanceof Long) {
                    return false;
                } else if ((state & 0b100000) == 0 /* is-not-state_0 doString(TruffleString, TruffleString.SubstringByteIndexNode) */ && value instanceof TruffleString) {
                    return false;
                }
                return true;
            }

            @Override
            public TruffleString execute(Node inliningTarget, Object value) {
                // State is read from the host node given as inliningTarget, never from this shared
                // instance.
                int stateValue0 = state_0_.get(inliningTarget);
                if (stateValue0 != 0 /* is-active doUndefined(Object), doNumberObject(JSNumberObject, JSToNumberNode, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode), doStringObject(JSStringObject, JSToStringNode, TruffleString.SubstringByteIndexNode), doNumber(Object, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode), doLong(long, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode), doString(TruffleString, TruffleString.SubstringByteIndexNode), doOther(Object) */) {
                    if ((stateValue0 & 0b1) != 0 /* is-state_0 doUndefined(Object) */ && (JSGuards.isUndefined(value))) {
                        return JSONBuiltins.GetGapNode.doUndefined(value);
                    }
                    // Number objects are tested before plain numbers. The case needs all four of
                    // its nodes, and any handle that is still null breaks out toward
                    // specialization.
                    if ((stateValue0 & 0b10) != 0 /* is-state_0 doNumberObject(JSNumberObject, JSToNumberNode, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */ && value instanceof JSNumberObject) {
                        JSNumberObject numberObj = (JSNumberObject) value;
                        // Single-pass loop; each break abandons this case and moves on to the next
                        // bit test.
                        while (true) {
                            JSToNumberNode toNumber = numberObject_toNumberNode_.get(inliningTarget);
                            if (toNumber == null) {
                                break;
                            }
                            JSToIntegerAsIntNode toIntegerNode__ = this.toIntegerNode.get(inliningTarget);
                            if (toIntegerNode__ == null) {
                                break;
                            }
                            TruffleString.FromByteArrayNode fromByteArrayNode__ = this.fromByteArrayNode.get(inliningTarget);
                            if (fromByteArrayNode__ == null) {
                                break;
                            }
                            TruffleString.SwitchEncodingNode switchEncodingNode__ = this.switchEncodingNode.get(inliningTarget);
                            if (switchEncodingNode__ == null) {
                                break;
                            }
                            return JSONBuiltins.GetGapNode.doNumberObject(numberObj, toNumber, toIntegerNode__, fromByteArrayNode__, switchEncodingNode__);
                        }
                    }
                    if ((stateValue0 & 0b100) != 0 /* is-state_0 doStringObject(JSStringObject, JSToStringNode, TruffleString.SubstringByteIndexNode) */ && value instanceof JSStringObject) {
                        JSStringObject stringObj = (JSStringObject) value;
                        while (true) {
                            JSToStringNode toStringNode = stringObject_toStringNode_.get(inliningTarget);
                            if (toStringNode == null) {
                                break;
                            }
                            TruffleString.SubstringByteIndexNode substringNode__ = this.substringNode.get(inliningTarget);
                            if (substringNode__ == null) {
                                break;
                            }
                            return JSONBuiltins.GetGapNode.doStringObject(stringObj, toStringNode, substringNode__);
                        }
                    }
                    // The doNumber guard is checked only after its nodes are loaded. A value that
                    // is not a number breaks out to the following cases.
                    if ((stateValue0 & 0b1000) != 0 /* is-state_0 doNumber(Object, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */) {
                        while (true) {
                            JSToIntegerAsIntNode toIntegerNode__1 = this.toIntegerNode.get(inliningTarget);
                            if (toIntegerNode__1 == null) {
                                break;
                            }
                            TruffleString.FromByteArrayNode fromByteArrayNode__1 = this.fromByteArrayNode.get(inliningTarget);
                            if (fromByteArrayNode__1 == null) {
                                break;
                            }
                            TruffleString.SwitchEncodingNode switchEncodingNode__1 = this.switchEncodingNode.get(inliningTarget);
                            if (switchEncodingNode__1 == null) {
                                break;
                            }
                            if (JSGuards.isNumber(value)) {
                                return JSONBuiltins.GetGapNode.doNumber(value, toIntegerNode__1, fromByteArrayNode__1, switchEncodingNode__1);
                            }
                            break;
                        }
                    }
                    // A Long value is unboxed here so that doLong receives a primitive long.
                    if ((stateValue0 & 0b10000) != 0 /* is-state_0 doLong(long, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */ && value instanceof Long) {
                        long space = ((long) value);
                        while (true) {
                            JSToIntegerAsIntNode toIntegerNode__2 = this.toIntegerNode.get(inliningTarget);
                            if (toIntegerNode__2 == null) {
                                break;
                            }
                            TruffleString.FromByteArrayNode fromByteArrayNode__2 = this.fromByteArrayNode.get(inliningTarget);
                            if (fromByteArrayNode__2 == null) {
                                break;
                            }
                            TruffleString.SwitchEncodingNode switchEncodingNode__2 = this.switchEncodingNode.get(inliningTarget);
                            if (switchEncodingNode__2 == null) {
                                break;
                            }
                            return JSONBuiltins.GetGapNode.doLong(space, toIntegerNode__2, fromByteArrayNode__2, switchEncodingNode__2);
                        }
                    }
                    // doString needs only the shared substring node.
                    if ((stateValue0 & 0b100000) != 0 /* is-state_0 doString(TruffleString, TruffleString.SubstringByteIndexNode) */ && value instanceof TruffleString) {
                        TruffleString space = (TruffleString) value;
                        while (true) {
                            TruffleString.SubstringByteIndexNode substringNode__1 = this.substringNode.get(inliningTarget);
                            if (substringNode__1 == null) {
                                break;
                            }
                            return JSONBuiltins.GetGapNode.doString(space, substringNode__1);
                        }
                    }
                    // doOther runs only while no inactive specialization would claim the value. A
                    // value of a newly seen kind therefore still gets its own case instead of
                    // being absorbed here.
                    if ((stateValue0 & 0b1000000) != 0 /* is-state_0 doOther(Object) */ && (fallbackGuard_(stateValue0, inliningTarget, value))) {
                        return JSONBuiltins.GetGapNode.doOther(value);
                    }
                }
                // Nothing matched; compiled code is dropped before the state bits and child fields
                // change.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(inliningTarget, value);
            }

            /**
             * Checks the guards in the same order as execute and takes the first match: undefined,
             * number object, string object, number, Long, TruffleString, and otherwise doOther.
             * Each branch stores its nodes before setting its bit.
             */
            private TruffleString executeAndSpecialize(Node inliningTarget, Object value) {
                int stateValue0 = state_0_.get(inliningTarget);
                if (JSGuards.isUndefined(value)) {
                    state_0_.set(inliningTarget, stateValue0 | 0b1 /* add-state_0 doUndefined(Object) */);
                    return JSONBuiltins.GetGapNode.doUndefined(value);
                } else if (value instanceof JSNumberObject) {
                    JSNumberObject numberObj = (JSNumberObject) value;
                    // doNumberObject always inserts its own to-number node, because no other case
                    // uses that node.
                    JSToNumberNode toNumber = inliningTarget.insert((JSToNumberNode.create()));
                    Objects.requireNonNull(toNumber, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.numberObject_toNumberNode_.set(inliningTarget, toNumber);
                    // Shared nodes are created only if missing and stored only if the field is
                    // still null, so a node already made by doNumber or doLong is reused.
                    JSToIntegerAsIntNode toIntegerNode__ = toIntegerNode.get(inliningTarget);
                    if (toIntegerNode__ == null) {
                        toIntegerNode__ = inliningTarget.insert((JSToIntegerAsIntNode.create()));
                        if (toIntegerNode__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (toIntegerNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        toIntegerNode.set(inliningTarget, toIntegerNode__);
                    }
                    TruffleString.FromByteArrayNode fromByteArrayNode__ = fromByteArrayNode.get(inliningTarget);
                    if (fromByteArrayNode__ == null) {
                        fromByteArrayNode__ = inliningTarget.insert((TruffleString.FromByteArrayNode.create()));
                        if (fromByteArrayNode__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (fromByteArrayNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        fromByteArrayNode.set(inliningTarget, fromByteArrayNode__);
                    }
                    TruffleString.SwitchEncodingNode switchEncodingNode__ = switchEncodingNode.get(inliningTarget);
                    if (switchEncodingNode__ == null) {
                        switchEncodingNode__ = inliningTarget.insert((TruffleString.SwitchEncodingNode.create()));
                        if (switchEncodingNode__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (switchEncodingNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        switchEncodingNode.set(inliningTarget, switchEncodingNode__);
                    }
                    state_0_.set(inliningTarget, stateValue0 | 0b10 /* add-state_0 doNumberObject(JSNumberObject, JSToNumberNode, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */);
                    return JSONBuiltins.GetGapNode.doNumberObject(numberObj, toNumber, toIntegerNode__, fromByteArrayNode__, switchEncodingNode__);
                } else if (value instanceof JSStringObject) {
                    JSStringObject stringObj = (JSStringObject) value;
                    JSToStringNode toStringNode = inliningTarget.insert((JSToStringNode.create()));
                    Objects.requireNonNull(toStringNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.stringObject_toStringNode_.set(inliningTarget, toStringNode);
                    TruffleString.SubstringByteIndexNode substringNode__ = substringNode.get(inliningTarget);
                    if (substringNode__ == null) {
                        substringNode__ = inliningTarget.insert((TruffleString.SubstringByteIndexNode.create()));
                        if (substringNode__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (substringNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        substringNode.set(inliningTarget, substringNode__);
                    }
                    state_0_.set(inliningTarget, stateValue0 | 0b100 /* add-state_0 doStringObject(JSStringObject, JSToStringNode, TruffleString.SubstringByteIndexNode) */);
                    return JSONBuiltins.GetGapNode.doStringObject(stringObj, toStringNode, substringNode__);
                } else if (JSGuards.isNumber(value)) {
                    JSToIntegerAsIntNode toIntegerNode__1 = toIntegerNode.get(inliningTarget);
                    if (toIntegerNode__1 == null) {
                        toIntegerNode__1 = inliningTarget.insert((JSToIntegerAsIntNode.create()));
                        if (toIntegerNode__1 == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (toIntegerNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        toIntegerNode.set(inliningTarget, toIntegerNode__1);
                    }
                    TruffleString.FromByteArrayNode fromByteArrayNode__1 = fromByteArrayNode.get(inliningTarget);
                    if (fromByteArrayNode__1 == null) {
                        fromByteArrayNode__1 = inliningTarget.insert((TruffleString.FromByteArrayNode.create()));
                        if (fromByteArrayNode__1 == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (fromByteArrayNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        fromByteArrayNode.set(inliningTarget, fromByteArrayNode__1);
                    }
                    TruffleString.SwitchEncodingNode switchEncodingNode__1 = switchEncodingNode.get(inliningTarget);
                    if (switchEncodingNode__1 == null) {
                        switchEncodingNode__1 = inliningTarget.insert((TruffleString.SwitchEncodingNode.create()));
                        if (switchEncodingNode__1 == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (switchEncodingNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        switchEncodingNode.set(inliningTarget, switchEncodingNode__1);
                    }
                    state_0_.set(inliningTarget, stateValue0 | 0b1000 /* add-state_0 doNumber(Object, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */);
                    return JSONBuiltins.GetGapNode.doNumber(value, toIntegerNode__1, fromByteArrayNode__1, switchEncodingNode__1);
                } else if (value instanceof Long) {
                    long space = ((long) value);
                    JSToIntegerAsIntNode toIntegerNode__2 = toIntegerNode.get(inliningTarget);
                    if (toIntegerNode__2 == null) {
                        toIntegerNode__2 = inliningTarget.insert((JSToIntegerAsIntNode.create()));
                        if (toIntegerNode__2 == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (toIntegerNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        toIntegerNode.set(inliningTarget, toIntegerNode__2);
                    }
                    TruffleString.FromByteArrayNode fromByteArrayNode__2 = fromByteArrayNode.get(inliningTarget);
                    if (fromByteArrayNode__2 == null) {
                        fromByteArrayNode__2 = inliningTarget.insert((TruffleString.FromByteArrayNode.create()));
                        if (fromByteArrayNode__2 == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (fromByteArrayNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        fromByteArrayNode.set(inliningTarget, fromByteArrayNode__2);
                    }
                    TruffleString.SwitchEncodingNode switchEncodingNode__2 = switchEncodingNode.get(inliningTarget);
                    if (switchEncodingNode__2 == null) {
                        switchEncodingNode__2 = inliningTarget.insert((TruffleString.SwitchEncodingNode.create()));
                        if (switchEncodingNode__2 == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (switchEncodingNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        switchEncodingNode.set(inliningTarget, switchEncodingNode__2);
                    }
                    state_0_.set(inliningTarget, stateValue0 | 0b10000 /* add-state_0 doLong(long, JSToIntegerAsIntNode, TruffleString.FromByteArrayNode, TruffleString.SwitchEncodingNode) */);
                    return JSONBuiltins.GetGapNode.doLong(space, toIntegerNode__2, fromByteArrayNode__2, switchEncodingNode__2);
                } else if (value instanceof TruffleString) {
                    TruffleString space = (TruffleString) value;
                    TruffleString.SubstringByteIndexNode substringNode__1 = substringNode.get(inliningTarget);
                    if (substringNode__1 == null) {
                        substringNode__1 = inliningTarget.insert((TruffleString.SubstringByteIndexNode.create()));
                        if (substringNode__1 == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (substringNode.get(inliningTarget) == null) {
                        VarHandle.storeStoreFence();
                        substringNode.set(inliningTarget, substringNode__1);
                    }
                    state_0_.set(inliningTarget, stateValue0 | 0b100000 /* add-state_0 doString(TruffleString, TruffleString.SubstringByteIndexNode) */);
                    return JSONBuiltins.GetGapNode.doString(space, substringNode__1);
                }
                // Handles any value that matched none of the branches above. Bits are only ever
                // added, never cleared, so later values can still activate other cases.
                state_0_.set(inliningTarget, stateValue0 | 0b1000000 /* add-state_0 doOther(Object) */);
                return JSONBuiltins.GetGapNode.doOther(value);
            }

        }
    }

    /**
     * Provides inline() for the replacer-list helper, binding it to one state bit and three node
     * references.
     */
    @GeneratedBy(JSONBuiltins.ToReplacerListNode.class)
    static final class ToReplacerListNodeGen {

        /**
         * The required fields are one state bit, then references for the length reader, the
         * element reader and the to-string node, in that order.
         */
        @NeverDefault
        public static JSONBuiltins.ToReplacerListNode inline(@InlineSupport.RequiredFields({@InlineSupport.RequiredField(bits = 1, value = InlineSupport.StateField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class)}) InlineSupport.InlineTarget inliningTarget) {
            return new Inlined(inliningTarget);
        }

        /**
         * Shared, unadoptable helper that turns a replacer object into a List through
         * JSONBuiltins.ToReplacerListNode.makeReplacerList, using fields of its host node.
         */
        @GeneratedBy(JSONBuiltins.ToReplacerListNode.class)
        @DenyReplace
        private static final class Inlined extends JSONBuiltins.ToReplacerListNode implements UnadoptableNode {

            /**
             * The single bit 0b1 marks makeReplacerList as active.
             */
            private final InlineSupport.StateField state_0_;
            private final InlineSupport.ReferenceField<JSGetLengthNode> getLengthNode_;
            private final InlineSupport.ReferenceField<ReadElementNode> getElementNode_;
            private final InlineSupport.ReferenceField<JSToStringNode> toStringNode_;

            /**
             * Index 0 is the state bit, and indexes 1 to 3 map to the length, element and
             * to-string node slots.
             */
            private Inlined(InlineSupport.InlineTarget inliningTarget) {
                assert inliningTarget.getTargetClass().isAssignableFrom(JSONBuiltins.ToReplacerListNode.class);
                this.state_0_ = inliningTarget.getState(0, 1);
                this.getLengthNode_ = inliningTarget.getReference(1, JSGetLengthNode.class);
                this.getElementNode_ = inliningTarget.getReference(2, ReadElementNode.class);
                this.toStringNode_ = inliningTarget.getReference(3, JSToStringNode.class);
            }

            /**
             * The fast path needs the bit and all three nodes; any null handle sends the call to
             * specialization.
             */
            @Override
            public List<Object> execute(Node inliningTarget, Object replacerObj) {
                int stateValue0 = state_0_.get(inliningTarget);
                if (stateValue0 != 0 /* is-active makeReplacerList(Object, JSGetLengthNode, ReadElementNode, JSToStringNode) */) {
                    JSGetLengthNode getLength = getLengthNode_.get(inliningTarget);
                    if (getLength != null) {
                        ReadElementNode getElement = getElementNode_.get(inliningTarget);
                        if (getElement != null) {
                            JSToStringNode toString = toStringNode_.get(inliningTarget);
                            if (toString != null) {
                                return JSONBuiltins.ToReplacerListNode.makeReplacerList(replacerObj, getLength, getElement, toString);
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(inliningTarget, replacerObj);
            }

            /**
             * Creates all three nodes, using the JavaScript context from getLanguage() for the
             * length and element readers. Each node is stored behind its own fence before the bit
             * is set.
             */
            private List<Object> executeAndSpecialize(Node inliningTarget, Object replacerObj) {
                int stateValue0 = state_0_.get(inliningTarget);
                JSGetLengthNode getLength = inliningTarget.insert((JSGetLengthNode.create(getLanguage().getJSContext())));
                Objects.requireNonNull(getLength, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getLengthNode_.set(inliningTarget, getLength);
                ReadElementNode getElement = inliningTarget.insert((ReadElementNode.create(getLanguage().getJSContext())));
                Objects.requireNonNull(getElement, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getElementNode_.set(inliningTarget, getElement);
                JSToStringNode toString = inliningTarget.insert((JSToStringNode.create()));
                Objects.requireNonNull(toString, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringNode_.set(inliningTarget, toString);
                // The bit is set last, so a set bit implies that all three fields are already
                // visible.
                state_0_.set(inliningTarget, stateValue0 | 0b1 /* add-state_0 makeReplacerList(Object, JSGetLengthNode, ReadElementNode, JSToStringNode) */);
                return JSONBuiltins.ToReplacerListNode.makeReplacerList(replacerObj, getLength, getElement, toString);
            }

        }
    }
}
