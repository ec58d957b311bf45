/*
 * Combines several InlineFragmentFilter members into one filter that accepts a fragment when every
 * member accepts it (requireAll) or when at least one does. Members live in a list that is created
 * on the first add and set back to null once it is emptied. The group reads this live list on each
 * accepts call. getView instead returns a cached snapshot filter holding the members present when
 * it was built; any add, remove or clear discards that snapshot so the next getView rebuilds it.
 */
package com.dallator.edf.inline;

import com.dallator.edf.block.BlockRange;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

public class FragmentGroup implements InlineFragmentFilter
{
  /**
   * Null means the group is empty; size, getFragment and accepts all treat null as "no members".
   */
  private ArrayList fragments;
  /**
   * False by default, which selects any-of matching; only the constructor sets it.
   */
  private boolean requireAll;
  private FragmentGroupView cachedView;

  public FragmentGroup()
  {
    super();
  }


  public FragmentGroup(boolean requireAll)
  {
    super();
    // With requireAll true, a fragment passes only if every member accepts it; with false, one
    // accepting member is enough.
    this.requireAll = requireAll;
  }


  /**
   * Any change to the list resets the cached view, because the view copies the list at creation;
   * the first add resets it too, since a view may have been made of the empty group.
   */
  public boolean addFragment(InlineFragmentFilter fragment)
  {
    // A null member is ignored and reported as not added.
    if (fragment != null)
    {
      if (fragments == null)
      {
        fragments = new ArrayList();
        cachedView = null;
      }
      else
      {
        cachedView = null;
      }

      // Duplicates are kept, so the same instance added twice is asked twice and needs two
      // removeFragment calls to go.
      return fragments.add(fragment);
    }
    else
    {
      return false;
    }
  }


  /**
   * Returns true if at least one member was added; a null argument throws NullPointerException on
   * size().
   */
  public boolean addAll(FragmentGroup group)
  {
    boolean result = false;

    // The count is taken before the loop, so adding a group to itself doubles its members once
    // instead of looping: 2 members become 4.
    int limit = group.size();

    for (int i = 0; i < limit; i++)
    {
      if (addFragment(group.getFragment(i)))
      {
        result = true;
      }
    }

    return result;
  }


  public boolean removeFragment(InlineFragmentFilter fragment)
  {
    if ((fragments != null) && (fragment != null))
    {
      int size = fragments.size();

      for (int i = 0; i < size; i++)
      {
        // Members are matched by identity, not equals, and only the first occurrence is removed.
        if (fragments.get(i) == fragment)
        {
          fragments.remove(i);

          // reset if empty
          if (fragments.isEmpty())
          {
            // Restores the null-means-empty state that size and accepts rely on.
            fragments = null;
          }

          // reset cache
          cachedView = null;

          return true;
        }
      }
    }

    return false;
  }


  public boolean clear()
  {
    if (fragments != null)
    {
      fragments.clear();
      fragments = null;
      cachedView = null;

      return true;
    }
    else
    {
      return false;
    }
  }


  public int size()
  {
    if (fragments != null)
    {
      return fragments.size();
    }
    else
    {
      return 0;
    }
  }


  public InlineFragmentFilter getFragment(int index)
  {
    if (fragments != null)
    {
      // On a non-empty group, an index outside 0..size-1 throws IndexOutOfBoundsException; on an
      // empty group any index gives null.
      return (InlineFragmentFilter) fragments.get(index);
    }
    else
    {
      return null;
    }
  }


  public InlineFragmentFilter getView()
  {
    if (cachedView == null)
    {
      // A view built while the group is empty holds no members and rejects everything until a
      // later change discards it.
      cachedView = new FragmentGroupView(fragments, requireAll);
    }

    return cachedView;
  }


  @Override
  public boolean accepts(BlockRange block, CaretRange fragment)
  {
    // A null block or fragment, or an empty group, gives false in both modes.
    if ((block != null) && (fragment != null) && (fragments != null))
    {
      int size = fragments.size();

      if (requireAll)
      {
        // Guards against vacuous truth: a require-all group with no members rejects rather than
        // accepts.
        if (size > 0)
        {
          // Stops at the first rejecting member: with members A (accepts), B (rejects), C, only A
          // and B are asked.
          for (int i = 0; i < size; i++)
          {
            if (!((InlineFragmentFilter) fragments.get(i)).accepts(block, fragment))
              return false;
          }

          return true;
        }
      }
      else
      {
        for (int i = 0; i < size; i++)
        {
          if (((InlineFragmentFilter) fragments.get(i)).accepts(block, fragment))
            return true;
        }
      }
    }

    return false;
  }

  // private classes

  private static final class FragmentGroupView implements InlineFragmentFilter
  {
    private final InlineFragmentFilter[] fragmentArray;
    private final boolean requireAllView;

    public FragmentGroupView(List fragments, boolean requireAll)
    {
      super();

      if (fragments != null)
      {
        // Copies the members into an array, so later changes to the group do not reach this view.
        fragmentArray = (InlineFragmentFilter[]) fragments.toArray(new InlineFragmentFilter[fragments.size()]);
      }
      else
      {
        fragmentArray = null;
      }

      requireAllView = requireAll;
    }


    @Override
    public boolean accepts(BlockRange block, CaretRange fragment)
    {
      // Unlike the group, this does not test block for null; a null block is passed on to the
      // members.
      if ((fragment != null) && (fragmentArray != null))
      {
        int limit = fragmentArray.length;

        if (requireAllView)
        {
          if (limit > 0)
          {
            for (int i = 0; i < limit; i++)
            {
              if (!fragmentArray[i].accepts(block, fragment))
                return false;
            }

            return true;
          }
        }
        else
        {
          for (int i = 0; i < limit; i++)
          {
            if (fragmentArray[i].accepts(block, fragment))
              return true;
          }
        }
      }

      return false;
    }
  }
}
