/*
 * Wraps a one-argument built-in call as an AST node that evaluates its single argument and passes
 * the raw result to asyncIteratorFrom. The node does no specialization or type check of its own,
 * so all conversion and error handling for that value happens in asyncIteratorFrom.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

@GeneratedBy(AsyncIteratorFunctionBuiltins.class)
public final class AsyncIteratorFunctionBuiltinsFactory {

    @GeneratedBy(AsyncIteratorFunctionBuiltins.JSAsyncIteratorFromNode.class)
    public static final class JSAsyncIteratorFromNodeGen extends AsyncIteratorFunctionBuiltins.JSAsyncIteratorFromNode {

        @Node.Child
        private JavaScriptNode argument0Node;

        /**
         * A null or empty argument array leaves the child null.
         */
        private JSAsyncIteratorFromNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = ((argumentNodes == null || 0 >= argumentNodes.length) ? null : argumentNodes[0]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // One-element array that matches the single argument read by the constructor.
            return new JavaScriptNode[]{this.argument0Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Evaluated once per call, and the result is forwarded unchanged.
            Object objectValue = this.argument0Node.execute(frameValue);
            return asyncIteratorFrom(objectValue);
        }

        @NeverDefault
        public static AsyncIteratorFunctionBuiltins.JSAsyncIteratorFromNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSAsyncIteratorFromNodeGen(context, builtin, argumentNodes);
        }

    }
}
