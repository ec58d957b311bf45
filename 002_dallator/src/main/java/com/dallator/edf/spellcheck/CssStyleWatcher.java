/*
 * While active, this watcher listens for "CSSStyleChanged" DOM events on the document. For each
 * one, it compares the node's "-ro-spellcheck" value before the change, taken from the event, with
 * the value in the node's freshly computed style. The node is scheduled for rechecking when the
 * two CSS texts differ or when exactly one side is missing. When both sides are missing, nothing
 * happens.
 */
package com.dallator.edf.spellcheck;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/** Rechecks a node when its "-ro-spellcheck" style changes.
 */

public class CssStyleWatcher extends AbstractSpellCheckTask implements EventListener
{
  @Override
  public void onActiveChanged( boolean active )
  {
    if (getSpellChecker() != null )
    {
      PSVIDocumentImplExt doc = (PSVIDocumentImplExt)(getDocument3());
      if (doc != null)
      {
        // Removal uses the same type, listener and capture flag, so it matches this registration.
        if ( active ) doc.addEventListener( "CSSStyleChanged", this, false );
        else          doc.removeEventListener( "CSSStyleChanged", this, false );
      }
  } }

  @Override
  public void handleEvent( Event event )
  {
    // This is an exact class check, so subclasses of CSSStyleChangedEvent are ignored.
    if (event.getClass() == CSSStyleChangedEvent.class)
    {
      CSSStyleChangedEvent ccsEvent = (CSSStyleChangedEvent)event;
      SpellChecker checker = getSpellChecker();
      if (checker != null)
      {
        EventTarget target = ccsEvent.getTarget();
        if ((target != null)&&(target instanceof Node))
        {
          Node node = (Node)target;
          ComputedCSSStyleDeclaration oldStyle = ccsEvent.getBeforeStyle();
          // The event carries only the old style, so the new one is computed now from the styled
          // document.
          ComputedCSSStyleDeclaration newStyle = (checker.getEditorKit().getStyledDocument()).computedStyleOf( node );
          if ((oldStyle != null) || (newStyle != null))
          {
            if ((oldStyle != null) && (newStyle != null))
            {
              CSSValueImpl oldVal = getSpellStyle(oldStyle);
              CSSValueImpl newVal = getSpellStyle(newStyle);

              if ((oldVal != null) || (newVal != null))
              {
                if ((oldVal != null) && (newVal != null))
                {
                  // The values are compared by their CSS text, not by object identity.
                  if (!oldVal.getCssText().equals( newVal.getCssText()))
                  {
                    updateTickerForNode( node );
                  }
                }
                else updateTickerForNode( node ); // one of them is null
            } }
            else updateTickerForNode( node ); // one of them is null
  } } } } }
  
  private CSSValueImpl getSpellStyle( ComputedCSSStyleDeclaration declaration )
  {
    if ( declaration != null )
    {
      return (CSSValueImpl)(declaration.getPropertyCSSValue( "-ro-spellcheck" ));
    }
    return null;
  }

} // end of CssStyleWatcher
// end of CssStyleWatcher.java
