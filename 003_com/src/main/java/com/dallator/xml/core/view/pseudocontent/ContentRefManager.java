/*
 * Ties one text target tracker and one dependency registry to a view root. attachTracker hooks the
 * tracker to the inherited href group and target-text resolver. detachTracker drops every recorded
 * dependency before it unhooks the tracker.
 */
package com.dallator.xml.core.view.pseudocontent;

import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;

public final class ContentRefManager extends BoxContextHolder
{

  private final TextTargetTracker textTracker;
  private final DependencyRegistry dependencies;


  public ContentRefManager( final ViewRoot rootBox )
  {
    super( rootBox );
    this.textTracker = new TextTargetTracker( this );
    this.dependencies = new DependencyRegistry();
  }


  public void attachTracker()
  {
    this.textTracker.attach( getHrefGroup(), getTargetTextResolver() );
  }


  public void detachTracker()
  {
    this.dependencies.clear();
    this.textTracker.detach();
  }


  public DependencyRegistry getDependencies()
  {
    return this.dependencies;
  }

}
