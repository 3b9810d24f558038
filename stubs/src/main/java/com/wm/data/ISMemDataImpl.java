/* Stand-in for the host integration server's API: the in-memory IData, an ordered list of key/value pairs (keys may repeat). */
package com.wm.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ISMemDataImpl implements IData, Serializable {
    private static final long serialVersionUID = 1L;
    protected ArrayList<String> keys;
    protected ArrayList<Object> vals;

    public ISMemDataImpl() {
        keys = new ArrayList<>();
        vals = new ArrayList<>();
    }

    /** A view sharing the entries of another in-memory IData. */
    protected ISMemDataImpl(ISMemDataImpl shared) {
        keys = shared.keys;
        vals = shared.vals;
    }

    public IDataCursor getCursor() {
        return new Cursor(-1);
    }

    public int size() {
        return keys.size();
    }

    void add(String key, Object value) {
        keys.add(key);
        vals.add(value);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) sb.append(", ");
            Object v = vals.get(i);
            sb.append(keys.get(i)).append('=').append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private class Cursor implements IDataCursor {
        private int pos;

        Cursor(int pos) {
            this.pos = pos;
        }

        private boolean at(int p) {
            if (p < 0 || p >= keys.size()) {
                pos = -1;
                return false;
            }
            pos = p;
            return true;
        }

        private boolean valid() {
            return pos >= 0 && pos < keys.size();
        }

        private int find(String key, int from, int step) {
            for (int i = from; i >= 0 && i < keys.size(); i += step)
                if (key == null ? keys.get(i) == null : key.equals(keys.get(i))) return i;
            return -1;
        }

        public boolean first() { return at(0); }
        public boolean last() { return at(keys.size() - 1); }
        public boolean next() { return at(pos + 1); }
        public boolean previous() { return pos < 0 ? at(keys.size() - 1) : at(pos - 1); }
        public void home() { pos = -1; }
        public boolean hasMoreData() { return pos + 1 < keys.size(); }
        public boolean first(String key) { return at(find(key, 0, 1)); }
        public boolean last(String key) { return at(find(key, keys.size() - 1, -1)); }
        public boolean next(String key) { return at(find(key, pos + 1, 1)); }
        public boolean previous(String key) { return at(find(key, (pos < 0 ? keys.size() : pos) - 1, -1)); }
        public String getKey() { return valid() ? keys.get(pos) : null; }
        public Object getValue() { return valid() ? vals.get(pos) : null; }

        public void setKey(String key) {
            if (valid()) keys.set(pos, key);
        }

        public void setValue(Object value) {
            if (valid()) vals.set(pos, value);
        }

        public void insertAfter(String key, Object value) {
            int p = pos < 0 ? 0 : Math.min(pos + 1, keys.size());
            keys.add(p, key);
            vals.add(p, value);
            pos = p;
        }

        public void insertBefore(String key, Object value) {
            int p = pos < 0 ? 0 : Math.min(pos, keys.size());
            keys.add(p, key);
            vals.add(p, value);
            pos = p;
        }

        public boolean delete() {
            if (!valid()) return false;
            keys.remove(pos);
            vals.remove(pos);
            pos--;
            return true;
        }

        /**
         * Here destroy only resets the cursor's position, so the cursor can still be used
         * afterwards; in the host server's own API, destroy releases the cursor and it must not be
         * used again.
         */
        public void destroy() {
            pos = -1;
        }

        public IDataCursor getCursorClone() {
            return new Cursor(pos);
        }
    }
}
