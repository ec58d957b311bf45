package com.dallator.edf;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.autocorrect.trigger.WordFinishedTrigger;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentConfig;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerConfig;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.GenericFormatProvider;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.inline.InlineConfig;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListConfig;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockFormattingRule;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.edf.transfer.XMLTransferHandler;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.MapIterator;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.TransferHandler;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class XMLEditorKit extends BeanObject {

	/** Keeps the editor kit's document in sync with the document of the
	 * component. */
	final class ComponentDocumentListener implements DocumentListener {
        /**
         * The document is taken from the component before its view is built, so actions are
         * initialized for it during view setup.
         */
        public void preViewInitialization() {
            setDocument(getComponentDocument());
        }

        public void afterViewInitialization() {
        }

        public void preViewClosing() {
        }
        public void afterViewClosing() {
            // Cleared only after the view has closed. This releases all actions and the styled
            // document.
            setDocument((PSVIDocumentImplExt) null);
        }

    }


	public Log getLog() {
		return log;
	}

	private Log log = new Log();
	
	private BeanPropertySynchronizer propertySynchronizer;

    private ActionPool actionPool = new ActionPool();
   
    private ListenerList actionObservers;
    
    private boolean observerNotifying;
    
    private EditableElementIterator editableElementIterator = new EditableElementIterator();
    
    private BlockLevelIterator blockLevelIterator = new BlockLevelIterator();
    
    private IdManager idManager;
   
	private WordFinishedTrigger wordFinishedTrigger;
    
    private MarkupLanguageConfig markupLanguageConfig = new MarkupLanguageConfig();

    private FormatList documentRootFormats;
    
    private DocumentRootElementList documentRootElementList = new DocumentRootElementList();
    
    private ChangeToolkit changeToolkit;
    
    final InlineLevelElementList inlineElementList = new InlineLevelElementList();
    
    final GenericFormatProvider inlineFormatProvider;
    
    final FormatList inlineFormatList = new FormatList();

    final BlockLevelElementList blockElementList = new BlockLevelElementList();
    
    final GenericFormatProvider blockFormatProvider;
    
    final FormatList blockFormatList = new FormatList();

	private InlineToolkit inlineToolkit=new InlineToolkit(this);

	private BlockToolkit blockToolkit=new BlockToolkit(this);

	private ContainerToolkit containerToolkit=new ContainerToolkit(this);

	private ListToolkit listToolkit = new ListToolkit(this);

	private TableToolkit tableToolkit = new TableToolkit(this);

	private RootBlockToolkit rootBlockToolkit = new RootBlockToolkit(this);
	
	private CommentToolkit commentToolkit = new CommentToolkit(this);
	
	private StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);
	
	private ReferenceToolkit referenceToolkit=new ReferenceToolkit(this);

	private DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit(this);

	private JXMLComponent component;
    
    private Caret caret;
    
    private ComponentDocumentListener componentDocumentListener;
    
    private PSVIDocumentImplExt document;
    
    private CSSStyledDocument styledDocument;
    
	private ImportHandler importHandler;

	private ExportHandler exportHandler;

	private boolean enabled=true;

	/** Sets the component this editor kit is currently associated with. Note that an editor kit <em>cannot</em>
	 * be associated with more than one component at a time.
	 * @param component The component to associate with.
	 */
	public final void setComponent( JXMLComponent component ) {
		// Setting the same component again does nothing and fires no event.
		if ( !SystemToolkit.objectEquals( component, this.component ) ) {
            // Teardown runs before the field changes, so the listener, actions, transfer handler
            // and log synchronizer are all detached from the old component. Actions stay in the
            // pool and are initialized again for the next component.
            if (this.component != null){
                this.component.removeDocumentListener(componentDocumentListener);
                componentDocumentListener = null;
                
                for (MapIterator iterator = actionPool.iterator(); iterator.hasNext();) {
                    iterator.next();
                    XMLAction action = (XMLAction) iterator.getValue();
                    releaseAction(action);
                }
				// Only an XMLTransferHandler receives the import and export handlers. Any other
				// transfer handler is left as it is.
				TransferHandler transferHandler = this.component.getTransferHandler();
				if (transferHandler instanceof XMLTransferHandler){
					((XMLTransferHandler) transferHandler).setImportHandler(null);
					((XMLTransferHandler) transferHandler).setExportHandler(null);
				}
				// propertySynchronizer is non-null whenever component is, since this method sets
				// and clears both together.
				propertySynchronizer.release();
				propertySynchronizer=null;
            }
            
            JXMLComponent oldComponent = this.component;
			this.component = component;
            if (this.component != null){
                
    			// Ties the "logger" property of this kit's log to that of the component's log
    			// while the component is set.
    			propertySynchronizer=new BeanPropertySynchronizer(log,"logger",this.component.getLog(),"logger",2);

				TransferHandler transferHandler = this.component.getTransferHandler();
				if (transferHandler instanceof XMLTransferHandler){
					((XMLTransferHandler) transferHandler).setImportHandler(importHandler);
					((XMLTransferHandler) transferHandler).setExportHandler(exportHandler);
				}
                
                // Actions are initialized after the transfer handler is wired and before the
                // document listener is added, so they are ready when the first document arrives.
                for (MapIterator iterator = actionPool.iterator(); iterator.hasNext();) {
                    iterator.next();
                    XMLAction action = (XMLAction) iterator.getValue();
                    initAction(action);
                }
                
                // A new listener is made per component. The previous one was removed above, so a
                // component never holds two listeners from this kit.
                componentDocumentListener = new ComponentDocumentListener();
                this.component.addDocumentListener(componentDocumentListener);
            }
            // Fired once with the previous and the new component, after all wiring is done.
            // Listeners therefore see the fully installed or fully removed state.
            firePropertyChange("component",oldComponent,this.component );
        }
    }

	/** Gets the component this editor kit is currently associated with.
	 * @return the component this editor kit is currently associated with.
	 */
	public final JXMLComponent getComponent() {
		return component;
	}

    /** Determines wether the editor kit is currently associated with a 
     * component.
     * @return <code>true</code>if currently a component is set.
     * <code>false</code> otherwise.
     */
    public final boolean hasComponent(){
        return component != null;
    }

	/** Installes the associated component editor kit.
	 */
	public final void install(JXMLComponent component) {
		setComponent(component);
	}

	public final void deinstall() {
		// Releases every pooled action and detaches the handlers, listener and log synchronizer
		// from the current component.
		setComponent(null);
	}

	public final boolean isInstalled() {
		return hasComponent();
	}

	/**
	 * Sets the caret for this editor kit instance.
	 * @param caret the caret for this editor kit.
	 */
	public final void setCaret( Caret caret ) {
		if ( !SystemToolkit.objectEquals( caret, this.caret ) ) {
            Caret oldCaret = this.caret;
			this.caret = caret;
			firePropertyChange( "caret",oldCaret, this.caret );
		}
	}

    /** Gets the caret currently associated with this editor kit.
     * @return the caret currently associated with this editor kit.
     */
	public final Caret getCaret() {
		return caret;
	}

    /** 
	 * Sets the document of this editor kit, releasing the actions for the
	 * old document and initializing them for the new one.
	 * @param  document the new document, may be <code>null</code>.
	 */
	private final void setDocument( PSVIDocumentImplExt document ) {
		// Setting the same document again does nothing and fires no event.
		if ( !SystemToolkit.objectEquals( document, this.document ) ) {
			PSVIDocumentImplExt oldDocument = this.document;
			// The field is assigned before the old document is released. During releaseDocument
			// and the actions' releaseDocument calls, getDocument already returns the new
			// document, or null.
			this.document= document;
            // Release runs actions first, then the releaseDocument hook, then the styled document.
            // The init branch runs in reverse, so initDocument and the actions always find a
            // styled document set.
            if ( oldDocument != null){
                // Release all actions.
                for (MapIterator iterator = actionPool.iterator(); iterator
                        .hasNext();) {
                    iterator.next();
                    XMLAction actionHandler = (XMLAction) iterator.getValue();
                    actionHandler.releaseDocument();
                }
                releaseDocument();
                setStyledDocument((CSSStyledDocument) null);
            }
            // In this class a non-null document only comes from getComponentDocument, which
            // returns null without a component. So component is set whenever this branch runs.
            if ( document != null ) {
                // Recreate styled document.
                setStyledDocument(component.getStyledDocument());
                // Re-initialize.
                initDocument();
                for (MapIterator iterator = actionPool.iterator(); iterator
                        .hasNext();) {
                    iterator.next();
                    XMLAction actionHandler = (XMLAction) iterator.getValue();
                    actionHandler.initDocument();
                }
            }
            firePropertyChange("document",oldDocument,this.document);
		}
	}

    /**
     * Returns the document currently set for this editor kit.
     * @return the document currently set for this editor kit.
     */
    public final PSVIDocumentImplExt getDocument() {
        return document;
    }

    public final boolean hasDocument(){
		return document != null;
	}
    
    final PSVIDocumentImplExt getComponentDocument(){
        // Returns null when there is no component or the component has no styled document yet.
        if ( component != null ) {
            CSSStyledDocument styledDocument = component.getStyledDocument();
            if (styledDocument != null ) {
                return (PSVIDocumentImplExt) styledDocument.getDocument();
            }
        }
        return null;
    }
            
    /** Override this method to write document initialization code. Note that
     * actions are initialized after this call.
     */
    public void initDocument(){
    }

    /** Override this method to write document release code. Note that actions
     * are released before this call.
     */
    public void releaseDocument(){
    }

    /** 
     * Returns the undoable edit manager of the current document.
     * @return the undoable edit manager, or <code>null</code> if no document is set.
     */
    public UndoableEditManager getUndoableEditManager() {
		PSVIDocumentImplExt document = getDocument();
		if ( document != null ) {
			return document.getUndoableEditManager();
		}
		return null;
	}

	private void setStyledDocument( CSSStyledDocument styledDocument ) {
		// The event fires only when the styled document actually changes, including the change to
		// null during release.
		if ( !SystemToolkit.objectEquals( styledDocument, this.styledDocument ) ) {
			CSSStyledDocument oldDocument = this.styledDocument;
			this.styledDocument = styledDocument;
			firePropertyChange( "styledDocument", oldDocument, this.styledDocument );
		}
	}

		/** 
		 * Returns the style document instance for this component.
		 * @return the style document instance for this component.
		 */
		public CSSStyledDocument getStyledDocument() {
			return styledDocument;
		}

        /** 
         * Adds an action observer.
         * @param observer ActionObserver to add.
         */
        public void addActionObserver( ActionObserver observer ) {
            if ( observer != null ) {
                // Changing the observer list while filterAction or fireActionPerformed is running
                // is rejected, which keeps their loop count valid.
                if ( observerNotifying ) {
                    throw new RuntimeException(
                            "Adding a listener during event notification is not supported");
                }

                // The list is created on the first add. A null observer is ignored.
                if ( actionObservers == null ) {
                    actionObservers = new ListenerList();
                }
                actionObservers.add( observer );
            }
        }
        
        /** 
         * Removes an action observer.
         * @param observer ActionObserver to remove.
         */
        public void removeActionObserver( ActionObserver observer ) {
            if ( observer != null ) {
                if ( observerNotifying ) {
                    throw new RuntimeException(
                            "Removing a listener during event notification is not supported");
                }

                if ( actionObservers != null ) {
                    actionObservers.remove( observer );
                }
            }
        }
        
        /** 
         * Asks the registered observers whether the action is to be filtered.
         * @return <code>true</code> if an observer filtered the action.
         */
        boolean filterAction( XMLAction action, ActionEvent event) {
            // Only one notification may run at a time. A nested call throws here, for example from
            // an observer that triggers another action. Inside an outer loop that exception is
            // caught and logged like any other observer failure.
            if ( !observerNotifying ) {
                if ( actionObservers != null ) {
                    observerNotifying = true;
                    // The count is taken once. Adding or removing observers throws while the flag
                    // is set, so the list cannot change size during the loop.
                    int count = actionObservers.size();
                    for ( int i = 0; i < count; i++) {
                        try{
                            // The first observer that returns true ends the loop, and later
                            // observers are not asked. The flag is cleared before returning so the
                            // next notification is accepted.
                            if(((ActionObserver)actionObservers.get( i )).filter( action, event)) {
                                observerNotifying = false;
                                return true;
                            }
                        } catch ( Throwable e){
                            getLog().throwable( e );
                        }
                    }
                    observerNotifying = false;
                }
                return false;
            } else {
                throw new RuntimeException(
                        "Multiple event notifications are not supported");
            }
        }
        
        /**
         * The same single-notification rule as filterAction applies, but every observer is called
         * and none can stop the others.
         */
        void fireActionPerformed( ActionPerformedEvent event) {
            if ( !observerNotifying ) {
                if ( actionObservers != null ) {
                    observerNotifying = true;
                    int count = actionObservers.size();
                    for ( int i = 0; i < count; i++) {
                        try{
                            ((ActionObserver) actionObservers.get( i ))
                                    .performed( event );
                        } catch ( Throwable e){
                            getLog().throwable( e );
                        }
                    }
                    observerNotifying = false;
                }
            } else {
                throw new RuntimeException(
                        "Multiple event notifications are not supported");
            }
        }
        
    public void putCSSApplicationValue(String name, Object value){
        // Without a component, values are neither stored nor read, and get and remove return null.
        if (component != null){
			component.getCSSApplicationValues().putValue(name, value);
        }
    }
        
    public Object getCSSApplicationValue(String name){
        if (component != null){
			return component.getCSSApplicationValues().getValue(name);
        }
        return null;
    }
        
    public Object removeCSSApplicationValue(String name){
        if (component != null){
			return component.getCSSApplicationValues().removeValue(name);
        }
        return null;
    }

	public static PSVIDocumentImplExt createNewDocument(String namespaceUri,
			String qualifiedName, DocumentType createDocumentType) {
		// The cast requires the PSVI DOM implementation to create PSVIDocumentImplExt documents.
		return (PSVIDocumentImplExt) PSVIDOMImplementationImplExt
				.getDOMImplementation().createDocument(namespaceUri,
						qualifiedName, createDocumentType);
	}
	
    public void setMarkupLanguageConfig(MarkupLanguageConfig documentConfig){
		// An equal config neither replaces the current one nor fires an event.
		if (!SystemToolkit.objectEquals(documentConfig,this.markupLanguageConfig)){
			MarkupLanguageConfig oldConfig = this.markupLanguageConfig;
			this.markupLanguageConfig=documentConfig;
			firePropertyChange("markupLanguageConfig",oldConfig,this.markupLanguageConfig);
		}
    }

	public MarkupLanguageConfig getMarkupLanguageConfig() {
		return markupLanguageConfig;
	}
	
    public MarkupLanguageConfig getDocumentConfig(){
        return markupLanguageConfig;
    }
	
    public void addDocumentRootFormat(Format format){
        if (format != null){
            // The root format list is created on the first add and wired to the root element list
            // and a node format provider. Null formats are ignored.
            if (documentRootFormats == null){
                documentRootFormats = new FormatList();
                documentRootFormats.setElementList(documentRootElementList);
                documentRootFormats.setFormatProvider(new NodeFormatProvider());
            }
            documentRootFormats.addFormat(format);
        }
    }

    public void removeDocumentRootFormat(Format format){
        // Before the first add there is no list, so removal does nothing.
        if (documentRootFormats != null){
            documentRootFormats.removeFormat(format);
        }
    }		
    
	public final EditableElementIterator getEditableElementIterator() {
		return editableElementIterator;
	}
    
	public final BlockLevelIterator getBlockLevelIterator() {
		return blockLevelIterator;
	}
    /**
	 * @return Returns the idManager.
	 */
	public final IdManager getIdManager() {
        // Created on the first request and reused afterward. The word-finished trigger and change
        // toolkit follow the same rule.
        if (idManager == null){
            idManager = new IdManager(this);
        }
		return idManager;
	}
    
    /**
	 * @return Returns the wordFinishedTrigger.
	 */
	public final WordFinishedTrigger getWordFinishedTrigger() {
        if (wordFinishedTrigger == null){
            wordFinishedTrigger = new WordFinishedTrigger(this);
        }
		return wordFinishedTrigger;
	}
    /**
	 * @return Returns the changeToolkit.
	 */
	public final ChangeToolkit getChangeToolkit() {
        if (changeToolkit == null){
            changeToolkit = new ChangeToolkit(this);
        }
		return changeToolkit;
	}
       
    /** Returns the inline level caret element list.
     * @return the inline level caret element list.
     */
    public final ElementList getInlineLevelElements(){
        return inlineElementList;
    }

    /** Returns the inline level format provider.
     * @return the inline level format provider.
     */
    public final FormatProvider getInlineLevelFormatProvider(){
        return inlineFormatProvider;
    }

    /** Returns the inline level format list.
     * @return the inline level format list.
     */
    public final FormatList getInlineLevelFormatList(){
        return inlineFormatList;
    }

    /** Returns the block level caret element list.
     * @return the block level caret element list.
     */
    public final ElementList getBlockLevelElements(){
        return blockElementList;
    }

    /** Returns the block level format provider.
     * @return the block level format provider.
     */
    public final FormatProvider getBlockLevelFormatProvider(){
        return blockFormatProvider;
    }

    /** Returns the block level format list.
     * @return the block level format list.
     */
    public final FormatList getBlockLevelFormatList(){
        return blockFormatList;
    }
    
		
	/**
	 * @return Returns the inlineToolkit.
	 */
	public InlineToolkit getInlineToolkit() {
		return inlineToolkit;
	}
	
	public void setInlineConfig(InlineConfig config) {
		inlineToolkit.setConfig(config);
	}
	public InlineConfig getInlineConfig() {
		return inlineToolkit.getConfig();
	}
	
	public void setFormatUpdateEnabled(boolean enabled){
		// isFormatUpdateEnabled returns this field, not a value read back from the inline toolkit.
		this.enabled=enabled;
		inlineToolkit.setFormatUpdateEnabled(enabled);
	}
	
	public boolean isFormatUpdateEnabled(){
		return enabled;
	}
	
	public void addInlineFormat(Format format){
		inlineToolkit.addInlineFormat(format);
	}
	public void removeInlineFormat(Format format){
		inlineToolkit.removeInlineFormat(format);
	}
	public int getInlineFormatCount(){
		return inlineToolkit.getInlineFormatCount();
	}
	public Format getInlineFormat(int i){
		return inlineToolkit.getInlineFormat(i);
	}

	public boolean isInlineFragmentFormatted(BoundaryContainer fragment, Block block, Format format){
		return inlineToolkit.isFragmentFormatted(fragment,block,format);
	}
	public Format getFormatForInlineFragment(BoundaryContainer fragment, Block block, Format defaultFormat){
		// defaultFormat must not be null, because its descriptor is read before the toolkit is
		// called.
		return inlineToolkit.getFormatForBlockFragment(fragment,block,defaultFormat.getFormatDescriptor());
	}

	/**
	 * @return Returns the blockToolkit.
	 */
	public BlockToolkit getBlockToolkit() {
		return blockToolkit;
	}
	
	/**
	 * Sets the block config.
	 */
	public void setBlockConfig(BlockConfig config) {
		blockToolkit.setConfig(config);
	}
	
	/**
	 * @return Returns the block config.
	 */
	public BlockConfig getBlockConfig() {
		return blockToolkit.getConfig();
	}

	public Block getBlock(BoundaryPoint point){
		// Only a real Block is returned. The BoundaryContainer made for an empty element gives
		// null here.
		Range result=getEditableBlockElement(point);
		if (result instanceof Block){
			return (Block)result;
		}
		return null;
	}
	
	/** Returns an editable block range.
	 * The editable block element may either actually be a block or an empty fragment
	 * like a <code>br</code>.
	 * @param point boundary point to find element for.
	 * @return an editable block range. 
	 */
	public Range getEditableBlockElement(BoundaryPoint point){
		// A null point yields null rather than an exception.
		if (point == null){
			return null;
		}
		Block block = blockToolkit.determineBlock(point);
		// A non-empty block wins unless the point sits on its edge facing an empty neighbour; see
		// isEditableBlockPoint.
		if (isEditableBlockPoint(block,point)){
			return block;
		}
		Node result;
		// The direction picks the node the point faces. For offset 3, forwards looks at child 3
		// and backwards at child 2.
		if (point.isForwards()){
			result = DOMToolkit.getChild(point.getContainer(),point.getOffset());
		} else {
			result = DOMToolkit.getChild(point.getContainer(),point.getOffset()-1);
		}
		// An empty block element such as a br is returned wrapped in a BoundaryContainer, not as a
		// Block.
		if (isEmptyBlockElement(result)){
			return new BoundaryContainer(result);
		}
		return null;
	}
	
	private boolean isEditableBlockPoint(Block block, BoundaryPoint point){
		// An empty block is never the editable element. The caller then falls back to the node the
		// point faces.
		if (block.isEmpty()){
			return false;
		}
		// At the block start, a forwards point belongs to the block. A backwards point belongs to
		// it only when there is no previous sibling or that sibling is not an empty block element.
		// The end position mirrors this with the next sibling.
		if (point.equals(block.getStartPosition())){
			if (point.isForwards()){
				return true;
			}
			BoundaryContainer previousSibling = blockLevelIterator.getPreviousSibling(block);
			if (previousSibling == null || !this.isEmptyBlockElement(previousSibling)){
				return true;
			}
		} else if (point.equals(block.getEndPosition())){
			if (!point.isForwards()){
				return true;
			}
			BoundaryContainer nextSibling = blockLevelIterator.getNextSibling(block);
			if (nextSibling == null || !this.isEmptyBlockElement(nextSibling)){
				return true;
			}
		} else {
			// Any point strictly inside the block belongs to it.
			return true;
		}
		return false;
	}

	public void addBlockFormat(Format format){
		getBlockToolkit().addParagraphFormat(format);
	}
	
	public void removeBlockFormat(Format format){
		getBlockToolkit().removeParagraphFormat(format);
	}
	
	public void collectBlocks(Range[] ranges, Collection result){
		blockToolkit.collectParagraphs(ranges,result,false);
	}
	
	public void collectBlocks(Range range, Collection result){
		blockToolkit.collectParagraphs(range,result,false);
	}
	
	public void collectBlockFragments(Range[] ranges, Collection result){
		blockToolkit.collectParagraphsFragments(ranges,result,false);
	}
	
	public void collectBlockFragments(Range range, Collection result){
		blockToolkit.collectParagraphsFragments(range,result,false);
	}
	
	/**
	 * @return Returns the containerToolkit.
	 */
	public ContainerToolkit getContainerToolkit() {
		return containerToolkit;
	}
	
	public void setContainerConfig(ContainerConfig config){
		containerToolkit.setConfig(config);
	}
	
	public ContainerConfig getContainerConfig(){
		return containerToolkit.getConfig();
	}
	
	/**
	 * Same as {@link #isContainerElement(Node)}.
	 */	
	public boolean isContainer(Node element){
		return containerToolkit.isContainer(element);
	}
	
	public boolean isContainerElement(Node element){
		return containerToolkit.isContainer(element);
	}
	
	/**
	 * Same as {@link #isContainerElement(Range)}.
	 */
	public boolean isContainer(Range range){
		return containerToolkit.isContainer(range);
	}
	
	public boolean isContainerElement(Range range){
		return containerToolkit.isContainer(range);
	}
	
    public boolean filterRootElement(Range element){
		return rootBlockToolkit.filterRootBlock(element);
	}
	
	public ListToolkit getListToolkit() {
		return listToolkit;
	}
	/**
	 * @return Returns the tableToolkit.
	 */
	public TableToolkit getTableToolkit() {
		return tableToolkit;
	}
	
	public void setTableConfig(TableConfig config) {
		tableToolkit.setTableConfig(config);
	}
	public TableConfig getTableConfig() {
		return tableToolkit.getTableConfig();
	}
	
	public void addTableCellFormat(Format format){
		tableToolkit.addTableCellFormat(format);
	}

	public void removeTableCellFormat(Format format){
		tableToolkit.removeTableCellFormat(format);
	}

	public void setListConfig(ListConfig config) {
		listToolkit.setListConfig(config);
	}
	public ListConfig getListConfig() {
		return listToolkit.getListConfig();
	}

	public void addListFormat(Format format){
		listToolkit.addListFormat(format);
	}

	public void removeListFormat(Format format){
		listToolkit.removeListFormat(format);
	}

	public RootBlockToolkit getRootBlockToolkit() {
		return rootBlockToolkit;
	}

	/** Get documents root elements.
	 * @return Returns root elements of document.
	 */
	public List getRootElements() {
		return rootBlockToolkit.getCurrentRootBlocks();
	}
	
	public void addRootBlockFormat(Format format){
		rootBlockToolkit.addRootBlockFormat(format);
	}
	public void removeRootBlockFormat(Format format){
		rootBlockToolkit.removeRootBlockFormat(format);
	}
	public int getRootBlockFormatCount(){
		return rootBlockToolkit.getRootBlockFormatCount();
	}
	public Format getRootBlockFormat(int index){
		return rootBlockToolkit.getRootBlockFormat(index);
	}

	public void addRootBlockFormattingRule(RootBlockFormattingRule rule){
		rootBlockToolkit.addRootBlockFormattingRule(rule);
	}
	public void removeRootBlockFormattingRule(RootBlockFormattingRule rule){
		rootBlockToolkit.removeRootBlockFormattingRule(rule);
	}
	public int getRootBlockFormattingRuleCount(){
		return rootBlockToolkit.getRootBlockFormattingRuleCount();
	}
	public RootBlockFormattingRule getRootBlockFormattingRule(int index){
		return rootBlockToolkit.getRootBlockFormattingRule(index);
	}

	public boolean addRootElementFilter(ElementHandler handler){
		return rootBlockToolkit.addRootBlockFilter(handler);
	}
	public boolean removeRootElementFilter(ElementHandler handler){
		return rootBlockToolkit.removeRootBlockFilter(handler);
	}
	public void removeAllRootElementFilters(){
		rootBlockToolkit.removeAllRootBlockFilters();
	}
	public int getRootElementFilterCount(){
		return rootBlockToolkit.getRootBlockFilterCount();
	}
	public ElementHandler getRootElementFilter(int index){
		return rootBlockToolkit.getRootBlockFilter(index);
	}

	public boolean isRootBlock(Range element){
		return isRootElement(element);
	}
	
	public boolean isRootElement(Range element){
		// An element counts as root when its block-level parent has the document root name.
		return hasDocumentRootName(blockLevelIterator.getParentNode(element));
	}

	public void collectRootElements(Range[] ranges, Collection rootBlocks, boolean fullContainment) {
		rootBlockToolkit.collectRootBlocks(ranges,rootBlocks,fullContainment);		
	}
	
	public Format findFirstRootFormat(Range node, Format defaultFormat, boolean ignoreEmptyNewLines){
		// defaultFormat must not be null, because its descriptor is read here.
		return rootBlockToolkit.findFirstRootFormat(node,defaultFormat.getFormatDescriptor(),ignoreEmptyNewLines);
	}

	public Format findFirstRootFormat(Range node, FormatDescriptor defaultFormat, boolean ignoreEmptyNewLines){
		return rootBlockToolkit.findFirstRootFormat(node,defaultFormat,ignoreEmptyNewLines);
	}

	public CommentToolkit getCommentToolkit() {
		return commentToolkit;
	}
	
	public void setCommentConfig(CommentConfig config) {
		// Without a comment list the config is not stored anywhere.
		CommentList commentList = commentToolkit.getCommentList();
		if (commentList != null){
			commentList.setSectionConfig(config);
		}
	}
	
	public CommentConfig getCommentConfig() {
		return commentToolkit.getCommentConfig();
	}

	public StyleTemplateManager getStyleTemplateManager(){
		return styleTemplateManager;
	}

	public ReferenceToolkit getReferenceToolkit() {
		return referenceToolkit;
	}
	
	public DocumentStatisticsToolkit getDocumentStatisticsToolkit(){
		return documentStatisticsToolkit;
	}
    
	/** Sets the import handler instance for this component.
	 * @param importHandler the import handler for this component.
	 */
	public void setImportHandler(ImportHandler importHandler) {
		// Compared by identity. The handler is stored even without a component and passed to the
		// transfer handler on the next setComponent.
		if (importHandler != this.importHandler) {
			this.importHandler= importHandler;
            if (hasComponent()){
				TransferHandler transferHandler = component.getTransferHandler();
                if (transferHandler instanceof XMLTransferHandler){
                    ((XMLTransferHandler) transferHandler).setImportHandler(this.importHandler);
                }
            }
		}
	}
    /**
	 * @return Returns the importHandler.
	 */
	public ImportHandler getImportHandler() {
		return importHandler;
	}
    
	protected ImportHandler createImportHandler(){
		return new DefaultImportHandler();
	}
	
	protected ImportFlavor createImportFlavor(String mimeType){
		return null;
	}
}
