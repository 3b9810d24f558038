package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;

import java.util.Collection;
import java.util.List;

/**
 * Metadata of an outbound interaction of a consumer application. Objects
 * of resource implementing this interface control access to the outbound
 * interaction configuration of the underlying managed connection.
 *
 */
public interface InteractionMetadata extends Metadata {

    /**
     * Returns the InteractionConfiguration object corresponding to this InteractionMetadata object.
     *
     * @return The associated InteractionConfiguration object.
     */
    public InteractionConfiguration getConfiguration();


    /**
     * Returns the InteractionModelHandler object contained in Metadata Object.
     *
     * @return The InteractionModelHandler object corresponding to this Metadata object.
     */
    public InteractionModelHandler getInteractionModelHandler();

    /**
     * Returns a collection of header input document types from the abstract metadata of an outbound interaction.
     *
     * @deprecated Instead use getInputHeaders()
     * @return The collection of input header document types of
     *         this InteractionMetadata object.
     */
    @Deprecated
    public Collection<String> getHeaderInputDocTypes();

    /**
     * Returns a collection of header output document types from the abstract metadata of an outbound interaction.
     *
     * @deprecated Instead use getOutputHeaders()
     * @return The collection of output header document types of
     *         this InteractionMetadata object.
     */
    @Deprecated
    public Collection<String> getHeaderOutputDocTypes();

    /**
     * Returns a collection of header input signature infos from the abstract metadata of an outbound interaction.
     *
     * @return The collection of input header signature infos of
     *         this InteractionMetadata object.
     */
    public Collection<CustomHeader> getInputHeaders();

    /**
     * Returns a collection of header output signature infos from the abstract metadata of an outbound interaction.
     *
     * @return The collection of output header signature infos of
     *         this InteractionMetadata object.
     */
    public Collection<CustomHeader> getOutputHeaders();

    /**
     * Returns a collection of default header input document types from the abstract metadata of an outbound interaction.
     *
     * @deprecated Instead use getInputHeaders()
     * @return The collection of default input header document types of
     *         this InteractionMetadata object.
     */
    @Deprecated
    public Collection<String> getDefaultHeaderInputDocTypes();

    /**
     * Returns a collection of default header output document types from the abstract metadata of an outbound interaction.
     *
     * @deprecated Instead use getOutputHeaders()
     * @return The collection of default output header document types of
     *         this InteractionMetadata object.
     */
    @Deprecated
    public Collection<String> getDefaultHeaderOutputDocTypes();

    /**
     * Returns body input document type from the abstract metadata of an outbound interaction.
     *
     * @return The body input document type of
     *         this InteractionMetadata object.
     */
    public String getInputBodyDocType();

    /**
     * Returns body output document type from the abstract metadata of an outbound interaction.
     *
     * @return The body output document type of
     *         this InteractionMetadata object.
     */
    public String getOutputBodyDocType();

    /**
     * Returns body input signature information from the abstract metadata of an outbound interaction.
     *
     * @return The body input signature information of
     *         this InteractionMetadata object.
     */
    public Object[] getInputBodySignatureInfo();

    /**
     * Returns body output signature information from the abstract metadata of an outbound interaction.
     *
     * @return The body output signature information of
     *         this InteractionMetadata object.
     */
    public Object[] getOutputBodySignatureInfo();

    /**
     * Returns fault document types from the abstract metadata of an outbound interaction.
     *
     * @return The fault document types of
     *         this InteractionMetadata object.
     */
    public List<String> getFaultDocTypes();

    /**
     * Returns a fault document signature information from the abstract metadata of an outbound interaction.
     *
     * @return The fault signature information of
     *         this InteractionMetadata object.
     */
    public String[] getFaultSignatureInfo();

    /**
     * Returns all the abstract definitions of an outbound interaction.
     *
     * @return The list of maps of abstract definitions of
     *         this InteractionMetadata object.
     */
    public List<IData> getAbstractDefinitions();

    /**
     * Returns the abstract definitions of specified type and of specified definition.
     *
     * @param type
     *            The type of abstract definitions needs to be retrieved.
     * @param name
     *            The name of abstract definitions needs to be retrieved.
     * @return The list of maps of abstract definitions of specified
     *         <code>type</code> and of outbound interaction of
     *         this Metadata object.
     */
    public List<IData> getAbstractDefinitions(String type, String name);

    /**
     * Returns the abstract definitions of specified type
     *
     * @param type
     *            The type of abstract definitions needs to be retrieved.
     * @return The list of abstract definitions of specified
     *         <code>type</code> of outbound interaction of
     *         this Metadata object.
     */
    public List<DefinitionInfo> getAbstractDefinitions(AbstractObjectTypeEnum type);

    /**
     * Checks if the outbound interaction of
     * this Metadata object contains abstract definitions or not.
     *
     * @return <code>true</code> if it contains abstract metadata,
     *         <code>false</code> otherwise.
     */
    public boolean containsAbstractDefinitions();

    /**
     * Checks if the abstract definitions of specified type exists in
     * outbound interaction of
     * this Metadata object or not.
     *
     * @param type
     *            type of custom metadata needs to be checked.
     * @return <code>true</code> if it contains abstract metadata of specified
     *         <code>type</code>, <code>false</code> otherwise.
     *  @deprecated Instead use containsAbstractDefinitions(AbstractObjectTypeEnum type)
     */
    @Deprecated
    public boolean containsAbstractDefinitions(String type);

    /**
     * Checks if the abstract definitions of specified type exists in
     * outbound interaction of
     * this Metadata object or not.
     *
     * @param type
     *            type of custom metadata needs to be checked.
     * @return <code>true</code> if it contains abstract metadata of specified
     *         <code>type</code>, <code>false</code> otherwise.
     */
    public boolean containsAbstractDefinitions(AbstractObjectTypeEnum type);

    /**
     * Returns a list of input Custom Document Types.
     *
     * @return A list containing all the Custom Document Types
     */
    public List<CustomDocType> getInputCustomDocTypes();

    /**
     * Returns a list of the Custom Document Types which the BO can transform to.
     *
     * @return A list containing the Custom Document Types
     */
    public List<CustomDocType> getOutputCustomDocTypes();

    /**
     * Returns a list of CustomDocType. If <code>flag</code> is true,
     * then returns only enabled Custom Document Types or else all the Custom
     * Document Types.
     *
     * @param flag
     *            If true, returns only enabled Custom Document Types,
     *            otherwise returns all Custom Document Types.
     * @return A list of the input document types
     *         that the BO can transform.
     */
    public List<CustomDocType> getInputCustomDocTypes(boolean flag);

    /**
     * Returns a list of CustomDocType. If <code> flag</code> is true,
     * then returns only enabled Custom Document Types or else all the
     * Custom Document Type.
     *
     * @param flag
     *            If true, returns only enabled Custom Document Types,
     *            otherwise returns all Custom Document Types.
     * @return A list of the output document types
     *         that the BO can transform.
     */
    public List<CustomDocType>getOutputCustomDocTypes(boolean flag);

    /**
     * Returns a list of mapping models of the outbound interaction
     *
     * @return A list of mapping models of the interaction
     */
    public List<MappingsModel> getHeaderMappingModels();

    /**
     * Returns a list of mapping models of the outbound interaction, of specified context type.
     *
     * @param context The context type of the required mapping models.
     * @return A list of mapping models of the interaction
     */
    public List<MappingsModel> getHeaderMappingModels(MappingsModel.CONTEXT context);

    /**
     * Returns a list of mapping models of the outbound interaction, having specified xpath
     *
     * @param xpath The xpath of the required mapping models.
     * @return A list of mapping models of the interaction
     */
    public List<MappingsModel> getXPathMappingModels(String xpath);

    /**
     * Returns a list of mapping model(s) of the outbound interaction, having specified xpath and context type.
     *
     * @param xpath The xpath of the required mapping models.
     * @param context The context type of the required mapping models.
     * @return A list of mapping models of the interaction
     */
    public List<MappingsModel> getXPathMappingModels(String xpath, MappingsModel.CONTEXT context);

    /**
     * Returns a list of mapping model(s) of the outbound interaction, having specified context type and any xpath.
     *
     * @param context The context type of the required mapping models.
     * @return A list of mapping models of the interaction
     */
    public List<MappingsModel> getXPathMappingModels(MappingsModel.CONTEXT context);

    /**
     * Returns the type.
     *
     * @return The type.
     */
    public String getType();

    /**
     * Represent the interaction metadata as IData object
     *
     * @return The IData representation of this interaction metadata.
     */
    @Override
    public IData toIData();
}
