package com.zallador.cloudstreams.mapper;

import java.util.Collection;
import java.util.List;

/**
 * This class defines mapping qualifiers/types that are supported for each of the input/output.
 */
public class MapDescriptor {

	/**
	 * Whether this {@link MapDescriptor} describes connections or services.
	 *
	 */
	public enum Category {
		SERVICE("service"), 
		CONNECTION("connection");
		
		private String type;

		private Category(String type) {
			this.type = type;
		}

		/**
		 * Null or empty input defaults to SERVICE; otherwise the match is exact and case-sensitive
		 * against "service" or "connection", and anything else gives null.
		 */
		public static Category getCategory(String input) {
			if (input == null || input.isEmpty()) {
				return Category.SERVICE;
			}
			
			for (Category value : Category.values()) {
				if(value.type.equals(input)) {
					return value;
				}
			}
			return null;
		}
		
	}

	/** The identifier. */
	private CloudStreamsMapType identifier;

	/** The transform to. */
	private CloudStreamsMapType transformTo;

	/** The allowed mappings. */
	private Collection<CloudStreamsMapType> allowedMappings;

	private Collection<CloudStreamsMapType> allowedSources;

	/**
	 * Constructor for the descriptor without a transform target.
	 * 
	 * @param identifier
	 * @param allowedMappings
	 * @param allowedSources
	 */
	public MapDescriptor(CloudStreamsMapType identifier, List<CloudStreamsMapType> allowedMappings,
			List<CloudStreamsMapType> allowedSources) {
		// Delegates with a null transform target, so getTransformTo returns null for descriptors
		// built this way.
		this(identifier, allowedMappings, allowedSources, null);

		this.identifier = identifier;
		this.allowedMappings = allowedMappings;
		this.allowedSources = allowedSources;
	}

	/**
	 * Constructor for {@link MapDescriptor}
	 * 
	 * @param identifier
	 * @param allowedMappings
	 * @param allowedSources
	 * @param transformTo
	 */
	public MapDescriptor(CloudStreamsMapType identifier, Collection<CloudStreamsMapType> allowedMappings,
			Collection<CloudStreamsMapType> allowedSources, CloudStreamsMapType transformTo) {
		this.identifier = identifier;
		this.transformTo = transformTo;
		this.allowedMappings = allowedMappings;
		this.allowedSources = allowedSources;

	}

	/**
	 * Check if a mapping is a supported mapping
	 * 
	 * @param mapType
	 * @return true - if the provided mapping is a supported mapping, false otherwise
	 */
	public boolean isSupportedMapping(CloudStreamsMapType mapType) {
		// allowedMappings must not be null; both constructors store the given collections as they
		// are.
		return allowedMappings.contains(mapType);
	}

	public boolean isSupportedMapping(String mapType) {
		// Unlike getTypeForValue, the name must match a constant exactly ("HEADER", not "header");
		// an unknown name throws IllegalArgumentException.
		CloudStreamsMapType enumType = CloudStreamsMapType.valueOf(mapType);
		return isSupportedMapping(enumType);
	}

	/**
	 * Returns the identifier
	 * 
	 * @return identifier
	 */
	public CloudStreamsMapType getIdentifier() {
		return identifier;
	}

	/**
	 * Returns a list of supported mappings
	 */
	public Collection<CloudStreamsMapType> getSupportedMappings() {
		// Returns the stored collection itself, so changes by callers change this descriptor.
		return allowedMappings;
	}

	/**
	 * Returns the allowed sources.
	 * 
	 * @return a Collection of CloudStreamsMapType
	 */
	public Collection<CloudStreamsMapType> getAllowedSources() {
		return allowedSources;
	}

	/**
	 * Type this value is transformed to.
	 * 
	 * @return the transform target, or null if none
	 */
	public CloudStreamsMapType getTransformTo() {
		return transformTo;
	}

}
