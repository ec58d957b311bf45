package com.dallator.eong.util;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.eong.Editor;
import com.dallator.util.SystemToolkit;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Utility class with methods used by the Editor.
 */
public class EditorUtilities {

   private static final String shortcutPlaceholder = "msck";

   /**
    * "meta" on platforms whose menu shortcut key is Meta, otherwise "ctrl".
    */
   private static final String modifierName = (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() & InputEvent.META_MASK) != 0 ? "meta" : "ctrl";

   private static final boolean isMac = SystemToolkit.isMac();

   private static final int screenResolution = java.awt.Toolkit.getDefaultToolkit().getScreenResolution();
   
   private static String[] fontFamilies = null;
   
   static {
      // The font family list is read once when the class loads and shared by all callers.
      String[] localFontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

      ArrayList<String> families = new ArrayList<String>();
      for (String family : localFontFamilies) {
         families.add(family);
      }
      
      fontFamilies = families.toArray(new String[families.size()]);
   }
   
   /**
    * Runs the task on the event thread, waiting for it to finish when called from another thread.
    * All exceptions are printed, not rethrown.
    */
   public static void runPrivilegedOnEdt(final Runnable task) {
      try {
         if (SwingUtilities.isEventDispatchThread()) {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
               public Object run() {
                  task.run();
                  return null;
               }
            });
         } else {
            SwingUtilities.invokeAndWait(new Runnable() {
               public void run() {
                  AccessController.doPrivileged(new PrivilegedAction<Object>() {
                     public Object run() {
                        task.run();
                        return null;
                     }
                  });
               }
            });
         }
      } catch (Throwable t) {
         t.printStackTrace();        
      }
   }   
   
   /**
    * Gets the shortcut for the named action from the editor configuration file.
    * @param name The name of the action.
    * @param editor The editor the action is for.
    * @return The KeyStroke for the shortcut, or null if it can's really be seen as one.
    */
   public static KeyStroke getShortcut(String name, Editor editor) {
      JSONObject shortcutMap = editor.getEditorConfiguration().getActionConfig();
      try {
         if (!shortcutMap.has(name)) {
            return null;
         }
         JSONObject shortcuts = shortcutMap.getJSONObject(name);
         // On a Mac, macShortcut takes priority. Otherwise, or if it is missing, shortcut is used.
         if (shortcuts.has("macShortcut") && isMac) {
            String shortcut = (String) shortcuts.get("macShortcut");
            return parseShortcut(shortcut, name, editor);
         } else if (shortcuts.has("shortcut")) {
            String shortcut = (String) shortcuts.get("shortcut");
            return parseShortcut(shortcut, name, editor);
         } else {
            return null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /** Parses a shortcut string for a keystroke. Shortcut keys can be defined platform independent using a placeholder.
    * @param shortcut The shortcut description string.
    * @param name The name of the action the shortcut is for.
    * @param editor The current editor.
    * @return The parsed keystroke.
    */
   private static KeyStroke parseShortcut(String shortcut, String name, Editor editor) {
      // Every "msck" becomes the platform modifier. For example, "msck S" becomes "ctrl S" or
      // "meta S".
      shortcut = shortcut.replace(shortcutPlaceholder, modifierName);
      KeyStroke accelerator = KeyStroke.getKeyStroke(shortcut);
      if (accelerator == null) {
         editor.getLogger().warning("Shortcut \"" + shortcut + "\" for action \"" + name + "\" is not a correct shortcut definition.");
      }      
      return accelerator;
   }
   
   /**
    * Load autocorrect definitions from a JavaScript object.
    * @param autocorrectEngine The current autocorrect engine.
    * @param definitions The map of autocorrect name and defintions sets.
    */
   public static void loadAutoCorrections(AutoCorrectEngine autocorrectEngine, JSONObject definitions) {
      // Each top-level key names a set that maps pattern strings to replacement strings. A
      // malformed set is printed and skipped, and loading continues.
      Iterator iter = definitions.keys();
      while (iter.hasNext()) {
         String name = iter.next().toString();
         JSONObject patterns;
         try {
            patterns = definitions.getJSONObject(name);
            Iterator patternIter = patterns.keys();
            while (patternIter.hasNext()) {
               String pattern = patternIter.next().toString();
               String replacement = patterns.getString(pattern);
               autocorrectEngine.learnAutoCorrection(pattern, replacement, name, 4);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }         
      }
   }

   /**
    * Sets the resolution for a EditorComponent depending on the current page mode. Paper needs 2400,
    * screen needs 96.  
    * @param document The document the resolution is for.
    */
   public static void applyResolution(EditorComponent document) {
      // Page mode 0 uses 96 and every other mode uses 2400. The CSS pixel resolution is always 96.
      if (document.getPageMode() == 0) {
         document.setOutputDeviceResolution(96);
      } else {
         document.setOutputDeviceResolution(2400);
      }
      document.setCSSPixelResolution(96);
   }
   
   /**
    * Returns an array with the installed font family names (typically used in the toolbar).
    * @return An array with the installed font family names.
    */
   public static String[] getFontFamilies() {
      return fontFamilies;
   }
   
   /**
    * Determines, if an HTML document has been created with Microsoft Office
    * @param backgroundSource the HTML source
    * @return true if Microsoft Office. Otherwise false.
    */
   public static boolean isMicrosoftHtml(String backgroundSource) {
      // Only the text between "<html" and the first "<head" is searched. If "<head" comes before
      // "<html", substring throws.
      int start = backgroundSource.indexOf("<html");
      int end = backgroundSource.indexOf("<head");
      if (start > -1 && end > -1) {
         // we must now only analyze the beginning
         String htmlTag = backgroundSource.substring(start, end);
         return htmlTag.indexOf("schemas-microsoft-com") != -1;
      }
      else
         return false;
   }
}
