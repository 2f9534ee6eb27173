/*
 * Stand-in for the app's web service, http://int.example/ws/3_0/ (and https://prod.example/ws/3_0/); not
 * project code. The path after /ws/3_0/ names the service (WebServices.RequestType). GET parameters come
 * URL-encoded in the query, POST ones form-encoded, uploadimage as multipart (part "image").
 * After login the client sends the header "token"; services marked (T) need it: without one 4016, an
 * expired one 4014, an unknown one 4013, one of a user that no longer exists 4017.
 * Answers are JSON objects (field names shared with the app's UtilsJSON); an error is
 * {"error":{"code":N,"message":"..."}}, with the codes of WebServices.ServiceError.
 *
 *   login (data=b64 "user|pass", user may be facebook/twitter/google with its token as pass; country)
 *                                        {token, userId}; 4011 unknown user or wrong password
 *   newaccount (data=b64 "user|pass|newsletter|lang|socialId|socialToken"; country)
 *                                        {token, userId}; 4021 e-mail in use, 4046 invalid e-mail
 *   forgottenpasword (email)             {}; 4037 unknown e-mail (the reset is recorded)
 *   changepassword (T; data=b64 "user|old|new")   {}; 4041 wrong old password
 *   getuseraccount (T)                   {userId, email, firstname, lastname, phone, addressStreet, addressNumber,
 *                                         addressPostcode, addressCity, defaultlanguageid, country, newsletteract,
 *                                         vehiclebrand, vehicleversion, vehicletypeid}
 *   updateaccount (T; those fields)      {}; 4023 language not two letters, 4024 vehicle type not a number
 *   uploadimage (T; multipart image)     {};  downloadimage (T) image/png, 4026 when none
 *   getUserExperience (T), newtrip (T)   {userPoints:{points, level, levelPoints, nextLevelPoints}, userBadges:[{id, date}]}
 *   newtrip (tripid, datestart, dateend, globalscore, scorecornering, scoreacceleration, scorebreaking, distance)
 *                                        4036 trip exists, 4035/4027/4028/4029/4030/4031/4032/4044 invalid values
 *   deletetrip (T; email, tripid)        {}; 4035 unknown trip
 *   getusertrips (T)                     {trips:[{tripid, datestart, dateend, distance, globalscore, scorecornering,
 *                                         scoreacceleration, scorebreaking}]}
 *   getTripExperiencePoints (scores, distance, tripid; token optional), getStoredTripsExperiencePoints (T; ids="[1,2]")
 *                                        {tripPoints, rules:[{id, name, points}], badges:[id], pointExperienceRecord}
 *   getAllBadgesIds                      {ids:[id]};  getBadges2 (ids, density) {badges:[{id, name, description,
 *                                         largeImageURL, smallImageURL}]};  getBadgeImage (density, size, id) image/png
 *   getNotifications (T)                 {newFriendRequests, totalFriends}
 *   getFriendsList (T: friends and the user, most points first), getNewFriendRequests (T),
 *   getFindFriendsList (T; data=b64 "user|pass": the users of the same social network),
 *   searchuseraccount (T; search: in e-mail or name)
 *                                        {users:[{userId, name, image, points, level, status}]},
 *                                         status 0 none, 1 request sent, 2 request received, 3 friend
 *   getUserImage (userId)                image/png; 4026 when none
 *   sendFriendRequest (T; userId), acceptFriendRequest (T; userId), unfriendRequest (T; friendId)
 *                                        {}; 4043 unknown user or no such request. Requests and acceptances push
 *                                        {notificationType "0"|"1", alert, friendId} to the other's device token
 *                                        (recorded in pushes).
 *   getFriendProfile (T; friendId)       a user as above plus sessions, distance, numBadges, numFriends
 *   updateDeviceData (T; deviceType, deviceToken)  {}; 4085 no token
 *   share (type app|score|badge)         {}; 4047 other type (recorded in shares)
 *   qualityfeedback/create (appId, version, device, text)  {}; 4089 empty text (recorded in feedback)
 *   GetApplicationsList (appId, language) {apps:[{imageURL, name, bundleId, type app|link, iosId2}]};
 *                                         getAppImage (id) image/png
 *   getTermsAndConditions, getPrivacy (appId, language, country; If-None-Match)
 *                                        text/html with an ETag; 304 when the tag matches
 *   GetPopupVersion (appId)              {version} (setPopupVersion; 0 by default)
 *
 * Experience rule: a trip earns one point per full 100 m driven (rule 1, "Distance driven") and a third of its
 * global score, rounded down (rule 2, "Driving score"). A user's k-th stored trip earns badge n when k = n * n
 * (n = 1..25); each badge adds 50 points as a rule with id 0. The user's experience is the sum of the points
 * of the trips stored; level = 1 + experience / 1000. A trip is an experience record when it has more points
 * than every other trip of the user.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class WebServiceHandler implements HttpHandler {

    static final String BASE = "/ws/3_0/";
    public static final int BADGE_COUNT = 25;
    public static final int BADGE_POINTS = 50;
    public static final int LEVEL_POINTS = 1000;
    private static final List<String> NETWORKS = Arrays.asList("facebook", "twitter", "google");
    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static class User {
        public final int id;
        public String email;
        public String password;
        public String network;
        public String socialToken;
        public String firstname = "";
        public String lastname = "";
        public String phone = "";
        public String addressStreet = "";
        public String addressNumber = "";
        public String addressPostcode = "";
        public String addressCity = "";
        public String language = "en";
        public String country = "";
        public String vehiclebrand = "";
        public String vehicleversion = "";
        public int vehicletypeid;
        public boolean newsletter;
        public byte[] image;
        public String deviceToken;
        public final Map<Long, Trip> trips = new LinkedHashMap<>();
        /** badge id -> date earned (ISO 8601) */
        public final Map<Integer, String> badges = new LinkedHashMap<>();
        public final Set<Integer> friends = new LinkedHashSet<>();
        /** ids of the users whose friend request is pending */
        public final Set<Integer> requestsFrom = new LinkedHashSet<>();

        User(int id) {
            this.id = id;
        }
    }

    public static class Trip {
        public long id;
        public String start;
        public String end;
        public double distance;
        public double global;
        public double cornering;
        public double acceleration;
        public double braking;
        public List<Map<String, Object>> rules;
        public List<Integer> badges;
        public int points;
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> expiredTokens = new HashSet<>();
    private final Map<String, String> legalTexts = new HashMap<>();
    private int nextUserId = 1;
    private int popupVersion = 0;
    /** base URL of the request being answered, for the image URLs */
    private String base;

    /** {appId, version, device, text} of each feedback sent */
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    /** {deviceToken, notificationType, alert, friendId} of each push sent */
    public final List<Map<String, String>> pushes = new CopyOnWriteArrayList<>();
    /** type of each content shared */
    public final List<String> shares = new CopyOnWriteArrayList<>();
    /** e-mail of each password reset asked for */
    public final List<String> passwordResets = new CopyOnWriteArrayList<>();

    boolean serves(String path) {
        return path.startsWith(BASE);
    }

    // ---- state for tests ----

    public synchronized int getPopupVersion() {
        return popupVersion;
    }

    public synchronized void setPopupVersion(int version) {
        popupVersion = version;
    }

    public synchronized User findUser(String email) {
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User findUser(int id) {
        return users.get(id);
    }

    /** Adds an e-mail user, as newaccount does. */
    public synchronized User addUser(String email, String password, String firstname, String lastname) {
        User u = newUser();
        u.email = email;
        u.password = password;
        u.firstname = firstname;
        u.lastname = lastname;
        return u;
    }

    /** Makes every token given so far expired (the next request with one gets 4014). */
    public synchronized void expireTokens() {
        expiredTokens.addAll(tokens.keySet());
    }

    /** kind "terms" or "privacy"; the text served from now on for that language. */
    public synchronized void setLegalText(String kind, String language, String html) {
        legalTexts.put(kind + "_" + language, html);
    }

    /** Forgets every user, token, record and setting. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        expiredTokens.clear();
        legalTexts.clear();
        feedback.clear();
        pushes.clear();
        shares.clear();
        passwordResets.clear();
        nextUserId = 1;
        popupVersion = 0;
    }

    // ---- requests ----

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith(BASE)) {
            StandInServer.send(ex, 404, null, null);
            return;
        }
        String service = path.substring(BASE.length());
        String host = ex.getRequestHeaders().getFirst("Host");
        base = (ex instanceof HttpsExchange ? "https://" : "http://") + host + BASE;
        Map<String, String> params;
        Map<String, byte[]> parts = new HashMap<>();
        if ("POST".equals(ex.getRequestMethod())) {
            byte[] body = StandInServer.body(ex);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parts = multipart(body, type);
                params = new HashMap<>();
                for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                    params.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
                }
            } else {
                params = StandInServer.params(new String(body, StandardCharsets.UTF_8));
            }
        } else {
            params = StandInServer.params(ex.getRequestURI().getRawQuery());
        }
        try {
            Object answer = answer(ex, service, params, parts);
            if (answer != null) {
                json(ex, answer);
            }
        } catch (Failure f) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", f.code);
            error.put("message", f.getMessage());
            json(ex, Map.of("error", error));
        }
    }

    /** The JSON answer, or null when the answer was sent already (images, legal texts, 404). */
    private Object answer(HttpExchange ex, String service, Map<String, String> p, Map<String, byte[]> parts) throws Failure, IOException {
        switch (service) {
            case "login":
                return login(p);
            case "newaccount":
                return newAccount(p);
            case "forgottenpasword": {
                if (findUser(need(p, "email")) == null) {
                    throw new Failure(4037, "E-mail does not exist");
                }
                passwordResets.add(p.get("email"));
                return Map.of();
            }
            case "changepassword": {
                User me = auth(ex);
                String[] d = decode(need(p, "data"), 3);
                if (me.password == null || !me.password.equals(d[1])) {
                    throw new Failure(4041, "Invalid password");
                }
                if (d[2].isEmpty()) {
                    throw new Failure(4010, "Missing parameter");
                }
                me.password = d[2];
                return Map.of();
            }
            case "getuseraccount":
                return profile(auth(ex));
            case "updateaccount":
                return updateAccount(auth(ex), p);
            case "uploadimage": {
                User me = auth(ex);
                if (parts.get("image") == null) {
                    throw new Failure(4010, "Missing parameter");
                }
                me.image = parts.get("image");
                return Map.of();
            }
            case "downloadimage": {
                User me = auth(ex);
                if (me.image == null) {
                    throw new Failure(4026, "No image to download");
                }
                image(ex, me.image);
                return null;
            }
            case "getUserImage": {
                User u = users.get(intParam(p, "userId"));
                if (u == null || u.image == null) {
                    throw new Failure(4026, "No image to download");
                }
                image(ex, u.image);
                return null;
            }
            case "getUserExperience":
                return experience(auth(ex));
            case "newtrip":
                return newTrip(auth(ex), p);
            case "deletetrip": {
                User me = auth(ex);
                if (me.trips.remove(longParam(p, "tripid", 4035)) == null) {
                    throw new Failure(4035, "Invalid trip id");
                }
                return Map.of();
            }
            case "getusertrips": {
                List<Object> trips = new ArrayList<>();
                for (Trip t : auth(ex).trips.values()) {
                    trips.add(tripJson(t));
                }
                return Map.of("trips", trips);
            }
            case "getTripExperiencePoints":
                return tripPoints(ex, p);
            case "getStoredTripsExperiencePoints":
                return storedTripsPoints(auth(ex), p);
            case "getAllBadgesIds": {
                List<Integer> ids = new ArrayList<>();
                for (int n = 1; n <= BADGE_COUNT; n++) {
                    ids.add(n);
                }
                return Map.of("ids", ids);
            }
            case "getBadges2": {
                List<Object> badges = new ArrayList<>();
                for (int id : intList(need(p, "ids"))) {
                    if (id >= 1 && id <= BADGE_COUNT) {
                        badges.add(badge(id, p.getOrDefault("density", "xhdpi")));
                    }
                }
                return Map.of("badges", badges);
            }
            case "getBadgeImage": {
                int id = intParam(p, "id");
                image(ex, png("small".equals(p.get("size")) ? 48 : 96, Color.HSBtoRGB(id / (float) BADGE_COUNT, 0.6f, 0.9f)));
                return null;
            }
            case "getNotifications": {
                User me = auth(ex);
                Map<String, Object> n = new LinkedHashMap<>();
                n.put("newFriendRequests", me.requestsFrom.size());
                n.put("totalFriends", me.friends.size());
                return n;
            }
            case "getFriendsList": {
                User me = auth(ex);
                List<User> ranking = new ArrayList<>();
                ranking.add(me);
                for (int id : me.friends) {
                    ranking.add(users.get(id));
                }
                ranking.sort((a, b) -> experiencePoints(b) - experiencePoints(a));
                return persons(ranking, me);
            }
            case "getNewFriendRequests": {
                User me = auth(ex);
                List<User> list = new ArrayList<>();
                for (int id : me.requestsFrom) {
                    list.add(users.get(id));
                }
                return persons(list, me);
            }
            case "getFindFriendsList": {
                User me = auth(ex);
                String network = decode(need(p, "data"), 2)[0];
                List<User> list = new ArrayList<>();
                for (User u : users.values()) {
                    if (u != me && NETWORKS.contains(network) && network.equals(u.network)) {
                        list.add(u);
                    }
                }
                return persons(list, me);
            }
            case "searchuseraccount": {
                User me = auth(ex);
                String text = need(p, "search").toLowerCase(Locale.ROOT);
                List<User> list = new ArrayList<>();
                for (User u : users.values()) {
                    String words = ((u.email == null ? "" : u.email) + " " + name(u)).toLowerCase(Locale.ROOT);
                    if (u != me && words.contains(text)) {
                        list.add(u);
                    }
                }
                return persons(list, me);
            }
            case "sendFriendRequest": {
                User me = auth(ex);
                User to = users.get(intParam(p, "userId"));
                if (to == null || to == me) {
                    throw new Failure(4043, "User not found");
                }
                if (!me.friends.contains(to.id) && to.requestsFrom.add(me.id)) {
                    push(to, "0", name(me) + " wants to be your friend", me);
                }
                return Map.of();
            }
            case "acceptFriendRequest": {
                User me = auth(ex);
                int from = intParam(p, "userId");
                if (!me.requestsFrom.remove(from)) {
                    throw new Failure(4043, "User not found");
                }
                User friend = users.get(from);
                me.friends.add(from);
                friend.friends.add(me.id);
                friend.requestsFrom.remove(me.id);
                push(friend, "1", name(me) + " accepted your friend request", me);
                return Map.of();
            }
            case "unfriendRequest": {
                User me = auth(ex);
                int id = intParam(p, "friendId");
                if (!me.friends.remove(id)) {
                    throw new Failure(4043, "User not found");
                }
                users.get(id).friends.remove(me.id);
                return Map.of();
            }
            case "getFriendProfile": {
                User me = auth(ex);
                User u = users.get(intParam(p, "friendId"));
                if (u == null) {
                    throw new Failure(4043, "User not found");
                }
                Map<String, Object> profile = person(u, me);
                double distance = 0;
                for (Trip t : u.trips.values()) {
                    distance += t.distance;
                }
                profile.put("sessions", u.trips.size());
                profile.put("distance", distance);
                profile.put("numBadges", u.badges.size());
                profile.put("numFriends", u.friends.size());
                return profile;
            }
            case "updateDeviceData": {
                User me = auth(ex);
                String token = p.get("deviceToken");
                if (token == null || token.isEmpty()) {
                    throw new Failure(4085, "Missing device");
                }
                me.deviceToken = token;
                return Map.of();
            }
            case "share": {
                String type = need(p, "type");
                if (!Arrays.asList("app", "score", "badge").contains(type)) {
                    throw new Failure(4047, "Invalid parameter");
                }
                shares.add(type);
                return Map.of();
            }
            case "qualityfeedback/create": {
                String text = p.get("text");
                if (text == null || text.trim().isEmpty()) {
                    throw new Failure(4089, "Missing feedback text");
                }
                Map<String, String> f = new LinkedHashMap<>();
                for (String key : new String[] {"appId", "version", "device", "text"}) {
                    f.put(key, p.getOrDefault(key, ""));
                }
                feedback.add(f);
                return Map.of();
            }
            case "GetApplicationsList": {
                need(p, "appId");
                List<Object> apps = new ArrayList<>();
                apps.add(app(1, "Drive assistance", "com.example.driveassistance", "app", "https://apps.example/driveassistance"));
                apps.add(app(2, "Home insurance", "com.example.homeinsurance", "app", "https://apps.example/homeinsurance"));
                apps.add(app(3, "Road safety", "https://www.example.com/roadsafety", "link", "https://www.example.com/roadsafety"));
                apps.add(app(4, "Contact us", "", "link", "https://www.example.com/contact"));
                return Map.of("apps", apps);
            }
            case "getAppImage":
                image(ex, png(64, Color.HSBtoRGB(intParam(p, "id") / 5f, 0.5f, 0.8f)));
                return null;
            case "getTermsAndConditions":
                legal(ex, "terms", "Terms and conditions", p);
                return null;
            case "getPrivacy":
                legal(ex, "privacy", "Data privacy", p);
                return null;
            case "GetPopupVersion":
                return Map.of("version", popupVersion);
            default:
                StandInServer.send(ex, 404, null, null);
                return null;
        }
    }

    // ---- accounts ----

    private Object login(Map<String, String> p) throws Failure {
        String[] d = decode(need(p, "data"), 2);
        User u = NETWORKS.contains(d[0]) ? findSocial(d[0], d[1]) : findUser(d[0]);
        if (u == null || (u.network == null && !u.password.equals(d[1]))) {
            throw new Failure(4011, "Wrong user or password");
        }
        if (p.containsKey("country")) {
            u.country = p.get("country");
        }
        return session(u);
    }

    private Object newAccount(Map<String, String> p) throws Failure {
        String[] d = decode(need(p, "data"), 6);
        User u;
        if (!d[4].isEmpty()) {
            if (!NETWORKS.contains(d[4]) || d[5].isEmpty()) {
                throw new Failure(4048, "Invalid social user");
            }
            if (findSocial(d[4], d[5]) != null) {
                throw new Failure(4021, "User already exists");
            }
            u = newUser();
            u.network = d[4];
            u.socialToken = d[5];
            u.firstname = d[4].substring(0, 1).toUpperCase(Locale.ROOT) + d[4].substring(1) + " user";
            u.lastname = String.valueOf(u.id);
        } else {
            if (d[0].isEmpty() || d[1].isEmpty()) {
                throw new Failure(4010, "Missing parameter");
            }
            if (!d[0].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Failure(4046, "Invalid e-mail");
            }
            if (findUser(d[0]) != null) {
                throw new Failure(4021, "E-mail already in use");
            }
            u = newUser();
            u.email = d[0];
            u.password = d[1];
        }
        u.newsletter = Boolean.parseBoolean(d[2]);
        if (!d[3].isEmpty()) {
            u.language = d[3];
        }
        if (p.containsKey("country")) {
            u.country = p.get("country");
        }
        return session(u);
    }

    private User newUser() {
        User u = new User(nextUserId++);
        users.put(u.id, u);
        return u;
    }

    private User findSocial(String network, String token) {
        for (User u : users.values()) {
            if (network.equals(u.network) && token.equals(u.socialToken)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> session(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("token", token);
        answer.put("userId", String.valueOf(u.id));
        return answer;
    }

    private User auth(HttpExchange ex) throws Failure {
        String token = ex.getRequestHeaders().getFirst("token");
        if (token == null || token.isEmpty()) {
            throw new Failure(4016, "Token not provided");
        }
        if (expiredTokens.contains(token)) {
            throw new Failure(4014, "Token expired");
        }
        Integer id = tokens.get(token);
        if (id == null) {
            throw new Failure(4013, "Token KO");
        }
        User u = users.get(id);
        if (u == null) {
            throw new Failure(4017, "Token does not exist");
        }
        return u;
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", String.valueOf(u.id));
        m.put("email", u.email == null ? "" : u.email);
        m.put("firstname", u.firstname);
        m.put("lastname", u.lastname);
        m.put("phone", u.phone);
        m.put("addressStreet", u.addressStreet);
        m.put("addressNumber", u.addressNumber);
        m.put("addressPostcode", u.addressPostcode);
        m.put("addressCity", u.addressCity);
        m.put("defaultlanguageid", u.language);
        m.put("country", u.country);
        m.put("newsletteract", u.newsletter);
        m.put("vehiclebrand", u.vehiclebrand);
        m.put("vehicleversion", u.vehicleversion);
        m.put("vehicletypeid", u.vehicletypeid);
        return m;
    }

    private Object updateAccount(User u, Map<String, String> p) throws Failure {
        String language = p.get("defaultlanguageid");
        if (language != null && language.length() != 2) {
            throw new Failure(4023, "Invalid language");
        }
        if (p.containsKey("vehicletypeid")) {
            try {
                u.vehicletypeid = Integer.parseInt(p.get("vehicletypeid"));
            } catch (NumberFormatException e) {
                throw new Failure(4024, "Invalid vehicle type");
            }
        }
        u.firstname = p.getOrDefault("firstname", u.firstname);
        u.lastname = p.getOrDefault("lastname", u.lastname);
        u.phone = p.getOrDefault("phone", u.phone);
        u.addressStreet = p.getOrDefault("addressStreet", u.addressStreet);
        u.addressNumber = p.getOrDefault("addressNumber", u.addressNumber);
        u.addressPostcode = p.getOrDefault("addressPostcode", u.addressPostcode);
        u.addressCity = p.getOrDefault("addressCity", u.addressCity);
        u.vehiclebrand = p.getOrDefault("vehiclebrand", u.vehiclebrand);
        u.vehicleversion = p.getOrDefault("vehicleversion", u.vehicleversion);
        u.language = language == null ? u.language : language;
        if (p.containsKey("newsletteract")) {
            u.newsletter = Boolean.parseBoolean(p.get("newsletteract"));
        }
        return Map.of();
    }

    // ---- trips, experience and badges ----

    private Object newTrip(User me, Map<String, String> p) throws Failure {
        Trip t = new Trip();
        t.id = longParam(p, "tripid", 4035);
        t.start = dateParam(p, "datestart", 4027);
        t.end = dateParam(p, "dateend", 4028);
        t.global = score(p, "globalscore", 300, 4029);
        t.cornering = score(p, "scorecornering", 100, 4030);
        t.braking = score(p, "scorebreaking", 100, 4031);
        t.acceleration = score(p, "scoreacceleration", 100, 4032);
        t.distance = score(p, "distance", Double.MAX_VALUE, 4044);
        if (t.id <= 0) {
            throw new Failure(4035, "Invalid trip id");
        }
        if (me.trips.containsKey(t.id)) {
            throw new Failure(4036, "Trip already exists");
        }
        evaluate(me, t);
        me.trips.put(t.id, t);
        for (int badge : t.badges) {
            me.badges.put(badge, t.end);
        }
        return experience(me);
    }

    /** Sets the rules, badges and points the trip earns as the user's next trip (or as a trip of nobody). */
    private void evaluate(User u, Trip t) {
        t.rules = new ArrayList<>();
        t.badges = new ArrayList<>();
        t.rules.add(rule(1, "Distance driven", (int) (t.distance / 100)));
        t.rules.add(rule(2, "Driving score", (int) (t.global / 3)));
        if (u != null) {
            int count = u.trips.size() + 1;
            for (int n = 1; n <= BADGE_COUNT; n++) {
                if (n * n == count && !u.badges.containsKey(n)) {
                    t.badges.add(n);
                    t.rules.add(rule(0, badgeName(n), BADGE_POINTS));
                }
            }
        }
        t.points = 0;
        for (Map<String, Object> rule : t.rules) {
            t.points += (Integer) rule.get("points");
        }
    }

    private Object tripPoints(HttpExchange ex, Map<String, String> p) throws Failure {
        User me = ex.getRequestHeaders().getFirst("token") == null ? null : auth(ex);
        long id = longParam(p, "tripid", 4035);
        Trip t = me == null ? null : me.trips.get(id);
        if (t == null) {
            t = new Trip();
            t.id = id;
            t.global = score(p, "globalscore", 300, 4029);
            t.cornering = score(p, "scorecornering", 100, 4030);
            t.braking = score(p, "scorebreaking", 100, 4031);
            t.acceleration = score(p, "scoreacceleration", 100, 4032);
            t.distance = score(p, "distance", Double.MAX_VALUE, 4044);
            evaluate(me, t);
        }
        return pointsJson(me, List.of(t));
    }

    private Object storedTripsPoints(User me, Map<String, String> p) throws Failure {
        List<Trip> trips = new ArrayList<>();
        for (int id : intList(need(p, "ids"))) {
            Trip t = me.trips.get((long) id);
            if (t != null) {
                trips.add(t);
            }
        }
        if (trips.isEmpty()) {
            throw new Failure(4034, "No trip for user");
        }
        return pointsJson(me, trips);
    }

    private Map<String, Object> pointsJson(User u, List<Trip> trips) {
        int points = 0;
        boolean record = false;
        List<Object> rules = new ArrayList<>();
        List<Object> badges = new ArrayList<>();
        for (Trip t : trips) {
            points += t.points;
            rules.addAll(t.rules);
            badges.addAll(t.badges);
            boolean best = u != null;
            for (Trip other : u == null ? List.<Trip>of() : u.trips.values()) {
                best &= other.id == t.id || other.points < t.points;
            }
            record |= best;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tripPoints", points);
        m.put("rules", rules);
        m.put("badges", badges);
        m.put("pointExperienceRecord", record);
        return m;
    }

    private int experiencePoints(User u) {
        int points = 0;
        for (Trip t : u.trips.values()) {
            points += t.points;
        }
        return points;
    }

    private Map<String, Object> experience(User u) {
        int points = experiencePoints(u);
        int level = 1 + points / LEVEL_POINTS;
        Map<String, Object> userPoints = new LinkedHashMap<>();
        userPoints.put("points", points);
        userPoints.put("level", level);
        userPoints.put("levelPoints", (level - 1) * LEVEL_POINTS);
        userPoints.put("nextLevelPoints", level * LEVEL_POINTS);
        List<Object> badges = new ArrayList<>();
        for (Map.Entry<Integer, String> b : u.badges.entrySet()) {
            badges.add(Map.of("id", b.getKey(), "date", b.getValue()));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userPoints", userPoints);
        m.put("userBadges", badges);
        return m;
    }

    private static Map<String, Object> tripJson(Trip t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tripid", t.id);
        m.put("datestart", t.start);
        m.put("dateend", t.end);
        m.put("distance", t.distance);
        m.put("globalscore", t.global);
        m.put("scorecornering", t.cornering);
        m.put("scoreacceleration", t.acceleration);
        m.put("scorebreaking", t.braking);
        return m;
    }

    private static Map<String, Object> rule(int id, String name, int points) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("points", points);
        return m;
    }

    private static String badgeName(int n) {
        return n == 1 ? "First trip" : n * n + " trips";
    }

    private Map<String, Object> badge(int id, String density) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", badgeName(id));
        m.put("description", "Earned with " + (id == 1 ? "the first trip" : id * id + " trips"));
        m.put("largeImageURL", base + "getBadgeImage?density=" + density + "&size=large&id=" + id);
        m.put("smallImageURL", base + "getBadgeImage?density=" + density + "&size=small&id=" + id);
        return m;
    }

    // ---- friends ----

    private static String name(User u) {
        String name = (u.firstname + " " + u.lastname).trim();
        return name.isEmpty() && u.email != null ? u.email.substring(0, u.email.indexOf('@')) : name;
    }

    private Map<String, Object> person(User u, User me) {
        int points = experiencePoints(u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", String.valueOf(u.id));
        m.put("name", name(u));
        m.put("image", u.image == null ? "" : base + "getUserImage?userId=" + u.id);
        m.put("points", points);
        m.put("level", 1 + points / LEVEL_POINTS);
        m.put("status", me.friends.contains(u.id) ? 3 : me.requestsFrom.contains(u.id) ? 2 : u.requestsFrom.contains(me.id) ? 1 : 0);
        return m;
    }

    private Object persons(List<User> list, User me) {
        List<Object> out = new ArrayList<>();
        for (User u : list) {
            out.add(person(u, me));
        }
        return Map.of("users", out);
    }

    private void push(User to, String type, String alert, User from) {
        if (to.deviceToken != null) {
            Map<String, String> push = new LinkedHashMap<>();
            push.put("deviceToken", to.deviceToken);
            push.put("notificationType", type);
            push.put("alert", alert);
            push.put("friendId", String.valueOf(from.id));
            pushes.add(push);
        }
    }

    // ---- apps and legal texts ----

    private Map<String, Object> app(int id, String name, String bundleId, String type, String iosId2) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("imageURL", base + "getAppImage?id=" + id);
        m.put("name", name);
        m.put("bundleId", bundleId);
        m.put("type", type);
        m.put("iosId2", iosId2);
        return m;
    }

    private void legal(HttpExchange ex, String kind, String title, Map<String, String> p) throws IOException {
        String language = p.getOrDefault("language", "en");
        String html = legalTexts.get(kind + "_" + language);
        if (html == null) {
            html = "<html><body><h1>" + title + "</h1><p>" + title + " of the app for language " + language
                    + " and country " + p.getOrDefault("country", "") + ".</p></body></html>";
        }
        String etag = "\"" + Integer.toHexString(html.hashCode()) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            StandInServer.send(ex, 304, null, null);
        } else {
            StandInServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- parameters ----

    private static String need(Map<String, String> p, String key) throws Failure {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new Failure(4010, "Missing parameter " + key);
        }
        return value;
    }

    /** The Base64 "a|b|c" of a data parameter, as n fields (missing ones empty). */
    private static String[] decode(String data, int n) throws Failure {
        String text;
        try {
            text = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Failure(4047, "Invalid parameter data");
        }
        return pad(text.split("\\|", -1), n);
    }

    private static String[] pad(String[] values, int n) {
        String[] out = Arrays.copyOf(values, Math.max(n, values.length));
        for (int i = 0; i < out.length; i++) {
            out[i] = out[i] == null ? "" : out[i];
        }
        return out;
    }

    private static int intParam(Map<String, String> p, String key) throws Failure {
        try {
            return Integer.parseInt(need(p, key));
        } catch (NumberFormatException e) {
            throw new Failure(4047, "Invalid parameter " + key);
        }
    }

    private static long longParam(Map<String, String> p, String key, int code) throws Failure {
        try {
            return Long.parseLong(need(p, key));
        } catch (NumberFormatException e) {
            throw new Failure(code, "Invalid " + key);
        }
    }

    private static double score(Map<String, String> p, String key, double max, int code) throws Failure {
        try {
            double value = Double.parseDouble(need(p, key));
            if (value < 0 || value > max) {
                throw new Failure(code, "Invalid " + key);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new Failure(code, "Invalid " + key);
        }
    }

    private static String dateParam(Map<String, String> p, String key, int code) throws Failure {
        try {
            new SimpleDateFormat(ISO8601, Locale.US).parse(need(p, key));
            return p.get(key);
        } catch (ParseException e) {
            throw new Failure(code, "Invalid " + key);
        }
    }

    /** "[1,2]" -> 1, 2 */
    private static List<Integer> intList(String text) throws Failure {
        List<Integer> ids = new ArrayList<>();
        try {
            for (String id : text.replaceAll("[\\[\\] ]", "").split(",")) {
                if (!id.isEmpty()) {
                    ids.add(Integer.parseInt(id));
                }
            }
        } catch (NumberFormatException e) {
            throw new Failure(4047, "Invalid parameter ids");
        }
        return ids;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int pos = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0) + boundary.length();
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.ISO_8859_1);
            int end = indexOf(body, delimiter, headerEnd + 4);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, end));
            pos = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return data.length;
    }

    // ---- answers ----

    private void json(HttpExchange ex, Object answer) throws IOException {
        StandInServer.send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(answer));
    }

    private static void image(HttpExchange ex, byte[] bytes) throws IOException {
        StandInServer.send(ex, 200, "image/png", bytes);
    }

    private static byte[] png(int size, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
