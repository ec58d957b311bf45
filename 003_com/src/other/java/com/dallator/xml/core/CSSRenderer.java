package com.dallator.xml.core;

import com.dallator.util.ab;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.ib;
import com.dallator.util.v;
import com.dallator.xml.core.model.b.o;
import com.dallator.xml.core.util.k;
import com.dallator.xml.core.view.changes.CoreChangeList;
import com.dallator.xml.core.view.changes.CoreChangeListStyleRange;
import com.dallator.xml.core.view.changes.b;
import com.dallator.xml.core.view.changes.f;
import com.dallator.xml.core.view.comments.CoreCommentList;
import com.dallator.xml.core.view.comments.CoreCommentListStyleRange;
import com.dallator.xml.core.view.comments.d;
import com.dallator.xml.core.view.comments.e;
import com.dallator.xml.core.view.css.sb;

import org.w3c.dom.Document;

/**
 * An instance of this class renders a styled document.
 */
public class CSSRenderer extends BeanObject {

    private static final InitNotifier INIT_NOTIFIER = new InitNotifier();
    private static final ReleaseNotifier RELEASE_NOTIFIER = new ReleaseNotifier();

    private sb viewRoot = new sb();
    private o styledDocument;
    private k bubbleManager;
    private e commentManager;
    private f changesManager;

    private v authorGroupMap;
    public static final String AUTHOR_GROUP_MAP_PROPERTY = "authorGroupMap";

    private ab rendererStateListeners = new ab();


    /**
     * Instantiates this renderer.
     */
    public CSSRenderer() {
        super();
        viewRoot.setCSSRenderer(this);

        commentManager = new e(this);
        changesManager = new f(this);
    }

    public void init() {
        init(viewRoot.getCSSStyledDocument());
    }

    /**
     * Releases the previous state, initialises the given styled document and
     * notifies the renderer state listeners of the initialisation.
     */
    public void init(o styledDocument) {
        // Any earlier document is released first, so calling init twice detaches the old managers
        // and view before the new document is attached.
        release();

        this.styledDocument = styledDocument;
        // Listeners hear the init notice before the managers and view root are bound to the new
        // document, so they cannot rely on that state yet.
        rendererStateListeners.b(INIT_NOTIFIER);

        Document document = (Document) styledDocument.getDocument();

        // Both managers are bound to the DOM document before the view root is initialised with the
        // styled document.
        commentManager.b(document);
        changesManager.b(document);

        viewRoot.init(styledDocument);
    }

    /**
     * Releases any used resources and notifies the renderer state listeners
     * of the release.
     */
    public void release() {
        // Release runs in the reverse order of init: the view root first, then the managers, then
        // the listeners.
        viewRoot.release();

        // Passing a null document detaches each manager; this also runs on a fresh renderer, when
        // no document was ever set.
        changesManager.b((Document) null);
        commentManager.b((Document) null);

        rendererStateListeners.b(RELEASE_NOTIFIER);

        // The styled document is cleared last, so release listeners can still read it through
        // getStyledDocument.
        styledDocument = null;
    }

    public sb getViewRoot() {
        return viewRoot;
    }

    public o getStyledDocument() {
        return styledDocument;
    }

    public e getCommentManager() {
        return commentManager;
    }

    public f getChangesManager() {
        return changesManager;
    }

    /**
     * Sets the AuthorGroupMap which is used for looking up user information for
     * author references
     * 
     * @param authorGroupMap The new author group map
     */
    public void setAuthorGroupMap(v authorGroupMap) {
        // A property change is fired only when the new map differs from the current one, so
        // setting the same map again stays silent.
        if (!ib.b(authorGroupMap, this.authorGroupMap)) {
            v oldMap = this.authorGroupMap;
            this.authorGroupMap = authorGroupMap;
            firePropertyChange(AUTHOR_GROUP_MAP_PROPERTY, oldMap, authorGroupMap);
        }
    }

    /**
     * Retrieves the AuthorGroupMap used for looking up user information for
     * author references
     * 
     * @return The author group map
     */
    public final v getAuthorGroupMap() {
        return authorGroupMap;
    }

    /**
     * Creates a map that can be used as an AuthorGroupMap.
     */
    public v createDefaultAuthorGroupMap() {
        return new v(8);
    }

    /**
     * Removes the information for all users
     */
    public void clearAuthorGroupMap() {
        // With no map set, clearing does nothing instead of failing.
        if (authorGroupMap != null) {
            authorGroupMap.b();
        }
    }

    public void addRendererStateListener(b_2 l) {
        rendererStateListeners.b(l);
    }

    public void removeRendererStateListener(b_2 l) {
        rendererStateListeners.c(l);
    }

    public com.dallator.xml.core.util.ab getViewInfoRetriever() {
        return viewRoot.getViewInfoRetriever();
    }

    /**
     * Returns the bubble manager used by this CSSRenderer
     * 
     * @return The BubbleManager
     */
    public final k getBubbleManager() {
        // Created lazily on first request and then reused for the life of the renderer.
        if (bubbleManager == null) {
            bubbleManager = new k();
        }
        return bubbleManager;
    }

    /**
     * Returns the current comment configuration
     * 
     * @return The current comment configuration
     */
    public final d getCommentConfig() {
        // Yields null when either the comment style range or its comment list is missing.
        CoreCommentListStyleRange ccls = commentManager.c();
        if (ccls == null) {
            return null;
        }

        CoreCommentList ccl = ccls.getCommentList();
        if (ccl == null) {
            return null;
        }

        return ccl.getCommentConfig();
    }

    /**
     * Returns the current change configuration
     * 
     * @return The current change configuration
     */
    public final b getChangeConfig() {
        // Yields null when either the change style range or its change list is missing.
        CoreChangeListStyleRange ccls = changesManager.c();
        if (ccls == null) {
            return null;
        }

        CoreChangeList ccl = ccls.getChangeList();
        if (ccl == null) {
            return null;
        }

        return ccl.getChangeConfig();
    }

    /**
     * Shared by all listeners; each one registered must be a b_2, or the cast fails at
     * notification time.
     */
    static final class InitNotifier implements ab._b {
        public void b(Object l) {
            ((b_2) l).c();
        }
    }

    static final class ReleaseNotifier implements ab._b {
        public void b(Object l) {
            ((b_2) l).b();
        }
    }
}
