/*
 * Callback interface built from nested start/end pairs for the whole input, typed records and
 * properties, plus calls that deliver a property's group, name, parameter type, parameter value
 * and value list.
 */
package com.obvitix.updater.backup.provider;

import java.util.List;

public interface VBuilder {
	public void start();

	public void end();

	public void startRecord(String type);

	public void endRecord();

	public void startProperty();

	public void endProperty();

	public void propertyGroup(String group);

	public void propertyName(String name);

	public void propertyParamType(String type);

	public void propertyParamValue(String value);

	public void propertyValues(List<String> values);
}
