// Reflect for engines that lack it, built on the Object functions.
(function (global) {
  if (typeof global.Reflect === 'object') return;
  global.Reflect = {
    apply: function (f, thisArg, args) { return Function.prototype.apply.call(f, thisArg, args); },
    construct: function (C, args) { return new (Function.prototype.bind.apply(C, [null].concat(Array.prototype.slice.call(args))))(); },
    defineProperty: function (o, k, d) { try { Object.defineProperty(o, k, d); return true; } catch (e) { return false; } },
    deleteProperty: function (o, k) { return delete o[k]; },
    get: function (o, k) { return o[k]; },
    getOwnPropertyDescriptor: function (o, k) { return Object.getOwnPropertyDescriptor(o, k); },
    getPrototypeOf: function (o) { return Object.getPrototypeOf(o); },
    has: function (o, k) { return k in o; },
    isExtensible: function (o) { return Object.isExtensible(o); },
    ownKeys: function (o) { var k = Object.getOwnPropertyNames(o); return Object.getOwnPropertySymbols ? k.concat(Object.getOwnPropertySymbols(o)) : k; },
    preventExtensions: function (o) { Object.preventExtensions(o); return true; },
    set: function (o, k, v) { o[k] = v; return true; },
    setPrototypeOf: function (o, p) { Object.setPrototypeOf(o, p); return true; }
  };
})(this);
