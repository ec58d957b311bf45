/*
 * Holds a CSS function's name and its raw SAC parameter chain, and writes them back as
 * "name(params)" text; the no-argument constructor leaves both fields null.
 */
package com.dallator.css.dom;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import org.w3c.css.sac.LexicalUnit;

public abstract class FunctionLikeValue {

  private LexicalUnit rawParameters;
  private String functionName;

  public FunctionLikeValue() {
  }

  public FunctionLikeValue(LexicalUnit rawParameters, String functionName) {
    this.rawParameters = rawParameters;
    this.functionName = functionName;
  }

  @HideFromJs
  public final LexicalUnit getRawParameters() {
    return this.rawParameters;
  }

  public String getFunctionName() {
    return this.functionName;
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(this.functionName);
    builder.append("(");
    // Follows the linked units through getNextLexicalUnit and joins them with no added separator,
    // so a null chain gives "name()".
    for (LexicalUnit parameter = this.rawParameters; parameter != null; parameter = parameter.getNextLexicalUnit()) {
      builder.append(parameter.toString());
    }
    builder.append(")");
    return builder.toString();
  }

}
