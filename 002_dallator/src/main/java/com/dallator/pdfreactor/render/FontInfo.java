package com.dallator.pdfreactor.render;

/**
 * An immutable description of a font. Fields not given to a constructor stay null or false.
 */
public class FontInfo {
	private int weight;
	private int style;
	private String family = null;
	private String path = null;
	private boolean embedded = false;

	public FontInfo(int weight, int style) {
		this.weight = weight;
		this.style = style;
	}
	
	public FontInfo(int weight, int style, String family) {
		this.weight = weight;
		this.style = style;
		this.family = family;
	}

	public FontInfo(int weight, int style, String family, String path) {
		this.weight = weight;
		this.style = style;
		this.family = family;
		this.path = path;
	}

	public FontInfo(int weight, int style, String family, String path, boolean embedded) {
		this.weight = weight;
		this.style = style;
		this.family = family;
		this.path = path;
		this.embedded = embedded;
	}

	public int getWeight() {
		return weight;
	}
	
	public int getStyle() {
		return style;
	}
	
	public String getFamily() {
		return family;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isEmbedded() {
		return embedded;
	}
}
