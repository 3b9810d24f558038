/* Stand-in for the host integration server's API: finds "%name%" variables in a value and turns them into paths. */
package com.wm.lang.flow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapSet {
    private static final Pattern VAR = Pattern.compile("%([^%\\s]+)%");

    /** The variable names written as %name% in the text, each once; null when there are none. */
    public static String[] parseVars(String text) {
        if (text == null) return null;
        Set<String> out = new LinkedHashSet<>();
        Matcher m = VAR.matcher(text);
        while (m.find()) out.add(m.group(1));
        return out.isEmpty() ? null : out.toArray(new String[0]);
    }

    /** A MapWmPathInfo for each variable name; null when there are none. */
    public static Object[] processPath(String[] vars) {
        if (vars == null || vars.length == 0) return null;
        List<Object> out = new ArrayList<>();
        for (String v : vars) out.add(MapWmPathInfo.create(v));
        return out.toArray();
    }
}
