/*
 * Configures AWS S3 request signing, with the scheme type fixed to aws_s3 and the signing
 * algorithm to HmacSHA1. On bind, onBind copies the keys, region and algorithm into a fresh
 * AWSAuthTokensS3. It stores the tokens as the value of the aws.authTokens field, then puts that
 * field value in place of the connection configuration's matching context property. toString gives
 * a summary with the secret key masked, which onBind writes to the debug log.
 */
package com.zallador.cloudstreams.conn.impl.aws;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.IContextProperty;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.AuthSchemeType;
import com.zallador.cloudstreams.conn.impl.auth.aws.AWSAuthTokensS3;

import java.util.Collection;

public class AWSAuthS3Config extends AWSAuthConfig {

    /**
     * Hidden and limited to HmacSHA1, so no other algorithm can be chosen for this scheme.
     */
    @FieldType(key = "aws.signingAlgorithm", modelType = FieldModelType.Basic, isRequired = true, allowedValues = { "HmacSHA1" }, isHidden = true)
    protected String signingAlg = "HmacSHA1";

    /**
     * Presets the scheme type that onBind expects; a different value set later is reported as
     * invalid there.
     */
    public AWSAuthS3Config() {
        this.signingAlg = "HmacSHA1";
        this.authSchemeType = "aws_s3";
    }

    @Override
    public ConfigGroup getGroup() {
        return ConfigGroup.AWS_S3_GROUP;
    }

    @Override
    public String getSigningAlg() {
        return signingAlg;
    }

    @Override
    public void setSigningAlg(String signingAlg) {
        this.signingAlg = signingAlg;
    }

    @Override
    public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException {
        // With no scheme type the tokens are cleared and nothing else runs, not even the debug log
        // at the end of the else branch.
        if (this.authSchemeType == null) {
            this.authTokens = null;
        } else {
            if ("aws_s3".equals(this.authSchemeType)) {
                this.authTokens = new AWSAuthTokensS3();
            } else {
                // Any value other than aws_s3 is reported as an invalid aws.authSchemeType.
                ConnectionFactoryLogger.getInstance().raiseInvalidValueExceptionAndLog("0300.0124", new Object[] { this.authSchemeType }, null, "aws.authSchemeType",
                        this.authSchemeType);
            }

            this.authTokens.setAccessKey(this.accessKey);
            this.authTokens.setAlgorithm(this.signingAlg);
            // Enum.valueOf needs the string to match a constant name exactly, otherwise it throws
            // IllegalArgumentException.
            this.authTokens.setAuthSchemeType(AuthSchemeType.valueOf(this.authSchemeType));
            this.authTokens.setSecretKey(this.secretKey);
            this.authTokens.setValidate(true);
            this.authTokens.setRegion(this.region);

            try {
                // Looks for the field value keyed aws.authTokens, sets the new tokens on it, then
                // searches the connection's context properties for the same key.
                Collection<ConfigFieldValue> cfvs = getConfigFieldValues();
                for (ConfigFieldValue cfv : cfvs) {
                    if ("aws.authTokens".equals(cfv.getKey())) {
                        cfv.setValue(this.authTokens);
                        Collection<IContextProperty> ctxProps = hcConnCfg.getContextProperties();
                        IContextProperty authTokensProp = null;
                        for (IContextProperty ctxProp : ctxProps) {
                            if ("aws.authTokens".equals(ctxProp.getKey())) {
                                authTokensProp = ctxProp;
                                break;
                            }
                        }
                        // replace the context property with the updated tokens
                        if (authTokensProp != null) {
                            // Removing and then adding swaps in the updated field value. The outer
                            // loop stops only after a swap, so with no matching context property
                            // the tokens stay on the field value alone.
                            ctxProps.remove(authTokensProp);
                            ctxProps.add(cfv);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while swapping is reported as an invalid aws.authTokens value,
                // carrying the exception and its message.
                ConnectionFactoryLogger.getInstance().raiseInvalidValueExceptionAndLog("0300.0125", new Object[] { e.getMessage() }, e, "aws.authTokens", this.authTokens);
            }
            ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0146", new Object[] { "AWS S3 Signature", toString() });
        }
    }

    @Override
    public String toString() {
        StringBuffer awsAuthS3ConfigSb = new StringBuffer();

        // The secret key is masked and authTokens is rendered by its own toString. For a config
        // left at its defaults, the last part reads aws.signingAlgorithm=HmacSHA1 and the scheme
        // part reads aws.authSchemeType=aws_s3.
        awsAuthS3ConfigSb.append("[")
                .append("aws.accessKey").append("=").append(accessKey).append(", ")
                .append("aws.secretKey").append("=").append(StringUtil.maskSensitiveString(secretKey)).append(", ")
                .append("aws.authSchemeType").append("=").append(authSchemeType).append(", ")
                .append("aws.authTokens").append("=").append(authTokens).append(", ")
                .append("aws.region").append("=").append(region).append(", ")
                .append("aws.signingAlgorithm").append("=").append(signingAlg).append("]");

        return awsAuthS3ConfigSb.toString();
    }

    @Override
    public ConnectionType getConnectionType() {
        // Ties this group to the sagcloud_aws_s3 connection type.
        return ConnectionType.sagcloud_aws_s3;
    }
}
