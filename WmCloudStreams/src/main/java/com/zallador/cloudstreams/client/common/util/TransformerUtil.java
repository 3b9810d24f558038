/*
 * Replaces each field whose name equals a placeholder, searching nested records too, with a given
 * record while keeping the original field order.
 */
package com.zallador.cloudstreams.client.common.util;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

public class TransformerUtil {

    /**
     * The same replaceWith object is inserted, not a copy, and takes the dimensions of the
     * placeholder it replaces. The inserted record is not searched itself. The body is cleared and
     * refilled from newList so that positions are preserved.
     */
    public static void searchAndReplaceRecord(NSRecord body, NSRecord replaceWith, String placeholder) {
        NSField[] fields = body.getFields();
        NSField[] newList = new NSField[fields.length];
        int i=0;
        for (NSField nsField : fields) {
            if (placeholder.equals(nsField.getName())) {
                newList[i] = replaceWith;
                newList[i].setDimensions(nsField.getDimensions());
                i++;
            } else {
                if (nsField instanceof NSRecord) {
                    searchAndReplaceRecord((NSRecord) nsField, replaceWith, placeholder);
                }
                newList[i++] = nsField;
            }        	
        }

		body.removeAllFields();
		for (int j = 0; j < newList.length; j++) {
			body.addField(newList[j]);
		}
        
    }

}
