package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesException;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MapSet;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.util.GlobalVariables;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CloudStreamUtil {

    /**
     * Characters that are special in a regular expression; each one found is prefixed with a
     * backslash.
     */
    private static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");

    private static String PROVIDE_PUBLIC_HOST =
            "Local or private IP addresses are not allowed for a host name: {0}. Provide public or globally unique IP address and then proceed.";
    private static String PROVIDE_HOST =
            "Provide a valid host name.";
    private static String INVALID_HOST =
            "The provided host name is not valid. Provide a valid host name and then proceed.";


    /**
     * Get a required input parameter from the pipeline by name as a String.
     * In the absence of the specified input parameter, a DetailedServiceException is throw with a descriptive message.
     * @param pipelineCursor The IDataCursor object for the service pipeline.
     * @param key The key/name of the required input parameter.
     * @return The required input parameter as a String.
     * @throws DetailedServiceException Thrown in case of a missing required input parameter.
     */
    public static String getRequiredInputParamAsString(IDataCursor pipelineCursor, String key) throws DetailedServiceException
    {
        String value = IDataUtil.getString(pipelineCursor, key);

        // An empty string counts as missing, just like an absent key.
        if (value == null || value.isEmpty())
        {
            throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new String[]{key}).getMessage());
        }
        return value;
    }


    /**
     * Get a required input parameter from the pipeline by name as a IData.
     * In the absence of the specified input parameter, a DetailedServiceException is throw with a descriptive message.
     * @param pipelineCursor The IDataCursor object for the service pipeline.
     * @param key The key/name of the required input parameter.
     * @return The required input parameter as a IData.
     * @throws DetailedServiceException Thrown in case of a missing required input parameter.
     */
    public static IData getRequiredInputParamAsIData(IDataCursor pipelineCursor, String key) throws DetailedServiceException
    {
        IData value = IDataUtil.getIData(pipelineCursor, key);

        if (value == null)
        {
            throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new String[]{key}).getMessage());
        }
        return value;
    }

    public static String escapeSpecialRegexChars(String str) {
        // Null, empty and whitespace-only input is returned as is, without escaping.
        if (str == null || str.trim().isEmpty()) {
            return str;
        }
        // The replacement puts a literal backslash before the whole match ($0), so "1+1" becomes
        // "1\+1" and "a.b" becomes "a\.b".
        return SPECIAL_REGEX_CHARS.matcher(str).replaceAll("\\\\$0");
    }

    /**
     * Replaces each %name% placeholder in inputString with the value of the package global
     * variable named prependString + name. The input comes back unchanged when no placeholders can
     * be parsed out of it.
     */
    public static String substituteFormattable(String packageName, String inputString, String prependString) throws GlobalVariablesException, DetailedException{
        Map<String, String> substituteMap = new HashMap<>();
        String[] vars = MapSet.parseVars(inputString);
        if(!(Objects.nonNull(vars))){
            ICloudStreamsLogger.cloudServiceLogger.info("0503.0260", "No variable found with package "+packageName + ", inputString "+inputString + " and prepend with "+ prependString);
            return inputString;
        }
        Object[] processPath = MapSet.processPath(vars);
        if(!(Objects.nonNull(processPath)))
        {
            ICloudStreamsLogger.cloudServiceLogger.info("0503.0260", "No variable found with package "+packageName + ", inputString "+inputString + " and prepend with "+ prependString);
            return inputString;
        }
        for (Object o: processPath){
            if(o instanceof MapWmPathInfo){
                MapWmPathInfo m = (MapWmPathInfo) o;
                // A placeholder that appears more than once maps to one entry. A single failed
                // lookup throws and aborts the whole substitution.
                substituteMap.put("%" + m.getDataName() + "%",  getGlobalVariableValue(packageName, m.getDataName(), prependString));
            }
        }
        // Relies on keySet and values of the same unmodified HashMap iterating in the same order,
        // so index i of both arrays belongs to one entry. replaceEach works in a single pass, so a
        // substituted value that itself contains %x% is not expanded again.
        return StringUtils.replaceEach(inputString, substituteMap.keySet().toArray(new String[0]), substituteMap.values().toArray(new String[0]));
    }

    public static String getGlobalVariableValue(String packageName, String key, String prependString) throws DetailedException {
        // With prependString "cs_" and key "host", the variable looked up is "cs_host".
        String globalVariableKey = prependString + key;
        try {
            GlobalVariables.GlobalVariableValue globalVariableValue = GlobalVariablesManager.getInstance().getGlobalVariableValue(packageName, globalVariableKey);
            String value = globalVariableValue.getValue();
            // A secure variable stores a handle that the package password manager resolves. If
            // nothing is found for the handle, the handle itself is returned after the warning.
            if(globalVariableValue.isSecure()){
                WmSecureString wmSecureString = OutboundPasswordAdministrator.getPkgPassMan(packageName).retrievePassword(value);
                if(Objects.nonNull(wmSecureString)){
                    value = wmSecureString.toString();
                }else{
                    ICloudStreamsLogger.cloudServiceLogger.warn("0503.0260", "Variable substitution for " + globalVariableKey + " got null wmSecureString with handle "+value);
                }
            }
            // Only the length of the value is logged, never the value itself.
            ICloudStreamsLogger.cloudServiceLogger.info("0503.0260", "Variable substitution for " + globalVariableKey + " returning value with length "+value.length());
            return value;
        } catch (Exception exception) {
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", "Variable substitution for " + globalVariableKey + " failed with package "+packageName, exception);
            // The prefixed key is replaced by the caller's key, so the prefix never appears in the
            // error text.
            String errorMessage = Objects.nonNull(exception) && Objects.nonNull(exception.getLocalizedMessage()) ? exception.getLocalizedMessage().replace(globalVariableKey, key) : "Unknown error";
            throw new DetailedException(errorMessage);
        }
    }

    /**
     * Return the Project Id from the fully qualified connection alias.
     * @param alias Fully qualified connection alias
     * @return Project Id
     */
    public static String getProjectIdFromFullyQualifiedAlias(String alias) {

        if (Objects.isNull(alias)) {

            ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", "Connection alias is null while fetching Project Id");
            return null;
        }
        String projectId = null;
        // alias = ns.<folders>.projects.<projectId>.<folders>:<connectionName>
        if(alias.contains(".projects.")) {
            // For "ns.a.projects.p1.b:conn" this gives "p1.b:conn", and the next line cuts it at
            // the first dot or colon to "p1".
            String subStringOfService = alias.substring(alias.indexOf(".projects.")).replace(".projects.", "");
            projectId = subStringOfService.split("[.:]")[0];
        }
        // alias = <prefix>_project_<projectId>
        else if(alias.contains("_project_")) {
            // Everything after the first "_project_" is returned, so "x_project_p1" gives "p1".
            projectId = alias.substring(alias.indexOf("_project_") + "_project_".length());
        }
        // Null when the alias contains neither marker.
        return projectId;
    }

    /**
     * Return the Tenant Id from the fully qualified connection alias.
     * @param alias Fully qualified connection alias
     * @return Tenant Id
     */
    public static String getTenantIdFromFullyQualifiedAlias(String alias) {

        if (Objects.isNull(alias)) {

            ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", "Connection alias is null while fetching Tenant Id");
            return null;
        }

        String tenantId = null;
        // The tenant id is the middle token of a first folder of the form <prefix>_<tenantId>_<suffix>
        String[] nsFolders = alias.split("\\.");
        if (nsFolders != null && nsFolders.length > 0) {
            String[] tokens = nsFolders[0].split("_");
            if (tokens != null && tokens.length == 3) {
                tenantId = tokens[1];
            }
        }
        return tenantId;
    }

    /**
     * Return the connection ID from the connection alias.
     * @param alias Fully qualified connection alias or alias name
     * @return connection ID as a string
     */
    public static String getConnectionNameFromFullyQualifiedAlias(String alias) {

        if (Objects.isNull(alias)) {

            ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", "Connection alias is null while fetching connection name");
            return null;
        }
        // ns.<folders>:<connectionName>
        // or
        // <connectionName>
        return alias.substring(alias.indexOf(":") + 1);
    }

    /**
     * Validates that the passed url points to a public host.
     * @param givenURI server URL for hosting
     * @throws DetailedException If the URL is empty, invalid or points to a local or private address.
     */
    public static void validateURLForPublicIPAddress(String givenURI) throws DetailedException {
        if(givenURI == null || givenURI.isEmpty()) {
            throw new DetailedException(PROVIDE_HOST);
        }
        try {
            URI uri = new URI(givenURI);
            // A URI with no parsed host falls back to its authority. When both are null, as for
            // "example.com" with no scheme, the address is not treated as public and is rejected.
            if (!isPublicIPAddress(uri.getHost() == null ? uri.getAuthority() : uri.getHost())) {
                throw new DetailedException(MessageFormat.format(PROVIDE_PUBLIC_HOST, givenURI));
            }
        } catch (URISyntaxException e) {
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", "Please provide valid URL.", e);
            throw new DetailedException(e.getMessage(), e);
        }
    }

    /**
     * Return whether the passed IP address is safe for hosting on the cloud
     * @param hostIpAddress host IP address for hosting
     */
    public static boolean isPublicIPAddress(String hostIpAddress) throws DetailedException {
        if(hostIpAddress != null && !hostIpAddress.isEmpty()) {
            try {
                // A host name is resolved here, and only the single address that getByName returns
                // is checked.
                InetAddress givenHostAddress = InetAddress.getByName(hostIpAddress);
                // Rejects site-local (10/8, 172.16/12, 192.168/16), IPv6 unique-local (fc00::/7),
                // wildcard, link-local, loopback and multicast addresses. Every other resolvable
                // address counts as public.
                return (!(givenHostAddress.isSiteLocalAddress()
                        || (givenHostAddress instanceof Inet6Address
                                && (givenHostAddress.getAddress()[0] & 0xfe) == 0xfc)
                        || givenHostAddress.isAnyLocalAddress()
                        || givenHostAddress.isLinkLocalAddress()
                        || givenHostAddress.isLoopbackAddress()
                        || givenHostAddress.isMulticastAddress()));
            } catch (UnknownHostException e) {
                ICloudStreamsLogger.cloudServiceLogger.error(INVALID_HOST, e);
                throw new DetailedException(INVALID_HOST, e);
            }
        }
        // A null or empty host is never public.
        return false;
    }
}
