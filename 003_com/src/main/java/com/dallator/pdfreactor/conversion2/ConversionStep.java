/*
 * One conversion step, run against a view root; it can fail with a PDFreactorException.
 */
package com.dallator.pdfreactor.conversion2;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.xml.core.view.layout.ViewRoot;

public interface ConversionStep {

  void execute(final ViewRoot viewRoot) throws PDFreactorException;

}
