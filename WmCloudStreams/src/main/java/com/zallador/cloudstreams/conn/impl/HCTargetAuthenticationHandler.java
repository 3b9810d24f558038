/*
 * Overrides the HttpClient target authentication handler's scheme preference list, so servers
 * challenging with several schemes are answered with digest first, then basic, then oauth.
 */
package com.zallador.cloudstreams.conn.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultTargetAuthenticationHandler;

/**
 * Customizes the preferred order of authentication schemes.
 */
public class HCTargetAuthenticationHandler extends DefaultTargetAuthenticationHandler
{

    protected List<String> getAuthPreferences()
    {
        List<String> schemes = new ArrayList<String>();

        // List position sets priority: when a server offers both digest and basic, digest is
        // chosen.
        schemes.add("digest");
        schemes.add("basic");
        schemes.add("oauth");
        return schemes;
    }
}
