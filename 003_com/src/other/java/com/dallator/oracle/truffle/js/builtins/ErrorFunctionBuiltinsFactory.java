/*
 * Builds the executable nodes for two builtins, one taking two arguments and passing them to
 * captureStackTrace, the other taking one and passing it to isError. Each node class takes
 * argument child nodes from the array given to its static create factory and keeps them as
 * children. On execute it evaluates those children in the current frame and hands the values to
 * its superclass method. Only the two-argument node adds a branch profile, whose state is held in
 * that node's own state_0_ field.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

import java.lang.invoke.MethodHandles;

@GeneratedBy(ErrorFunctionBuiltins.class)
public final class ErrorFunctionBuiltinsFactory {

    @GeneratedBy(ErrorFunctionBuiltins.ErrorCaptureStackTraceNode.class)
    public static final class ErrorCaptureStackTraceNodeGen extends ErrorFunctionBuiltins.ErrorCaptureStackTraceNode {

        private static final InlineSupport.StateField STATE_0_ErrorCaptureStackTraceNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * The profile is inlined and has no storage of its own: it reads and writes bit 0 of
         * state_0_ through the sub-updater, so this single static instance serves every node of
         * the class.
         */
        private static final InlinedBranchProfile INLINED_ERROR_PROFILE_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ErrorCaptureStackTraceNode_UPDATER.subUpdater(0, 1)));

        //CHECKSTYLE:OFF
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Node.Child private JavaScriptNode arguments0_;
        @Node.Child private JavaScriptNode arguments1_;

        private ErrorCaptureStackTraceNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            // A null or short arguments array leaves the matching child null, and entries past
            // index 1 are ignored; e.g. an array of length 1 sets arguments0_ and leaves
            // arguments1_ null.
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }
        //CHECKSTYLE:ON

        @Override
        public JavaScriptNode[] getArguments() {
            // A new array is built on each call, so a caller writing into it does not change this
            // node's children.
            return new JavaScriptNode[] { arguments0_, arguments1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Java evaluates call arguments left to right, so arguments0_ always runs before
            // arguments1_, and both run before captureStackTrace is entered.
            return captureStackTrace(frameValue, arguments0_.execute(frameValue), arguments1_.execute(frameValue), INLINED_ERROR_PROFILE_);
        }

        @NeverDefault
        public static ErrorFunctionBuiltins.ErrorCaptureStackTraceNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new ErrorCaptureStackTraceNodeGen(context, builtin, arguments);
        }

    }

    @GeneratedBy(ErrorFunctionBuiltins.ErrorIsErrorNode.class)
    public static final class ErrorIsErrorNodeGen extends ErrorFunctionBuiltins.ErrorIsErrorNode {

        //CHECKSTYLE:OFF
        @Node.Child private JavaScriptNode arguments0_;

        private ErrorIsErrorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            // Only arguments[0] is kept; any further entries in the array are ignored.
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }
        //CHECKSTYLE:ON

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The single argument's value goes straight to isError, with no profile passed.
            return isError(arguments0_.execute(frameValue));
        }

        @NeverDefault
        public static ErrorFunctionBuiltins.ErrorIsErrorNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new ErrorIsErrorNodeGen(context, builtin, arguments);
        }

    }

}
