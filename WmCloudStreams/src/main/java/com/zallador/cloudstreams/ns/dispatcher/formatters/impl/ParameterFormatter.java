/*
 * Flattens a nested IData pipeline into query-string text of name=value pairs. Nested keys are
 * joined with a format delimiter (default ".") and pairs with a separator (default "&"). format
 * applies optional startIndex, format and separator overrides to instance fields and resets the
 * shared buffer. It then walks the document recursively through formatElement, which sends each
 * leaf to formatString. Overrides stay in the fields, so they also apply to later calls on the
 * same instance. Values are written without encoding, and a pipeline that is not IData yields an
 * empty string.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters.impl;

import com.zallador.cloudstreams.ns.dispatcher.formatters.CloudStreamsFormatter;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ParameterFormatter implements CloudStreamsFormatter{
	
	/**
	 * Added to each array position in built names, so 0 gives "c.0", "c.1" and 1 gives "c.1",
	 * "c.2".
	 */
	private int startIndex = 0;
	
	private String SEPARATOR = "&";
	
	private String FORMAT = ".";
	
	/**
	 * Argument names looked up by position: 0 is the index start, 1 the delimiter, 2 the pair
	 * separator.
	 */
	private final String[] args={"startIndex","format", "separator"};
	
	/**
	 * Recreated at the start of each format call and appended to only by formatString.
	 */
	private StringBuilder queryStringOutput=null;

	@Override
	public String format(Object pipeline) {
		// An empty Properties skips the override block, so the current field values are used.
		return this.format(pipeline, new Properties());
	}
	
	@Override
	public Collection<String> getValidArguments(){
		Set<String> arguments=new TreeSet<String>();
		arguments.add(args[0]);
		arguments.add(args[1]);
		arguments.add(args[2]);
		// TreeSet gives a sorted, read-only result: format, separator, startIndex.
		return Collections.unmodifiableCollection(arguments);
	}

	@Override
	public String format(Object pipeline, Properties arguments) {
		this.queryStringOutput = new StringBuilder();
		if(arguments != null && !arguments.isEmpty()){
			if(arguments.getProperty(this.args[0]) != null){
				// Integer.valueOf throws NumberFormatException on a non-numeric value.
				this.startIndex = Integer.valueOf(arguments.getProperty(this.args[0]));
			}
			if(arguments.getProperty(this.args[1]) != null){
				this.FORMAT = arguments.getProperty(this.args[1]);
			}
			if(arguments.getProperty(this.args[2]) != null){
				this.SEPARATOR = arguments.getProperty(this.args[2]);
			}
		}
		if(pipeline instanceof IData){
			this.formatElement("", (IData)pipeline);
		}
		return this.queryStringOutput.toString();
	}
	
	private void formatElement(String prefixElement, IData idata){
		IDataCursor cursor = idata.getCursor();
		while(cursor.next()){
			String key = cursor.getKey();
			Object value = cursor.getValue();
			if(key == null || value == null){
				continue;
			}else{
				// Top-level keys get no leading delimiter; nested ones are joined, e.g. prefix "a"
				// and key "b" give "a.b".
				String thisPrefix = prefixElement.length()==0? key : prefixElement + this.FORMAT + key;
				if(value instanceof IData){
					this.formatElement(thisPrefix, (IData) value);
				}else if(value instanceof IData[]){
					IData[] dataValues = (IData[]) value;
					for(int i = 0; i < dataValues.length; i++){
						// Each element of a document array adds its position to the path, e.g. key
						// "d" with startIndex 0 gives "d.0.x", "d.1.x".
						this.formatElement(thisPrefix + this.FORMAT + (this.startIndex + i), dataValues[i]);
					}
				}else if(value instanceof String[]){
					String[] stringValues = (String[]) value;
					for(int i = 0; i < stringValues.length; i++){
						// Parent prefix and indexed key go in separately and formatString joins
						// them, so root key "c" with ["p","q"] gives c.0=p and c.1=q.
						this.formatString(prefixElement, key + this.FORMAT + (this.startIndex + i), stringValues[i]);
					}
				}else if(value instanceof String){
					// Values of any other type are not written.
					this.formatString(prefixElement, key, (String) value);
				}
			}
		}
		cursor.destroy();
	}
	
	private void formatString(String elementName, String key, String value){
		// The separator goes only before the second and later pairs.
		if(queryStringOutput.length()>0){
			queryStringOutput.append(SEPARATOR);
		}
		if(elementName.length() != 0){
			queryStringOutput.append(elementName+FORMAT+key);
		}else{
			queryStringOutput.append(key);
		}
		queryStringOutput.append("=");
		// Example: {a:{b:"x"}, c:["p","q"]} with defaults yields "a.b=x&c.0=p&c.1=q".
		queryStringOutput.append(value);
	}

}
