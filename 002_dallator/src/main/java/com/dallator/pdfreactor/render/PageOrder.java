/*
 * Turns a page selection spec into an array of 1-based page numbers for a document of pageCount
 * pages. The constructor first runs hasValidOrder. It accepts the keywords REVERSE, EVEN, ODD,
 * BOOKLET and BOOKLET_RTL, in any case, outright. For any other spec it counts the pages a comma
 * list would select and allocates pageOrder at that size, and parseOrder then fills that array.
 * The two passes over a comma list must follow identical rules, because parseOrder writes into the
 * array sized by the count. A list that selects nothing leaves a zero-length array, and parseOrder
 * is not run.
 */
package com.dallator.pdfreactor.render;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageOrder
{
    /**
     * Holds the spec as given; hasValidOrder overwrites it with whitespace removed when it is not
     * one of the keywords.
     */
    private String pageSpec;
    private int pageCount;
    /**
     * Result of the constructor; in the booklet layouts, -1 marks a blank padding slot rather than
     * a page.
     */
    private int[] pageOrder;

    public PageOrder(String spec, int pageCount)
    {
        this.pageSpec = spec;
        this.pageCount = pageCount;

        if (hasValidOrder())
        {
            parseOrder(spec, pageCount);
        }
    }

    /**
     * Returns the field itself, so callers share the same array.
     */
    public int[] getPageOrder()
    {
        return pageOrder;
    }

    private void parseOrder(String spec, int pageCount)
    {
        if (spec.equalsIgnoreCase("REVERSE"))
        {
            pageOrder = new int[pageCount];

            for (int i=0; i<pageCount; i++)
            {
                // Fills from the back: with 3 pages, i=0 writes 1 into slot 2, giving [3, 2, 1].
                pageOrder[pageCount-i-1] = i+1;
            }
        }
        else if (spec.equalsIgnoreCase("EVEN"))
        {
            // Integer division drops a trailing odd page from the size: 5 pages give 2 slots,
            // filled as [2, 4].
            pageOrder = new int[pageCount / 2];
            int j = 0;
            for (int i=2; i<=pageCount; i=i+2)
            {
                pageOrder[j] = i;
                j++;
            }
        }
        else if (spec.equalsIgnoreCase("ODD"))
        {
            // Rounds up so a final odd page fits: 5 pages give 3 slots, filled as [1, 3, 5].
            pageOrder = new int[(pageCount + 1) / 2];
            int j = 0;
            for (int i=1; i<=pageCount; i=i+2)
            {
                pageOrder[j] = i;
                j++;
            }
        }
        else if (spec.equalsIgnoreCase("BOOKLET"))
        {
            int count = pageCount;
            // Pads the count up to a multiple of 4, because each pass of the loop writes one sheet
            // of four slots: 5 becomes 8, and 8 stays 8.
            count += (4 - (pageCount % 4)) % 4;
            pageOrder = new int[count];

            // p walks up from the first page and r walks down from the padded last; each pass
            // writes r, p, p+1 and r-1, and the loop stops once they meet. Any number above
            // pageCount becomes -1. Trace for 5 pages: [-1, 1, 2, -1, -1, 3, 4, 5].
            for (int i=0, p=1, r=count; p<r; i+=4)
            {
                pageOrder[i] = (r > pageCount) ? -1 : r;

                r--;
                if (p > pageCount)
                {
                    pageOrder[i+1] = -1;
                }
                else
                {
                    pageOrder[i+1] = p;
                }

                p++;
                if (p > pageCount)
                {
                    pageOrder[i+2] = -1;
                }
                else
                {
                    pageOrder[i+2] = p;
                }

                p++;
                if (r > pageCount)
                {
                    pageOrder[i+3] = -1;
                }
                else
                {
                    pageOrder[i+3] = r;
                }

                r--;
            }
        }
        else if (spec.equalsIgnoreCase("BOOKLET_RTL"))
        {
            int count = pageCount;
            count += (4 - (pageCount % 4)) % 4;
            pageOrder = new int[count];

            // Uses the same pairing as BOOKLET but writes from the end of the array backwards, so
            // the result is the BOOKLET order reversed: 5 pages give [5, 4, 3, -1, -1, 2, 1, -1].
            for (int i=count-1, p=1, r=count; p<r; i-=4)
            {
                pageOrder[i] = (r > pageCount) ? -1 : r;

                r--;
                if (p > pageCount)
                {
                    pageOrder[i-1] = -1;
                }
                else
                {
                    pageOrder[i-1] = p;
                }

                p++;
                if (p > pageCount)
                {
                    pageOrder[i-2] = -1;
                }
                else
                {
                    pageOrder[i-2] = p;
                }

                p++;
                if (r > pageCount)
                {
                    pageOrder[i-3] = -1;
                }
                else
                {
                    pageOrder[i-3] = r;
                }

                r--;
            }
        }
        else
        {
            SpecMatcher matcher = new SpecMatcher();

            // Whitespace is stripped here as well, so each segment is the same one
            // countSelectedPages counted; p is the next free index in the preallocated pageOrder.
            String spec2 = spec.replaceAll("\\s+", "");

            String[] ranges = spec2.split(",");

            int p = 0;

            for (int i=0; i<ranges.length; i++)
            {
                ranges[i] = ranges[i].trim();

                matcher.match(ranges[i]);

                // Range is tested before repeat and single because find() looks for a match
                // anywhere in the segment, and the single-number pattern would also hit the digits
                // of "3-5" or "3*2".
                if (matcher.rangeMatcher.find())
                {
                    // Range
                    String[] range = ranges[i].split("-");

                    int start = Integer.parseInt(range[0].trim());
                    int end = Integer.parseInt(range[1].trim());

                    // Bounds above the page count are clamped to the last page, so with 5 pages
                    // "2-9" yields 2, 3, 4, 5; a bound of 0 drops the whole segment.
                    if (start > pageCount)
                    {
                        start = pageCount;
                    }

                    if (end > pageCount)
                    {
                        end = pageCount;
                    }

                    if (start>0 && end>0)
                    {
                        // A descending range is emitted backwards, so "5-2" gives 5, 4, 3, 2;
                        // equal bounds take this branch too and give one page.
                        if (start<end)
                        {
                            for (int s=0; s<((end - start) + 1); s++)
                            {
                                pageOrder[p] = start + s;
                                p++;
                            }
                        }
                        else
                        {
                            for (int e=0; e<((start - end) + 1); e++)
                            {
                                pageOrder[p] = start - e;
                                p++;
                            }
                        }
                    }
                }
                else if (matcher.repeatMatcher.find())
                {
                    // Repeat
                    String[] repeat = ranges[i].split("\\*");

                    int page = Integer.parseInt(repeat[0].trim());
                    int count = Integer.parseInt(repeat[1].trim());

                    // Emits the page count times, so "3*2" gives 3, 3; a page outside 1..pageCount
                    // or a count below 1 adds nothing.
                    if (page>0 && page<=pageCount && count>0)
                    {
                        for (int c=0; c<count; c++)
                        {
                            pageOrder[p] = page;
                            p++;
                        }
                    }
                }
                else if (matcher.singleMatcher.find())
                {
                    // Single
                    int page = Integer.parseInt(ranges[i].trim());

                    // Pages outside 1..pageCount are skipped, exactly as the counting pass skips
                    // them.
                    if (page>0 && page<=pageCount)
                    {
                        pageOrder[p] = page;
                        p++;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the comma-list branch of parseOrder but only sums how many entries each segment will
     * add. Any change to one must be made to the other, or parseOrder will write past the array or
     * leave trailing zeros.
     */
    private int countSelectedPages(String[] ranges)
    {
        SpecMatcher matcher = new SpecMatcher();
        int count = 0;

        for (int i=0; i<ranges.length; i++)
        {
            matcher.match(ranges[i]);

            if (matcher.rangeMatcher.find())
            {
                // Range
                String[] range = ranges[i].split("-");

                int start = Integer.parseInt(range[0].trim());
                int end = Integer.parseInt(range[1].trim());

                if (start > pageCount)
                {
                    start = pageCount;
                }

                if (end > pageCount)
                {
                    end = pageCount;
                }

                if (start>0 && end>0)
                {
                    if (start<end)
                    {
                        count += (end - start) + 1;
                    }
                    else
                    {
                        count += (start - end) + 1;
                    }
                }
            }
            else if (matcher.repeatMatcher.find())
            {
                // Repeat
                String[] repeat = ranges[i].split("\\*");

                int page = Integer.parseInt(repeat[0].trim());
                int repeatCount = Integer.parseInt(repeat[1].trim());

                if (page>0 && page<=pageCount && repeatCount>0)
                {
                    count += repeatCount;
                }
            }
            else if (matcher.singleMatcher.find())
            {
                // Single
                int page = Integer.parseInt(ranges[i].trim());

                if (page>0 && page<=pageCount)
                {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Keywords are accepted without looking at pageCount. For any other spec, this method also
     * allocates pageOrder, and the constructor relies on that before it calls parseOrder.
     */
    private boolean hasValidOrder()
    {
        if (pageSpec.equalsIgnoreCase("REVERSE")
            || pageSpec.equalsIgnoreCase("EVEN")
            || pageSpec.equalsIgnoreCase("ODD")
            || pageSpec.equalsIgnoreCase("BOOKLET")
            || pageSpec.equalsIgnoreCase("BOOKLET_RTL"))
        {
            return true;
        }
        else
        {
            // Remove whitespaces
            pageSpec = pageSpec.replaceAll("\\s+", "");

            // Extract ranges
            String[] ranges = pageSpec.split(",");

            // Count selected pages
            int selectedPages = countSelectedPages(ranges);

            // Check if such pages exist
            pageOrder = new int[selectedPages];

            // A spec that selects no page, such as "0", or "9" with 5 pages, returns false, and
            // getPageOrder then gives an empty array.
            if (pageOrder.length > 0)
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Holds one matcher for each segment form; match must be called for each segment before the
     * three matcher fields are read.
     */
    private class SpecMatcher
    {
        private String rangeRegex = "\\d+[-]\\d+";
        private String repeatRegex = "\\d+[\\*]\\d+";
        private String singleRegex = "\\d+";

        private Pattern rangePattern = Pattern.compile(rangeRegex);
        private Pattern repeatPattern = Pattern.compile(repeatRegex);
        private Pattern singlePattern = Pattern.compile(singleRegex);

        private Matcher rangeMatcher;
        private Matcher repeatMatcher;
        private Matcher singleMatcher;

        public SpecMatcher()
        {
            super();
        }

        public void match(String spec)
        {
            rangeMatcher = rangePattern.matcher(spec);
            repeatMatcher = repeatPattern.matcher(spec);
            singleMatcher = singlePattern.matcher(spec);
        }
    }
}
