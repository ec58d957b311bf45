/*
 * Delivers action events first to an optional Swing Action and then to any registered action
 * listeners. Events are built from a source and an optional command by AwtUtils, or passed in
 * ready-made. An exception thrown by the Action is caught, so the listeners still run.
 */
package com.dallator.util.awt;

import com.dallator.util.Log;
import com.dallator.util.ListenerList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

public class ActionDispatcher {

   private Log log;
   private Action action;
   private ListenerList listeners;
   private static final ActionNotifier notifier = new ActionNotifier();

   /**
    * The log is created on first call. fireActionEvent logs an Action failure only if this has
    * been called before; otherwise the exception is dropped.
    */
   public Log getLog() {
      if (log == null)
         log = new Log();
      return log;
   }


   public void setAction(Action action) {
      this.action = action;
   }


   public Action getAction() {
      return action;
   }


   /**
    * Null listeners are ignored, and the list is created on the first real add.
    */
   public void addActionListener(ActionListener l) {
      if (l != null) {
         if (listeners == null)
            listeners = new ListenerList();
         listeners.add(l);
      }
   }


   public void removeActionListener(ActionListener l) {
      if (listeners != null)
         listeners.remove(l);
   }


   public void fireSource(Object source) {
      fireActionEvent(AwtUtils.createActionEvent(source, null));
   }


   public void fireSourceCommand(Object source, String command) {
      fireActionEvent(AwtUtils.createActionEvent(source, command));
   }


   /**
    * The Action always runs before the listeners, and a failure in it does not stop them.
    */
   public void fireActionEvent(ActionEvent event) {
      if (action != null) {
         try {
            action.actionPerformed(event);
         } catch (Exception e) {
            if (log != null) {
               log.throwable(e, "Unable to fire action event");
            }
         }
      }
      if (listeners != null) {
         listeners.fireEvent(event, notifier);
      }
   }

   /**
    * It holds no state, so the single static notifier serves every dispatcher.
    */
   static final class ActionNotifier implements ListenerList.Notifier {
      @Override
      public void notifyListener(Object listener, Object event) {
         ((ActionListener)listener).actionPerformed((ActionEvent)event);
      }
   }
   
}
