/*
 * Creates the call node for the revocable proxy builtin. It evaluates two argument nodes and
 * always passes both values to doDefault, without any type dispatch or cached state.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.js.builtins.ProxyFunctionBuiltins.RevocableNode;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

@GeneratedBy(ProxyFunctionBuiltins.class)
@SuppressWarnings("unused")
public final class ProxyFunctionBuiltinsFactory {

    @GeneratedBy(ProxyFunctionBuiltins.RevocableNode.class)
    public static final class RevocableNodeGen extends RevocableNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;

        /**
         * An array that is null or shorter than two leaves the matching field null, and execute
         * calls both fields directly.
         */
        private RevocableNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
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
            // Both values are computed in order and passed on unchanged, whatever their type.
            Object arg0Value = argument0_.execute(frameValue);
            Object arg1Value = argument1_.execute(frameValue);
            return doDefault(arg0Value, arg1Value);
        }

        @NeverDefault
        public static RevocableNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new RevocableNodeGen(context, builtin, arguments);
        }

    }
}
