/*
 * Holds JavaScript processing options as a mutable object whose setters return the same instance,
 * so calls can be chained. Numeric limits left at zero, or set to a negative value for most of
 * them, report a built-in default from their getters, so a fresh instance behaves as fully
 * defaulted. The debug mode falls back to a default when it is null, while timeout and engine are
 * returned exactly as stored. getModString turns four of the boolean flags into a short text
 * summary.
 */
package com.dallator.xml.core.bom.script;

public class JsSettings {
  public enum JavaScriptEngine {
    GRAALJS, RHINO
  }

  /**
   * Returned by getDebugMode while no mode has been set, or after it has been set back to null.
   */
  private static final JsDebug.DebugMode defaultDebugMode = JsDebug.DebugMode.NONE;

  /**
   * Fallback values for the limit getters below; each getter returns its fallback whenever the
   * stored field is not positive.
   */
  private static final int defaultVirtualTimeOffset = 3600;
  private static final int defaultMaxQueuedTasks = 1000000;
  private static final int defaultMaxTasksWithoutDomChange = 1000;
  private static final int defaultMaxTasksRepeated = 1000;
  private static final int defaultMaxScriptElements = 1000000;
  private static final long defaultStatementLimit = 1000000000;

  private boolean ignoreScriptElements = false;
  private boolean noLayout = false;
  private boolean timeLapse = false;
  private boolean noVirtualTime = false;
  private boolean terminateOnUncaught = false;
  private boolean hideRo = false;
  /**
   * Zero means unset for these numeric limits; the getters substitute the matching default for
   * zero and, except statementLimit, for any negative value.
   */
  private int maxVirtualTimeOffset = 0;
  private int maxQueuedTasks = 0;
  private int maxTasksWithoutDomChange = 0;
  private int maxTasksRepeated = 0;
  private int maxScriptElements = 0;
  /**
   * Stored in single statements, although the setter takes kilo statements.
   */
  private long statementLimit = 0;
  private int debugIndentation = 0;
  private int timeout = 0;
  private JsDebug.DebugMode debugMode = null;
  private JavaScriptEngine javaScriptEngine = null;

  public boolean isIgnoreScriptElements() {
    return ignoreScriptElements;
  }

  public JsSettings setIgnoreScriptElements(boolean ignoreScriptElements) {
    this.ignoreScriptElements = ignoreScriptElements;
    return this;
  }

  public boolean isNoLayout() {
    return noLayout;
  }

  public JsSettings setNoLayout(boolean noLayout) {
    this.noLayout = noLayout;
    return this;
  }

  public boolean isTimeLapse() {
    return timeLapse;
  }

  public JsSettings setTimeLapse(boolean timeLapse) {
    this.timeLapse = timeLapse;
    return this;
  }

  public boolean isNoVirtualTime() {
    return noVirtualTime;
  }

  public JsSettings setNoVirtualTime(boolean noVirtualTime) {
    this.noVirtualTime = noVirtualTime;
    return this;
  }

  public boolean isTerminateOnUncaught() {
    return terminateOnUncaught;
  }

  public JsSettings setTerminateOnUncaught(boolean terminateOnUncaught) {
    this.terminateOnUncaught = terminateOnUncaught;
    return this;
  }

  public boolean isHideRo() {
    return hideRo;
  }

  public JsSettings setHideRo(boolean hideRo) {
    this.hideRo = hideRo;
    return this;
  }

  public int getMaxVirtualTimeOffset() {
    // For example, setMaxVirtualTimeOffset(-5) or leaving the field at 0 both give 3600 here.
    return maxVirtualTimeOffset > 0 ? maxVirtualTimeOffset : defaultVirtualTimeOffset;
  }

  public JsSettings setMaxVirtualTimeOffset(int maxVirtualTimeOffset) {
    this.maxVirtualTimeOffset = maxVirtualTimeOffset;
    return this;
  }

  public int getMaxQueuedTasks() {
    return maxQueuedTasks > 0 ? maxQueuedTasks : defaultMaxQueuedTasks;
  }

  public JsSettings setMaxQueuedTasks(int maxQueuedTasks) {
    this.maxQueuedTasks = maxQueuedTasks;
    return this;
  }

  public int getMaxTasksWithoutDomChange() {
    return maxTasksWithoutDomChange > 0 ? maxTasksWithoutDomChange : defaultMaxTasksWithoutDomChange;
  }

  public JsSettings setMaxTasksWithoutDomChange(int maxTasksWithoutDomChange) {
    this.maxTasksWithoutDomChange = maxTasksWithoutDomChange;
    return this;
  }

  public int getMaxTasksRepeated() {
    return maxTasksRepeated > 0 ? maxTasksRepeated : defaultMaxTasksRepeated;
  }

  public JsSettings setMaxTasksRepeated(int maxTasksRepeated) {
    this.maxTasksRepeated = maxTasksRepeated;
    return this;
  }

  public int getMaxScriptElements() {
    return maxScriptElements > 0 ? maxScriptElements : defaultMaxScriptElements;
  }

  public JsSettings setMaxScriptElements(int maxScriptElements) {
    this.maxScriptElements = maxScriptElements;
    return this;
  }

  public long getStatementLimit() {
    // A negative stored limit is reported as -1 rather than replaced by the default. For example,
    // setStatementLimit(-1) stores -1000 and this returns -1; 0 gives 1000000000;
    // setStatementLimit(5) gives 5000.
    if (statementLimit < 0) {
      return -1L;
    } else if (statementLimit == 0) {
      return defaultStatementLimit;
    } else {
      return statementLimit;
    }
  }

  /*
   * @param limit in kilo statements
   */
  public JsSettings setStatementLimit(int limit) {
    // The long literal makes the product long, so a large int such as Integer.MAX_VALUE cannot
    // overflow int before it is stored.
    statementLimit = limit * 1000L;
    return this;
  }

  public int getDebugIndentation() {
    // Negative indentation is clamped to 0 here, but the stored value is left unchanged.
    return debugIndentation < 0 ? 0 : debugIndentation;
  }

  public JsSettings setDebugIndentation(int debugIndentation) {
    this.debugIndentation = debugIndentation;
    return this;
  }

  public JsDebug.DebugMode getDebugMode() {
    return (debugMode == null) ? defaultDebugMode : debugMode;
  }

  public JsSettings setDebugMode(JsDebug.DebugMode debugMode) {
    this.debugMode = debugMode;
    return this;
  }

  public int getTimeout() {
    // No default applies here, so an unset timeout reads as 0.
    return timeout;
  }

  public JsSettings setTimeout(int timeout) {
    this.timeout = timeout;
    return this;
  }

  public JavaScriptEngine getJavaScriptEngine() {
    // May return null, because no default engine is applied.
    return javaScriptEngine;
  }

  public JsSettings setJavaScriptEngine(JavaScriptEngine engine) {
    this.javaScriptEngine = engine;
    return this;
  }

  /**
   * Return a string describing the mod-* settings as e.g "(no layout, ignore script-tags)".
   */
  public String getModString() {
    // Example: noLayout and ignoreScriptElements set gives "(no layout, ignore script-tags, ",
    // then the trailing ", " is cut to produce "(no layout, ignore script-tags)". hideRo and
    // terminateOnUncaught never appear in this text.
    StringBuilder builder = new StringBuilder();
    builder.append("(");
    if (isNoLayout()) {
      builder.append("no layout, ");
    }
    if (isTimeLapse()) {
      builder.append("time-lapse, ");
    }
    if (isIgnoreScriptElements()) {
      builder.append("ignore script-tags, ");
    }
    if (isNoVirtualTime()) {
      builder.append("no virtual time, ");
    }
    // A length above 1 means at least one label followed the "(", so the last two characters are
    // the ", " separator to remove.
    if (builder.length() > 1) {
      builder.delete(builder.length() - 2, builder.length());
      builder.append(")");
      return builder.toString();
    } else {
      // With none of the four flags set, the result is an empty string, not "()".
      return "";
    }
  }

}
