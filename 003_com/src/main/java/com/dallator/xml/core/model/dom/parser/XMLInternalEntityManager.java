/*
 * Entity manager that lets a caller add internal entities, as a map of name to replacement text
 * under the INTERNAL_ENTITY_TABLE property. It also sends every entity source through
 * DOMParserExt.urlHandleSource. On reset the extra entities are merged into a copy of the
 * declared-entity table only for the base reset, after which the earlier table reference is put
 * back.
 */
package com.dallator.xml.core.model.dom.parser;

import com.dallator.apache.xerces.impl.XMLEntityManager;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.apache.xerces.xni.parser.XMLComponentManager;
import com.dallator.apache.xerces.xni.parser.XMLInputSource;

import java.io.IOException;
import java.net.URLStreamHandler;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class XMLInternalEntityManager extends XMLEntityManager {



    /**
     * Table of internal entities.
     */
    public static final String INTERNAL_ENTITY_TABLE =
        "http://dallator.com/xml/features/internal-entity-table";


    final private URLStreamHandler handler;
    final private boolean allowExternal;

	public XMLInternalEntityManager(URLStreamHandler handler, boolean allowExternal) {
		this.handler = handler;
		this.allowExternal = allowExternal;

	}

	private static Hashtable addInternalEntities(Hashtable entities, 
			Map internalEntities) {
		String name;
		String value;
		if (entities == null) {
			// Capacity is size times 1.34, plus 0.5, rounded: 10 entries give round(13.9) = 14.
			entities = new Hashtable(Math.round(internalEntities.size() * 1.34F + 0.5F));
		}
		for (Iterator it = internalEntities.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			name = (String) entry.getKey();
			// Null names are skipped and names already present win, so existing entries are never
			// replaced; each value becomes an internal entity not flagged as from the external
			// subset.
			if (name != null && !entities.containsKey(name)) {
				value = (String) entry.getValue();
				entities.put(name, 
						new XMLEntityManager.InternalEntity(name, value, false));
			}
		}
		return entities;
	}

	/**
	 * Returns a new Hashtable built from ent, or null for a null map.
	 */
	public static Map createInteralEntitiesMap(Map ent) {
		return (ent != null) ? addInternalEntities(null, ent) : null;
	}

    public Object getPropertyDefault(String id) {
        // The added property has no default; every other id is left to the base manager.
        return id.equals(INTERNAL_ENTITY_TABLE) ? null : super.getPropertyDefault(id);
    } 

    public String[] getRecognizedProperties() {
        // Appends INTERNAL_ENTITY_TABLE to the base list, so the configuration accepts the added
        // property.
        String base[] = super.getRecognizedProperties();
        String array[] = new String[base.length + 1];
        System.arraycopy(base, 0, array, 0, base.length);
        array[base.length] = INTERNAL_ENTITY_TABLE;
        return array;
    } 

    public void reset(XMLComponentManager componentManager)
	{
		Object internalEntities = 
			   componentManager.
			     getProperty(INTERNAL_ENTITY_TABLE);
		Hashtable tmp = this.fDeclaredEntities;
		// A value that is not a Map leaves the table untouched.
		if (internalEntities != null && (internalEntities instanceof Map)) {
			if (this.fDeclaredEntities != null) {
				// Cloned so the added entities do not enter the table that is restored after
				// super.reset.
				this.fDeclaredEntities = (Hashtable) this.fDeclaredEntities.clone();
			}
			this.fDeclaredEntities = addInternalEntities(this.fDeclaredEntities, 
					(Map) internalEntities);
		}
		super.reset(componentManager);
		this.fDeclaredEntities = tmp;
    } 


    public String setupCurrentEntity(String name, XMLInputSource xmlInputSource, 
                                     boolean literal, boolean isExternal) 
    		throws IOException, XNIException {
        // fStrictURI from the base manager controls system ID expansion, and external loading is
        // refused when allowExternal is false.
        return super.setupCurrentEntity(name, DOMParserExt.urlHandleSource(xmlInputSource, handler, fStrictURI, !allowExternal), literal, isExternal);
    }
    
    
}
