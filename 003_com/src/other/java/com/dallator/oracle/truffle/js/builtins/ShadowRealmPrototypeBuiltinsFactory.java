/*
 * Implements the nodes behind two ShadowRealm prototype built-ins, evaluate and importValue, plus
 * the GetWrappedValueNode helper that evaluate receives as a cached child. Each node class keeps
 * an int bitmask of the cases it has already handled. execute first tries the cases whose bits are
 * set, checking their guards and their cached child nodes. If none fits, it drops to the
 * interpreter, where executeAndSpecialize picks the case that fits, creates and stores the
 * children it needs, sets its bit and runs it. Bits are only added, never cleared, so a node
 * widens over time, and each trip to the slow path invalidates compiled code first.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.IndirectCallNode;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.Node.Child;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.IsObjectNode;
import com.dallator.oracle.truffle.js.nodes.access.PropertySetNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToStringNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.promise.ImportCallNode;
import com.dallator.oracle.truffle.js.nodes.promise.NewPromiseCapabilityNode;
import com.dallator.oracle.truffle.js.nodes.promise.PerformPromiseThenNode;
import com.dallator.oracle.truffle.js.nodes.unary.IsCallableNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.JSRealm;
import com.dallator.oracle.truffle.js.runtime.builtins.JSShadowRealm;
import com.dallator.oracle.truffle.js.runtime.builtins.JSShadowRealmObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ShadowRealmPrototypeBuiltins.class)
public final class ShadowRealmPrototypeBuiltinsFactory {

    /**
     * Node for ShadowRealm.prototype.evaluate, taking the receiver as argument0 and the source
     * text as argument1, with three cases: real evaluation, a non-string source and a receiver
     * that is not a shadow realm.
     */
    @GeneratedBy(ShadowRealmPrototypeBuiltins.ShadowRealmEvaluateNode.class)
    public static final class ShadowRealmEvaluateNodeGen extends ShadowRealmPrototypeBuiltins.ShadowRealmEvaluateNode {

        /**
         * Bitmask of active cases: 0b1 evaluate, 0b10 invalidSourceText, 0b100 invalidReceiver.
         * Being compilation-final, it is a constant in compiled code, so inactive branches fold
         * away.
         */
        @CompilationFinal private int state;
        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;

        /**
         * Both children are set only on the evaluate path of executeAndSpecialize, and both stay
         * null until then.
         */
        @Child private IndirectCallNode evaluateCallNode;
        @Child private ShadowRealmPrototypeBuiltins.GetWrappedValueNode evaluateGetWrappedValue;

        /**
         * A missing or too short arguments array leaves the matching child null, and execute
         * dereferences both children without a check.
         */
        private ShadowRealmEvaluateNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments == null || 0 >= arguments.length ? null : arguments[0];
            this.argument1 = arguments == null || 1 >= arguments.length ? null : arguments[1];
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is read once, before the arguments run, so one call tests every guard
            // against the same snapshot.
            int stateValue = state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            if (stateValue != 0 /* any specialization active */) {
                // The evaluate and invalidSourceText cases both need a JSShadowRealmObject
                // receiver, so the instanceof test is shared and done once for both.
                if ((stateValue & 0b11) != 0 /* is-active evaluate || invalidSourceText */ && argument0Value instanceof JSShadowRealmObject) {
                    JSShadowRealmObject receiverValue_ = (JSShadowRealmObject) argument0Value;
                    if ((stateValue & 0b1) != 0 /* is-active evaluate */ && argument1Value instanceof TruffleString) {
                        TruffleString sourceTextValue_ = (TruffleString) argument1Value;
                        // Each cached child is read into a local and null-checked, so a call that
                        // sees the bit set before the field is visible takes the slow path instead
                        // of passing null.
                        IndirectCallNode evaluateCallNodeValue_ = this.evaluateCallNode;
                        if (evaluateCallNodeValue_ != null) {
                            ShadowRealmPrototypeBuiltins.GetWrappedValueNode evaluateGetWrappedValueValue_ = this.evaluateGetWrappedValue;
                            if (evaluateGetWrappedValueValue_ != null) {
                                return evaluate(receiverValue_, sourceTextValue_, evaluateCallNodeValue_, evaluateGetWrappedValueValue_);
                            }
                        }
                    }
                    // A string that is not a TruffleString fails both this guard and the evaluate
                    // guard, so it is never routed here.
                    if ((stateValue & 0b10) != 0 /* is-active invalidSourceText */ && !(JSGuards.isString(argument1Value))) {
                        return invalidSourceText(receiverValue_, argument1Value);
                    }
                }
                // Example: the first call passes a realm object and a TruffleString and sets 0b1.
                // A later call with the number 42 as source misses the evaluate guard, finds 0b10
                // unset and is not an invalid receiver, so it reaches executeAndSpecialize and the
                // state becomes 0b11.
                if ((stateValue & 0b100) != 0 /* is-active invalidReceiver */ && !(JSShadowRealm.isJSShadowRealm(argument0Value))) {
                    return invalidReceiver(argument0Value, argument1Value);
                }
            }
            // Changing the state from compiled code is not allowed, so compiled code is discarded
            // and the call goes on in the interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        /**
         * Tries the cases in the same order as execute, stores whatever cached children the chosen
         * case needs, adds its bit and runs it at once with these arguments.
         */
        private Object executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = state;
            if (argument0Value instanceof JSShadowRealmObject) {
                JSShadowRealmObject receiverValue = (JSShadowRealmObject) argument0Value;
                if (argument1Value instanceof TruffleString) {
                    TruffleString sourceTextValue = (TruffleString) argument1Value;
                    // The fence orders every earlier store before the field writes that follow, so
                    // another thread that reads a published child sees it fully built.
                    VarHandle.storeStoreFence();
                    // insert adopts the new node as a child of this one. Each pass through this
                    // branch replaces both cached children with fresh nodes.
                    this.evaluateCallNode = insert(IndirectCallNode.create());
                    ShadowRealmPrototypeBuiltins.GetWrappedValueNode getWrappedValueNode = insert(ShadowRealmPrototypeBuiltins.GetWrappedValueNode.create());
                    // Fails fast with a NullPointerException if the helper's create returns null,
                    // since null in the field means the case is not yet set up.
                    Objects.requireNonNull(getWrappedValueNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.evaluateGetWrappedValue = getWrappedValueNode;
                    // The bit is set only after both children are stored, so the fast path never
                    // sees the bit without its children, apart from the visibility gap covered by
                    // the null checks.
                    state = stateValue = stateValue | 0b1 /* add-active evaluate */;
                    return evaluate(receiverValue, sourceTextValue, evaluateCallNode, getWrappedValueNode);
                }
                // Example: a realm receiver with undefined as source lands here and sets 0b10.
                if (!(JSGuards.isString(argument1Value))) {
                    state = stateValue = stateValue | 0b10 /* add-active invalidSourceText */;
                    return invalidSourceText(receiverValue, argument1Value);
                }
            }
            // Covers every receiver that is not a shadow realm, whatever the second argument is.
            if (!(JSShadowRealm.isJSShadowRealm(argument0Value))) {
                state = stateValue = stateValue | 0b100 /* add-active invalidReceiver */;
                return invalidReceiver(argument0Value, argument1Value);
            }
            // Reached only when none of the three guards hold, such as a JSShadowRealmObject
            // receiver with a value JSGuards.isString accepts that is not a TruffleString.
            throw new UnsupportedSpecializationException(this, new Node[] {argument0, argument1}, argument0Value, argument1Value);
        }

        /**
         * Builds a new array on each call from the current children.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0, argument1};
        }

        /**
         * Only way to build this node, since the constructor is private, and it never returns
         * null.
         */
        @NeverDefault
        public static ShadowRealmPrototypeBuiltins.ShadowRealmEvaluateNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new ShadowRealmEvaluateNodeGen(context, builtin, arguments);
        }

    }
    /**
     * Node for ShadowRealm.prototype.importValue, taking the receiver and two more arguments, with
     * one working case and one invalid-receiver case.
     */
    @GeneratedBy(ShadowRealmPrototypeBuiltins.ShadowRealmImportValueNode.class)
    public static final class ShadowRealmImportValueNodeGen extends ShadowRealmPrototypeBuiltins.ShadowRealmImportValueNode {

        /**
         * Bitmask of active cases: 0b1 importValue, 0b10 invalidReceiver.
         */
        @CompilationFinal private int state;
        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;
        @Child private JavaScriptNode argument2;

        /**
         * The five children below belong to the importValue case. executeAndSpecialize sets them
         * together, and the fast path runs that case only when all five are non-null.
         */
        @Child private JSToStringNode importValueToStringNode;
        @Child private NewPromiseCapabilityNode importValueNewPromiseCapabilityNode;
        @Child private PerformPromiseThenNode importValuePerformPromiseThenNode;
        /**
         * Writes a hidden property keyed by EXPORT_NAME_STRING, so the value is not reachable as
         * an ordinary script property.
         */
        @Child private PropertySetNode importValueSetExportNameStringNode;
        @Child private ImportCallNode importValueImportNode;

        /**
         * As in the evaluate node, missing entries in arguments leave children null, and execute
         * calls all three without a check.
         */
        private ShadowRealmImportValueNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments == null || 0 >= arguments.length ? null : arguments[0];
            this.argument1 = arguments == null || 1 >= arguments.length ? null : arguments[1];
            this.argument2 = arguments == null || 2 >= arguments.length ? null : arguments[2];
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = state;
            Object argument0Value = argument0.execute(frameValue);
            Object argument1Value = argument1.execute(frameValue);
            Object argument2Value = argument2.execute(frameValue);
            // The importValue guard checks only that the receiver is a JSShadowRealmObject, so the
            // other two arguments, of any type, are passed on to importValue unchanged.
            if (stateValue != 0 /* any specialization active */) {
                if ((stateValue & 0b1) != 0 /* is-active importValue */ && argument0Value instanceof JSShadowRealmObject) {
                    JSShadowRealmObject receiverValue_ = (JSShadowRealmObject) argument0Value;
                    // The nested null checks fall through to the slow path if any of the five
                    // children is not yet visible, even when bit 0b1 is set.
                    JSToStringNode importValueToStringNodeValue_ = this.importValueToStringNode;
                    if (importValueToStringNodeValue_ != null) {
                        NewPromiseCapabilityNode importValueNewPromiseCapabilityNodeValue_ = this.importValueNewPromiseCapabilityNode;
                        if (importValueNewPromiseCapabilityNodeValue_ != null) {
                            PerformPromiseThenNode importValuePerformPromiseThenNodeValue_ = this.importValuePerformPromiseThenNode;
                            if (importValuePerformPromiseThenNodeValue_ != null) {
                                PropertySetNode importValueSetExportNameStringNodeValue_ = this.importValueSetExportNameStringNode;
                                if (importValueSetExportNameStringNodeValue_ != null) {
                                    ImportCallNode importValueImportNodeValue_ = this.importValueImportNode;
                                    if (importValueImportNodeValue_ != null) {
                                        return importValue(receiverValue_, argument1Value, argument2Value, importValueToStringNodeValue_, importValueNewPromiseCapabilityNodeValue_, importValuePerformPromiseThenNodeValue_, importValueSetExportNameStringNodeValue_, importValueImportNodeValue_);
                                    }
                                }
                            }
                        }
                    }
                }
                // Example: with state 0b1, a call whose receiver is a plain object misses the
                // first guard, finds 0b10 unset and respecializes, giving 0b11. Later calls like
                // it stay on this fast path.
                if ((stateValue & 0b10) != 0 /* is-active invalidReceiver */ && !(JSShadowRealm.isJSShadowRealm(argument0Value))) {
                    return invalidReceiver(argument0Value, argument1Value, argument2Value);
                }
            }
            // As in evaluate: compiled code is invalidated before the state or children change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value, argument2Value);
        }

        /**
         * Any JSShadowRealmObject receiver chooses importValue. The checks on the other arguments
         * happen inside importValue itself.
         */
        private Object executeAndSpecialize(Object argument0Value, Object argument1Value, Object argument2Value) {
            int stateValue = state;
            if (argument0Value instanceof JSShadowRealmObject) {
                JSShadowRealmObject receiverValue = (JSShadowRealmObject) argument0Value;
                // Each child is built, null-checked, fenced and then published one at a time, and
                // the state bit is added only after all five, so execute's null checks guard every
                // partial state.
                JSToStringNode toStringNode = insert(JSToStringNode.create());
                Objects.requireNonNull(toStringNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.importValueToStringNode = toStringNode;
                NewPromiseCapabilityNode newPromiseCapabilityNode = insert(NewPromiseCapabilityNode.create(getContext()));
                Objects.requireNonNull(newPromiseCapabilityNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.importValueNewPromiseCapabilityNode = newPromiseCapabilityNode;
                PerformPromiseThenNode performPromiseThenNode = insert(PerformPromiseThenNode.create(getContext()));
                Objects.requireNonNull(performPromiseThenNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.importValuePerformPromiseThenNode = performPromiseThenNode;
                // Both the property key and the context are fixed at creation, so the node always
                // writes that one hidden key.
                PropertySetNode setExportNameStringNode = insert(PropertySetNode.createSetHidden(ShadowRealmPrototypeBuiltins.ShadowRealmImportValueNode.EXPORT_NAME_STRING, getContext()));
                Objects.requireNonNull(setExportNameStringNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.importValueSetExportNameStringNode = setExportNameStringNode;
                ImportCallNode importNode = insert(ImportCallNode.create(getContext()));
                Objects.requireNonNull(importNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.importValueImportNode = importNode;
                // Runs importValue with the local references just created, not by rereading the
                // fields.
                state = stateValue = stateValue | 0b1 /* add-active importValue */;
                return importValue(receiverValue, argument1Value, argument2Value, toStringNode, newPromiseCapabilityNode, performPromiseThenNode, setExportNameStringNode, importNode);
            }
            // Any receiver that is not a shadow realm is routed to invalidReceiver, with all three
            // arguments passed on.
            if (!(JSShadowRealm.isJSShadowRealm(argument0Value))) {
                state = stateValue = stateValue | 0b10 /* add-active invalidReceiver */;
                return invalidReceiver(argument0Value, argument1Value, argument2Value);
            }
            // Reached only when the receiver is not a JSShadowRealmObject yet isJSShadowRealm
            // accepts it.
            throw new UnsupportedSpecializationException(this, new Node[] {argument0, argument1, argument2}, argument0Value, argument1Value, argument2Value);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0, argument1, argument2};
        }

        /**
         * Only public way to build this node, and it never returns null.
         */
        @NeverDefault
        public static ShadowRealmPrototypeBuiltins.ShadowRealmImportValueNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new ShadowRealmImportValueNodeGen(context, builtin, arguments);
        }

    }
    /**
     * Sorts a value into three cases: callable object, object that cannot be called, and
     * non-object. Each gets its own handler.
     */
    @GeneratedBy(ShadowRealmPrototypeBuiltins.GetWrappedValueNode.class)
    static final class GetWrappedValueNodeGen extends ShadowRealmPrototypeBuiltins.GetWrappedValueNode {

        /**
         * Bitmask of active cases: 0b1 objectCallable, 0b10 objectNotCallable, 0b100 primitive.
         */
        @CompilationFinal private int state;

        /**
         * isCallable is shared by objectCallable and objectNotCallable, and isObject by
         * objectNotCallable and primitive, so each is created at most once and reused by both
         * cases that need it.
         */
        @Child private IsCallableNode isCallable;
        @Child private FunctionPrototypeBuiltins.CopyFunctionNameAndLengthNode objectCallableCopyNameAndLengthNode;
        @Child private IsObjectNode isObject;

        private GetWrappedValueNodeGen() {
        }

        /**
         * Calling create is the only way to obtain this node, since the constructor is private.
         */
        @Override
        Object execute(JSContext contextValue, JSRealm callerRealmValue, Object valueValue) {
            int stateValue = state;
            // Cases are tried in a fixed order: callable first, then non-callable object, then
            // primitive. For each, the checks run only when its bit and shared children are
            // present.
            if (stateValue != 0 /* is-active objectCallable || objectNotCallable || primitive */) {
                if ((stateValue & 0b1) != 0 /* is-active objectCallable */) {
                    IsCallableNode isCallableValue = this.isCallable;
                    if (isCallableValue != null) {
                        FunctionPrototypeBuiltins.CopyFunctionNameAndLengthNode objectCallableCopyNameAndLengthNodeValue = this.objectCallableCopyNameAndLengthNode;
                        if (objectCallableCopyNameAndLengthNodeValue != null) {
                            if (isCallableValue.executeBoolean(valueValue)) {
                                return objectCallable(contextValue, callerRealmValue, valueValue, isCallableValue, objectCallableCopyNameAndLengthNodeValue);
                            }
                        }
                    }
                }
                // This case calls isObject and isCallable on every hit, as the value's kind is not
                // known from its Java type.
                if ((stateValue & 0b10) != 0 /* is-active objectNotCallable */) {
                    IsObjectNode isObjectValue = this.isObject;
                    if (isObjectValue != null) {
                        IsCallableNode isCallableValue = this.isCallable;
                        if (isCallableValue != null) {
                            if (isObjectValue.executeBoolean(valueValue)) {
                                if (!(isCallableValue.executeBoolean(valueValue))) {
                                    return objectNotCallable(contextValue, callerRealmValue, valueValue, isObjectValue, isCallableValue);
                                }
                            }
                        }
                    }
                }
                // Example: with state 0b101, a plain non-callable object fails the callable test,
                // finds 0b10 unset and is an object, so it misses primitive too. It falls through
                // and sets 0b10, giving 0b111.
                if ((stateValue & 0b100) != 0 /* is-active primitive */) {
                    IsObjectNode isObjectValue = this.isObject;
                    if (isObjectValue != null) {
                        if (!(isObjectValue.executeBoolean(valueValue))) {
                            return primitive(contextValue, callerRealmValue, valueValue, isObjectValue);
                        }
                    }
                }
            }
            // As in the other nodes, compiled code is invalidated before a new case is chosen.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(contextValue, callerRealmValue, valueValue);
        }

        /**
         * Each shared child is reused if already stored and otherwise created, but it is written
         * to the field only when its case is chosen. So a test node made for a case that is not
         * taken is dropped.
         */
        private Object executeAndSpecialize(JSContext contextValue, JSRealm callerRealmValue, Object valueValue) {
            int stateValue = state;
            IsCallableNode isCallableNodeInt = this.isCallable;
            IsCallableNode isCallableNodeInt_;
            if (isCallableNodeInt != null) {
                isCallableNodeInt_ = isCallableNodeInt;
            } else {
                // A null from create would leave the shared field looking unset, so this case is
                // rejected with an IllegalStateException.
                isCallableNodeInt_ = insert((IsCallableNode.create()));
                if (isCallableNodeInt_ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (isCallableNodeInt_.executeBoolean(valueValue)) {
                // Only the first stored isCallable is kept. Later passes reuse it rather than
                // replacing it.
                if (this.isCallable == null) {
                    VarHandle.storeStoreFence();
                    this.isCallable = isCallableNodeInt_;
                }
                // The copy child is not shared: it is made fresh on each pass through this branch
                // and always overwrites the field.
                FunctionPrototypeBuiltins.CopyFunctionNameAndLengthNode copyNameAndLengthNodeInt = insert(FunctionPrototypeBuiltins.CopyFunctionNameAndLengthNode.create(contextValue));
                copyNameAndLengthNodeInt = Objects.requireNonNull(copyNameAndLengthNodeInt, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                objectCallableCopyNameAndLengthNode = copyNameAndLengthNodeInt;
                state = stateValue = stateValue | 0b1 /* add-active objectCallable */;
                return objectCallable(contextValue, callerRealmValue, valueValue, isCallableNodeInt_, copyNameAndLengthNodeInt);
            }
            // Reached only when the value is not callable. isObject is looked up or made the same
            // way as isCallable above.
            IsObjectNode isObjectNodeInt = this.isObject;
            IsObjectNode isObjectNodeInt_;
            if (isObjectNodeInt != null) {
                isObjectNodeInt_ = isObjectNodeInt;
            } else {
                isObjectNodeInt_ = insert((IsObjectNode.create()));
                if (isObjectNodeInt_ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (isObjectNodeInt_.executeBoolean(valueValue)) {
                // If the callable branch made an isCallable node but did not store it, this reads
                // null again and creates a second one.
                IsCallableNode isCallableNodeInt1 = this.isCallable;
                IsCallableNode isCallableNodeInt1_;
                if (isCallableNodeInt1 != null) {
                    isCallableNodeInt1_ = isCallableNodeInt1;
                } else {
                    isCallableNodeInt1_ = insert((IsCallableNode.create()));
                    if (isCallableNodeInt1_ == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (!(isCallableNodeInt1_.executeBoolean(valueValue))) {
                    // Both shared children are stored before the bit is set, since the fast path
                    // for 0b10 needs both.
                    if (this.isObject == null) {
                        VarHandle.storeStoreFence();
                        this.isObject = isObjectNodeInt_;
                    }
                    if (this.isCallable == null) {
                        VarHandle.storeStoreFence();
                        this.isCallable = isCallableNodeInt1_;
                    }
                    state = stateValue = stateValue | 0b10 /* add-active objectNotCallable */;
                    return objectNotCallable(contextValue, callerRealmValue, valueValue, isObjectNodeInt_, isCallableNodeInt1_);
                }
            }
            // Rereads the field, which stays null if the object branch made a node without storing
            // it, as happens for a callable object that is not callable here.
            IsObjectNode isObjectNodeInt1 = this.isObject;
            IsObjectNode isObjectNodeInt1_;
            if (isObjectNodeInt1 != null) {
                isObjectNodeInt1_ = isObjectNodeInt1;
            } else {
                isObjectNodeInt1_ = insert((IsObjectNode.create()));
                if (isObjectNodeInt1_ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (!(isObjectNodeInt1_.executeBoolean(valueValue))) {
                if (this.isObject == null) {
                    VarHandle.storeStoreFence();
                    this.isObject = isObjectNodeInt1_;
                }
                // Only isObject is needed for this case, so isCallable may stay null when only
                // primitive is active.
                state = stateValue = stateValue | 0b100 /* add-active primitive */;
                return primitive(contextValue, callerRealmValue, valueValue, isObjectNodeInt1_);
            }
            // Reached only if the value passes neither the callable, non-callable-object nor
            // non-object test. No child nodes are listed, as the inputs are plain values.
            throw new UnsupportedSpecializationException(this, null, contextValue, callerRealmValue, valueValue);
        }

        /**
         * Package-level factory for the helper, which evaluate's node calls when it first
         * specializes. It never returns null.
         */
        @NeverDefault
        public static ShadowRealmPrototypeBuiltins.GetWrappedValueNode create() {
            return new GetWrappedValueNodeGen();
        }

    }
}
