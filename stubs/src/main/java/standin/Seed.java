// Stand-in host: the seed file that says which users, projects, repositories and pull requests it serves.
package standin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Seed {
    public List<User> users = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    public List<Repository> repositories = new ArrayList<>();
    public List<PullRequest> pullRequests = new ArrayList<>();
    public String timeZone = "UTC";
    public int port = 7990;
    /** Folder the repositories' paths are relative to: the seed file's own folder. */
    public File base;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        public int id;
        public String name;
        public String slug;
        public String displayName;
        public String email;
        public String password;
        public boolean admin;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Project {
        public int id;
        public String key;
        public String name;
        /**
         * The JSON key public, a Java keyword, fills isPublic.
         */
        @com.fasterxml.jackson.annotation.JsonProperty("public")
        public boolean isPublic;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Repository {
        public int id;
        public String project;
        public String slug;
        public String name;
        @com.fasterxml.jackson.annotation.JsonProperty("public")
        public boolean isPublic;
        public String path;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PullRequest {
        public String repository;
        public long id;
        public String title;
        public String description;
        public String author;
        public List<String> reviewers = new ArrayList<>();
        public String fromRef;
        public String toRef;
        public String state = "OPEN";
        public long created;
        public long updated;
        public Long closed;
        public List<Activity> activities = new ArrayList<>();
        public List<Task> tasks = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Activity {
        public String user;
        public String action;
        public long time;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Task {
        public String author;
        public String text;
        public String state = "OPEN";
        public long created;
    }

    /**
     * Unknown properties are ignored and absent ones keep their field defaults (UTC, port 7990,
     * state OPEN); base is set after reading, so the file's own folder always wins.
     */
    public static Seed read(File file) throws IOException {
        Seed seed = new ObjectMapper().readValue(file, Seed.class);
        seed.base = file.getAbsoluteFile().getParentFile();
        return seed;
    }
}
