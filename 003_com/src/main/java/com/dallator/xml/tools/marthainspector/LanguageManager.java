/*
 * Lists the locales the JVM reports as available, each paired with a descriptive name, sorted by
 * that name and loaded lazily on the first index-based query. It also holds a selected locale as a
 * bound bean property that fires "locale" changes. The inner converter maps between locales and
 * the same descriptive names, reusing the one sorted list, and adds an entry for null.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.util.ObjectUtils;
import com.dallator.util.StringUtil;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.ObjectNameMap;
import com.dallator.util.beans.ObjectNameRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LanguageManager extends BeanObject {
	private Locale locale;
	private boolean localesLoaded;
	/**
	 * Null until loadLocales runs; then holds LocaleEntry objects in display-name order, so every
	 * index taken by the getters below refers to that sorted order, not to the order of
	 * Locale.getAvailableLocales().
	 */
	private ArrayList localeEntries;
	/**
	 * Position of the JVM default locale in the sorted list, or 0 when the default is not among
	 * the available locales.
	 */
	private int defaultLocaleIndex;
	private ObjectNameMap localeConverter = new LocaleConverter();

	public void setLocale(Locale newLocale) {
		// Fires only when ObjectUtils.areEqual reports a different value, so setting the current
		// locale again sends no event.
		if (ObjectUtils.areEqual(newLocale, this.locale) == false) {
			Locale oldValue = this.locale;
			this.locale = newLocale;

			firePropertyChange("locale", oldValue, this.locale);
		}
	}

	public Locale getLocale() {
		return this.locale;
	}

	public ObjectNameMap getLocaleConverter() {
		return this.localeConverter;
	}

	public int getLocaleCount() {
		loadLocales();
		return this.localeEntries.size();
	}

	/**
	 * An index outside 0 to getLocaleCount()-1 throws IndexOutOfBoundsException from the list.
	 */
	public Locale getLocale(int index) {
		loadLocales();
		return ((LocaleEntry) this.localeEntries.get(index)).locale;
	}

	public String getLocaleLanguage(int index) {
		loadLocales();
		return ((LocaleEntry) this.localeEntries.get(index)).locale.getLanguage();
	}

	public String getLocaleCountry(int index) {
		loadLocales();
		return ((LocaleEntry) this.localeEntries.get(index)).locale.getCountry();
	}

	public String getLocaleDisplayName(int index) {
		loadLocales();
		return ((LocaleEntry) this.localeEntries.get(index)).locale.getDisplayName();
	}

	public int getDefaultLocale() {
		loadLocales();
		return this.defaultLocaleIndex;
	}

	private void loadLocales() {
		if (this.localesLoaded == false) {
			// The flag makes the load run once per instance; LocaleConverter also calls this
			// method and shares the same list.
			this.localesLoaded = true;

			Locale[] availableLocales = Locale.getAvailableLocales();
			this.localeEntries = new ArrayList(availableLocales.length);
			// One buffer is reused for every entry; describeLocale clears it before each use.
			StringBuffer tempStr = new StringBuffer();

			for (Locale locale: availableLocales) {
				this.localeEntries.add(new LocaleEntry(locale, describeLocale(locale, tempStr)));
			}

			// Sorting must come before findDefaultLocaleIndex so that the stored index points into
			// the sorted list.
			Collections.sort(this.localeEntries, new LocaleNameComparator());

			this.defaultLocaleIndex = findDefaultLocaleIndex();
		}
	}

	/**
	 * Returns the display name, followed by the display country in brackets when that is
	 * non-empty, or null for a null locale. For example, with an English default locale,
	 * Locale.GERMANY gives "German (Germany) [Germany]", while Locale.GERMAN, which has no
	 * country, gives just "German".
	 */
	private String describeLocale(Locale locale, StringBuffer buffer) {
		String result = null;
		if (locale != null) {
			buffer.delete(0, buffer.length());
			buffer.append(locale.getDisplayName());
			String countryName = locale.getDisplayCountry();
			if (StringUtil.isNotEmpty((CharSequence) countryName)) {
				buffer.append(" [");
				buffer.append(countryName);
				buffer.append("]");
			}
			result = buffer.toString();
		}
		return result;
	}

	private int findDefaultLocaleIndex() {
		int index = 0;
		Locale locale = Locale.getDefault();
		int length = this.localeEntries.size();
		for (int i = 0; i < length; i++) {
			// Exact equals match; when nothing matches, the loop ends and index stays 0, the first
			// sorted entry.
			if (((LocaleEntry) this.localeEntries.get(i)).locale.equals(locale)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private static final class LocaleNameComparator implements Comparator {
		public LocaleNameComparator() {
		}

		public int compare(Object o1, Object o2) {
			// Plain String.compareTo, so the order is case-sensitive and by character code, not
			// locale-aware collation.
			return ((LocaleEntry) o1).displayName.compareTo(((LocaleEntry) o2).displayName);
		}

	}

	private static final class LocaleEntry {
		public Locale locale;
		public String displayName;

		public LocaleEntry(Locale locale, String displayName) {
			super();

			this.locale = locale;
			this.displayName = displayName;
		}
	}

	// Fills its mapping lazily on first use
	private final class LocaleConverter extends ObjectNameRegistry {
		/**
		 * Set before registering, so the registry is filled once even though four methods call
		 * ensureLoaded.
		 */
		private boolean loaded;

		public LocaleConverter() {
		}

		public void ensureLoaded() {
			if (!this.loaded) {
				this.loaded = true;

				loadLocales();

				// Null is registered before any real locale so that a null value still has a
				// readable name.
				register(null, "Unknown Language [null]");

				int length = LanguageManager.this.localeEntries.size();
				for (int i = 0; i < length; i++) {
					LocaleEntry localeEntry = (LocaleEntry) LanguageManager.this.localeEntries.get(i);
					register(localeEntry.locale,
							localeEntry.displayName);
				}
			}
		}

		@Override
		public String getName(Object srcValue) {
			// size, getName, getObject and getObjectAt each fill the registry first, so callers of
			// these need no separate ensureLoaded call.
			ensureLoaded();

			return super.getName(srcValue);
		}

		@Override
		public Object getObject(String stringValue) {
			ensureLoaded();

			return super.getObject(stringValue);
		}

		@Override
		public int size() {
			ensureLoaded();

			return super.size();
		}

		@Override
		public Object getObjectAt(int index) {
			ensureLoaded();

			return super.getObjectAt(index);
		}
	}
}
