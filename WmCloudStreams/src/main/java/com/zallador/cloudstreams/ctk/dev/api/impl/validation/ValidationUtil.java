/*
 * Static checks for connector-descriptor fields. Each validateXxx method takes a value and the
 * field name to report, and returns a localized message from ICloudStreamsLogger.CTK_LOG_RES when
 * the value fails, or DevConstants.NULL when it passes; validateParameterStyle returns plain null
 * instead. Most methods stop at the first problem, so a caller gets one message per field, while
 * validateMapping returns a list that can hold several. Allowed values come from enum constants,
 * DevConstants, the supported API levels in VERSION, or, for formatter and builder types, the
 * messageHandlerManager bean fetched from ConfigUtil on each call. getFirstMismatchIndex supports
 * validatePackageName by finding the character where a name stops matching the name pattern.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.validation;

import com.zallador.cloudstreams.ctk.dev.api.VERSION;
import com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants;
import com.zallador.cloudstreams.ctk.dev.api.impl.metadata.ParameterStyleType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.MapServiceType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.metadata.handler.model.XPathType;
import com.zallador.cloudstreams.vs.impl.MessageHandlerManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.wm.lang.ns.NSName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;

import org.apache.http.client.utils.URIBuilder;

public class ValidationUtil {

	/**
	 * A name must start with an ASCII letter, followed only by letters, digits or underscores:
	 * "a_1" matches, while "1a" and "my-pkg" do not.
	 */
	private static final String REGEX_NAME = "^[A-Za-z][A-Za-z_0-9]*$";

	/**
	 * Selects a built-in pattern for getFirstMismatchIndex, so callers need not pass the regex
	 * text themselves.
	 */
	public enum RegexPatternType {
		NAME
	}

	private ValidationUtil() {
	}

	/**
	 * Validates the Name
	 * 
	 * @param name
	 *            name to validate.
	 * @param fieldName
	 *            parameter name to validate
	 * @return returns error strings.
	 */
	public static String validateName(String name, String fieldName) {
		// A missing name is reported with 0550.0036. Only the length error further down is also
		// logged as a warning before it is returned.
		if (null == name || name.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", fieldName);
			return msg.getMessage();
		} else if (name.length() > DevConstants.LENGTH_NAME) {
			LocalizedMessage msg;
			msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0208", fieldName,
					Integer.valueOf(DevConstants.LENGTH_NAME));
			ICloudStreamsLogger.CTK_LOG_RES.logger().warnString(msg.getMessage());
			return msg.getMessage();
		} else {
			return DevConstants.NULL;
		}
	}

	/**
	 * Method to find out first mismatch index
	 * 
	 * @param regexPatternType
	 *            Regex Pattern type
	 * @param input
	 *            String to test
	 * @return -2 if an argument is null, -1 on a full match or an unknown
	 *         pattern type, Integer.MIN_VALUE on error, else first mismatch
	 *         index.
	 */
	public static int getFirstMismatchIndex(RegexPatternType regexPatternType, String input) {
		// Null arguments yield -2 before any regex work, so callers can tell them apart from a
		// full match, which gives -1.
		if (null == regexPatternType || null == input) {
			return -2;
		}

		switch (regexPatternType) {
		case NAME:
			return getFirstMismatchIndex(REGEX_NAME, input);

		}

		// Reached only for an enum constant that has no case above, and the result reads the same
		// as a full match.
		return -1;
	}

	/**
	 * Method to find out first mismatch index
	 * 
	 * @param pattern
	 *            pattern to test
	 * @param input
	 *            String to test
	 * @return -2 if an argument is null, -1 on a full match, Integer.MIN_VALUE
	 *         on error, else first mismatch index.
	 */
	public static int getFirstMismatchIndex(String pattern, String input) {
		if (null == pattern || null == input) {
			return -2;
		}

		try {
			// A malformed pattern throws here, and the catch below turns that into
			// Integer.MIN_VALUE.
			Pattern regexPattern = Pattern.compile(pattern);
			Matcher m = null;

			// Grow the prefix until it can no longer lead to a match
			for (int i = 0; i <= input.length(); i++) {
				m = regexPattern.matcher(input.substring(0, i));
				// A prefix is still viable if it matches, or if the matcher reached its end,
				// meaning more text could complete it. For REGEX_NAME and "ab-c", the prefixes "",
				// "a" and "ab" are viable. "ab-" fails on '-' without reaching the end, so i is 3
				// and the result is 2, the index of '-'.
				if (m.matches() || m.hitEnd()) {
					continue;
				} else {
					return (i - 1);
				}
			}

			// Every prefix stayed viable, so the only question left is whether the whole input
			// matches. If it does not, the input ended too early, and the mismatch is reported at
			// input.length(). With REGEX_NAME, an empty input returns 0 this way.
			if (regexPattern.matcher(input).matches()) {
				return -1;
			}

		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}

		return input.length();
	}

	/**
	 * Validates parameter style
	 * 
	 * @param style
	 *            Format to validate.
	 * @param fieldName
	 *            Parameter name to validate.
	 * @return returns error strings.
	 */
	public static String validateParameterStyle(String style, String fieldName) {
		// The style must equal the toString() of one ParameterStyleType constant exactly. An empty
		// value gets 0550.0210 and an unknown value gets 0550.0211, and both messages list the
		// allowed values.
		LocalizedMessage msg = null;
		if (null == style || style.isEmpty()) {
			msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0210", fieldName,
					Arrays.asList(ParameterStyleType.values()));
			return msg.getMessage();
		} else {
			if (Arrays.stream(ParameterStyleType.values()).noneMatch(x -> x.toString().equals(style))) {
				msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName,
						Arrays.asList(ParameterStyleType.values()));
				return msg.getMessage();
			}
		}
		return null;
	}

	/**
	 * Validates the Display NAME
	 * 
	 * @param displayName
	 *            Name to validate.
	 * @param fieldName
	 *            Parameter name to validate.
	 * @return returns error strings.
	 */
	public static String validateDisplayName(String displayName, String fieldName) {
		// The display name is optional: null or empty passes, and only the
		// DevConstants.LENGTH_NAME limit is enforced.
		if (null == displayName || displayName.isEmpty()) {
			return DevConstants.NULL;
		} else if (displayName.length() > DevConstants.LENGTH_NAME) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0208", fieldName,
					Integer.valueOf(DevConstants.LENGTH_NAME));
			return msg.getMessage();
		}
		return DevConstants.NULL;
	}

	/**
	 * Validates Method
	 * 
	 * @param method
	 *            REST Method to validate.
	 * @param fieldName
	 *            Parameter name to validate.
	 * @return returns error strings.
	 */
	public static String validateMethod(String method, String fieldName) {

		// Uses the same empty/unknown scheme as validateParameterStyle, but against the
		// HttpMethods constants. Each comparison is an exact string match with the constant's
		// toString().
		if (null == method || method.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0210", fieldName,
					Arrays.asList(HttpMethods.values()));
			return msg.getMessage();
		} else {
			if (Arrays.stream(HttpMethods.values()).noneMatch(x -> x.toString().equals(method))) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName,
						Arrays.asList(HttpMethods.values()));
				return msg.getMessage();
			}
		}

		return DevConstants.NULL;

	}

	/**
	 * Validates @Type
	 * 
	 * @param type
	 *            type to validate
	 * @param fieldName
	 *            Parameter to validate
	 * @return returns error strings.
	 */
	public static String validateType(String type, String fieldName) {

		// Uses the same scheme again, with the allowed values taken from ResourceTypeEnum.
		if (null == type || type.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0210", fieldName,
					Arrays.asList(ResourceTypeEnum.values()));
			return msg.getMessage();
		} else {
			if (Arrays.stream(ResourceTypeEnum.values()).noneMatch(x -> x.toString().equals(type))) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName,
						Arrays.asList(ResourceTypeEnum.values()));
				return msg.getMessage();
			}
		}

		return DevConstants.NULL;

	}

	/**
	 * Validates @Path. Braces and dots are removed and the remaining path is
	 * checked to build as a URI.
	 * 
	 * @param urlPath
	 *            Path
	 * @param fieldName
	 *            Parameter to validate
	 * @return returns error strings.
	 */
	public static String validatePath(String urlPath, String fieldName) {

		// A path is optional, so an absent or empty path passes without further checks.
		if (null == urlPath || urlPath.isEmpty()) {
			return DevConstants.NULL;
		}

		// Braces and dots are stripped as literal characters, so template segments are checked as
		// plain text: "{id}.json" becomes "idjson".
		if (urlPath.contains("{")) {
			urlPath = urlPath.replaceAll(Pattern.quote("{"), "");
		}
		if (urlPath.contains("}")) {
			urlPath = urlPath.replaceAll(Pattern.quote("}"), "");
		}
		if (urlPath.contains(".")) {
			urlPath = urlPath.replaceAll(Pattern.quote("."), "");
		}

		// Path is checked with a leading '/'
		if (!urlPath.startsWith("/")) {
			urlPath = "/" + urlPath;
		}

		// DevConstants.DUMMY_HOST goes in as the URI path and the cleaned path as the fragment, so
		// build() fails only when the remaining characters cannot form a URI. For example,
		// "{id}.json" ends up as the fragment "/idjson".
		URIBuilder builder = new URIBuilder();
		builder.setPath(DevConstants.DUMMY_HOST);
		builder.setFragment(urlPath);

		try {
			// Any exception from build() is reported as 0550.0213 for the field. The built URI
			// itself is not kept.
			builder.build();
		} catch (Exception e) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0213", fieldName);
			return msg.getMessage();
		}

		return DevConstants.NULL;
	}

	/**
	 * In the OUT context, only DevConstants.CONTENT_IDATA_TYPE or DevConstants.BINARY pass. In any
	 * other context, BINARY or any inbound response type registered with the messageHandlerManager
	 * bean passes. The empty check runs first, so context is read only for non-empty types.
	 */
	public static String validateMessageFormatterType(String messageFormatterType, String context, String fieldName) {
		LocalizedMessage msg = null;
		if (null == messageFormatterType || messageFormatterType.isEmpty()) {
			msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0212", fieldName);
			return msg.getMessage();
		} else {
			if (context.equals(DevConstants.STR_CONTEXT_OUT)) {
				if (!messageFormatterType.equals(DevConstants.CONTENT_IDATA_TYPE)
						&& !messageFormatterType.equals(DevConstants.BINARY)) {
					msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0213", fieldName);
					return msg.getMessage();
				}
			} else {
				// The manager is fetched by bean name from ConfigUtil on every call. When a type
				// is rejected, its registered types are listed in the 0550.0211 message.
				MessageHandlerManager msghndlrMngr = (MessageHandlerManager) ConfigUtil.getInstance()
						.getBean("messageHandlerManager");
				Set<String> types = null;

				types = msghndlrMngr.getInboundResponseTypes();
				if (!messageFormatterType.equals(DevConstants.BINARY)
						&& types.stream().noneMatch(x -> x.equals(messageFormatterType))) {
					msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName, types);
					return msg.getMessage();
				}
			}

			return DevConstants.NULL;
		}
	}

	/**
	 * Mirrors validateMessageFormatterType with the contexts swapped. In the IN context, only
	 * CONTENT_IDATA_TYPE or BINARY pass. Otherwise, BINARY or a registered outbound request type
	 * passes.
	 */
	public static String validateBuilderType(String builderType, String context, String fieldName) {
		LocalizedMessage msg = null;
		if (null == builderType || builderType.isEmpty()) {
			msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0212", fieldName);
			return msg.getMessage();
		} else {
			if (context.equals(DevConstants.STR_CONTEXT_IN)) {
				if (!builderType.equals(DevConstants.CONTENT_IDATA_TYPE)
						&& !builderType.equals(DevConstants.BINARY)) {
					msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0213", fieldName);
					return msg.getMessage();
				}
			} else {

				MessageHandlerManager msghndlrMngr = (MessageHandlerManager) ConfigUtil.getInstance()
						.getBean("messageHandlerManager");
				Set<String> types = msghndlrMngr.getOutboundRequestTypes();
				// When the manager reports no outbound types (null), every non-empty builder type
				// is accepted.
				if (types != null && !builderType.equals(DevConstants.BINARY)
						&& types.stream().noneMatch(x -> x.equals(builderType))) {
					msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName, types);
					return msg.getMessage();
				}
			}

			return DevConstants.NULL;
		}
	}

	public static String validateResponseCode(String input, String fieldName) {
		String invalidInput = null;
		if (null == input || input.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0212", fieldName);
			return msg.getMessage();
		} else {
			// Codes are separated by commas, and ranges by hyphens; each piece must parse as an
			// int. "200-299,404" splits into "200", "299" and "404" and passes. String.split drops
			// trailing empty pieces, so "200," passes. However, ",200" and "200,,404" produce an
			// empty piece that fails, as does " 404" with its leading space.
			String[] inputArray = input.split("[-,]");
			for (String num : inputArray) {
				try {
					Integer.parseInt(num);
				} catch (Exception e) {
					// The first piece that cannot be parsed is reported with its own text, and
					// checking stops there.
					invalidInput = num;
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0223", invalidInput,
							fieldName);
					return msg.getMessage();
				}
			}
		}
		return DevConstants.NULL;
	}

	/**
	 * Validates the abstract object type
	 * 
	 * @param type
	 *            type to validate
	 * @param fieldName
	 *            Parameter to validate
	 * @return returns error strings.
	 */
	public static String validateAOType(String type, String fieldName) {
		// Abstract object types follow the same scheme, checked against the toString() of the
		// AbstractObjectTypeEnum constants.
		if (type == null || type.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0210", fieldName,
					Arrays.asList(AbstractObjectTypeEnum.values()));
			return msg.getMessage();
		} else if (Arrays.stream(AbstractObjectTypeEnum.values())
				.noneMatch(x -> x.toString().equals(type))) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName,
					Arrays.asList(AbstractObjectTypeEnum.values()));
			return msg.getMessage();
		}
		return DevConstants.NULL;
	}

	/**
	 * Validates the lookup references
	 * 
	 * @param input
	 *            Lookups to validate
	 * @param fieldName
	 *            Parameter to validate
	 * @return returns error strings.
	 */
	public static String validateLookup(List<LookupType> input, String fieldName) {
		LocalizedMessage msg = null;

		// At least one lookup is required. Lookups are then checked in list order, and the first
		// failing lookup ends the check.
		if (null == input || input.isEmpty()) {
			msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0212", fieldName);
			return msg.getMessage();
		} else {

			final String baseFieldName = fieldName;
			for (LookupType lookup : input) {

				// Every lookup is reported under the original fieldName with a single /ref
				// suffix.
				fieldName = baseFieldName + "/ref";

				// Each ref must be present, no longer than DevConstants.LENGTH_NSNAME, and
				// accepted by NSName.validateName. The code treats a ref as valid only when that
				// call returns null.
				if (null == lookup.getRef() || lookup.getRef().isEmpty()) {
					msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", fieldName);
					return msg.getMessage();
				}

				if (lookup.getRef().length() > DevConstants.LENGTH_NSNAME) {
					msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0208", fieldName,
							Integer.valueOf(DevConstants.LENGTH_NSNAME));
					return msg.getMessage();
				}

				String error = NSName.validateName(lookup.getRef());
				if (error != null) {
					msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0217", fieldName);
					return msg.getMessage();
				}

			}
		}
		return DevConstants.NULL;
	}

	/**
	 * Validates @Context
	 * 
	 * @param context
	 *            Context to validate
	 * @param fieldName
	 *            Parameter to validate
	 * @return returns error strings.
	 */
	public static String validateContext(String context, String fieldName) {

		// Only the exact DevConstants.STR_CONTEXT_IN or STR_CONTEXT_OUT values pass, and both
		// error messages show "IN/OUT" as the choices.
		if (null == context || context.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0210", fieldName, "IN/OUT");
			return msg.getMessage();
		} else {
			if (!context.equals(DevConstants.STR_CONTEXT_IN) && !context.equals(DevConstants.STR_CONTEXT_OUT)) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName, "IN/OUT");
				return msg.getMessage();
			}
		}

		return DevConstants.NULL;
	}

	/**
	 * Validates @Mapping element
	 * 
	 * @param map
	 *            Mapping element to validate
	 * @param field
	 *            Parameter to validate
	 * @return returns error strings.
	 */
	public static List<String> validateMapping(ValueType map, String field) {
		// Errors are gathered in this list. Some branches return after a single error, while XPath
		// and service mappings can add several before returning.
		List<String> errors = new ArrayList<String>();

		if (map == null) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", field);
			errors.add(msg.getMessage());
			return errors;
		} else if (map.getType() == null || map.getType().isEmpty()) {
			String type = field + "/type";
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", type);
			errors.add(msg.getMessage());
			return errors;
		} else {
			// The XPath type is matched case-sensitively, while the service type below is matched
			// ignoring case.
			if (DevConstants.MAPPINGS_XPATH.equals(map.getType())) {
				if (map.getContent() == null || map.getContent().isEmpty()) {
					String content = field + "/content";
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", content);
					errors.add(msg.getMessage());
					return errors;
				} else {
					// A missing documentRef is recorded, but checking continues into the content
					// entries.
					if (map.getDocumentRef() == null || map.getDocumentRef().isEmpty()) {
						String docRef = field + "/documentRef";
						LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", docRef);
						errors.add(msg.getMessage());

					}
					// Content is a list of Serializable items, and only JAXBElement entries are
					// examined. Each such value is read as an XPathType that must have non-empty
					// content. Every empty entry adds its own field/content message, so identical
					// messages can repeat.
					for (int i = 0; i < map.getContent().size(); i++) {
						Serializable sourceContent = map.getContent().get(i);
						if (sourceContent instanceof JAXBElement) {
							Object jaxbObject = ((JAXBElement) sourceContent).getValue();
							if (jaxbObject == null || ((XPathType) jaxbObject).getContent() == null
									|| ((XPathType) jaxbObject).getContent().isEmpty()) {
								String content = field + "/content";
								LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", content);
								errors.add(msg.getMessage());
							}
						}
					}
				}
			} else if (DevConstants.MAPPINGS_SERVICE.equalsIgnoreCase(map.getType())) {
				if (map.getContent() == null || map.getContent().isEmpty()) {
					String content = field + "/service/nsName";
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", content);
					errors.add(msg.getMessage());
					return errors;
				} else {
					// Each JAXBElement that holds a MapServiceType must name a service. Every
					// unnamed argument adds one field/service/args/name message, so two unnamed
					// args yield two identical messages.
					for (int i = 0; i < map.getContent().size(); i++) {
						Serializable sourceContent = map.getContent().get(i);
						if (sourceContent instanceof JAXBElement) {
							Object jaxbObject = ((JAXBElement) sourceContent).getValue();
							if (jaxbObject instanceof MapServiceType) {
								String service = field + "/service";
								MapServiceType mapService = ((MapServiceType) jaxbObject);
								if (mapService.getNsName() == null || mapService.getNsName().isEmpty()) {
									String serviceNs = service + "/nsName";
									LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036",
											serviceNs);
									errors.add(msg.getMessage());

								}
								for (MapServiceType.Arg arg : mapService.getArg()) {
									String serviceArgs = service + "/args/name";
									if (arg.getName() == null || arg.getName().isEmpty()) {
										LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036",
												serviceArgs);
										errors.add(msg.getMessage());

									}
								}

							}
						}
					}
				}
			} else {
				// Any other mapping type needs content, except exactly DevConstants.LITERAL, which
				// may be empty.
				if ((map.getContent() == null || map.getContent().isEmpty())
						&& !map.getType().equals(DevConstants.LITERAL)) {
					String content = field + "/content";
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", content);
					errors.add(msg.getMessage());
					return errors;
				}
			}
		}
		return errors;
	}

	public static String validateGroupType(String groupType, String fieldName) {
		// An empty group type gets a message listing the GroupType constants as the allowed
		// values.
		if (null == groupType || groupType.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0210", fieldName,
					Arrays.asList(GroupType.values()));
			return msg.getMessage();
		} else {
			if (Arrays.stream(GroupType.values()).filter(x -> x.toString().equals(groupType)) == null) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName,
						Arrays.asList(GroupType.values()));
				return msg.getMessage();
			}
		}

		return DevConstants.NULL;
	}

	/**
	 * @param description
	 *            Connector description
	 * @param fieldName
	 *            description
	 * @return returns error strings.
	 */
	public static String ValidateDiscription(String description, String fieldName) {
		// A description is optional, and only the DevConstants.LENGTH_DESCRIPTION limit applies.
		if (null != description && !description.isEmpty()) {
			if (description.length() > DevConstants.LENGTH_DESCRIPTION) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0208", fieldName,
						Integer.valueOf(DevConstants.LENGTH_DESCRIPTION));
				return msg.getMessage();
			}
		}
		return DevConstants.NULL;
	}

	public static String validateRuntime(String version, String fieldName) {
		// An absent version passes, but an empty string does not: it fails parseInt and is
		// reported like an unsupported level.
		if (version == null) {
			return DevConstants.NULL;
		}
		int[] versions = VERSION.getSupportedApiLevels();
		// The supported levels are rendered by Arrays.toString as a bracketed, comma-separated
		// list for both error messages.
		String values = Arrays.toString(versions);
		int ver;
		try {
			ver = Integer.parseInt(version);
		} catch (Exception e) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0038", version, fieldName, values);
			return msg.getMessage();
		}

		// A version passes only if its numeric value equals one of the supported levels. Because
		// parseInt accepts leading zeros, "07" counts as 7.
		for (int v : versions) {
			if (v == ver) {
				return DevConstants.NULL;
			}
		}

		LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0038", version, fieldName, values);
		return msg.getMessage();

	}

	public static String validateConnectorID(String id, String fieldName) {
		// The checks run in order: the ID must be present, within DevConstants.LENGTH_NAME, and
		// accepted by NSName.validateName. Only the first failure is reported.
		if (null == id || id.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", fieldName);
			return msg.getMessage();
		} else if (id.length() > DevConstants.LENGTH_NAME) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0208", fieldName,
					Integer.valueOf(DevConstants.LENGTH_NAME));
			return msg.getMessage();
		} else {
			String error = NSName.validateName(id);
			if (error != null) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0217", fieldName);
				return msg.getMessage();
			}
		}
		return DevConstants.NULL;
	}

	public static String validateConnectorType(String connectorType, String fieldName) {
		if (null == connectorType || connectorType.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0210", fieldName, "SOAP/REST");
			return msg.getMessage();
		} else {
			// The type must equal DevConstants.SOAP or DevConstants.REST exactly, and both
			// messages list "SOAP/REST".
			if ((!connectorType.equals(DevConstants.SOAP)) && (!connectorType.equals(DevConstants.REST))) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0211", fieldName, "SOAP/REST");
				return msg.getMessage();
			}
		}
		return DevConstants.NULL;
	}

	/**
	 * @param version
	 *            version string
	 * @param fieldName
	 *            of version
	 * @return returns error strings.
	 */
	public static String validateVersion(String version, String fieldName) {
		// A version string is optional, and only its length is limited, by
		// DevConstants.LENGTH_VERSION.
		if (null == version || version.isEmpty()) {
			return DevConstants.NULL;
		} else if (version.length() > DevConstants.LENGTH_VERSION) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0208", fieldName,
					Integer.valueOf(DevConstants.LENGTH_VERSION));
			return msg.getMessage();
		}

		return DevConstants.NULL;
	}

	/**
	 * @param imageName
	 *            name of image
	 * @param fieldName
	 *            of image
	 * @return returns error strings.
	 */
	public static String validateImage(String imageName, String fieldName) {
		LocalizedMessage msg = null;
		if (null == imageName || imageName.isEmpty()) {
			return DevConstants.NULL;
		} else {
			// The name is lowercased before the suffix check against DevConstants.IMAGE_PNG. The
			// lowered name also appears in the message, so input "Logo.JPG" is reported as
			// "logo.jpg".
			imageName = imageName.toLowerCase();
			if (!(imageName.endsWith(DevConstants.IMAGE_PNG))) {
				msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0215", imageName, DevConstants.IMAGE_PNG);
				return msg.getMessage();
			}
		}
		return DevConstants.NULL;
	}

	/**
	 * @param group
	 *            name of group
	 * @param fieldName
	 *            of group
	 * @return returns error strings.
	 */
	public static String validateGroup(String group, String fieldName) {
		if (null == group || group.isEmpty()) {
			return DevConstants.NULL;
		} else {
			LocalizedMessage msg = null;
			// Groups are limited to 255 characters, a literal number here rather than a
			// DevConstants value.
			if (group.length() > 255) {
				msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0208", fieldName,
						Integer.valueOf(255));
				return msg.getMessage();
			}
		}
		return DevConstants.NULL;
	}

	/**
	 * @param ref
	 *            String of Document Reference
	 * @param fieldName
	 *            Parameter to validate
	 * @return returns error strings.
	 */
	public static String validateDocRef(String ref, String fieldName) {
		LocalizedMessage msg = null;
		// A document reference is required and must be accepted by NSName.validateName, which
		// counts as valid only when it returns null.
		if (null == ref || ref.isEmpty()) {
			msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", fieldName);
			return msg.getMessage();
		} else {
			String error = NSName.validateName(ref);
			if (error != null) {
				msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0217", fieldName);
				return msg.getMessage();
			}
		}
		return DevConstants.NULL;
	}

	/**
	 * Validates the Name
	 * 
	 * @param name
	 *            name to validate.
	 * @param fieldName
	 *            parameter name to validate
	 * @return returns error strings.
	 */
	public static String validatePackageName(final String name, String fieldName) {
		// Applies the same presence and length checks as validateName, including the warning log,
		// and then requires a match with REGEX_NAME.
		if (null == name || name.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", fieldName);
			return msg.getMessage();
		} else if (name.length() > DevConstants.LENGTH_NAME) {
			LocalizedMessage msg;
			msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0208", fieldName,
					Integer.valueOf(DevConstants.LENGTH_NAME));
			ICloudStreamsLogger.CTK_LOG_RES.logger().warnString(msg.getMessage());
			return msg.getMessage();
		} else if (!name.matches(REGEX_NAME)) {
			// The message reports the offending character and its index. For "my-pkg",
			// getFirstMismatchIndex returns 2, so '-' at position 2 is reported.
			int pos = getFirstMismatchIndex(RegexPatternType.NAME, name);
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0209", name.charAt(pos), pos,
					fieldName);
			return msg.getMessage();
		}

		return DevConstants.NULL;
	}

}
