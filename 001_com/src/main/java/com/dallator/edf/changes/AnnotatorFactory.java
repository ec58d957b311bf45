/*
 * Keeps text styling for tracked changes per user group and hands out annotators that apply it.
 * Each of the eight slots holds a UserGroupData with foreground and background colors for three
 * change kinds and one cached annotator per kind. Setters go through getUserGroupData, which
 * ignores group numbers out of range, and a color that actually differs discards the cached
 * annotator so the next getAnnotator call rebuilds it from createAnnotators with the current
 * colors. Insertions add underline, deletions add strikethrough, and other changes carry color
 * only.
 */
package com.dallator.edf.changes;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.annotate.AbstractAnnotator;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.annotate.MultiAnnotator;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

/** Factory for creating and storing all the {@link Annotator Annotators} needed for changes annotation. Also
  * maintains independent annotation settings for up to 8 different user groups. */
final class AnnotatorFactory
{
	/**
	 * Fixed at eight slots, and the constructor fills every one, so a lookup with a valid index
	 * never sees null.
	 */
	private UserGroupData[] userGroups = new UserGroupData[ 8 ];

	// ==================================================
	// INIT
	// ==================================================

	public AnnotatorFactory()
	{
		for ( int i = 0; i < userGroups.length; i++ )
		{
			userGroups[ i ] = new UserGroupData();
		}
	}

	// ==================================================
	// PROPERTIES
	// ==================================================

	public void setColor( String changeType, int userGroup, Color color )
	{
		// A group outside 0 to 7, such as -1 or 8, makes this a no-op rather than throwing.
		UserGroupData userGroupData = getUserGroupData( userGroup );
		if ( userGroupData != null )
		{
			userGroupData.setColor( changeType, color );
		}
	}

	public Color getColor( String changeType, int userGroup )
	{
		UserGroupData userGroupData = getUserGroupData( userGroup );
		// Null both for a group out of range and for a color that was never set.
		return userGroupData != null ? userGroupData.getColor( changeType ) : null;
	}

	public void setBackgroundColor( String changeType, int userGroup, Color color )
	{
		UserGroupData userGroupData = getUserGroupData( userGroup );
		if ( userGroupData != null )
		{
			userGroupData.setBackgroundColor( changeType, color );
		}
	}

	public Color getBackgroundColor( String changeType, int userGroup )
	{
		UserGroupData userGroupData = getUserGroupData( userGroup );
		return userGroupData != null ? userGroupData.getBackgroundColor( changeType ) : null;
	}

	/**
	 * Applies one foreground color to insertion, deletion and change types of a single group; the
	 * change color is set only by the change call.
	 */
	public void setColorForAllTypes( int userGroup, Color color )
	{
		setColor( "ro-edf-insertion", userGroup, color );
		setColor( "ro-edf-deletion", userGroup, color );
		setColor( "ro-edf-change", userGroup, color );
	}

	/**
	 * Covers the same three types as setColorForAllTypes; only annotators whose background really
	 * changes are dropped.
	 */
	public void setBackgroundColorForAllTypes( int userGroup, Color color )
	{
		setBackgroundColor( "ro-edf-insertion", userGroup, color );
		setBackgroundColor( "ro-edf-deletion", userGroup, color );
		setBackgroundColor( "ro-edf-change", userGroup, color );
	}

	public void setColorForAllUserGroups( String changeType, Color color )
	{
		// Walks all eight slots, so every group gets this color for the one type while its other
		// types keep their values.
		for ( int i = 0; i < userGroups.length; i++ )
		{
			setColor( changeType, i, color );
		}
	}

	public void setBackgroundColorForAllUserGroups( String changeType, Color color )
	{
		for ( int i = 0; i < userGroups.length; i++ )
		{
			setBackgroundColor( changeType, i, color );
		}
	}

	public Annotator getAnnotator( String changeType, int userGroup )
	{
		if ( changeType != null )
		{
			UserGroupData userGroupData = getUserGroupData( userGroup );
			// Any type other than deletion or insertion, an unknown string included, gets the
			// change annotator; a null type or invalid group gives null.
			return userGroupData != null ?
				changeType.equals( "ro-edf-deletion" ) ? userGroupData.getDeletionAnnotator() :
					changeType.equals( "ro-edf-insertion" ) ? userGroupData.getInsertionAnnotator() :
						userGroupData.getChangeAnnotator() : null;
		}

		return null;
	}

	private UserGroupData getUserGroupData( int userGroup )
	{
		// Every group-indexed method reaches the array through this check.
		return userGroup >= 0 && userGroup < userGroups.length ? userGroups[ userGroup ] : null;
	}

	// ==================================================
	// OTHER
	// ==================================================

	static Annotator[] createAnnotators( Color foreground, Color background, TextAttribute attribute, Object value )
	{
		// Builds at most three annotators in a fixed order: foreground, background, then the extra
		// attribute; a null argument skips its entry, so null colors with STRIKETHROUGH give a
		// one-element array.
		ArrayList annotators = new ArrayList();

		if ( foreground != null ) annotators.add( new ColorAnnotator( TextAttribute.FOREGROUND, foreground ) );
		if ( background != null ) annotators.add( new ColorAnnotator( TextAttribute.BACKGROUND, background ) );
		if ( attribute != null ) annotators.add( new DefaultAnnotator( attribute, value ) );

		return (Annotator[]) annotators.toArray( new Annotator[ 0 ] );
	}

	// ==================================================
	// INNER CLASSES
	// ==================================================

	/** Holds annotation settings and internal objects for one user group. */
	static final class UserGroupData
	{
		/**
		 * Colors per change kind; null means that kind gets no color annotator.
		 */
		private Color insertionColor;
		private Color insertionBackgroundColor;
		private Color deletionColor;
		private Color deletionBackgroundColor;
		private Color changeColor;
		private Color changeBackgroundColor;
		/**
		 * Built lazily and reset to null whenever a color they were built from changes.
		 */
		private InsertionAnnotator insertionAnnotator;
		private DeletionAnnotator deletionAnnotator;
		private ChangeAnnotator changeAnnotator;

		//////////// public properties ////////////

		/////// color ///////

		public void setColor( String changeType, Color color )
		{
			// Any type that is neither insertion nor deletion, null included, updates the change
			// color.
			if ( "ro-edf-insertion".equals( changeType ) )
			{
				// objectEquals keeps the cached annotator when the same color is set again, so
				// repeated calls do not force a rebuild.
				if ( !SystemToolkit.objectEquals( color, insertionColor ) ) { insertionColor = color; insertionAnnotator = null; }
			}
			else if ( "ro-edf-deletion".equals( changeType ) )
			{
				if ( !SystemToolkit.objectEquals( color, deletionColor ) ) { deletionColor = color; deletionAnnotator = null; }
			}
			else if ( !SystemToolkit.objectEquals( color, changeColor ) ) { changeColor = color; changeAnnotator = null; }
		}

		public Color getColor( String changeType )
		{
			// Mirrors setColor: null or unrecognised types read the change color.
			return changeType != null
				? changeType.equals( "ro-edf-insertion" ) ? insertionColor
					: changeType.equals( "ro-edf-deletion" ) ? deletionColor
						: changeColor : changeColor;
		}

		/////// background color ///////

		public void setBackgroundColor( String changeType, Color backgroundColor )
		{
			if ( "ro-edf-insertion".equals( changeType ) )
			{
				if ( !SystemToolkit.objectEquals( backgroundColor, insertionBackgroundColor ) ) { insertionBackgroundColor = backgroundColor; insertionAnnotator = null; }
			}
			else if ( "ro-edf-deletion".equals( changeType ) )
			{
				if ( !SystemToolkit.objectEquals( backgroundColor, deletionBackgroundColor ) ) { deletionBackgroundColor = backgroundColor; deletionAnnotator = null; }
			}
			else if ( !SystemToolkit.objectEquals( backgroundColor, changeBackgroundColor ) ) { changeBackgroundColor = backgroundColor; changeAnnotator = null; }
		}

		public Color getBackgroundColor( String changeType )
		{
			return changeType != null
				? changeType.equals( "ro-edf-insertion" ) ? insertionBackgroundColor
					: changeType.equals( "ro-edf-deletion" ) ? deletionBackgroundColor
						: changeBackgroundColor : changeBackgroundColor;
		}

		/////// annotators ///////

		public Annotator getInsertionAnnotator()
		{
			// Created on first request from the colors current at that moment, and kept until a
			// color or background setter changes one of them.
			return insertionAnnotator != null ? insertionAnnotator : ( insertionAnnotator = new InsertionAnnotator( insertionColor, insertionBackgroundColor ) );
		}

		public Annotator getDeletionAnnotator()
		{
			return deletionAnnotator != null ? deletionAnnotator : ( deletionAnnotator = new DeletionAnnotator( deletionColor, deletionBackgroundColor ) );
		}

		public Annotator getChangeAnnotator()
		{
			return changeAnnotator != null ? changeAnnotator : ( changeAnnotator = new ChangeAnnotator( changeColor, changeBackgroundColor ) );
		}
	}

	/**
	 * Applies one color under the attribute passed in, FOREGROUND or BACKGROUND when built by
	 * createAnnotators.
	 */
	static final class ColorAnnotator extends AbstractAnnotator
	{
		private final AttributedCharacterIterator.Attribute attribute;
		private final Color color;

		// ==================================================
		// INIT
		// ==================================================

		public ColorAnnotator( AttributedCharacterIterator.Attribute attribute, Color color )
		{
			this.attribute = attribute;
			this.color = color;
		}

		// ==================================================
		// OVERRIDES
		// ==================================================

		protected boolean permitAnnotation()
		{
			// color is never null when built by createAnnotators, which skips null colors; a fully
			// transparent color (alpha 0) suppresses the annotation.
			return color.getAlpha() > 0;
		}

		// ==================================================
		// ABSTRACTANNOTATE AND ABSTRACTANNOTATOR
		// ==================================================

		protected final AttributedCharacterIterator.Attribute getAnnotationAttribute()
		{
			return attribute;
		}

		protected Object getAnnotationValue()
		{
			return color;
		}
	}

	/**
	 * Applies any attribute and value pair, used here for underline and strikethrough.
	 */
	static final class DefaultAnnotator extends AbstractAnnotator
	{
		private final AttributedCharacterIterator.Attribute attribute;
		private final Object value;

		// ==================================================
		// INIT
		// ==================================================

		public DefaultAnnotator( AttributedCharacterIterator.Attribute attribute, Object value )
		{
			this.attribute = attribute;
			this.value = value;
		}

		// ==================================================
		// ABSTRACTANNOTATE AND ABSTRACTANNOTATOR
		// ==================================================

		protected final AttributedCharacterIterator.Attribute getAnnotationAttribute()
		{
			return attribute;
		}

		protected Object getAnnotationValue()
		{
			return value;
		}
	}

	static final class InsertionAnnotator extends MultiAnnotator
	{
		public InsertionAnnotator( Color foreground, Color background )
		{
			// The group's colors plus UNDERLINE_ON.
			super( createAnnotators( foreground, background, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON ) );
		}
	}

	static final class DeletionAnnotator extends MultiAnnotator
	{
		public DeletionAnnotator( Color foreground, Color background )
		{
			super( createAnnotators( foreground, background, TextAttribute.STRIKETHROUGH, Boolean.TRUE ) );
		}
	}

	static final class ChangeAnnotator extends MultiAnnotator
	{
		public ChangeAnnotator( Color foreground, Color background )
		{
			// No style attribute, so a change kind with both colors null yields an empty annotator
			// array.
			super( createAnnotators( foreground, background, null, null ) );
		}
	}
}
