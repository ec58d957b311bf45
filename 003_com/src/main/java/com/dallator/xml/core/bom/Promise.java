/*
 * Implements a script-visible promise object for the embedded JavaScript runtime. A promise holds
 * a status and a value, and it keeps a list of child promises that wait on it. Script code
 * constructs one with an executor, which receives two resolver functions bound to that promise.
 * Calling a resolver records the outcome and runs the executor of each waiting child. On a pending
 * promise, then queues a child whose ThenExecutor runs when the parent settles. On a settled
 * promise, the handler runs at once; handlers are called directly on the calling thread, not
 * deferred. The static resolve, reject, all and race build promises through the "roPromise"
 * constructor found in the top-level scope, and all and race use MultiPromiseExecutor to gather
 * each element's outcome.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.JavaScriptException;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsToolkit;

import java.util.ArrayList;

public class Promise extends AbstractScriptableObjectImpl {

    /**
     * Settled means FULFILLED or REJECTED; PENDING is the only state in which then defers its
     * handlers to a child promise instead of running them.
     */
    private enum PromiseStatus {
        PENDING,
        FULFILLED,
        REJECTED
    }

    /**
     * Casts the executor to Function, so a non-function argument fails with ClassCastException,
     * while null is accepted and leaves the promise with no executor, which createPromise relies
     * on.
     */
    public Promise(Object callback) {
        this.callback = (Function) callback;
    }

    /**
     * Holds the script undefined value until a resolver or createPromise sets it.
     */
    private Object value = Context.getUndefinedValue();
    private PromiseStatus status = PromiseStatus.PENDING;
    /**
     * Set only by reject() on an existing promise; when non-null, settle stores this status
     * instead of the one its resolver asked for, so a pending promise passed to reject ends
     * REJECTED even if its executor fulfils it.
     */
    private PromiseStatus overrideStatus = null;
    /**
     * The executor run by runCallback: a script function given to the constructor, a ThenExecutor
     * for a then child, a thenable's then, or a MultiPromiseExecutor.
     */
    private Function callback;
    /**
     * Promises created by then while this one was pending; null until the first is added, and
     * possibly the same list object as another promise's after adoptChildren.
     */
    private ArrayList<Promise> children;
    public final int length = 1;

    public Promise() {
    }

    /**
     * Needs at least one argument; args[0] becomes the executor and runs right after construction,
     * so its resolvers may settle the promise before this returns. createPromise passes a single
     * null, which passes the length check but runs nothing.
     */
    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        if (args != null && args.length >= 1) {
            Promise result = (Promise) AbstractScriptableObjectImpl.jsConstructor(cx, args, ctorObj, inNewExpr, new Promise(args[0]));
            result.invokeCallback();
            return result;
        } else {
            throw ScriptRuntime.typeError("Undefined is not a function");
        }

    }

    public Scriptable jsFunction_then(Function onFullFilled, Function onReject) {
        Object result = Context.getUndefinedValue();

        try {
            switch (status) {
                case PENDING:
                    // The child starts pending with a ThenExecutor as its callback; that executor
                    // runs only when notifyChildren passes this promise's final status and value
                    // to it.
                    ThenExecutor parent_executor = new ThenExecutor(onFullFilled, onReject);
                    Promise promise = (Promise) createPromise(Context.getCurrentContext(), this, Context.getUndefinedValue(), PromiseStatus.PENDING);
                    promise.callback = parent_executor;
                    addChild(promise);

                    return promise;
                case REJECTED:

                    // With no rejection handler, the same promise object is returned rather than a
                    // copy, so the rejection passes straight through a then(f) chain.
                    if (onReject == null || onReject == Context.getUndefinedValue()) {
                        return this;
                    }
                    result = onReject.call(Context.getCurrentContext(), getParentScope(), this, new Object[]{value});
                    break;
                case FULFILLED:
                    if (onFullFilled == null || onFullFilled == Context.getUndefinedValue()) {
                        return this;
                    }
                    result = onFullFilled.call(Context.getCurrentContext(), getParentScope(), this, new Object[]{value});
                    break;
            }
        } catch (JavaScriptException e) {
            // A handler that throws yields a new rejected promise holding the thrown value.
            return (Promise) createPromise(getContext(), this, e.getValue(), PromiseStatus.REJECTED);
        }

        // A handler that returns a promise takes the place of the result: this promise's waiting
        // children move to it and run at once if it is already settled, otherwise when it settles.
        if (result instanceof Promise) {
            ((Promise) result).adoptChildren(children);
            if (!((Promise) result).hasStatus(PromiseStatus.PENDING)) {
                ((Promise) result).notifyChildren();
            }
            return (Promise) result;
        } else {
            // A thenable result becomes a promise by calling its then with fresh resolvers.
            if(isThenable(result)){
                return wrapThenable(Context.getCurrentContext(), result);
            }
        }

        // A plain result is wrapped in a new promise with this promise's own status; for example,
        // a rejected promise whose onReject returns 1 gives a promise rejected with 1.
        return (Promise) createPromise(getContext(), this, result, status);
    }

    /**
     * Runs the thenable's then at once as the executor of a new pending promise, handing it that
     * promise's two resolvers; then is called with the new promise, not the thenable, as this.
     */
    private static Scriptable wrapThenable(Context cx, Object obj){
        Scriptable thenableObject = ((Scriptable)obj);
        Function then = (Function) ((Scriptable) obj).get("then", (Scriptable)obj);
        Promise promise = (Promise) createPromise(cx, thenableObject, Context.getUndefinedValue(), PromiseStatus.PENDING);
        promise.callback = then;
        promise.invokeCallback();
        return promise;
    }

    /*
     * A thenable is any scriptable object with a callable "then" property.
     */
    private static boolean isThenable(Object obj) {
        // Java null and any value that is not Scriptable, such as a Java String, are never
        // thenable.
        if (obj == null || !(obj instanceof Scriptable))
            return false;

        Scriptable castedScriptable = (Scriptable)obj;
        if(!castedScriptable.has("then", castedScriptable))
            return false;

        if (castedScriptable.get("then", castedScriptable) instanceof Callable) {
            return true;
        }
        return false;
    }

    /*
     * Just forward this to jsFunction_then with
     * a null (undefined) value for the fullfill function
     */
    public Scriptable jsFunction_catch(Function onReject) {
        return jsFunction_then(null, onReject);
    }

    /**
     * The same function handles both outcomes and receives the settled value as its argument; its
     * return value becomes the next promise's value, just as with then.
     */
    public Object jsFunction_finally(Function onFinally) {
        return jsFunction_then(onFinally, onFinally);
    }

    /*
     * Return a new Promise, which is fulfilled when all are fulfilled or reject when one is rejected. Uses separate builtin 'MultiPromiseExecutor'
     */
    public static Scriptable jsStaticFunction_all(Context ctx, Scriptable scope, Object[] args, Function inFunc) {
        return createCombined(ctx, scope, args, inFunc, false);
    }

    /*
     * Like 'all', but will reject/accept depending on whatever available promise contained is fulfilled/rejected first. Uses separate builtin 'MultiPromiseExecutor'
     */
    public static Scriptable jsStaticFunction_race(Context ctx, Scriptable scope, Object[] args, Function inFunc) {
        return createCombined(ctx, scope, args, inFunc, true);
    }

    public static Scriptable jsStaticFunction_resolve(Context ctx, Scriptable scope, Object[] args, Function inFunc) {
        Object arg = JsToolkit.ensureArgs(args)[0];
        // An existing Promise is returned unchanged rather than wrapped, so resolve(p) gives back
        // p itself.
        if (arg instanceof Promise) {
            return (Promise) arg;
        } else if(isThenable(arg)) {
            return wrapThenable(ctx, arg);
        }
        // Any other value, including undefined, becomes a new promise already fulfilled with it.
        return createPromise(ctx, scope, arg, PromiseStatus.FULFILLED);
    }

    public static Scriptable jsStaticFunction_reject(Context ctx, Scriptable scope, Object[] args, Function inFunc) {
        Object arg = JsToolkit.ensureArgs(args)[0];
        // An existing Promise is marked in place rather than copied. If it is already settled, its
        // status becomes REJECTED at once and keeps its value; if it is pending, the override
        // makes its later settle end as REJECTED.
        if (arg instanceof Promise) {
            ((Promise) arg).setOverrideStatus(PromiseStatus.REJECTED);
            ((Promise) arg).setStatus(((Promise) arg).isSettled()
                    ? PromiseStatus.REJECTED
                    : ((Promise) arg).status);
            return (Promise) arg;
        } else if (isThenable(arg)) {
            // wrapThenable has already run the thenable's then, so the promise may be settled by
            // now, which is why the settled check still applies.
            Promise promise = (Promise) wrapThenable(ctx, arg);
            promise.setOverrideStatus(PromiseStatus.REJECTED);
            promise.setStatus(promise.isSettled()
                    ? PromiseStatus.REJECTED
                    : promise.status);
            return promise;
        }

        return createPromise(ctx, scope, arg, PromiseStatus.REJECTED);
    }

    /*
     * Creates a new Promise instance (simplifies static functions such as resolve() and reject())
     */
    private static Scriptable createPromise(Context ctx, Scriptable scope, Object value, PromiseStatus status) {
        // A promise given as the value is flattened: the new promise copies its current value and
        // status, and the status argument is ignored. Passing a pending promise gives a new
        // pending one with no link back to it.
        if (value instanceof Promise) {
            return createPromise(ctx, scope, ((Promise) value).value, ((Promise) value).status);
        }

        JavaScriptContext jsCtx = JavaScriptContext.getJavaScriptContext(scope);
        // New instances come from the script constructor registered as roPromise, so creation goes
        // through the same jsConstructor path as script code.
        Function roPromise = (Function) jsCtx.getFromTopLevelScope("roPromise");

        // The single null argument passes jsConstructor's length check and yields a promise with
        // no executor; value and status are then set directly.
        Promise promise = (Promise) roPromise.construct(ctx, scope, new Object[]{ null });
        promise.setValue(value);
        promise.setStatus(status);
        return promise;
    }

    /*
     * Tries to fulfill a delayed callback. If the given value is a promise itself, its childs will be adopted and
     * notified when its resolved.
     */
    private void settle(PromiseStatus status, Object value) {
        // Resolving with a promise leaves this promise's own status and value unchanged; its
        // waiting children are handed to the given promise and run now if that one is settled,
        // otherwise when it settles.
        if (value instanceof Promise) {
            ((Promise) value).adoptChildren(children);
            ((Promise) value).notifyChildren();

        } else {
            setValue(value);
            // The override set by reject() wins over the status the resolver asked for.
            setStatus(hasOverrideStatus() ? getOverrideStatus() : status);
            notifyChildren();
        }
    }

    /**
     * Calls the executor with this promise as scope and this, passing the fulfil resolver, the
     * reject resolver, the parent's status and the parent's value. Nulls become undefined, so an
     * executor started by invokeCallback sees undefined for the last two. A throw from the
     * executor leaves this promise REJECTED with the thrown value.
     */
    private void runCallback(PromiseStatus parentStatus, Object parentValue) {
        if (callback != null) {
            try {
                callback.call(Context.getCurrentContext(), this, this, new Object[]{
                    new Resolver(getParentScope(), PromiseStatus.FULFILLED),
                    new Resolver(getParentScope(), PromiseStatus.REJECTED),
                    parentStatus == null ? Undefined.instance : parentStatus,
                    parentValue == null ? Undefined.instance : parentValue
                });
            } catch (JavaScriptException e) {
                setValue(e.getValue());
                setStatus(PromiseStatus.REJECTED);
            }
        }
    }

    /*
     * Runs the executor passed to the constructor.
     */
    private void invokeCallback() {
        runCallback(null, null);
    }

    private void notifyChildren() {
        // Children run only once this promise has a final status; each receives that status and
        // value so its ThenExecutor can pick a handler.
        if ((children != null) && isSettled()) {
            for (Promise child : children) {
                child.runCallback(status, value);
            }
        }
    }

    private void addChild(Promise promise){
        if(children == null)
            children = new ArrayList<>();

        children.add(promise);
    }

    /**
     * If this promise has no list yet, it takes the given list object itself rather than a copy,
     * so later additions through either promise show in both.
     */
    private void adoptChildren(ArrayList<Promise> children) {
        if(this.children == null){
            this.children = children;
            return;
        }
        this.children.addAll(children);
    }

    /*
     * Creates an 'roPromise' instance which will execute dedicated 'MultiPromise' executor which handles merging
     * results of an iterator of various promises. Mode is determined by 'race' parameter.
     */
    private static Scriptable createCombined(Context cx, Scriptable scope, Object[] args, Function ctorObj, boolean race) {
        // Only a single argument, the collection, is accepted; anything else throws a Java
        // IllegalArgumentException rather than a script TypeError.
        if (args.length != 1) {
            throw new IllegalArgumentException("Illegal amount of arguments");
        }

        Object[] iterableArgs;
        // A string is split into characters; for example, "ab" gives the elements 'a' and 'b',
        // each a plain value that counts as fulfilled at once.
        if (args[0] instanceof String) {
            iterableArgs = stringToChars((String) args[0]);
        } else if (JsCollectionUtils.isIterableOrArrayLike(args[0])) {
            iterableArgs = JsCollectionUtils.toList(args[0], cx, scope, scope).toArray();
        } else {
            throw ScriptRuntime.typeError(args[0] + " is not an iterable object.");
        }

        JavaScriptContext jsCtx = JavaScriptContext.getJavaScriptContext(scope);
        Function roPromise = (Function) jsCtx.getFromTopLevelScope("roPromise");
        // The executor holds the flattened elements; constructing through roPromise then runs it
        // at once via jsConstructor, which subscribes to each element.
        MultiPromiseExecutor multiPromise = new MultiPromiseExecutor(race, iterableArgs, JavaScriptContext.getJavaScriptContext(scope));

        return (Promise) roPromise.construct(cx, scope, new Object[]{multiPromise});
    }

    /*
     * Splits string into array of individual chars
     */
    private static Object[] stringToChars(String str) {
        // An empty string yields an empty array.
        Object[] res = new Object[str.length()];
        for (int i = 0; i < str.length(); i++) {
            res[i] = str.charAt(i);
        }
        return res;
    }

    private void setValue(Object value) {
        this.value = value;
    }

    private boolean hasStatus(PromiseStatus status) {
        return this.status == status;
    }

    private void setStatus(PromiseStatus status) {
        this.status = status;
    }

    private boolean isSettled() {
        return status != PromiseStatus.PENDING;
    }

    private boolean hasOverrideStatus() {
        return overrideStatus != null;
    }

    private PromiseStatus getOverrideStatus() {
        return overrideStatus;
    }

    private void setOverrideStatus(PromiseStatus status) {
        overrideStatus = status;
    }

    @Override
    public String jsFunction_toString() {
        // Renders the class name, then the status and, for settled promises only, the value:
        // {<FULFILLED: 5>} or {<PENDING>} after the name.
        return getClassName() + "{<" + status + (status != PromiseStatus.PENDING ? ": " + value : "") + ">}";
    }

    /**
     * When called as an executor, captures the resolve and reject functions and the context, scope
     * and this it was called with, so Java code can later settle that promise through resolve and
     * reject. call must run first, since those fields stay null until then.
     */
    public static final class DelayedExecutor extends BaseFunction {
        private Function resolveFunction;
        private Function rejectFunction;

        private Context executorContext;
        private Scriptable executorScope;
        private Scriptable executorThis;

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            resolveFunction = (Function) args[0];
            rejectFunction = (Function) args[1];
            executorContext = cx;
            executorScope = scope;
            executorThis = thisObj;

            return Context.getUndefinedValue();
        }

        public void resolve(Object value) {
            resolveFunction.call(executorContext, executorScope, executorThis, new Object[]{value});
        }

        public void reject(Object value) {
            rejectFunction.call(executorContext, executorScope, executorThis, new Object[]{value});
        }
    }

    /**
     * Bound to the enclosing promise; calling it settles that promise with the fixed target
     * status, using the first argument as the value.
     */
    private class Resolver extends BaseFunction {
        private final PromiseStatus targetStatus;

        public Resolver(Scriptable scope, PromiseStatus targetStatus) {
            super(scope, null);
            this.targetStatus = targetStatus;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            settle(targetStatus, JsToolkit.ensureArgs(args)[0]);
            return Context.getUndefinedValue();
        }
    }

    /**
     * Base for the Java executors: call records both resolvers and the call's context, scope and
     * this, so subclasses call super.call first and can then settle their promise through the
     * stored functions.
     */
    private static abstract class AbstractExecutor extends BaseFunction {
        protected Function resolveFunction;
        protected Function rejectFunction;

        protected Context executorContext;
        protected Scriptable executorScope;
        protected Scriptable executorThis;

        /**
         * The inputs for MultiPromiseExecutor; ThenExecutor passes null.
         */
        protected final Object[] arguments;

        public AbstractExecutor(Object[] arguments) {
            this.arguments = arguments;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            executorContext = cx;
            executorScope = scope;
            executorThis = thisObj;

            resolveFunction = (Function) args[0];
            rejectFunction = (Function) args[1];

            return Context.getUndefinedValue();
        }
    }

    /**
     * Runs as a then child's executor once the parent settles, with args[2] the parent's status
     * and args[3] its value.
     */
    private static class ThenExecutor extends  AbstractExecutor{
        Function onFulfilled;
        Function onRejected;

        public ThenExecutor(Function onFulfilled, Function onRejected) {
            super(null);
            this.onFulfilled = onFulfilled;
            this.onRejected = onRejected;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            super.call(cx, scope, thisObj, args);

            PromiseStatus parent_status = (PromiseStatus)args[2];
            Object result = args[3];


            // Only notifyChildren starts this executor, and only after the parent has settled, so
            // PENDING here means it was called out of order.
            if (parent_status == PromiseStatus.PENDING) {
                throw new IllegalArgumentException();
            }

            Function execute = null;
            switch (parent_status) {
                case FULFILLED:
                    execute = onFulfilled;
                    break;
                case REJECTED:
                // Any status other than FULFILLED selects the rejection handler.
                default:
                    execute = onRejected;
            };

            // Callbacks
            if(execute != null)
                try {
                    // The handler gets the parent value as its only argument. With no handler,
                    // result stays the parent's value, so the outcome passes through unchanged.
                    result = execute.call(cx, scope, thisObj, new Object[]{args[3]});
                } catch (JavaScriptException e) {
                    // A thrown value is sent to the reject resolver and also becomes the result
                    // handed on by the switch below.
                    result = e.getValue();
                    rejectFunction.call(cx, scope, thisObj, new Object[]{ result });
                }

            // Resolving behavior
            switch (parent_status){
                // The child settles with the parent's status, not according to whether a handler
                // ran: a rejected parent whose onRejected returns 2 gives a child rejected with 2.
                case FULFILLED:
                    resolveFunction.call(cx, scope, thisObj, new Object[]{ result });
                    break;
                default:
                    rejectFunction.call(cx, scope, thisObj, new Object[]{ result });
                    break;
            }
            return Context.getUndefinedValue();
        }
    }

    /**
     * Collects the element outcomes for all and race: results holds fulfilled values by input
     * index, and remaining counts the inputs not yet fulfilled.
     */
    private static class MultiPromiseExecutor extends AbstractExecutor {
        private final Object[] results;
        private int remaining;

        private final boolean isRace;
        private final JavaScriptContext jsContext;
        /**
         * Once true, later element outcomes are ignored, so the combined promise resolves only
         * once.
         */
        private boolean finished = false;

        public MultiPromiseExecutor(boolean isRace, Object[] arguments, JavaScriptContext ctx) {
            super(arguments);
            this.isRace = isRace;
            this.results = new Object[arguments.length];
            this.remaining = arguments.length;
            this.jsContext = ctx;
        }

        /**
         * For all, each fulfilment fills its slot, and the promise resolves when remaining reaches
         * zero. For example, inputs [p, 7] store 7 at once, then resolve with [3, 7] when p
         * fulfils with 3. For race, the first fulfilment resolves with that value. A rejection
         * goes straight to the reject resolver.
         */
        private void settleElement(PromiseStatus status, int index, Object value) {
            if (finished) {
                return;
            }

            if (status == PromiseStatus.FULFILLED) {
                remaining--;
                results[index] = value;

                if (isRace || remaining == 0) {
                    finished = true;
                    Object result = isRace
                            ? value
                            : jsContext.newArray(results);

                    resolveFunction.call(executorContext, executorScope, executorThis, new Object[]{ result });
                }
            } else {
                rejectFunction.call(executorContext, executorScope, executorThis, new Object[]{ value });
            }
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            super.call(cx, scope, thisObj, args);
            // all over an empty collection resolves at once with an empty array; race over one
            // calls no resolver, so its promise stays pending.
            if (arguments.length == 0 && !isRace) {
                resolveFunction.call(cx, scope, thisObj, new Object[]{ jsContext.newArray(new Object[]{}) });
            }

            for (int i = 0; i < arguments.length; i++) {
                Object inputValue = arguments[i];
                // Only Promise instances are waited on, through then with index-tagged resolvers,
                // which run at once if the element is already settled. Any other value, including
                // a thenable that is not a Promise, counts as fulfilled immediately.
                if (inputValue instanceof Promise) {
                    ((Promise)inputValue).jsFunction_then(
                            new PartialResolver(thisObj.getParentScope(), PromiseStatus.FULFILLED, i),
                            new PartialResolver(thisObj.getParentScope(), PromiseStatus.REJECTED, i));
                } else {
                    settleElement(PromiseStatus.FULFILLED, i, inputValue);
                }
            }

            return Context.getUndefinedValue();
        }

        /**
         * Forwards its first argument to settleElement with the index and status fixed at
         * creation, so each element's outcome lands in its own slot.
         */
        private class PartialResolver extends BaseFunction {
            private final PromiseStatus targetStatus;
            private final int index;

            public PartialResolver(Scriptable scope, PromiseStatus targetStatus, int index) {
                super(scope, null);
                this.targetStatus = targetStatus;
                this.index = index;
            }

            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                settleElement(targetStatus, index, args[0]);
                return Context.getUndefinedValue();
            }
        }
    }
}
