/*
 * Keeps box highlighters keyed by the box they decorate, paints them and hit-tests them in
 * insertion order, and uninstalls them when their box leaves the view or when the editor's enabled
 * or editable property changes. Each highlighter call sits in its own catch, so one failing
 * overlay does not stop the rest from being painted or searched.
 */
package com.dallator.editor;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;

import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class OverlayManager {
   
   private ComponentHost editor;
   /**
    * Keyed by overlay.getBox(), so adding a second highlighter for the same box replaces the first
    * while keeping the box's original place in iteration order.
    */
   private LinkedHashMap overlays = new LinkedHashMap();
   
   public OverlayManager (ComponentHost editor) {
	   super();

	   this.editor = editor;
		
	   this.editor.addPropertyChangeListener("enabled", new EnablementListener());
	   this.editor.addPropertyChangeListener("editable", new EnablementListener());
	   this.editor.getViewRoot().addBoxModifiedListener(new BoxChangeListener());
   }
   
   public ComponentHost getEditor () {return editor;}

   public void addOverlay(BoxHighlighter overlay) {
   	if (overlay != null) {
   		overlays.put(overlay.getBox(), overlay);	   		
   	}
   }
   
   public void removeOverlay(BoxHighlighter overlay) {
   	if (overlay != null) {
   		overlays.remove(overlay.getBox());	   		
   	}
   }

   public void paintOverlays (Graphics2D graphics) {
   	for (Iterator it = overlays.values().iterator(); it.hasNext(); ) {
   		try {
			BoxHighlighter overlay = (BoxHighlighter)it.next();

   			overlay.paint(graphics);
   		} catch (Throwable t) {
   			t.printStackTrace();
   		}
   	}
   }
   
   /**
    * Returns the first region found, so where overlays overlap, the one whose box was added
    * earliest wins.
    */
   public InteractiveRegion findOverlayAt (int x, int y) {
   	for (Iterator it = overlays.values().iterator(); it.hasNext(); ) {
   		try {
			BoxHighlighter overlay = (BoxHighlighter)it.next();

   			InteractiveRegion region = overlay.findOverlayAt(x, y);

   			if (region != null) {return region;}
   		} catch (Throwable t) {
   			t.printStackTrace();
   		}
   	}
   	return null;
   }

   private class BoxChangeListener implements CssNodeListener {
		@Override
		public void onBegin() {
		}

		@Override
		public void onInsert(Box box) {
		}

		@Override
		public void onRemove(Box box) {
			BoxHighlighter overlay = (BoxHighlighter)overlays.get(box);
			
			if (overlay != null) {
				// Only onUninstall is called here; the map entry for the box stays until
				// removeOverlay is called with that overlay.
				overlay.onUninstall();
			}
		}

		@Override
		public void onChange(Box box) {
		}

		@Override
		public void onEnd() {
		}
	}

	private class EnablementListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {

			// Any enabled or editable change, in either direction, uninstalls every overlay; none
			// are taken out of the map here.
			for (Iterator it = overlays.values().iterator(); it.hasNext(); ) {
				try {
					BoxHighlighter overlay = (BoxHighlighter)it.next();
	
					overlay.onUninstall();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
   
	
}
