/*
 * Implements the node classes for the next and return builtins of wrapped async iterators. Each
 * node evaluates its single receiver node and dispatches on a state bitmask. Bit 0b1 routes a
 * JSWrapForValidAsyncIteratorObject to next or performReturn, and bit 0b10 routes a value that
 * JSWrapForValidAsyncIterator.isWrapForAsyncIterator rejects to incompatible. A receiver no active
 * bit covers triggers deoptimization, and executeAndSpecialize records its kind by setting the
 * bit.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.Node.Child;
import com.dallator.oracle.truffle.js.builtins.WrapForValidAsyncIteratorPrototypeBuiltins.WrapForAsyncIteratorNextNode;
import com.dallator.oracle.truffle.js.builtins.WrapForValidAsyncIteratorPrototypeBuiltins.WrapForAsyncIteratorReturnNode;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSWrapForValidAsyncIterator;
import com.dallator.oracle.truffle.js.runtime.builtins.JSWrapForValidAsyncIteratorObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;

// checkstyle: stop -- Generated code
@GeneratedBy(WrapForValidAsyncIteratorPrototypeBuiltins.class)
public final class WrapForValidAsyncIteratorPrototypeBuiltinsFactory {
    /**
     * Node for the next builtin, taking one argument node that yields the receiver.
     */
    @GeneratedBy(WrapForValidAsyncIteratorPrototypeBuiltins.WrapForAsyncIteratorNextNode.class)
    public static final class WrapForAsyncIteratorNextNodeGen extends WrapForAsyncIteratorNextNode {
        /**
         * Bit 0b1 marks the next path and bit 0b10 the incompatible path. Once set, a bit is never
         * cleared, and the mask is compilation-final, so any change must invalidate compiled code
         * first.
         */
        private @CompilationFinal int state;
        private @Child JavaScriptNode arguments0;

        private WrapForAsyncIteratorNextNodeGen(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            super(context, builtin);
            // A null or empty array leaves the child null, so execute needs at least one node to
            // work.
            this.arguments0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state;
            Object arguments0Value_ = arguments0.execute(frameValue);
            // Zero means neither path has run yet, so the first call always specializes.
            if (state_ != 0 /* is-active next(JSWrapForValidAsyncIteratorObject) || incompatible(Object) */) {
                if ((state_ & 0b1) != 0 /* is-active next(JSWrapForValidAsyncIteratorObject) */ && arguments0Value_ instanceof JSWrapForValidAsyncIteratorObject) {
                    JSWrapForValidAsyncIteratorObject arguments0Value__ = (JSWrapForValidAsyncIteratorObject) arguments0Value_;
                    return next(arguments0Value__);
                }
                // Example: with state 0b01 and a plain object as receiver, the instanceof check
                // fails and bit 0b10 is clear. The call then deoptimizes, and the state becomes
                // 0b11.
                if ((state_ & 0b10) != 0 /* is-active incompatible(Object) */ && !JSWrapForValidAsyncIterator.isWrapForAsyncIterator(arguments0Value_)) {
                    return incompatible(arguments0Value_);
                }
            }
            // Invalidates compiled code that assumed the current mask before specialization
            // changes it.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_);
        }

        /**
         * Returns JSDynamicObject, a narrower type than execute's Object, so next and incompatible
         * both yield that type.
         */
        private JSDynamicObject executeAndSpecialize(Object arguments0Value) {
            int state_ = state;
            if (arguments0Value instanceof JSWrapForValidAsyncIteratorObject) {
                JSWrapForValidAsyncIteratorObject arguments0Value__ = (JSWrapForValidAsyncIteratorObject) arguments0Value;
                // Recording the bit before the call keeps later receivers of this class on the
                // fast path.
                this.state = state_ = state_ | 0b1 /* add-active next(JSWrapForValidAsyncIteratorObject) */;
                return next(arguments0Value__);
            }
            if (!JSWrapForValidAsyncIterator.isWrapForAsyncIterator(arguments0Value)) {
                this.state = state_ = state_ | 0b10 /* add-active incompatible(Object) */;
                return incompatible(arguments0Value);
            }
            // Reached only when the receiver is not a JSWrapForValidAsyncIteratorObject yet
            // isWrapForAsyncIterator returns true.
            throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0 }, arguments0Value);
        }

        /**
         * The only way to build the node, since its constructor is private. The annotation marks
         * its result as never the default value.
         */
        @NeverDefault
        public static WrapForAsyncIteratorNextNode create(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            return new WrapForAsyncIteratorNextNodeGen(context, builtin, arguments);
        }
    }

    /**
     * Node for the return builtin, using the same single-receiver dispatch as the next node but
     * calling performReturn.
     */
    @GeneratedBy(WrapForValidAsyncIteratorPrototypeBuiltins.WrapForAsyncIteratorReturnNode.class)
    public static final class WrapForAsyncIteratorReturnNodeGen extends WrapForAsyncIteratorReturnNode {
        private @CompilationFinal int state;
        private @Child JavaScriptNode arguments0;

        private WrapForAsyncIteratorReturnNodeGen(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state;
            Object arguments0Value_ = arguments0.execute(frameValue);
            // A zero mask bypasses both checks and goes to specialization.
            if (state_ != 0 /* is-active performReturn(JSWrapForValidAsyncIteratorObject) || incompatible(Object) */) {
                if ((state_ & 0b1) != 0 /* is-active performReturn(JSWrapForValidAsyncIteratorObject) */ && arguments0Value_ instanceof JSWrapForValidAsyncIteratorObject) {
                    JSWrapForValidAsyncIteratorObject arguments0Value__ = (JSWrapForValidAsyncIteratorObject) arguments0Value_;
                    return performReturn(arguments0Value__);
                }
                // The class test comes first, so a JSWrapForValidAsyncIteratorObject never reaches
                // incompatible even when both bits are set.
                if ((state_ & 0b10) != 0 /* is-active incompatible(Object) */ && !JSWrapForValidAsyncIterator.isWrapForAsyncIterator(arguments0Value_)) {
                    return incompatible(arguments0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_);
        }

        /**
         * Runs in the interpreter after invalidation and tests the cases in the same order as
         * execute.
         */
        private JSDynamicObject executeAndSpecialize(Object arguments0Value) {
            int state_ = state;
            if (arguments0Value instanceof JSWrapForValidAsyncIteratorObject) {
                JSWrapForValidAsyncIteratorObject arguments0Value__ = (JSWrapForValidAsyncIteratorObject) arguments0Value;
                this.state = state_ = state_ | 0b1 /* add-active performReturn(JSWrapForValidAsyncIteratorObject) */;
                return performReturn(arguments0Value__);
            }
            if (!JSWrapForValidAsyncIterator.isWrapForAsyncIterator(arguments0Value)) {
                this.state = state_ = state_ | 0b10 /* add-active incompatible(Object) */;
                return incompatible(arguments0Value);
            }
            // Neither path takes a value that passes isWrapForAsyncIterator without being a
            // JSWrapForValidAsyncIteratorObject.
            throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0 }, arguments0Value);
        }

        @NeverDefault
        public static WrapForAsyncIteratorReturnNode create(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            return new WrapForAsyncIteratorReturnNodeGen(context, builtin, arguments);
        }
    }
}
