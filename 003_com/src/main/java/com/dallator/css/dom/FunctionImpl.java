/*
 * Function value that hands its parameters to the CSSValueImpl superclass and, only for calc,
 * builds a CalcTree from them once at construction, which getCalcTree returns; other functions get
 * null.
 */
package com.dallator.css.dom;

import com.dallator.css.CssFunction;
import com.dallator.css.parser.LexicalUnitImpl;

public final class FunctionImpl extends CSSValueImpl {

  final LexicalUnitImpl lexicalUnit;
  private final Object calcTree;

  public FunctionImpl(LexicalUnitImpl function) {
    super(function.getParameters());
    this.lexicalUnit = function;
    if(this.lexicalUnit.getFunctionRef() == CssFunction.CALC) {
      calcTree = new CalcTree(function.getParameters());
    }
    else {
      this.calcTree = null;
    }
  }


  @Override
  public CalcTree getCalcTree() {
    return this.lexicalUnit.getFunctionRef() == CssFunction.CALC ? (CalcTree) calcTree : null;
  }



}
