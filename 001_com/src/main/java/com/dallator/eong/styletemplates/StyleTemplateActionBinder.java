/*
 * Keeps the list of actions for one style template group and re-reads it when the container
 * reports a change to a template of that group that has an action. attach fetches the actions from
 * StyleTemplateTools, hands them to the tracker, registers a listener with the tracker and then
 * subscribes to the container. detach undoes these steps in reverse order. The tracker listens to
 * property changes on every tracked action and tells its listeners when the "any action enabled"
 * result flips; the listener registered here ignores that result.
 */
package com.dallator.eong.styletemplates;

import com.dallator.edf.styletemplates.StyleTemplate;
import com.dallator.edf.styletemplates.StyleTemplateContainer;
import com.dallator.edf.styletemplates.StyleTemplateGroup;
import com.dallator.edf.styletemplates.StyleTemplateTools;
import com.dallator.eong.Editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class StyleTemplateActionBinder
{
  private Editor editor;
  private StyleTemplateGroup group;
  private StyleTemplateContainer container;
  private ContainerListener2 containerListener;
  private NoOpActionStateListener noOpListener;
  private ActionEnabledTracker actionTracker;
  private List actions;

  public StyleTemplateActionBinder(Editor editor, StyleTemplateGroup group, StyleTemplateContainer container)
  {
    this.editor = editor;
    this.group = group;
    this.container = container;
    containerListener = new ContainerListener2();
    noOpListener = new NoOpActionStateListener();
    actionTracker = new ActionEnabledTracker();
  }

  /**
   * The list fetched here goes to the tracker only; the actions field is first set by
   * refreshActions.
   */
  public void attach()
  {
    List actions = StyleTemplateTools.getActions(group, true);
    actionTracker.track(actions);
    actionTracker.addListener(noOpListener);
    container.addListener(containerListener);
  }

  public void detach()
  {
    container.removeListener(containerListener);
    actionTracker.removeListener(noOpListener);
    actionTracker.untrack();
  }

  /**
   * Untracking first removes the shared property listener from the old actions; without it, the
   * old actions would keep notifying the tracker after the list is replaced.
   */
  private void refreshActions()
  {
    actionTracker.untrack();
    actions = StyleTemplateTools.getActions(group, true);
    actionTracker.track(actions);
  }

  /**
   * Returns the list stored by the most recent refreshActions call.
   */
  public List getActions()
  {
    return actions;
  }

  // Refreshes the tracked actions when a template of this group with an action changes
  private class ContainerListener2 implements StyleTemplateContainer.StyleTemplateContainerListener
  {
    /**
     * Group match is by identity (==), not equals. A single template is checked first; if it is
     * absent or does not match, the template list is scanned instead.
     */
    public void containerChanged(StyleTemplateContainer.StyleTemplateContainerEvent event)
    {
      StyleTemplate updateTemplate = event.getTemplate();
      List updateTemplates = event.getTemplates();
      if (updateTemplate != null && updateTemplate.getGroup() == group && updateTemplate.getAction(true) != null)
      {
        refreshActions();
      }
      else if (updateTemplates != null && !updateTemplates.isEmpty())
      {
        for (int t = 0; t < updateTemplates.size(); t++)
        {
          StyleTemplate checkTemplate = (StyleTemplate)updateTemplates.get(t);
          if (checkTemplate != null)
          {
            if (checkTemplate.getGroup() == group)
            {
              if (checkTemplate.getAction(true) != null)
              {
                refreshActions();
                // One matching template is enough, so each event triggers at most one refresh.
                break;
              }
            }
          }
        }
      }
    }
  }

  private class NoOpActionStateListener implements ActionStateListener
  {
    public void onEnabledChanged(boolean enabled)
    {
    }
  }

  // Notifies listeners when the combined enabled state of the tracked actions changes
  private class ActionEnabledTracker
  {
    private List actions;
    private ActionPropertyListener propertyListener;
    private List listeners;

    public ActionEnabledTracker()
    {
      propertyListener = new ActionPropertyListener();
    }

    private class ActionPropertyListener implements PropertyChangeListener
    {
      /**
       * Runs when the tracker is constructed, before any list is tracked, so the initial state is
       * always false.
       */
      boolean enabled = anyActionEnabled();

      public void propertyChange(PropertyChangeEvent evt)
      {
        boolean nowEnabled = anyActionEnabled();
        // Listeners hear only real flips: going from one enabled action to two fires nothing,
        // while going from one to none fires false.
        if (nowEnabled != enabled)
        {
          notifyListeners(nowEnabled);
          enabled = nowEnabled;
        }
      }
    }

    public void track(List actions)
    {
      this.actions = actions;
      setListening(true);
    }

    public void untrack()
    {
      setListening(false);
      actions = null;
    }

    /**
     * The same listener instance is added to or removed from each action; a null list does
     * nothing.
     */
    private void setListening(boolean listen)
    {
      if (actions != null)
      {
        for (int a = 0; a < actions.size(); a++)
        {
          if (listen)
          {
            ((Action) actions.get(a)).addPropertyChangeListener(propertyListener);
          }
          else
          {
            ((Action) actions.get(a)).removePropertyChangeListener(propertyListener);
          }
        }
      }
    }

    /**
     * Stops at the first enabled action; a null or empty list gives false.
     */
    public boolean anyActionEnabled()
    {
    if (actions != null)
    {
      for (int a = 0; a < actions.size(); a++)
      {
        if (((Action)actions.get(a)).isEnabled())
        {
          return true;
        }
      }
    }
    return false;
    }

    private void notifyListeners(boolean enabled)
    {
      for (int l = 0; l < listeners.size(); l++)
      {
        ((ActionStateListener) listeners.get(l)).onEnabledChanged(enabled);
      }
    }

    public void addListener(ActionStateListener listener)
    {
      if (listeners == null)
      {
        listeners = new ArrayList();
      }
      listeners.add(listener);
    }

    public void removeListener(ActionStateListener listener)
    {
      // Removes the first entry equal to the listener.
      listeners.remove(listener);
    }
  }

  private interface ActionStateListener
  {
    void onEnabledChanged(boolean enabled);
  }
}
