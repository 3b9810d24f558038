/* Stand-in for the host integration server's API: IData to and from JSON text. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import java.io.*;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A record becomes a JSON object (in key order), an array a JSON array, strings, numbers, booleans and null as such.
 * Decoding gives String, Long/Double/BigDecimal, Boolean, IData, and arrays as String[], IData[] or Object[]; a
 * top-level JSON array is returned under the key "$rootArray".
 */
public class IDataJSONCoder {
    public enum JSON_ENCODING {
        UTF8("UTF-8"), UTF16("UTF-16"), UTF16LE("UTF-16LE"), UTF16BE("UTF-16BE"), UTF32("UTF-32");

        final String charset;

        JSON_ENCODING(String charset) {
            this.charset = charset;
        }
    }

    private JSON_ENCODING encoding = JSON_ENCODING.UTF8;

    public void setEncoding(JSON_ENCODING encoding) {
        if (encoding != null) this.encoding = encoding;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        StringBuilder b = new StringBuilder();
        write(b, data == null ? IDataFactory.create() : data);
        out.write(b.toString().getBytes(encoding.charset));
        out.flush();
    }

    public IData decode(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), encoding.charset);
        Parser p = new Parser(text);
        p.ws();
        Object v = p.value();
        p.ws();
        if (p.i < text.length()) throw p.error("unexpected text");
        if (v instanceof IData) return (IData) v;
        IData d = IDataFactory.create();
        d.getCursor().insertAfter("$rootArray", v);
        return d;
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof IDataCodable) v = ((IDataCodable) v).getIData();
        if (v == null) {
            b.append("null");
        } else if (v instanceof IData) {
            b.append('{');
            IDataCursor c = ((IData) v).getCursor();
            boolean first = true;
            for (boolean more = c.first(); more; more = c.next()) {
                if (!first) b.append(',');
                first = false;
                str(b, String.valueOf(c.getKey()));
                b.append(':');
                write(b, c.getValue());
            }
            b.append('}');
        } else if (v.getClass().isArray()) {
            b.append('[');
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                if (i > 0) b.append(',');
                write(b, Array.get(v, i));
            }
            b.append(']');
        } else if (v instanceof Boolean || (v instanceof Number && !(v instanceof Double && ((Double) v).isNaN()))) {
            b.append(v);
        } else {
            str(b, v.toString());
        }
    }

    private static void str(StringBuilder b, String s) {
        b.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        b.append('"');
    }

    private static final class Parser {
        final String s;
        int i;

        Parser(String s) {
            this.s = s.startsWith("\uFEFF") ? s.substring(1) : s;
        }

        IOException error(String what) {
            return new IOException("Invalid JSON at " + i + ": " + what);
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        char peek() throws IOException {
            if (i >= s.length()) throw error("unexpected end");
            return s.charAt(i);
        }

        void expect(char c) throws IOException {
            ws();
            if (peek() != c) throw error("expected '" + c + "'");
            i++;
        }

        Object value() throws IOException {
            ws();
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            return number();
        }

        IData object() throws IOException {
            i++;
            IData d = IDataFactory.create();
            IDataCursor c = d.getCursor();
            ws();
            if (peek() == '}') { i++; return d; }
            while (true) {
                ws();
                if (peek() != '"') throw error("expected a key");
                String k = string();
                expect(':');
                c.insertAfter(k, value());
                ws();
                char n = peek();
                i++;
                if (n == '}') return d;
                if (n != ',') throw error("expected ',' or '}'");
            }
        }

        Object array() throws IOException {
            i++;
            List<Object> l = new ArrayList<>();
            ws();
            if (peek() == ']') i++;
            else while (true) {
                l.add(value());
                ws();
                char n = peek();
                i++;
                if (n == ']') break;
                if (n != ',') throw error("expected ',' or ']'");
            }
            Class<?> t = null;
            for (Object o : l) {
                if (o == null) continue;
                Class<?> k = o instanceof IData ? IData.class : o.getClass();
                t = t == null || t == k ? k : Object.class;
            }
            if (t != String.class && t != IData.class) t = Object.class;
            return l.toArray((Object[]) Array.newInstance(t, 0));
        }

        String string() throws IOException {
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = peek();
                i++;
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = peek();
                i++;
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad escape");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        Object number() throws IOException {
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw error("unexpected character '" + s.charAt(st) + "'");
            try {
                if (n.matches("-?\\d+")) {
                    BigDecimal bd = new BigDecimal(n);
                    return n.length() < 19 ? (Object) Long.valueOf(n) : bd;
                }
                return Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw error("bad number " + n);
            }
        }
    }
}
