/*
 * Abstract Swing action bound to an XMLEditorKit. It keeps the name and persistent flag given at
 * creation and works out a public name from its action values. Access to the view, caret, document
 * and toolkits goes through the kit and returns null when no kit is set. dispatch and addAction
 * pass work to the kit's action observers. beginUpdate and endUpdate toggle a busy flag that
 * isBusy reports.
 */
package com.dallator.editor;

import com.dallator.edf.action.ActionContext;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.format.FormatToolkit;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.GeneralUtils;
import com.dallator.util.action.StateAction;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public abstract class EditorAction extends StateAction
{

	/**
	 * The creation name, used as the last fallback by getPublicName.
	 */
	private final String fallbackName;

	private final boolean persistent;

	/**
	 * Every delegating getter, dispatch and addAction check this for null before use.
	 */
	private XMLEditorKit editorKit;

	private boolean busy;

	public static final String EDITOR_KIT_PROPERTY = "editorKit";

	public static final String PUBLIC_NAME_PROPERTY = "PublicName";

	public static final String PUBLIC_NAME_BEAN_PROPERTY = "publicName";

	/**
	 * Initializes the state action with a name.
	 */
	public EditorAction(final String name, final boolean persistent, final XMLEditorKit kit)
	{
		super();

		this.fallbackName = name;
		this.persistent = persistent;

		// Each constructor goes through setEditorKit, so a non-null kit fires EDITOR_KIT_PROPERTY
		// with old value null.
		setEditorKit(kit);

	}

	/**
	 * Initializes the state action with a name.
	 */
	public EditorAction(final String name, final boolean persistent, final XMLEditorKit kit, final String actionName)
	{
		super(actionName);

		this.fallbackName = name;
		this.persistent = persistent;

		setEditorKit(kit);

	}

	/**
	 * Initializes the state action with a name.
	 */
	public EditorAction(final String name, final boolean persistent, final XMLEditorKit kit, final String actionName,
		final Icon icon)
	{
		super(actionName, icon);

		this.fallbackName = name;
		this.persistent = persistent;

		setEditorKit(kit);

	}

	/**
	 * Returns the name given when the action was created.
	 */
	public final String getFallbackName()
	{
		return fallbackName;
	}

	/**
	 * Returns the persistent flag given when the action was created.
	 */
	public final boolean isPersistent()
	{
		return persistent;
	}

	/**
	 * Gets the name under which the action is to be registered with its editor kit.  The default
	 * implementation performs a dynamic lookup of the {@link #PUBLIC_NAME_PROPERTY} property.  If
	 * this property is not a string, the action's regular <code>NAME</code> is queried using
	 * <code>Action#getValue</code> and used or, if that is not a string either, the creation
	 * default, i.e. the value given when the action was created, is returned.
	 *
	 * @see #getFallbackName()
	 * @see #PUBLIC_NAME_PROPERTY
	 */
	public String getPublicName()
	{
		// Example: with no PublicName value and NAME set to "Bold", this returns "Bold"; if
		// neither value is a string, fallbackName is returned.
		final Object object = getValue(PUBLIC_NAME_PROPERTY);
		if (object instanceof String)
		{
			return (String) object;
		}
		else
		{
			final Object defaultName = getValue(NAME);
			if (defaultName instanceof String)
			{
				return (String) defaultName;
			}
			else
			{
				return fallbackName;
			}
		}
	}

	public final void setEditorKit(XMLEditorKit editorKit)
	{
		// Setting a kit equal to the current one fires no property change.
		if (!GeneralUtils.isEqual(editorKit, this.editorKit))
		{
			final XMLEditorKit oldEditorKit = this.editorKit;

			this.editorKit = editorKit;

			firePropertyChange(EDITOR_KIT_PROPERTY, oldEditorKit, editorKit);
		}
	}

	public final XMLEditorKit getEditorKit2()
	{
		return editorKit;
	}

	public void setPublicName(final String name)
	{
		putValue(PUBLIC_NAME_PROPERTY, name);
	}

	/**
	 * True only for an explicitly set PublicName string; NAME and fallbackName are not consulted,
	 * unlike getPublicName.
	 */
	public boolean hasPublicName()
	{
		return getValue(PUBLIC_NAME_PROPERTY) instanceof String;
	}

	public String getExplicitPublicName()
	{
		final Object object = getValue(PUBLIC_NAME_PROPERTY);
		if (object instanceof String)
		{
			return (String) object;
		}
		else
		{
			return null;
		}
	}

	/**
	 * A plain flag, not a counter: two beginUpdate calls followed by one endUpdate leave the
	 * action not busy.
	 */
	protected void beginUpdate()
	{
		busy = true;
	}

	protected void endUpdate()
	{
		busy = false;
	}

	protected void onAttach()
	{
	}

	protected void onDetach()
	{
	}

	/**
	 * Returns the kit observers' result, or false when no kit is set.
	 */
	protected boolean dispatch(final EditorAction actionObject, final ActionEvent e)
	{
		if (editorKit != null)
		{
			return editorKit.fireActionObservers(actionObject, e);
		}
		else
		{
			return false;
		}
	}

	protected void addAction(final ActionContext actionContext)
	{
		if (editorKit != null)
		{
			editorKit.fireActionObservers(actionContext);
		}
	}

	public final XMLDocumentView getComponent2()
	{
		if (editorKit != null)
		{
			return editorKit.getComponent();
		}
		else
		{
			return null;
		}
	}

	/**
	 * This and the other toolkit getters down to getReferenceToolkit2 return null when no kit is
	 * set.
	 */
	public final ChangeToolkit getChangeToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getChangeToolkit();
		}
		else
		{
			return null;
		}
	}

	public final FormatToolkit getFormatToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getFormatToolkit();
		}
		else
		{
			return null;
		}
	}

	public final InlineToolkit getInlineToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getInlineToolkit();
		}
		else
		{
			return null;
		}
	}

	public final BlockToolkit getBlockToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getBlockToolkit();
		}
		else
		{
			return null;
		}
	}

	public final ContainerToolkit getContainerToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getContainerToolkit();
		}
		else
		{
			return null;
		}
	}

	public final ListToolkit getListToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getListToolkit();
		}
		else
		{
			return null;
		}
	}

	public final TableToolkit getTableToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getTableToolkit();
		}
		else
		{
			return null;
		}
	}

	public final RootBlockToolkit getRootBlockToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getRootBlockToolkit();
		}
		else
		{
			return null;
		}
	}

	public final CommentToolkit getCommentToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getCommentToolkit();
		}
		else
		{
			return null;
		}
	}

	public final ReferenceToolkit getReferenceToolkit2()
	{
		if (editorKit != null)
		{
			return editorKit.getReferenceToolkit();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Null when either the kit or the kit's view is missing.
	 */
	public final PSVIDocumentImplExt getDocument2()
	{
		if (editorKit != null)
		{
			final XMLDocumentView component = editorKit.getComponent();
			if (component != null)
			{
				return component.getDocument();
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	public final Caret getCaret2()
	{
		if (editorKit != null)
		{
			return editorKit.getCaret();
		}
		else
		{
			return null;
		}
	}

	public final boolean isBusy()
	{
		return busy;
	}

}
