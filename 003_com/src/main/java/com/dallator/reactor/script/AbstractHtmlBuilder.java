package com.dallator.reactor.script;

import com.dallator.reactor.ResourceAnchor;
import com.dallator.security.SecurityContext;
import com.dallator.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Basic class to build the final HTML needed for displaying the Reactor Viewer. Needs to be extended for specific components, that
 * require specific CSS and Javascript. Main functionality of this class is to read all css- and js-files and to write it to a String buffer.
 */
public abstract class AbstractHtmlBuilder {

  /** Base directory of resources */
  protected static final String RESOURCE_BASE = SecurityContext.trusted().getResource(ResourceAnchor.class, "").toString();

  /** Shared CSS also used by almost all components */
  protected static final String SHARED_CANVAS_CSS = RESOURCE_BASE + "sharedCanvas.css";

  /** General output buffer */
  protected StringBuilder output;

  /**
   * Writes CSS Styles to output
   */
  public abstract void writeStyles();

  /**
   * Writes Javascript to output
   */
  public abstract void writeScripts();

  /**
   * Reads the contents of a file and writes it to the {@link StringBuilder}. There are different classcodes that
   * are replaced by a human readable String.
   * @param resource filename for contents to be written to {@link StringBuilder}
   */
  protected void appendResource(String resource) {
    // A failed open is only printed; reading still goes ahead with whatever stream was obtained.
    BufferedReader reader;
    InputStream in = null;
    try {
      URL url = new URL(resource);
      in = url.openStream();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    boolean isMultiLineComment = false;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
      reader = r;
      String currentLine;

      while ((currentLine = reader.readLine()) != null) {
        // Only lines that begin with "//" (after whitespace) are skipped; a "//" after code, such
        // as in a URL, stays in the output.
        if(isLineComment(currentLine)) {
         continue;
        }
        if (hasBlockCommentStart(currentLine)) {
          if (hasBlockCommentEnd(currentLine)) {
           currentLine = stripBlockComment(currentLine);
          } else {
            isMultiLineComment = true;
          }
        }
        if (isMultiLineComment && hasBlockCommentEnd(currentLine)) {
          currentLine = stripBlockComment(currentLine);
          isMultiLineComment = false;
        } else if (isMultiLineComment) {
          continue;
        }
        // Find enum entries and replace them with definition, in case a rule shall be applied
        ArrayList<Enum<?>> enums = findEnumPlaceholders(currentLine);
        // Null means no placeholder names were found in this line.
        if (enums != null) {
          for (int i = 0; i < enums.size(); i++) {
            Enum<?> myEnum = enums.get(i);
            // Replacements run in list order, each on the result of the one before.
            currentLine = replaceEnumName(currentLine, myEnum);
          }
        }

        // Blank lines, and lines left empty after stripping, are not written.
        if (!currentLine.isEmpty()) {
          output.append(currentLine + "\n");
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Takes an {@link Enum} and replaces its name in the input {@link String}
   * @param input {@link String}, containing a statement with {@link Enum} name
   * @param myEnum {@link Enum} whose name is replaced by its string value
   * @return new {@link String} without {@link Enum} name in it.
   */
  protected String replaceEnumName(String input, Enum<?> myEnum) {
    // Replaces every occurrence, including where the name is part of a longer word.
    return input.replace(myEnum.name(), myEnum.toString());
  }

  /**
   * Search for placeholder-entries for {@link Enum}s. Abstract method, which needs to be implemented in a subclass.
   * @param input {@link String} that may contain an {@link Enum} name
   * @return List of {@link Enum}s
   */
  protected abstract ArrayList<Enum<?>> findEnumPlaceholders(String input);

  /**
   * Abstract method to write Font-Faces (if there are any) to CSS-file.
   */
  protected abstract void writeFontFaces();

  public String getOutput() {
    return output.toString();
  }

  private boolean isLineComment(String line) {
    return !StringUtils.isEmpty(line) && line.matches("^\\s*//.*$");
  }

  private boolean hasBlockCommentStart(String line) {
    return !StringUtils.isEmpty(line) && line.contains("/*");
  }

  private boolean hasBlockCommentEnd(String line) {
     return !StringUtils.isEmpty(line) && line.contains("*/");
  }

  private String stripBlockComment(String line) {
    int startIndex = line.indexOf("/*");
    String tail = "";
    if (startIndex >= 0) {
      int closeIndex = line.indexOf("*/", startIndex + 2);
      if (closeIndex >= 0) {
        tail = line.substring(closeIndex + 2);
      }
      line = line.substring(0, startIndex);
    }
    int endIndex = line.lastIndexOf("*/");
    // the text before the comment start may not contain a comment end
    if (endIndex < 0) {
      return line + tail;
    }
    return line.substring(endIndex + 2) + tail;
  }

}
