package com.dallator.eong;

import com.dallator.edf.DocumentStatisticsToolkit;
import com.dallator.eong.javascript.AbstractJavaScriptCall;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implements <code>PropertyChangeListener</code> to track changed text and notify about it by executing JavaScript updating the document counter of the containing HTML page.
 */
public class CharacterCountNotifier
  implements PropertyChangeListener
{
  private Editor editor;
  private DocumentStatisticsToolkit statistics;
  private CounterUpdater counterUpdater;

  /**
   * Creates a new <code>CharacterCountNotifier</code>.
   * @param editorInstance associated editor instance
   * @param documentStatistics associated statistics calculation toolkit
   */
  public CharacterCountNotifier(Editor editorInstance,
                                DocumentStatisticsToolkit documentStatistics)
  {
    editor = editorInstance;
    statistics = documentStatistics;
    counterUpdater = new CounterUpdater();
    counterUpdater.attach(editorInstance);
  }

  public void refresh()
  {
    // Detaches the updater from the editor; nothing in this class attaches it again.
    counterUpdater.detach();
  }

  /**
   * Notifies when character count changed. Executes JavaScript call to update document counter with new number of characters.
   * @param propertyChangeEvent event to be handled
   */
  public void propertyChange(PropertyChangeEvent propertyChangeEvent)
  {
    // Arguments are count, whether the page counter is enabled, and the callback name (null if
    // none); with neither the counter nor a callback configured nothing is posted.
    if (editor.getEditorConfiguration().isCharacterCounterEnabled()
        && editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED") != null) {
      Object[] args = {statistics.getCharacterCount(), Boolean.TRUE, editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED")};
      counterUpdater.post(args);
    }
    else if (editor.getEditorConfiguration().isCharacterCounterEnabled()) {
      Object[] args = {statistics.getCharacterCount(), Boolean.TRUE, null};
      counterUpdater.post(args);
    }
    else if (editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED") != null) {
      Object[] args = {statistics.getCharacterCount(), Boolean.FALSE, editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED")};
      counterUpdater.post(args);
    }
    // (else) nothing to do...
  }

  public void setStatus(String status)
  {
  }

  class CounterUpdater
    extends AbstractJavaScriptCall<Object[]>
  {
    public CounterUpdater()
    {
      super(editor.getJSObjectName() + ".updateDocumentCounter");
    }

    protected Computation<Object[], Object[]> createTask()
    {
      return new ArgumentHolder();
    }

    /**
     * Keeps only the arguments of the last process call, so several posts before computing
     * collapse into a single call with the newest values.
     */
    private class ArgumentHolder
      extends AbstractJavaScriptCall<Object[]>.Computation<Object[], Object[]>
    {
      Object[] arguments = null;

      private ArgumentHolder()
      {
        super();
      }

      public void process(Object[] iArgument)
      {
        arguments = iArgument;
      }

      protected Object[] compute()
      {
        return arguments;
      }

    }
  }
}
