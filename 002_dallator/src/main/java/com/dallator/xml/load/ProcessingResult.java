/*
 * Collects everything one load run produces: the parser settings and properties in use, labelled
 * snapshots of the source text, the resulting DOM document and its detected type, messages, log
 * entries and the elapsed time. DocumentLoader2.process creates one result per call and fills it
 * step by step. Snapshots and log entries are appended in order, so the last snapshot always
 * reflects the latest stage of the source.
 */
package com.dallator.xml.load;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ProcessingResult gives information on how the source
 * internally was processed. It is filled during processing by the 
 * DocumentLoader2.
 * 
 * @see DocumentLoader2
 *
 */

public class ProcessingResult {
  /**
   * These codes run 0 to 2, while DocumentLoader2's TYPE constants run 1 to 3. applyTypeSetting
   * maps them by name, so DocumentLoader2.TYPE_HTML5 (3) becomes TYPE_HTML5 (2) here.
   */
  public final static int TYPE_XML = 0;
  public final static int TYPE_XHTML = 1;
  public final static int TYPE_HTML5 = 2;
  
  /**
   * The maps are stored by reference and not copied here, so later changes to the loader's own
   * maps show through in this result.
   */
  private HashMap<String, Object> settings;
  private HashMap<String, Object> properties;
  
  private ArrayList<Snapshot> snapshots = new ArrayList<Snapshot>();
  private boolean modified;
  private boolean validated;
  /**
   * The default of 0 equals TYPE_XML, so a result whose type was never set reports XML.
   */
  private int documentType = 0;
  
  private PSVIDocumentImplExt document;
  
  private ArrayList<Affixes> messages = new ArrayList<Affixes>();
  private ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();
  
  private long elapsedMillis;
  
  public void setSettings( HashMap<String, Object> settings ){
    this.settings = settings;
  }
  
  public HashMap<String, Object> getSettings(){
    return settings;
  }
  
  public void setProperties( HashMap<String, Object> properties ){
    this.properties = properties;
  }
  
  public HashMap<String, Object> getProperties(){
    return properties;
  }
  
  public void addSnapshot( String label, String content ) {
    Snapshot s = new Snapshot();
    s.setLabel( label );
    s.setContent( content );
    snapshots.add( s );
  }
  
  public void removeSnapshot( int index ){
    snapshots.remove( index );
  }
  
  public void clearSnapshots(){
    snapshots.clear();
  }
  
  public int getSnapshotCount(){
    return snapshots.size();
  }
  
  public Snapshot getSnapshot( int index ){
    return snapshots.get( index );
  }
  
  public Snapshot getFirstSnapshot() {
    if( snapshots.size() > 0 ) {
      return snapshots.get( 0 );
    }
    return null;
  }
  
  /**
   * DocumentLoader2.currentSourceName tags each log entry with this snapshot's label. When the
   * list is empty, null comes back and the label "Global" is used instead.
   */
  public Snapshot getLastSnapshot() {
    int length = snapshots.size();
    
    if( length > 0 ) {
      return snapshots.get( length - 1 );
    }
    return null;
  }
  
  public void setModified( boolean modified ){
    this.modified = modified;
  }
  
  public boolean isModified(){
    return modified;
  }
  
  public void setValidated( boolean validated ){
    this.validated = validated;
  }
  
  public boolean isValidated(){
    return validated;
  }
  
  public void setDocumentType( int documentType ){
    // Out-of-range values are dropped without an error. For example, passing 3 keeps the earlier
    // type.
    if( isValidDocumentType( documentType ) ) {
      this.documentType = documentType;
    }
  }
  
  public int getDocumentType(){
    return documentType;
  }
  
  public void setDocument( PSVIDocumentImplExt document ){
    this.document = document;
  }
  
  public PSVIDocumentImplExt getDocument(){
    return document;
  }
  
  public void addMessage( String source, String message ){
    Affixes entry = new Affixes();
    entry.setPrefix( source );
    entry.setSuffix( message );
    messages.add( entry );
  }
  
  public void removeMessage( int index ){
    messages.remove( index );
  }
  
  public void clearMessages(){
    messages.clear();
  }
  
  public int getMessageCount(){
    return messages.size();
  }
  
  public Affixes getMessage( int index ){
    return messages.get( index );
  }
  
  /**
   * The position is given in arguments, and entries are kept in call order.
   */
  public void addLogEntry( final int level, final int line, final int column, final String source, final String component, final String message ){
    LogEntry entry = new LogEntry();
    entry.setLevel( level );
    entry.setLine( line );
    entry.setColumn( column );
    entry.setSource( source );
    entry.setComponent( component );
    entry.setMessage( message );
    logEntries.add( entry );
  }
  
  public void removeLogEntry( int index ){
    logEntries.remove( index );
  }
  
  public void clearLogEntries(){
    logEntries.clear();
  }
  
  public int getLogEntryCount(){
    return logEntries.size();
  }
  
  public LogEntry getLogEntry( int index ){
    return logEntries.get( index );
  }
  
  public void setElapsedMillis( long millis ){
    elapsedMillis = millis;
  }
  
  public long getElapsedMillis(){
    return elapsedMillis;
  }
  
  public static boolean isValidDocumentType( int type ){
    return ( type >= TYPE_XML ) && ( type <= TYPE_HTML5 );
  }
  
  @Override
  public Object clone() {
    ProcessingResult clone = new ProcessingResult();
    
    // The maps and lists become new containers, but they share the same Snapshot, Affixes and
    // LogEntry objects with the original.
    clone.settings = ( settings != null ) ? new HashMap<String, Object>( settings ) : null;
    clone.properties = ( properties != null ) ? new HashMap<String, Object>( properties ) : null;
    clone.snapshots = new ArrayList<Snapshot>( snapshots );
    clone.modified = modified;
    clone.validated = validated;
    clone.documentType = documentType;
    clone.messages = new ArrayList<Affixes>( messages );
    clone.logEntries = new ArrayList<LogEntry>( logEntries );
    clone.elapsedMillis = elapsedMillis;
    // Only the document is copied deeply, as a whole DOM subtree, so edits to the clone's tree
    // leave the original untouched.
    clone.document = ( document != null ) ? (PSVIDocumentImplExt)document.cloneNode( true ) : null;
    
    return clone;
  }
}
