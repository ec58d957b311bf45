// IntersectionObserver for scripts: each target is reported after observe() (in a later task)
// with its intersection with the root's box, or with the viewport when there is no root.
(function (global) {
  if (typeof global.IntersectionObserver === 'function') return;

  function rect(r) {
    return { top: r.top, left: r.left, bottom: r.bottom, right: r.right, width: r.right - r.left, height: r.bottom - r.top };
  }

  function IntersectionObserver(callback, options) {
    if (typeof callback !== 'function') throw new TypeError('IntersectionObserver: callback is not a function');
    options = options || {};
    this.root = options.root || null;
    this.rootMargin = options.rootMargin || '0px 0px 0px 0px';
    this.thresholds = (options.threshold === undefined ? [0] : [].concat(options.threshold)).sort();
    this._callback = callback;
    this._targets = [];
    this._pending = [];
    this._queued = false;
  }

  IntersectionObserver.prototype._entry = function (target) {
    var box = rect(target.getBoundingClientRect());
    var root = this.root ? rect(this.root.getBoundingClientRect())
        : rect({ top: 0, left: 0, bottom: global.innerHeight || 0, right: global.innerWidth || 0 });
    var top = Math.max(box.top, root.top), left = Math.max(box.left, root.left);
    var bottom = Math.min(box.bottom, root.bottom), right = Math.min(box.right, root.right);
    var hit = bottom >= top && right >= left;
    var inter = hit ? rect({ top: top, left: left, bottom: bottom, right: right }) : rect({ top: 0, left: 0, bottom: 0, right: 0 });
    var area = box.width * box.height;
    return {
      time: typeof performance !== 'undefined' ? performance.now() : Date.now(),
      target: target,
      rootBounds: root,
      boundingClientRect: box,
      intersectionRect: inter,
      isIntersecting: hit,
      intersectionRatio: area > 0 ? inter.width * inter.height / area : (hit ? 1 : 0)
    };
  };

  IntersectionObserver.prototype.observe = function (target) {
    if (this._targets.indexOf(target) >= 0) return;
    this._targets.push(target);
    this._pending.push(target);
    if (this._queued) return;
    this._queued = true;
    var self = this;
    setTimeout(function () {
      self._queued = false;
      var records = self.takeRecords();
      if (records.length) self._callback(records, self);
    }, 0);
  };

  IntersectionObserver.prototype.unobserve = function (target) {
    this._targets = this._targets.filter(function (t) { return t !== target; });
    this._pending = this._pending.filter(function (t) { return t !== target; });
  };

  IntersectionObserver.prototype.disconnect = function () {
    this._targets = [];
    this._pending = [];
  };

  // The boxes are measured here, when the records are taken, not when a target is observed.
  IntersectionObserver.prototype.takeRecords = function () {
    var self = this, pending = this._pending;
    this._pending = [];
    return pending.map(function (t) { return self._entry(t); });
  };

  global.IntersectionObserver = IntersectionObserver;
})(this);
