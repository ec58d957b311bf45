/*
 * Dispatches a one-argument builtin call on the length of the Object[] its single child produces:
 * empty arrays go to do0, one element to do1, two to do2, three to do3 and four or more to
 * do4OrMore. The int field state_0_ records which of these cases have been seen. execute runs only
 * the recorded cases and falls back to executeAndSpecialize when none of them fits.
 * executeAndSpecialize lazily creates the JSToNumberNode children that the chosen case shares with
 * the others, sets its bit and runs it. Later bits of the same int hold the state of the inlined
 * branch profile and the inlined number-to-double node.
 */
package com.dallator.oracle.truffle.js.builtins.math;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSNumberToDoubleNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSNumberToDoubleNodeGen;
import com.dallator.oracle.truffle.js.nodes.cast.JSToNumberNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

/**
 * Node for MinNode whose cached state lives in one bit field and three lazily created conversion
 * children; create is its factory.
 */
@GeneratedBy(MinNode.class)
public final class MinNodeGen extends MinNode {

    /**
     * Gives inlined helpers atomic access to slices of state_0_, so the profile and conversion
     * node keep their state in the same int as the case bits.
     */
    private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
    /**
     * Branch profile stored in bit 5 of state_0_, one bit wide, just above the five case bits 0 to
     * 4.
     */
    private static final InlinedBranchProfile INLINED_IS_INT_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(5, 1)));
    /**
     * Number-to-double node stored in five bits of state_0_ starting at bit 6, so it uses bits 6
     * to 10 and does not overlap the case bits or the profile bit.
     */
    private static final JSNumberToDoubleNode INLINED_NUMBER_TO_DOUBLE = JSNumberToDoubleNodeGen.inline(InlineSupport.InlineTarget.create(JSNumberToDoubleNode.class, STATE_UPDATER.subUpdater(6, 5)));

    /**
     * Child whose result is tested as the Object[] of call arguments; it is evaluated once per
     * execute call.
     */
    @Child private JavaScriptNode arguments0_;

    /**
     * Bits 0x1, 0x2, 0x4, 0x8 and 0x10 mark the do1, do2, do3, do4OrMore and do0 cases as active.
     * Because the field is compilation-final, compiled code treats it as a constant, which is why
     * every change goes through the invalidating slow path.
     */
    @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

    /**
     * Conversion children shared across cases: toNumber0Node serves do1 to do4OrMore,
     * toNumber1Node serves do2 to do4OrMore and toNumber2Node serves do3 and do4OrMore. A null
     * field means the child has not been created yet.
     */
    @Child private JSToNumberNode toNumber0Node;
    @Child private JSToNumberNode toNumber1Node;
    @Child private JSToNumberNode toNumber2Node;

    /**
     * Keeps only the first element of nodes; a null or empty array leaves arguments0_ null, and
     * extra elements are ignored.
     */
    private MinNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] nodes) {
        super(context, builtin);
        this.arguments0_ = nodes != null && 0 < nodes.length ? nodes[0] : null;
    }

    @Override
    public JavaScriptNode[] getArguments() {
        // Builds a new one-element array on each call, so callers cannot alter the child through
        // it.
        return new JavaScriptNode[] { arguments0_ };
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        // Reads the state once into a local so that all guards below test the same snapshot.
        int state_0 = state_0_;
        Object argument0Value_ = this.arguments0_.execute(frameValue);
        // With no bits set, nothing has been specialized yet and control goes straight to the slow
        // path below.
        if ((state_0 & 0x1f) != 0 /* any specialization active */) {
            if ((state_0 & 0x1) != 0 /* is-state_0 do1(Object[], JSToNumberNode) */) {
                // Each case tests its bit, that its shared children exist and the exact length it
                // handles. Since the lengths 0, 1, 2, 3 and 4 or more never overlap, at most one
                // case can match a given array.
                if (this.toNumber0Node != null && (argument0Value_ instanceof Object[] argument0Value)) {
                    if (argument0Value.length == 1) {
                        return MinMaxNode.do1(argument0Value, this.toNumber0Node);
                    }
                }
            }
            if ((state_0 & 0x2) != 0 /* is-state_0 do2(Object[], InlinedBranchProfile, JSNumberToDoubleNode, JSToNumberNode, JSToNumberNode) */) {
                if (this.toNumber0Node != null && this.toNumber1Node != null && (argument0Value_ instanceof Object[] argument0Value)) {
                    if (argument0Value.length == 2) {
                        return do2(argument0Value, INLINED_IS_INT_BRANCH, INLINED_NUMBER_TO_DOUBLE, this.toNumber0Node, this.toNumber1Node);
                    }
                }
            }
            if ((state_0 & 0x4) != 0 /* is-state_0 do3(Object[], InlinedBranchProfile, JSNumberToDoubleNode, JSToNumberNode, JSToNumberNode, JSToNumberNode) */) {
                if (this.toNumber0Node != null && this.toNumber1Node != null && this.toNumber2Node != null && (argument0Value_ instanceof Object[] argument0Value)) {
                    if (argument0Value.length == 3) {
                        return do3(argument0Value, INLINED_IS_INT_BRANCH, INLINED_NUMBER_TO_DOUBLE, this.toNumber0Node, this.toNumber1Node, this.toNumber2Node);
                    }
                }
            }
            if ((state_0 & 0x8) != 0 /* is-state_0 do4OrMore(Object[], InlinedBranchProfile, JSToNumberNode, JSToNumberNode, JSToNumberNode, JSNumberToDoubleNode) */) {
                if (this.toNumber0Node != null && this.toNumber1Node != null && this.toNumber2Node != null && (argument0Value_ instanceof Object[] argument0Value)) {
                    if (argument0Value.length >= 4) {
                        return do4OrMore(argument0Value, INLINED_IS_INT_BRANCH, this.toNumber0Node, this.toNumber1Node, this.toNumber2Node, INLINED_NUMBER_TO_DOUBLE);
                    }
                }
            }
            // The empty case needs no conversion child, so only the type and length are checked.
            if ((state_0 & 0x10) != 0 /* is-state_0 do0(Object[]) */) {
                if (argument0Value_ instanceof Object[] argument0Value) {
                    if (argument0Value.length == 0) {
                        return MinNode.do0(argument0Value);
                    }
                }
            }
        }
        // Reached when the argument is not an Object[] or its length belongs to a case whose bit
        // is still clear. Compiled code is dropped before the state changes, so recompilation sees
        // the new bits.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(argument0Value_);
    }

    /**
     * Worked example: a first call with two elements finds state 0, creates toNumber0Node and
     * toNumber1Node, sets state to 0x2 and runs do2. A later call with three elements fails the
     * do2 length guard, comes back here, reuses both existing children, creates only toNumber2Node
     * and sets state to 0x6.
     */
    private Object executeAndSpecialize(Object argument0Value_) {
        int state_0 = state_0_;
        // Any Object[] matches exactly one of the length branches below, since together they cover
        // every length from zero up.
        if (argument0Value_ instanceof Object[] argument0Value) {
            if (argument0Value.length == 1) {
                JSToNumberNode toNumber0Node;
                if ((toNumber0Node = this.toNumber0Node) != null) {
                } else {
                    // insert adopts the new node as a child of this node, so it joins the tree
                    // before it is used.
                    toNumber0Node = this.insert(JSToNumberNode.create());
                    // null marks a child that has not been created yet, so a null returned by
                    // create could not be told apart from the uncreated state.
                    if (toNumber0Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    // Makes sure the inserted node is fully published before the field pointing to
                    // it becomes visible, so a thread that sees a non-null field also sees a
                    // complete child.
                    VarHandle.storeStoreFence();
                    this.toNumber0Node = toNumber0Node;
                }
                // The bit is set only after every child this case needs has been stored, which is
                // what the null checks in execute rely on.
                this.state_0_ = state_0 = state_0 | 0x1 /* add-active do1(Object[], JSToNumberNode) */;
                return MinMaxNode.do1(argument0Value, toNumber0Node);
            }
            // Creates only the children that are still missing; ones made earlier for do1 are
            // reused as they are.
            if (argument0Value.length == 2) {
                JSToNumberNode toNumber0Node;
                if ((toNumber0Node = this.toNumber0Node) != null) {
                } else {
                    toNumber0Node = this.insert(JSToNumberNode.create());
                    if (toNumber0Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumber0Node = toNumber0Node;
                }
                JSToNumberNode toNumber1Node;
                if ((toNumber1Node = this.toNumber1Node) != null) {
                } else {
                    toNumber1Node = this.insert(JSToNumberNode.create());
                    if (toNumber1Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumber1Node = toNumber1Node;
                }
                this.state_0_ = state_0 = state_0 | 0x2 /* add-active do2(Object[], InlinedBranchProfile, JSNumberToDoubleNode, JSToNumberNode, JSToNumberNode) */;
                return do2(argument0Value, INLINED_IS_INT_BRANCH, INLINED_NUMBER_TO_DOUBLE, toNumber0Node, toNumber1Node);
            }
            if (argument0Value.length == 3) {
                JSToNumberNode toNumber0Node;
                if ((toNumber0Node = this.toNumber0Node) != null) {
                } else {
                    toNumber0Node = this.insert(JSToNumberNode.create());
                    if (toNumber0Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumber0Node = toNumber0Node;
                }
                JSToNumberNode toNumber1Node;
                if ((toNumber1Node = this.toNumber1Node) != null) {
                } else {
                    toNumber1Node = this.insert(JSToNumberNode.create());
                    if (toNumber1Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumber1Node = toNumber1Node;
                }
                JSToNumberNode toNumber2Node;
                if ((toNumber2Node = this.toNumber2Node) != null) {
                } else {
                    toNumber2Node = this.insert(JSToNumberNode.create());
                    if (toNumber2Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumber2Node = toNumber2Node;
                }
                this.state_0_ = state_0 = state_0 | 0x4 /* add-active do3(Object[], InlinedBranchProfile, JSNumberToDoubleNode, JSToNumberNode, JSToNumberNode, JSToNumberNode) */;
                return do3(argument0Value, INLINED_IS_INT_BRANCH, INLINED_NUMBER_TO_DOUBLE, toNumber0Node, toNumber1Node, toNumber2Node);
            }
            // Every length of four or more shares this one case, with the same three children as
            // do3.
            if (argument0Value.length >= 4) {
                JSToNumberNode toNumber0Node;
                if ((toNumber0Node = this.toNumber0Node) != null) {
                } else {
                    toNumber0Node = this.insert(JSToNumberNode.create());
                    if (toNumber0Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumber0Node = toNumber0Node;
                }
                JSToNumberNode toNumber1Node;
                if ((toNumber1Node = this.toNumber1Node) != null) {
                } else {
                    toNumber1Node = this.insert(JSToNumberNode.create());
                    if (toNumber1Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumber1Node = toNumber1Node;
                }
                JSToNumberNode toNumber2Node;
                if ((toNumber2Node = this.toNumber2Node) != null) {
                } else {
                    toNumber2Node = this.insert(JSToNumberNode.create());
                    if (toNumber2Node == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumber2Node = toNumber2Node;
                }
                this.state_0_ = state_0 = state_0 | 0x8 /* add-active do4OrMore(Object[], InlinedBranchProfile, JSToNumberNode, JSToNumberNode, JSToNumberNode, JSNumberToDoubleNode) */;
                return do4OrMore(argument0Value, INLINED_IS_INT_BRANCH, toNumber0Node, toNumber1Node, toNumber2Node, INLINED_NUMBER_TO_DOUBLE);
            }
            // The empty case creates no children and only sets its bit.
            if (argument0Value.length == 0) {
                this.state_0_ = state_0 = state_0 | 0x10 /* add-active do0(Object[]) */;
                return MinNode.do0(argument0Value);
            }
        }
        // Only an argument that is not an Object[] gets here; the exception carries the child and
        // the value that matched no case.
        throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_ }, argument0Value_);
    }

    /**
     * Marked never-default because it always returns a new, non-null node.
     */
    @NeverDefault
    public static MinNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] nodes) {
        return new MinNodeGen(context, builtin, nodes);
    }

}
