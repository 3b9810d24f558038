/*
 * Holds the AWS credential settings shared by the S3, V2 and V4 signature configurations. Each
 * field's FieldType annotation gives its configuration key and marks whether it is required,
 * encrypted, hidden, overridable or a context property. Subclasses fix the scheme type and signing
 * algorithm, and build the authTokens value from the other fields when the configuration is bound.
 */
package com.zallador.cloudstreams.conn.impl.aws;

import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;
import com.zallador.cloudstreams.conn.impl.auth.aws.AWSAuthTokens;

public abstract class AWSAuthConfig extends AuthenticationGroup {

    @FieldType(key = "aws.accessKey", schemaType = "string", isRequired = true, modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true, isFormattable = true)
    protected String accessKey = null;
    @FieldType(key = "aws.secretKey", schemaType = "string", isRequired = true, modelType = FieldModelType.Basic, isContextProperty = true, isEncrypted = true, isOverride = true, isFormattable = true)
    protected String secretKey = null;
    /**
     * Only the three listed values are allowed; subclasses preset theirs in their constructors and
     * check it again in onBind.
     */
    @FieldType(key = "aws.authSchemeType", modelType = FieldModelType.Basic, isRequired = true, isContextProperty = true, isHidden = true, allowedValues = { "aws_v2", "aws_s3", "aws_v4" })
    protected String authSchemeType = null;
    /**
     * Hidden and not entered by users; subclasses rebuild it from the other fields on bind.
     */
    @FieldType(key = "aws.authTokens", fieldClassType = AWSAuthTokens.class, isHidden = true, isContextProperty = true)
    protected AWSAuthTokens authTokens = null;
    /**
     * Unlike the keys it is optional and is passed to the tokens as is, null included.
     */
    @FieldType(key = "aws.region", schemaType = "string", isRequired = false, modelType = FieldModelType.Basic, isContextProperty = true, isOverride = true, isFormattable = true)
    protected String region = null;

    @Override
    public boolean isAlwaysIncluded() {
        return false;
    }

    @Override
    protected ConnectorType[] getSupportedConnectors() {
        // Limits this authentication group to REST connectors.
        return (new ConnectorType[] { ConnectorType.REST });
    }

    public AWSAuthConfig() {
        super();
    }

    /**
     * Each subclass declares its own annotated signingAlg field with its own allowed values, so
     * the field is reached through these abstract methods.
     */
    public abstract String getSigningAlg();
    public abstract void setSigningAlg(String alg);

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAuthSchemeType() {
        return authSchemeType;
    }

    public void setAuthSchemeType(String authType) {
        this.authSchemeType = authType;
    }

    public AWSAuthTokens getAuthTokens() {
        return authTokens;
    }

    public void setAuthTokens(AWSAuthTokens awsTokens) {
        this.authTokens = awsTokens;
    }


    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
