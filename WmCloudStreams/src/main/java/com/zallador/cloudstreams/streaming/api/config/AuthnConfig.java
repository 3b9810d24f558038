/*
 * Holds a connection's authentication settings and turns them into an IAuthnProvider matching the
 * chosen AuthnType. The password is not kept in a field; it goes to the password manager bean
 * under a handle built from the username. So setUsername must run before setPassword or
 * getPassword, and a later change of username points at a different stored entry.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.security.BasicAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.IEsbCallbackAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.OAuth10AliasAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.OAuth2AliasAuthnProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType(name = "AuthnConfigType")
public class AuthnConfig implements ICloudStreamsLogger
{
    String alias;

    AuthnType type;

    String username;

    String esbService;

    public String getEsbService() { return esbService; }
    public void setEsbService(String esbService)
    {
        this.esbService = esbService;
    }

    /**
     * Username bob gives handle streaming.authn.basic.handlebob.
     */
    public static final String PWD_HANDLE_PREFIX = "streaming.authn.basic.handle";

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String pwd)
    {
        // Storage errors are logged, not thrown, so a failed store is silent to the caller.
        storePassword(pwd, PWD_HANDLE_PREFIX + getUsername());
    }

    public String getPassword()
    {
        return getPassword(PWD_HANDLE_PREFIX + getUsername());
    }

    public String getAlias()
    {
        return alias;
    }
    public void setAlias(String alias)
    {
        this.alias = alias;
    }
    public AuthnType getType()
    {
        return type;
    }
    public void setType(AuthnType type)
    {
        this.type = type;
    }

    /**
     * Returns null when type is null or not matched below; for BASIC the stored password is read
     * at call time.
     */
    public IAuthnProvider<?> getAuthnProvider()
    {
        IAuthnProvider<?> authnProv = null;
        if (type == AuthnType.BASIC) {
            authnProv = new BasicAuthnProvider(username,
                getPassword(PWD_HANDLE_PREFIX + username), "");
        }
        else if (type == AuthnType.ESB_CALLBACK) {
            // The callback provider bean is a prototype, so each call gets its own provider, set
            // to this config's service.
            authnProv = (IEsbCallbackAuthnProvider)
                ConfigUtil.getInstance().getBean(IEsbCallbackAuthnProvider.BEAN_NAME);
            // instanceof is also false on a null bean, so a missing bean returns null without any
            // service name being set.
            if (authnProv instanceof IEsbCallbackAuthnProvider) {
                ((IEsbCallbackAuthnProvider)authnProv).setServiceName(esbService);
            }
        }
        else if (type == AuthnType.OAUTH_2) {
            authnProv = new OAuth2AliasAuthnProvider(alias);
        }
        else if (type == AuthnType.OAUTH_1) {
            authnProv = new OAuth10AliasAuthnProvider(alias);
        }

        return authnProv;
    }

    public static IPasswordManager getPassMan()
    {
        return (IPasswordManager)ConfigUtil.getInstance().getBean(IPasswordManager.DEFAULT_NAME);
    }

    /**
     * An empty handle or a failed retrieval returns an empty password; the failure is logged with
     * the handle.
     */
    public static String getPassword(String pwdHandle)
    {
        String pwd = "";
        if (StringUtils.isNotEmpty(pwdHandle)) {
            try {
                pwd = getPassMan().retrievePassword(pwdHandle);
            }
            catch (Exception e) {
                coreLogger.error("0010.0217", pwdHandle, e);
            }
        }
        return pwd;
    }

    /**
     * The manager takes the handle first and the password second, the reverse of this method's
     * parameter order.
     */
    public static void storePassword(String pwd, String pwdHandle)
    {
        try {
            getPassMan().storePassword(pwdHandle, pwd);
        }
        catch (Exception e) {
            coreLogger.error("0010.0218", pwdHandle, e);
        }
    }
}
