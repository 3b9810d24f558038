/*
 * Builds one handler per OpenAPI 3 parameter. The data model and its component parameters are
 * taken from the PathsHandler once, at construction. Header, query and path parameters are
 * dispatched by their model subclass. A reference is resolved to its component parameter, which
 * then goes through the same dispatch.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;

import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.Map;

/**
 * Picks the parameter handler by where the parameter is sent, resolving references to component
 * parameters.
 */
public class ParameterHandlerFactory {

    private Map<String, Parameter> globalParams;
    private DataModel dataModel;

    public ParameterHandlerFactory(PathsHandler pathsHandler) {

        this.dataModel = pathsHandler.getDataModel();
        // Fetched once here, so the factory must be built after the data model's global parameters
        // are set; they stay null when the document has no components.
        this.globalParams = dataModel.getGlobalParameters();
    }


    public IParameterHandler getParameterHandler(Parameter parameter, String context, String parentNameIdentifier) {

        if (parameter instanceof HeaderParameter) {
            // Unlike the query and path handlers, the header handler gets the context but neither
            // the data model nor the parent name.
            return new HeaderParameterHandler(parameter, context);
        } else if (parameter instanceof QueryParameter) {
            return new QueryParameterHandler(parameter, dataModel, parentNameIdentifier);
        } else if (parameter instanceof PathParameter) {
            return new PathParameterHandler(parameter, dataModel, parentNameIdentifier);
        } 
        else if(parameter.get$ref()!=null && globalParams!=null){

            String paramName = OpenAPIUtils.getObjectNameFromRef(parameter.get$ref());

            parameter = globalParams.get(paramName);

            if (parameter != null) {
                // The resolved parameter goes through the same checks again, so a component
                // parameter that is itself a reference is followed in turn.
                return getParameterHandler(parameter, context, parentNameIdentifier);
            }

        }

        // Null is returned for other parameter kinds or an unresolved reference; PathsHandler
        // skips null.
        return null;

    }

}
