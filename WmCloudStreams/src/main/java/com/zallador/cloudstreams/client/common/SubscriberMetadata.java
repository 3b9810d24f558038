/*
 * Describes one subscriber: its name, description, method, path, input headers, document
 * reference, editability and cluster mode, plus an IData form.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;

import java.util.Collection;

public interface SubscriberMetadata
{
    Collection<CustomHeader> getInputHeaders();
    String getName();
    String getDescription();
    String getMethod();
    String getPath();
    String getDocumentRef();
    boolean isEditable();
    IData toIData();
    ListenerClusterMode getListenerClusterMode();
}
