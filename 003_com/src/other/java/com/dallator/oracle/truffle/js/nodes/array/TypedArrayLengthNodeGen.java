/*
 * Computes the element length of a typed array by choosing among three cases: in bounds with a
 * fixed length, in bounds with an auto length (which asks an inlined byte-length node), and out of
 * bounds. A bitfield records which cases have been seen. execute tries only the recorded cases
 * whose guards still hold; on a miss it leaves compiled code, invalidates it and calls
 * executeAndSpecialize, which picks a case, records its bit and runs it. The standalone node keeps
 * that state in its own fields, while Inlined reads and writes it through fields supplied by a
 * host node.
 */
package com.dallator.oracle.truffle.js.nodes.array;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSArrayBufferView;
import com.dallator.oracle.truffle.js.runtime.builtins.JSTypedArrayObject;

import java.lang.invoke.MethodHandles;

@GeneratedBy(TypedArrayLengthNode.class)
public final class TypedArrayLengthNodeGen extends TypedArrayLengthNode {

    /**
     * Bits 0-2 of state_0_ mark the three cases; the remaining bits belong to the inlined
     * byte-length node.
     */
    private static final InlineSupport.StateField STATE_0_TypedArrayLengthNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
    /**
     * subUpdater(3, 4) gives the byte-length node 4 bits starting at bit 3, so bits 3-6, which
     * makes 7 state bits in all and matches bits = 7 in inline.
     */
    private static final ArrayBufferByteLengthNode INLINED_AUTO_LENGTH_GET_BYTE_LENGTH_NODE_ = ArrayBufferByteLengthNodeGen.inline(InlineSupport.InlineTarget.create(ArrayBufferByteLengthNode.class, STATE_0_TypedArrayLengthNode_UPDATER.subUpdater(3, 4), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "autoLength_getByteLengthNode__field1_", Node.class)));

    /**
     * Compiled code treats this as a constant, so every write to it is preceded by
     * transferToInterpreterAndInvalidate in execute.
     */
    @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
    @Node.Child @InlineSupport.UnsafeAccessedField private Node autoLength_getByteLengthNode__field1_;

    private TypedArrayLengthNodeGen() {
    }

    @Override
    public int execute(Node thisNode, JSTypedArrayObject object, JSContext context) {
        int state_0 = state_0_;
        // A zero result means no case has been recorded yet, so the call falls straight through to
        // executeAndSpecialize.
        if ((state_0 & 0b111) != 0 /* is-state_0 fixedLength(JSTypedArrayObject, JSContext) || autoLength(JSTypedArrayObject, JSContext) || outOfBounds(JSTypedArrayObject, JSContext) */) {
            // A set bit only says the case was seen before, so its guard is checked again on each
            // call before the case is used.
            if ((state_0 & 0b1) != 0 /* is-active fixedLength(JSTypedArrayObject, JSContext) */ && !JSArrayBufferView.isOutOfBounds(object, context) && !object.hasAutoLength()) {
                return doFixedLength(object, context);
            }
            if ((state_0 & 0b10) != 0 /* is-active autoLength(JSTypedArrayObject, JSContext) */ && !JSArrayBufferView.isOutOfBounds(object, context) && object.hasAutoLength()) {
                // Passes this as the owning node, since the inlined byte-length node keeps its
                // state in this node's state_0_ bits and reference field.
                return doAutoLength(this, object, context, INLINED_AUTO_LENGTH_GET_BYTE_LENGTH_NODE_);
            }
            if ((state_0 & 0b100) != 0 /* is-active outOfBounds(JSTypedArrayObject, JSContext) */ && JSArrayBufferView.isOutOfBounds(object, context)) {
                return doOutOfBounds(object, context);
            }
        }
        // Leaving compiled code and invalidating it has to come before executeAndSpecialize
        // changes the constant-folded state_0_.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(thisNode, object, context);
    }

    /**
     * Bits are only ever ORed in, never cleared: with state 0b001, an auto-length object gives
     * 0b011, and after that both cases are tried in execute.
     */
    private int executeAndSpecialize(Node thisNode, JSTypedArrayObject object, JSContext context) {
        int state_0 = state_0_;
        if (!JSArrayBufferView.isOutOfBounds(object, context) && !object.hasAutoLength()) {
            this.state_0_ = state_0 = state_0 | 0b1 /* add-active fixedLength(JSTypedArrayObject, JSContext) */;
            return doFixedLength(object, context);
        }
        if (!JSArrayBufferView.isOutOfBounds(object, context) && object.hasAutoLength()) {
            this.state_0_ = state_0 = state_0 | 0b10 /* add-active autoLength(JSTypedArrayObject, JSContext) */;
            return doAutoLength(this, object, context, INLINED_AUTO_LENGTH_GET_BYTE_LENGTH_NODE_);
        }
        if (JSArrayBufferView.isOutOfBounds(object, context)) {
            this.state_0_ = state_0 = state_0 | 0b100 /* add-active outOfBounds(JSTypedArrayObject, JSContext) */;
            return doOutOfBounds(object, context);
        }
        // The three guards cover every pairing of isOutOfBounds and hasAutoLength, so this is
        // reached only if those calls disagree across their repeated evaluations.
        throw new UnsupportedSpecializationException(this, null, thisNode, object, context);
    }

    @NeverDefault
    public static TypedArrayLengthNode create() {
        return new TypedArrayLengthNodeGen();
    }

    @NeverDefault
    public static TypedArrayLengthNode inline(@InlineSupport.RequiredFields({@InlineSupport.RequiredField(bits = 7, value = InlineSupport.StateField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class)}) InlineSupport.InlineTarget target) {
        return new Inlined(target);
    }

    @GeneratedBy(TypedArrayLengthNode.class)
    @DenyReplace
    private static final class Inlined extends TypedArrayLengthNode implements UnadoptableNode {

        private final InlineSupport.StateField state_0_;
        private final InlineSupport.ReferenceField<Node> autoLength_getByteLength__field1_;
        private final ArrayBufferByteLengthNode autoLength_getByteLength__cache_;

        private Inlined(InlineSupport.InlineTarget target) {
            assert target.getTargetClass().isAssignableFrom(TypedArrayLengthNode.class);
            this.state_0_ = target.getState(0, 7);
            this.autoLength_getByteLength__field1_ = target.getReference(1, Node.class);
            // Carves bits 3-6 out of the host's 7-bit state for the byte-length node, the same
            // layout the standalone node uses.
            this.autoLength_getByteLength__cache_ = ArrayBufferByteLengthNodeGen.inline(InlineSupport.InlineTarget.create(ArrayBufferByteLengthNode.class, state_0_.subUpdater(3, 4), autoLength_getByteLength__field1_));
        }

        @Override
        public int execute(Node thisNode, JSTypedArrayObject object, JSContext context) {
            // State is fetched from the host node rather than from a field on this object.
            int state_0 = state_0_.get(thisNode);
            if ((state_0 & 0b111) != 0 /* is-state_0 fixedLength(JSTypedArrayObject, JSContext) || autoLength(JSTypedArrayObject, JSContext) || outOfBounds(JSTypedArrayObject, JSContext) */) {
                if ((state_0 & 0b1) != 0 /* is-active fixedLength(JSTypedArrayObject, JSContext) */ && !JSArrayBufferView.isOutOfBounds(object, context) && !object.hasAutoLength()) {
                    return doFixedLength(object, context);
                }
                if ((state_0 & 0b10) != 0 /* is-active autoLength(JSTypedArrayObject, JSContext) */ && !JSArrayBufferView.isOutOfBounds(object, context) && object.hasAutoLength()) {
                    // Checks that thisNode is really the node owning the state and reference
                    // fields before the inlined byte-length node uses them.
                    assert InlineSupport.validate(thisNode, state_0_, autoLength_getByteLength__field1_);
                    // thisNode is passed instead of this because the byte-length node's fields
                    // live on the host.
                    return doAutoLength(thisNode, object, context, autoLength_getByteLength__cache_);
                }
                if ((state_0 & 0b100) != 0 /* is-active outOfBounds(JSTypedArrayObject, JSContext) */ && JSArrayBufferView.isOutOfBounds(object, context)) {
                    return doOutOfBounds(object, context);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisNode, object, context);
        }

        private int executeAndSpecialize(Node thisNode, JSTypedArrayObject object, JSContext context) {
            int state_0 = state_0_.get(thisNode);
            if (!JSArrayBufferView.isOutOfBounds(object, context) && !object.hasAutoLength()) {
                // The new bit is written to the host node's field, so every use of this Inlined
                // with that host sees it.
                state_0_.set(thisNode, state_0 = state_0 | 0b1 /* add-active fixedLength(JSTypedArrayObject, JSContext) */);
                return doFixedLength(object, context);
            }
            if (!JSArrayBufferView.isOutOfBounds(object, context) && object.hasAutoLength()) {
                state_0_.set(thisNode, state_0 = state_0 | 0b10 /* add-active autoLength(JSTypedArrayObject, JSContext) */);
                assert InlineSupport.validate(thisNode, state_0_, autoLength_getByteLength__field1_);
                return doAutoLength(thisNode, object, context, autoLength_getByteLength__cache_);
            }
            if (JSArrayBufferView.isOutOfBounds(object, context)) {
                state_0_.set(thisNode, state_0 = state_0 | 0b100 /* add-active outOfBounds(JSTypedArrayObject, JSContext) */);
                return doOutOfBounds(object, context);
            }
            throw new UnsupportedSpecializationException(this, null, thisNode, object, context);
        }
    }
}
