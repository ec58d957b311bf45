/*
 * Renders a DOM node or Range as plain text laid out like a simple page view. rangeToText collects
 * the range's nodes as a bounds list and walks the common ancestor's children, and childrenToText
 * sends each child in bounds to table, list, list item, block or inline-run rendering, recursing
 * into nested content. Tables are first gathered into Table and Cell objects whose sizes are
 * computed before lines are padded into columns, and list items get a marker with a hanging
 * indent. The useTabs setting, read during rendering, switches alignment between tab characters
 * and spaces.
 */
package com.dallator.util.dom;

import com.dallator.util.LineReader;
import com.dallator.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class TextExtractor {

	/**
	 * These tag groups, compared case-insensitively with a node's local name or name by
	 * hasTagName, decide how each node is rendered.
	 */
	private static final String[]	tableTags		= {
															"table"
													};
	private static final String[]	sectionTags		= {
															"thead" , "tbody" , "tfoot"
													};
	private static final String[]	rowTags			= {
															"tr"
													};
	private static final String[]	cellTags		= {
															"td" , "th"
													};

	private static final String[]	listTags		= {
															"ol" , "ul"
													};
	private static final String[]	itemTags		= {
															"li"
													};

	private static final String[]	blockTags		= {
															"div" , "center" , "blockquote" , "form" , "fieldset"
													};
	private static final String[]	headingTags		= {
															"p" ,
															"h1" , "h2" , "h3" , "h4" , "h5" , "h6"
													};
	private static final String[]	imageTags		= {
															"img" , "svg"
													};
	private static final String[]	embedTags		= {
															"object" ,
															"embed" , "iframe" , "canvas" , "math" , "audio" , "video"
													};
	private static final String[]	ruleTags		= {
															"hr"
													};
	/**
	 * A line break becomes a single code point plus a newline, so the break stays visible in the
	 * output.
	 */
	private static final String[]	lineBreakTags	= {
															"br"
													};

	// configuration
	private boolean					useTabs			= false;

	/**
	 * Returns the text content of the given node.
	 * 
	 * @param node the node
	 * @return some string
	 */
	public String toText( final Node node ) {
		if ( node != null ) {
			switch ( node.getNodeType() ) {
				case Node.ELEMENT_NODE :
					Range range = new LazyRange( node , true );
					final String s = rangeToText( range );
					return s;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					return node.getTextContent();
				case Node.DOCUMENT_FRAGMENT_NODE:
					// A fragment made only of text or CDATA children is joined directly; mixed or
					// empty fragments get null here and fall back to range rendering.
					String s1 = textOfFragment( node );
					if (s1 != null)
						return s1;
					range = new LazyRange( node , true );
					return rangeToText( range );
			}
		}
		return null;
	}

	/**
	 * Returns the text representation of the given range.
	 * 
	 * @param range the range
	 * @return some string
	 */
	public String rangeToText( final Range range ) {
		if ( range != null ) {
			// The collected nodes act as a membership list: the renderers below check it before
			// emitting a node, which clips output to the range.
			List<Node> bounds = RangeUtils.collectNodes( range );
			// Starting from the common ancestor reaches both boundary containers as descendants.
			return childrenToText( range.getCommonAncestorContainer() , bounds );
		}
		return null;
	}

	/**
	 * Returns the text representation of the children of the given node
	 * constrained by the given list of bounding nodes.
	 * 
	 * @param node the node
	 * @param bounds the list of bounding nodes
	 * @return some string
	 * @see RangeUtils#collectNodes(org.w3c.dom.ranges.Range)
	 */
	private String childrenToText( final Node node , final List<Node> bounds ) {
		if ( node != null ) {
			StringBuffer buffer = new StringBuffer();
			Node n = node.getFirstChild();
			while ( n != null ) {
				String s = null;
				// A null bounds list lets every child through this check; children outside bounds
				// are skipped, but the loop still moves on to their siblings.
				if ( (bounds == null) || bounds.contains( n ) ) {
					if ( isTable( n ) )
						s = tableToText( n , bounds );
					else if ( isList( n ) )
						s = listToText( n , bounds );
					else if ( isListItem( n ) )
						s = itemToText( n , bounds , false , 0 );
					else if ( isPreformatted( n ) || isBlock( n ) )
						s = childrenToText( n , bounds );
					else {
						StringBuffer sb = new StringBuffer();
						// appendInlineRun consumes the whole run of adjacent inline siblings and
						// returns the last one used, so the getNextSibling below continues after
						// the run instead of repeating it.
						n = appendInlineRun( n , bounds , sb );
						s = sb.toString();
					}
					if ( s != null )
						buffer.append( s );
				}
				n = n.getNextSibling();
			}
			return buffer.toString();
		}
		return null;
	}

	private boolean isTable( final Node node ) {
		return hasTagName( node , tableTags );
	}

	private boolean isTableSection( final Node node ) {
		return hasTagName( node , sectionTags );
	}

	private boolean isTableRow( final Node node ) {
		return hasTagName( node , rowTags );
	}

	private boolean isTableCell( final Node node ) {
		return hasTagName( node , cellTags );
	}

	private String tableToText( final Node node , final List<Node> bounds ) {
		if ( node != null ) {
			Table table = buildTable( node , bounds );
			if ( table != null ) {
				StringBuffer buffer = new StringBuffer();
				// Each row is printed once per line of its tallest cell; on each pass every cell
				// gives its next line, and exhausted cells give an empty string.
				for ( int r = 0 ; r < table.rowCount ; ++r ) {
					List<Cell> row = table.rows.get( r );
					for ( int l = 0 ; l < table.rowHeights[r] ; ++l ) {
						for ( int c = 0 ; c < row.size() ; ++c ) {
							Cell cell = row.get( c );
							String s = cell.nextLine();
							buffer.append( s );
							if ( useTabs ) {
								if ( c != (row.size() - 1) )
									StringUtils.appendRepeated( buffer , '\t' , 1 );
							} else {
								// Spaces widen each cell to its column width, plus one separating
								// space except after the last cell: with widths {5,3}, lines "ab"
								// and "x" become "ab" and 4 spaces, then "x" and 2 spaces.
								int fill = table.columnWidths[c] - s.length();
								if ( c != (row.size() - 1) )
									fill += 1;
								StringUtils.appendRepeated( buffer , ' ' , fill );
							}
						}
						buffer.append( '\n' );
					}
				}
				return buffer.toString();
			}
		}
		return null;
	}

	private Table buildTable( final Node node , final List<Node> bounds ) {
		if ( node != null ) {
			Table table = new Table();
			int r = 0;
			Node n = firstRow( node );
			while ( n != null ) {
				if ( (bounds == null) || bounds.contains( n ) ) {
					fillTableRow( n , r , bounds , table );
					table.rowCount++;
					// r advances only for rows in bounds, so included rows get contiguous indices
					// in table.rows.
					r++;
				}
				n = nextRow( n );
			}
			// Sizes are computed only after every row is filled, because tableToText reads
			// rowHeights and columnWidths.
			table.computeSizes();
			return table;
		}
		return null;
	}

	private void fillTableRow( final Node node , final int row , final List<Node> bounds , final Table table ) {
		if ( node != null ) {
			final Node n = firstCell( node );
			int c = 0;
			Node n2 = n;
			while ( n2 != null ) {
				String s = "";
				// A cell outside bounds is still added with empty text so later cells keep their
				// column positions.
				if ( (bounds == null) || bounds.contains( n2 ) )
					s = childrenToText( n2 , bounds );
				if ( s != null ) {
					table.addCell( row , new Cell( s ) );
					c++;
				}
				n2 = nextCell( n2 );
			}
			// A row that got no cells still needs a list, since computeSizes and tableToText call
			// rows.get for every counted row.
			if ( table.rows.size() <= row )
				table.rows.add( row , new ArrayList<Cell>() );
			// columnCount keeps the largest cell count of any row; shorter rows stay ragged.
			table.columnCount = Math.max( c , table.columnCount );
		}
	}

	private Node nextRow( final Node node ) {
		return findRow( node , true );
	}

	private Node firstRow( final Node node ) {
		return findRow( node.getFirstChild() , false );
	}

	/**
	 * Walks forward in document order over rows placed directly in the table or inside thead,
	 * tbody and tfoot: a non-empty section is entered at its first child, and after its last child
	 * the walk climbs out to the section's next sibling. With skipself true the first row met, the
	 * starting row for nextRow, is passed over.
	 */
	private Node findRow( Node node , boolean skipself ) {
		while ( node != null ) {
			if ( node.getNodeType() == Node.ELEMENT_NODE ) {
				if ( isTableSection( node ) && node.hasChildNodes() ) {
					node = node.getFirstChild();
				}
				if ( isTableRow( node ) ) {
					if ( !skipself )
						return node;
					else
						skipself = false;
				}
			}
			if ( (node.getNextSibling() == null) && isTableSection( node.getParentNode() ) ) {
				node = node.getParentNode();
			}
			node = node.getNextSibling();
		}
		return node;
	}

	private Node firstCell( final Node node ) {
		return findCell( node.getFirstChild() , false );
	}

	private Node nextCell( final Node node ) {
		return findCell( node , true );
	}

	/**
	 * Only direct siblings are scanned for td or th; skipself passes over the first match so
	 * nextCell moves past the current cell.
	 */
	private Node findCell( Node node , boolean skipself ) {
		while ( node != null ) {
			if ( node.getNodeType() == Node.ELEMENT_NODE && isTableCell( node ) ) {
				if ( !skipself )
					return node;
				else
					skipself = false;
			}
			node = node.getNextSibling();
		}
		return node;
	}

	private boolean isList( final Node node ) {
		return hasTagName( node , listTags );
	}

	private boolean isOrderedList( final Node node ) {
		return hasTagName( node , listTags[0] );
	}

	private String listToText( final Node node , final List<Node> bounds ) {
		if ( (node != null) && ((bounds == null) || bounds.contains( node )) ) {
			final boolean ordered = isOrderedList( node );
			StringBuffer buffer = new StringBuffer();
			int i = 0;
			Node n = firstItem( node );
			while ( n != null ) {
				String s = itemToText( n , bounds , ordered , i );
				if ( s != null )
					buffer.append( s );
				n = nextItem( n );
				// i counts items visited, giving ordered markers 1., 2., and so on.
				i++;
			}
			if ( buffer.length() > 0 )
				return buffer.toString();
		}
		return null;
	}

	private Node firstItem( final Node node ) {
		return findItem( node.getFirstChild() , false );
	}

	private Node nextItem( final Node node ) {
		return findItem( node , true );
	}

	/**
	 * Same skipself scheme as findCell for li elements; only siblings are visited, so items of
	 * nested lists are not reached here.
	 */
	private Node findItem( Node node , boolean skipself ) {
		while ( node != null ) {
			if ( node.getNodeType() == Node.ELEMENT_NODE && isListItem( node ) ) {
				if ( !skipself )
					return node;
				else
					skipself = false;
			}
			node = node.getNextSibling();
		}
		return node;
	}

	private boolean isListItem( final Node node ) {
		return hasTagName( node , itemTags );
	}

	/**
	 * Applies a hanging indent: the first line gets the marker and later lines as many spaces as
	 * the marker has characters, so after "10." continuation lines start with three spaces. Each
	 * line then gets the separator, its text, a '¶' unless it already ends with one, and a
	 * newline. childrenToText calls this with ordered false, so items outside a list get "*".
	 */
	private String itemToText( final Node node , final List<Node> bounds , final boolean ordered , final int index ) {
		if ( (node != null) && ((bounds == null) || bounds.contains( node )) ) {
			final String s = childrenToText( node , bounds );
			if ( s != null ) {
				StringBuffer buffer = new StringBuffer();
				final Cell cell = new Cell( s );
				String item = "*";
				if ( ordered )
					item = Integer.toString( index + 1 ) + ".";
				final int length = item.length();
				boolean first = true;
				while ( cell.hasNextLine() ) {
					if ( first ) {
						buffer.append( item );
						first = false;
					} else
						StringUtils.appendRepeated( buffer , ' ' , length );
					if ( useTabs )
						buffer.append( '\t' );
					else
						buffer.append( ' ' );
					buffer.append( cell.nextLine() );
					if ( buffer.charAt( buffer.length() - 1 ) != '¶' )
						buffer.append( '¶' );
					buffer.append( '\n' );
				}
				return buffer.toString();
			}
		}
		return null;
	}

	/**
	 * Text nodes and elements outside the block, list, item and table groups continue an inline
	 * run; other node types, such as comments, end it.
	 */
	private boolean isInlineContent( final Node node ) {
		switch ( node.getNodeType() ) {
			case Node.TEXT_NODE :
				return true;
			case Node.ELEMENT_NODE :
				return !(isPreformatted( node ) || isBlock( node ) || isList( node ) || isListItem( node ) || isTable( node ));
			default :
				return false;
		}
	}

	/**
	 * Concatenates consecutive inline siblings in bounds, then ends the line. The '¶' is added
	 * only when the run reached the end of its sibling list and its last node is not the last node
	 * of bounds, so text ending exactly at the range end gets none.
	 */
	private Node appendInlineRun( Node node , final List<Node> bounds , StringBuffer buffer ) {
		if ( (node != null) && ((bounds == null) || bounds.contains( node )) ) {
			Node last = node;
			while ( (node != null) && isInlineContent( node ) && ((bounds == null) || bounds.contains( node )) ) {
				final String txt = nodeToText( node , bounds );
				buffer.append( txt );
				last = node;
				node = node.getNextSibling();
			}
			if ( (node == null) && (last != bounds.get( bounds.size() - 1 )) ) {
				buffer.append( '¶' );
			}
			buffer.append( '\n' );
			return last;
		}
		return null;
	}

	/**
	 * Text nodes contribute their whole value and special tags fixed placeholders; any other
	 * element contributes only the in-bounds text and CDATA among its descendants, so images
	 * nested inside it are dropped.
	 */
	private String nodeToText( final Node node , List<Node> bounds ) {
		if ( node != null ) {
			if ( NodeUtils.isTextOrCDATA( node ) )
				return node.getNodeValue();
			if ( isImage( node ) )
				return "[IMAGE]";
			if ( isObject( node ) )
				return "[OBJECT]";
			if ( hasTagName( node , lineBreakTags ) )
				return StringUtils.codePointToString( 8626 ) + '\n';
			if ( isRule( node ) )
				return "-----\n";
			StringBuffer buffer = new StringBuffer();
			Node n = node.getFirstChild();
			while ( n != null ) {
				appendText( n , bounds , buffer );
				n = n.getNextSibling();
			}
			return buffer.toString();
		}
		return "";
	}

	/**
	 * Children are visited before the node itself; text and CDATA nodes have no children, so text
	 * still comes out in document order.
	 */
	private void appendText( final Node node , final List<Node> bounds , final StringBuffer buffer ) {
		Node n = node.getFirstChild();
		while ( n != null ) {
			appendText( n , bounds , buffer );
			n = n.getNextSibling();
		}
		if ( NodeUtils.isTextOrCDATA( node ) && bounds.contains( node ) )
			buffer.append( node.getNodeValue() );
	}

	private boolean isPreformatted( final Node node ) {
		return hasTagName( node , headingTags );
	}

	private boolean isBlock( final Node node ) {
		return hasTagName( node , blockTags );
	}

	private boolean isImage( final Node node ) {
		return hasTagName( node , imageTags );
	}

	private boolean isObject( final Node node ) {
		return hasTagName( node , embedTags );
	}

	private boolean isRule( final Node node ) {
		return hasTagName( node , ruleTags );
	}

	/**
	 * Sets whether TAB characters are inserted into the text to implement
	 * alignment. If {@code false} is specified (which is the default
	 * behavior) tables and indented text are aligned using spaces instead of
	 * TAB characters.
	 * 
	 * @param use decides whether tab characters are used
	 */
	public void setUseTabs( final boolean use ) {
		useTabs = use;
	}

	/**
	 * Returns whether TAB characters are inserted into the text to implement
	 * alignment.
	 * 
	 * @return whether tabs are used
	 * @see #setUseTabs(boolean)
	 */
	public boolean getUseTabs() {
		return useTabs;
	}

	/**
	 * Matching ignores case and null entries; a node without a tag name matches nothing.
	 */
	private boolean hasTagName( final Node node , final String... names ) {
		final String tag = NodeUtils.getNodeLocalNameOrName( node );
		if ( tag != null ) {
			for ( String t : names ) {
				if ( (t != null) && tag.equalsIgnoreCase( t ) )
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the text content of text and CDATA nodes, and of
	 * document-fragments that contain only such nodes.
	 * 
	 * @param node the node to get text from
	 * @return the text content
	 */
	private String textOfFragment( final Node node ) {
		if ( node != null ) {
			short type = node.getNodeType();
			if ( type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE ) {
				return node.getNodeValue();
			} else if ( type == Node.DOCUMENT_FRAGMENT_NODE && node.hasChildNodes() ) {
				// Leading text and CDATA children are skipped; reaching the end means every child
				// qualified, so their values are joined.
				Node c = node.getFirstChild();
				while ( NodeUtils.isTextOrCDATA( c ) )
					c = c.getNextSibling();
				if ( c == null ) {
					StringBuilder b = new StringBuilder();
					c = node.getFirstChild();
					while ( c != null ) {
						b.append( c.getNodeValue() );
						c = c.getNextSibling();
					}
					return b.toString();
				}
			}
		}
		return null;
	}

	/**
	 * rows holds one cell list per counted row; rowHeights and columnWidths stay null until
	 * computeSizes runs.
	 */
	private class Table {
		public int				rowCount	= 0;
		public int				columnCount	= 0; // max.
		public List<List<Cell>>	rows		= new ArrayList<List<Cell>>();

		// layout characteristics
		public int[]			rowHeights	= null;
		public int[]			columnWidths= null;

		public Table() {
		}

		/**
		 * Adds the given cell to the given zero-based row.
		 * 
		 * @param r the row index
		 * @param cell the cell instance
		 */
		public void addCell( final int r , final Cell cell ) {
			// An index past the end starts a new row list there; buildTable fills rows in order,
			// so r then equals rows.size().
			if ( r < rows.size() ) {
				List<Cell> row = rows.get( r );
				row.add( cell );
			} else {
				List<Cell> row = new ArrayList<Cell>();
				rows.add( r , row );
				row.add( cell );
			}
		}

		/**
		 * Returns the cell at the given coordinates.
		 * 
		 * @param r the zero-based row index
		 * @param c the zero-based column index
		 * @return the indicated cell
		 */
		public Cell getCell( final int r , final int c ) {
			if ( r < rows.size() ) {
				List<Cell> row = rows.get( r );
				if ( (row != null) && (c < row.size()) )
					return row.get( c );
			}
			return null;
		}

		public void computeSizes() {
			rowHeights = new int[rowCount];
			for ( int r = 0 ; r < rowCount ; ++r ) {
				// Cells with 1 and 3 lines make the row 3 lines tall.
				rowHeights[r] = maxLineCount( rows.get( r ) );
			}
			columnWidths = new int[columnCount];
			for ( int c = 0 ; c < columnCount ; ++c ) {
				columnWidths[c] = maxCellWidth( c );
			}
		}

		private int maxLineCount( final List<Cell> row ) {
			int max = 0;
			for ( int i = 0 ; i < row.size() ; ++i ) {
				max = Math.max( max , row.get( i ).lineCount );
			}
			return max;
		}

		private int maxCellWidth( final int c ) {
			int max = 0;
			for ( int r = 0 ; r < rowCount ; ++r ) {
				Cell cell = getCell( r , c );
				if ( cell != null )
					max = Math.max( max , cell.width );
			}
			return max;
		}

	}

	private class Cell {
		public int				width		= 0;
		public int				lineCount	= 0;
		private LineReader	lines		= null;

		public Cell( final String content ) {
			lines = new LineReader( content );
			// A second reader does the counting so the field reader still starts at the first line
			// for nextLine.
			LineReader lines = new LineReader( content );
			while ( lines.hasNextLine() ) {
				lineCount++;
				width = Math.max( width , lines.nextLine().length() );
			}
		}

		public boolean hasNextLine() {
			return lines.hasNextLine();
		}

		public String nextLine() {
			String line = lines.nextLine();
			// Past the last line an empty string is returned, which lets shorter cells fill taller
			// rows.
			return (line != null) ? line : "";
		}

	}

}
