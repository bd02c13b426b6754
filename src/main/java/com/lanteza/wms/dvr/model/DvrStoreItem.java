/*
 * Holds one stored item's name, description, base class and property set behind plain getters and
 * setters, and renders all four through a fixed format pattern in toString; no setter checks its
 * argument, so any field can end up null.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem {

	private String name = null;
	private String description = "";
	/**
	 * Starts as a fresh empty property set, so getProperties returns null only after
	 * setProperties(null).
	 */
	private WMSProperties properties = new WMSProperties();
	
	private String baseClass = "";
	
	public DvrStoreItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	
	public String getBaseClass() {
		return this.baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public String toString() {
		// Arguments go to the pattern in the order name, description, base class, properties, so
		// the pattern's placeholders must follow that order.
		return String.format(Base64.toString(596 / 122, ""), new Object[] { this.name, this.description, this.baseClass, this.properties });
	}
	
}
