/*
 * Builds the executable nodes for two Temporal PlainYearMonth function builtins, from and compare,
 * which share one pattern. Each node evaluates its two argument children, then calls the inherited
 * from or compare method with those values and a cached ToTemporalYearMonthNode. That cached child
 * is created lazily: the first execution finds state_ at 0, invalidates compiled code and calls
 * executeAndSpecialize. executeAndSpecialize inserts the child, publishes it and sets bit 0x1
 * before running the operation. From then on, execute goes straight to the operation as long as
 * both the bit and the child are present.
 */
package com.dallator.oracle.truffle.js.builtins.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalYearMonthNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalYearMonthNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainYearMonthObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(TemporalPlainYearMonthFunctionBuiltins.class)
public final class TemporalPlainYearMonthFunctionBuiltinsFactory {

    @GeneratedBy(TemporalPlainYearMonthFunctionBuiltins.JSTemporalPlainYearMonthFromNode.class)
    public static final class JSTemporalPlainYearMonthFromNodeGen extends TemporalPlainYearMonthFunctionBuiltins.JSTemporalPlainYearMonthFromNode {

        /**
         * Bit 0x1 marks that the conversion child is installed; it starts at 0, only ever gains
         * that bit here, and compiled code treats it as a constant.
         */
        @CompilerDirectives.CompilationFinal
        private int state_;
        /**
         * Conversion child passed to from; stays null until executeAndSpecialize stores it.
         */
        @Node.Child
        private ToTemporalYearMonthNode toTemporalYearMonthNode;
        /**
         * Argument children taken from positions 0 and 1 of the constructor's array, or null if
         * that array is null or shorter.
         */
        @Node.Child
        private JavaScriptNode firstArgument_;
        @Node.Child
        private JavaScriptNode secondArgument_;

        private JSTemporalPlainYearMonthFromNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.firstArgument_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.secondArgument_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // A new array is built on each call, in argument order, and null children appear as
            // null entries.
            return new JavaScriptNode[]{firstArgument_, secondArgument_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            // The arguments are evaluated first on both paths, so each is run exactly once per
            // call, first before second.
            Object firstArgumentValue = firstArgument_.execute(frameValue);
            Object secondArgumentValue = secondArgument_.execute(frameValue);
            if (state != 0 /* is-active from(Object, Object, ToTemporalYearMonthNode) */ && toTemporalYearMonthNode != null) {
                return from(firstArgumentValue, secondArgumentValue, toTemporalYearMonthNode);
            }
            // Discards compiled code that assumed the unspecialized state, since state_ and the
            // child field are about to change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(firstArgumentValue, secondArgumentValue);
        }

        private JSTemporalPlainYearMonthObject executeAndSpecialize(Object firstArgument, Object secondArgument) {
            int state = state_;
            // insert makes this node the parent of the new conversion node before it is stored or
            // executed.
            ToTemporalYearMonthNode toTemporalYearMonthNodeNode = this.insert(ToTemporalYearMonthNodeGen.create());
            // Fails with NullPointerException if create returned null, so a null child is never
            // recorded as installed.
            Objects.requireNonNull(toTemporalYearMonthNodeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // Orders the child's construction writes before its publication in the field, so a
            // reader that sees the field non-null sees a complete node.
            VarHandle.storeStoreFence();
            this.toTemporalYearMonthNode = toTemporalYearMonthNodeNode;
            // Set after the field is stored: state 0 becomes 1, and the fast path still checks the
            // field for null as well.
            state_ = state | 0x1 /* add-active from(Object, Object, ToTemporalYearMonthNode) */;
            return from(firstArgument, secondArgument, toTemporalYearMonthNodeNode);
        }

        @NeverDefault
        public static TemporalPlainYearMonthFunctionBuiltins.JSTemporalPlainYearMonthFromNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthFromNodeGen(context, builtin, arguments);
        }
    }

    @GeneratedBy(TemporalPlainYearMonthFunctionBuiltins.JSTemporalPlainYearMonthCompareNode.class)
    public static final class JSTemporalPlainYearMonthCompareNodeGen extends TemporalPlainYearMonthFunctionBuiltins.JSTemporalPlainYearMonthCompareNode {

        @CompilerDirectives.CompilationFinal
        private int state_;
        @Node.Child
        private ToTemporalYearMonthNode toTemporalYearMonthNode;
        @Node.Child
        private JavaScriptNode firstArgument_;
        @Node.Child
        private JavaScriptNode secondArgument_;


        private JSTemporalPlainYearMonthCompareNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.firstArgument_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.secondArgument_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[]{firstArgument_, secondArgument_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object firstArgumentValue = firstArgument_.execute(frameValue);
            Object secondArgumentValue = secondArgument_.execute(frameValue);
            // Fast path identical to the from node's, taken once bit 0x1 is set and the child is
            // non-null.
            if (state != 0 /* is-active compare(Object, Object, ToTemporalYearMonthNode) */ && toTemporalYearMonthNode != null) {
                return compare(firstArgumentValue, secondArgumentValue, toTemporalYearMonthNode);
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // The int from executeAndSpecialize is boxed here because execute returns Object.
            return executeAndSpecialize(firstArgumentValue, secondArgumentValue);        }

        /**
         * Installs the conversion child with the same insert, fence, store and bit steps as the
         * from node, then returns compare's int result.
         */
        private int executeAndSpecialize(Object firstArgument, Object secondArgument) {
            int state = state_;
            ToTemporalYearMonthNode toTemporalYearMonthNodeNode = this.insert(ToTemporalYearMonthNodeGen.create());
            Objects.requireNonNull(toTemporalYearMonthNodeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toTemporalYearMonthNode = toTemporalYearMonthNodeNode;
            state_ = state | 0x1 /* add-active compare(Object, Object, ToTemporalYearMonthNode) */;
            return compare(firstArgument, secondArgument, toTemporalYearMonthNodeNode);
        }

        @NeverDefault
        public static TemporalPlainYearMonthFunctionBuiltins.JSTemporalPlainYearMonthCompareNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthCompareNodeGen(context, builtin, arguments);
        }

    }
}
