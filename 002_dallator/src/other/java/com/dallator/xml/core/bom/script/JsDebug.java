package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.debug.DebugFrame;
import com.dallator.mozilla.javascript.debug.DebuggableScript;
import com.dallator.mozilla.javascript.debug.Debugger;
import com.dallator.util.ArrayUtil;
import com.dallator.util.Log;
import com.dallator.util.StringUtil;
import com.dallator.xml.core.bom.WindowImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

public class JsDebug
{

   /**
    * Modes are compared by ordinal, so the declaration order is the order of increasing detail.
    * Reordering them changes which events get logged.
    */
   public static enum DebugMode
   {
      NONE, POSITIONS, EXCEPTIONS, FUNCTIONS, LINES
   };

   private final DebugMode mode;
   private final Log log;

   /** Some data on any debugging "frame" (i.e. currently executed function). */
   private static final class StackElement
   {
      public			DebuggableScript script = null;
      public			String line = null;
      public			int lineNo = -1;
   }

   /**
    * Compiled while enabled. Scripts compiled while disabled go to deferredSources instead, and
    * their frames never log.
    */
   private final		HashMap<DebuggableScript, String> sourceByScript = new HashMap<>();
   private final		HashMap<DebuggableScript, String> deferredSources = new HashMap<>();
   /**
    * Known statement line numbers per source text. They bound the multi-line snippet that
    * formatLines builds.
    */
   private final		HashMap<String, TreeSet<Integer>> linesBySource = new HashMap<>();

   /**
    * The simulated stack for our debugging framework. It contains one "frame"
    * for every function currently executed. The "bottom" of the stack is the
    * outmost function. There is always at least one frame.
    */
   private final		LinkedList<StackElement> stack = new LinkedList<>();

   /**
    * Keyed by the whole source text, so identical sources share one split.
    */
   private final		HashMap<String, String[]> linesCache = new HashMap<>();
   private			String callerLocation = null;

   private			String indent = "";
   private final		String indentUnit;

   private			boolean enabled = true;

   /**
    * Enables advanced debugging support for the root window.
    *
    * @param which        the debugging level; NONE (or null) disables debugging
    * @param cx           the scripting context (<=> current global)
    * @param window       the "root" window
    * @param tabSize      the indentation size
    * @return the debugging support, or null if not enabled
    */
   public static JsDebug enableDebugging(DebugMode which, Context cx, WindowImpl window, int tabSize)
   {
      // Only the top-level window, the one that is its own parent, gets debugging. Null or NONE
      // returns null.
      if (window == window.getParent() && which != null && which.ordinal() != DebugMode.NONE.ordinal())
      {
         return new JsDebug(which, cx, window, tabSize);
      }
      return null;
   }

   /**
    * Enables advanced js debugging support.
    *
    * @param which        the debugging level
    * @param cx           the scripting context (<=> current global)
    * @param window       the "root" window, provides the logger. May be null.
    * @param tabSize      the indentation size
    */
   private JsDebug(DebugMode which, Context cx, WindowImpl window, int tabSize)
   {
      mode = which;
      // Log calls in the frames dereference this without a null check, so a window is needed
      // whenever logging actually happens.
      log = window != null ? window.getViewRoot().getLog() : null;
      if (tabSize <= 0)
      {
         indentUnit = "";
      }
      else
      {
         // Doubles the run of spaces until it reaches tabSize, then trims it. For example, tabSize
         // 3 goes 1, 2, 4 spaces and is trimmed to 3.
         StringBuilder buf = new StringBuilder(tabSize * 2);
         buf.append(' ');
         while (buf.length() < tabSize)
         {
            buf.append(buf);
         }
         indentUnit = buf.substring(0, tabSize);
      }

      // push "root" elem
      stack.push(new StackElement());

      if (window != null)
      {
         window.getConsole().setJsDebug(this);
      }
      // Installs the debugger on this context only. Scripts compiled before this call are not
      // tracked.
      cx.setDebugger(new RoDebugger(), null);
   }

   /**
    * Returns the code line that currently is executed.
    *
    * @return the current code line.
    */
   public String getCurrentLine()
   {
      return stack.peek().line;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   /**
    * Composes an info about current js file, function and line.
    */
   public String getLocation(boolean normal, boolean force)
   {
      // In LINES mode, plain line logging already shows the line, so the location is added only
      // when forced or for a non-normal request. Nothing is added until some script has been
      // recorded in the current frame.
      if ((!normal || force || mode.ordinal() < DebugMode.LINES.ordinal()) && stack.peek().script != null)
      {
         StringBuilder strb = new StringBuilder();
         strb.append("   [");
         strb.append(JsToolkit.describeLocation(stack.peek().script.getSourceName(), stack.peek().lineNo, -1, stack.peek().script.getFunctionName(), null));
         // The source text is appended only for normal requests, since line logs print it
         // themselves.
         if (normal && !StringUtil.isEmpty((CharSequence) stack.peek().line))
         {
            strb.append(": ");
            strb.append(stack.peek().line);
         }
         strb.append("]");
         return strb.toString();
      }

      return "";
   }

   /**
    * Shared across frames, so each script and its nested functions are collected only once for the
    * lifetime of this debugger.
    */
   private HashSet<DebuggableScript> visitedScripts = new HashSet<>();

   private void collectLines(DebuggableScript script1, TreeSet<Integer> allLineNos)
   {
      if (visitedScripts.add(script1))
      {
         int[] theseLineNos = script1.getLineNumbers();
         if (theseLineNos != null)
         {
            TreeSet<Integer> someLineNos = new TreeSet<>();
            for (int each : theseLineNos)
            {
               someLineNos.add(each);
            }

            // filter gaps in line number collections
            if (!someLineNos.isEmpty())
            {
               if (!allLineNos.isEmpty())
               {
                  // This is the highest line of the new script. If it lies below lines already
                  // known, the line just before the next known line is also added, ending the
                  // snippet range there.
                  Integer newFirst = someLineNos.last();
                  if (newFirst < allLineNos.last())
                  {
                     // fill out gap: first chunk of "next" seq
                     int gap = allLineNos.ceiling(newFirst + 1) - 1;
                     if (gap > newFirst)
                     {
                        allLineNos.add(gap);
                     }
                  }
               }
               allLineNos.addAll(someLineNos);
            }
         }
         for (int i = 0; i < script1.getFunctionCount(); i++)
         {
            collectLines(script1.getFunction(i), allLineNos);
         }
      }
   }

   /** Find the JS source code line associated with a (declaring) file name and number. */
   public String getLineFromName(String fileName, int line_no)
   {
      String source = null;
      // Takes the first script whose source name matches. Only sources captured while enabled are
      // searched.
      for (DebuggableScript script : sourceByScript.keySet())
      {
         if (fileName.equals(script.getSourceName()))
         {
            source = sourceByScript.get(script);
            break;
         }
      }
      return formatLines(source, line_no, null);
   }

   private String formatLines(String source, int line_no, String[] lines)
   {
      if (source == null)
      {
         return null;
      }

      try
      {
         // get current line
         if (lines == null)
         {
            // get source
            lines = splitLines(source);
         }
         // Line numbers index the split array directly. An out-of-range number falls to the outer
         // catch and returns null.
         final String origLine = StringUtil.truncate(lines[line_no].trim(), 200);
         String line = origLine;

         int srcFirst = line_no, srcLast = line_no;
         try
         {
            TreeSet<Integer> lineSet = linesBySource.get(source);

            try
            {
               // The snippet starts just after the previous known line. It falls back to line_no
               // when there is no such line, or no line set.
               srcFirst = lineSet.floor(line_no - 1) + 1;
               srcFirst = Math.max(srcFirst, lineSet.first());
            }
            catch (Exception e)
            {
               // ignore and proceed (e.g. NullPointer/floor==null, etc.)
               // no valid value: retain default
            }
            try
            {
               // The snippet ends just before the next known line, capped at the last known line.
               srcLast = lineSet.ceiling(line_no + 1) - 1;
               srcLast = Math.min(srcLast, lineSet.last());
            }
            catch (Exception e)
            {
               // ignore dammit
            }

            // ad hoc: try to cut out large withs
            // compose smaller code if too nested
            String line1 = "";
            for (int i = srcFirst; i <= srcLast; i++)
            {
               String info = lines[i].trim();
               if (!info.isEmpty())
               {
                  line1 += info + " ";
                  // ad hoc: look for self-contained chunks of code
                  if (line1.endsWith("; ") || line1.endsWith("} "))
                  {
                     // look back
                     if (i >= line_no)
                     {
                        srcLast = i;
                        break;
                     }

                     // reset (avoid too long sub-calls)
                     line1 = "";
                     srcFirst = i + 1;
                  }
               }
               else if (srcFirst == i)
               {
                  // Leading blank lines are left out of the reported range.
                  srcFirst++;
               }
            }
            // add cut-out code
            line = StringUtil.truncate(line1.trim(), 200);
         }
         catch (Exception e)
         {
            // ignore dammit
         }

         //build log entry
         if (srcFirst != srcLast && !origLine.equals(line))
         {
            //add source lines to log entry
            return origLine + "   ::" + srcFirst + "-" + srcLast + "::   " + line;
         }
         return origLine;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   private String[] splitLines(String source)
   {
      if (source == null)
      {
         return null;
      }

      String[] lines = linesCache.get(source);
      if (lines == null)
      {
         // Splits on "\n" only. A "\r" from CRLF stays in each line until trim() removes it.
         lines = source.split("\\n");
         linesCache.put(source, lines);
      }
      return lines;
   }

   public String getCallerLocation()
   {
      return this.callerLocation;
   }

   public void setCallerLocations(String location)
   {
      this.callerLocation = location;
   }

   private final class RoDebugger implements Debugger
   {
      @Override
      public void handleCompilationDone(Context context, DebuggableScript script, String source)
      {
         // Sources compiled while disabled are kept apart, and their frames are created inactive.
         if (enabled)
         {
            sourceByScript.put(script, source);
         }
         else
         {
            deferredSources.put(script, source);
         }
      }

      @Override
      public DebugFrame getFrame(Context context, DebuggableScript script)
      {
         // Creates a new frame object for every call. Its "active" flag is fixed at creation.
         return new RoDebugFrame(script, sourceByScript.get(script), !deferredSources.containsKey(script));
      }
   }

   private final class RoDebugFrame implements DebugFrame
   {
      private final DebuggableScript script;
      private final String source;
      private final String[] lines;
      private final boolean active;
      /** Whether onEnter pushed a stack element that onExit has to pop. */
      private boolean pushed = false;

      public RoDebugFrame(DebuggableScript script, String source, boolean active)
      {
         this.script = script;
         this.source = source;

         // collect all lines
         lines = splitLines(source);
         this.active = active;
         // Null sources get a throwaway set that is never cached.
         TreeSet<Integer> allLineNos = linesBySource.get(source);
         if (allLineNos == null)
         {
            allLineNos = new TreeSet<>();
            if (source != null)
            {
               linesBySource.put(source, allLineNos);
            }
         }
         // for non-function scripts also register the last source line
         if (lines != null && !script.isFunction())
         {
            // The last line index acts as an upper bound for snippets of top-level code.
            allLineNos.add(lines.length - 1);
         }
         collectLines(script, allLineNos);
      }

      @Override
      public void onDebuggerStatement(Context cx)
      {
         // ignore
      }

      @Override
      public void onExceptionThrown(Context cx, Throwable ex)
      {
         if (!enabled || !active || mode.ordinal() < DebugMode.EXCEPTIONS.ordinal())
         {
            return;
         }

         // Marks the current frame for the location text shown with the exception.
         stack.peek().script = script;

         log.warning("JS Debug:   " + indent + "Throw:       " + JsToolkit.logException(ex, null, JsDebug.this, false));
      }

      @Override
      public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args)
      {
         if (!enabled || !active || mode.ordinal() < DebugMode.FUNCTIONS.ordinal())
         {
            return;
         }

         // push "sub" elem
         stack.push(new StackElement());
         pushed = true;
         stack.peek().script = script;
         indent += indentUnit;

         StringBuilder bld = new StringBuilder();
         bld.append("JS Debug:   " + indent + "Enter:       ");
         if (script.isFunction())
         {
            bld.append(StringUtil.valueOf((Object) script.getFunctionName()));
            bld.append("(");
            if (!ArrayUtil.isEmpty(args))
            {
               for (int k = 0; k < args.length; k++)
               {
                  // Args beyond the declared parameter count are printed without a name.
                  String prefix = k < script.getParamCount() ? script.getParamOrVarName(k) + ": " : "";
                  bld.append(prefix + ObjectStringifier.stringify(args[k]).replaceAll("(\\r\\n|\\r|\\n)", " ") + ", ");
               }
               // Drops the trailing ", " left by the loop.
               bld.delete(bld.length() - 2, bld.length());
            }
            bld.append(")");
         }
         bld.append(getLocation(true, false));
         if (script.isTopLevel() && !StringUtil.isEmpty((CharSequence) callerLocation))
         {
            bld.append("   from:");
            bld.append(callerLocation.trim());
         }

         log.info(bld.toString());
      }

      @Override
      public void onExit(Context cx, boolean byThrow, Object resultObject)
      {
         if (!pushed)
         {
            return;
         }
         pushed = false;
         stack.peek().script = script;
         try
         {
            if (!enabled)
            {
               return;
            }
            StringBuilder bld = new StringBuilder();

            // A "/throw" label is used only when the exit was by throw and carries a Throwable.
            bld.append("JS Debug:   " + indent + "Exit" + ((byThrow && resultObject instanceof Throwable) ? "/throw:  " : ":        "));
            if (!StringUtil.isEmpty((CharSequence) script.getFunctionName()))
            {
               bld.append(script.getFunctionName());
               bld.append(": ");
            }
            bld.append(byThrow && resultObject instanceof Throwable
                       ? JsToolkit.logException((Throwable) resultObject, null, JsDebug.this, false)
                       : ObjectStringifier.stringify(resultObject).replaceAll("(\\r\\n|\\r|\\n)", " "));
            bld.append(getLocation(true, false));

            log.info(bld.toString());
         }
         finally
         {
            // pop last "sub" elem
            indent = indent.substring(indentUnit.length());
            stack.pop();
         }
      }

      @Override
      public void onLineChange(Context cx, int lineNumber)
      {
         if (!enabled || !active)
         {
            return;
         }

         // Updates the current frame's position even below LINES mode, so exception and enter logs
         // can show the current line.
         stack.peek().script = script;
         stack.peek().lineNo = lineNumber;
         String line = formatLines(source, lineNumber, lines);
         stack.peek().line = line;

         // bail out due to level limit
         if (mode.ordinal() < DebugMode.LINES.ordinal())
         {
            return;
         }

         //build log entry
         StringBuilder bld = new StringBuilder();

         String lineNoStr = StringUtil.pad("" + lineNumber, 6, ' ', true);
         bld.append("JS Debug:   " + indent + "Line:" + lineNoStr + ": ");
         bld.append(StringUtil.valueOf((Object) line));

         bld.append(getLocation(false, false));

         log.fine(bld.toString());
      }
   }
}
