package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.FormatBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Controller and filter manager for the inline toolkit.
 */
public final class InlineControllers {

    private InlineToolkit toolkit;
    private HashMap<FormatBase, StyleMatcherBase> controllers;
    private StyleMatcherBase defaultController;
    private ArrayList<InlineFormatSet> filters;

    /**
     * Constructor for package-private construction.
     */
    InlineControllers(InlineToolkit toolkit) {
        if (toolkit == null) {
            throw new IllegalArgumentException("inline toolkit may not be null");
        }
        this.toolkit = toolkit;
        // The constructor always installs an ancestor controller as the default.
        setDefaultController(new AncestorInlineController());
    }


    public InlineToolkit getToolkit() {
        return toolkit;
    }

    public XMLEditorKit getEditorKit() {
        return toolkit.getEditorKit();
    }

    /**
     * Registers a controller for a specific format.
     *
     * @param format    format to handle markup for
     * @param controller    controller implementation to use
     */
    public void register(FormatBase format, StyleMatcherBase controller) {
        if (format != null && controller != null) {
            // A controller belongs to one context at a time; registering it again, even for the
            // same format, throws.
            if (controller.inlineContext != null) {
                throw new IllegalArgumentException(
                        "controller is already in use");
            }
            if (controllers == null) {
                controllers = new HashMap<FormatBase, StyleMatcherBase>();
            }
            StyleMatcherBase previous =
                    controllers.put(format, controller);
            // A replaced controller is detached so it can be registered somewhere else.
            if (previous != null) {
                previous.inlineContext = null;
            }
            // Null arguments are ignored without an error.
            controller.inlineContext = this;
        }
    }

    /**
     * Returns the registered controller for a given format or null.
     */
    public StyleMatcherBase getController(FormatBase format) {
        if (controllers != null) {
            return controllers.get(format);
        }
        return null;
    }

    /**
     * Removes the registered controller for a given format.
     */
    public void unregister(FormatBase format) {
        if (controllers != null) {
            StyleMatcherBase controller =
                    controllers.remove(format);
            if (controller != null) {
                controller.inlineContext = null;
            }
        }
    }

    /**
     * Installs the default controller.
     */
    public void setDefaultController(StyleMatcherBase controller) {
        // Setting the same controller again does nothing, so its context stays as it is.
        if (controller != defaultController) {
            if (defaultController != null) {
                defaultController.inlineContext = null;
            }
            defaultController = controller;
            if (defaultController != null) {
                defaultController.inlineContext = this;
            }
        }
    }

    /**
     * Returns the currently installed default controller.
     */
    public StyleMatcherBase getDefaultController() {
        return defaultController;
    }

    /**
     * Adds a filter for inline processing.
     */
    public void addFilter(InlineFormatSet filter) {
        if (filter != null) {
            if (filters == null) {
                filters = new ArrayList<InlineFormatSet>();
            }
            filters.add(filter);
        }
    }

    /**
     * Removes an inline processing filter.
     */
    public void removeFilter(InlineFormatSet filter) {
        if (filter != null && filters != null) {
            filters.remove(filter);
        }
    }

    /**
     * Returns the number of registered inline fragment filters.
     *
     * @return filter count
     */
    public int getFilterCount() {
        if (filters != null) {
            return filters.size();
        }
        return 0;
    }

    /**
     * Returns an inline filter by index.
     *
     * @param index number, must be in the range [0, count)
     * @return filter at requested position or null if no filter was added
     */
    public InlineFormatSet getFilter(int index) {
        if (filters != null) {
            // Throws for an index outside [0, count) once a filter has been added.
            return filters.get(index);
        }
        return null;
    }
}
