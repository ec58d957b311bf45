package com.dallator.edf.search;

import com.dallator.util.text.TextRange;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A text searcher based on regular expression matching.
 */
final class RegexTextSearcher implements TextSearcher
{

    private CharSequence text;
    private String pattern;
    private boolean matchCase;
    private Matcher matcher;

    @Override
    public void setInput(
            final CharSequence text, final String strPattern,
            final boolean matchCase)
    {
        this.text = text;
        this.pattern = strPattern;
        this.matchCase = matchCase;
        // The matcher is rebuilt for every input; it is null when the pattern does not compile,
        // and find then never matches.
        this.matcher = createMatcher();
    }

    @Override
    public void clear()
    {
        this.text = null;
        this.pattern = null;
        this.matcher = null;
    }

    @Override
    public TextRange find(int position, boolean backward)
    {
        if (this.matcher == null)
            return null;
        if (backward)
        {
            // backward regex search matches the regex at successively earlier
            // start positions until the end of the match changes. The last
            // span with the original end is then the actual result
            TextRange result = null;
            // Moving the start back one character at a time costs one lookingAt per position, so a
            // long text can need many attempts.
            while (position >= 0)
            {
                this.matcher.region(position, this.text.length());
                if (this.matcher.lookingAt())
                {
                    TextRange nextRange = new TextRange(position, this.matcher.end() - position);
                    // The leftmost start whose match still ends where the first found match ended
                    // wins, so the longest match with that end is returned.
                    if (result == null || nextRange.getEnd() == result.getEnd())
                        // first result or a result ending at the same position
                        result = nextRange;
                    else
                        // match ends elsewhere: previous match is the result
                        return result;
                }
                position--;
            }
            // start of the text reached; return the final result
            return result;
        }
        else
        {
            // forward search
            if (position >= 0 && position < this.text.length())
                if (this.matcher.find(position))
                {
                    position = this.matcher.start();
                    return new TextRange(position, this.matcher.end() - position);
                }
        }
        return null;
    }

    private Matcher createMatcher()
    {
        // MULTILINE lets ^ and $ match at line breaks within the view text, not only at its ends.
        int flags = Pattern.MULTILINE;
        if (!this.matchCase)
            flags |= Pattern.CASE_INSENSITIVE;
        try
        {
            return Pattern.compile(this.pattern, flags).matcher(this.text);
        }
        catch (PatternSyntaxException ex)
        {
            // invalid pattern: no matcher
        }
        return null;
    }

}
