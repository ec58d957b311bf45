/*
 * Builds the node for a WeakRef prototype deref builtin: it evaluates one argument node, then
 * sends a JSWeakRefObject to deref and any value that fails isJSWeakRef to notWeakRef. A bit set
 * in state_ records which of these two cases have been seen. execute tries only the recorded
 * cases, and on a miss it leaves compiled code, invalidates it and calls execute1, which adds the
 * matching bit. Instances are built through create.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSWeakRefObject;

@GeneratedBy(WeakRefPrototypeBuiltins.class)
public final class WeakRefPrototypeBuiltinsFactory {

    @GeneratedBy(WeakRefPrototypeBuiltins.JSWeakRefDerefNode.class)
    public static final class JSWeakRefDerefNodeGen extends WeakRefPrototypeBuiltins.JSWeakRefDerefNode {

        @Node.Child private JavaScriptNode argument_;

        /**
         * Bit 0b1 is set once a JSWeakRefObject reaches deref, and bit 0b10 once a non-WeakRef
         * value reaches notWeakRef; bits are only ever added.
         */
        @CompilerDirectives.CompilationFinal private int state_;

        private JSWeakRefDerefNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Only the first argument node is kept, and a null or empty array leaves argument_
            // null.
            this.argument_ = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = this.state_;
            Object argument1Value = this.argument_.execute(frameValue);
            // A zero state means no case has been seen yet, so the first call always falls through
            // to execute1.
            if (state_ != 0) {
                if ((state_ & 0b1) != 0 /* deref(JSWeakRefObject) */  && argument1Value instanceof JSWeakRefObject) {
                    JSWeakRefObject argument1Value_ = (JSWeakRefObject) argument1Value;
                    return deref(argument1Value_);
                }
                if ((state_ & 0b10) != 0 /* notWeakRef(Object) */  && !(JSGuards.isJSWeakRef(argument1Value))) {
                    return WeakRefPrototypeBuiltins.JSWeakRefDerefNode.notWeakRef(argument1Value);
                }
            }
            // state_ is compilation-final, so it must not change under compiled code until that
            // code is invalidated.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return execute1(argument1Value);
        }

        private Object execute1(Object argument1Value) {
            int state = this.state_;
            if (argument1Value instanceof JSWeakRefObject) {
                JSWeakRefObject argument1Value_ = (JSWeakRefObject) argument1Value;
                this.state_ = state | 0b1 /* deref(JSWeakRefObject) */;
                return deref(argument1Value_);
            }
            if (!(JSGuards.isJSWeakRef(argument1Value))) {
                this.state_ = state | 0b10 /* notWeakRef(Object) */;
                return WeakRefPrototypeBuiltins.JSWeakRefDerefNode.notWeakRef(argument1Value);
            }
            // Reached only when a value is not a JSWeakRefObject but isJSWeakRef still reports
            // true; no state bit is set.
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument_ }, argument1Value);
        }

        @NeverDefault
        public static WeakRefPrototypeBuiltins.JSWeakRefDerefNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSWeakRefDerefNodeGen(context, builtin, arguments);
        }

    }

}
