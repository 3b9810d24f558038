package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.GroupType;

import java.util.List;

public class ValidationUtil {
    /**
     * Validates the connection type is among the auth types of the given groups.
     * 
     * @param connectionType
     *            Connection type chosen.
     * @param groups
     *            Group types described in the handler model.
     * @return Value indicating if validation was successful (connection type among auth types).
     */
    public static boolean validateConnectionType(String connectionType, List<GroupType> groups) {
        // The sagcloud connection type is always accepted.
        if (ConnectionType.sagcloud.name().equals(connectionType)) {
            return true;
        }
        for (GroupType group : groups) {
            // This is a substring test, and the first group whose type occurs in connectionType
            // decides the result; later groups are not checked. For example, "oauth_v2" matches a
            // group of type "oauth".
            if (connectionType.indexOf(group.getType()) != -1) {
                return ConnectionType.isValidAuthType(group.getType());
            }
        }
        return false;
    }
}
