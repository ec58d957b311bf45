/*
 * Restricts a section list to comment configurations, so that getCommentConfig can cast the stored
 * configuration without checking it. The default constructor installs CommentConfig.COMMENT.
 */
package com.dallator.xml.core.view.comments;

import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.SectionList;

public class CoreCommentList extends SectionList
{
  // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////
  
  public CoreCommentList()
  {
    this( CommentConfig.COMMENT );
  } // default constructor
  
  public CoreCommentList( SectionConfig sectionConfig )
  {
    setSectionConfig( sectionConfig );
  } // constructor
  
  // BEAN PROPERTIES /////////////////////////////////////////////////////////////////////
  
  @Override
  public void setSectionConfig( SectionConfig config )
  {
    // Null passes through to the superclass, so getCommentConfig may then return null. Any other
    // type that is not a CommentConfig is rejected before the superclass stores it.
    if( (config != null) && !(config instanceof CommentConfig) )
    {
      throw new IllegalArgumentException( "section config is not an instance of " + CommentConfig.class.getName() );
    }
    super.setSectionConfig( config );
  } // setSectionConfig()
  
  public CommentConfig getCommentConfig()
  {
    return (CommentConfig)getSectionConfig();
  } // getCommentConfig()

} // CoreCommentList
