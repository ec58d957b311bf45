/*
 * Node classes that run the Set prototype builtins, one nested class per builtin, each built by
 * its static create method. Each execute evaluates its argument child nodes in order, with
 * argument0 as the receiver, then picks a case from the low bits of an int state field. A
 * JSSetObject receiver goes to the set method; a receiver that JSGuards.isJSSet rejects goes to
 * the non-set method. When no recorded case matches, execute deoptimizes and executeAndSpecialize
 * ORs the new case bit into state before running it, so bits only accumulate. Helper nodes are
 * created on first need and published behind a store-store fence.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.GetIteratorFromMethodNode;
import com.dallator.oracle.truffle.js.nodes.access.GetIteratorFromMethodNodeGen;
import com.dallator.oracle.truffle.js.nodes.access.GetSetRecordNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNodeGen;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.function.JSFunctionCallNode;
import com.dallator.oracle.truffle.js.nodes.unary.IsCallableNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSSetObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Container only: it has no instance members of its own and groups the node classes below, each
 * reached through its static create method.
 */
@GeneratedBy(SetPrototypeBuiltins.class)
public final class SetPrototypeBuiltinsFactory {

    /**
     * Runs clear on its single argument. State bit 0b1 records that a JSSetObject receiver has
     * been seen and bit 0b10 that a non-set receiver has been seen; state 0 means the node has not
     * run yet.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetClearNode.class)
    public static final class JSSetClearNodeGen extends SetPrototypeBuiltins.JSSetClearNode {

        /**
         * Child node that yields the receiver; it is evaluated on every call, before any case is
         * tested.
         */
        @Child private JavaScriptNode argument0;
        /**
         * Case bitmask. CompilationFinal lets compiled code fold its value, which is why execute
         * calls transferToInterpreterAndInvalidate before executeAndSpecialize writes to it.
         */
        @CompilerDirectives.CompilationFinal private int state;

        /**
         * Takes argument nodes by position. A null array, or one shorter than the slot, leaves
         * that child null rather than failing here.
         */
        private JSSetClearNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        /**
         * Builds a fresh array on each call, so changing its elements does not replace the child
         * fields.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0 };
        }

        /**
         * Fast path: the receiver is evaluated first, then the recorded bits are tested in a fixed
         * order. For example, with state 0b10 only non-set receivers return here; a JSSetObject
         * receiver falls through and respecializes the node to 0b11.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            // State 0 skips both tests, so the first call on a fresh node always goes through
            // executeAndSpecialize.
            if (stateValue != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    return clear((JSSetObject) argument0Value);
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value);
                }
            }
            // Reaching this line means the input matched no recorded case. Leaving compiled code
            // and invalidating it lets the coming state change take effect in the next
            // compilation.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        /**
         * Slow path that chooses the case from the value alone, records it, and runs it. It tests
         * the cases in the same order as execute.
         */
        private JSDynamicObject executeAndSpecialize(Object argument0Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                // The bit is written before clear runs, so the case stays recorded even if clear
                // throws.
                this.state = stateValue = stateValue | 0b1;
                return clear((JSSetObject) argument0Value);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value);
            } else {
                // Reached only when the value is not a JSSetObject yet JSGuards.isJSSet accepts
                // it, because then neither case's guard holds.
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0 }, argument0Value);
            }
        }

        /**
         * NeverDefault marks that this factory does not return null; each call builds a new node.
         */
        @NeverDefault
        public static SetPrototypeBuiltins.JSSetClearNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetClearNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs delete with a receiver and a key. It uses the same two-bit scheme as the clear node,
     * and the boolean from either case is boxed to Object by execute.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetDeleteNode.class)
    public static final class JSSetDeleteNodeGen extends SetPrototypeBuiltins.JSSetDeleteNode {

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @CompilerDirectives.CompilationFinal private int state;

        private JSSetDeleteNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            // A missing second slot leaves argument1 null; positions follow the order of the
            // arguments array.
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            // The key is evaluated even when the receiver will go to notSet, so both arguments'
            // side effects happen in order whatever the case.
            Object argument1Value = argument1.execute(frameValue);
            // Both bits may be set at once; a JSSetObject receiver is always tried against delete
            // first.
            if (stateValue != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    return delete((JSSetObject) argument0Value, argument1Value);
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        /**
         * Typed boolean because delete and notSet both return boolean here.
         */
        private boolean executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                // Recording the bit before the call means later JSSetObject receivers take the
                // fast path even if this delete throws.
                this.state = stateValue = stateValue | 0b1;
                return delete((JSSetObject) argument0Value, argument1Value);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                // The exception carries both child nodes and both values, so the unmatched input
                // can be reported.
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetDeleteNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetDeleteNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs add. Its shape matches the delete node, except that both cases return a
     * JSDynamicObject.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetAddNode.class)
    public static final class JSSetAddNodeGen extends SetPrototypeBuiltins.JSSetAddNode {

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @CompilerDirectives.CompilationFinal private int state;

        private JSSetAddNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            // Only the two case bits exist in this state, so a non-zero test is enough to know
            // that some case is recorded.
            if (stateValue != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    return add((JSSetObject) argument0Value, argument1Value);
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        /**
         * A node that first sees a set receiver holds 0b01. A later non-set receiver adds 0b10,
         * giving 0b11 with both fast paths live.
         */
        private JSDynamicObject executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                this.state = stateValue = stateValue | 0b1;
                return add((JSSetObject) argument0Value, argument1Value);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                // Only reachable for a value that fails the instanceof test but passes isJSSet.
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetAddNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetAddNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs has. The non-set case goes to hasNoObject rather than notSet, and both cases return
     * boolean.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetHasNode.class)
    public static final class JSSetHasNodeGen extends SetPrototypeBuiltins.JSSetHasNode {

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @CompilerDirectives.CompilationFinal private int state;

        private JSSetHasNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            if (stateValue != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    return has((JSSetObject) argument0Value, argument1Value);
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    // With bit 0b10 recorded, any receiver that isJSSet rejects is answered here
                    // without leaving compiled code.
                    return hasNoObject(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        /**
         * Same order of tests as execute: instanceof JSSetObject first, then the negated isJSSet
         * guard.
         */
        private boolean executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                this.state = stateValue = stateValue | 0b1;
                return has((JSSetObject) argument0Value, argument1Value);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return hasNoObject(argument0Value, argument1Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetHasNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetHasNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs union of the receiver with a second set-like argument. Bits 0 and 1 of state are the
     * two cases; bits 2 to 6 belong to the inlined iterator node, whose child nodes sit in the
     * four getIteratorNodeCache fields.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetUnionNode.class)
    public static final class JSSetUnionNodeGen extends SetPrototypeBuiltins.JSSetUnionNode {

        /**
         * Handle to the state field, looked up by the name given in the string, so that string
         * must match the field name below.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        /**
         * Static, so one instance serves every node of this class. It keeps nothing itself and
         * reaches the running node's state bits 2 to 6, and the four cache fields, through the
         * handles built here. Offset 2 with length 5 keeps it clear of the two case bits.
         */
        private static final GetIteratorFromMethodNode GET_ITERATOR_NODE = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_UPDATER.subUpdater(2, 5), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache1", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache2", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache3", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache4", Node.class)));

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        /**
         * Also written by the inlined iterator node through STATE_UPDATER, which is why the fast
         * path masks with 0b11 instead of testing for non-zero.
         */
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state;

        /**
         * Created only by the set case, and stored before that case's bit is written.
         */
        @Child private GetSetRecordNode getSetRecordNode;

        /**
         * Child slots that the inlined iterator node fills through the ReferenceField handles;
         * their names must match the strings in GET_ITERATOR_NODE.
         */
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache1;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache2;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache3;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache4;

        private JSSetUnionNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            // Masking with 0b11 ignores bits set by the inlined iterator node, so only recorded
            // cases decide whether the fast paths are tried.
            if ((stateValue & 0b11) != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    GetSetRecordNode getSetRecordNode_ = this.getSetRecordNode;
                    // The cached node is read and null-checked rather than assumed from the bit; a
                    // null here sends the call to the slow path instead of passing null to union.
                    if (getSetRecordNode_ != null) {
                        return union((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, GET_ITERATOR_NODE);
                    }
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            // Also reached for a JSSetObject receiver when bit 0b1 is set but getSetRecordNode
            // still reads null.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        private JSDynamicObject executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                // insert adopts the new node as a child of this one, so it is part of the tree
                // before union runs.
                GetSetRecordNode getSetRecordNode_ = (super.insert(GetSetRecordNode.create(getContext())));
                // The create call must not yield null, because null is what the fast path reads as
                // an empty cache.
                Objects.requireNonNull(getSetRecordNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders the node's construction before the field write, so a reader that sees the
                // non-null field also sees a fully built node.
                VarHandle.storeStoreFence();
                this.getSetRecordNode = getSetRecordNode_;
                // Written after the field in program order, matching the fast path, which tests
                // the bit and then the field.
                this.state = stateValue = stateValue | 0b1;
                // Each slow-path call for a set receiver builds and stores a new GetSetRecordNode,
                // replacing any earlier one.
                return union((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, GET_ITERATOR_NODE);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetUnionNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetUnionNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs intersection. Like the union node, but it also inlines a boolean conversion node and a
     * branch profile whose state shares the same int.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetIntersectionNode.class)
    public static final class JSSetIntersectionNodeGen extends SetPrototypeBuiltins.JSSetIntersectionNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        /**
         * Takes bits 2 to 16 of state (offset 2, length 15) and one child slot,
         * toBooleanNodeCache.
         */
        private static final JSToBooleanNode TO_BOOLEAN_NODE = JSToBooleanNodeGen.inline(InlineSupport.InlineTarget.create(JSToBooleanNode.class, STATE_UPDATER.subUpdater(2, 15), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "toBooleanNodeCache", Node.class)));
        /**
         * Takes bits 17 to 21 (offset 17, length 5), starting just past the boolean node's range,
         * so the two layouts do not overlap.
         */
        private static final GetIteratorFromMethodNode GET_ITERATOR_NODE = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_UPDATER.subUpdater(17, 5), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache1", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache2", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache3", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache4", Node.class)));
        /**
         * One bit at position 22. Together with the case bits, the layout uses bits 0 to 22, that
         * is 23 of the 32 bits in state.
         */
        private static final InlinedBranchProfile THIS_SET_SMALLER_PROFILE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(22, 1)));

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state;

        @Child private GetSetRecordNode getSetRecordNode;
        /**
         * Child slot for the inlined boolean conversion node, reached by name through
         * TO_BOOLEAN_NODE.
         */
        @Child @InlineSupport.UnsafeAccessedField private Node toBooleanNodeCache;

        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache1;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache2;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache3;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache4;

        private JSSetIntersectionNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            // The same two-bit gate as in the union node; the higher bits can be non-zero from the
            // inlined helpers even while a case is unrecorded.
            if ((stateValue & 0b11) != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    GetSetRecordNode getSetRecordNode_ = this.getSetRecordNode;
                    if (getSetRecordNode_ != null) {
                        // The three static helpers hold no data of their own; intersection
                        // receives them alongside the cached set-record node.
                        return intersection((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, TO_BOOLEAN_NODE, GET_ITERATOR_NODE, THIS_SET_SMALLER_PROFILE);
                    }
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        private JSDynamicObject executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                // Builds the record node on the slow path only; the fast path reuses the cached
                // one.
                GetSetRecordNode getSetRecordNode_ = (super.insert(GetSetRecordNode.create(getContext())));
                Objects.requireNonNull(getSetRecordNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence keeps the record node's construction ahead of its publication in
                // getSetRecordNode.
                VarHandle.storeStoreFence();
                this.getSetRecordNode = getSetRecordNode_;
                this.state = stateValue = stateValue | 0b1;
                return intersection((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, TO_BOOLEAN_NODE, GET_ITERATOR_NODE, THIS_SET_SMALLER_PROFILE);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetIntersectionNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetIntersectionNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs difference. Its fields and state layout match the intersection node bit for bit; only
     * the method called differs.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetDifferenceNode.class)
    public static final class JSSetDifferenceNodeGen extends SetPrototypeBuiltins.JSSetDifferenceNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        private static final JSToBooleanNode TO_BOOLEAN_NODE = JSToBooleanNodeGen.inline(InlineSupport.InlineTarget.create(JSToBooleanNode.class, STATE_UPDATER.subUpdater(2, 15), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "toBooleanNodeCache", Node.class)));
        private static final GetIteratorFromMethodNode GET_ITERATOR_NODE = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_UPDATER.subUpdater(17, 5), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache1", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache2", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache3", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache4", Node.class)));
        /**
         * Same offsets and lengths as in the intersection node: 2/15, 17/5 and 22/1.
         */
        private static final InlinedBranchProfile THIS_SET_SMALLER_PROFILE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(22, 1)));

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state;

        @Child private GetSetRecordNode getSetRecordNode;
        @Child @InlineSupport.UnsafeAccessedField private Node toBooleanNodeCache;

        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache1;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache2;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache3;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache4;

        private JSSetDifferenceNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            if ((stateValue & 0b11) != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    GetSetRecordNode getSetRecordNode_ = this.getSetRecordNode;
                    // The fast path needs three things at once: bit 0b1, a JSSetObject receiver
                    // and a non-null cached record node.
                    if (getSetRecordNode_ != null) {
                        return difference((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, TO_BOOLEAN_NODE, GET_ITERATOR_NODE, THIS_SET_SMALLER_PROFILE);
                    }
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        /**
         * Example: a first call with a set receiver turns state 0 into 0b1 and fills
         * getSetRecordNode. A later receiver that isJSSet rejects adds 0b10 and leaves the cached
         * node untouched.
         */
        private JSDynamicObject executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                GetSetRecordNode getSetRecordNode_ = (super.insert(GetSetRecordNode.create(getContext())));
                Objects.requireNonNull(getSetRecordNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getSetRecordNode = getSetRecordNode_;
                this.state = stateValue = stateValue | 0b1;
                return difference((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, TO_BOOLEAN_NODE, GET_ITERATOR_NODE, THIS_SET_SMALLER_PROFILE);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                // Lists both children and values for the case that matches neither guard.
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetDifferenceNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetDifferenceNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs symmetricDifference. Its layout matches the union node, with only the iterator node
     * inlined, at bits 2 to 6.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetSymmetricDifferenceNode.class)
    public static final class JSSetSymmetricDifferenceNodeGen extends SetPrototypeBuiltins.JSSetSymmetricDifferenceNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        /**
         * Offset 2 and length 5, as in the union node; no other inlined helper shares this state.
         */
        private static final GetIteratorFromMethodNode GET_ITERATOR_NODE = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_UPDATER.subUpdater(2, 5), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache1", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache2", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache3", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache4", Node.class)));

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state;

        @Child private GetSetRecordNode getSetRecordNode;

        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache1;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache2;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache3;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache4;

        private JSSetSymmetricDifferenceNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            // Masked test, because the inlined iterator node may have set bits above the case
            // bits.
            if ((stateValue & 0b11) != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    GetSetRecordNode getSetRecordNode_ = this.getSetRecordNode;
                    if (getSetRecordNode_ != null) {
                        return symmetricDifference((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, GET_ITERATOR_NODE);
                    }
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        private JSDynamicObject executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                GetSetRecordNode getSetRecordNode_ = (super.insert(GetSetRecordNode.create(getContext())));
                Objects.requireNonNull(getSetRecordNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                // Stored unconditionally, so re-entering this branch replaces any earlier cached
                // record node with the fresh one.
                this.getSetRecordNode = getSetRecordNode_;
                this.state = stateValue = stateValue | 0b1;
                // The call uses the local, so the node just built is the one passed even though
                // the field was also written.
                return symmetricDifference((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, GET_ITERATOR_NODE);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetSymmetricDifferenceNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetSymmetricDifferenceNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs isSubsetOf. It inlines only the boolean conversion node, at bits 2 to 16, has no
     * iterator cache fields, and both cases return boolean.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetIsSubsetOfNode.class)
    public static final class JSSetIsSubsetOfNodeGen extends SetPrototypeBuiltins.JSSetIsSubsetOfNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        /**
         * Offset 2, length 15: directly above the two case bits, in the same place as in the
         * intersection node.
         */
        private static final JSToBooleanNode TO_BOOLEAN_NODE = JSToBooleanNodeGen.inline(InlineSupport.InlineTarget.create(JSToBooleanNode.class, STATE_UPDATER.subUpdater(2, 15), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "toBooleanNodeCache", Node.class)));

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state;

        @Child private GetSetRecordNode getSetRecordNode;
        /**
         * Only child slot for the inlined boolean conversion node; its name must match the string
         * in TO_BOOLEAN_NODE.
         */
        @Child @InlineSupport.UnsafeAccessedField private Node toBooleanNodeCache;

        private JSSetIsSubsetOfNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            // Masked with 0b11, since bits 2 to 16 may be set by the boolean conversion node.
            if ((stateValue & 0b11) != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    GetSetRecordNode getSetRecordNode_ = this.getSetRecordNode;
                    if (getSetRecordNode_ != null) {
                        return isSubsetOf((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, TO_BOOLEAN_NODE);
                    }
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        /**
         * Typed boolean because isSubsetOf and notSet both return boolean here.
         */
        private boolean executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                GetSetRecordNode getSetRecordNode_ = (super.insert(GetSetRecordNode.create(getContext())));
                Objects.requireNonNull(getSetRecordNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getSetRecordNode = getSetRecordNode_;
                this.state = stateValue = stateValue | 0b1;
                return isSubsetOf((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, TO_BOOLEAN_NODE);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetIsSubsetOfNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetIsSubsetOfNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs isSupersetOf, with the iterator node inlined at bits 2 to 6 and no boolean conversion
     * node; both cases return boolean.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetIsSupersetOfNode.class)
    public static final class JSSetIsSupersetOfNodeGen extends SetPrototypeBuiltins.JSSetIsSupersetOfNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        private static final GetIteratorFromMethodNode GET_ITERATOR_NODE = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_UPDATER.subUpdater(2, 5), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache1", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache2", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache3", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache4", Node.class)));

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state;

        @Child private GetSetRecordNode getSetRecordNode;

        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache1;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache2;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache3;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache4;

        private JSSetIsSupersetOfNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            if ((stateValue & 0b11) != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    GetSetRecordNode getSetRecordNode_ = this.getSetRecordNode;
                    if (getSetRecordNode_ != null) {
                        // Receives the cached record node and the static iterator helper; there is
                        // no branch profile in this class.
                        return isSupersetOf((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, GET_ITERATOR_NODE);
                    }
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        private boolean executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                GetSetRecordNode getSetRecordNode_ = (super.insert(GetSetRecordNode.create(getContext())));
                Objects.requireNonNull(getSetRecordNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getSetRecordNode = getSetRecordNode_;
                this.state = stateValue = stateValue | 0b1;
                // Runs the set case right after recording it, using the local node rather than
                // re-reading the field.
                return isSupersetOf((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, GET_ITERATOR_NODE);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetIsSupersetOfNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetIsSupersetOfNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs isDisjointFrom. It has the same inlined layout as the intersection node, but both cases
     * return boolean.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetIsDisjointFromNode.class)
    public static final class JSSetIsDisjointFromNodeGen extends SetPrototypeBuiltins.JSSetIsDisjointFromNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
        private static final JSToBooleanNode TO_BOOLEAN_NODE = JSToBooleanNodeGen.inline(InlineSupport.InlineTarget.create(JSToBooleanNode.class, STATE_UPDATER.subUpdater(2, 15), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "toBooleanNodeCache", Node.class)));
        private static final GetIteratorFromMethodNode GET_ITERATOR_NODE = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_UPDATER.subUpdater(17, 5), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache1", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache2", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache3", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorNodeCache4", Node.class)));
        /**
         * The branch profile bit sits at position 22, after the boolean node's 15 bits and the
         * iterator node's 5.
         */
        private static final InlinedBranchProfile THIS_SET_SMALLER_PROFILE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(22, 1)));

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state;

        @Child private GetSetRecordNode getSetRecordNode;
        @Child @InlineSupport.UnsafeAccessedField private Node toBooleanNodeCache;

        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache1;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache2;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache3;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNodeCache4;

        private JSSetIsDisjointFromNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            if ((stateValue & 0b11) != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    GetSetRecordNode getSetRecordNode_ = this.getSetRecordNode;
                    if (getSetRecordNode_ != null) {
                        // Passes all three static helpers together with the cached record node, in
                        // the same order as the intersection call.
                        return isDisjointFrom((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, TO_BOOLEAN_NODE, GET_ITERATOR_NODE, THIS_SET_SMALLER_PROFILE);
                    }
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        /**
         * Typed boolean, so isDisjointFrom and notSet both return boolean.
         */
        private boolean executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                GetSetRecordNode getSetRecordNode_ = (super.insert(GetSetRecordNode.create(getContext())));
                Objects.requireNonNull(getSetRecordNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getSetRecordNode = getSetRecordNode_;
                this.state = stateValue = stateValue | 0b1;
                return isDisjointFrom((JSSetObject) argument0Value, argument1Value, getSetRecordNode_, TO_BOOLEAN_NODE, GET_ITERATOR_NODE, THIS_SET_SMALLER_PROFILE);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value, argument1Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetIsDisjointFromNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetIsDisjointFromNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Runs forEach with a receiver, a callback and a third argument. Bit 0b1 is a set receiver
     * with a callable callback, 0b10 a set receiver with a non-callable one, and 0b100 a receiver
     * that isJSSet rejects.
     */
    @GeneratedBy(SetPrototypeBuiltins.JSSetForEachNode.class)
    public static final class JSSetForEachNodeGen extends SetPrototypeBuiltins.JSSetForEachNode {

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @Child private JavaScriptNode argument2;
        /**
         * Only the three case bits are used, and no inlined node shares this field, so execute can
         * test it against zero.
         */
        @CompilerDirectives.CompilationFinal private int state;

        /**
         * Shared by both set cases: whichever case is recorded first stores it, and the other
         * reuses it.
         */
        @Child private IsCallableNode isCallable;

        /**
         * Used only by the callable case; it is created and stored when that case is recorded.
         */
        @Child private JSFunctionCallNode forEachFunctionCallNode;

        private JSSetForEachNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
            // The third argument is kept as a child too, and is evaluated on every call like the
            // other two.
            this.argument2 = arguments != null && 2 < arguments.length ? arguments[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1, argument2 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            Object argument2Value = argument2.execute(frameValue);
            if (stateValue != 0) {
                // A single instanceof test covers both set cases; the callable test then chooses
                // between them.
                if ((stateValue & 0b11) != 0 && argument0Value instanceof JSSetObject) {
                    if ((stateValue & 0b1) != 0) {
                        IsCallableNode isCallable_ = this.isCallable;
                        if (isCallable_ != null) {
                            JSFunctionCallNode forEachFunctionCallNode_ = this.forEachFunctionCallNode;
                            if (forEachFunctionCallNode_ != null) {
                                // The callable test is part of the guard and runs on every
                                // fast-path call. A non-callable value moves on to the 0b10 case,
                                // which, if recorded, tests the same value again.
                                if (isCallable_.executeBoolean(argument1Value)) {
                                    return forEachFunction((JSSetObject) argument0Value, argument1Value, argument2Value, isCallable_, forEachFunctionCallNode_);
                                }
                            }
                        }
                    }
                    if ((stateValue & 0b10) != 0) {
                        IsCallableNode isCallable_ = this.isCallable;
                        if (isCallable_ != null) {
                            if (!isCallable_.executeBoolean(argument1Value)) {
                                return forEachFunctionNoFunction((JSSetObject) argument0Value, argument1Value, argument2Value, isCallable_);
                            }
                        }
                    }
                }
                // A JSSetObject receiver whose callback matched no recorded case never returns
                // here; it goes to the slow path below.
                if ((stateValue & 0b100) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return forEachFunctionNoSet(argument0Value, argument1Value, argument2Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value, argument2Value);
        }

        /**
         * Tries the cases in the same order as execute: callable set, non-callable set, then
         * non-set.
         */
        private Object executeAndSpecialize(Object argument0Value, Object argument1Value, Object argument2Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                IsCallableNode isCallable_ = this.isCallable;
                IsCallableNode isCallableNode_;
                // Reuses a cached IsCallableNode if one exists. Otherwise it inserts a new one,
                // which is stored only once a case that uses it is chosen.
                if (isCallable_ != null) {
                    isCallableNode_ = isCallable_;
                } else {
                    isCallableNode_ = super.insert(IsCallableNode.create());
                    if (isCallableNode_ == null) {
                        // The field uses null to mean that no node has been created yet, so a null
                        // from create is rejected rather than stored.
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (isCallableNode_.executeBoolean(argument1Value)) {
                    // Stored only if absent, so a node already cached by the other case is kept.
                    if (this.isCallable == null) {
                        VarHandle.storeStoreFence();
                        this.isCallable = isCallableNode_;
                    }
                    // Inserted on each slow-path entry into this case, then published behind a
                    // fence like the record nodes elsewhere in this file.
                    JSFunctionCallNode forEachFunctionCallNode_ = (super.insert(JSFunctionCallNode.createCall()));
                    Objects.requireNonNull(forEachFunctionCallNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.forEachFunctionCallNode = forEachFunctionCallNode_;
                    // Example: a callable and then a non-callable callback on sets give 0b01, then
                    // 0b11; a later non-set receiver gives 0b111.
                    this.state = stateValue = stateValue | 0b1;
                    return forEachFunction((JSSetObject) argument0Value, argument1Value, argument2Value, isCallableNode_, forEachFunctionCallNode_);
                } else {
                    // The field is read again here. If the branch above created a node without
                    // storing it, this branch finds null and inserts another.
                    IsCallableNode isCallable_1 = this.isCallable;
                    IsCallableNode isCallableNode_1;
                    if (isCallable_1 != null) {
                        isCallableNode_1 = isCallable_1;
                    } else {
                        isCallableNode_1 = super.insert(IsCallableNode.create());
                        if (isCallableNode_1 == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (!isCallableNode_1.executeBoolean(argument1Value)) {
                        if (this.isCallable == null) {
                            VarHandle.storeStoreFence();
                            this.isCallable = isCallableNode_1;
                        }
                        // Recorded after the node is stored, so a fast path that sees 0b10 also
                        // finds isCallable set in program order.
                        this.state = stateValue = stateValue | 0b10;
                        return forEachFunctionNoFunction((JSSetObject) argument0Value, argument1Value, argument2Value, isCallableNode_1);
                    }
                }
            }
            // Also reached by a JSSetObject that matched neither callable branch; that value
            // passes the instanceof test, so the outcome then depends on isJSSet.
            if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b100;
                return forEachFunctionNoSet(argument0Value, argument1Value, argument2Value);
            } else {
                // Carries all three children and values.
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1, this.argument2 }, argument0Value, argument1Value, argument2Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.JSSetForEachNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSSetForEachNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Reads the size of the receiver: doSet handles a JSSetObject and notSet any receiver that
     * isJSSet rejects. Both return int.
     */
    @GeneratedBy(SetPrototypeBuiltins.SetGetSizeNode.class)
    public static final class SetGetSizeNodeGen extends SetPrototypeBuiltins.SetGetSizeNode {

        @Child private JavaScriptNode argument0;
        @CompilerDirectives.CompilationFinal private int state;

        private SetGetSizeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            // Two case bits only, so a non-zero test tells whether any case is recorded.
            if (stateValue != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    return doSet((JSSetObject) argument0Value);
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    return notSet(argument0Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        /**
         * Typed int; execute's Object return type boxes the value on the way out.
         */
        private int executeAndSpecialize(Object argument0Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                this.state = stateValue = stateValue | 0b1;
                return doSet((JSSetObject) argument0Value);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return notSet(argument0Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0 }, argument0Value);
            }
        }

        @NeverDefault
        public static SetPrototypeBuiltins.SetGetSizeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new SetGetSizeNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Creates an iterator over the receiver. kind is passed unchanged to the parent constructor
     * and is not read by this class.
     */
    @GeneratedBy(SetPrototypeBuiltins.CreateSetIteratorNode.class)
    public static final class CreateSetIteratorNodeGen extends SetPrototypeBuiltins.CreateSetIteratorNode {

        @Child private JavaScriptNode argument0;
        @CompilerDirectives.CompilationFinal private int state;

        /**
         * kind goes to the parent class; only argument0 is kept as a field here.
         */
        private CreateSetIteratorNodeGen(JSContext context, JSBuiltin builtin, int kind, JavaScriptNode[] arguments) {
            super(context, builtin, kind);
            this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = argument0.execute(frameValue);
            if (stateValue != 0) {
                if ((stateValue & 0b1) != 0 && argument0Value instanceof JSSetObject) {
                    return doSet((JSSetObject) argument0Value);
                }
                if ((stateValue & 0b10) != 0 && !JSGuards.isJSSet(argument0Value)) {
                    // Receivers that isJSSet rejects go to doIncompatibleReceiver rather than to a
                    // notSet method.
                    return doIncompatibleReceiver(argument0Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        /**
         * Typed JSObject because both doSet and doIncompatibleReceiver return one.
         */
        private JSObject executeAndSpecialize(Object argument0Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSSetObject) {
                this.state = stateValue = stateValue | 0b1;
                return doSet((JSSetObject) argument0Value);
            } else if (!JSGuards.isJSSet(argument0Value)) {
                this.state = stateValue = stateValue | 0b10;
                return doIncompatibleReceiver(argument0Value);
            } else {
                throw new UnsupportedSpecializationException(this, new Node[] { this.argument0 }, argument0Value);
            }
        }

        /**
         * The factory takes the extra kind argument, so callers supply it along with the context
         * and builtin.
         */
        @NeverDefault
        public static SetPrototypeBuiltins.CreateSetIteratorNode create(JSContext context, JSBuiltin builtin, int kind, JavaScriptNode[] arguments) {
            return new CreateSetIteratorNodeGen(context, builtin, kind, arguments);
        }

    }

}
