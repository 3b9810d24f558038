/*
 * Observer that copies the target name from a Properties notification into the PolicyGateway
 * singleton.
 */
package com.zallador.cloudstreams.ui;

import com.zallador.pg.PolicyGateway;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

public class TargetNameUpdater implements Observer
{
    public static final String KEY_TARGET_NAME = "pg.policygateway.targetName";

    @Override
    public void update(Observable o, Object arg)
    {
        // Arguments that are not Properties are ignored; a Properties object without the key
        // passes null on as the new name.
        if (arg instanceof Properties)
        {
            String tgtName = ((Properties) arg).getProperty(KEY_TARGET_NAME);
            updateTargetName(tgtName);
        }

    }

    protected void updateTargetName(String newName)
    {
        PolicyGateway.getInstance().setTargetName(newName);
    }

}
