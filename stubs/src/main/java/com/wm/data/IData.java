/* Stand-in for the host integration server's API: an ordered key/value record (the pipeline). */
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
