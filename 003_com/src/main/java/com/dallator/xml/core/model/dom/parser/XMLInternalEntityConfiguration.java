package com.dallator.xml.core.model.dom.parser;

import com.dallator.apache.xerces.parsers.XIncludeAwareParserConfiguration;
import com.dallator.apache.xerces.util.SymbolTable;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarPool;

import java.net.URLStreamHandler;

/**
 * Parser configuration of {@link DOMParserExt}: the standard Xerces configuration with its entity
 * manager replaced by an {@link XMLInternalEntityManager}, which knows the internal entity table and
 * opens external entities through the given handler (or not at all).
 */
public class XMLInternalEntityConfiguration extends XIncludeAwareParserConfiguration {

	public XMLInternalEntityConfiguration(SymbolTable symbolTable, XMLGrammarPool grammarPool,
			URLStreamHandler handler, boolean allowExternal) {
		super(symbolTable, grammarPool);
		XMLInternalEntityManager entityManager = new XMLInternalEntityManager(handler, allowExternal);
		fCommonComponents.remove(fEntityManager);
		fEntityManager = entityManager;
		setProperty(ENTITY_MANAGER, entityManager);
		addCommonComponent(entityManager);
		fErrorReporter.setDocumentLocator(entityManager.getEntityScanner());
	}
}
