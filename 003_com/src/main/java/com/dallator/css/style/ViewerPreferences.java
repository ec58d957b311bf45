package com.dallator.css.style;

import com.dallator.viewer.registry.Options2;
import com.dallator.util.StringUtils;

import java.util.ArrayList;

/**
 * Holds document metadata and viewer display settings, plus the print options.
 */
public class ViewerPreferences {
	public static enum ViewerPreference {
		DIRECTION_L2R, DIRECTION_R2L, HIDE_TOOLBAR, PAGE_LAYOUT_ONE_COLUMN, PAGE_LAYOUT_SINGLE_PAGE, PAGE_LAYOUT_TWO_COLUMN_LEFT, PAGE_LAYOUT_TWO_COLUMN_RIGHT, PAGE_LAYOUT_TWO_PAGE_LEFT, PAGE_LAYOUT_TWO_PAGE_RIGHT
	}

	public static enum Direction {
		TTB, LTR, RTL
	}

	// Viewer Preferences
	private float zoom = 1.0f;
	private boolean fitWindow = false;
	private boolean centerWindow = true;
	private boolean fullScreen = false;
	private String docTitle;
	
	private String fallbackTitle;
	
	private  String author;
	private  String subject;
	private  String keywords;
	private  String creator;
	private  String producer;

	private ArrayList<ViewerPreference> preferenceList;
	private Direction direction = Direction.TTB;

	
	private Options2 printOptions = new Options2();

	private int rotation;

	private boolean highlightingEnabled;

	/**
	 * @return the zoom
	 */
	public float getZoom() {
		return zoom;
	}

	/**
	 * @param zoom
	 *            the zoom to set
	 */
	public void setZoom(float zoom) {
		if (this.zoom != zoom) {
			this.zoom = zoom;
		}
	}

	/**
	 * @param fitWindow
	 *            the fitWindow to set
	 */
	public void setFitWindow(boolean fitWindow) {
		this.fitWindow = fitWindow;
	}

	/**
	 * @return the fitWindow
	 */
	public boolean isFitWindow() {
		return fitWindow;
	}

	/**
	 * @param centerWindow
	 *            the centerWindow to set
	 */
	public void setCenterWindow(boolean centerWindow) {
		this.centerWindow = centerWindow;
	}

	/**
	 * @return the centerWindow
	 */
	public boolean isCenterWindow() {
		return centerWindow;
	}

	/**
	 * @return the fullScreen
	 */
	public boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * @param fullScreen
	 *            the fullScreen to set
	 */
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	/**
	 * @return the title
	 */
	public String getDocTitle() {
		return docTitle;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setDocTitle(String title) {
		this.docTitle = title;
	}

	/**
	 * @return the {@link Options2}
	 */
	public Options2 getOptions() {
		return printOptions;
	}

	/**
	 * @return the fallbackTitle
	 */
	public String getFallbackTitle() {
		return fallbackTitle;
	}

	/**
	 * @param fallbackTitle
	 *            the fallbackTitle to set
	 */
	public void setFallbackTitle(String fallbackTitle) {
		this.fallbackTitle = fallbackTitle;
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * @param author
	 *            the author to set
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject
	 *            the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the keywords
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * @param keywords
	 *            the keywords to set
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * @return the creator
	 */
	public String getCreator() {
		return creator;
	}

	/**
	 * @param creator
	 *            the creator to set
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * @return the producer
	 */
	public String getProducer() {
		return producer;
	}

	/**
	 * @param producer
	 *            the producer to set
	 */
	public void setProducer(String producer) {
		this.producer = producer;
	}

	/**
	 * The list is created on first access, so this never returns null.
	 */
	public ArrayList<ViewerPreference> getPreferenceList() {
		if (preferenceList == null) {
			preferenceList = new ArrayList<ViewerPreference>();
		}
		return preferenceList;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public boolean isHighlightingEnabled() {
		return highlightingEnabled;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * Falls back to fallbackTitle when docTitle is empty, as judged by StringUtils.isEmpty;
	 * fallbackTitle itself may still be null.
	 */
	public String getEffectiveTitle() {
		return StringUtils.isEmpty((CharSequence) docTitle)?fallbackTitle: docTitle;
	}

}
