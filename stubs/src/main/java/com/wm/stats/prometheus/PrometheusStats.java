/* Stand-in for the host integration server's API: one metric sample; toString gives it in the Prometheus text format. */
package com.wm.stats.prometheus;

import java.util.LinkedHashMap;
import java.util.Map;

public class PrometheusStats {
    private final String name, value, timestamp, help, type;
    private final Map<String, String> labels = new LinkedHashMap<>();

    public PrometheusStats(String name, String value, String timestamp, String help, String type) {
        this.name = name; this.value = value; this.timestamp = timestamp; this.help = help; this.type = type;
    }

    public void addLabels(String label, String value) { labels.put(label, value); }

    public String getName() { return name; }
    public String getValue() { return value; }
    public String getTimestamp() { return timestamp; }
    public String getHelp() { return help; }
    public String getType() { return type; }
    public Map<String, String> getLabels() { return labels; }

    public String toString() { return header() + sample(); }

    /** The metric's # HELP and # TYPE lines (given once per metric, before its samples). */
    String header() {
        StringBuilder sb = new StringBuilder();
        if (help != null) sb.append("# HELP ").append(name).append(' ').append(help).append('\n');
        if (type != null) sb.append("# TYPE ").append(name).append(' ').append(type).append('\n');
        return sb.toString();
    }

    /** The sample line: name, labels, value and timestamp. */
    String sample() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (!labels.isEmpty()) {
            sb.append('{');
            int i = 0;
            for (Map.Entry<String, String> e : labels.entrySet())
                sb.append(i++ == 0 ? "" : ",").append(e.getKey()).append("=\"")
                  .append(String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
            sb.append('}');
        }
        sb.append(' ').append(value);
        if (timestamp != null) sb.append(' ').append(timestamp);
        return sb.append('\n').toString();
    }
}
