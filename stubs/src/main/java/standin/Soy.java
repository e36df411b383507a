// Stand-in host: renders the app's Soy templates, listed by its web-resource in atlassian-plugin.xml.
package standin;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SanitizedContent;
import com.google.template.soy.data.UnsafeSanitizedContentOrdainer;
import com.google.template.soy.tofu.SoyTofu;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Soy implements SoyTemplateRenderer {

    private final Host host;
    private SoyTofu tofu;
    /** Parameters the templates declare as html: the app hands them markup it built and escaped. */
    private final Set<String> htmlParams = new HashSet<>();

    Soy(Host host) {
        this.host = host;
    }

    private synchronized SoyTofu tofu(String moduleKey) {
        // The templates are compiled once, from the first module key asked for. Later calls with
        // another key still render from them, whereas the Atlassian renderer looks up each module
        // key.
        if (tofu == null) {
            SoyFileSet.Builder files = SoyFileSet.builder();
            String key = moduleKey.substring(moduleKey.indexOf(':') + 1);
            for (Element module : Web.modules("web-resource")) {
                if (key.equals(module.getAttribute("key"))) {
                    NodeList resources = module.getElementsByTagName("resource");
                    for (int i = 0; i < resources.getLength(); i++) {
                        URL url = Soy.class.getResource(((Element) resources.item(i)).getAttribute("location"));
                        try (InputStream in = url.openStream()) {
                            Matcher m = Pattern.compile("\\{@param\\??\\s+(\\w+)\\s*:\\s*html\\s*\\}")
                                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            while (m.find()) {
                                htmlParams.add(m.group(1));
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        files.add(url);
                    }
                }
            }
            tofu = files.build().compileToTofu();
        }
        return tofu;
    }

    public void render(Appendable out, String moduleKey, String templateName, Map<String, Object> data) {
        SoyTofu t = tofu(moduleKey);
        Map<String, Object> converted = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = convert(e.getValue());
            if (v instanceof String && htmlParams.contains(e.getKey())) {
                v = UnsafeSanitizedContentOrdainer.ordainAsSafe((String) v, SanitizedContent.ContentKind.HTML);
            }
            converted.put(e.getKey(), v);
        }
        t.newRenderer(templateName).setData(converted).renderHtml(out);
    }

    /** Repositories and projects reach the templates as maps of their properties. */
    private static Object convert(Object o) {
        if (o instanceof Repository) {
            Repository r = (Repository) o;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.getId());
            m.put("slug", r.getSlug());
            m.put("name", r.getName());
            m.put("project", convert(r.getProject()));
            return m;
        } else if (o instanceof Project) {
            Project p = (Project) o;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", p.getId());
            m.put("key", p.getKey());
            m.put("name", p.getName());
            return m;
        } else if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(String.valueOf(e.getKey()), convert(e.getValue()));
            }
            return m;
        } else if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) {
                list.add(convert(item));
            }
            return list;
        } else if (o == null || o instanceof String || o instanceof Boolean || o instanceof Number) {
            return o;
        }
        return o.toString();
    }
}
