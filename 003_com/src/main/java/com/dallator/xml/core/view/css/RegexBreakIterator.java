/*
 * Finds text break positions from pairs of regex rules, each pair compiled into a zero-width
 * lookbehind/lookahead pattern, with an optional ICU BreakIterator delegate whose boundaries cap
 * each search. next and previous search from the current position toward the delegate's adjacent
 * boundary and take the nearest match start. They then reject that position and search again if
 * any exception pattern matches there. setText must come before navigation: it passes the text to
 * the delegate, resets the position to 0 and drops the cached matchers, which are then created
 * lazily for the new text. A wasPrevious flag tracks the direction, so the delegate is
 * resynchronised with following or preceding when the direction changes.
 */
package com.dallator.xml.core.view.css;

import com.ibm.icu.text.BreakIterator;

import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexBreakIterator extends BreakIterator {
	
	/**
	 * Holds rule arrays made of {lookbehind, lookahead} rows. The hash is computed once in the
	 * constructor, so the arrays must stay unchanged afterwards, or hashCode would no longer match
	 * what equals compares.
	 */
	public static class BreakRules{
		private final String[][] breakRules;
		private final String[][] exceptionRules;
		private final boolean useDelegate;
		private final int hash;
		public boolean loaded = false;
		
		public BreakRules(String[][] breakRules, String[][] exceptionRules,
				boolean useDelegate) {
			super();
			this.breakRules = breakRules;
			this.exceptionRules = exceptionRules;
			this.useDelegate = useDelegate;
			this.hash = computeHash();
		}
		

		private int computeHash() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.deepHashCode(exceptionRules);
			result = prime * result + (useDelegate ? 1231 : 1237);
			result = prime * result + Arrays.deepHashCode(breakRules);
			return result;
		}


		public String[][] getBreakRules() {
			return breakRules;
		}
		public String[][] getExceptionRules() {
			return exceptionRules;
		}
		public boolean isUseDelegate() {
			return useDelegate;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Comparing the cached hashes first rejects most unequal rule sets before the deep
			// array comparisons run.
			if (hash != obj.hashCode())
				return false;
			if (getClass() != obj.getClass())
				return false;
			BreakRules other = (BreakRules) obj;
			if (!Arrays.deepEquals(exceptionRules, other.exceptionRules))
				return false;
			if (useDelegate != other.useDelegate)
				return false;
			if (!Arrays.deepEquals(breakRules, other.breakRules))
				return false;
			return true;
		}
	}

	private final Pattern[] breakPatterns;
	private final Matcher[] breakMatchers;
	private final Pattern[] exceptionPatterns;
	private final Matcher[] exceptionMatchers;
	private final BreakIterator delegate;
	// position==0: before first character
	// position==text.length: after last character
	private int position = -1;
	private CharSequence text = null;
	private boolean wasPrevious = false;
	
	/**
	 * row[0] must be non-null because isEmpty is called on it, while row[1] may be null. A row
	 * with both parts empty leaves a null slot, which getMatcher and the search loops skip. For
	 * example, {"a", "b"} compiles to (?<=a)(?=b), which matches the empty position between a and
	 * b.
	 */
	private Pattern[] compilePatterns(String[][] rules) throws IllegalArgumentException{
		if (rules==null) return null;
		Pattern[] result = new Pattern[rules.length];
	   	for (int i=0; i<rules.length;i++){
	        	StringBuilder sb = new StringBuilder();
	        	
	        	if (!rules[i][0].isEmpty()){
	        		sb.append("(?<=");
					sb.append(rules[i][0]);
					sb.append(")");
	        	}
	        	String lh = rules[i][1];
	        	if (lh!=null && !lh.isEmpty()){
		        	sb.append("(?=");
					sb.append(lh);
					sb.append(")");
	        	}
	        	if (sb.length()>0){
					try{
						//if this fails, retry with * -> {0,1000000} and + -> {1,1000000}
						result[i] = Pattern.compile(sb.toString(),
			        		Pattern.MULTILINE
		        		);
					}catch (PatternSyntaxException e) {
						// Java lookbehind needs a bounded maximum length, so unbounded repetition
						// is rewritten and compiled again. A second failure propagates as
						// PatternSyntaxException, which is an IllegalArgumentException.
						result[i] = Pattern.compile(sb.
										toString().
										replace("*","{0,1000000}").
										replace("+","{1,1000000}"),
										Pattern.MULTILINE);
					}
	        	}
        	}
	   	return result;
	}
	
	public RegexBreakIterator(BreakRules breakRules, BreakIterator delegate) 
			throws IllegalArgumentException{
		// Break rules must be non-null, since breakPatterns.length is read next; only the
		// exception rules may be null.
		breakPatterns = compilePatterns(breakRules.getBreakRules()); 
		exceptionPatterns = compilePatterns(breakRules.getExceptionRules()); 
		breakMatchers = new Matcher[breakPatterns.length];
		if (exceptionPatterns!=null)
			exceptionMatchers = new Matcher[exceptionPatterns.length];
		else
			exceptionMatchers = null;
		// The delegate is kept only when the rules ask for it; otherwise searches run to the text
		// end or start.
		if (delegate!=null && breakRules.isUseDelegate()){
			this.delegate = delegate;
		}
		else
			this.delegate=null;
	};

	
	/**
	 * Matchers are bound to the current text and cached per index until applyText clears them; exc
	 * selects the exception set.
	 */
	private Matcher getMatcher(int num, boolean exc){

		Pattern[] related;
		Matcher[] matchers;
		if (exc){
			related = exceptionPatterns;
			matchers = exceptionMatchers;
		}
		else {
			related = breakPatterns;
			matchers = breakMatchers;
		}
		Matcher ret = matchers[num]; 
		if (ret==null && related[num]!=null){
			ret=related[num].matcher(text);
			// Without transparent bounds, the lookarounds could not see the text outside the
			// narrow regions set below.
			ret.useTransparentBounds(true); //for lookaheads outside the region 
			matchers[num]=ret;
		}
		return ret;
	}
	

	//overriding methods
	
	@Override
	public int last() {
		if (text == null) {
			position = -1;
		} else {
			if (delegate!=null) delegate.last(); 
			position = text.length();
		}
		return position;
	}

	@Override
	public int current() {
		return position;
	}

	@Override
	public int first() {
		if (text == null) {
			position = -1;
		} else {
			if (delegate!=null) delegate.first(); 
			position = 0;
		}
		return position;
	}

	/**
	 * Repeats single steps and stops early once a step yields -1; for example, next(-2) calls
	 * previous twice.
	 */
	@Override
	public int next(int n) {
		if (n == 0) {
			return position;
		} 
		boolean modePrevious = (n < 0);
		while (n != 0) {
			if (modePrevious) {
				previous();
				n++;
			} else {
				next();
				n--;
			}
			if (position == -1) {
				break;
			}
		}
		return position;
	}

	@Override
	public int next() {
		// Starting at the text end or at -1 yields -1, which reports that no further boundary
		// exists.
		if (text == null || position == text.length() || position == -1) {
			return position = -1;
		}
		boolean exception;
		do {
			if (position == text.length()) {
				return position;
			}
			exception=false;
			int nextDel;
			if (delegate!=null){
				// If the delegate's current boundary is already ahead of position, it is reused;
				// if it equals position, the delegate is advanced.
				if (wasPrevious){
					wasPrevious=false; //don't look for "previous" breaks in the delegate
					nextDel=delegate.following(position);
				}
				else if (delegate.current()==position)
					nextDel=delegate.next();
				else
					nextDel=delegate.current();
				if (nextDel==-1) nextDel=text.length();
			}
			else
				nextDel=text.length();
			int nextRegex = nextDel;
			// Starting the region one past the current position stops a zero-width match there
			// from returning the same boundary; for example, from 3 the search covers 4 up to the
			// bound.
			position++; //disable empty matches
			for (int i=0; i<breakPatterns.length; i++){
				Matcher current= getMatcher(i, false);
				if (current!=null){
					current.region(position, nextRegex); 
					if (current.find())
						nextRegex = Math.min(current.start(), nextRegex);
				}
			}
			// If no pattern matched, this lands on the delegate boundary or the text end, which
			// still goes through the exception check.
			position = nextRegex;
			if (exceptionPatterns!=null)
				for (int i=0; i<exceptionPatterns.length && !exception; i++){
					Matcher current = getMatcher(i, true);
					if (current!=null){
						// With an empty region, matches() succeeds only when the zero-width
						// exception pattern fits at exactly this position.
						current.region(position, position);
						if (current.matches())
							exception=true;
					}
				}
			
		} while (exception && position!=-1);//do next positioning
		return position;
	}

	@Override
	public int following(int offset) {
		if (text == null) {
			position = -1;
		} else {
			// Setting position and then calling next gives the first break strictly after offset.
			position = offset;
			if (delegate!=null)
				delegate.following(offset);
			next();
		}
		return position;
	}

	@Override
	public int previous() {
		if (text == null || position == 0 || position == -1) {
			position = -1;
			return position;
		}
		boolean exception;
		do {
			if (position == 0) {
				return position;
			}
			exception=false;
			int prevDelegate;
			if (delegate!=null){
				if (!wasPrevious){ //notify that we are in mode "previous"
					wasPrevious = true;
					prevDelegate=delegate.preceding(position);
				}
				else if ( delegate.current()==position)
					prevDelegate=delegate.previous();
				else
					prevDelegate=delegate.current();
					// A delegate result of -1 is clamped to 0 so the regex region starts at the
					// text start.
					if (prevDelegate==-1) prevDelegate=0;
			}
			else
				prevDelegate=0;
			int prevRegex = prevDelegate;
			position--;
			for (int i=0; i<breakPatterns.length; i++){
				Matcher current= getMatcher(i, false);
				if (current!=null){
					current.region(prevRegex, position);
					// Every match in the region is scanned and the largest start is kept, giving
					// the nearest break before the old position.
					while (current.find())
						prevRegex = Math.max(current.start(), prevRegex);
				}
			}
			position = prevRegex;
			if (exceptionPatterns!=null)
				for (int i=0; i<exceptionPatterns.length && !exception; i++){
					Matcher current = getMatcher(i, true);
					if (current!=null){
						current.region(position, position);
						if (current.matches())
							exception=true;
					}
				}
			
		} while (exception && position!=-1); //need to subtract again
		return position;
	}
	
	@Override
	public void setText(String newText) {
		if (delegate!=null) delegate.setText(newText); 
		applyText(newText);
	}
	
	@Override
	public void setText(CharSequence text) {
		//Strings go to the String overload
		if (text instanceof String) {
			setText((String) text);
			return;
		}
		if (delegate!=null) delegate.setText(text); 
		applyText(text);
	}
	
	/**
	 * The cached matchers were created on the old text, so they are discarded here; position 0
	 * counts as the first boundary.
	 */
	private void applyText(CharSequence text){
		this.text=text;
		position=0;
		wasPrevious = false;
		//clear matchers
		for (int i=0; i<breakMatchers.length;i++)
			breakMatchers[i]=null; 
		if (exceptionMatchers!=null)
			for (int i=0; i<exceptionMatchers.length;i++)
				exceptionMatchers[i]=null; 
	}
	
	@Override
	public boolean isBoundary(int offset) {
		// Text must already be set. The text end always counts as a boundary. Otherwise, a
		// delegate boundary or any break pattern matching at offset qualifies it, and any
		// exception pattern matching there vetoes it.
		if (offset > text.length() || offset < 0) {
			return false;
		}
		if (offset == text.length()) {
			return true; 
		}
		boolean ret = false;
		if (delegate!=null) ret = delegate.isBoundary(offset); 
		if (!ret){
			for (int i=0; i<breakPatterns.length; i++){
				Matcher current= getMatcher(i, false);
				if (current!=null){
					current.region(offset, offset); 
					if (current.matches()){
						ret=true;
						break;
					}
				}
			}
		}
		if (!ret) return false;
		if (exceptionPatterns!=null)
			for (int i=0; i<exceptionPatterns.length; i++){
				Matcher current = getMatcher(i, true);
				if (current!=null){
					current.region(offset, offset);
					if (current.matches())
						return false;
				}
			}
		return ret;
	}

	
	//unsupported
	
	@Override
	public void setText(CharacterIterator newText) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CharacterIterator getText() {
		throw new UnsupportedOperationException();
	}
}
