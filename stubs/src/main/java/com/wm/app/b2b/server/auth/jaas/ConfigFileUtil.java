/* Stand-in for the host integration server's API: the server's JAAS login configuration file (target/host/config/is_jaas.cnf). */
package com.wm.app.b2b.server.auth.jaas;

import com.wm.app.b2b.server.Server;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class ConfigFileUtil {

    public static File getConfigFile() { return new File(Server.getResources().getConfigDir(), "is_jaas.cnf"); }

    /** Adds "<context> { <entries> };" to the file unless a context of that name is already there. */
    public static synchronized void addToConfigFile(String context, String entries) throws IOException {
        File f = getConfigFile();
        String text = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        if (text.matches("(?s)(.*\\n)?\\s*" + java.util.regex.Pattern.quote(context) + "\\s*\\{.*")) return;
        String block = context + " {\n" + (entries == null ? "" : entries.trim() + "\n") + "};\n";
        Files.write(f.toPath(), block.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
