package com.dallator.xml.core.model.dom.parser;

import com.dallator.apache.xerces.impl.XMLEntityManager;
import com.dallator.apache.xerces.xni.parser.XMLComponentManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Entity manager that adds the entities of the INTERNAL_ENTITY_TABLE property to the declared
 * entities used while parsing.
 */
public class XMLInternalEntityManager extends XMLEntityManager {

    /** Internal entity table uri. */
    public static final String INTERNAL_ENTITY_TABLE = "http://dallator.com/xml/features/internal-entity-table";

    /**
     * Internal method that adds entities in a map to a hashtable.
     * @param table the table to add the entities to (can be null).
     * @param internalEntityMap the map of entities to add.
     * @return the expanded table
     */
    private static Hashtable addInternalEntities(Hashtable table,
            Map internalEntityMap) {

        // if not created yet
        if (table == null) {
            // Initial capacity is about a third larger than the entry count, e.g. 10 entries give
            // round(13.9) = 14.
            table = new Hashtable(
                    Math.round((internalEntityMap.size() * 1.34f + 0.5f)));
        }

        Iterator it = internalEntityMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            // Entries already in the table win, so a name declared earlier is not overwritten;
            // null names are skipped.
            if (name != null && !table.containsKey(name)) { // not already
                // contained
                InternalEntity internalentity = new InternalEntity(name,
                        (String) entry.getValue(), false);
                table.put(name, internalentity);
            }
        }
        return table;
    }

    /**
     * Converts a map of internal entities to a hash table of entities.
     * This is a utility method
     * @param internalEntityMap the map of entities to add.
     * @return returns the internal map of entities
     */
    public static Map createInteralEntitiesMap(Map internalEntityMap) {
        // must be set
        if (internalEntityMap != null) {
            // copy the map into a hashtable
            return (Map) addInternalEntities(null, internalEntityMap);
        }
        return null;
    }

    /**
     * @see com.dallator.apache.xerces.impl.XMLEntityManager #getPropertyDefault(java.lang.String)
     */
    public Object getPropertyDefault(String featureId) {
        // The internal entity table has no default value.
        if (featureId.equals(INTERNAL_ENTITY_TABLE)) {
            return null;
        }
        return super.getPropertyDefault(featureId);
    }

    /**
     * @see com.dallator.apache.xerces.impl.XMLEntityManager #getRecognizedProperties()
     */
    public String[] getRecognizedProperties() {
        String[] superProperties = super.getRecognizedProperties();
        // Appends INTERNAL_ENTITY_TABLE after the inherited properties so the component manager
        // accepts it.
        String[] thisProperties = new String[superProperties.length + 1];
        System.arraycopy(superProperties, 0, thisProperties, 0,
                superProperties.length);
        thisProperties[superProperties.length] = INTERNAL_ENTITY_TABLE;
        return thisProperties;
    }

    /**
     * @see com.dallator.apache.xerces.impl.XMLEntityManager #reset(com.dallator.apache.xerces.xni.parser.XMLComponentManager)
     */
    public void reset(XMLComponentManager componentManager) {

        Object entitiesObj = componentManager
                .getProperty(INTERNAL_ENTITY_TABLE);
        Hashtable oldEntitiesTable = fDeclaredEntities;
        // The existing table is cloned before the internal entities are added, so the shared table
        // saved in oldEntitiesTable is never modified.
        if (entitiesObj != null && entitiesObj instanceof Map) {
            if (fDeclaredEntities != null) {
                fDeclaredEntities = (Hashtable) fDeclaredEntities.clone();
            }
            Map internalEntitiesMap = (Map) entitiesObj;
            fDeclaredEntities = addInternalEntities(fDeclaredEntities,
                    internalEntitiesMap);
        }

        // reset the superclass before restoring our original table
        super.reset(componentManager);

        // restore our original declared entity table so that it is not
        // affected by the super.reset() call
        fDeclaredEntities = oldEntitiesTable;
    }

}
