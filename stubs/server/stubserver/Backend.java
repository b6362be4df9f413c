/*
 * Keeps every company, person, post, task and message in memory and answers each call by the route
 * table that routes() fills: an endpoint name maps to the parameter keys it takes and a handler
 * that returns an RN/RI JSON object. The constructor indexes the seed, loads the files folder,
 * posts opening balances and then replays the seed's activity through the same handlers, with a
 * fixed clock. Live calls come in through the synchronized call(), which turns a thrown Fail into
 * an error envelope. All ids come from one shared counter, so lists kept in insertion order are
 * also in id order, and the paging helpers rely on that.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * The stand-in server's state and the work of every endpoint (part of the stand-in for the app's
 * back-end server; see {@link StubServer}). All state is in memory, loaded from the seed file; the
 * seed's sends, comments, praises, circle posts, tasks and messages are replayed through the same
 * endpoint code the app calls, so balances, ledgers, feeds and counters agree from the start.
 *
 * Request and answer forms the app's code does not show, as this server handles them:
 * - Avatar upload: v4_updateOperatorImage.do, key {oid}, one multipart part "imageData"; answers
 *   RN, RI and a top-level "imageUrl" = the new avatar's file name (for getImage.do).
 * - Report with a photo: v4_reportEventTask.do with the plain call's key and one part "imageData".
 * - RankData items {id, realName, avatarUrl}; ReasonStatisticsData {id, name, count, rate (0-100)};
 *   ReasonTypeData {id, nm, dname, img, count}.
 * - A task's password is the viewer's own login password.
 */
final class Backend {

    /**
     * One day in milliseconds. Seed offsets such as daysAgo * DAY are long arithmetic because DAY
     * is long. Day counts shown to users come from calendar dates in daysSince, not from this
     * constant.
     */
    static final long DAY = 86_400_000L;
    /**
     * The host's time zone. It sets every date text and every month or year start below, so the
     * same data can read differently on another machine.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Indexed by Task.status. Accept and activate set 1, complete sets 2, terminate sets 3 and
     * confirm sets 4. Any status of 3 or more counts as ended in taskItem and taskList.
     */
    private static final String[] STATUS = {"未接受", "进行中", "待确认", "已终止", "已完成"};
    /**
     * Indexed by Task.type, which addTask reduces mod 3, so every stored type is a valid index.
     */
    private static final String[] TASK_TYPES = {"年度任务", "临时任务", "会议任务"};
    /**
     * Indexed by Task.remind, also reduced mod 3 in addTask.
     */
    private static final String[] REMIND = {"每天提醒", "每周提醒", "每月提醒"};
    /**
     * Record titles, indexed by action code. Code 0 is the creation record written by addTask;
     * codes 1 to 9 match the route names built in routes().
     */
    private static final String[] ACTIONS = {"创建", "接受", "报告", "完成", "提醒", "转交", "确认", "激活", "终止", "删除"};
    /**
     * The success text for each action code. The seed replay also uses it as the record content,
     * which gives a report (code 2) the non-empty content it requires. Index 0 is unused because
     * creation is not an action call.
     */
    private static final String[] ACTION_DONE = {"", "已接受任务", "报告已提交", "任务已完成，等待确认", "已提醒执行人",
            "任务已转交", "任务已确认完成", "任务已重新激活", "任务已终止", "任务已删除"};
    /** Task options by status: what the creator / the executor may do (codes as TaskDetailActivity reads them). */
    private static final int[][] CREATOR_OPTIONS = {{4, 8, 9}, {4, 8}, {6, 7}, {7, 9}, {7}};
    /**
     * Row index is the task status. For example, at status 0 the executor may accept (1) or shift
     * (5), and at status 2 only report (2). At statuses 3 and 4 the executor has no options.
     * options() merges these rows with CREATOR_OPTIONS.
     */
    private static final int[][] EXECUTOR_OPTIONS = {{1, 5}, {2, 3, 5}, {2}, {}, {}};

    // ---- seed and state ----

    static final class Seed {
        /**
         * Seed fields are filled by Gson through their field names, so the seed JSON must use the
         * same keys.
         */
        List<Company> companies = new ArrayList<>();
        List<Dept> departments = new ArrayList<>();
        List<Operator> operators = new ArrayList<>();
        /**
         * Keyed by operator id as text, because JSON object keys are strings. The constructor
         * parses each key and adds the listed ids to that operator's follow set.
         */
        Map<String, List<Integer>> follows = new HashMap<>();
        List<SeedSend> sends = new ArrayList<>();
        List<SeedCircle> circles = new ArrayList<>();
        List<SeedTask> tasks = new ArrayList<>();
        List<SeedMessage> messages = new ArrayList<>();
        Release release;
        /**
         * Folder of seed pictures, voices and APKs, resolved against the seed file's own folder.
         * Default "files".
         */
        String files = "files";
    }

    static final class Company {
        /**
         * Gson builds these classes through their no-argument constructors, so the initial values
         * here stand whenever the seed leaves a key out.
         */
        int id, taskFeature = 1, selectReasonCount = 1;
        String number, shortName, fullName, currency = "", unit = "", logo = "default.jpg", rankTitle = "本月排行";
        boolean expired;
        List<LabelGroup> labelGroups = new ArrayList<>();
        List<GambitGroup> gambitGroups = new ArrayList<>();
        List<Prize> prizes = new ArrayList<>();
        List<Announcement> announcements = new ArrayList<>();
    }

    static final class Dept {
        /**
         * parentId 0 marks a top-level department, which tree() lists first. balance is the
         * department pool that departmentSend spends; monthlyTarget is the monthly distribution
         * goal read by departmentTask.
         */
        int id, companyId, parentId, balance, monthlyTarget;
        String name, avatar = "default.jpg";
    }

    static final class Operator {
        int id, departmentId, gender, balance, entryDaysAgo;
        /**
         * Null means the person has never logged in. lastLogin then becomes 0, and ranked()
         * reports that as -1.
         */
        Integer lastLoginDaysAgo;
        /**
         * roles is a comma list. hasRole checks "19" before a department send and "27" before
         * screening a circle. password is kept as plain text and compared against the
         * base64-decoded value the client sends.
         */
        String login, password, name, phone = "", signature = "", avatar = "default.jpg", roles = "", loginMessage = "";
        boolean active = true;
        /**
         * Gson skips transient fields, so these are never read from the seed. The constructor
         * derives the times, and calls change the rest at run time.
         */
        transient long entry, lastLogin, circleSeen;
        transient int pushPersonal = 1, pushAll = 1, pushSms = 1;
        /**
         * The ids this person follows, in insertion order. ranked type 0 lists them in this order.
         */
        transient Set<Integer> follows = new LinkedHashSet<>();
    }

    static final class LabelGroup { int id; String name; List<Label> labels = new ArrayList<>(); }
    static final class Label { int id; String title; }
    static final class GambitGroup { String name; List<String> phrases = new ArrayList<>(); }
    /**
     * start and end are ISO dates parsed by LocalDate.parse; a null end means the prize does not
     * expire. companyId is set at load from the company that lists the prize.
     */
    static final class Prize { int id, price; String name, image = "default.jpg", summary = "", start, end; transient int companyId; }
    static final class Announcement {
        /**
         * daysAgo becomes an absolute time at load. readBy holds the ids of people who opened the
         * announcement and drives isRead and the unread count.
         */
        int id, daysAgo;
        String title, content, publisher;
        transient long time;
        transient Set<Integer> readBy = new HashSet<>();
    }
    /**
     * A missing release, or a version of 0 or less, makes update() answer with no new version.
     */
    static final class Release { int version, updateType = 1; String apk, info = ""; }

    static final class SeedSend {
        /**
         * kind is "send", "department" or "award". For an award, from is a company id rather than
         * an operator id, and reason is a comma list of label ids.
         */
        String kind = "send";
        int from, count, daysAgo;
        List<Integer> to = new ArrayList<>(), praisedBy = new ArrayList<>();
        String reason, content;
        List<SeedComment> comments = new ArrayList<>();
    }
    /**
     * replyTo is the operator id being answered. A value of 0 or less means a plain comment.
     */
    static final class SeedComment { int by; int replyTo = -1; String text; }
    static final class SeedCircle {
        int by, daysAgo;
        String content;
        List<Integer> praisedBy = new ArrayList<>();
        List<SeedComment> comments = new ArrayList<>();
    }
    static final class SeedTask {
        /**
         * type, remind and days default when the seed omits them; days is the length of the task
         * window. actions lists option codes that are played in order, one hour apart.
         */
        int creator, executor, type = 1, remind, daysAgo, days = 7;
        List<Integer> copyTo = new ArrayList<>();
        String title, content;
        boolean encrypted;
        List<Integer> actions = new ArrayList<>();
    }
    static final class SeedMessage { int from, to, daysAgo; String content; }

    /**
     * replyTo is an operator id, or -1. parent is the id of the thread's top comment for a
     * substance reply, or 0 for a top comment and for every circle comment.
     */
    static final class Comment { int id, author, replyTo = -1, parent; String text; long time; }
    static final class Substance {
        /**
         * type is 1 for a personal send, 4 for a department distribution, 5 for a company award
         * and 8 for a prize exchange. senderId is a department id for type 4 and a company id for
         * type 5; otherwise it is an operator id. actorId is the operator who acted, and 0 for
         * awards.
         */
        int id, type, companyId, senderId, actorId, count, voiceSecs, prizeId, price;
        String content = "", voice, prizeName;
        long time;
        List<Integer> receivers = new ArrayList<>(), labels = new ArrayList<>(), praisers = new ArrayList<>();
        List<String> images = new ArrayList<>();
        Set<Integer> heard = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
    }
    static final class Circle {
        int id, companyId, author;
        String content;
        long time;
        /**
         * A deleted circle stays in the list with its flag set, so circle() can still find it and
         * report it as deleted. A screened circle stays listed and shows isScreen.
         */
        boolean screened, deleted;
        List<String> images = new ArrayList<>();
        List<Integer> praisers = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }
    /**
     * A "related to me" notice for recipient. type is 0 for a gift received, 1 for a comment on
     * the recipient's post, 2 for a reply to the recipient and 3 for a praise. contentType is 0
     * for a substance and 1 for a circle. replyTarget is the operator replied to, or 0.
     */
    static final class Relation { int id, recipient, type, contentType, contentId, actor, sendCount, replyTarget; String text; long time; boolean read; }
    /**
     * after is the owner's balance right after amount was applied, so each row can be shown on its
     * own without replaying the ledger.
     */
    static final class Ledger { int id, owner, amount, after; String text; long time; }
    static final class Exchange { int id, prizeId, op, price; long time; }
    static final class Task {
        int id, companyId, creator, executor, type, remind, status;
        String title, content;
        long start, end, created;
        boolean encrypted;
        List<Integer> copyTo = new ArrayList<>();
        /**
         * Ids of participants with changes they have not seen. record() refills it and taskDetail
         * clears the viewer's entry; counts() reports how many tasks hold the viewer.
         */
        Set<Integer> fresh = new HashSet<>();
        List<Record> records = new ArrayList<>();
    }
    static final class Record { int id, actor; String title, content, image; long time; }
    static final class Message { int id, from, to; String content; long time; boolean read, delFrom, delTo; }

    /** A failed call: answered as {RN: code, RI: message}. RN 2 is "no (more) data". */
    static final class Fail extends RuntimeException {
        final int rn;
        Fail(int rn, String ri) {
            super(ri);
            this.rn = rn;
        }
    }

    /** A call's parameters (from key) and multipart parts. */
    static final class Params {
        /**
         * Parameter values by name, as split from the call's key text. parts holds multipart
         * uploads by part name. base is the server's URL prefix and is used to build the APK link.
         */
        final Map<String, String> values;
        final Map<String, List<byte[]>> parts;
        final String base;
        Params(Map<String, String> values, Map<String, List<byte[]>> parts, String base) {
            this.values = values;
            this.parts = parts;
            this.base = base;
        }
        String str(String k) { return values.get(k); }
        String str(String k, String d) { return values.getOrDefault(k, d); }
        /**
         * A missing key gives null, and the NullPointerException from trim is caught like a parse
         * error, so both return d. Surrounding spaces are allowed: " 42 " gives 42.
         */
        long longOr(String k, long d) {
            try {
                return Long.parseLong(values.get(k).trim());
            } catch (RuntimeException e) {
                return d;
            }
        }
        int intOr(String k, int d) {
            // Out-of-range values fall back to d instead of being truncated. "3000000000" gives d,
            // not a wrapped negative.
            long v = longOr(k, d);
            return v > Integer.MAX_VALUE || v < Integer.MIN_VALUE ? d : (int) v;
        }
        /**
         * A missing part name gives an empty list, so callers can loop or test isEmpty without a
         * null check.
         */
        List<byte[]> parts(String n) { return parts.getOrDefault(n, List.of()); }
    }

    interface Handler { JsonObject run(Params p); }
    private static final class Route {
        final Set<String> keys;
        final Handler handler;
        Route(String keys, Handler handler) {
            // "".split(" ") would give one empty key, so the empty key string is turned into an
            // empty set instead.
            this.keys = Set.of(keys.isEmpty() ? new String[0] : keys.split(" "));
            this.handler = handler;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    /**
     * Insertion-ordered maps keep the seed order, which decides which company login() matches
     * first and the order of member lists.
     */
    private final Map<Integer, Company> companies = new LinkedHashMap<>();
    private final Map<Integer, Dept> depts = new LinkedHashMap<>();
    private final Map<Integer, Operator> ops = new LinkedHashMap<>();
    private final Map<Integer, Prize> prizes = new HashMap<>();
    /**
     * Seed files and uploads share this name-to-bytes map. file() and getImage-style downloads
     * read from it.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Substance> substances = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Relation> relations = new ArrayList<>();
    private final List<Ledger> ledger = new ArrayList<>();
    private final List<Exchange> exchanges = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    /**
     * Pairs of [operator id, change time], appended in order; avatarInfo scans from the end to
     * find the latest one.
     */
    private final List<long[]> avatarChanges = new ArrayList<>();
    private final Release release;
    /**
     * One counter for every id (substances, comments, notices, ledger rows, tasks, records,
     * messages, file names). Ids therefore grow with creation time across all kinds; the first id
     * handed out is 10001.
     */
    private int seq = 10000;
    /**
     * -1 means now() reads the system clock. The constructor sets fixed times while it builds seed
     * history.
     */
    private long clock = -1;

    Backend(Path seedPath) throws IOException {
        // A missing or unreadable seed file ends construction with the IOException.
        Seed s = new Gson().fromJson(Files.readString(seedPath, StandardCharsets.UTF_8), Seed.class);
        // The route table must exist before replay, which sends its calls through it.
        routes();
        // One base time for every relative seed time, so offsets computed in different loops line
        // up with each other.
        long start = System.currentTimeMillis();
        for (Company c : s.companies) {
            companies.put(c.id, c);
            for (Prize p : c.prizes) {
                p.companyId = c.id;
                prizes.put(p.id, p);
            }
            for (Announcement a : c.announcements) {
                a.time = start - a.daysAgo * DAY;
            }
        }
        s.departments.forEach(d -> depts.put(d.id, d));
        for (Operator o : s.operators) {
            ops.put(o.id, o);
            o.entry = start - o.entryDaysAgo * DAY;
            o.lastLogin = o.lastLoginDaysAgo == null ? 0 : start - o.lastLoginDaysAgo * DAY;
            // Seed circles are all dated before start, and counts() only counts circles newer than
            // circleSeen, so a fresh server reports no new circles.
            o.circleSeen = start;
        }
        // Each key is parsed as an operator id, and that operator's follow set gets the listed
        // ids.
        s.follows.forEach((k, v) -> ops.get(Integer.parseInt(k)).follows.addAll(v));
        release = s.release;
        Path dir = seedPath.toAbsolutePath().getParent().resolve(s.files);
        // A missing files folder is skipped; pictures named in the seed then download as absent.
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path f : ds) {
                    files.put(f.getFileName().toString(), Files.readAllBytes(f));
                }
            }
        }
        // Balances are posted before the replay so that replayed sends are charged against them
        // and show up as later ledger rows.
        openingBalances(s, start);
        replay(s, start);
        // From here on every handler timestamps with the real clock.
        clock = -1;
    }

    /** Seed balances are opening balances: one ledger row each, before everything else. */
    private void openingBalances(Seed s, long start) {
        // Opening rows are dated 90 days before start. The balance is zeroed and then credited, so
        // the ledger row's after field equals the seed balance. A zero balance writes no row.
        clock = start - 90 * DAY;
        for (Operator o : s.operators) {
            int b = o.balance;
            o.balance = 0;
            if (b != 0) credit(o, b, "期初余额");
        }
    }

    private void replay(Seed s, long start) {
        int n = 0;
        for (SeedSend x : s.sends) {
            // Entries with the same daysAgo stay in list order, one minute apart. With three sends
            // all 1 day ago, the first is at start - 1 day - 3 min, the second at -2 min and the
            // third at -1 min. n is increased after it is read.
            clock = start - x.daysAgo * DAY - (s.sends.size() - n++) * 60_000L;
            String to = join(x.to, String::valueOf);
            String label = x.reason == null ? "" : x.reason;
            // Awards have no endpoint, so they are made directly. Both branches add exactly one
            // substance, which the next lines pick up.
            if (x.kind.equals("award")) {
                award(x.from, x.to, x.count, label, x.content);
            } else {
                // A "department" send runs through departmentSend, so its sender must hold role 19
                // and the department balance must cover it.
                call(x.kind.equals("department") ? "departmentSend" : "send", Map.of("sendId", "" + x.from,
                        "receiverIds", to, "count", "" + x.count, "reason", label, "content", x.content));
            }
            // The substance just made is the last one in the list, because send and award each
            // append exactly one.
            int id = substances.get(substances.size() - 1).id;
            for (int by : x.praisedBy) {
                call("setPraise", Map.of("oid", "" + by, "praisedId", "" + id, "type", "0"));
            }
            replayComments(x.comments, id, 0);
        }
        n = 0;
        for (SeedCircle c : s.circles) {
            clock = start - c.daysAgo * DAY - (s.circles.size() - n++) * 60_000L;
            call("saveCircle", Map.of("operatorId", "" + c.by, "content", c.content));
            int id = circles.get(circles.size() - 1).id;
            for (int by : c.praisedBy) {
                call("setPraise", Map.of("oid", "" + by, "praisedId", "" + id, "type", "1"));
            }
            replayComments(c.comments, id, 1);
        }
        n = 0;
        for (SeedTask t : s.tasks) {
            // at uses n before it is increased, matching the minute spacing of the other loops.
            long at = start - t.daysAgo * DAY - (s.tasks.size() - n) * 60_000L;
            // The task window starts at local midnight of at's day and, in the call below, runs
            // for t.days days.
            long begin = LocalDate.ofInstant(Instant.ofEpochMilli(at), ZONE).atStartOfDay(ZONE).toInstant().toEpochMilli();
            // A seed task of less than a year ago is created this year, whatever the date (early January too).
            long year = LocalDate.ofInstant(Instant.ofEpochMilli(start), ZONE).withDayOfYear(1).atStartOfDay(ZONE)
                    .toInstant().toEpochMilli();
            // taskList only shows tasks created since 1 January and taskListAgo shows older ones,
            // so this keeps recent seed tasks in the current-year list. For example, if start is 3
            // January and daysAgo is 10, at falls in December, and the task is dated 1 January
            // 00:00 plus n minutes instead.
            clock = t.daysAgo < 365 ? Math.max(at, year + n * 60_000L) : at;
            n++;
            // One executor id per seed task, so exactly one task is created and it is the last in
            // the list.
            call("addEventTask", Map.of("oid", "" + t.creator, "executorIds", "" + t.executor, "type", "" + t.type,
                    "title", t.title, "content", t.content, "startTime", "" + begin, "endTime", "" + (begin + t.days * DAY),
                    "remindTime", "" + t.remind, "isEncrypt", t.encrypted ? "1" : "0", "reportIds", join(t.copyTo, String::valueOf)));
            int id = tasks.get(tasks.size() - 1).id;
            for (int code : t.actions) {
                Task task = tasks.get(tasks.size() - 1);
                // Codes 1 to 3 (accept, report, complete) belong to the executor and the rest to
                // the creator, matching the option tables that taskAction checks.
                int actor = code == 1 || code == 2 || code == 3 ? task.executor : task.creator;
                clock += 3_600_000L;
                // This array maps an action code to its route name. The content comes from
                // ACTION_DONE, so a replayed report has the non-empty text that taskAction
                // requires.
                call(new String[]{"", "acceptEventTask", "reportEventTask", "completeEventTask", "superviseEventTask", "",
                        "confirmEventTask", "activeEventTask", "overEventTask"}[code],
                        Map.of("oid", "" + actor, "eventTaskId", "" + id, "content", ACTION_DONE[code]));
            }
        }
        n = 0;
        for (SeedMessage m : s.messages) {
            clock = start - m.daysAgo * DAY - (s.messages.size() - n++) * 60_000L;
            call("sendMobileMessage", Map.of("senderId", "" + m.from, "receiverIds", "" + m.to, "content", m.content));
        }
    }

    private void replayComments(List<SeedComment> list, int id, int type) {
        for (SeedComment c : list) {
            // A mutable copy, because a reply adds two more keys.
            Map<String, String> m = new HashMap<>(Map.of("id", "" + id, "oid", "" + c.by, "comment", c.text, "type", "" + type));
            if (c.replyTo > 0) {
                m.put("replyToId", "" + c.replyTo);
                List<Comment> cs = type == 0 ? substance(id).comments : circle(id).comments;
                // The reply attaches to the latest comment written by the person being answered,
                // or to 0 if they have none. comment() then moves it under that comment's thread
                // top.
                m.put("commentId", "" + cs.stream().filter(x -> x.author == c.replyTo).reduce((a, b) -> b).map(x -> x.id).orElse(0));
            }
            call("comment", m);
        }
    }

    private void call(String name, Map<String, String> params) {
        // Seed calls carry no uploads and an empty URL base. A Fail thrown by the handler is not
        // caught here, so it propagates out of the constructor.
        JsonObject r = routes.get(name).handler.run(new Params(params, Map.of(), ""));
        // Any answer other than RN 1 stops the load, and the message shows the call, its
        // parameters and the reply.
        if (r.get("RN").getAsInt() != 1) {
            throw new IllegalStateException("seed: " + name + " " + params + " -> " + r);
        }
    }

    /** Runs one call: key is the decoded "k=v&k=v" text. */
    synchronized JsonObject call(String name, String key, Map<String, List<byte[]>> parts, String base) {
        Route r = routes.get(name);
        if (r == null) {
            return envelope(9, "未知的接口：" + name);
        }
        try {
            return r.handler.run(new Params(StubServer.split(key, r.keys), parts, base));
        } catch (Fail f) {
            return envelope(f.rn, f.getMessage());
        }
    }

    synchronized byte[] file(String name) {
        // Both a null name and an unknown name give null.
        return name == null ? null : files.get(name);
    }

    /** getVoice.do: the file, and the listener is marked as having heard it (isReadVoice). */
    synchronized byte[] voice(Map<String, String> p) {
        for (Substance x : substances) {
            // Marks the listener only on the substance whose id and voice file name both match.
            // The file itself is returned whether or not a match was found.
            if (String.valueOf(x.id).equals(p.get("substanceId")) && x.voice != null && x.voice.equals(p.get("filename"))) {
                try {
                    x.heard.add(Integer.parseInt(p.get("oid")));
                } catch (RuntimeException ignored) {
                    // no listener given
                }
            }
        }
        return file(p.get("filename"));
    }

    /**
     * Chooses the type from leading bytes: 0x89 'P' for PNG, 0xFF 0xD8 for JPEG, "#!AMR" for AMR
     * voice and "GIF" for GIF. Anything else is binary. store() uses the result for the file
     * extension.
     */
    static String contentType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (d.length > 5 && new String(d, 0, 5, StandardCharsets.ISO_8859_1).equals("#!AMR")) {
            return "audio/amr";
        }
        if (d.length > 3 && new String(d, 0, 3, StandardCharsets.ISO_8859_1).equals("GIF")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private void route(String name, String keys, Handler handler) {
        routes.put(name, new Route(keys, handler));
    }

    private void routes() {
        // Each route's second argument lists, separated by spaces, the parameter names the
        // endpoint reads.
        route("loginV47", "cName username password", this::login);
        route("getOperatorInfoById", "oid taid", this::operatorInfo);
        route("updateOperator", "oid signature phone oldpw newpw", this::updateOperator);
        route("updateOperatorImage", "oid", this::updateAvatar);
        // type 1 answers the person's department pool; any other value, 2 by default, answers
        // their own balance.
        route("getBalance", "oid type", p -> {
            Operator v = op(p, "oid");
            return ok("余额已更新", "balance", p.intOr("type", 2) == 1 ? dept(v).balance : v.balance);
        });
        route("getMesInfoCountV47", "oid cid type", this::counts);
        route("getMyAccounts", "oid", this::accounts);
        route("getAllGiftMessageV45", "cid oid id pageSize searchType taid", p -> feed(p, false));
        route("getDistributionInfosV45", "cid oid id pageSize", p -> feed(p, true));
        route("send", "sendId receiverIds count reason content sendVoiceTime", p -> send(p, false));
        route("departmentSend", "sendId receiverIds count reason content sendVoiceTime", p -> send(p, true));
        // The detail form (true) lists all receivers and the threaded comments.
        route("getSendMsgDetail", "id oid", p -> ok("加载成功", "OB", subJson(substance(p.intOr("id", 0)), op(p, "oid"), true)));
        route("setPraise", "oid praisedId type", this::praise);
        route("comment", "id oid comment type replyToId commentId", this::comment);
        route("getPersonalInfos", "id operatorId pageSize", this::personalInfos);
        route("deletePersonalInfo", "operatorId type id", this::deletePersonalInfo);
        route("getReasonByOperatorId", "oid", this::reasons);
        route("getGamBits", "cid", this::gambits);
        route("getDepartmentTask", "oid", this::departmentTask);
        route("getDepartmentTree", "oid type", this::tree);
        route("getOpratorByType", "oid cid type dateType", this::operatorsByType);
        route("attentionPersonnel", "oid cid taid type", this::attention);
        route("getModifyAvatarInfo", "oid", this::avatarInfo);
        route("getCustomRankList", "cid pageSize", this::rank);
        route("getCircleRemind", "operatorId", this::circleRemind);
        route("getCircles", "id operatorId pageSize searchType taid", this::circleList);
        // liveCircle refuses deleted and screened circles, unlike the lists, which still show
        // screened ones.
        route("getCircleDetail", "operatorId id", p -> {
            Circle c = liveCircle(p.intOr("id", 0));
            return ok("加载成功", "OB", circleJson(c, op(p, "operatorId"), false));
        });
        route("saveCircle", "operatorId content", this::publishCircle);
        route("deleteCircle", "id operatorId", this::deleteCircle);
        route("screenCircle", "id operatorId", this::screenCircle);
        route("getPrizes", "cid page pageSize", this::prizeShelf);
        route("getPrizeById", "prizeId", p -> ok("加载成功", "OB", prizeJson(prize(p.intOr("prizeId", 0)))));
        route("saveConvertRecord", "oid pid", this::exchange);
        route("getConvertPrizes", "cid oid page pageSize type", this::myExchanges);
        route("getAllConvertPrizes", "oid page pageSize", this::allExchanges);
        route("getEventTaskList", "oid searchType sortType", this::taskList);
        route("getEventTaskListAgo", "cid oid id pageSize", this::taskListAgo);
        route("getEventTaskDetail", "oid eventTaskId password", this::taskDetail);
        route("getEventTaskReportList", "oid eventTaskId id pageSize", this::taskRecords);
        route("addEventTask", "oid cid executorIds type title content startTime endTime remindTime isEncrypt reportIds", this::addTask);
        // Array index equals option code, so route name, ACTIONS and ACTION_DONE all share one
        // numbering.
        String[] actions = {"", "acceptEventTask", "reportEventTask", "completeEventTask", "superviseEventTask",
                "shiftEventTask", "confirmEventTask", "activeEventTask", "overEventTask", "deleteEventTask"};
        for (int code = 1; code < actions.length; code++) {
            // A final copy of the loop variable for the lambda. Shift (code 5) also takes
            // executorId.
            int c = code;
            route(actions[code], "oid eventTaskId content" + (code == 5 ? " executorId" : ""), p -> taskAction(p, c));
        }
        route("getMobileMessageList", "oid", this::conversations);
        route("getMobileMessageDetailList", "oid taid", this::conversation);
        route("sendMobileMessage", "senderId receiverIds content", this::sendMessage);
        route("sendMobileMessageDetail", "senderId receiverId content mobileMsgId", this::replyMessage);
        route("deleteMobileMessageList", "oid oids", this::deleteConversations);
        route("deleteMobileMessageDetailList", "oid mobileMessageIds", this::deleteMessages);
        route("receiveForLabelRankList", "operatorId", this::labelCounts);
        route("getLabelClassifyStatistics", "taid", this::groupShares);
        route("getLabelClassifyStatisticsDetails", "taid labelId", this::groupGivers);
        route("getAnnouncement", "cid id oid pageSize", this::announcements);
        route("getAnnouncementDetail", "bbsId oid", this::announcement);
        route("setPushMessageConfig", "oid type pushMsgStauts", this::pushConfig);
        route("update", "", this::update);
    }

    // ---- user ----

    private JsonObject login(Params p) {
        // Company and user names are trimmed; the password is not, though unbase64 trims before
        // decoding.
        String cn = p.str("cName", "").trim(), un = p.str("username", "").trim(), pw = p.str("password", "");
        if (cn.isEmpty()) throw new Fail(13, "请输入企业号或企业全称");
        if (un.isEmpty()) throw new Fail(14, "请输入用户名");
        if (pw.isEmpty()) throw new Fail(15, "请输入密码");
        // The company may be named by its number, full name or short name; the first match in seed
        // order wins.
        Company c = companies.values().stream()
                .filter(x -> cn.equals(x.number) || cn.equals(x.fullName) || cn.equals(x.shortName))
                .findFirst().orElseThrow(() -> new Fail(10, "企业不存在，请检查企业号"));
        if (c.expired) throw new Fail(16, "企业账号已过期");
        // Inactive people and people of other companies with the same login name are skipped.
        Operator o = ops.values().stream().filter(x -> x.active && un.equals(x.login) && company(x) == c)
                .findFirst().orElseThrow(() -> new Fail(11, "用户不存在"));
        if (!unbase64(pw).equals(o.password)) throw new Fail(12, "密码错误");
        // The login time is what ranked type 5 uses for "no login for 7+ days".
        o.lastLogin = now();
        // The three push flags and the company's task feature flag come back with the profile so
        // the client can set its switches.
        return ok("登录成功", "OB", userJson(o), "loginGiveMsg", o.loginMessage, "personalStatus", o.pushPersonal,
                "allGiftStatus", o.pushAll, "mobileMessageStatus", o.pushSms, "eventTaskStatus", c.taskFeature);
    }

    private JsonObject userJson(Operator o) {
        Company c = company(o);
        Dept d = dept(o);
        return json("ID", o.id, "ROLES", o.roles, "NM", o.name, "userName", o.login, "STE", o.signature, "BL", o.balance,
                "IMG", o.avatar, "entryDays", String.valueOf(daysSince(o.entry)), "starLevel", stars(o), "phone", o.phone,
                "CID", c.id, "companyName", c.shortName, "companyFullName", c.fullName, "companyNum", c.number,
                "currency", c.currency, "unit", c.unit, "DNAME", d.name, "departmentId", d.id, "departmentBalance", d.balance);
    }

    /** Service stars: half a star per half year of service, at most 5. */
    private String stars(Operator o) {
        // For example, 400 days of service gives 400 / 182.5 = 2.19, floored to 2 half-stars,
        // which is "1.0". 2000 days gives 10 half-stars, which is "5.0", the cap. Locale.ROOT
        // keeps the decimal point a dot.
        return String.format(Locale.ROOT, "%.1f", Math.min(5.0, Math.floor(daysSince(o.entry) / 182.5) / 2.0));
    }

    private JsonObject operatorInfo(Params p) {
        Operator v = op(p, "oid");
        // The target may be inactive; stauts then reports 0. isAttention tells whether the viewer
        // follows them.
        Operator t = ops.get(p.intOr("taid", 0));
        if (t == null) throw new Fail(11, "用户不存在");
        return ok("加载成功", "OB", json("NM", t.name, "DNAME", dept(t).name, "BL", t.balance, "IMG", t.avatar,
                "phone", t.phone, "STE", t.signature, "starLevel", stars(t), "entryDays", String.valueOf(daysSince(t.entry)),
                "isAttention", v.follows.contains(t.id), "stauts", t.active ? 1 : 0));
    }

    private JsonObject updateOperator(Params p) {
        Operator v = op(p, "oid");
        // One field per call, checked in order signature, phone, password; the first one present
        // is changed and the rest are ignored.
        if (p.str("signature") != null) {
            v.signature = p.str("signature");
            return ok("签名修改成功");
        }
        if (p.str("phone") != null) {
            String phone = p.str("phone").trim();
            // 3 to 20 characters of digits, plus, hyphen or space, after trimming.
            if (!phone.matches("[0-9+\\- ]{3,20}")) throw new Fail(40, "手机号码格式不正确");
            v.phone = phone;
            return ok("手机号码修改成功");
        }
        if (p.str("oldpw") != null || p.str("newpw") != null) {
            // Both passwords arrive base64-encoded. A value that does not decode becomes empty and
            // gets the matching "cannot be empty" failure.
            String old = unbase64(p.str("oldpw", "")), neu = unbase64(p.str("newpw", ""));
            if (old.isEmpty()) throw new Fail(31, "原密码不能为空");
            if (!old.equals(v.password)) throw new Fail(63, "原密码错误");
            if (neu.isEmpty()) throw new Fail(33, "新密码不能为空");
            if (neu.length() < 6 || neu.length() > 16) throw new Fail(34, "新密码长度应为6到16位");
            v.password = neu;
            return ok("密码修改成功");
        }
        throw new Fail(40, "没有要修改的内容");
    }

    private JsonObject updateAvatar(Params p) {
        Operator v = op(p, "oid");
        if (p.parts("imageData").isEmpty()) throw new Fail(44, "头像上传失败：没有收到图片");
        // Only the first uploaded part is used. store() picks a fresh name, so clients see a new
        // URL instead of a cached picture.
        v.avatar = store("avatar_" + v.id, p.parts("imageData").get(0));
        avatarChanges.add(new long[]{v.id, now()});
        return ok("头像修改成功", "imageUrl", v.avatar);
    }

    private JsonObject counts(Params p) {
        Operator v = op(p, "oid");
        Company c = company(v);
        // Others' circles in the viewer's company that are newer than circleSeen, which circleList
        // moves forward when the full list is opened at its top.
        long circleNum = circles.stream().filter(x -> !x.deleted && x.companyId == c.id && x.author != v.id && x.time > v.circleSeen).count();
        long sms = messages.stream().filter(m -> m.to == v.id && !m.read && !m.delTo).count();
        long notices = c.announcements.stream().filter(a -> !a.readBy.contains(v.id)).count();
        long personal = relations.stream().filter(r -> r.recipient == v.id && !r.read).count();
        long taskChanges = tasks.stream().filter(t -> t.fresh.contains(v.id)).count();
        // The three people counts use ranked() with dateType 2, so they only cover people the
        // viewer follows. personalNum and myAttentionNum are fixed at 0.
        return ok("加载成功", "circleNum", circleNum, "smsNum", sms, "announcementNum", notices, "personalInfoNum", personal,
                "eventTaskChangeNum", taskChanges, "needGuliNum", ranked(v, 2, 2).size(), "notLoginNum", ranked(v, 5, 2).size(),
                "notSendNum", ranked(v, 6, 2).size(), "personalNum", 0, "myAttentionNum", 0);
    }

    private JsonObject accounts(Params p) {
        Operator v = op(p, "oid");
        List<Ledger> rows = ledger.stream().filter(l -> l.owner == v.id)
                .sorted(Comparator.comparingLong((Ledger l) -> l.time).thenComparingInt(l -> l.id).reversed())
                .collect(Collectors.toList());
        if (rows.isEmpty()) throw new Fail(2, "暂无账户记录");
        Map<String, JsonArray> days = new LinkedHashMap<>();
        for (Ledger l : rows) {
            // Rows are grouped by day label in their sorted order. Positive amounts get a "+",
            // negatives already carry "-", and zero gets no sign.
            days.computeIfAbsent(dayLabel(l.time), k -> new JsonArray())
                    .add(json("count", (l.amount > 0 ? "+" : "") + l.amount, "balance", l.after, "content", l.text));
        }
        JsonArray list = new JsonArray();
        days.forEach((day, a) -> list.add(json("dayName", day, "accountList", a)));
        return ok("加载成功", "LISTB", list);
    }

    // ---- transactions ----

    private JsonObject feed(Params p, boolean distribution) {
        Operator v = op(p, "oid");
        int type = p.intOr("searchType", 0), ta = p.intOr("taid", -1);
        Predicate<Substance> match;
        // The distribution list shows type 4 rows from the viewer's department. searchType 5 shows
        // sends and exchanges by taid, 6 shows everything taid received apart from exchanges, 1 or
        // 2 shows the viewer's own sends and exchanges plus what they received, and any other
        // value shows the whole company feed.
        if (distribution) {
            match = x -> x.type == 4 && x.senderId == v.departmentId;
        } else if (type == 5) {
            match = x -> (x.type == 1 || x.type == 8) && x.senderId == ta;
        } else if (type == 6) {
            match = x -> x.type != 8 && x.receivers.contains(ta);
        } else if (type == 1 || type == 2) {
            match = x -> ((x.type == 1 || x.type == 8) && x.senderId == v.id) || x.receivers.contains(v.id);
        } else {
            match = x -> true;
        }
        List<Substance> page = sincePage(newest(substances, x -> x.companyId == company(v).id && match.test(x)),
                x -> x.id, p, "暂无数据");
        // The distribution list leaves balance out, because json() drops null values.
        return ok("加载成功", "LISTB", jsonArray(page, x -> subJson(x, v, false)), "balance", distribution ? null : v.balance);
    }

    private JsonObject send(Params p, boolean department) {
        Operator s = ops.get(p.intOr("sendId", 0));
        if (s == null) throw new Fail(51, "发送者不存在");
        if (p.str("receiverIds", "").isEmpty()) throw new Fail(52, "请选择接收人");
        // MIN_VALUE marks a missing or unparseable count, so that case gets its own message (53)
        // before the "must be above 0" check.
        int count = p.intOr("count", Integer.MIN_VALUE);
        if (count == Integer.MIN_VALUE) throw new Fail(53, "请填写数量");
        if (count <= 0) throw new Fail(54, "数量必须大于0");
        String content = p.str("content", "");
        if (content.trim().isEmpty()) throw new Fail(55, "请填写赠言");
        if (content.length() > 1000) throw new Fail(56, "赠言超过字数限制");
        Company c = company(s);
        // Unknown label ids are dropped. If none are left, the call fails with 83.
        List<Integer> labels = labelIds(c, p.str("reason", ""));
        if (labels.isEmpty()) throw new Fail(83, "请选择理由");
        List<Operator> to = new ArrayList<>();
        // One bad receiver fails the whole call. The sender may receive only in a department send;
        // repeated ids count once.
        for (String id : p.str("receiverIds").split(",")) {
            Operator r = ops.get(parseInt(id));
            if (r == null || !r.active || company(r) != c || (!department && r == s)) {
                throw new Fail(90, "接收人不存在或已离职，请刷新成员列表后重试");
            }
            if (!to.contains(r)) to.add(r);
        }
        // count × receivers is computed as long, so 1,500,000,000 to 2 people gives 3,000,000,000.
        // That exceeds any int balance and fails with 84 or 85 instead of wrapping around.
        long total = (long) count * to.size();
        Dept d = dept(s);
        String unit = c.unit + c.currency;
        if (department) {
            if (!hasRole(s, "19")) throw new Fail(22, "只有部门经理才能分赏");
            if (total > d.balance) throw new Fail(84, "部门余额不足，当前余额 " + d.balance + " " + unit);
            d.balance -= total;
        } else {
            if (total > s.balance) throw new Fail(85, "余额不足，当前余额 " + s.balance + " " + unit);
            // The cast is exact here, because total was just checked against an int balance.
            credit(s, (int) -total, "赠送给 " + join(to, r -> r.name, "、"));
        }
        // A department send records the department as sender and the manager as actor; a personal
        // send uses the person for both.
        Substance x = substance(department ? 4 : 1, c, department ? d.id : s.id, s.id, count, to, labels, content);
        for (byte[] img : p.parts("imageData")) {
            x.images.add(store("send_" + x.id, img));
        }
        // Only the first voice part is kept; sendVoiceTime gives its length in seconds, 0 if
        // absent.
        if (!p.parts("voiceData").isEmpty()) {
            x.voice = store("voice_" + x.id, p.parts("voiceData").get(0));
            x.voiceSecs = p.intOr("sendVoiceTime", 0);
        }
        for (Operator r : to) {
            // Each receiver gets count, not the total. In a department send the manager may be a
            // receiver and is credited, but gets no notice, since the notice is skipped for r ==
            // s.
            credit(r, count, (department ? d.name + " 分赏" : s.name + " 赠送"));
            if (r != s) relation(r.id, 0, 0, x.id, s.id, count, "", 0);
        }
        return ok((department ? "分赏成功，共发出 " : "赠送成功，共送出 ") + total + " " + unit);
    }

    /** A company award (substance type 5): only the seed makes these; no app endpoint does. */
    private void award(int companyId, List<Integer> to, int count, String reason, String content) {
        Company c = companies.get(companyId);
        List<Operator> rs = to.stream().map(ops::get).collect(Collectors.toList());
        // The company is the sender with actor 0, so praise and comments on an award notify no
        // owner.
        substance(5, c, c.id, 0, count, rs, labelIds(c, reason), content);
        rs.forEach(r -> credit(r, count, c.shortName + " 奖励"));
    }

    /**
     * Gives the substance a fresh id and the current clock time, and appends it, keeping
     * substances in creation order.
     */
    private Substance substance(int type, Company c, int sender, int actor, int count, List<Operator> to, List<Integer> labels, String content) {
        Substance x = new Substance();
        x.id = seq();
        x.type = type;
        x.companyId = c.id;
        x.senderId = sender;
        x.actorId = actor;
        x.count = count;
        to.forEach(r -> x.receivers.add(r.id));
        x.labels.addAll(labels);
        x.content = content;
        x.time = now();
        substances.add(x);
        return x;
    }

    private JsonObject subJson(Substance x, Operator v, boolean detail) {
        String name, avatar;
        // Where the sender's name and picture come from depends on the type: the department for 4,
        // the company for 5, and an operator otherwise.
        if (x.type == 4) {
            name = depts.get(x.senderId).name;
            avatar = depts.get(x.senderId).avatar;
        } else if (x.type == 5) {
            name = companies.get(x.senderId).shortName;
            avatar = companies.get(x.senderId).logo;
        } else {
            name = name(x.senderId);
            avatar = avatar(x.senderId);
        }
        // List rows name at most the first 6 receivers, while receiverCount gives the full number.
        // receiverIds is left out when there are no receivers, as with exchanges.
        List<Integer> shown = detail ? x.receivers : x.receivers.subList(0, Math.min(6, x.receivers.size()));
        // sendReason joins label titles; a label no longer in the company gives an empty title.
        // isScreen is false for every substance.
        JsonObject j = json("id", x.id, "substanceType", x.type, "senderId", x.senderId, "senderName", name, "senderAvatar", avatar,
                "receiverName", join(shown, this::name), "receiverIds", shown.isEmpty() ? null : join(shown, String::valueOf),
                "receiverCount", x.receivers.size(), "sendNumberCount", String.valueOf(x.count),
                "sendReason", join(x.labels, id -> label(x.companyId, id)), "sendContent", x.content,
                "sendImgs", jsonArray(x.images, n -> json("imgName", n)), "sendVoices", x.voice, "sendVoicesTime", x.voiceSecs,
                "isReadVoice", x.heard.contains(v.id), "createTimestamp", fmt(x.time), "isReceiver", x.receivers.contains(v.id),
                "commentCount", x.comments.size(), "praiseNum", x.praisers.size(), "praiseNames", join(x.praisers, this::name),
                "praiseIds", join(x.praisers, String::valueOf), "isPraised", x.praisers.contains(v.id), "isScreen", false);
        if (x.type == 8) {
            put(j, "prizeId", x.prizeId);
            put(j, "prizeName", x.prizeName);
            put(j, "gooliiBeans", x.price);
        }
        JsonArray threads = new JsonArray();
        // Only the detail view carries comments: each top comment with its replies nested one
        // level below it. Lists get an empty array.
        if (detail) {
            for (Comment c : x.comments) {
                if (c.parent == 0) {
                    JsonObject t = commentJson(c);
                    t.add("comments", jsonArray(x.comments.stream().filter(r -> r.parent == c.id).collect(Collectors.toList()), this::commentJson));
                    threads.add(t);
                }
            }
        }
        j.add("comments", threads);
        return j;
    }

    private JsonObject commentJson(Comment c) {
        // replyToName is left out for plain comments, because json() skips null values.
        return json("id", c.id, "replyId", c.author, "replyName", name(c.author), "avatarUrl", avatar(c.author), "comment", c.text,
                "releaseTime", fmt(c.time), "replyToId", c.replyTo, "replyToName", c.replyTo == -1 ? null : name(c.replyTo));
    }

    private JsonObject praise(Params p) {
        Operator v = op(p, "oid");
        int id = p.intOr("praisedId", 0), type = p.intOr("type", 0);
        List<Integer> list;
        int owner;
        // type 1 targets a live circle, anything else a substance. Only circle authors, personal
        // senders and exchangers (types 1 and 8) count as owners who can be notified.
        if (type == 1) {
            Circle c = liveCircle(id);
            list = c.praisers;
            owner = c.author;
        } else {
            Substance x = substance(id);
            list = x.praisers;
            owner = x.type == 1 || x.type == 8 ? x.senderId : 0;
        }
        // A second praise by the same person changes nothing but still answers success; no call
        // removes a praise.
        if (!list.contains(v.id)) {
            list.add(v.id);
            if (owner != 0 && owner != v.id) relation(owner, 3, type, id, v.id, 0, "", 0);
        }
        return ok("点赞成功");
    }

    private JsonObject comment(Params p) {
        Operator v = op(p, "oid");
        int id = p.intOr("id", 0), type = p.intOr("type", 0);
        String text = p.str("comment", "").trim();
        if (text.isEmpty()) throw new Fail(72, "评论内容不能为空");
        // The limit is applied after trimming: 500 characters at most.
        if (text.length() > 500) throw new Fail(73, "评论内容超过字数限制");
        List<Comment> list;
        int owner;
        if (type == 1) {
            Circle c = liveCircle(id);
            list = c.comments;
            owner = c.author;
        } else {
            Substance x = substance(id);
            list = x.comments;
            owner = x.type == 1 || x.type == 8 ? x.senderId : 0;
        }
        Comment cm = new Comment();
        cm.id = seq();
        cm.author = v.id;
        cm.text = text;
        cm.time = now();
        int replyTo = p.intOr("replyToId", -1);
        // replyToId must be an existing operator id; otherwise the comment stays a plain top
        // comment with parent 0.
        if (ops.containsKey(replyTo)) {
            cm.replyTo = replyTo;
            int parent = p.intOr("commentId", 0);
            // A substance's replies hang under the thread's top comment; a circle's list stays flat.
            cm.parent = type == 1 ? 0 : list.stream().filter(x -> x.id == parent)
                    .map(x -> x.parent != 0 ? x.parent : x.id).findFirst().orElse(0);
        }
        list.add(cm);
        // The owner gets a comment notice (1) unless they wrote the comment or are the one replied
        // to; in that case the reply notice below covers them, so they get one notice, not two.
        if (owner != 0 && owner != v.id && owner != cm.replyTo) relation(owner, 1, type, id, v.id, 0, text, 0);
        if (cm.replyTo > 0 && cm.replyTo != v.id) relation(cm.replyTo, 2, type, id, v.id, 0, text, cm.replyTo);
        return ok("评论成功");
    }

    private void relation(int recipient, int type, int contentType, int contentId, int actor, int count, String text, int replyTarget) {
        Relation r = new Relation();
        r.id = seq();
        r.recipient = recipient;
        r.type = type;
        r.contentType = contentType;
        r.contentId = contentId;
        r.actor = actor;
        r.sendCount = count;
        r.text = text;
        r.replyTarget = replyTarget;
        r.time = now();
        relations.add(r);
    }

    private JsonObject personalInfos(Params p) {
        Operator v = op(p, "operatorId");
        List<Relation> mine = newest(relations, r -> r.recipient == v.id);
        // Opening the first page (id missing or 0 or less) marks every one of the viewer's notices
        // read, including ones on later pages, which clears personalInfoNum in counts().
        if (p.intOr("id", -1) <= 0) mine.forEach(r -> r.read = true);
        List<Relation> page = sincePage(mine, r -> r.id, p, "暂无与我相关的消息");
        return ok("加载成功", "LISTB", jsonArray(page, r -> json("id", r.id, "type", r.type, "contentType", r.contentType,
                "contentId", r.contentId, "creatorId", r.actor, "creatorName", name(r.actor), "avatarUrl", avatar(r.actor),
                "sendCount", r.sendCount, "content", r.text, "operatorId", r.replyTarget,
                "operatorName", r.replyTarget > 0 ? name(r.replyTarget) : "", "time", fmt(r.time))));
    }

    private JsonObject deletePersonalInfo(Params p) {
        Operator v = op(p, "operatorId");
        int id = p.intOr("id", 0);
        boolean all = p.intOr("type", 0) == 1;
        // type 1 removes all of the viewer's notices, any other type only the one with this id.
        // Fails with 47 when nothing was removed.
        if (!relations.removeIf(r -> r.recipient == v.id && (all || r.id == id))) throw new Fail(47, "没有可删除的消息");
        return ok("删除成功");
    }

    private JsonObject reasons(Params p) {
        Company c = company(op(p, "oid"));
        // Groups with no labels are left out. selectReasonCount is the company's limit on how many
        // labels one send may carry.
        JsonArray groups = jsonArray(c.labelGroups.stream().filter(g -> !g.labels.isEmpty()).collect(Collectors.toList()),
                g -> json("typeName", g.name, "labelList", jsonArray(g.labels, l -> json("id", l.id, "title", l.title))));
        if (groups.size() == 0) throw new Fail(2, "暂无可选的理由");
        return ok("加载成功", "selectReasonCount", c.selectReasonCount, "LISTB", groups);
    }

    private JsonObject gambits(Params p) {
        Company c = companies.get(p.intOr("cid", 0));
        if (c == null) throw new Fail(57, "企业不存在");
        JsonArray groups = jsonArray(c.gambitGroups.stream().filter(g -> !g.phrases.isEmpty()).collect(Collectors.toList()),
                g -> json("typeName", g.name, "GamBitDtoList", jsonArray(g.phrases, t -> json("gambitContent", t))));
        if (groups.size() == 0) throw new Fail(2, "暂无话题");
        return ok("加载成功", "LISTB", groups);
    }

    private JsonObject departmentTask(Params p) {
        Dept d = dept(op(p, "oid"));
        long month = monthStart();
        // Distributions this month by the person's department, counted as count × receivers.
        long given = substances.stream().filter(x -> x.type == 4 && x.senderId == d.id && x.time >= month)
                .mapToLong(x -> (long) x.count * x.receivers.size()).sum();
        // Integer percent: 250 given against a target of 1000 gives "25%". Without a target the
        // answer is "0%".
        String pct = d.monthlyTarget > 0 ? (given * 100 / d.monthlyTarget) + "%" : "0%";
        return ok(d.monthlyTarget > 0 ? "本月分赏目标 " + d.monthlyTarget : "未设置",
                "OB", json("departmentBalance", d.balance, "taskNum", d.monthlyTarget, "completePercent", pct));
    }

    // ---- members ----

    private JsonObject tree(Params p) {
        Company c = company(op(p, "oid"));
        // Top-level departments first; the sort is stable, so the seed order holds within each
        // group. Only active members are listed.
        List<Dept> ds = depts.values().stream().filter(d -> d.companyId == c.id)
                .sorted(Comparator.comparingInt(d -> d.parentId == 0 ? 0 : 1)).collect(Collectors.toList());
        return ok("加载成功", "departments", jsonArray(ds, d -> json("id", d.id, "name", d.name, "parentId", d.parentId)),
                "operators", jsonArray(members(c), o -> json("id", o.id, "departmentId", o.departmentId, "realName", o.name,
                        "mobile", o.phone, "avatarUrl", o.avatar, "gender", o.gender)));
    }

    private JsonObject operatorsByType(Params p) {
        Operator v = op(p, "oid");
        List<Object[]> rows = ranked(v, p.intOr("type", 0), p.intOr("dateType", 0));
        if (rows.isEmpty()) throw new Fail(2, "暂无成员");
        return ok("共 " + rows.size() + " 人", "LISTB", jsonArray(rows, r -> {
            Operator o = (Operator) r[0];
            // RANKINFO is the row's value as text: a sum, a day count, a date or empty.
            return json("ID", o.id, "NM", o.name, "IMG", o.avatar, "DNAME", dept(o).name, "RANKINFO", String.valueOf(r[1]));
        }));
    }

    /**
     * The member lists of getOpratorByType.do as [operator, RANKINFO] rows. type: 0 followed, 1 most
     * received, 2 longest without receiving (7+ days), 3 joined in the last 30 days, 4 most sent,
     * 5 no login for 7+ days (-1 never), 6 no send for 7+ days (-1 never); 5 and 6 within the viewer's
     * department and those under it. dateType: 1 this month (1, 4), 2 only people the viewer follows.
     */
    private List<Object[]> ranked(Operator v, int type, int dateType) {
        List<Operator> pool = members(company(v));
        // dateType 2 narrows the pool to people the viewer follows. Type 0 ignores the pool.
        if (dateType == 2) pool.removeIf(o -> !v.follows.contains(o.id));
        List<Object[]> rows = new ArrayList<>();
        // dateType 1 counts from the first of this month; any other value counts from the
        // beginning.
        long since = dateType == 1 ? monthStart() : 0;
        switch (type) {
            case 0:
                v.follows.stream().map(ops::get).filter(o -> o.active).forEach(o -> rows.add(new Object[]{o, ""}));
                return rows;
            case 1:
            case 4:
                for (Operator o : pool) {
                    // "Most received" adds count once per substance that names the person,
                    // exchanges excluded, so distributions and awards count too. "Most sent" adds
                    // count × receivers for personal sends only.
                    long sum = substances.stream().filter(x -> x.time >= since).mapToLong(x -> type == 1
                            ? (x.type != 8 && x.receivers.contains(o.id) ? x.count : 0)
                            : (x.type == 1 && x.senderId == o.id ? (long) x.count * x.receivers.size() : 0)).sum();
                    if (sum > 0) rows.add(new Object[]{o, sum});
                }
                // Highest sum first, cut to the top 20. People with a sum of 0 were never added.
                rows.sort(Comparator.comparingLong((Object[] r) -> (Long) r[1]).reversed());
                return rows.subList(0, Math.min(20, rows.size()));
            case 2:
                for (Operator o : pool) {
                    // The last receipt, or the entry date if there is none; for example, someone
                    // who joined 10 days ago and has received nothing is listed with 10.
                    long last = substances.stream().filter(x -> x.type != 8 && x.receivers.contains(o.id)).mapToLong(x -> x.time).max().orElse(o.entry);
                    if (daysSince(last) >= 7) rows.add(new Object[]{o, daysSince(last)});
                }
                rows.sort(Comparator.comparingLong((Object[] r) -> (Long) r[1]).reversed());
                return rows;
            case 3:
                // Joined within the last 30 calendar days, newest first, with the join date as
                // RANKINFO.
                pool.stream().filter(o -> daysSince(o.entry) <= 30).sorted(Comparator.comparingLong((Operator o) -> o.entry).reversed())
                        .forEach(o -> rows.add(new Object[]{o, DATE.format(local(o.entry))}));
                return rows;
            case 5:
            case 6:
                // Types 5 and 6 only look at the viewer's department and the ones below it.
                Set<Integer> scope = subtree(v.departmentId);
                for (Operator o : pool) {
                    if (!scope.contains(o.departmentId)) continue;
                    long last = type == 5 ? o.lastLogin : substances.stream().filter(x -> x.type == 1 && x.senderId == o.id)
                            .mapToLong(x -> x.time).max().orElse(0);
                    // A time of 0 means never (no login, or no send) and is shown as -1.
                    long days = last == 0 ? -1 : daysSince(last);
                    if (days < 0 || days >= 7) rows.add(new Object[]{o, days});
                }
                // -1 is sorted as the largest value, so after the reverse the "never" rows come
                // first, then the longest gaps.
                rows.sort(Comparator.comparingLong((Object[] r) -> (Long) r[1] < 0 ? Long.MAX_VALUE : (Long) r[1]).reversed());
                return rows;
            default:
                throw new Fail(61, "不支持的成员类型");
        }
    }

    /**
     * Keeps sweeping all departments until a sweep adds nothing, so the map order does not matter.
     * Because add() returns false for an id already in the set, a parent loop still ends.
     */
    private Set<Integer> subtree(int deptId) {
        Set<Integer> s = new HashSet<>(List.of(deptId));
        for (boolean grew = true; grew; ) {
            grew = false;
            // The && means a department is added only when its parent is already in the set; grew
            // records whether this sweep added any.
            for (Dept d : depts.values()) grew |= s.contains(d.parentId) && s.add(d.id);
        }
        return s;
    }

    private JsonObject attention(Params p) {
        Operator v = op(p, "oid");
        boolean add = p.intOr("type", 1) == 1;
        int done = 0;
        // taid may hold several comma-separated ids. Unknown ids, the viewer and people of other
        // companies are skipped; inactive people are not.
        for (String id : p.str("taid", "").split(",")) {
            Operator t = ops.get(parseInt(id));
            if (t != null && t != v && company(t) == company(v)) {
                // A person who was already followed, or already not followed, still counts as
                // done, so only a list with no usable id fails with 23.
                done++;
                if (add) v.follows.add(t.id);
                else v.follows.remove(t.id);
            }
        }
        if (done == 0) throw new Fail(23, "未找到该成员");
        return ok(add ? "关注成功" : "已取消关注");
    }

    private JsonObject avatarInfo(Params p) {
        Company c = company(op(p, "oid"));
        // From the newest change backwards, stopping at the first person in the viewer's company.
        for (int i = avatarChanges.size() - 1; i >= 0; i--) {
            long[] a = avatarChanges.get(i);
            if (company(ops.get((int) a[0])) == c) {
                return ok("加载成功", "modifyAvatarInfo", "最近更新头像：" + name((int) a[0]) + " " + fmt(a[1]));
            }
        }
        return ok("加载成功", "modifyAvatarInfo", "最近没有成员更新头像");
    }

    private JsonObject rank(Params p) {
        Company c = companies.get(p.intOr("cid", 0));
        if (c == null) throw new Fail(57, "企业不存在");
        // ranked() needs a viewer only to find the company for type 1 with dateType 1, so the
        // first active member will do.
        Operator any = members(c).stream().findFirst().orElseThrow(() -> new Fail(26, "公司没有人员"));
        List<Object[]> rows = ranked(any, 1, 1);
        // pageSize is raised to at least 1, and ranked() has already capped the list at 20.
        rows = rows.subList(0, Math.min(Math.max(1, p.intOr("pageSize", 10)), rows.size()));
        if (rows.isEmpty()) throw new Fail(2, "本月暂无排行");
        return ok(c.rankTitle, "LISTB", jsonArray(rows, r -> rankJson((Operator) r[0])));
    }

    private JsonObject rankJson(Operator o) {
        return json("id", o.id, "realName", o.name, "avatarUrl", o.avatar);
    }

    // ---- colleague circle ----

    private JsonObject circleRemind(Params p) {
        Operator v = op(p, "operatorId");
        // Reports the author of the newest unseen colleague circle. It does not move circleSeen,
        // so the hint stays until the full list is opened.
        return newest(circles, c -> !c.deleted && c.companyId == company(v).id && c.author != v.id && c.time > v.circleSeen)
                .stream().findFirst().map(c -> ok("同事圈有新动态", "OB", rankJson(ops.get(c.author))))
                .orElseThrow(() -> new Fail(2, "暂无新动态"));
    }

    private JsonObject circleList(Params p) {
        Operator v = op(p, "operatorId");
        int type = p.intOr("searchType", 0), ta = p.intOr("taid", -1);
        // Only the full list opened at its top counts as having seen the circles.
        if (type == 0 && p.intOr("id", -1) <= 0) v.circleSeen = now();
        // searchType 1 shows the viewer's own circles and 2 shows taid's; any other value shows
        // the whole company. Screened circles stay in the lists.
        List<Circle> page = sincePage(newest(circles, c -> !c.deleted && c.companyId == company(v).id
                && (type == 1 ? c.author == v.id : type != 2 || c.author == ta)), c -> c.id, p, "暂无动态");
        return ok("加载成功", "LISTB", jsonArray(page, c -> circleJson(c, v, type != 0)));
    }

    /** byDay: the "mine" and "TA" lists group rows by an equal time text, so there it is the day label. */
    private JsonObject circleJson(Circle c, Operator v, boolean byDay) {
        LocalDateTime t = local(c.time);
        // day is zero-padded to two digits while month is not, so 5 March gives day "05" and month
        // "3".
        return json("id", c.id, "operatorId", c.author, "operatorName", name(c.author), "avatarUrl", avatar(c.author),
                "content", c.content, "time", byDay ? dayLabel(c.time) : fmt(c.time), "day", String.format("%02d", t.getDayOfMonth()),
                "month", String.valueOf(t.getMonthValue()), "circleImgs", jsonArray(c.images, n -> n), "circleImgsNum", c.images.size(),
                "praiseNum", c.praisers.size(), "praiseNames", join(c.praisers, this::name), "praiseIds", join(c.praisers, String::valueOf),
                "isPraised", c.praisers.contains(v.id), "comments", jsonArray(c.comments, this::commentJson),
                "commentCount", c.comments.size(), "isScreen", c.screened);
    }

    private JsonObject publishCircle(Params p) {
        Operator v = op(p, "operatorId");
        String content = p.str("content", "");
        // Text or at least one picture is enough; whitespace alone without a picture fails with
        // 55.
        if (content.trim().isEmpty() && p.parts("imageData").isEmpty()) throw new Fail(55, "请填写内容或添加图片");
        Circle c = new Circle();
        c.id = seq();
        c.companyId = company(v).id;
        c.author = v.id;
        c.content = content;
        c.time = now();
        for (byte[] img : p.parts("imageData")) {
            c.images.add(store("circle_" + c.id, img));
        }
        circles.add(c);
        return ok("发布成功", "OB", circleJson(c, v, false));
    }

    private JsonObject deleteCircle(Params p) {
        Operator v = op(p, "operatorId");
        // circle() also finds deleted circles, so a second delete answers 92 instead of passing.
        // Deletion only sets the flag.
        Circle c = circle(p.intOr("id", 0));
        if (c.deleted) throw new Fail(92, "该动态已被删除");
        if (c.author != v.id) throw new Fail(22, "只能删除自己发布的动态");
        c.deleted = true;
        return ok("删除成功");
    }

    private JsonObject screenCircle(Params p) {
        Operator v = op(p, "operatorId");
        // liveCircle runs first, so a circle that is already screened answers 91 before the role
        // check.
        Circle c = liveCircle(p.intOr("id", 0));
        if (!hasRole(v, "27") || c.companyId != company(v).id) throw new Fail(22, "只有企业管理员可以屏蔽动态");
        c.screened = true;
        return ok("已屏蔽该动态");
    }

    private Circle circle(int id) {
        // An unknown id gets the same 92 "deleted" answer as a deleted circle.
        return circles.stream().filter(c -> c.id == id).findFirst().orElseThrow(() -> new Fail(92, "该动态已被删除"));
    }

    private Circle liveCircle(int id) {
        Circle c = circle(id);
        if (c.deleted) throw new Fail(92, "该动态已被删除");
        if (c.screened) throw new Fail(91, "该动态已被屏蔽");
        return c;
    }

    // ---- prizes ----

    private JsonObject prizeShelf(Params p) {
        Company c = companies.get(p.intOr("cid", 0));
        if (c == null) throw new Fail(57, "企业不存在");
        // Only prizes open today, paged by page number.
        List<Prize> open = c.prizes.stream().filter(this::prizeOpen).collect(Collectors.toList());
        return ok("加载成功", "LISTB", jsonArray(numberPage(open, p, "暂无可兑换的奖品"), this::prizeJson));
    }

    private boolean prizeOpen(Prize z) {
        // Uses the real date, not now(), and both ends are inclusive.
        LocalDate today = LocalDate.now(ZONE);
        return (z.start == null || !LocalDate.parse(z.start).isAfter(today)) && (z.end == null || !LocalDate.parse(z.end).isBefore(today));
    }

    private JsonObject prizeJson(Prize z) {
        return json("id", z.id, "prizeName", z.name, "imageUrl", z.image, "summary", z.summary, "gooliiBeans", z.price,
                "start", z.start, "end", z.end, "exchangeQuantity", String.valueOf(exchanges.stream().filter(e -> e.prizeId == z.id).count()));
    }

    private Prize prize(int id) {
        Prize z = prizes.get(id);
        if (z == null) throw new Fail(49, "奖品不存在");
        return z;
    }

    private JsonObject exchange(Params p) {
        Operator v = op(p, "oid");
        Prize z = prize(p.intOr("pid", 0));
        // The prize must belong to the viewer's company and be open today; both cases answer 49.
        if (z.companyId != company(v).id || !prizeOpen(z)) throw new Fail(49, "该奖品当前不能兑换");
        if (v.balance < z.price) throw new Fail(85, "余额不足，兑换需要 " + z.price);
        credit(v, -z.price, "兑换奖品 " + z.name);
        Exchange e = new Exchange();
        e.id = seq();
        e.prizeId = z.id;
        e.op = v.id;
        e.price = z.price;
        e.time = now();
        exchanges.add(e);
        // The exchange also appears as a type 8 feed item with count 0 and no receivers, so it can
        // be praised and commented on like a send.
        Substance x = substance(8, company(v), v.id, v.id, 0, List.of(), List.of(), "");
        x.prizeId = z.id;
        x.prizeName = z.name;
        x.price = z.price;
        return ok("兑换成功");
    }

    private JsonObject myExchanges(Params p) {
        Operator v = op(p, "oid");
        // type 2 covers the whole company, any other value only the viewer's own exchanges.
        boolean all = p.intOr("type", 1) == 2;
        Map<Integer, Long> byPrize = new LinkedHashMap<>();
        for (Exchange e : newest(exchanges, e -> all ? prizes.get(e.prizeId).companyId == company(v).id : e.op == v.id)) {
            // One row per prize, ordered by that prize's newest exchange, with the number of
            // exchanges.
            byPrize.merge(e.prizeId, 1L, Long::sum);
        }
        List<Map.Entry<Integer, Long>> rows = numberPage(new ArrayList<>(byPrize.entrySet()), p, "暂无兑换记录");
        return ok("加载成功", "LISTB", jsonArray(rows, r -> {
            Prize z = prizes.get(r.getKey());
            return json("id", z.id, "imageUrl", z.image, "prizeName", z.name, "gooliiBeans", (long) z.price, "exchangeQuantity", r.getValue());
        }));
    }

    private JsonObject allExchanges(Params p) {
        Operator v = op(p, "oid");
        // One row per exchange, newest first.
        List<Exchange> rows = numberPage(newest(exchanges, e -> prizes.get(e.prizeId).companyId == company(v).id), p, "暂无兑换记录");
        return ok("加载成功", "LISTB", jsonArray(rows, e -> json("operatorId", e.op, "avatarUrl", avatar(e.op), "convertName", name(e.op),
                "prizeId", e.prizeId, "prizeName", prizes.get(e.prizeId).name, "gooliiBeans", String.valueOf(e.price),
                "convertTimestamp", fmt(e.time))));
    }

    // ---- tasks ----

    private boolean takesPart(Task t, Operator v) {
        // Creator, executor or copied person; each may read the task.
        return t.creator == v.id || t.executor == v.id || t.copyTo.contains(v.id);
    }

    private List<Integer> options(Task t, Operator v) {
        Set<Integer> o = new LinkedHashSet<>();
        if (t.executor == v.id) for (int c : EXECUTOR_OPTIONS[t.status]) o.add(c);
        // Options from both roles are merged without repeats. A creator who is also the executor
        // loses remind (4): at status 0 such a person gets [1, 5, 8, 9].
        if (t.creator == v.id) for (int c : CREATOR_OPTIONS[t.status]) if (c != 4 || t.executor != v.id) o.add(c);
        return new ArrayList<>(o);
    }

    private JsonObject taskItem(Task t, Operator v) {
        boolean open = t.status < 3, overdue = open && now() > t.end;
        // Days left, rounded up: 1.5 days before the end gives 2.
        long left = (t.end - now() + DAY - 1) / DAY;
        // An ended task shows its end date; an overdue open task shows calendar days past the end;
        // otherwise the days left.
        String display = !open ? DATE.format(local(t.end)) : overdue ? "已逾期" + daysSince(t.end) + "天" : "剩余" + left + "天";
        return json("id", t.id, "title", t.title, "releaseId", t.creator, "releaseName", name(t.creator), "executorId", t.executor,
                "executorName", name(t.executor), "displayTime", display, "isEncrypt", t.encrypted ? 1 : 0,
                "isOverdue", overdue ? 1 : 0, "newAction", t.fresh.contains(v.id), "status", t.status, "statusName", STATUS[t.status]);
    }

    private JsonObject taskList(Params p) {
        Operator v = op(p, "oid");
        // searchType 1 lists ended tasks (status 3 or more), anything else open ones, and only
        // tasks created since 1 January.
        boolean finished = p.intOr("searchType", 0) == 1;
        int sort = p.intOr("sortType", 0);
        long year = yearStart();
        List<Task> mine = newest(tasks, t -> takesPart(t, v) && t.created >= year && (t.status >= 3) == finished);
        if (mine.isEmpty()) throw new Fail(2, finished ? "暂无已结束的任务" : "暂无进行中的任务");
        Map<String, List<Task>> groups = new LinkedHashMap<>();
        List<String> order = sort == 1 ? List.of(STATUS) : sort == 2 ? List.of("已到期", "7天内到期", "30天内到期", "30天后到期")
                : List.of("我发布的", "我执行的", "抄送我的");
        // Groups are created up front in a fixed order, so the output order never depends on the
        // data. Empty groups are dropped below.
        order.forEach(g -> groups.put(g, new ArrayList<>()));
        for (Task t : mine) {
            long left = t.end - now();
            // sortType 1 groups by status and 2 by time left (past, within 7 days, within 30 days,
            // later). Any other value groups by role, with creator taking priority over executor
            // and executor over copied.
            String g = sort == 1 ? STATUS[t.status] : sort == 2 ? (left < 0 ? "已到期" : left <= 7 * DAY ? "7天内到期"
                    : left <= 30 * DAY ? "30天内到期" : "30天后到期") : t.creator == v.id ? "我发布的" : t.executor == v.id ? "我执行的" : "抄送我的";
            groups.get(g).add(t);
        }
        JsonArray list = new JsonArray();
        groups.forEach((name, ts) -> {
            // Due-time groups are sorted by end date; the others stay newest first.
            if (sort == 2) ts.sort(Comparator.comparingLong(t -> t.end));
            if (!ts.isEmpty()) list.add(json("num", ts.size(), "name", name, "list", jsonArray(ts, t -> taskItem(t, v))));
        });
        return ok("加载成功", "totalNum", mine.size(), "LISTB", list);
    }

    private JsonObject taskListAgo(Params p) {
        Operator v = op(p, "oid");
        long year = yearStart();
        // Tasks created before this year, whatever their status, paged by id.
        List<Task> old = newest(tasks, t -> takesPart(t, v) && t.created < year);
        List<Task> page = sincePage(old, t -> t.id, p, "暂无往年的任务");
        return ok("加载成功", "totalNum", old.size(), "LISTB", jsonArray(page, t -> taskItem(t, v)));
    }

    private Task task(Params p, Operator v) {
        int id = p.intOr("eventTaskId", 0);
        Task t = tasks.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail(47, "任务不存在或已删除"));
        if (!takesPart(t, v)) throw new Fail(22, "您不是该任务的参与人");
        return t;
    }

    private JsonObject taskDetail(Params p) {
        Operator v = op(p, "oid");
        Task t = task(p, v);
        // An encrypted task asks for the viewer's own login password, base64-encoded like the
        // login call.
        if (t.encrypted && !unbase64(p.str("password", "")).equals(v.password)) throw new Fail(12, "密码错误");
        // Opening the detail clears the viewer's unseen-change mark.
        t.fresh.remove(v.id);
        List<Record> recs = newest(t.records, r -> true);
        List<Integer> opts = options(t, v);
        // At most the 3 newest records are included, with the full count in listRecordsSize.
        // option is left out when the viewer can do nothing.
        return ok("加载成功", "OB", json("id", t.id, "title", t.title, "content", t.content, "status", t.status,
                "statusName", STATUS[t.status], "releaseName", name(t.creator), "executorName", name(t.executor),
                "reportName", t.copyTo.isEmpty() ? null : join(t.copyTo, this::name), "startTime", DATE.format(local(t.start)),
                "endTime", DATE.format(local(t.end)), "type", TASK_TYPES[t.type], "remindType", REMIND[t.remind],
                "isEncrypt", t.encrypted ? "是" : "否", "option", opts.isEmpty() ? null : join(opts, String::valueOf),
                "listRecords", jsonArray(recs.subList(0, Math.min(3, recs.size())), this::recordJson), "listRecordsSize", recs.size()));
    }

    private JsonObject recordJson(Record r) {
        return json("id", r.id, "recordTitle", name(r.actor) + " " + r.title, "recordContent", r.content,
                "recordDate", fmt(r.time), "image", r.image);
    }

    private JsonObject taskRecords(Params p) {
        Operator v = op(p, "oid");
        Task t = task(p, v);
        return ok("加载成功", "LISTB", jsonArray(sincePage(newest(t.records, r -> true), r -> r.id, p, "暂无处理记录"), this::recordJson));
    }

    private JsonObject addTask(Params p) {
        Operator v = op(p, "oid");
        // Several executors give several separate tasks, each with its own id and records. The
        // creator may assign to themself.
        List<Operator> execs = colleagues(v, p.str("executorIds", ""), true);
        if (execs.isEmpty()) throw new Fail(52, "请选择执行人");
        String content = p.str("content", "");
        if (content.trim().isEmpty()) throw new Fail(55, "请填写任务描述");
        if (content.length() > 500) throw new Fail(39, "任务描述超过最大限制");
        // A missing start is now, and a missing end equals the start.
        long start = p.longOr("startTime", now()), end = p.longOr("endTime", start);
        if (end < start) throw new Fail(9, "结束时间不能早于开始时间");
        List<Integer> copy = colleagues(v, p.str("reportIds", ""), true).stream().map(o -> o.id).collect(Collectors.toList());
        for (Operator e : execs) {
            Task t = new Task();
            t.id = seq();
            t.companyId = company(v).id;
            t.creator = v.id;
            t.executor = e.id;
            // floorMod keeps the index in 0 to 2 even for negative input: -1 gives 2 and 4 gives
            // 1. The default type is 2.
            t.type = Math.floorMod(p.intOr("type", 2), 3);
            t.remind = Math.floorMod(p.intOr("remindTime", 0), 3);
            t.encrypted = p.intOr("isEncrypt", 0) == 1;
            t.title = p.str("title", "");
            t.content = content;
            t.start = start;
            t.end = end;
            t.created = now();
            t.copyTo.addAll(copy);
            // An Integer cast removes by value, not by index, so the executor is not also a copied
            // person.
            t.copyTo.remove((Integer) e.id);
            // Creation record, action 0. It marks the task unseen for everyone but the creator.
            record(t, v, 0, "", null);
            tasks.add(t);
        }
        return ok("任务已创建");
    }

    private void record(Task t, Operator actor, int action, String content, String image) {
        Record r = new Record();
        r.id = seq();
        r.actor = actor.id;
        r.title = ACTIONS[action];
        r.content = content;
        r.image = image;
        r.time = now();
        t.records.add(r);
        // Every participant but the actor gets the unseen mark. record() runs after the state
        // change, so a shift marks the new executor and the former one.
        t.fresh.add(t.creator);
        t.fresh.add(t.executor);
        t.fresh.addAll(t.copyTo);
        t.fresh.remove(actor.id);
    }

    /** The task actions by option code: 1 accept ... 9 delete; allowed when the viewer's options hold the code. */
    private JsonObject taskAction(Params p, int code) {
        Operator v = op(p, "oid");
        Task t = task(p, v);
        // Checked against the current status and the viewer's role, so the same action is refused
        // once the status moves on.
        if (!options(t, v).contains(code)) throw new Fail(22, "当前状态下不能执行此操作");
        String content = p.str("content", "").trim();
        String image = null;
        switch (code) {
            case 1: t.status = 1; break;
            case 2:
                if (content.isEmpty()) throw new Fail(55, "请填写报告内容");
                // A report keeps the status; only the first picture is stored.
                if (!p.parts("imageData").isEmpty()) image = store("report_" + t.id, p.parts("imageData").get(0));
                break;
            case 3: t.status = 2; break;
            case 5:
                Operator to = ops.get(p.intOr("executorId", 0));
                if (to == null || !to.active || company(to) != company(v)) throw new Fail(90, "未找到接收者");
                if (to.id == t.executor) throw new Fail(9, "不能转交给当前执行人");
                if (t.executor != t.creator) t.copyTo.add(t.executor); // the former executor keeps following it
                t.executor = to.id;
                // The new executor is taken off the copy list so they do not hold two roles. The
                // status goes back to 0, waiting for acceptance.
                t.copyTo.remove((Integer) to.id);
                t.status = 0;
                content = "转交给 " + to.name + (content.isEmpty() ? "" : "：" + content);
                break;
            case 6: t.status = 4; break;
            case 7: t.status = 1; break;
            case 8: t.status = 3; break;
            // Deletion drops the task from the list. The record below is then written to a task no
            // call can find.
            case 9: tasks.remove(t); break;
            default: break;
        }
        record(t, v, code, content, image);
        return ok(ACTION_DONE[code]);
    }

    // ---- private messages ----

    private boolean visible(Message m, Operator v) {
        // Each side hides a message on its own; the other side still sees it.
        return (m.from == v.id && !m.delFrom) || (m.to == v.id && !m.delTo);
    }

    private JsonObject conversations(Params p) {
        Operator v = op(p, "oid");
        Map<Integer, Message> last = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        // Newest first, so the first message seen for each partner is the latest one in that
        // conversation.
        for (Message m : newest(messages, m -> visible(m, v))) {
            int other = m.from == v.id ? m.to : m.from;
            last.putIfAbsent(other, m);
            if (m.to == v.id && !m.read) unread.merge(other, 1, Integer::sum);
        }
        if (last.isEmpty()) throw new Fail(2, "暂无私信");
        return ok("加载成功", "LISTB", jsonArray(new ArrayList<>(last.entrySet()), e -> json("taId", e.getKey(), "taName", name(e.getKey()),
                "taAvatarUrl", avatar(e.getKey()), "sendTime", fmt(e.getValue().time), "content", e.getValue().content,
                "unReadNum", unread.getOrDefault(e.getKey(), 0))));
    }

    private List<Message> between(Operator v, int other, int afterId) {
        // Messages in both directions between v and other, visible to v, newer than afterId,
        // newest first.
        return newest(messages, m -> visible(m, v) && m.id > afterId && ((m.from == v.id && m.to == other) || (m.to == v.id && m.from == other)));
    }

    private JsonObject smsJson(Message m) {
        return json("id", m.id, "senderId", m.from, "sendTime", fmt(m.time), "content", m.content);
    }

    private JsonObject conversation(Params p) {
        Operator v = op(p, "oid");
        List<Message> list = between(v, p.intOr("taid", 0), 0);
        if (list.isEmpty()) throw new Fail(2, "暂无消息");
        // Only messages addressed to the viewer are marked read.
        list.forEach(m -> m.read |= m.to == v.id);
        return ok("加载成功", "LISTB", jsonArray(list, this::smsJson));
    }

    private void newMessages(Operator v, List<Operator> to, String content) {
        // An empty receiver list is checked before empty content, so both faults answer 90.
        if (to.isEmpty()) throw new Fail(90, "未找到接收者");
        if (content.trim().isEmpty()) throw new Fail(55, "请填写消息内容");
        for (Operator r : to) {
            Message m = new Message();
            m.id = seq();
            m.from = v.id;
            m.to = r.id;
            m.content = content;
            m.time = now();
            messages.add(m);
        }
    }

    private JsonObject sendMessage(Params p) {
        Operator v = op(p, "senderId");
        // Receivers exclude the sender and are limited to active colleagues.
        newMessages(v, colleagues(v, p.str("receiverIds", ""), false), p.str("content", ""));
        return ok("发送成功");
    }

    private JsonObject replyMessage(Params p) {
        Operator v = op(p, "senderId");
        List<Operator> to = colleagues(v, p.str("receiverId", ""), false);
        newMessages(v, to, p.str("content", ""));
        // to.get(0) follows newMessages, which already failed on an empty list. The reply carries
        // every message newer than mobileMsgId (all when it is absent), including the one just
        // sent.
        return ok("发送成功", "LISTB", jsonArray(between(v, to.get(0).id, p.intOr("mobileMsgId", -1)), this::smsJson));
    }

    private JsonObject deleteConversations(Params p) {
        Operator v = op(p, "oid");
        for (String id : p.str("oids", "").split(",")) {
            // Hides the viewer's side of every message in each named conversation.
            for (Message m : between(v, parseInt(id), 0)) hide(m, v);
        }
        return ok("删除成功");
    }

    private JsonObject deleteMessages(Params p) {
        Operator v = op(p, "oid");
        Set<String> ids = Set.of(p.str("mobileMessageIds", "").split(","));
        // hide() only changes sides the viewer is on, so ids of other people's messages change
        // nothing.
        messages.stream().filter(m -> ids.contains(String.valueOf(m.id))).forEach(m -> hide(m, v));
        return ok("删除成功");
    }

    private void hide(Message m, Operator v) {
        if (m.from == v.id) m.delFrom = true;
        if (m.to == v.id) m.delTo = true;
    }

    // ---- statistics ----

    private List<Substance> received(int who) {
        // Everything that names the person as a receiver apart from exchanges, in creation order.
        return substances.stream().filter(x -> x.type != 8 && x.receivers.contains(who)).collect(Collectors.toList());
    }

    private JsonObject labelCounts(Params p) {
        Operator t = op(p, "operatorId");
        Map<Integer, Integer> n = new LinkedHashMap<>();
        // Counts the substances received per label id. A stable sort by count keeps labels with
        // equal counts in first-seen order.
        received(t.id).forEach(x -> x.labels.forEach(l -> n.merge(l, 1, Integer::sum)));
        if (n.isEmpty()) throw new Fail(2, "暂无收到的记录");
        List<Map.Entry<Integer, Integer>> rows = new ArrayList<>(n.entrySet());
        rows.sort(Map.Entry.<Integer, Integer>comparingByValue().reversed());
        return ok("加载成功", "LISTB", jsonArray(rows, e -> json("title", label(company(t).id, e.getKey()), "receiverCount", e.getValue())));
    }

    private JsonObject groupShares(Params p) {
        Operator t = op(p, "taid");
        List<Substance> got = received(t.id);
        List<Object[]> rows = new ArrayList<>();
        for (LabelGroup g : company(t).labelGroups) {
            // A substance with labels in two groups counts in both, so rates are shares of the
            // summed counts.
            long n = got.stream().filter(x -> g.labels.stream().anyMatch(l -> x.labels.contains(l.id))).count();
            if (n > 0) rows.add(new Object[]{g, n});
        }
        if (rows.isEmpty()) throw new Fail(2, "暂无统计");
        long total = rows.stream().mapToLong(r -> (Long) r[1]).sum();
        rows.sort(Comparator.comparingLong((Object[] r) -> (Long) r[1]).reversed());
        return ok("加载成功", "LISTB", jsonArray(rows, r -> json("id", ((LabelGroup) r[0]).id, "name", ((LabelGroup) r[0]).name,
                "count", r[1], "rate", Math.round((Long) r[1] * 1000.0 / total) / 10.0)));
    }

    private JsonObject groupGivers(Params p) {
        Operator t = op(p, "taid");
        int gid = p.intOr("labelId", 0);
        LabelGroup g = company(t).labelGroups.stream().filter(x -> x.id == gid).findFirst().orElseThrow(() -> new Fail(47, "理由分类不存在"));
        Map<Integer, Integer> n = new LinkedHashMap<>();
        for (Substance x : received(t.id)) {
            // Only personal sends (type 1) count, tallied per sender.
            if (x.type == 1 && g.labels.stream().anyMatch(l -> x.labels.contains(l.id))) n.merge(x.senderId, 1, Integer::sum);
        }
        if (n.isEmpty()) throw new Fail(2, "暂无记录");
        List<Map.Entry<Integer, Integer>> rows = new ArrayList<>(n.entrySet());
        rows.sort(Map.Entry.<Integer, Integer>comparingByValue().reversed());
        return ok("加载成功", "LISTB", jsonArray(rows, e -> {
            Operator o = ops.get(e.getKey());
            return json("id", o.id, "nm", o.name, "dname", dept(o).name, "img", o.avatar, "count", e.getValue());
        }));
    }

    // ---- announcements, settings, update ----

    private JsonObject announcements(Params p) {
        Operator v = op(p, "oid");
        // newest() reverses the seed order, so this puts the last-listed announcement first.
        List<Announcement> page = sincePage(newest(company(v).announcements, a -> true), a -> a.id, p, "暂无公告");
        return ok("加载成功", "LISTB", jsonArray(page, a -> json("ID", a.id, "TIT", a.title, "CRO", a.publisher, "CTE", fmt(a.time),
                "isRead", a.readBy.contains(v.id))));
    }

    private JsonObject announcement(Params p) {
        Operator v = op(p, "oid");
        int id = p.intOr("bbsId", 0);
        Announcement a = company(v).announcements.stream().filter(x -> x.id == id).findFirst()
                .orElseThrow(() -> new Fail(47, "公告不存在"));
        // Opening the detail marks the announcement read for the viewer.
        a.readBy.add(v.id);
        return ok("加载成功", "OB", json("ID", a.id, "TIT", a.title, "CONT", a.content, "CTE", fmt(a.time)));
    }

    private JsonObject pushConfig(Params p) {
        Operator v = op(p, "oid");
        // Any value other than 0, including a missing one, switches the push on.
        int on = p.intOr("pushMsgStauts", 1) == 0 ? 0 : 1;
        switch (p.intOr("type", -1)) {
            case 0: v.pushPersonal = on; break;
            case 1: v.pushAll = on; break;
            case 2: v.pushSms = on; break;
            default: throw new Fail(58, "设置类型不存在");
        }
        return ok("设置成功");
    }

    private JsonObject update(Params p) {
        if (release == null || release.version <= 0) return ok("已是最新版本", "version", 0);
        // The APK link is the server's URL base plus "apk/" and the release file name.
        return ok("发现新版本", "version", release.version, "updateType", release.updateType,
                "apkUrl", p.base + "apk/" + release.apk, "updateInfo", release.info);
    }

    // ---- helpers ----

    private long now() {
        // The fixed clock while seeding, the system clock otherwise.
        return clock >= 0 ? clock : System.currentTimeMillis();
    }

    private int seq() {
        // Pre-increment: the first id is 10001.
        return ++seq;
    }

    private Operator op(Params p, String key) {
        // A missing or unparseable id is looked up as 0 and normally ends in Fail 30.
        Operator o = ops.get(p.intOr(key, 0));
        if (o == null) throw new Fail(30, "人员不存在");
        return o;
    }

    private Dept dept(Operator o) {
        return depts.get(o.departmentId);
    }

    private Company company(Operator o) {
        // The company is found through the department, so every operator's department must exist.
        return companies.get(dept(o).companyId);
    }

    private List<Operator> members(Company c) {
        return ops.values().stream().filter(o -> o.active && company(o) == c).collect(Collectors.toList());
    }

    /** Active colleagues of v named in a comma list (v himself only when self is true). */
    private List<Operator> colleagues(Operator v, String csv, boolean self) {
        List<Operator> out = new ArrayList<>();
        for (String id : csv.split(",")) {
            Operator o = ops.get(parseInt(id));
            // Unparseable ids become MIN_VALUE and match nobody. A person named twice is added
            // once.
            if (o != null && o.active && company(o) == company(v) && (self || o != v) && !out.contains(o)) out.add(o);
        }
        return out;
    }

    private boolean hasRole(Operator o, String role) {
        // Exact match of comma items with no trimming, so "19, 27" holds " 27", not "27".
        return List.of(o.roles.split(",")).contains(role);
    }

    private String name(int opId) {
        Operator o = ops.get(opId);
        // Unknown ids give an empty name rather than failing.
        return o == null ? "" : o.name;
    }

    private String avatar(int opId) {
        Operator o = ops.get(opId);
        return o == null ? "default.jpg" : o.avatar;
    }

    private Substance substance(int id) {
        return substances.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail(47, "该信息不存在"));
    }

    private List<Integer> labelIds(Company c, String csv) {
        List<Integer> ids = new ArrayList<>();
        for (String s : csv.split(",")) {
            int id = parseInt(s);
            // Only ids of the company's labels are kept, each once, in input order.
            if (c.labelGroups.stream().anyMatch(g -> g.labels.stream().anyMatch(l -> l.id == id)) && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    private String label(int companyId, int id) {
        return companies.get(companyId).labelGroups.stream().flatMap(g -> g.labels.stream())
                .filter(l -> l.id == id).map(l -> l.title).findFirst().orElse("");
    }

    private void credit(Operator o, int amount, String text) {
        // The only writer of the ledger; department pool changes leave no ledger row.
        o.balance += amount;
        Ledger l = new Ledger();
        l.id = seq();
        l.owner = o.id;
        l.amount = amount;
        l.after = o.balance;
        l.text = text;
        l.time = now();
        ledger.add(l);
    }

    /** Stores an upload under a new name (the app caches pictures by name, so names are never reused). */
    private String store(String prefix, byte[] data) {
        String type = contentType(data);
        // Names are the prefix, "_" and a fresh id, for example "avatar_10005_10321.png". PNG and
        // AMR keep their extension, and everything else, GIF included, is saved as .jpg.
        String name = prefix + "_" + seq() + (type.equals("image/png") ? ".png" : type.equals("audio/amr") ? ".amr" : ".jpg");
        files.put(name, data);
        return name;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            // MIN_VALUE never matches an id from the counter, so a bad id simply finds nothing.
            return Integer.MIN_VALUE;
        }
    }

    private static String unbase64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // Input that does not decode becomes an empty string, so comparisons with it fail.
            return "";
        }
    }

    private static LocalDateTime local(long t) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZONE);
    }

    private static String fmt(long t) {
        return FULL.format(local(t));
    }

    private long daysSince(long t) {
        // Counts calendar days in ZONE, not 24-hour blocks: 23:50 yesterday to 00:10 today is 1. A
        // future time gives a negative count.
        return ChronoUnit.DAYS.between(local(t).toLocalDate(), local(now()).toLocalDate());
    }

    private String dayLabel(long t) {
        long d = daysSince(t);
        // 0 days ago gives today's label, 1 gives yesterday's, and anything else the date.
        return d == 0 ? "今天" : d == 1 ? "昨天" : DATE.format(local(t));
    }

    private long monthStart() {
        // Built from now(), so during seeding it follows the fixed clock.
        return local(now()).toLocalDate().withDayOfMonth(1).atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    private long yearStart() {
        return local(now()).toLocalDate().withDayOfYear(1).atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    /** Items matching f, newest (highest id) first. */
    private static <T> List<T> newest(List<T> all, Predicate<T> f) {
        // Items are reversed, not sorted, which relies on lists being appended in creation order.
        List<T> out = all.stream().filter(f).collect(Collectors.toList());
        java.util.Collections.reverse(out);
        return out;
    }

    /** Since-id paging: at most pageSize items with an id below "id" (all from the newest when id is -1). */
    private static <T> List<T> sincePage(List<T> newestFirst, ToIntFunction<T> id, Params p, String empty) {
        int since = p.intOr("id", -1), size = p.intOr("pageSize", 10) > 0 ? p.intOr("pageSize", 10) : 10;
        // With ids 50, 40, 30, 20, id 40 and pageSize 2, the page is 30 and 20. An id of 0 or less
        // starts at the newest, and a pageSize of 0 or less means 10.
        List<T> out = newestFirst.stream().filter(x -> since <= 0 || id.applyAsInt(x) < since).limit(size).collect(Collectors.toList());
        // An empty first page gives that list's own message; a later one gives the "no more" text.
        // Both use RN 2.
        if (out.isEmpty()) throw new Fail(2, since <= 0 ? empty : "没有更多了");
        return out;
    }

    /** Page-number paging (page from 1); pageSize may be Integer.MAX_VALUE. */
    private static <T> List<T> numberPage(List<T> all, Params p, String empty) {
        long page = Math.max(1, p.longOr("page", 1)), size = p.longOr("pageSize", 10) > 0 ? p.longOr("pageSize", 10) : 10;
        // Long arithmetic keeps a huge pageSize from wrapping: page 2 with size Integer.MAX_VALUE
        // gives a from past the end, and the call answers RN 2.
        long from = (page - 1) * size;
        if (from >= all.size()) throw new Fail(2, page == 1 ? empty : "没有更多了");
        return all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static <T> String join(Collection<T> items, Function<T, String> f) {
        return join(items, f, ",");
    }

    private static <T> String join(Collection<T> items, Function<T, String> f, String sep) {
        return items.stream().map(f).collect(Collectors.joining(sep));
    }

    static JsonObject envelope(int rn, String ri) {
        JsonObject j = new JsonObject();
        j.addProperty("RN", rn);
        j.addProperty("RI", ri);
        return j;
    }

    private static JsonObject ok(String ri, Object... kv) {
        JsonObject j = envelope(1, ri);
        // The rest of the arguments are key, value pairs; null values are left out, as in json().
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    /** A JSON object from key, value pairs; a null value leaves its key out. */
    private static JsonObject json(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    private static void put(JsonObject j, String k, Object v) {
        if (v != null) j.add(k, element(v));
    }

    private static JsonElement element(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        // Numbers and booleans stay typed; anything else, strings included, becomes its toString
        // text.
        return new JsonPrimitive(v.toString());
    }

    private static <T> JsonArray jsonArray(Collection<T> items, Function<T, Object> f) {
        JsonArray a = new JsonArray();
        // The mapper may return a JsonObject or a plain value; element() wraps each one.
        items.forEach(x -> a.add(element(f.apply(x))));
        return a;
    }
}
