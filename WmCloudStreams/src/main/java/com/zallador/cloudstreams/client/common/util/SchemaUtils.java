/*
 * Turns the facets of a schema simple type into an IData. Dictionary types, version 2, can keep
 * their restrictions as a Constraint list, and usesConstraints decides whether that list or the
 * type's stored facets are read. Enumerations of string members in a union are merged into one
 * "enumeration" entry. A "primitiveType" entry is then put first, with names shown as "name
 * {namespace}". getStringOptions uses this path only when a field declares no options of its own.
 */
package com.zallador.cloudstreams.client.common.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.Datatype2Keys;
import com.wm.lang.schema.datatypev2.DatatypeRef;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.lang.schema.datatypev2.WmUnion;
import com.wm.util.QName;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class SchemaUtils implements Datatype2Keys {

  public static final String NAME_URI_SEP =" {";
  public static final String KEY_PRIMITIVETYPE= "primitiveType";

  public static final String NAME_URI_END_SEP = "}";


  /**
   * Get the string options from a field.
   *
   * @param field A NSField.
   *
   * @return A arrays of strings that correspond to options.
   */
  public static String[] getStringOptions( NSField field ) {

    String[] options = field.getStringOptions();

    // The field's own options take precedence, and the facet enumeration is read only when they
    // are null or empty.
    if( options == null || options.length == 0 ) {

      IData facets = null;
      ContentType contentType = field.getContentType();

      if( contentType != null && contentType instanceof SimpleType ) {
        facets = toIDataFacets((SimpleType)contentType);
      }

      if( facets != null ) {
        IDataCursor c = facets.getCursor();
        if( c.first( "enumeration" ) ) {
          options = (String[])c.getValue();
        }
        c.destroy();
      }
    }

    return options;
  }

  public static IData toIDataFacets(SimpleType aSimpleType) {
	    // When constraints are not used, the empty IData is replaced by getFacets(). If that gives
	    // null, no primitiveType is added and null is returned.
	    IData facets = IDataFactory.create ();
	    if (! usesConstraints (aSimpleType)){
	      facets = aSimpleType.getFacets ();
	    } else {
	      Constraint [] someConstraints = aSimpleType.getConstraints();
	      if ( someConstraints != null && someConstraints.length > 0) {
	        IDataCursor cursor = facets.getCursor ();
	        for ( int i = 0; i< someConstraints.length; i++){
	          Constraint each = someConstraints[i];
	          // facet types 3 and 4 keep their whole value array
	          if ( each.getFacetType() == 4 ||
	            each.getFacetType() == 3) {
	            cursor.insertAfter (each.getName(), each.getValue());
	          } else {
	            // All other facets keep only their first value.
	            String[] newValue = each.getValue();
	            if ( newValue !=null && newValue.length > 0) {
	              if ( each.getName().equals("whiteSpace") ){
	                newValue[0] = getWhiteSpaceValue (newValue[0]);
	              }
	              cursor.insertAfter (each.getName(), newValue[0]);
	            }
	          }
	        }
	        cursor.destroy();
	      } else if (aSimpleType instanceof DatatypeRef){
	        DatatypeRef datatypeRef = (DatatypeRef) aSimpleType;
	        SimpleType targetType = datatypeRef.getDataTypeRef ();
	        if ( targetType instanceof WmUnion) {
	          handleUnion (targetType, facets);
	        }
	      } else if (aSimpleType instanceof WmUnion) {
	        handleUnion (aSimpleType, facets);
	      }
	    }
	    
	    if ( facets != null) {
	      IDataCursor fCursor = facets.getCursor ();
	      // Moving to the first entry makes the insertBefore below place primitiveType ahead of
	      // every other facet.
	      fCursor.first ();
	      //always insert the primitiveType
	      String [] primTypes = getPrimitiveTypeQNameStrings (aSimpleType);
	      
	      if ( primTypes != null){
		        // A single primitive type is stored as a String, and several are stored as a
		        // String[].
		        if( primTypes.length == 1) {
		        	fCursor.insertBefore (KEY_PRIMITIVETYPE,primTypes[0]);
		        } else {
		        	fCursor.insertBefore (KEY_PRIMITIVETYPE,primTypes);
		        }  
	      }
	      
	      fCursor.destroy();
	    }
	    
	    return facets;
	  }
  
  /**
   * Returns true if supplied simpletype uses constraints instead of facets
   */
  public static boolean usesConstraints (SimpleType aSimpleType){
    // Only "dtVersion2" types can use constraints. A non-proxy type uses them, while a proxy
    // prefers facets when present and constraints otherwise. Every other version returns false.
    if ( aSimpleType.getVersion().equals ("dtVersion2")){
      if ( !aSimpleType.isProxy()) return true;
      if ( aSimpleType.getFacets() != null) return false;
      if ( aSimpleType.getConstraints() != null) return true;
    }
    return false;
  }
  
  /**
   * Collects the values of type-4 constraints from the WmString members, in member order. It
   * inserts them as one "enumeration" array, and only if at least one value was found.
   */
  private static void handleUnion ( SimpleType aSimpleType, IData facets ){
    WmUnion union = (WmUnion) aSimpleType;
    Datatype [] memberTypes = union.getMemberTypes();
    IDataCursor cursor = facets.getCursor ();
    List<String> enumlist = new ArrayList<String>();
    for ( int i =0; i< memberTypes.length; i++){
      Datatype datatype = memberTypes [i];
      if (datatype instanceof WmString){
        Constraint [] someConstraints = datatype.getConstraints();
        if ( someConstraints == null) continue;
        for( int j = 0; j< someConstraints.length; j++){
          Constraint each = someConstraints[j];
          if ( each.getFacetType() == 4){
            String [] value = each.getValue();
            for ( String eValue: value ){
              enumlist.add (eValue);
            }
          }
        }
      }
    }
    if ( !enumlist.isEmpty() ) {
      String [] values = enumlist.toArray(new String[enumlist.size ()]);
      cursor.insertAfter ("enumeration", values);
    }
    
    cursor.destroy();
  }
  /**
   * Maps a numeric whiteSpace value: "3" becomes "preserve", "2" becomes "replace", and any other
   * integer becomes "collapse". Null, empty or non-numeric input gives "".
   */
  private static String getWhiteSpaceValue( String value ) {

	    if( value == null || value.equals( "" )) return "";
	    try {
		    int intValue = Integer.parseInt( value );
		    if( intValue == 3 ) return "preserve";
		    if( intValue == 2 ) return "replace";
		    return "collapse";
	    } catch (NumberFormatException e) {
	    	return "";
	    }
	  }
  
  private static QName [] getPrimitiveTypeQNames (SimpleType simpletype){
	    QName [] qNames = null;
	    qNames = simpletype.getPrimitiveQNames();
	    return qNames;
	  }
  public static String [] getPrimitiveTypeQNameStrings (SimpleType simpletype){
    QName [] qNames = getPrimitiveTypeQNames (simpletype);
    return getDisplayNames (qNames);
  }
  /**
   * Returns null for a null or empty array, and otherwise one display name per QName in the same
   * order.
   */
  public static String[] getDisplayNames(QName [] qNames){
	    if (qNames == null || qNames.length == 0) return null;
	    String [] displayNames = new String [qNames.length];
	    for (int i = 0; i< qNames.length; i++) {
	       displayNames [i] = displayName (qNames[i]);
	    }
	    return displayNames;
	  }
  
  public static String displayName ( QName qName){
    if (qName == null) return null;
    return displayName (qName.getNCName(), qName.getNamespace());
  }
  /**
   * ("string", "ns") gives "string {ns}". A null namespace gives the bare name, and a null name
   * gives null.
   */
  public static String displayName(String name, String targetNameSpace){
    if ( name == null) return null;
    if ( targetNameSpace == null) return name;
	MessageFormat formatter = new MessageFormat("");
	Object [] messageArguments = {name, NAME_URI_SEP, targetNameSpace, NAME_URI_END_SEP};
	formatter.applyPattern("{0}{1}{2}{3}");
	return formatter.format(messageArguments);
  }
	
}
