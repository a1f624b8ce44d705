/*
 * Mutable record holding a name, its PropertyNode list, and a parseStatus that starts at 1.
 */
package com.obvitix.updater.backup.provider;

import java.util.ArrayList;

public class VNode {
	public String VName;
	public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
	public int parseStatus = 1;
}
