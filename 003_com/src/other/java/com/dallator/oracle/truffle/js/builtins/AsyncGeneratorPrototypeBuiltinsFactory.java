/*
 * Wraps a built-in call as an AST node that evaluates a generator object and a value and hands
 * both to resume. The node keeps no state and does no type dispatch. Any check on the generator
 * object is left to resume.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.objects.Completion;

@GeneratedBy(AsyncGeneratorPrototypeBuiltins.class)
public final class AsyncGeneratorPrototypeBuiltinsFactory {

    @GeneratedBy(AsyncGeneratorPrototypeBuiltins.AsyncGeneratorResumeNode.class)
    public static final class AsyncGeneratorResumeNodeGen extends AsyncGeneratorPrototypeBuiltins.AsyncGeneratorResumeNode {

        @Node.Child
        private JavaScriptNode argument0Node;
        @Node.Child
        private JavaScriptNode argument1Node;

        /**
         * The completion type given at creation goes only to the base class. This node never reads
         * it, so one node class can serve more than one completion kind.
         */
        private AsyncGeneratorResumeNodeGen(JSContext context, JSBuiltin builtin, Completion.Type completionType, JavaScriptNode[] argumentNodes) {
            super(context, builtin, completionType);
            // Missing entries in a null or short argument array leave the matching child null.
            this.argument0Node = ((argumentNodes == null || 0 >= argumentNodes.length) ? null : argumentNodes[0]);
            this.argument1Node = ((argumentNodes == null || 1 >= argumentNodes.length) ? null : argumentNodes[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[]{this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Order matters when evaluation has side effects: the generator expression runs before
            // the value expression, and both finish before resume.
            Object generatorObjectValue = this.argument0Node.execute(frameValue);
            Object valueValue = this.argument1Node.execute(frameValue);
            return resume(generatorObjectValue, valueValue);
        }

        /**
         * Factory that forwards the completion type together with the argument nodes.
         */
        @NeverDefault
        public static AsyncGeneratorPrototypeBuiltins.AsyncGeneratorResumeNode create(JSContext context, JSBuiltin builtin, Completion.Type completionType, JavaScriptNode[] argumentNodes) {
            return new AsyncGeneratorResumeNodeGen(context, builtin, completionType, argumentNodes);
        }

    }
}
