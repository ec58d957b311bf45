/*
 * Holds the options for one JavaScript run: flags, resource limits and debug output settings. Each
 * setter returns the same instance so calls can be chained. Each limit getter treats zero or a
 * negative stored value as unset and returns its built-in default instead, so a fresh instance
 * already yields usable limits.
 */
package com.dallator.xml.core.bom.script;

public class JsSettings {

  /**
   * 1 * 60 * 60 evaluates to 3600 and is returned whenever the stored offset is not positive.
   */
  private static final int defaultMaxVirtualTimeOffset = 1 * 60 * 60;
  private static final int defaultMaxQueuedTasks = 1000 * 1000;
  private static final int defaultMaxTasksWithoutDomChange = 1000;
  private static final int defaultMaxScriptElements = 1000 * 1000;

  private static final JsDebug.DebugMode defaultDebugMode = JsDebug.DebugMode.NONE;

  private boolean ignoreScriptElements = false;
  private boolean noLayout = false;
  private boolean timeLapse = false;
  private boolean noVirtualTime = false;

  /**
   * Zero means unset for all four limits; see the getters for the fallback to the defaults above.
   */
  private int maxVirtualTimeOffset = 0;
  private int maxQueuedTasks = 0;
  private int maxTasksWithoutDomChange = 0;
  private int maxScriptElements = 0;

  private int debugIndentation = 0;
  /**
   * A null value stands for unset and is resolved to NONE by getDebugMode.
   */
  private JsDebug.DebugMode debugMode = null;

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

  public JsSettings setNoVirtualTime(boolean val) {
    this.noVirtualTime = val;
	  return this;
  }

  public int getMaxVirtualTimeOffset() {
    // Both zero and negative values fall back to the default, so a limit cannot be turned off by
    // passing 0.
    if (maxVirtualTimeOffset <= 0) {
      return defaultMaxVirtualTimeOffset;
    } else {
      return maxVirtualTimeOffset;
    }
  }

  public JsSettings setMaxVirtualTimeOffset(int val) {
    this.maxVirtualTimeOffset = val;
	  return this;
  }

  public int getMaxQueuedTasks() {
    if (maxQueuedTasks <= 0) {
      return defaultMaxQueuedTasks;
    } else {
      return maxQueuedTasks;
    }
  }

  public JsSettings setMaxQueuedTasks(int maxQueuedTasks) {
    this.maxQueuedTasks = maxQueuedTasks;
	  return this;
  }

  public int getMaxTasksWithoutDomChange() {
    if (maxTasksWithoutDomChange <= 0) {
      return defaultMaxTasksWithoutDomChange;
    } else {
      return maxTasksWithoutDomChange;
    }
  }

  public JsSettings setMaxTasksWithoutDomChange(int maxTasksWithoutDomChange) {
    this.maxTasksWithoutDomChange = maxTasksWithoutDomChange;
	  return this;
  }

  public int getMaxScriptElements() {
    if (maxScriptElements <= 0) {
      return defaultMaxScriptElements;
    } else {
      return maxScriptElements;
    }
  }

  public JsSettings setMaxScriptElements(int maxScriptElements) {
    this.maxScriptElements = maxScriptElements;
	  return this;
  }

  public int getDebugIndentation() {
    // A negative indentation is reported as 0 but stays stored unchanged.
    if (debugIndentation < 0) {
      return 0;
    }
    return debugIndentation;
  }

  public JsSettings setDebugIndentation(int debugIndentation) {
    this.debugIndentation = debugIndentation;
	  return this;
  }

  public JsDebug.DebugMode getDebugMode() {
    if (debugMode == null) {
      return defaultDebugMode;
    }
    return debugMode;
  }

  public JsSettings setDebugMode(JsDebug.DebugMode debugMode) {
    this.debugMode = debugMode;
	  return this;
  }

  /**
   * Lists the active flags in parentheses. For example, noLayout and timeLapse set gives "(no
   * layout, time-lapse)". With no flags set, the result is the empty string rather than "()".
   */
  public String getModString() {
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    if (isNoLayout()) sb.append("no layout, ");
    if (isTimeLapse()) sb.append("time-lapse, ");
    if (isIgnoreScriptElements()) sb.append("ignore script-tags, ");
    if (isNoVirtualTime()) sb.append("no virtual time, ");

    // A length above 1 means at least one entry was added after "(", so the trailing ", " of the
    // last entry is cut before closing.
    if (sb.length() > 1) {
      sb.delete(sb.length() - 2, sb.length());
      sb.append(")");
      return sb.toString();
    }
    return "";
  }

}
