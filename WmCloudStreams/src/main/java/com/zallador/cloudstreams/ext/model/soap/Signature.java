/*
 * Groups an operation's Input and Output signatures and converts them to and from an IData record
 * with "input" and "output" keys. Each side is optional: setIData builds a side only when its key
 * holds an IData. getIData delegates to each side's own getIData, and Output adds its fault types
 * there.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class Signature {

    private Input input;
    private Output output;

    /**
     * tempData is reused for both keys. When a key is absent, the matching field keeps its
     * previous value rather than being cleared.
     */
    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        IData tempData = (IData) ValidationsUtil.getObject(map, "input", "input", IData.class);
        if (tempData != null) {
            input = new Input();
            input.setIData(tempData);
        }
        tempData = (IData) ValidationsUtil.getObject(map, "output", "output", IData.class);
        if (tempData != null) {
            output = new Output();
            output.setIData(tempData);
        }
    }

    /**
     * Creates a fresh map on each call and always writes both keys.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        // A missing side is passed to Util.mapPut as null under its key; this method does not skip
        // the key itself.
        if (input != null) {
            Util.mapPut(map, "input", input.getIData());
        } else {
            Util.mapPut(map, "input", input);
        }
        if (output != null) {
            Util.mapPut(map, "output", output.getIData());
        } else {
            Util.mapPut(map, "output", output);
        }
        return map.getIData();
    }

    public Input getInput() {
        return input;
    }

    public void setInput(Input input) {
        this.input = input;
    }

    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }
}
