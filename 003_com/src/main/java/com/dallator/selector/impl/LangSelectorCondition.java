/*
 * Holds the language argument of a :lang() pseudo class and writes it back as CSS text. The
 * argument is kept exactly as given, and the condition counts at attribute-level specificity.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.style.output.CssSerializable;
import com.dallator.style.output.CssWriter;
import com.dallator.w3c.css.sac.LangCondition;

import java.io.Serializable;

/**
 * A condition for the pseudo class "lang" such as ":lang(fi)".
 */
public class LangSelectorCondition extends AbstractCondition implements LangCondition, CssSerializable, Serializable {

	private static final long serialVersionUID = 1701599531953055387L;

	private String lang;

	public LangSelectorCondition(String lang) {
		setLang(lang);
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	@Override
	public short getConditionType() {
		return SAC_LANG_CONDITION;
	}

	@Override
	public String getLang() {
		return lang;
	}

	@Override
	public void appendCssText(StringBuilder result, CssWriter writer) {
		result.append(":lang(");
		String lang = getLang();
		// A null language still writes the parentheses, giving ":lang()".
		if (lang != null) {
			result.append(lang);
		}
		result.append(")");
	}

	@Override
	public SpecificityImpl specificity() {
		// Level B is the same level the attribute conditions in this package return.
		return SpecificityImpl.SPECIFICITY_B;
	}

	@Override
	public boolean isIdLike() {
		return false;
	}
}
