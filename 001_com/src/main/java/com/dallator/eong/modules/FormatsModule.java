/*
 * Adds bold, italic, underline and strikethrough inline formatting to an XMLEditorKit. Static
 * descriptors define each format: bold and italic by element name, the other two by values of the
 * CSS text-decoration property. Each module instance derives an empty Format from each descriptor.
 * registerFormats puts one action per format into the kit and adds the four Formats to the kit's
 * InlineToolkit. Each action pairs its module Format with the specific format taken from its
 * descriptor.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.eong.host.LocaleStrings;

public class FormatsModule {

	//bold
	public static final NameFormatDescriptor boldFormat =
			new NameFormatDescriptor("b");

	//italic
	public static final NameFormatDescriptor italicFormat =
			new NameFormatDescriptor("i");

	//underline
	public static final StyleFormatDescriptor underlineFormat =
			new StyleFormatDescriptor(null, "text-decoration",
					new String[] {"underline"}, true);

	//strikethrough
	public static final StyleFormatDescriptor strikeFormat =
			new StyleFormatDescriptor(null, "text-decoration",
					new String[] {"line-through"}, true);

	private XMLEditorKit editorKit = null;
	private LocaleStrings localizer = null;
	/**
	 * Built per instance during field initialisation, before the constructor body runs, so the
	 * inner action classes can hand them to their superclass.
	 */
	private Format boldInlineFormat = boldFormat.getEmptyFormat();
	private Format italicInlineFormat = italicFormat.getEmptyFormat();
	private Format underlineInlineFormat = underlineFormat.getEmptyFormat();
	private Format strikeInlineFormat = strikeFormat.getEmptyFormat();

	public FormatsModule(XMLEditorKit p_editorKit, LocaleStrings p_localizer) {
		editorKit = p_editorKit;
	}

	/**
	 * Action names and labels are the plain words given here and are not looked up through the
	 * localizer.
	 */
	public void registerFormats() {

		/*
		 * register EONG specific formats
		 */

		editorKit.putAction(new BoldAction("bold", editorKit, "bold"));
		editorKit.putAction(new ItalicAction("italic", editorKit, "italic"));
		editorKit.putAction(new StriketroughAction("strikethrough", editorKit, "strikethrough"));
		editorKit.putAction(new UnderlineAction("underline", editorKit, "underline"));

		editorKit.getInlineToolkit().addInlineFormat(boldInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(italicInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(underlineInlineFormat);
		editorKit.getInlineToolkit().addInlineFormat(strikeInlineFormat);

	}

	/**
	 * Bold.
	 */
	public class BoldAction extends InlineToolkit.InlineFormattingAction {
		/**
		 * Passes the enclosing module's boldInlineFormat, which is why these action classes are
		 * inner classes that need a FormatsModule instance to be created.
		 */
		public BoldAction(String p_actionName, XMLEditorKit p_editorKit, String p_label) {
			super(p_actionName, true, p_editorKit, p_label, boldInlineFormat, boldFormat.getFirstNameFormat(), true);
		}
	}

	/**
	 * Italic.
	 */
	public class ItalicAction extends InlineToolkit.InlineFormattingAction {
		public ItalicAction(String p_actionName, XMLEditorKit p_editorKit, String p_label) {
			super(p_actionName, true, p_editorKit, p_label, italicInlineFormat, italicFormat.getFirstNameFormat(), true);
		}
	}

	/**
	 * Underline.
	 */
	public class UnderlineAction extends InlineToolkit.InlineFormattingAction {
		public UnderlineAction(String p_actionName, XMLEditorKit p_editorKit, String p_label) {
			super(p_actionName, true, p_editorKit, p_label, underlineInlineFormat, underlineFormat.getFormat("underline"), true);
		}
	}

	/**
	 * StrikeTrough.
	 */
	public class StriketroughAction extends InlineToolkit.InlineFormattingAction {
		public StriketroughAction(String p_actionName, XMLEditorKit p_editorKit, String p_label) {
			super(p_actionName, true, p_editorKit, p_label, strikeInlineFormat, strikeFormat.getFormat("line-through"), true);
		}
	}
}
