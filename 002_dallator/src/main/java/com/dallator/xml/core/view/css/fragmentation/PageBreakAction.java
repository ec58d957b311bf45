/*
 * Carries out the page break described by the PageBreakInfo context. An overflowing, allowed break
 * inserts a clone of the break box's page after it and adjusts the content with
 * ColumnBreakAdjuster. A non-overflowing break relocates the break box when allowed, or lays it
 * out as a break otherwise. A forced break in paged media also adds a page and marks the following
 * pages with state 2.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class PageBreakAction extends ConfigurableLayout {

  public PageBreakAction(final ViewRoot root) {
    super(root);
  }

  @Override
  public void doRun() {
    if (context.isOverflowing() && context.isAllowed()) {
      // This path returns before the forced-break check, so only one new page is added here.
      insertPageBoxWithClone(context.getBreakBox());
    } else {
      if (!context.isOverflowing()) {
        if (context.isAllowed()) {
          final BoxRelocator relocator = new BoxRelocator(getContext());
          relocator.setNode(context.getBreakBox());
          relocator.setBreakMode(context.getBreakType());
          relocator.setContext(context);
          relocator.run();
        } else {
          final BreakLayout breakLayout = new BreakLayout(getContext());
          breakLayout.setNode(context.getBreakBox());
          breakLayout.setBreakMode(context.getBreakType());
          breakLayout.setContext(context);
          breakLayout.run();
        }

      }
      if (context.isForced() && getContext().isPagedMedia()) {
        // mark the subsequent pages as dirty
        insertPageBox(context.getBreakBox(), context.isAllowed());
      }
    }
  }

  private void insertPageBox(final Box after, final boolean fill) {
    final PageBox page = after.getPageBox();
    invalidateFollowingPages(page, fill);
    final Box parent = page.getParent();
    final Box twin = page.cloneBoxViewNode();
    // With fill true, the current page is marked as well before the new page is inserted.
    parent.insert(twin, page, fill);
  }

  private void insertPageBoxWithClone(final Box origin) {
    final PageBox page = origin.getPageBox();
    final Box parent = page.getParent();
    final PageBox twin = (PageBox) page.cloneBoxViewNode();
    invalidateFollowingPages(page, false);
    parent.insert(twin, page, false);

    // The current page's last content child is given to ColumnBreakAdjuster as both bounds,
    // together with the new page.
    final Box top = page.getLastContentChild();
    final ColumnBreakAdjuster adjuster = new ColumnBreakAdjuster(twin, top, top);
    adjuster.run();
  }

  private void invalidateFollowingPages(PageBox page, final boolean copy) {
    // With copy false, marking starts at the page after the given one. With copy true, the given
    // page is marked too.
    if (!copy) page = (PageBox) page.getNextSibling();
    while (page != null) {
      page.setLayoutState((short) 2);
      page = (PageBox) page.getNextSibling();
    }
  }

  @Override
  public void setContext(PageBreakInfo ctx) {
    this.context = ctx;
    if (ctx != null)
      node = context.getBreakBox();
    else node = null;
  }

  @Override
  public PageBreakInfo getBreakInfo() {
    return context;
  }
    
}
