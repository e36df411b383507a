// Stand-in host: reads the data file (users, groups, projects, repositories) and hands out the host's services.
package standin;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserType;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Host {

    public final File dataDir;
    public final JSONObject data;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Proj> projects = new LinkedHashMap<>();
    public final Map<Integer, Repo> repos = new LinkedHashMap<>();
    public final Set<String> groups = new TreeSet<>();

    public final Directory directory;
    public final Git git;
    public final Settings settings;
    public final Events events;
    public final ApplicationPropertiesService properties;
    public final Scheduler scheduler = new Scheduler();

    /** The services the host hands to the app's constructors, by type. */
    private final Map<Class<?>, Object> components = new LinkedHashMap<>();

    /** The signed-in user of this thread: null is anonymous. */
    static final ThreadLocal<User> CURRENT = new ThreadLocal<>();

    public Host(File dataFile, File dataDir) throws IOException {
        this.dataDir = dataDir;
        new File(dataDir, "tmp").mkdirs();
        data = new JSONObject(Files.readString(dataFile.toPath())).put("_file", dataFile.getAbsolutePath());
        for (Object o : data.getJSONArray("groups")) {
            groups.add((String) o);
        }
        for (Object o : data.getJSONArray("users")) {
            User u = new User((JSONObject) o);
            users.put(u.id, u);
        }
        for (Object o : data.getJSONArray("projects")) {
            Proj p = new Proj((JSONObject) o);
            projects.put(p.id, p);
        }
        for (Object o : data.getJSONArray("repositories")) {
            JSONObject j = (JSONObject) o;
            Repo r = new Repo(j, project(j.getString("project")), repos.get(j.optInt("origin", -1)));
            repos.put(r.id, r);
        }
        final URI baseUrl = URI.create(data.getString("baseUrl"));
        properties = new ApplicationPropertiesService() {
            public URI getBaseUrl() {
                return baseUrl;
            }

            public String getBuildVersion() {
                // The build version is fixed, unlike Bitbucket, which reports its own build.
                return "stand-in";
            }
        };
        directory = new Directory(this);
        git = new Git(this);
        settings = new Settings(new File(dataDir, "settings.json"));
        events = new Events(new File(dataDir, "audit.log"));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "host-executor");
            t.setDaemon(true);
            return t;
        });
        // The license manager here always gives Option.none(), so the app never sees a license,
        // unlike the plugin manager, which returns the installed license when there is one.
        Object[] services = {settings, properties, directory.authenticationContext, git.branchModelService,
            directory.userService, directory.permissionService, directory.repositoryService, git.commitService,
            directory.securityService, git.builderFactory, directory.storageService, git.refService,
            directory.i18nService, directory.projectService, directory.licenseService, directory.avatarService,
            directory.clusterService, git.gitScm, events, executor, new Soy(this), scheduler,
            (PluginLicenseManager) Option::none, new PluginAccessor() { }};
        Jira jira = new Jira(this);
        ComponentLocator.register(ApplicationLinkService.class, jira);
        ComponentLocator.register(EntityLinkService.class, jira.entityLinks);
        for (Object service : services) {
            for (Class<?> type : interfaces(service.getClass())) {
                components.putIfAbsent(type, service);
                ComponentLocator.register((Class) type, service);
            }
        }
    }

    private static Set<Class<?>> interfaces(Class<?> c) {
        Set<Class<?>> set = new LinkedHashSet<>();
        for (; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                set.add(i);
                set.addAll(interfaces(i));
            }
        }
        return set;
    }

    /** Builds one of the app's components, handing its constructor the host's services. */
    public <T> T create(Class<T> type) {
        Constructor<?> c = type.getConstructors()[0];
        Object[] args = new Object[c.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = components.get(c.getParameterTypes()[i]);
            if (args[i] == null) {
                throw new IllegalStateException("The host has no " + c.getParameterTypes()[i].getName());
            }
        }
        try {
            return type.cast(c.newInstance(args));
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Proj project(String key) {
        for (Proj p : projects.values()) {
            if (p.key.equalsIgnoreCase(key)) {
                return p;
            }
        }
        return null;
    }

    public User user(String nameOrEmail) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(nameOrEmail) || u.email.equalsIgnoreCase(nameOrEmail)) {
                return u;
            }
        }
        return null;
    }

    /** Signs the user in on this thread; null signs out. */
    public void signIn(User u) {
        CURRENT.set(u);
    }

    public File repoDir(Repository r) {
        return new File(dataDir, "repos/" + r.getId() + ".git");
    }

    public static class User implements ApplicationUser {
        final int id;
        final String name, email, displayName;
        final UserType type;
        final boolean active;
        final Set<String> groups = new TreeSet<>();
        final Permission global;

        public User(JSONObject j) {
            id = j.getInt("id");
            name = j.getString("name");
            email = j.getString("email");
            displayName = j.getString("displayName");
            type = UserType.valueOf(j.optString("type", "NORMAL"));
            active = j.optBoolean("active", true);
            for (Object g : j.optJSONArray("groups", new JSONArray())) {
                groups.add((String) g);
            }
            global = Permission.valueOf(j.optString("permission", "LICENSED_USER"));
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public String getEmailAddress() { return email; }
        public String getDisplayName() { return displayName; }
        public boolean isActive() { return active; }
        public UserType getType() { return type; }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Permissions are granted per user name; a personal project's owner administers it. */
    public static class Proj implements Project {
        final int id;
        final String key, name, description;
        final ProjectType type;
        final JSONObject permissions;

        Proj(JSONObject j) {
            id = j.getInt("id");
            key = j.getString("key");
            name = j.getString("name");
            description = j.optString("description", "");
            type = ProjectType.valueOf(j.optString("type", "NORMAL"));
            permissions = j.optJSONObject("permissions", new JSONObject());
        }

        public int getId() { return id; }
        public String getKey() { return key; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public ProjectType getType() { return type; }

        @Override
        public String toString() {
            return key;
        }
    }

    public static class Repo implements Repository {
        final int id;
        final Proj project;
        final String slug, name, description;
        final Repo origin;
        final boolean isPublic;
        final JSONObject permissions;
        final JSONObject branchModel;

        Repo(JSONObject j, Proj project, Repo origin) {
            id = j.getInt("id");
            this.project = project;
            slug = j.getString("slug");
            name = j.optString("name", slug);
            description = j.optString("description", "");
            this.origin = origin;
            isPublic = j.optBoolean("public", false);
            permissions = j.optJSONObject("permissions", new JSONObject());
            branchModel = j.optJSONObject("branchModel", new JSONObject());
        }

        public int getId() { return id; }
        public String getSlug() { return slug; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public Project getProject() { return project; }
        public boolean isFork() { return origin != null; }
        public boolean isPublic() { return isPublic; }
        public Repository getOrigin() { return origin; }

        @Override
        public String toString() {
            return project.key + "/" + slug;
        }
    }
}
