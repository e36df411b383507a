// Stand-in host: plugin settings kept in one JSON file, so the web server and every hook process see the same settings.
package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;

import org.json.JSONObject;

public class Settings implements PluginSettingsFactory, PluginSettings {

    private final File file;

    Settings(File file) {
        this.file = file;
    }

    public PluginSettings createGlobalSettings() {
        return this;
    }

    public Object get(String key) {
        return update(j -> j.has(key) ? j.get(key) : null, false);
    }

    public Object put(String key, Object value) {
        return update(j -> {
            Object prev = j.opt(key);
            // Every value is stored as its string, so a List or Map comes back as text, unlike SAL
            // settings, which keep those types.
            j.put(key, value != null ? value.toString() : null);
            return prev;
        }, true);
    }

    public Object remove(String key) {
        return update(j -> j.remove(key), true);
    }

    /** Reads (and, to write, rewrites) the file under a lock shared with the other processes. */
    private synchronized Object update(Function<JSONObject, Object> change, boolean write) {
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(file.getPath() + ".lock"), "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            JSONObject j = file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
            Object result = change.apply(j);
            if (write) {
                File tmp = new File(file.getPath() + ".tmp");
                Files.writeString(tmp.toPath(), j.toString(2));
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
