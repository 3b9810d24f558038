/*
 * Builds the form for an action that invokes a service. The form has a required,
 * namespace-browsable service name and a required run-as user that defaults to Default and whose
 * allowed values are the server's user names.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

/**
 * UI Fields for service invocation action
 */
public class ServiceInvocationAction
        extends ListenerAction {

    /**
     * Builds the UI fields for the service invocation action
     */
    public ServiceInvocationAction() {
        fields = new IData[2];

        List<String> usersList = getUsersList();

        fields[0] = createFieldIData(SERVICE_NAME, EMPTY_STRING, EMPTY_STRING, SCHEMA_TYPE_STRING, false, true, false, true, true, null);
        // When no users were found the array is empty, so createFieldIData leaves allowedValues
        // out of this field.
        fields[1] = createFieldIData(RUN_AS_USER, EMPTY_STRING, "Default", SCHEMA_TYPE_STRING, false, true, false, false, true,
                usersList.toArray(new String[usersList.size()]));
    }

    public static List<String> getUsersList() {
        List<String> usersList = new ArrayList<>();

        IData output = null;
        try {
            // On failure the error is only logged as a warning, and output is left null.
            output = Service.doInvoke("wm.server.access", "allUserList", IDataFactory.create());
        } catch (Exception e) {
            streamingLogger.warnString("Unable to retrieve Integration Server users. Error: " + e.getLocalizedMessage());
        }

        IData[] users = (IData[]) ValuesEmulator.get(output, "users");
        // A missing users array yields an empty list rather than null.
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                usersList.add(ValuesEmulator.getString(users[i], "name"));
            }
        }

        return usersList;
    }
}
