/*
 * Creates the call nodes for static promise builtins. Each nested class evaluates its argument
 * nodes in order and then passes the values to an inherited handler. For most classes the handler
 * is chosen by the type of the first value. The choice is cached in an int bitmask, state_0_,
 * whose low bits record which handlers have already run. A value that matches no recorded handler
 * drops to the interpreter, invalidates compiled code and adds the matching bit in
 * executeAndSpecialize, so the set of cases only grows. Instances come only from each class's
 * static create method, because the constructors are private.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.ReferenceField;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.StateField;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.builtins.PromiseFunctionBuiltins.PromiseCombinatorNode;
import com.dallator.oracle.truffle.js.builtins.PromiseFunctionBuiltins.PromiseTryNode;
import com.dallator.oracle.truffle.js.builtins.PromiseFunctionBuiltins.RejectNode;
import com.dallator.oracle.truffle.js.builtins.PromiseFunctionBuiltins.ResolveNode;
import com.dallator.oracle.truffle.js.builtins.PromiseFunctionBuiltins.WithResolversNode;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.GetIteratorNode;
import com.dallator.oracle.truffle.js.nodes.access.GetIteratorNodeGen;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.promise.PerformPromiseCombinatorNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.MethodHandles;

@GeneratedBy(PromiseFunctionBuiltins.class)
@SuppressWarnings("unused")
public final class PromiseFunctionBuiltinsFactory {

    /**
     * Two argument nodes; the first value picks doObject, which also receives an iterator lookup
     * node, or doNotObject. The iterator node is inlined: it keeps no fields of its own, and its
     * state lives in bits of state_0_ and in the five object_getIteratorNode__ fields of this
     * instance.
     */
    @GeneratedBy(PromiseFunctionBuiltins.PromiseCombinatorNode.class)
    public static final class PromiseCombinatorNodeGen extends PromiseCombinatorNode {

        /**
         * Finds state_0_ by the name given in the string, so the field and the string must be
         * renamed together.
         */
        private static final StateField STATE_UPDATER = StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * subUpdater(2, 6) gives the inlined iterator node six bits starting at bit 2, that is
         * bits 2 to 7 of state_0_, and leaves bits 0 and 1 to this node's own dispatch. The node
         * object is static and shared by every instance; it reads and writes the five reference
         * fields named here on whichever instance it runs in.
         */
        private static final GetIteratorNode INLINED_GET_ITERATOR_NODE = GetIteratorNodeGen.inline(InlineTarget.create(GetIteratorNode.class, STATE_UPDATER.subUpdater(2, 6), ReferenceField.create(MethodHandles.lookup(), "object_getIteratorNode__field1_", Node.class), ReferenceField.create(MethodHandles.lookup(), "object_getIteratorNode__field2_", Node.class), ReferenceField.create(MethodHandles.lookup(), "object_getIteratorNode__field3_", Node.class), ReferenceField.create(MethodHandles.lookup(), "object_getIteratorNode__field4_", Node.class), ReferenceField.create(MethodHandles.lookup(), "object_getIteratorNode__field5_", Node.class)));

        /**
         * Both children run on every call, before any type test, and in this order.
         */
        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;

        /**
         * Compiled code reads this as a constant, so every write happens only after
         * transferToInterpreterAndInvalidate in execute. Bit 0x1 marks doObject as active, bit 0x2
         * marks doNotObject, and bits 2 to 7 belong to the inlined iterator node.
         */
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        /**
         * Child slots that are reached only through the ReferenceField handles of the inlined
         * iterator node, by the names spelled in those strings.
         */
        @Child @UnsafeAccessedField private Node object_getIteratorNode__field1_;
        @Child @UnsafeAccessedField private Node object_getIteratorNode__field2_;
        @Child @UnsafeAccessedField private Node object_getIteratorNode__field3_;
        @Child @UnsafeAccessedField private Node object_getIteratorNode__field4_;
        @Child @UnsafeAccessedField private Node object_getIteratorNode__field5_;

        /**
         * An array that is null or shorter than two leaves the matching field null. Because
         * execute calls both fields without a check, callers pass at least two nodes.
         */
        private PromiseCombinatorNodeGen(JSContext context, JSBuiltin builtin, PerformPromiseCombinatorNode promiseCombinatorNode, JavaScriptNode[] arguments) {
            super(context, builtin, promiseCombinatorNode);
            this.argument0_ = ((arguments == null || arguments.length <= 0) ? null : arguments[0]);
            this.argument1_ = ((arguments == null || arguments.length <= 1) ? null : arguments[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Builds a new array on each call, so changing its elements does not replace this
            // node's children.
            return new JavaScriptNode[] {argument0_, argument1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is read once, before the arguments run. Both values are computed before
            // dispatch and then handed to executeAndSpecialize, so each child runs exactly once
            // even on the slow path.
            int state_0 = state_0_;
            Object arg0Value_ = argument0_.execute(frameValue);
            Object arg1Value_ = argument1_.execute(frameValue);
            // Only the two handler bits are tested, not the whole int, because bits 2 to 7 hold
            // the iterator node's state.
            if ((state_0 & 0x3) != 0 /* is-active doObject(Object, Object, GetIteratorNode) || doNotObject(Object, Object) */) {
                if ((state_0 & 0x1) != 0 /* is-active doObject(Object, Object, GetIteratorNode) */) {
                    // A set bit does not guarantee a match. For example, with state 0x1 and a
                    // number as first value, this test fails, bit 0x2 is clear, and the call goes
                    // to executeAndSpecialize, which leaves state 0x3.
                    if (arg0Value_ instanceof JSObject) {
                        JSObject arg0Value__ = (JSObject) arg0Value_;
                        return doObject(arg0Value__, arg1Value_, INLINED_GET_ITERATOR_NODE);
                    }
                }
                if ((state_0 & 0x2) != 0 /* is-active doNotObject(Object, Object) */) {
                    if (!(JSGuards.isJSObject(arg0Value_))) {
                        {
                            return doNotObject(arg0Value_, arg1Value_);
                        }
                    }
                }
            }
            // Discards compiled code for this node so that the next compilation sees the widened
            // state; the specializing step then runs in the interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Tests the same guards in the same order as execute. The bit is stored before the handler
         * is called, so it stays set even if the handler throws.
         */
        private Object executeAndSpecialize(Object arg0Value_, Object arg1Value_) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSObject) {
                JSObject arg0Value__ = (JSObject) arg0Value_;
                {
                    this.state_0_ = state_0 = state_0 | 0x1 /* add-active doObject(Object, Object, GetIteratorNode) */;
                    return doObject(arg0Value__, arg1Value_, INLINED_GET_ITERATOR_NODE);
                }
            }
            if (!(JSGuards.isJSObject(arg0Value_))) {
                {
                    this.state_0_ = state_0 = state_0 | 0x2 /* add-active doNotObject(Object, Object) */;
                    return doNotObject(arg0Value_, arg1Value_);
                }
            }
            // Reached only when the first value is not an instance of JSObject and
            // JSGuards.isJSObject still reports it as one.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_, this.argument1_}, arg0Value_, arg1Value_);
        }

        /**
         * Marked as never returning null, so callers may cache the result without a null check.
         */
        @NeverDefault
        public static PromiseCombinatorNode create(JSContext context, JSBuiltin builtin, PerformPromiseCombinatorNode promiseCombinatorNode, JavaScriptNode[] arguments) {
            return new PromiseCombinatorNodeGen(context, builtin, promiseCombinatorNode, arguments);
        }

    }
    /**
     * Uses the same two-bit dispatch as the combinator node but has no inlined node. Its handlers
     * get only the two argument values.
     */
    @GeneratedBy(PromiseFunctionBuiltins.RejectNode.class)
    public static final class RejectNodeGen extends RejectNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;

        @CompilationFinal private int state_0_;

        private RejectNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = ((arguments == null || arguments.length <= 0) ? null : arguments[0]);
            this.argument1_ = ((arguments == null || arguments.length <= 1) ? null : arguments[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_, argument1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = argument0_.execute(frameValue);
            Object arg1Value_ = argument1_.execute(frameValue);
            // Comparing the whole int with zero is enough here, since only bits 0x1 and 0x2 are
            // ever written.
            if (state_0 != 0 /* is-active doObject(Object, Object) || doNotObject(Object, Object) */) {
                if ((state_0 & 0x1) != 0 /* is-active doObject(Object, Object) */) {
                    if (arg0Value_ instanceof JSObject) {
                        JSObject arg0Value__ = (JSObject) arg0Value_;
                        return doObject(arg0Value__, arg1Value_);
                    }
                }
                if ((state_0 & 0x2) != 0 /* is-active doNotObject(Object, Object) */) {
                    if (!(JSGuards.isJSObject(arg0Value_))) {
                        {
                            return doNotObject(arg0Value_, arg1Value_);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Its return type is JSDynamicObject, which is what both handlers return; execute widens
         * that to Object.
         */
        private JSDynamicObject executeAndSpecialize(Object arg0Value_, Object arg1Value_) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSObject) {
                JSObject arg0Value__ = (JSObject) arg0Value_;
                {
                    this.state_0_ = state_0 = state_0 | 0x1 /* add-active doObject(Object, Object) */;
                    return doObject(arg0Value__, arg1Value_);
                }
            }
            if (!(JSGuards.isJSObject(arg0Value_))) {
                {
                    this.state_0_ = state_0 = state_0 | 0x2 /* add-active doNotObject(Object, Object) */;
                    return doNotObject(arg0Value_, arg1Value_);
                }
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_, this.argument1_}, arg0Value_, arg1Value_);
        }

        @NeverDefault
        public static RejectNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new RejectNodeGen(context, builtin, arguments);
        }

    }
    /**
     * Uses the same first-value dispatch and state bits as RejectNodeGen, with bit 0x1 for
     * doObject and bit 0x2 for doNotObject.
     */
    @GeneratedBy(PromiseFunctionBuiltins.ResolveNode.class)
    public static final class ResolveNodeGen extends ResolveNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;

        @CompilationFinal private int state_0_;

        private ResolveNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = ((arguments == null || arguments.length <= 0) ? null : arguments[0]);
            this.argument1_ = ((arguments == null || arguments.length <= 1) ? null : arguments[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_, argument1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = argument0_.execute(frameValue);
            Object arg1Value_ = argument1_.execute(frameValue);
            if (state_0 != 0 /* is-active doObject(Object, Object) || doNotObject(Object, Object) */) {
                if ((state_0 & 0x1) != 0 /* is-active doObject(Object, Object) */) {
                    if (arg0Value_ instanceof JSObject) {
                        JSObject arg0Value__ = (JSObject) arg0Value_;
                        return doObject(arg0Value__, arg1Value_);
                    }
                }
                if ((state_0 & 0x2) != 0 /* is-active doNotObject(Object, Object) */) {
                    if (!(JSGuards.isJSObject(arg0Value_))) {
                        {
                            return doNotObject(arg0Value_, arg1Value_);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Sets the bit and calls the handler in one step. A first value of either kind leaves this
         * method with exactly one more bit set, unless that bit was already there.
         */
        private JSDynamicObject executeAndSpecialize(Object arg0Value_, Object arg1Value_) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSObject) {
                JSObject arg0Value__ = (JSObject) arg0Value_;
                {
                    this.state_0_ = state_0 = state_0 | 0x1 /* add-active doObject(Object, Object) */;
                    return doObject(arg0Value__, arg1Value_);
                }
            }
            if (!(JSGuards.isJSObject(arg0Value_))) {
                {
                    this.state_0_ = state_0 = state_0 | 0x2 /* add-active doNotObject(Object, Object) */;
                    return doNotObject(arg0Value_, arg1Value_);
                }
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_, this.argument1_}, arg0Value_, arg1Value_);
        }

        @NeverDefault
        public static ResolveNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new ResolveNodeGen(context, builtin, arguments);
        }

    }
    /**
     * Takes one argument and has no type test, so it keeps no state and never specializes.
     */
    @GeneratedBy(PromiseFunctionBuiltins.WithResolversNode.class)
    public static final class WithResolversNodeGen extends WithResolversNode {

        @Child private JavaScriptNode argument0_;

        private WithResolversNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = ((arguments == null || arguments.length <= 0) ? null : arguments[0]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The single value goes straight to withResolvers, whatever its type.
            Object receiverValue = argument0_.execute(frameValue);
            return withResolvers(receiverValue);
        }

        @NeverDefault
        public static WithResolversNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new WithResolversNodeGen(context, builtin, arguments);
        }

    }
    /**
     * Three argument nodes. The third value must be an Object[] for either handler to run, and the
     * first value then decides between doObject and doNotObject.
     */
    @GeneratedBy(PromiseFunctionBuiltins.PromiseTryNode.class)
    public static final class PromiseTryNodeGen extends PromiseTryNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;
        @Child private JavaScriptNode argument2_;

        @CompilationFinal private int state_0_;

        private PromiseTryNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = ((arguments == null || arguments.length <= 0) ? null : arguments[0]);
            this.argument1_ = ((arguments == null || arguments.length <= 1) ? null : arguments[1]);
            this.argument2_ = ((arguments == null || arguments.length <= 2) ? null : arguments[2]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_, argument1_, argument2_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = argument0_.execute(frameValue);
            Object arg1Value_ = argument1_.execute(frameValue);
            // All three children run before dispatch, so each runs exactly once on either path.
            Object arg2Value_ = argument2_.execute(frameValue);
            if (state_0 != 0 /* is-active doObject(Object, Object, Object[]) || doNotObject(Object, Object, Object[]) */) {
                // The array test wraps both handler checks. A third value that is not an Object[]
                // skips both and falls to executeAndSpecialize, which throws.
                if (arg2Value_ instanceof Object[]) {
                    Object[] arg2Value__ = (Object[]) arg2Value_;
                    if ((state_0 & 0x1) != 0 /* is-active doObject(Object, Object, Object[]) */) {
                        if (arg0Value_ instanceof JSObject) {
                            JSObject arg0Value__ = (JSObject) arg0Value_;
                            return doObject(arg0Value__, arg1Value_, arg2Value__);
                        }
                    }
                    if ((state_0 & 0x2) != 0 /* is-active doNotObject(Object, Object, Object[]) */) {
                        if (!(JSGuards.isJSObject(arg0Value_))) {
                            {
                                // doNotObject is called statically on PromiseTryNode, so it uses
                                // no field of this instance.
                                return PromiseFunctionBuiltins.PromiseTryNode.doNotObject(arg0Value_, arg1Value_, arg2Value__);
                            }
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        private Object executeAndSpecialize(Object arg0Value_, Object arg1Value_, Object arg2Value_) {
            int state_0 = state_0_;
            if (arg2Value_ instanceof Object[]) {
                Object[] arg2Value__ = (Object[]) arg2Value_;
                if (arg0Value_ instanceof JSObject) {
                    JSObject arg0Value__ = (JSObject) arg0Value_;
                    {
                        this.state_0_ = state_0 = state_0 | 0x1 /* add-active doObject(Object, Object, Object[]) */;
                        return doObject(arg0Value__, arg1Value_, arg2Value__);
                    }
                }
                if (!(JSGuards.isJSObject(arg0Value_))) {
                    {
                        this.state_0_ = state_0 = state_0 | 0x2 /* add-active doNotObject(Object, Object, Object[]) */;
                        return PromiseFunctionBuiltins.PromiseTryNode.doNotObject(arg0Value_, arg1Value_, arg2Value__);
                    }
                }
            }
            // Thrown whenever the third value is not an Object[], whatever the first value is.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_, this.argument1_, this.argument2_}, arg0Value_, arg1Value_, arg2Value_);
        }

        @NeverDefault
        public static PromiseTryNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PromiseTryNodeGen(context, builtin, arguments);
        }

    }
}
