package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;

import java.util.Collection;
import java.util.List;

/**
 * Read-only view of an interaction: its configuration, model handler, headers, body and fault doc
 * types, abstract definitions, custom doc types and mapping models.
 */
public interface InteractionMetadata {
	
	/**
	 * Fields not named by any setting entry hold InteractionConfiguration's defaults, for example
	 * nestedDocumentLevel 1 and fieldExpansionLevel -1.
	 */
	public InteractionConfiguration getConfiguration();
	
	/**
	 * The handler's getRef() stays null until setAsIData finds a references array.
	 */
	public InteractionModelHandler getInteractionModelHandler();

	/**
	 * @deprecated Use {@link #getInputHeaders()} instead.
	 * @return
	 */	
	@Deprecated
	public Collection<String> getHeaderInputDocTypes();


	/**
	 * @deprecated Use {@link #getOutputHeaders()} instead.
	 * @return
	 */	
	@Deprecated
	public Collection<String> getHeaderOutputDocTypes();


	/**
	 * Replaces getHeaderInputDocTypes and getDefaultHeaderInputDocTypes, according to their
	 * deprecation notes.
	 */
	public Collection<CustomHeader> getInputHeaders();
	
	/**
	 * Replaces getHeaderOutputDocTypes and getDefaultHeaderOutputDocTypes, according to their
	 * deprecation notes.
	 */
	public Collection<CustomHeader> getOutputHeaders();	
	
	/**
	 * @deprecated Use {@link #getInputHeaders()} instead.
	 * @return
	 */
	@Deprecated
	public Collection<String> getDefaultHeaderInputDocTypes();
	
	/**
	 * @deprecated Use {@link #getOutputHeaders()} instead.
	 * @return
	 */
	@Deprecated
	public Collection<String> getDefaultHeaderOutputDocTypes();

	/**
	 * Input business object doc type
	 * 
	 * @return String
	 */
	public String getInputBodyDocType();
	
	/**
	 * Output business object doc type
	 * 
	 * @return String
	 */
	public String getOutputBodyDocType();
	
	/**
	 * Input business object signature info
	 * 
	 * @return Object[]
	 */	
	public Object[] getInputBodySignatureInfo();
	
	
	/**
	 * Output business object signature info
	 * 
	 * @return Object[]
	 */	
	public Object[] getOutputBodySignatureInfo();
	
	
	/**
	 * Error document types
	 * 
	 * @return List<String>
	 */	
	public List<String> getFaultDocTypes();
	
	/**
	 * Error signature info
	 * 
	 * @return String[]
	 */		
	public String[] getFaultSignatureInfo();
	
	/**
	 * Abstract object discover properties 
	 * 
	 * @return List<IData>
	 */		
	public List<IData> getAbstractDefinitions();

	/**
	 * Abstract object discover properties 
	 * 
	 * @return List<IData>
	 */		
	public List<IData> getAbstractDefinitions(String nsName, String type);
	
	/**
	 * Abstract object discover properties 
	 * 
	 * @return List<DefinitionInfo>
	 */		
	public List<DefinitionInfo> getAbstractDefinitions(AbstractObjectTypeEnum type);
	
	/**
	 * Contains abstract objects or not
	 * 
	 * @return
	 */
	public boolean containsAbstractDefinitions();
	
	/**
	 * Contains abstract objects or not
	 * 
	 * @return
	 */
	@Deprecated
	public boolean containsAbstractDefinitions(String nsName);
	
	
	/**
	 * Contains abstract objects or not
	 * 
	 * @return
	 */
	public boolean containsAbstractDefinitions(AbstractObjectTypeEnum type);
	
	/**
	 * Input custom document types
	 * 
	 * @return List<CustomDocType>
	 */			
	public List<CustomDocType> getInputCustomDocTypes();
	
	/**
	 * Output custom document types
	 * 
	 * @return List<CustomDocType>
	 */			
	public List<CustomDocType> getOutputCustomDocTypes();

	/**
	 * Input custom document types
	 * @param discoverStructure 
	 * 
	 * @return List<CustomDocType>
	 */			
	public List<CustomDocType> getInputCustomDocTypes(boolean discoverStructure);
	
	/**
	 * Output custom document types
	 * 
	 * @return List<CustomDocType>
	 * @param discoverStructure
	 */			
	public List<CustomDocType> getOutputCustomDocTypes(boolean discoverStructure);
	
	/**
	 * List of mapping models
	 * 
	 * @return List<MappingsModel>
	 */			
	public List<MappingsModel> getMappingModels();
	
	/**
	 * List of Header mapping models
	 * 
	 * @return List<MappingsModel>
	 */			
	public List<MappingsModel> getHeaderMappingModels();
	
	/**
	 * List of Header mapping models based on context
	 * 
	 * @return List<MappingsModel>
	 */			
	public List<MappingsModel> getHeaderMappingModels(MappingsModel.CONTEXT ctx);
	
	/**
	 * List of mapping models for Xpath transformer
	 * 
	 * @return List<MappingsModel>
	 */			
	public List<MappingsModel> getXPathMappingModels(String transformerId);
	
	/**
	 * List of mapping models for Xpath transformer based on context
	 * 
	 * @return List<MappingsModel>
	 */			
	public List<MappingsModel> getXPathMappingModels(String transformerId, MappingsModel.CONTEXT ctx);

	/**
	 * List of mapping models for Xpath transformer based on context
	 * @param ctx
	 * @return
	 */
	public List<MappingsModel> getXPathMappingModels(MappingsModel.CONTEXT ctx);
	
	/**
	 * interaction name
	 * 
	 * @return String
	 */		
	public String getName();
	
	/**
	 * interaction description
	 * 
	 * @return String
	 */			
	public String getDescription();
	
	/**
	 * interaction type
	 * 
	 * @return String
	 */					
	public String getType();
	
	/**
	 * Interaction metadata as IData
	 * @return
	 */
	public IData toIData();

}
