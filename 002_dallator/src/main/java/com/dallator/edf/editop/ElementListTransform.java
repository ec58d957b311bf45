/*
 * Maps one selection list model to another in a single call.
 */
package com.dallator.edf.editop;

public interface ElementListTransform
{
    public SelectionListModel transform (SelectionListModel selection);
}
