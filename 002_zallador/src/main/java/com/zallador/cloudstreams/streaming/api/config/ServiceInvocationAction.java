/*
 * Describes the service-invocation action as two fields: a service name, and a run-as user whose
 * allowed values are the server's user names, fetched when the action is built.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

public class ServiceInvocationAction extends ListenerAction
{
    public ServiceInvocationAction()
    {
        fields = new IData[2];

        List<String> usersList = getUsersList();

        // Required, namespace-browsable field with no default and custom values allowed.
        fields[0] = createFieldIData(SERVICE_NAME, EMPTY_STRING, EMPTY_STRING,
                               SCHEMA_TYPE_STRING, false, true, false, true, true, null);

        fields[1] = createFieldIData(RUN_AS_USER, EMPTY_STRING, "Default",
                               SCHEMA_TYPE_STRING, false, true, false, false, true,
                               usersList.toArray(new String[usersList.size()]));
    }

    public static List<String> getUsersList()
    {
        List<String> usersList = new ArrayList<String>();
        IData output = null;

        try {
            // A failure is logged only as a warning, and output then stays null.
            output = Service.doInvoke("wm.server.access", "allUserList",  IDataFactory.create());
        }
        catch (Exception e) {
            streamingLogger.warnString("Unable to retrieve Integration Server" +
                " users. Error: " + e.getLocalizedMessage());
        }

        IData[] users = (IData[])ValuesEmulator.get(output, "users");
        // A missing users entry gives an empty list; otherwise names keep the order the server
        // returned them in.
        if (users != null)
        {
            for (int i=0; i<users.length; i++) {
                usersList.add(ValuesEmulator.getString(users[i], "name"));
            }
        }

        return usersList;
    }
}
