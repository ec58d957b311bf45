package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.SectionList;

/**
 * CoreChangeList is a convenient class that contains a ChangeConfig as
 * well as a ChangeCollector.
 */
public class CoreChangeList extends SectionList {

	/**
	 * Created lazily on first request and kept for the list's lifetime.
	 */
	private ChangeCollector changeCollector;


	/**
	 * Uses the shared default change configuration.
	 */
	public CoreChangeList() {
		this(ChangeConfig.DEFAULT);
	}

	public CoreChangeList(SectionConfig sectionConfig) {
		setSectionConfig(sectionConfig);
	}

	/**
	 * Sets the given <code>sectionConfig</code>. Note that the
	 * <code>sectionConfig</code> has to be an instance of
	 * {@link ChangeConfig} (or <code>null</code>).
	 *
	 * @param sectionConfig the section config, must be an instance of
	 * 		{@link ChangeConfig} (or <code>null</code>).
	 *
	 * @throws IllegalArgumentException if the given <code>sectionConfig</code>
	 * 		is not <code>null</code> and not an instance of
	 * 		{@link ChangeConfig}
	 */
	@Override
	public void setSectionConfig(SectionConfig sectionConfig) {
		if (sectionConfig != null && !(sectionConfig instanceof ChangeConfig)) {
			throw new IllegalArgumentException("section config is not an instance of " + ChangeConfig.class.getName());
		}
		super.setSectionConfig(sectionConfig);
	}

	public ChangeConfig getChangeConfig() {
		return (ChangeConfig)getSectionConfig();
	}

	/**
	 * Lazy creation is not synchronized.
	 */
	public final ChangeCollector getChangeCollector() {
		if (changeCollector == null) {
			changeCollector = new ChangeCollector(this);
		}
		
		return changeCollector;

	}

}
