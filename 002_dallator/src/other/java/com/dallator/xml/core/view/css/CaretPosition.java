package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;

import java.awt.Point;

import org.w3c.dom.Node;

/** 
 * Point for selection highlighting and input position.
 */ 
public final class CaretPosition extends BoundaryPoint {

   //------------------------------------------------------------------------| Fields
	
	/**
	 * The view root of the view.
	 */
	private final ViewRoot viewRoot;

	/**
	 * The view that the caret position is originally referencing to.
	 */
	private final BoxView view;
	
	/**
	 * The original 2d position of the caret position.
	 */
	private final Point originalPoint;

   /**
    * The current 2d position of the caret position.
    */
   private Point point;

   //------------------------------------------------------------------------| Construction

   public CaretPosition(BoxView boxView, Node node, int offset, Point originalPoint) {
      this(boxView, node, offset, false, originalPoint);
   }

   public CaretPosition(BoxView boxView, Node node, int offset, boolean hasAffinity, Point originalPoint) {
      super(node, offset, hasAffinity);
      view = boxView;
      viewRoot = view.getViewRoot();
      // With no original point, one is computed from the view hierarchy; that may be null, and
      // then the Point copy below throws.
      this.originalPoint = originalPoint != null ? originalPoint : computePoint();
            this.point = new Point(this.originalPoint);
   }

   public CaretPosition(CaretPosition caretPosition) {
      this(caretPosition.view, caretPosition.getContainer(), caretPosition.getOffset(), caretPosition.hasAffinity(), caretPosition.getOriginalPoint());
   }
   
   private Point computePoint() {
	   CaretNavigator caretNavigator = viewRoot.getCaretToolkit();
       
	   // The search walks up from the view, stops below the view root, and takes the first
	   // boundary point found.
	   for (BoxView boxView = view; 
       		boxView != null && !boxView.isViewRoot();
       		boxView = (BoxView)boxView.getParent()) {
		   Point point = caretNavigator.getPointAtBoundary(boxView, this);
		   if (point != null) {
			   return point;
		   }
	   }
	   
	   return null;
   }

   //------------------------------------------------------------------------| Access methods
   
   public BoxView getView() {
      return view;
   }

	/** 
	 * Returns a copy of the original point.
	 * @return a copy of the original point
	 */
	public Point getOriginalPoint() {
		return new Point(originalPoint);
	}

   //------------------------------------------------------------------------| Methods

   public int getAdjacentOffset() {
      AbstractViewSequence vcs = (AbstractViewSequence)viewRoot.getViewCharSequence();
      int offset = vcs.offsetOf(this);
      if (offset > 0) {
         // The neighbouring offset on either side is taken only when it maps to an equal position
         // in the same view; otherwise the own offset is returned.
         CaretPosition cp = vcs.startBoxAt(offset - 1);
         if (cp.equals(this) && cp.view == view) {
            return offset - 1;
         } 
      }
      if (offset < vcs.length()) {
         CaretPosition cp = vcs.startBoxAt(offset + 1);
         if (cp.equals(this) && cp.view == view) {
            return offset + 1;
         } 
      }
      return offset;
   }
   
   public void setPoint(Point point) {
      // Points are copied on both set and get, so callers never share the stored instance.
      this.point = new Point(point);
   }

   public Point getPoint() {
      return new Point(point);
   }

   //------------------------------------------------------------------------| Overridden methods

   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append(this.getClass().getSimpleName());
      
      buf.append("[offset=");
      buf.append(getOffset());
      
      buf.append(",container=");
      buf.append(getContainer());

      buf.append(",view=");
      buf.append(view);

      buf.append("]");
      return buf.toString();
   }

}
