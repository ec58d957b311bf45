/*
 * Adds eleven inline semantic markup elements to an XML editor kit, each keyed by the same
 * lowercase element name. Each name has a static descriptor, from which every module instance
 * derives its own empty Format. One inner action class per element passes that Format and the
 * descriptor's first name format to an inline formatting action, then sets the formatting type to
 * 1. registerActions puts one action of each class into the kit and then adds the same Format
 * objects to the kit's inline toolkit.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.inline.InlineFormattingOperation;
import com.dallator.edf.inline.InlineToolkit;

/**
 * Construct the module with its kit, then call registerActions. The action classes are non-static,
 * so outside code can only create them through an instance, as in module.new EmAction(...), and
 * they read that instance's Format fields.
 */
public class SemanticElementsModule {

	/**
	 * Static descriptors, shared by every module instance; each is built from the same string as
	 * the matching tag constant below.
	 */
	public static final NameFormatDescriptor ABBR_DESCRIPTOR = new NameFormatDescriptor("abbr");
	public static final NameFormatDescriptor ACRONYM_DESCRIPTOR = new NameFormatDescriptor("acronym");
	public static final NameFormatDescriptor CITE_DESCRIPTOR = new NameFormatDescriptor("cite");
	public static final NameFormatDescriptor CODE_DESCRIPTOR = new NameFormatDescriptor("code");
	public static final NameFormatDescriptor DFN_DESCRIPTOR = new NameFormatDescriptor("dfn");
	public static final NameFormatDescriptor EM_DESCRIPTOR = new NameFormatDescriptor("em");
	public static final NameFormatDescriptor KBD_DESCRIPTOR = new NameFormatDescriptor("kbd");
	public static final NameFormatDescriptor SAMP_DESCRIPTOR = new NameFormatDescriptor("samp");
	public static final NameFormatDescriptor STRONG_DESCRIPTOR = new NameFormatDescriptor("strong");
	public static final NameFormatDescriptor VAR_DESCRIPTOR = new NameFormatDescriptor("var");
	public static final NameFormatDescriptor Q_DESCRIPTOR = new NameFormatDescriptor("q");

	/**
	 * Element-name strings equal to the descriptor names above and to the action names and ids
	 * used in registerActions.
	 */
	public static final String ABBR_TAG = "abbr";
	public static final String ACRONYM_TAG = "acronym";
	public static final String CITE_TAG = "cite";
	public static final String CODE_TAG = "code";
	public static final String DFN_TAG = "dfn";
	public static final String EM_TAG = "em";
	public static final String KBD_TAG = "kbd";
	public static final String SAMP_TAG = "samp";
	public static final String STRONG_TAG = "strong";
	public static final String VAR_TAG = "var";
	public static final String Q_TAG = "q";

	/**
	 * Set only by the constructor; registerActions dereferences it, so a null kit fails there with
	 * a NullPointerException.
	 */
	private XMLEditorKit editorKit = null;

	/**
	 * Per-instance Formats built when the module is created. The same reference is passed both to
	 * the action's constructor and to addInlineFormat.
	 */
	private Format abbrFormat = ABBR_DESCRIPTOR.getEmptyFormat();
	private Format acronymFormat = ACRONYM_DESCRIPTOR.getEmptyFormat();
	private Format citeFormat = CITE_DESCRIPTOR.getEmptyFormat();
	private Format codeFormat = CODE_DESCRIPTOR.getEmptyFormat();
	private Format dfnFormat = DFN_DESCRIPTOR.getEmptyFormat();
	private Format emFormat = EM_DESCRIPTOR.getEmptyFormat();
	private Format kbdFormat = KBD_DESCRIPTOR.getEmptyFormat();
	private Format sampFormat = SAMP_DESCRIPTOR.getEmptyFormat();
	private Format strongFormat = STRONG_DESCRIPTOR.getEmptyFormat();
	private Format varFormat = VAR_DESCRIPTOR.getEmptyFormat();
	private Format qFormat = Q_DESCRIPTOR.getEmptyFormat();

	/**
	 * Binds abbrFormat and the first name format of ABBR_DESCRIPTOR to an inline formatting
	 * action. The ten classes after it follow the identical pattern with their own element's
	 * fields.
	 */
	public class AbbrAction extends InlineToolkit.InlineFormattingAction {

		/**
		 * Java runs the superclass constructor first, so setType acts on whatever formatting
		 * object getFormatting returns once the superclass is set up. The cast requires that
		 * object to be an InlineFormattingOperation; otherwise a ClassCastException is thrown
		 * during construction.
		 */
		public AbbrAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, abbrFormat, ABBR_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class AcronymAction extends InlineToolkit.InlineFormattingAction {

		public AcronymAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, acronymFormat, ACRONYM_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class CiteAction extends InlineToolkit.InlineFormattingAction {

		public CiteAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, citeFormat, CITE_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class CodeAction extends InlineToolkit.InlineFormattingAction {

		public CodeAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, codeFormat, CODE_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class DfnAction extends InlineToolkit.InlineFormattingAction {

		public DfnAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, dfnFormat, DFN_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class EmAction extends InlineToolkit.InlineFormattingAction {

		public EmAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, emFormat, EM_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class KbdAction extends InlineToolkit.InlineFormattingAction {

		public KbdAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, kbdFormat, KBD_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class SampAction extends InlineToolkit.InlineFormattingAction {

		public SampAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, sampFormat, SAMP_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class StrongAction extends InlineToolkit.InlineFormattingAction {

		public StrongAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, strongFormat, STRONG_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	public class VarAction extends InlineToolkit.InlineFormattingAction {

		public VarAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, varFormat, VAR_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	/**
	 * Last of the eleven actions, with the same two true flags and type 1. A change to that
	 * pattern has to be repeated in every class.
	 */
	public class QAction extends InlineToolkit.InlineFormattingAction {

		public QAction(String name, XMLEditorKit xmlEditorKit, String actionId) {
			super(name, true, xmlEditorKit, actionId, qFormat, Q_DESCRIPTOR.getFirstNameFormat(), true);

			((InlineFormattingOperation) getFormatting()).getFormatting().setType(1);
		}
	}

	/**
	 * Only stores the kit; nothing is registered until registerActions is called.
	 */
	public SemanticElementsModule(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
	}

	/**
	 * Works in two phases: every action is put into the kit, then every Format is added to the
	 * inline toolkit. Each call builds new action objects but reuses the instance's existing
	 * Formats.
	 */
	public void registerActions() {
		// Name and action id are both the element name, so the em action is registered under "em".
		editorKit.putAction(new AbbrAction("abbr", editorKit, "abbr"));
		editorKit.putAction(new AcronymAction("acronym", editorKit, "acronym"));
		editorKit.putAction(new CiteAction("cite", editorKit, "cite"));
		editorKit.putAction(new CodeAction("code", editorKit, "code"));
		editorKit.putAction(new DfnAction("dfn", editorKit, "dfn"));
		editorKit.putAction(new EmAction("em", editorKit, "em"));
		editorKit.putAction(new KbdAction("kbd", editorKit, "kbd"));
		editorKit.putAction(new SampAction("samp", editorKit, "samp"));
		editorKit.putAction(new StrongAction("strong", editorKit, "strong"));
		editorKit.putAction(new VarAction("var", editorKit, "var"));
		editorKit.putAction(new QAction("q", editorKit, "q"));
		
		// Formats are added in the same order as the actions above, and addInlineFormat receives
		// the exact objects those actions were constructed with.
		editorKit.getInlineToolkit().addInlineFormat(abbrFormat);
		editorKit.getInlineToolkit().addInlineFormat(acronymFormat);
		editorKit.getInlineToolkit().addInlineFormat(citeFormat);
		editorKit.getInlineToolkit().addInlineFormat(codeFormat);
		editorKit.getInlineToolkit().addInlineFormat(dfnFormat);
		editorKit.getInlineToolkit().addInlineFormat(emFormat);
		editorKit.getInlineToolkit().addInlineFormat(kbdFormat);
		editorKit.getInlineToolkit().addInlineFormat(sampFormat);
		editorKit.getInlineToolkit().addInlineFormat(strongFormat);
		editorKit.getInlineToolkit().addInlineFormat(varFormat);
		editorKit.getInlineToolkit().addInlineFormat(qFormat);
	}

}
