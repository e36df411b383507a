// Stand-in host: the directory services (repositories, projects, users, permissions, security) over the data file.
package standin;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Operation;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class Directory {

    /** Permissions granted on this thread by SecurityService for the operation it runs. */
    private static final ThreadLocal<Set<Permission>> ESCALATED = ThreadLocal.withInitial(() -> EnumSet.noneOf(Permission.class));

    /**
     * Shared by every inner service, which hold no data of their own.
     */
    private final Host host;

    /**
     * Reads Host.CURRENT on each call, so code running under Security.impersonating sees the
     * impersonated user.
     */
    public final AuthenticationContext authenticationContext = () -> Host.CURRENT.get();
    /**
     * The inner services read host's collections at each call rather than copying them, so changes
     * to those collections show up at once.
     */
    public final RepositoryService repositoryService = new Repositories();
    public final ProjectService projectService = new Projects();
    public final UserService userService = new Users();
    public final PermissionService permissionService = new Permissions();
    public final SecurityService securityService = new Security();
    /**
     * Any non-null active user may log in; there is no seat count.
     */
    public final LicenseService licenseService = u -> u != null && u.isActive();
    public final I18nService i18nService = new I18nService() { };
    /**
     * Assigned in the constructor because they need the host's data directory or properties.
     */
    public final StorageService storageService;
    public final AvatarService avatarService;
    /**
     * A single-node cluster: the information lists one node, and getNodeId returns the same fixed
     * id.
     */
    public final ClusterService clusterService = new ClusterService() {
        public ClusterInformation getInformation() {
            ClusterNode node = () -> "node-1";
            return () -> Collections.singleton(node);
        }

        public String getNodeId() {
            return "node-1";
        }
    };

    Directory(Host host) {
        this.host = host;
        // The temporary directory is tmp under the data directory; it is only named here, not
        // created.
        final Path tmp = new File(host.dataDir, "tmp").toPath();
        storageService = () -> tmp;
        // Example: for user name u1 and a request of size 48, the result is the base URL followed
        // by /users/u1/avatar.png?s=48.
        avatarService = (u, req) -> host.properties.getBaseUrl() + "/users/" + u.getName() + "/avatar.png?s=" + req.getSize();
    }

    /**
     * Cuts one page out of a full list. Example with 5 items: start 2, limit 2 gives end 4, items
     * 2 and 3, not last, and a next request of start 4, limit 2; that request gives end 5, item 4,
     * last, and a null next request. A start past the end, such as 10, clamps to the end and gives
     * an empty last page instead of an exception.
     */
    static <T> Page<T> page(List<T> all, PageRequest req) {
        int end = Math.min(all.size(), req.getStart() + req.getLimit());
        // The values are a view of the list passed in, which is why each caller passes a newly
        // built list.
        List<T> values = all.subList(Math.min(req.getStart(), end), end);
        boolean last = end >= all.size();
        return new Page<T>() {
            public Iterable<T> getValues() { return values; }
            public boolean getIsLastPage() { return last; }
            public PageRequest getNextPageRequest() { return last ? null : new PageRequestImpl(end, req.getLimit()); }
        };
    }

    private class Repositories implements RepositoryService {
        public Repository getById(int id) {
            return host.repos.get(id);
        }

        public Repository getBySlug(String projectKey, String slug) {
            for (Host.Repo r : host.repos.values()) {
                // Project key and slug both match ignoring case; the first hit in the repos'
                // iteration order wins, and null comes back when none match or either argument is
                // null.
                if (r.project.key.equalsIgnoreCase(projectKey) && r.slug.equalsIgnoreCase(slug)) {
                    return r;
                }
            }
            return null;
        }

        public Page<Repository> findAll(PageRequest req) {
            // Copied into a list because page needs indexed access and returns a view of it.
            return page(new ArrayList<>(host.repos.values()), req);
        }

        public Page<Repository> findByProjectId(int projectId, PageRequest req) {
            List<Repository> list = new ArrayList<>();
            for (Host.Repo r : host.repos.values()) {
                if (r.project.id == projectId) {
                    list.add(r);
                }
            }
            return page(list, req);
        }

        /** Empty means no branch and no tag yet. */
        public boolean isEmpty(Repository r) {
            // With --count=1, for-each-ref prints at most one ref, so any output at all means a
            // branch or tag exists.
            return host.git.run(r, "for-each-ref", "--count=1").isEmpty();
        }

        /** Bytes on disk under the repository's directory. */
        public long getSize(Repository r) {
            // Walks the tree recursively and sums regular files only; try-with-resources closes
            // the stream, which holds open directory handles, and an IOException comes back
            // wrapped unchecked.
            try (Stream<Path> files = Files.walk(host.repoDir(r).toPath())) {
                return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private class Projects implements ProjectService {
        public Project getById(int id) {
            return host.projects.get(id);
        }

        public Project getByKey(String key) {
            return host.project(key);
        }

        public Page<Project> findAll(PageRequest req) {
            return page(new ArrayList<>(host.projects.values()), req);
        }
    }

    private class Users implements UserService {
        public ApplicationUser getUserById(int id, boolean includeInactive) {
            Host.User u = host.users.get(id);
            // An inactive user comes back only when includeInactive is true; an unknown id gives
            // null.
            return u != null && (includeInactive || u.active) ? u : null;
        }

        public ApplicationUser getUserByName(String name, boolean includeInactive) {
            for (Host.User u : host.users.values()) {
                // The argument is trimmed but stored names are not, and the match ignores case; a
                // null name throws NullPointerException from trim.
                if (u.name.equalsIgnoreCase(name.trim()) && (includeInactive || u.active)) {
                    return u;
                }
            }
            return null;
        }

        public Set<ApplicationUser> getUsersById(Set<Integer> ids) {
            Set<ApplicationUser> set = new LinkedHashSet<>();
            // Unknown ids are skipped rather than failing, inactive users are kept, and the
            // LinkedHashSet keeps the order in which ids iterates.
            for (Integer id : ids) {
                if (host.users.containsKey(id)) {
                    set.add(host.users.get(id));
                }
            }
            return set;
        }

        public ApplicationUser findUserByEmail(String email) {
            for (Host.User u : host.users.values()) {
                // Matches the trimmed address ignoring case and, unlike getUserByName, also
                // returns inactive users.
                if (u.email.equalsIgnoreCase(email.trim())) {
                    return u;
                }
            }
            return null;
        }

        public ApplicationUser findUserByNameOrEmail(String nameOrEmail) {
            // Only trims; the name-or-email matching itself is left to Host.user.
            return host.user(nameOrEmail.trim());
        }

        public boolean existsGroup(String group) {
            return host.groups.contains(group);
        }

        public boolean isUserInGroup(ApplicationUser user, String group) {
            // Membership is known only for Host.User objects; any other ApplicationUser, or null,
            // gives false.
            return user instanceof Host.User && ((Host.User) user).groups.contains(group);
        }
    }

    /** READ < WRITE < ADMIN; project grants reach the project's repositories. */
    private static int level(String grant) {
        if (grant == null) {
            return 0;
        }
        // Only the suffix counts, so PROJECT_WRITE and REPO_WRITE both give 2, ADMIN and SYS_ADMIN
        // give 3, and LICENSED_USER or an unknown string gives 0.
        return grant.endsWith("ADMIN") ? 3 : grant.endsWith("WRITE") ? 2 : grant.endsWith("READ") ? 1 : 0;
    }

    private class Permissions implements PermissionService {
        public boolean hasGlobalPermission(Permission p) {
            // An escalation counts only for the exact permission asked for: an escalated SYS_ADMIN
            // does not answer an ADMIN check here, though a user's own SYS_ADMIN does.
            return ESCALATED.get().contains(p) || hasGlobalPermission(Host.CURRENT.get(), p);
        }

        public boolean hasGlobalPermission(ApplicationUser user, Permission p) {
            // Null, non-Host users and inactive users hold no global permission at all.
            if (!(user instanceof Host.User) || !user.isActive()) {
                return false;
            }
            Permission g = ((Host.User) user).global;
            // Each user carries one global level; LICENSED_USER holds for any active user, and
            // project or repository permissions are never global.
            switch (p) {
                case LICENSED_USER: return true;
                case ADMIN: return g == Permission.ADMIN || g == Permission.SYS_ADMIN;
                case SYS_ADMIN: return g == Permission.SYS_ADMIN;
                default: return false;
            }
        }

        public boolean hasProjectPermission(Project project, Permission p) {
            return ESCALATED.get().contains(p) || hasProjectPermission(Host.CURRENT.get(), project, p);
        }

        public boolean hasProjectPermission(ApplicationUser user, Project project, Permission p) {
            // Unlicensed or inactive users and a null project fail first; global admins then pass
            // every project check.
            if (project == null || !hasGlobalPermission(user, Permission.LICENSED_USER)) {
                return false;
            }
            if (hasGlobalPermission(user, Permission.ADMIN)) {
                return true;
            }
            Host.Proj proj = (Host.Proj) project;
            String grant = proj.permissions.optString(user.getName(), null);
            // The owner of a personal project, whose key is ~ plus the user name in any case, is
            // admin there whatever the stored grant says.
            if (proj.type == ProjectType.PERSONAL && proj.key.equalsIgnoreCase("~" + user.getName())) {
                grant = "PROJECT_ADMIN";
            }
            // Example: a stored grant of PROJECT_READ gives 1 and a PROJECT_WRITE check needs 2,
            // so false; a LICENSED_USER check needs 0 and passes for any licensed user.
            return level(grant) >= level(p.name());
        }

        public boolean hasProjectPermission(ApplicationUser user, int projectId, Permission p) {
            // If the lookup finds nothing, project is null and the check returns false.
            return hasProjectPermission(user, host.projects.get(projectId), p);
        }

        public boolean hasRepositoryPermission(Repository repository, Permission p) {
            // Same exact-match escalation as the global check; otherwise the current user's grants
            // decide.
            return ESCALATED.get().contains(p) || hasRepositoryPermission(Host.CURRENT.get(), repository, p);
        }

        public boolean hasRepositoryPermission(int repositoryId, Permission p) {
            // Unlike the overload that takes a user, this goes through the current-user check, so
            // escalated permissions count.
            return hasRepositoryPermission(host.repos.get(repositoryId), p);
        }

        public boolean hasRepositoryPermission(ApplicationUser user, Repository repository, Permission p) {
            if (repository == null) {
                return false;
            }
            // Public repositories are readable before the licence test, so even a null or inactive
            // user gets REPO_READ.
            if (p == Permission.REPO_READ && repository.isPublic()) {
                return true;
            }
            if (!hasGlobalPermission(user, Permission.LICENSED_USER)) {
                return false;
            }
            Host.Repo repo = (Host.Repo) repository;
            // A repository check asks for the matching project permission, so REPO_WRITE asks for
            // PROJECT_WRITE, and holding it counts as 3, which passes any level. Example:
            // PROJECT_WRITE on the project, no repository grant, REPO_WRITE check: max(0, 3) is 3,
            // at least 2, so true. A permission without the REPO_ prefix keeps its name, so the
            // project check uses it unchanged.
            int granted = Math.max(level(repo.permissions.optString(user.getName(), null)),
                    hasProjectPermission(user, repo.project, Permission.valueOf(p.name().replace("REPO_", "PROJECT_"))) ? 3 : 0);
            return granted >= level(p.name());
        }

        public boolean hasRepositoryPermission(ApplicationUser user, int repositoryId, Permission p) {
            return hasRepositoryPermission(user, host.repos.get(repositoryId), p);
        }
    }

    /** Runs each operation with the granted permissions, or as the impersonated user. */
    private class Security implements SecurityService {
        public EscalatedSecurityContext withPermission(Permission permission, String reason) {
            return withPermissions(EnumSet.of(permission), reason);
        }

        public EscalatedSecurityContext withPermissions(Set<Permission> permissions, String reason) {
            return new EscalatedSecurityContext() {
                public <T, E extends Throwable> T call(Operation<T, E> op) throws E {
                    // Builds a new set of the earlier grants plus these instead of adding to the
                    // current one, so nested contexts add up and the outer set stays untouched;
                    // e.g. REPO_READ outside and ADMIN inside gives both inside, and only
                    // REPO_READ again afterwards.
                    Set<Permission> before = ESCALATED.get();
                    Set<Permission> now = EnumSet.noneOf(Permission.class);
                    now.addAll(before);
                    now.addAll(permissions);
                    ESCALATED.set(now);
                    try {
                        return op.perform();
                    } finally {
                        // Restored in finally, so an operation that throws does not leave its
                        // grants in place on this thread.
                        ESCALATED.set(before);
                    }
                }
            };
        }

        public EscalatedSecurityContext impersonating(ApplicationUser user, String reason) {
            return new EscalatedSecurityContext() {
                public <T, E extends Throwable> T call(Operation<T, E> op) throws E {
                    // Swaps the current user for this operation only and restores it even on
                    // exceptions; the escalated set is left alone, so grants made outside still
                    // apply inside.
                    Host.User before = Host.CURRENT.get();
                    // A user that is not a Host.User fails this cast with ClassCastException.
                    Host.CURRENT.set((Host.User) user);
                    try {
                        return op.perform();
                    } finally {
                        Host.CURRENT.set(before);
                    }
                }
            };
        }
    }
}
