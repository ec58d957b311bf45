/*
 * Draws ruler marker shapes with Java2D: the marker methods take a Graphics2D and an anchor point
 * and build a small shape around it. Each shape gets a light-to-dark gradient fill, a dark gray
 * outline and a white highlight along its inner edges. paintExtension paints nothing, so these
 * shapes appear only when the helpers are called directly. The inner IndentMarker draws on the
 * Graphics2D it was built with, at the ruler's vertical middle.
 */
package com.dallator.edf.swing;

import com.dallator.edf.caret.Caret;
import com.dallator.util.swing.ruler.RulerExtension;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;

public class BlockLeafExtension extends RulerExtension {

	private Caret caret;

	public BlockLeafExtension(Caret caret) {
		this.caret = caret;
	}

	public void paintExtension(Graphics2D g2d) {
	}

	/**
	 * Builds a pentagon 10 px wide whose point is at (x,y) and whose body reaches 10 px above it.
	 * For example, x=50 and y=20 give a body from 45 to 55 across and 10 to 15 down, with the
	 * point at (50,20). The gradient runs left to right, and the white polyline traces the inner
	 * left and top edges.
	 */
	public void drawFirstLineIndentionMarker(Graphics2D graphics, int x, int y) {
		int[] xpoints = new int[]{x-5,x+5,x+5,x,x-5,x-5};
		int[] ypoints = new int[]{y-10,y-10,y-5,y,y-5,y-10};
		Polygon handle = new Polygon(xpoints,ypoints,6);
		graphics.setPaint(new GradientPaint(x-5,0,Color.LIGHT_GRAY,x+5,0,Color.GRAY));
		graphics.fillPolygon(handle);
		graphics.setColor(Color.DARK_GRAY);
		graphics.drawPolygon(handle);
		graphics.setColor(Color.WHITE);
		graphics.drawPolyline(new int[] {x,x-4,x-4,x-4,x-4,x+4}, new int[] {y-1,y-5,y-5,y-9,y-9,y-9}, 6);
	}

	/**
	 * Mirror image of the first-line marker: the point is at (x,y) and the body extends down to
	 * y+10, with a white highlight on the inner left edge only.
	 */
	private void drawLastLineIndentionMarker(Graphics2D graphics, int x, int y) {
		int[] xpoints = new int[] {x-5,x+5,x+5,x,x-5,x-5};
		int[] ypoints = new int[] {y+10,y+10,y+5,y,y+5,y+10};
		Polygon handle = new Polygon(xpoints,ypoints,6);
		graphics.setPaint(new GradientPaint(x-5,0,Color.LIGHT_GRAY,x+5,0,Color.GRAY));
		graphics.fillPolygon(handle);
		graphics.setColor(Color.DARK_GRAY);
		graphics.drawPolygon(handle);
		graphics.setColor(Color.WHITE);
		graphics.drawPolyline(new int[] {x-1,x-4,x-4,x-4}, new int[] {y+2,y+5,y+5,y+9}, 4);
	}


	/**
	 * Draws a 10x6 box centred on x that starts 10 px below y, with a vertical gradient. The
	 * outline is drawn last so it covers the edge of the fill and the white highlight lines.
	 */
	private void drawBlockMarker(Graphics2D graphics,int x,int y) {
		graphics.setPaint(new GradientPaint(0,y+10,Color.LIGHT_GRAY,0,y+20,Color.GRAY));
		graphics.fillRect(x-5,y+10,10,6);

		graphics.setColor(Color.WHITE);
		graphics.drawLine(x-4,y+11,x+4,y+11);
		graphics.drawLine(x-4,y+11,x-4,y+16);

		graphics.setColor(Color.DARK_GRAY);
		graphics.drawRect(x-5,y+10,10,6);

	}

	/**
	 * Same shape as the first-line marker, but it draws on the Graphics2D given at construction
	 * and not on one passed in per call.
	 */
	private class IndentMarker{
		private int position = 0;
		private Graphics2D g2d;

		public IndentMarker(Graphics2D g2d) {
			this.g2d = g2d;
		}


		private void drawMarker(int x, int y) {
			int[] xpoints = new int[] {x-5,x+5,x+5,x,x-5,x-5};
			int[] ypoints = new int[] {y-10,y-10,y-5,y,y-5,y-10};
			Polygon handle = new Polygon(xpoints, ypoints, 6);
			g2d.setPaint(new GradientPaint(x-5, 0, Color.LIGHT_GRAY, x+5, 0, Color.GRAY));
			g2d.fillPolygon(handle);
			g2d.setColor(Color.DARK_GRAY);
			g2d.drawPolygon(handle);
			g2d.setColor(Color.WHITE);
			xpoints = new int[] {x,x-4,x-4,x-4,x-4,x+4};
			ypoints = new int[] {y-1,y-5,y-5,y-9,y-9,y-9};
			g2d.drawPolyline(xpoints, ypoints, 6);
		}

		/**
		 * Redraws only when the value changes, with the point at half the ruler height. Because
		 * position starts at 0, a first call of setPosition(0) draws nothing.
		 */
		public void setPosition(int pos) {
			if (pos!=position) {
				position = pos;
				drawMarker(position,getRuler().getHeight()/2);
			}
		}

		public int getPosition() {
			return position;
		}
	}
}
