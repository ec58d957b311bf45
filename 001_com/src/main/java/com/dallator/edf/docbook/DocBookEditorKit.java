package com.dallator.edf.docbook;

import com.dallator.edf.XMLEditorKit;

/**
 * specific editor kit for the DocBook xml dialect
 */
public class DocBookEditorKit extends XMLEditorKit {

}
