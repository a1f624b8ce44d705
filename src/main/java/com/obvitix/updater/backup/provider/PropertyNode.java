/*
 * Plain public fields that ContactsHandler's builder fills while parsing a vCard line and that are
 * read back when building a ContactInfo.
 */
package com.obvitix.updater.backup.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One parsed property of a VNode: its name, its values split at unescaped ';', its TYPE
 * parameters and its other parameters (upper-case name to value).
 */
public class PropertyNode {
	public String propName;
	public List<String> propValue_vector = new ArrayList<String>();
	/**
	 * A set, so repeated TYPE values collapse into one and their order is lost.
	 */
	public Set<String> paramMap_TYPE = new HashSet<String>();
	/**
	 * A parameter name seen again overwrites the earlier value.
	 */
	public Map<String, String> paramMap = new HashMap<String, String>();
}
