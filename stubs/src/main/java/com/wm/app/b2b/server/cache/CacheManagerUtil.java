/* Stand-in for the host integration server's API: the server's Ehcache cache managers, configured from files in its caching folder.
   Ehcache is reached by reflection so that the stand-in needs no Ehcache at compile time. */
package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.Server;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CacheManagerUtil {
    private static final String CACHE_MANAGER = "net.sf.ehcache.CacheManager";

    /** The running Ehcache CacheManager of that name, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getCacheManager(String name) {
        try {
            return (T) Class.forName(CACHE_MANAGER).getMethod("getCacheManager", String.class).invoke(null, name);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** Copies the Ehcache configuration file into the caching folder and, if asked, starts the cache manager it describes. */
    public static void saveConfiguration(File config, boolean start) throws IOException {
        File target = new File(Server.getResources().getCachingDir(), config.getName());
        if (!target.getCanonicalFile().equals(config.getCanonicalFile()))
            Files.copy(config.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!start) return;
        try {
            Class.forName(CACHE_MANAGER).getMethod("newInstance", String.class).invoke(null, target.getAbsolutePath());
        } catch (InvocationTargetException e) {
            throw new IOException("Cannot start the cache manager of " + target + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IOException("Ehcache is not available: " + e, e);
        }
    }
}
