package com.zallador.pg.ctxvar;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A context variable of a mediation: either one of the predefined variables
 * (MediatorContextVariableType), whose value usually lives in the message, or a custom variable
 * declared by a service, which keeps its own value.
 */
public class ContextVariable {

	private final MediatorContextVariableType ctxVarType;
	private final QName varName;
	private final String schemaType;
	private final boolean readOnly;
	private final ScopeType scope;
	private Serializable value;

	public ContextVariable(MediatorContextVariableType ctxVarType, Serializable value) {
		this.ctxVarType = ctxVarType;
		this.varName = ctxVarType.toQName();
		this.schemaType = ctxVarType.getSchemaType();
		this.readOnly = ctxVarType.isReadOnly();
		this.scope = ctxVarType.getScope();
		this.value = value;
	}

	/**
	 * A custom variable; its schema type must be "string" or "int".
	 */
	public ContextVariable(QName varName, String schemaType, boolean readOnly, ScopeType scope, Serializable value) {
		if (!"string".equals(schemaType) && !"int".equals(schemaType)) {
			throw new ContextVariableException(ContextVariable.class, "0050.0323", schemaType, varName);
		}
		this.ctxVarType = null;
		this.varName = varName;
		this.schemaType = schemaType;
		this.readOnly = readOnly;
		this.scope = scope;
		this.value = value;
	}

	public MediatorContextVariableType getContextVariableType() {
		return ctxVarType;
	}

	public boolean isCustomVariable() {
		return ctxVarType == null;
	}

	public QName getName() {
		return varName;
	}

	public String getSchemaType() {
		return schemaType;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public ScopeType getScope() {
		return scope;
	}

	public Serializable getValue() {
		return value;
	}

	public void setValue(Serializable value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ContextVariable[" + varName + ", " + schemaType + (readOnly ? ", read-only" : "") + "]";
	}
}
