/*
 * Implements TableConfig as a configuration with no element names: every name getter and name-list
 * getter returns null, and the two kind getters both return the fixed value 5.
 */
package com.dallator.edf.tables;

/**
 * Table configuration that defines no element names.
 */
public class NullTableSettings implements TableConfig {

    /**
     * This getter and every other name getter return null rather than an empty name or empty
     * array, so callers using this configuration must check for null before matching or iterating
     * element names.
     */
    @Override
    public String tableName() {
        return null;
    }
  
    @Override
    public String[] tableNames() {
        return null;
    }
  
    @Override
    public String captionName() {
        return null;
    }

    @Override
    public String[] captionNames() {
        return null;
    }
    
    @Override
    public String rowName() {
        return null;
    }
    
    @Override
    public String[] rowNames() {
        return null;
    }
    
    @Override
    public String cellName() {
        return null;
    }

    @Override
    public String[] cellNames() {
        return null;
    }
    
    @Override
    public String groupName() {
        return null;
    }
    
    @Override
    public String[] groupNames() {
        return null;
    }

    @Override
    public String columnName() {
        return null;
    }
    
    @Override
    public String[] columnNames() {
        return null;
    }

    @Override
    public String headName() {
        return null;
    }
    
    @Override
    public String[] headNames() {
        return null;
    }
    
    @Override
    public String footName() {
        return null;
    }
    
    @Override
    public String footNames() {
        return null;
    }
    
    /**
     * Tables and groups get the same constant, so this class gives no way to tell the two kinds
     * apart.
     */
    @Override
    public short tableKind() {
        return 5;
    }
    
    @Override
    public short groupKind() {
        return 5;
    }

}
