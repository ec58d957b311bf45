/*
 * Call nodes for the TypedArray function builtins of and from. Each chooses between a constructor
 * path and a notConstructor path from its base class. The of node reads a receiver and an Object[]
 * of items. The from node reads four argument values and, on its constructor path, gives arrayFrom
 * two inlined helpers: an iterator lookup and a branch profile. Both nodes test the first argument
 * with the inherited isConstructor node and record enabled paths in a bitmask. The from node
 * shares that int field with its inlined helpers, which keep their own state in its upper bits and
 * their child nodes in four reserved fields.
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
import com.dallator.oracle.truffle.js.nodes.access.GetIteratorFromMethodNode;
import com.dallator.oracle.truffle.js.nodes.access.GetIteratorFromMethodNodeGen;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

import java.lang.invoke.MethodHandles;

@GeneratedBy(TypedArrayFunctionBuiltins.class)
public final class TypedArrayFunctionBuiltinsFactory {

    @GeneratedBy(TypedArrayFunctionBuiltins.TypedArrayOfNode.class)
    public static final class TypedArrayOfNodeGen extends TypedArrayFunctionBuiltins.TypedArrayOfNode {

        @Node.Child private JavaScriptNode argument0_;
        @Node.Child private JavaScriptNode argument1_;
        /**
         * Bits: 0b1 for arrayOf and 0b10 for notConstructor. They are only ever ORed in.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private TypedArrayOfNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            // A missing second argument leaves this child null, in the same way as the first.
            this.argument1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_, argument1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = this.state_0_;
            Object operand0 = argument0_.execute(frameValue);
            Object operand1 = argument1_.execute(frameValue);
            if (state_0 != 0 /* is-active Object,Object */) {
                // arrayOf needs both an Object[] second value and a receiver that isConstructor
                // accepts. isConstructor is not declared here, so it comes from the base class.
                if ((state_0 & 0b1) != 0 /* is-active arrayOf(Object, Object[]) */ && operand1 instanceof Object[] && isConstructor.executeBoolean(operand0)) {
                    Object operand0_ = operand0;
                    Object[] operand1_ = (Object[]) operand1;
                    return arrayOf(operand0_, operand1_);
                }
                // fallbackGuard runs the arrayOf guard again. A constructor receiver with Object[]
                // items therefore respecializes instead of reaching notConstructor while bit 0b1
                // is clear.
                if ((state_0 & 0b10) != 0 /* is-active notConstructor(Object, Object) */ && fallbackGuard(state_0, operand0, operand1)) {
                    return notConstructor(operand0, operand1);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(operand0, operand1);
        }

        private Object executeAndSpecialize(Object operand0, Object operand1) {
            int state_0 = this.state_0_;
            // isConstructor is evaluated only when the second value is an Object[], because the &&
            // stops early.
            if (operand1 instanceof Object[] && isConstructor.executeBoolean(operand0)) {
                Object operand0_ = operand0;
                Object[] operand1_ = (Object[]) operand1;
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active arrayOf(Object, Object[]) */;
                return arrayOf(operand0_, operand1_);
            }
            // Anything that fails either test, for example a second value that is not an Object[],
            // goes to notConstructor.
            this.state_0_ = state_0 = state_0 | 0b10 /* add-active notConstructor(Object, Object) */;
            return notConstructor(operand0, operand1);
        }

        private boolean fallbackGuard(int state_0, Object operand0, Object operand1) {
            // Example: the state is 0b10, the receiver is a constructor and the items are an
            // Object[]. This returns false, execute skips notConstructor, and specialization sets
            // the state to 0b11.
            if ((state_0 & 0b1) == 0 /* is-not-active arrayOf(Object, Object[]) */ && (operand1 instanceof Object[] && isConstructor.executeBoolean(operand0))) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static TypedArrayFunctionBuiltins.TypedArrayOfNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new TypedArrayOfNodeGen(context, builtin, arguments);
        }

    }

    @GeneratedBy(TypedArrayFunctionBuiltins.TypedArrayFromNode.class)
    public static final class TypedArrayFromNodeGen extends TypedArrayFunctionBuiltins.TypedArrayFromNode {

        @Node.Child private JavaScriptNode argument0_;
        @Node.Child private JavaScriptNode argument1_;
        @Node.Child private JavaScriptNode argument2_;
        @Node.Child private JavaScriptNode argument3_;
        /**
         * Shared int. Bits 0-1 select arrayFrom (0b1) or notConstructor (0b10), bits 2-6 belong to
         * the inlined iterator node, and bit 7 belongs to the inlined branch profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Child slots that the inlined GetIteratorFromMethodNode reads and writes through the
         * reference fields created below; nothing in this class touches them directly.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private Node iteratorNode1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node iteratorNode2_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node iteratorNode3_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node iteratorNode4_;

        private TypedArrayFromNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.argument1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.argument2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
            // Each of the four children is taken only if the array is long enough, otherwise it
            // stays null.
            this.argument3_ = arguments != null && arguments.length > 3 ? arguments[3] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_, argument1_, argument2_, argument3_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = this.state_0_;
            Object operand0 = argument0_.execute(frameValue);
            Object operand1 = argument1_.execute(frameValue);
            Object operand2 = argument2_.execute(frameValue);
            Object operand3 = argument3_.execute(frameValue);
            // Masks with 0b11 instead of testing for nonzero, so only the two path bits decide
            // whether the fast path is tried, whatever the helpers have stored in the higher bits.
            if ((state_0 & 0b11) != 0 /* is-active Object,Object,Object,Object */) {
                if ((state_0 & 0b1) != 0 /* is-active arrayFrom(Object, Object, Object, Object, GetIteratorFromMethodNode, InlinedBranchProfile) */ && isConstructor.executeBoolean(operand0)) {
                    Object operand0_ = operand0;
                    Object operand1_ = operand1;
                    Object operand2_ = operand2;
                    Object operand3_ = operand3;
                    // The static inlined helpers are passed in as they are; their per-node data
                    // lives in this node's state_0_ bits and iteratorNode fields.
                    return arrayFrom(operand0_, operand1_, operand2_, operand3_, INLINED_GET_ITERATOR_FROM_METHOD, INLINED_GROW_BRANCH);
                }
                if ((state_0 & 0b10) != 0 /* is-active notConstructor(Object, Object, Object, Object) */ && fallbackGuard(state_0, operand0, operand1, operand2, operand3)) {
                    return notConstructor(operand0, operand1, operand2, operand3);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(operand0, operand1, operand2, operand3);
        }

        private Object executeAndSpecialize(Object operand0, Object operand1, Object operand2, Object operand3) {
            int state_0 = this.state_0_;
            // isConstructor on the receiver is the only guard for arrayFrom; the other three
            // values are passed on unchecked.
            if (isConstructor.executeBoolean(operand0)) {
                Object operand0_ = operand0;
                Object operand1_ = operand1;
                Object operand2_ = operand2;
                Object operand3_ = operand3;
                // Bit 0b1 is set before arrayFrom runs, so the path bit is already on when the
                // helpers first write their own bits.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active arrayFrom(Object, Object, Object, Object, GetIteratorFromMethodNode, InlinedBranchProfile) */;
                return arrayFrom(operand0_, operand1_, operand2_, operand3_, INLINED_GET_ITERATOR_FROM_METHOD, INLINED_GROW_BRANCH);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add-active notConstructor(Object, Object, Object, Object) */;
            return notConstructor(operand0, operand1, operand2, operand3);
        }

        private boolean fallbackGuard(int state_0, Object operand0, Object operand1, Object operand2, Object operand3) {
            // Returns false only for a constructor receiver while arrayFrom is still disabled,
            // forcing respecialization; otherwise notConstructor may run.
            if ((state_0 & 0b1) == 0 /* is-not-active arrayFrom(Object, Object, Object, Object, GetIteratorFromMethodNode, InlinedBranchProfile) */ && isConstructor.executeBoolean(operand0)) {
                return false;
            }
            return true;
        }

        /**
         * Looks up state_0_ by its name string, so that string must keep matching the field name.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * subUpdater(2, 5) gives the iterator node five state bits starting at bit 2, and the four
         * ReferenceFields bind its child slots by name. Changing these widths requires keeping
         * them clear of the path bits and of bit 7.
         */
        private static final GetIteratorFromMethodNode INLINED_GET_ITERATOR_FROM_METHOD = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_UPDATER.subUpdater(2, 5), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "iteratorNode1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "iteratorNode2_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "iteratorNode3_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "iteratorNode4_", Node.class)));
        /**
         * One state bit at position 7, directly above the iterator node's range, lets the profile
         * record whether its branch has been entered.
         */
        private static final InlinedBranchProfile INLINED_GROW_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(7, 1)));

        @NeverDefault
        public static TypedArrayFunctionBuiltins.TypedArrayFromNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new TypedArrayFromNodeGen(context, builtin, arguments);
        }

    }

}
