package com.dallator.css.dom;

import com.dallator.css.CssFunction;
import com.dallator.css.parser.LexicalUnitImpl;

final class FunctionImpl extends CSSValueImpl {

  final LexicalUnitImpl function;
  /**
   * Built only for calc(); getCalcTree returns null for every other function.
   */
  private final Object calcTree;

  FunctionImpl(LexicalUnitImpl function) {
    super(function.getParameters());
    this.function = function;
    if(this.function.getFunctionRef() == CssFunction.CALC) {
      calcTree = new CalcTree(function.getParameters());
    }
    else {
      this.calcTree = null;
    }
  }


  @Override
  public CalcTree getCalcTree() {
    return this.function.getFunctionRef() == CssFunction.CALC ? (CalcTree) calcTree : null;
  }



}
