/*
 * Lists the section writers a Perl client generator must supply. There is one per service command,
 * two URL helpers, the version constant and three closing hooks, and PerlGenerator calls them in a
 * fixed order.
 */
package com.dallator.pdfreactor.webservice.cli;

public interface PerlSections {
    void appendConvert();

    void appendConvertAsBinary();

    void appendConvertAsync();

    void appendGetProgress();
    
    void appendGetDocument();
    
    void appendGetDocumentAsBinary();
    
    void appendGetDocumentMetadata();
    
    void appendDeleteDocument();
    
    void appendGetVersion();
    
    void appendGetStatus();
    
    void appendGetProgressUrl();
    
    void appendGetDocumentUrl();
    
    void appendVersionConstant();
    
    void appendExtras();
    
    void appendTrailer();
    
    void appendClose();
    
}
