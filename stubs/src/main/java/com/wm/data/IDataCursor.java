/* Stand-in for the host integration server's API: a cursor over the ordered entries of an IData. */
package com.wm.data;

public interface IDataCursor {
    boolean first();
    boolean last();
    boolean next();
    boolean previous();
    void home();
    boolean hasMoreData();
    boolean first(String key);
    boolean last(String key);
    boolean next(String key);
    boolean previous(String key);
    String getKey();
    void setKey(String key);
    Object getValue();
    void setValue(Object value);
    void insertAfter(String key, Object value);
    void insertBefore(String key, Object value);
    boolean delete();
    void destroy();
    IDataCursor getCursorClone();
}
