package com.zallador.cloudstreams.ctxvar;

import com.zallador.pg.logging.PGLoggingResources;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * This class contains the identity, scope, and current value for a
 * {@code ContextVariable} object. A {@code ContextVariable} object initially
 * takes its identity from the Policy Gateway Context Variable data type.
 */
public class ContextVariable {
  /**
   * Reference the {@code ContextVariableType} to permit a best-effort match to
   * the sequence of values the Type enumeration provides. This member field is
   * null for custom Context Variables.
   */
  private ContextVariableType ctxVarType = null;

  /**
   * Used to identify a Context Variable.
   */
  private QName varName = null;

  /** Specifies which data type is applicable. */
  private String schemaType = null;

  /** Specifies read-only variables. */
  private boolean readOnly = false;

  /** Specifies variable scope: request, flow, interval, global, etc. */
  private ScopeType scope = null;

  /** Reference the current value of a Context Variable. */
  private Serializable value = null;

  /**
   * Reference the Resource Identifier (ResourceID) that corresponds to the
   * description of a defined or custom Context Variable.
   */
  private String resourceId = null;

  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
      ContextVariable.class, PGLoggingResources.LoggingFacility.CORE);

  protected final String BUNDLE_NAME = LOG_RES.bundleName();

  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

  /**
   * Instantiates a {@code ContextVariable} object by reference to the
   * {@code ContextVariableType} that identifies the existing Context Variable.
   *
   * @param ctxVarType the non-{@code null} {@code ContextVariableType}
   * @param value the initial value
   * @throws ContextVariableException
   */
  ContextVariable(ContextVariableType ctxVarType, Serializable value)
      throws ContextVariableException {
    this.ctxVarType = ctxVarType;
    // A null ctxVarType fails here with a NullPointerException. The name always gets an empty
    // namespace URI, so a lookup by a namespaced QName will not match a defined variable.
    this.varName = new QName("", ctxVarType.getName());
    this.schemaType = ctxVarType.getSchemaType();
    this.scope = ctxVarType.getScope();
    this.readOnly = ctxVarType.isReadOnly();
    this.value = value;
    this.resourceId = ctxVarType.getResourceId();
  }

  /**
   * Instantiates a {@code ContextVariable} object by reference to the specified
   * parameters.
   *
   * @param varName - the identity of this Context Variable
   * @param schemaType - specifies which data type is applicable
   * @param isReadOnly - sets the {@code readOnly} attribute
   * @param scope - defines the scope
   * @param value - defines the initial value
   * @throws ContextVariableException if schemaType is neither "string" nor
   *         "int"
   */
  ContextVariable(QName varName, String schemaType, boolean isReadOnly,
      ScopeType scope, Serializable value) throws ContextVariableException {
    this.varName = varName;
    this.schemaType = schemaType;
    this.scope = scope;
    this.readOnly = isReadOnly;
    this.value = value;
    // Every custom variable shares this one description resource. getDescription fills it with the
    // variable's own name.
    this.resourceId = "0050.0264";
    // The check runs after all fields are assigned. Only the exact, case-sensitive strings
    // "string" and "int" pass, and a null schemaType is rejected too.
    if (!"string".equals(schemaType) && !"int".equals(schemaType)) {
      LOG_RES.logger().error("0050.0323", new Object[] { schemaType, varName });
      throw new ContextVariableException(getClass(), "0050.0323", schemaType,
          varName);
    }
  }

  /**
   * Instantiates a {@code ContextVariable} object by reference to the specified
   * {@code ContextVariable} object.
   *
   * @param varName the identity of this Context Variable
   * @param ctxVar reference the {@code ContextVariable} object that provides the
   *        remaining attributes
   */
  ContextVariable(QName varName, ContextVariable ctxVar) {
    // The copy gets a new name but shares the source's value reference.
    this.varName = varName;
    this.schemaType = ctxVar.getSchemaType();
    this.scope = ctxVar.getScope();
    this.readOnly = ctxVar.isReadOnly();
    this.value = ctxVar.getValue();
    this.resourceId = ctxVar.getResourceId();
    // next, match the Context Variable identity to the enumeration
    this.ctxVarType = ctxVar.getContextVariableType();
  }

  // ///////////////////
  // package methods
  // ///////////////////
  /**
   * Returns the {@code ContextVariableType}, which is the enumeration best
   * matched to this Context Variable.
   *
   * @return a ContextVariableType instance, or null
   */
  ContextVariableType getVarType() {
    return ctxVarType;
  }

  // ///////////////
  // public methods
  // ///////////////
  /**
   * Gets the QName of a non-null {@code ContextVariable}.
   *
   * @return the QName containing the namespace URI and the name
   */
  public QName getVarName() {
    return varName;
  }

  /**
   * Returns whether the Context Variable is read-only.
   *
   * @return the true if the variable is read-only; false otherwise.
   */
  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Returns the scope of the Context Variable.
   *
   * @return the scope.
   */
  public ScopeType getScope() {
    return scope;
  }

  /**
   * Gets the schemaType defining the data type of this Context Variable.
   *
   * @return the schemaType
   */
  public String getSchemaType() {
    return schemaType;
  }

  /**
   * Gets the current value of a Context Variable.
   *
   * @return the current value.
   */
  public Serializable getValue() {
    return value;
  }

  /**
   * Sets the value of a Context Variable.
   *
   * @param newValue the new value of a Context Variable
   */
  void setValue(Serializable newValue) {
    // Read-only is not checked here. ContextVariableAdapter.setValue skips read-only variables
    // before it reaches this call.
    value = newValue;
  }

  /**
   * Returns whether this is a custom variable.
   *
   * @return true if a custom variable; false otherwise
   */
  public boolean isCustomVariable() {
    // The five-argument constructor never sets a type, so variables built with it are always
    // custom.
    return ctxVarType == null;
  }

  /**
   * Returns the description of this Context Variable.
   *
   * @return the message
   */
  public String getDescription() {
    return LOG_RES.newMessage(resourceId, new Object[] { varName }).getMessage();
  }

  /**
   * Returns the Resource Identifier (ResourceID) that corresponds to the
   * description of a defined or custom Context Variable.
   *
   * @return the Resource Identifier
   */
  String getResourceId() {
    return resourceId;
  }

  /**
   * Returns the {@code ContextVariableType}, which is the enumeration best
   * matched to this ContextVariable.
   *
   * @return a ContextVariableType instance, or null
   */
  ContextVariableType getContextVariableType() {
    return ctxVarType;
  }
}
