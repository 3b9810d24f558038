/*
 * Contract for a development-time resource identified by type and id: create and update it from
 * ResourceData, retrieve it back, delete it and test whether it exists, with failures reported as
 * ResourceException. The OPERATION_NAME constants name these operations plus list and describe.
 */
package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;

public interface Resource {

    String OPERATION_NAME_LIST = "list";
    String OPERATION_NAME_RETRIEVE = "retrieve";
    String OPERATION_NAME_CREATE = "create";
    String OPERATION_NAME_UPDATE = "update";
    String OPERATION_NAME_DELETE = "delete";
    String OPERATION_NAME_DESCRIBE = "describe";

    ResourceType getType();

    String getId();

    void create(ResourceData resourceData) throws ResourceException;

    void update(ResourceData resourceData) throws ResourceException;

    void delete() throws ResourceException;

    ResourceData retrieve() throws ResourceException;

    boolean exists() throws ResourceException;

}
