package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

/**
 * 
 * Represents the Listener LogAction
 *
 */
public class ListenerLogAction implements ValuesCodable, IDataPortable,IDataCodable, Cloneable{

    private String level;
	
    /**
     * The level stays null until setLevel or setIData assigns it.
     */
    public ListenerLogAction() {}

    /**
   * Constructor to initialize the attributes of the class
   * @param level Log level
   */
    public ListenerLogAction(String level) {
        super();
        this.level = level;
    }
    
    /**
     * Represent logAction as IData(deprecated)
     * @return The logAction represented in IData
     */
    @Deprecated
    public IData getAsData() {
        return getIData();
    }

    /**
     * Set the logAction (deprecated)
     * @param data IData representing a logAction
     */
    @Deprecated
    public void setFromData(IData data) {
        setIData(data);
    }

    /**
     * Represents the logAction object as values 
     * @return The Values object representing the logAction object
     */
    @Override
    public Values getValues() {
        IData data = getIData();
        return Values.use(data);
    }

    /**
     * Sets the logAction object with elements in Values object
     * @param values The Values object with which the logAction is set with
     */
    @Override
    public void setValues(Values values) {
        // A null Values leaves the level unchanged.
        if(values == null)
            return;
        IData data = values.getIData();
        setIData(data);
    }

    /**
	 * Set the level of the logAction.
	 * @param level The level that needs to be set.
	 */
	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * Get the level of the logAction.
	 * @return The level of the logAction.
	 */
	public String getLevel() {
		return this.level;
	}
    
    /**
     * Creates and returns a clone of the ListenerLogAction instance
     */
    @Override
    public Object clone(){
        try{
            // The only field is a String, so the shallow copy can be changed independently of the
            // original.
            return super.clone();
        }catch(CloneNotSupportedException e){
            return null;
        }
    }

	@Override
	public void setIData(IData idata) {
		// Unlike the other codables here, a null IData is ignored and the current level is kept.
		if(idata != null) {
			IDataCursor cursor = idata.getCursor();
			// A map without a "level" key sets the level to null.
			level = IDataUtil.getString(cursor, "level");
			cursor.destroy();
		}
	}

	@Override
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "level", level);
		cursor.destroy();
		return data;
	}
}
