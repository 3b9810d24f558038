/*
 * Builds CloudStreams provider objects and works out which project, connector and connection a
 * connection namespace refers to. create picks a tenant-bound provider only when both tenant and
 * stage ids are given. getConnectionProjectInfo looks the provider up in the shared provider
 * manager and, for tenant providers, parses the namespace into a ProjectInfo. Dynamic connection
 * names starting with "conn_" take their project from the text after "_project_". All other tenant
 * namespaces are split on dots by ProjectInfo itself.
 */
package com.zallador.cloudstreams.plm;

import com.zallador.cloudstreams.plm.provider.CloudStreamsProviderImpl;
import com.zallador.cloudstreams.plm.provider.CloudStreamsTenantProviderImpl;
import com.zallador.util.IDataMap;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProviderFactory {

    public static CloudStreamsProvider create(String providerName, String providerDisplayName, String tenantId, String stageId) {
        // Both ids must be non-null; if either is null the result is a plain provider with no
        // tenant binding.
        if (tenantId != null && stageId != null) {
            return new CloudStreamsTenantProviderImpl(providerName, providerDisplayName, tenantId, stageId);
        }
        return new CloudStreamsProviderImpl(providerName, providerDisplayName);
    }

    /**
     * Returns a ProjectInfo in every case; only tenant providers get project and connection
     * details. For tenant providers connectionNs must be non-null, or startsWith throws.
     */
    public static ProjectInfo getConnectionProjectInfo(String provider, String connectorId, String connectionNs) {
       CloudStreamsProvider providerInst = CloudStreamsProviderManager.getInstance().getProvider(provider);
       if (providerInst instanceof CloudStreamsTenantProviderImpl) {
           // A "conn_" name without "_project_" leaves project null, while one such as
           // "conn_471591192337733_project_demoproject" yields project "demoproject".
           if (connectionNs.startsWith("conn_")) {
                String project = null;
                if (connectionNs.contains("_project_")) {
                    project=new DynamicConnectionProjectInfo().getProjectId(connectionNs);
                }
                // ProjectInfo is an inner, non-static class, so a throwaway outer ProviderFactory
                // instance is needed to construct it.
                return new ProviderFactory().new ProjectInfo(provider, connectorId, connectionNs, project);
           }
           return new ProviderFactory().new ProjectInfo(provider, connectorId, connectionNs);
       }
       // Non-tenant providers carry only provider name and connector id; project and connection
       // name stay null.
       return new ProviderFactory().new ProjectInfo(provider, connectorId);
    }

    /**
     * Holds the provider, project, connector id and connection name that were resolved from one
     * connection namespace.
     */
    public class ProjectInfo {

        private String provider;

        private String project;

        private String connectorId;

        private String connectionName;

        /**
         * The connectorId argument is not stored; init reads the connector id out of the namespace
         * instead.
         */
        public ProjectInfo(String provider, String connectorId, String connectionNs) {
            init(provider, connectionNs);
        }

        public ProjectInfo(String provider, String connectorId, String connectionNs, String project) {
            setProvider(provider);
            setConnectorId(connectorId);
            setConnectionName(connectionNs);
            setProject(project);            
        }

        public ProjectInfo(String provider, String connectorId) {
            setProvider(provider);
            setConnectorId(connectorId);
        }

        /**
         * For "x.projects.P1.y.c1.z:myConn" this gives project P1, connector c1 and name myConn.
         * For "x.y.c1.z:myConn" it gives no project, connector c1 and name myConn. A namespace
         * with fewer dot segments than the chosen branch reads throws
         * ArrayIndexOutOfBoundsException.
         */
        private final void init(String provider, String connectionNs) {
            setProvider(provider);
            String[] info = connectionNs.split(Pattern.quote("."));
            if ("projects".equalsIgnoreCase(info[1])) {
                setProject(info[2]);
                setConnectorId(info[4]);
                setConnectionName(getConnectionName(info[5]));
            } else {
                setProject(null);
                setConnectorId(info[2]);
                setConnectionName(getConnectionName(info[3]));
            }
        }

        /**
         * Returns the text between the first and second colon, so "z:myConn" gives "myConn". A
         * segment with no colon gives null.
         */
        private String getConnectionName(String nodeNS) {
            String[] ns = nodeNS.split(Pattern.quote(":"));
            if (ns != null && ns.length > 1) {
                return ns[1];
            }
            return null;
        }

        public String getProject() {
            return project;
        }

        public String getConnectorId() {
            return connectorId;
        }

        public String getConnectionName() {
            return connectionName;
        }

        public void setProject(String project) {
            this.project = project;
        }

        public void setConnectorId(String connectorId) {
            this.connectorId = connectorId;
        }

        public void setConnectionName(String connectionName) {
            this.connectionName = connectionName;
        }

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }
    }

    /**
     * Pulls the project id out of a dynamic connection name. Group 1 takes "conn_", the digits and
     * the first "_project_" after them, and group 2 takes everything after that.
     */
    private static class DynamicConnectionProjectInfo {

        private String PROJECT_REGEX = "(conn_[0-9]*_project_)(.*)";

        private int PROJECT_GROUP = 2;

        private Pattern PROJECT_PATTERN = Pattern.compile(PROJECT_REGEX);

        /**
         * Stays "" when the name does not match, so callers get an empty string rather than null.
         */
        private String projectId = "";

        private String getProjectId(String connectionNs) {
            Matcher matcher = PROJECT_PATTERN.matcher(connectionNs);
            if (matcher.matches()) {
                projectId = getProjectGroup(matcher, PROJECT_GROUP);
            }
            return projectId;
        }

        private String getProjectGroup(Matcher match, int group) {
            return match.group(group);
        }

    }


    /**
     * Runs the project-id self check; its assert statements only take effect when the JVM runs
     * with assertions enabled.
     */
    public static void main(String[] args) {
        testGetProjectNameForDynamicConn();
    }


    private static void testGetProjectNameForDynamicConn() {
        IDataMap dynamicConnMap = new IDataMap();
        // Trailing and doubled underscores must stay in the project id, since group 2 keeps
        // everything after the first "_project_".
        dynamicConnMap.put("conn_471591192337733_project___p1_demo_project_", "__p1_demo_project_");
        dynamicConnMap.put("conn_471591192337733_project_demoproject", "demoproject");
        dynamicConnMap.put("conn_471591192337733_project_demo_project_P1_", "demo_project_P1_");
        dynamicConnMap.put("conn_471591192337733_project_fl939768925f05bfccdede75", "fl939768925f05bfccdede75");
        String project = null;
        Set<Map.Entry<String, Object>> entrySet = dynamicConnMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String dynamicConnNS = entry.getKey();
            String value = (String)entry.getValue();
            project= new DynamicConnectionProjectInfo().getProjectId(dynamicConnNS);

            assert(project.equals(value));           
        }       
        
    }

}
