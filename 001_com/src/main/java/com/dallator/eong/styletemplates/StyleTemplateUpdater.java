/*
 * Collects style template changes for an editor and, when run, sends them as a JSON array to a
 * JavaScript function named after the editor's JS object. run flushes the handler's pending work,
 * drains its stored states into the change log and, only if the log is still tracking and holds at
 * least one entry, builds the array and makes the call. Any exception on that path is logged as a
 * warning, not thrown.
 */
package com.dallator.eong.styletemplates;

import com.dallator.eong.Editor;
import com.dallator.eong.javascript.JavaScriptManager;

import org.json.JSONArray;

class StyleTemplateUpdater implements Runnable
{
  /**
   * Each suffix is appended to editor.getJSObjectName() to form the called function name.
   */
  static final String UPDATE_STATE_SUFFIX = ".updateStyleTemplateStates";
  static final String UPDATE_SUFFIX = ".updateStyleTemplates";
  static final String INITIALIZE_SUFFIX = ".initializeStyleTemplates";

  private Editor editor = null;
  private JavaScriptManager javaScriptManager = null;
  private boolean initializeOnly;
  private StyleTemplateChangeLog changes;

  StyleTemplateUpdater(Editor editor)
  {
    this.editor = editor;
    javaScriptManager = editor.getJavaScriptManager();
    changes = new StyleTemplateChangeLog();
    initializeOnly = false;
  }

  StyleTemplateUpdater(Editor editor, boolean initializeOnly)
  {
    this(editor);
    this.initializeOnly = initializeOnly;
  }

  /**
   * A later queue call for the same element replaces any earlier one, whatever its kind.
   */
  void queueUpdate(String elementName, String group, String name, boolean hidden, boolean selected)
  {
    changes.addUpdate(elementName, group, name, hidden, selected);
  }

  void queueRemove(String elementName, String group, String name, boolean hidden, boolean selected)
  {
    changes.addDelete(elementName, group, name, hidden, selected);
  }

  void queueReset(String elementName, String group, String name, boolean hidden, boolean selected)
  {
    changes.addNoChange(elementName, group, name, hidden, selected);
  }

  public void run()
  {
    StyleTemplateHandler styleTemplateHandler = editor.getStyleTemplateHandler();
    styleTemplateHandler.flushPending(false);
    styleTemplateHandler.getStateStore().drainStates(changes, true);
    if (changes.isTracking() && !changes.hasNoChanges())
    {
      try
      {
        JSONArray jsonArray = StyleTemplateHandler.toJsonArray(editor, changes);
        // Initialization calls the function even when the array is empty; an update is skipped for
        // an empty array.
        if (initializeOnly)
        {
          javaScriptManager.call(editor.getJSObjectName() + INITIALIZE_SUFFIX, jsonArray);
        }
        else
        {
          if (jsonArray.length() > 0)
          {
            javaScriptManager.call(editor.getJSObjectName() + UPDATE_SUFFIX, jsonArray);
          }
        }
      }
      catch (Exception ex)
      {
        editor.getLogger().warning(ex.getMessage());
      }
    }
  }

  void stopTracking()
  {
    changes.stopTracking();
  }
}
