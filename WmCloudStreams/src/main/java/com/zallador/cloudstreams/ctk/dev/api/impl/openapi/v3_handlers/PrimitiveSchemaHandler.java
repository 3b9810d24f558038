/*
 * Turns one primitive OpenAPI schema into a single namespace field. processSchema picks a builder
 * by the schema's class, and the builder creates the field with a fixed type code and, for some
 * kinds, a wrapper code, enum options or hints. getNSField hands that field back, so processSchema
 * must run first; on a fresh handler getNSField otherwise returns null. Date-time, email and file
 * schemas reuse the string builder, so they get the same field shape and enum handling as plain
 * strings.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSType;

import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.ByteArraySchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.EmailSchema;
import io.swagger.v3.oas.models.media.FileSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.PasswordSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class PrimitiveSchemaHandler implements ISchemaHandler {
	private String modelName;
	private Schema model;
	/**
	 * Output of processSchema; stays null until a branch of the dispatch matches, and each
	 * matching call replaces it with a new field.
	 */
	private NSField modelNSField;

	public PrimitiveSchemaHandler(String modelName, Schema model) {
		this.modelName = modelName;
		this.model = model;
	}

	@Override
	public void processSchema() {
		// The chain stops at the first class that matches, so a schema that is an instance of more
		// than one of these classes takes the earliest branch; a schema matching none leaves
		// modelNSField as it was.
		if (model instanceof StringSchema) {
			processStringSchema();
		} else if (model instanceof IntegerSchema) {
			processIntegerSchema();
		} else if (model instanceof BooleanSchema) {
			processBooleanSchema();
		} else if (model instanceof ByteArraySchema) {
			processByteArraySchema();
		} else if (model instanceof DateSchema) {
			processDateSchema();
		} else if (model instanceof DateTimeSchema) {
			// No openapi to NS datatype - translation for DateTimeSchema assuming as string
			// type
			processStringSchema();
		} else if (model instanceof EmailSchema) {
			// String with 'email' in format field:"email"
			processStringSchema();
		} else if (model instanceof FileSchema) {
			// TODO: No openapi3 to NS datatype - translation for FileSchema
			processStringSchema();
		} else if (model instanceof NumberSchema) {
			processNumberSchema();
		} else if (model instanceof PasswordSchema) {
			processPasswordSchema();
		} else if (model instanceof UUIDSchema) {
			// TODO: UUID has to mapped to other than string
			processUUIDSchema();
		}
	}

	@Override
	public NSField getNSField() {
		return modelNSField;
	}

	private void processStringSchema() {
		modelNSField = new NSField(Namespace.current(), NSType.create("record"), modelName, 1, 0);
		// Enum values become the field's allowed string options; a null or empty enum leaves the
		// field without options.
		List<String> allowedValues = model.getEnum();
		if (allowedValues != null && allowedValues.size() > 0) {
			modelNSField.setStringOptions(allowedValues.toArray(new String[] {}));
		}
	}

	private void processIntegerSchema() {
		IntegerSchema integerProperty = (IntegerSchema) model;

		// Same type code as the number, boolean, date and byte-array builders; the wrapper code
		// set on the next line is what tells these kinds apart.
		modelNSField = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		modelNSField.setJavaWrapperType(6);
		// Each enum number is copied with toString, so an enum of [1, 20] gives the options "1"
		// and "20".
		List<Number> allowedValues = integerProperty.getEnum();
		if (allowedValues != null && allowedValues.size() > 0) {
			String[] allowedValStrArr = new String[allowedValues.size()];
			for (int i = 0; i < allowedValues.size(); i++)
				allowedValStrArr[i] = allowedValues.get(i).toString();
			modelNSField.setStringOptions(allowedValStrArr);
		}
	}

	private void processNumberSchema() {
		NumberSchema numberProperty = (NumberSchema) model;
		modelNSField = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		modelNSField.setJavaWrapperType(11);
		// BigDecimal.toString keeps the scale, so an enum value written as 1.50 becomes the option
		// "1.50", not "1.5".
		List<BigDecimal> allowedValues = numberProperty.getEnum();
		if (allowedValues != null && allowedValues.size() > 0) {
			String[] allowedValStrArr = new String[allowedValues.size()];
			for (int i = 0; i < allowedValues.size(); i++)
				allowedValStrArr[i] = allowedValues.get(i).toString();
			modelNSField.setStringOptions(allowedValStrArr);
		}
	}

	/**
	 * Boolean fields get no enum options, even when the schema lists some.
	 */
	private void processBooleanSchema() {
		BooleanSchema booleanProperty = (BooleanSchema) model;
		modelNSField = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		modelNSField.setJavaWrapperType(1);
	}

	private void processDateSchema() {
		DateSchema dateProperty = (DateSchema) model;
		modelNSField = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		modelNSField.setJavaWrapperType(9);
	}

	private void processByteArraySchema() {
		ByteArraySchema byteArrayProperty = (ByteArraySchema) model;
		modelNSField = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		modelNSField.setJavaWrapperType(10);

	}

	private void processUUIDSchema() {
		UUIDSchema uuidProperty = (UUIDSchema) model;
		// Built like a string field; String.valueOf turns each UUID into its text form and a null
		// entry into the option "null".
		modelNSField = new NSField(Namespace.current(), NSType.create("record"), modelName, 1, 0);
		List<UUID> allowedValues = uuidProperty.getEnum();
		if (allowedValues != null && allowedValues.size() > 0) {
			String[] allowedValStrArr = new String[allowedValues.size()];
			for (int i = 0; i < allowedValues.size(); i++)
				allowedValStrArr[i] = String.valueOf(allowedValues.get(i));
			modelNSField.setStringOptions(allowedValStrArr);
		}

	}

	private void processPasswordSchema() {
		PasswordSchema passwordProperty = (PasswordSchema) model;
		modelNSField = new NSField(Namespace.current(), NSType.create("record"), modelName, 1, 0);
		// The password marker is stored only as the hint field_password with the string value
		// "true"; the field itself has the same type code as a string field.
		IData fieldHints = IDataFactory.create();
		ValuesEmulator.put(fieldHints, "field_password", "true");
		modelNSField.setHints(fieldHints);
	}

}
