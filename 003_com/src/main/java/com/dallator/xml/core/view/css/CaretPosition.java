package com.dallator.xml.core.view.css;

import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.css.p.TextModel;

import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/** 
 * Point for selection highlighting and input position.
 */ 
public final class CaretPosition extends DomPosition {

   //------------------------------------------------------------------------| Fields
	
	/**
	 * The view root of the view.
	 */
	private final ViewRoot viewRoot;

	/**
	 * The view that the caret position is originally referencing to.
	 */
	private final BlockBox view;
	
	/**
	 * The original 2d position of the caret position.
	 */
	private final Point2D.Float originalPoint;

   /**
    * The current 2d position of the caret position.
    */
   private Point2D.Float point;

   //------------------------------------------------------------------------| Construction

   public CaretPosition(BlockBox boxView, Node node, int offset, Point2D.Float originalPoint) {
      this(boxView, node, offset, false, originalPoint);
   }

   public CaretPosition(BlockBox boxView, Node node, int offset, boolean hasAffinity, Point2D.Float originalPoint) {
      super(node, offset, hasAffinity);
      view = boxView;
      viewRoot = view.getViewRoot();
      // With no original point, one is computed from the view hierarchy; that may be null, and
      // the point then stays null as well.
      this.originalPoint = originalPoint != null ? originalPoint : computePoint();
            this.point = copy(this.originalPoint);
   }

   public CaretPosition(CaretPosition caretPosition) {
      this(caretPosition.view, caretPosition.getContainer(), caretPosition.getOffset(), caretPosition.isPreferEnd(), caretPosition.getCaretPoint());
   }
   
   private Point2D.Float computePoint() {
	   CaretNavigator caretNavigator = viewRoot.getCaretToolkit();
       
	   // The search walks up from the view, stops below the view root, and takes the first
	   // boundary point found.
	   for (BlockBox boxView = view; 
       		boxView != null && !boxView.isViewRoot();
       		boxView = boxView.getParent()) {
		   Point2D.Float point = caretNavigator.getPointForBoundary(boxView, this);
		   if (point != null) {
			   return point;
		   }
	   }
	   
	   return null;
   }

   //------------------------------------------------------------------------| Access methods
   
   public BlockBox getBox() {
      return view;
   }

   /**
    * Returns the index of this position in the text of the view root, or a negative value if
    * the view root's text doesn't hold it.
    */
   public int getIndex() {
      return viewRoot.getViewCharSequence().indexOfPoint(this);
   }

	/** 
	 * Returns a copy of the original point.
	 * @return a copy of the original point
	 */
	public Point2D.Float getCaretPoint() {
		return copy(originalPoint);
	}

   //------------------------------------------------------------------------| Methods

   public int getAdjacentOffset() {
      TextModel vcs = viewRoot.getViewCharSequence();
      int offset = vcs.indexOfPoint(this);
      if (offset > 0) {
         // The neighbouring offset on either side is taken only when it maps to an equal position
         // in the same view; otherwise the own offset is returned.
         CaretPosition cp = vcs.startBoxPoint(offset - 1);
         if (cp.equals(this) && cp.view == view) {
            return offset - 1;
         } 
      }
      if (offset < vcs.length()) {
         CaretPosition cp = vcs.startBoxPoint(offset + 1);
         if (cp.equals(this) && cp.view == view) {
            return offset + 1;
         } 
      }
      return offset;
   }
   
   public void setPreferredPoint(Point2D.Float point) {
      // Points are copied on both set and get, so callers never share the stored instance.
      this.point = copy(point);
   }

   public Point2D.Float getPreferredPoint() {
      return copy(point);
   }

   private static Point2D.Float copy(Point2D.Float point) {
      return point != null ? new Point2D.Float(point.x, point.y) : null;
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
