/*
 * Collects a parameter's description through setters alone; nothing reads it back except toString,
 * which renders it on one line.
 */
package com.melrotra.dmx.connector;

import java.util.List;

/**
 * Description of one connection or channel parameter, for the engine to show and check.
 */
public class ParameterMetadata {

	public enum ParameterType {
		PARAMETER_TYPE_STRING,
		PARAMETER_TYPE_ENUM,
		PARAMETER_TYPE_BOOL,
		PARAMETER_TYPE_NUMBER
	}

	/**
	 * One allowed value of an enumerated parameter.
	 */
	public static class EnumDescription {
		private String dtlKeyword;
		private String displayName;

		public void setDtlKeyword(String dtlKeyword) {
			this.dtlKeyword = dtlKeyword;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public String toString() {
			// Renders one allowed value as keyword=display name, so a list of them prints as
			// [A=Alpha, B=Beta].
			return dtlKeyword + "=" + displayName;
		}
	}

	private String dtlKeyword;
	private ParameterType parameterType;
	private List<EnumDescription> enumDescriptions;
	/**
	 * Defaults to false, so toString shows required only when it has been set.
	 */
	private boolean required;
	private String defaultValue;
	private String shortName;
	private String description;

	public void setDtlKeyword(String dtlKeyword) {
		this.dtlKeyword = dtlKeyword;
	}

	public void setParameterType(ParameterType parameterType) {
		this.parameterType = parameterType;
	}

	/**
	 * The list is kept as given, not copied, so later changes to it show up in toString.
	 */
	public void setEnumDescriptions(List<EnumDescription> enumDescriptions) {
		this.enumDescriptions = enumDescriptions;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Optional parts drop out: keyword PORT, short name Port, NUMBER, required, default 50000
		// and description Server port give PORT (Port) PARAMETER_TYPE_NUMBER required
		// default=50000: Server port; enumerated values would follow the default.
		return dtlKeyword + " (" + shortName + ") " + parameterType + (required ? " required" : "")
				+ (defaultValue != null ? " default=" + defaultValue : "")
				+ (enumDescriptions != null ? " " + enumDescriptions : "") + ": " + description;
	}
}
