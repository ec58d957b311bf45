/*
 * Wraps comment sections in a SectionList that can also serve as an ElementList. It accepts only a
 * CommentConfig, or null, as its section config, and it rejects other config types from
 * construction onwards. It builds a CommentFactory and a CommentCollector on first request, each
 * created with this list.
 */
package com.dallator.edf.comments;

import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.SectionList;

/**
 * List of comments.
 */
public class CommentList extends SectionList implements ElementList {

  /**
   * Both helpers start as null and are built by their getters on first use, then cached for the
   * life of the list.
   */
  private CommentFactory commentFactory;
  private CommentCollector commentCollector;

  /**
   * @see #loadClass(String)
   */
  static Class commentConfigClass;

  /**
   * Create empty list.
   */
  public CommentList() {
    this(CommentConfig.DEFAULT_CONFIG);
  }

  /**
   * Create empty list.
   * @param sectionConfig the section config
   */
  public CommentList(SectionConfig sectionConfig) {
    setSectionConfig(sectionConfig);
  }

  /**
   * A null config is passed through to the superclass. Any other non-CommentConfig throws, and the
   * message names CommentConfig through loadClass, whose result is cached in commentConfigClass
   * the first time a rejection happens. The constructors route through here, so the check applies
   * from construction.
   */
  public void setSectionConfig(SectionConfig sectionConfig) {
    if (sectionConfig != null
        && !(sectionConfig instanceof CommentConfig)) 
      throw new IllegalArgumentException("section config is not an instance of "
          + (commentConfigClass == null
              ? (commentConfigClass = loadClass(
                  "com.dallator.edf.comments.CommentConfig"))
              : commentConfigClass).getName()
          );  
    super.setSectionConfig(sectionConfig);
  }
  
  /**
   * Get comment config.
   * @return comment config or <code>null</code>
   */
  public CommentConfig getCommentConfig() {
    // The cast depends on setSectionConfig having rejected other config types; a null config is
    // returned as null.
    return (CommentConfig) getSectionConfig();
  }

  final CommentFactory getCommentFactory() {
    if (commentFactory == null) 
      commentFactory = new CommentFactory(this);
    return commentFactory;
  }

  public final CommentCollector getCommentCollector() {
    if (commentCollector == null)
      commentCollector = new CommentCollector(this);
    return commentCollector;
  }
  
  public SelectionDescriptor getSelectionDescriptor() {
    // This element list type offers no selection descriptor, so callers always get null.
    return null;  // no support for this element list type
  }
  
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
   * as its cause, so callers need not declare the checked exception.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError ex = new NoClassDefFoundError();
      ex.initCause(e);
      throw ex;
    }
  }
  
}
