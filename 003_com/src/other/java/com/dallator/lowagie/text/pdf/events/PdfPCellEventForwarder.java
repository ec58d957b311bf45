/*
 * Lets a table cell carry several layout callbacks by holding a list of them and calling each one
 * in turn whenever the cell is laid out.
 */
package com.dallator.lowagie.text.pdf.events;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfPCell;
import com.dallator.lowagie.text.pdf.PdfPCellEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class PdfPCellEventForwarder implements PdfPCellEvent {

	/**
	 * Raw list that is cast back to `PdfPCellEvent` when iterated. Duplicates are kept, so an
	 * event added twice runs twice.
	 */
	protected ArrayList events = new java.util.ArrayList();
	
	public PdfPCellEventForwarder() {
		super();
	}
	
	public void addCellEvent(PdfPCellEvent event) {
		events.add(event);
	}
	
	/**
	 * Calls the events in the order they were added, passing the same cell, position and canvases
	 * to each. An exception from one event stops the rest.
	 */
	public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
		Iterator i = events.iterator();
		while (i.hasNext()) {
			PdfPCellEvent event = (PdfPCellEvent) i.next();
			event.cellLayout(cell, position, canvases);
		}
	}
}
