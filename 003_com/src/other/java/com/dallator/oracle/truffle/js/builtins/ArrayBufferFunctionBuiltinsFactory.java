/*
 * Builds a builtin node that evaluates its one argument node and returns what the inherited
 * isArrayBufferView gives for that value. It keeps no caching or specialization state, so each
 * call does the same work. create is the public way to build it, and the constructor keeps only
 * the first argument node.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

// @formatter:off
@GeneratedBy(ArrayBufferFunctionBuiltins.class)
public final class ArrayBufferFunctionBuiltinsFactory {

    @GeneratedBy(ArrayBufferFunctionBuiltins.JSIsArrayBufferViewNode.class)
    public static final class JSIsArrayBufferViewNodeGen extends ArrayBufferFunctionBuiltins.JSIsArrayBufferViewNode {

        @Node.Child private JavaScriptNode arguments0_;

        private JSIsArrayBufferViewNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            // Null or empty argument arrays leave the child null; extra entries are ignored.
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a new one-element array on each call, holding null when no argument node was
            // given.
            return new JavaScriptNode[] { arguments0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Needs a first argument node; the evaluated value is passed on unchanged, with no
            // type check here.
            Object child0Value = arguments0_.execute(frameValue);
            return isArrayBufferView(child0Value);
        }

        @NeverDefault
        public static ArrayBufferFunctionBuiltins.JSIsArrayBufferViewNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSIsArrayBufferViewNodeGen(context, builtin, arguments);
        }
    }
}
