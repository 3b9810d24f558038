package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A lookup of a connector descriptor: its name, the service that serves it, and its arguments,
 * each taking its value from a header, a parameter, the request body (XPATH), the pipeline (IDATA)
 * or a literal.
 */
public class LookupModel {

	/**
	 * The kinds of target a lookup can be mapped to, by the names the mappings use.
	 */
	public enum TargetType {
		IDATA, HEADER, COOKIE, XPATH, LITERAL, LOOKUP, PARAMETER, SERVICE
	}

	/**
	 * Where an argument takes its value from.
	 */
	public enum ArgType {
		HEADER, PARAMETER, XPATH, IDATA, LITERAL
	}

	/**
	 * One argument: the path of its value and where that path points.
	 */
	public static class ArgTypeModel {
		private final String path;
		private final ArgType type;

		public ArgTypeModel(String path, ArgType type) {
			this.path = path;
			this.type = type;
		}

		public String getPath() {
			return path;
		}

		public ArgType getType() {
			return type;
		}
	}

	private final String lookupName;
	private final String displayName;
	private final String ref;
	private final String type;
	private final MappingsModel.SOURCE sourceType;
	private final Map<String, ArgTypeModel> argumentMap = new LinkedHashMap<String, ArgTypeModel>();

	/**
	 * Reads name, displayName, ref, type and the "args" array (name, type, path) of a lookup
	 * document. An argument with an unknown type is treated as a literal.
	 */
	public LookupModel(IData lookup, MappingsModel.SOURCE sourceType) {
		this.sourceType = sourceType;
		IDataMap map = new IDataMap(lookup);
		this.lookupName = map.getAsString("name");
		this.displayName = map.getAsString("displayName");
		this.ref = map.getAsString("ref");
		this.type = map.getAsString("type");
		IData[] args = map.getAsIDataArray("args");
		if (args != null) {
			for (IData arg : args) {
				if (arg == null) {
					continue;
				}
				IDataMap argMap = new IDataMap(arg);
				String argName = argMap.getAsString("name");
				if (argName == null) {
					continue;
				}
				argumentMap.put(argName, new ArgTypeModel(argMap.getAsString("path"), argType(argMap.getAsString("type"))));
			}
		}
	}

	private static ArgType argType(String type) {
		if (type != null) {
			try {
				return ArgType.valueOf(type.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				// falls through to LITERAL
			}
		}
		return ArgType.LITERAL;
	}

	public String getLookupName() {
		return lookupName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRef() {
		return ref;
	}

	public String getType() {
		return type;
	}

	public MappingsModel.SOURCE getSourceType() {
		return sourceType;
	}

	/**
	 * The arguments by name, in document order; read-only.
	 */
	public Map<String, ArgTypeModel> getArgumentMap() {
		return Collections.unmodifiableMap(argumentMap);
	}
}
