/*
 * Builds the executable nodes for two Temporal PlainDateTime function builtins, from and compare.
 * Each node evaluates two argument child nodes and passes both values, plus a cached conversion
 * child node, to the inherited from or compare method. On the first execution the conversion child
 * is still null and state_ is 0, so execute leaves compiled code and executeAndSpecialize creates
 * and adopts a ToTemporalDateTimeNode. It stores that node, sets bit 0x1 in state_ and then runs
 * the operation. Every later execution sees the bit and the child and calls the operation
 * directly.
 */
package com.dallator.oracle.truffle.js.builtins.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateTimeNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateTimeNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainDateTimeObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(TemporalPlainDateTimeFunctionBuiltins.class)
public final class TemporalPlainDateTimeFunctionBuiltinsFactory {

    @GeneratedBy(TemporalPlainDateTimeFunctionBuiltins.JSTemporalPlainDateTimeFromNode.class)
    public static final class JSTemporalPlainDateTimeFromNodeGen extends TemporalPlainDateTimeFunctionBuiltins.JSTemporalPlainDateTimeFromNode {

        /**
         * Child nodes for the first and second call arguments; either is null when the arguments
         * array is null or too short to supply it.
         */
        @Node.Child private JavaScriptNode firstArgument_;
        @Node.Child private JavaScriptNode secondArgument_;
        /**
         * Starts at 0 and gets bit 0x1 once the conversion child is installed; it is never cleared
         * here, and because it is compilation-final, compiled code treats its current value as a
         * constant.
         */
        @CompilerDirectives.CompilationFinal private int state_;

        /**
         * Conversion node handed to from; null until the first execution installs it.
         */
        @Node.Child private ToTemporalDateTimeNode toTemporalDateTime;

        private JSTemporalPlainDateTimeFromNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.firstArgument_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.secondArgument_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a fresh two-element array on each call, in argument order, which may hold
            // null entries.
            return new JavaScriptNode[] {firstArgument_, secondArgument_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            // Both arguments are evaluated before the state check, so their side effects happen
            // once and in the same order on either path.
            Object firstArgumentValue = firstArgument_.execute(frameValue);
            Object secondArgumentValue = secondArgument_.execute(frameValue);
            if (state != 0 /* is-active from(Object, Object, ToTemporalDateTimeNode) */ && toTemporalDateTime != null) {
                return from(firstArgumentValue, secondArgumentValue, toTemporalDateTime);
            }
            // Compiled code assumed state_ was 0, so it is discarded before state_ changes; any
            // later compilation sees the new value.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(firstArgumentValue, secondArgumentValue);
        }

        private JSTemporalPlainDateTimeObject executeAndSpecialize(Object firstArgument, Object secondArgument) {
            int state = state_;
            // insert adopts the new node as a child of this node, giving it a parent in the tree
            // before it is executed.
            ToTemporalDateTimeNode toTemporalDateTimeNode = this.insert(ToTemporalDateTimeNodeGen.create());
            Objects.requireNonNull(toTemporalDateTimeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The fence orders the new node's initialising writes before the field store, so code
            // that reads a non-null toTemporalDateTime sees a fully built node.
            VarHandle.storeStoreFence();
            this.toTemporalDateTime = toTemporalDateTimeNode;
            // The field is stored before the bit is set, for example 0 becomes 0 | 0x1 = 1, and
            // the fast path in execute also checks the field for null.
            state_ = state | 0x1 /* add-active from(Object, Object, ToTemporalDateTimeNode) */;
            return from(firstArgument, secondArgument, toTemporalDateTimeNode);
        }

        @NeverDefault
        public static TemporalPlainDateTimeFunctionBuiltins.JSTemporalPlainDateTimeFromNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeFromNodeGen(context, builtin, arguments);
        }

    }

    @GeneratedBy(TemporalPlainDateTimeFunctionBuiltins.JSTemporalPlainDateTimeCompareNode.class)
    public static final class JSTemporalPlainDateTimeCompareNodeGen extends TemporalPlainDateTimeFunctionBuiltins.JSTemporalPlainDateTimeCompareNode {

        @Node.Child private JavaScriptNode firstArgument_;
        @Node.Child private JavaScriptNode secondArgument_;
        @CompilerDirectives.CompilationFinal private int state_;

        @Node.Child private ToTemporalDateTimeNode toTemporalDateTime;

        private JSTemporalPlainDateTimeCompareNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.firstArgument_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.secondArgument_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {firstArgument_, secondArgument_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object firstArgumentValue = firstArgument_.execute(frameValue);
            Object secondArgumentValue = secondArgument_.execute(frameValue);
            // Same fast path as the from node: taken only when bit 0x1 is set and the conversion
            // child exists.
            if (state != 0 /* is-active compare(Object, Object, ToTemporalDateTimeNode) */ && toTemporalDateTime != null) {
                return compare(firstArgumentValue, secondArgumentValue, toTemporalDateTime);
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // The int that executeAndSpecialize returns is boxed because execute returns Object.
            return executeAndSpecialize(firstArgumentValue, secondArgumentValue);
        }

        /**
         * Installs the conversion child in the same order as the from node, then returns the int
         * result of compare.
         */
        private int executeAndSpecialize(Object firstArgument, Object secondArgument) {
            int state = state_;
            ToTemporalDateTimeNode toTemporalDateTimeNode = this.insert(ToTemporalDateTimeNodeGen.create());
            Objects.requireNonNull(toTemporalDateTimeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toTemporalDateTime = toTemporalDateTimeNode;
            state_ = state | 0x1 /* add-active compare(Object, Object, ToTemporalDateTimeNode) */;
            return compare(firstArgument, secondArgument, toTemporalDateTimeNode);
        }

        @NeverDefault
        public static TemporalPlainDateTimeFunctionBuiltins.JSTemporalPlainDateTimeCompareNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeCompareNodeGen(context, builtin, arguments);
        }

    }
}
