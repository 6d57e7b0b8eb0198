// Stand-in (replacement) for the app's backend server: the REST endpoints of api/URLs.java and the
// state they work on (accounts, sessions, consultations, chat logs, uploaded files, keep-alives,
// log entries), kept in memory. Answers are JSON shaped as util/JSONParser,
// domain/ConsultPriceObject and the callers read them; consultation events go out as signals on
// the channel relay.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Api {

    static final int PATIENT = 1;
    static final int STATUS_NO_DOCTOR = -2, STATUS_CANCELED = -1, STATUS_AWAITING_DOCTOR = 0,
            STATUS_ACCEPTED = 1, STATUS_PAID = 2, STATUS_STARTED = 3, STATUS_COMPLETED = 4;
    static final long ALIVE_MILLIS = 60000;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private static final Set<String> OPEN_ENDPOINTS = new HashSet<>(Arrays.asList("login", "register",
            "getsubpage", "getfaq", "getplans", "getonlinedoctors", "log",
            "getbraintreecredentials"));
    private static final Set<String> SESSION_ENDPOINTS = new HashSet<>(Arrays.asList("keepalive", "getuser",
            "updateprofile", "createconsultation", "sendconsultrequest", "acceptconsultation",
            "startconsultation", "cancelconsultation", "endconsultation", "getconsultation",
            "getuserconsultationshistory", "getdoctorconsultationshistory", "chat", "getconsultationchat",
            "upload", "deletepaymentmethod", "cancelsubscription", "getconsultprice"));

    static final class Account {
        int id, type, rating;
        String email, password, firstname, lastname, title = "", sex = "", birth = "", device = "";
        List<String> languages = new ArrayList<>();
        List<Integer> specializations = new ArrayList<>();
        boolean employee;
        String stripeId = "", stripeCardId = "", stripeSubscriptionId = "", planId = "", rules = "", rules2 = "", news = "";
        long lastAlive;
    }

    static final class Consult {
        int id, patientId, doctorId, status, specId, iteration, paymentStatus, endedByDoctor, endedByPatient;
        boolean canceled, requested;
        String hash, symptoms = "", lang, chatType, patientType, doctors = "", paymentType, token, sessionId;
        float price;
        long created, started, ended;
        final List<Integer> files = new ArrayList<>();
        final List<ChatLine> chat = new ArrayList<>();
    }

    static final class ChatLine {
        int uid;
        String uname, urole, message;
        long time;
    }

    static final class StoredFile {
        String name, type, uname;
        byte[] data;
    }

    static final class Reply {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        String cookie;
        final List<String[]> signals = new ArrayList<>();
    }

    private final JsonObject seed;
    private final Relay relay;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Consult> consults = new LinkedHashMap<>();
    private final Map<Integer, StoredFile> files = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private int nextUser = 1, nextConsult = 1, nextFile = 1;

    Api(JsonObject seed, Relay relay, String base) {
        this.seed = seed;
        this.relay = relay;
        this.base = base;
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = o.has("id") ? o.get("id").getAsInt() : nextUser;
            nextUser = Math.max(nextUser, a.id + 1);
            a.email = str(o, "email");
            a.password = str(o, "password");
            a.firstname = str(o, "firstname");
            a.lastname = str(o, "lastname");
            a.title = str(o, "title");
            a.type = o.get("type").getAsInt();
            a.sex = str(o, "sex");
            a.birth = str(o, "birth");
            a.stripeCardId = str(o, "stripe_card_id");
            a.rating = o.has("rating") ? o.get("rating").getAsInt() : 0;
            a.employee = o.has("employee") && o.get("employee").getAsBoolean();
            if (o.has("languages"))
                for (JsonElement l : o.getAsJsonArray("languages"))
                    a.languages.add(l.getAsString());
            if (o.has("specializations"))
                for (JsonElement s : o.getAsJsonArray("specializations"))
                    a.specializations.add(s.getAsInt());
            accounts.put(a.id, a);
        }
    }

    synchronized List<String> logMessages() {
        return new ArrayList<>(logs);
    }

    // region dispatch

    synchronized Reply call(String lang, List<String> segs, Map<String, String> p, Map<String, Backend.Part> parts, String auth, String sid) {
        String name = segs.get(0).toLowerCase(Locale.ROOT);
        // the rest of the path holds key/value pairs: hash/<hash>, id/<id>/status/<s>, doctors/<d>, ...
        Map<String, String> path = new HashMap<>();
        for (int i = 1; i + 1 < segs.size(); i += 2)
            path.put(segs.get(i), segs.get(i + 1));
        if (!OPEN_ENDPOINTS.contains(name) && !SESSION_ENDPOINTS.contains(name))
            return fail(404, "unknown endpoint " + segs.get(0));
        Integer uid = sid == null ? null : sessions.get(sid);
        Account me = uid == null ? null : accounts.get(uid);

        switch (name) {
            case "login":
                return path.containsKey("by") ? fail(403, "sign-in by " + path.get("by") + " is not available") : login(auth, p);
            case "register":
                return register(lang, p);
            case "getsubpage": {
                JsonObject pages = seed.getAsJsonObject("subpages");
                String id = path.get("id");
                if (id == null || !pages.has(id))
                    return fail(404, "no such page");
                return ok(o("data", localized(pages.getAsJsonObject(id), lang)));
            }
            case "getfaq":
                return ok(o("data", base + "/web/" + lang + "/faq"));
            case "getplans":
                return ok(o("data", seed.getAsJsonArray("plans").deepCopy()));
            case "getonlinedoctors": {
                JsonObject data = new JsonObject();
                for (Account a : accounts.values())
                    if (online(a) && a.languages.contains(lang))
                        data.add(String.valueOf(a.id), o("id", a.id, "name", name(a), "title", a.title, "type_id", a.type));
                return ok(o("data", data));
            }
            case "log": {
                String entry = p.getOrDefault("category", "") + ": " + p.getOrDefault("message", "");
                logs.add(entry);
                System.err.println("backend log (user " + (me == null ? -1 : me.id) + ") " + entry.split("\n", 2)[0]);
                return ok(o("id", logs.size()));
            }
            case "getbraintreecredentials":
                // placeholders only: no payment gateway account stands behind them
                return ok(o("data", o("marchantId", "fake-merchant-id",
                        "publicKey", "fake-public-key", "privateKey", "fake-private-key")));
            default:
                break;
        }

        if (me == null)
            return fail(403, "not logged in");

        switch (name) {
            case "keepalive":
                me.lastAlive = System.currentTimeMillis();
                return ok(o("time", me.lastAlive / 1000));
            case "getuser": {
                Account a = p.containsKey("id") ? accounts.get(toInt(p.get("id"), -1)) : me;
                return a == null ? fail(404, "no such user") : ok(o("data", user(a, a == me)));
            }
            case "updateprofile":
                return updateProfile(me, p);
            case "createconsultation":
                return createConsultation(me, lang, path, p);
            case "getuserconsultationshistory":
            case "getdoctorconsultationshistory":
                return history(me, name.equals("getdoctorconsultationshistory"), p);
            case "getconsultprice":
                return consultPrice(me);
            case "deletepaymentmethod":
                me.stripeCardId = "";
                return ok(o("data", user(me, true)));
            case "cancelsubscription":
                me.stripeSubscriptionId = "";
                me.planId = "";
                return ok(o("data", user(me, true)));
            default:
                break;
        }

        // the remaining endpoints work on one consultation
        Consult c = null;
        if (path.containsKey("hash") || path.containsKey("code"))
            c = consults.get(path.containsKey("hash") ? path.get("hash") : path.get("code"));
        else if (path.containsKey("id"))
            for (Consult k : consults.values())
                if (k.id == toInt(path.get("id"), -1))
                    c = k;
        if (c == null)
            return fail(404, "no such consultation");
        boolean party = party(me, c);

        switch (name) {
            case "getconsultation":
                // a specialist may look at a request nobody has accepted yet
                if (!party && !(me.type > PATIENT && c.doctorId == 0))
                    return fail(403, "not your consultation");
                return ok(withEnd(o("data", consult(c)), c));
            case "sendconsultrequest":
                return sendRequest(me, c, p);
            case "acceptconsultation":
                return accept(me, c);
            default:
                break;
        }
        if (!party)
            return fail(403, "not your consultation");

        switch (name) {
            case "startconsultation":
                if (c.status == STATUS_ACCEPTED || c.status == STATUS_PAID) {
                    c.status = STATUS_STARTED;
                    c.started = System.currentTimeMillis();
                } else if (c.status != STATUS_STARTED) {
                    return fail(409, "consultation can't be started in status " + c.status);
                }
                return ok(withEnd(o("data", consult(c)), c));
            case "cancelconsultation":
                return cancel(me, c);
            case "endconsultation":
                return end(me, c);
            case "chat": {
                String message = p.get("message");
                if (message == null || message.isEmpty())
                    return fail(400, "empty message");
                ChatLine l = new ChatLine();
                l.uid = me.id;
                l.uname = displayName(me);
                l.urole = role(me);
                l.message = message;
                l.time = System.currentTimeMillis();
                c.chat.add(l);
                return ok(o("id", c.chat.size()));
            }
            case "getconsultationchat": {
                // values are url-encoded, as JSONParser.getMessage decodes them
                JsonArray data = new JsonArray();
                for (ChatLine l : page(c.chat, p))
                    data.add(o("type", "chat_msg", "uid", l.uid, "uname", enc(l.uname), "urole", enc(l.urole),
                            "message", enc(l.message), "date", date(l.time)));
                return ok(o("data", data));
            }
            case "upload":
                return upload(me, c, parts.get("qqfile"));
            default:
                return fail(404, "unknown endpoint " + segs.get(0));
        }
    }

    // endregion

    // region accounts

    private Reply login(String auth, Map<String, String> p) {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
            return fail(403, "credentials missing");
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return fail(403, "credentials unreadable");
        }
        int colon = pair.indexOf(':');
        Account a = colon < 0 ? null : byEmail(pair.substring(0, colon));
        if (a == null || !a.password.equals(pair.substring(colon + 1)))
            return fail(403, "wrong e-mail or password");
        a.device = p.getOrDefault("device", "");
        String sid = token();
        sessions.put(sid, a.id);
        Reply r = ok(o("data", user(a, true)));
        r.cookie = sid;
        return r;
    }

    private Reply register(String lang, Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String error = null;
        if (!email.matches(EMAIL))
            error = "e-mail is missing or invalid";
        else if (blank(p.get("firstname")) || blank(p.get("lastname")))
            error = "first and last name are required";
        else if (!"true".equals(p.get("rules")))
            error = "the terms must be accepted";
        else if (p.containsKey("user_type") && !String.valueOf(PATIENT).equals(p.get("user_type")))
            error = "only patients can register";
        else
            error = passwordError(p);
        if (error != null)
            return fail(400, error);
        if (byEmail(email) != null)
            return fail(409, "e-mail already in use");
        Account a = new Account();
        a.id = nextUser++;
        a.type = PATIENT;
        a.email = email;
        a.password = p.get("password");
        a.firstname = p.get("firstname").trim();
        a.lastname = p.get("lastname").trim();
        a.sex = p.getOrDefault("sex", "");
        a.rules = p.get("rules");
        a.languages.add(lang);
        try {
            a.birth = String.format("%04d-%02d-%02d", Integer.parseInt(p.get("birth_year")),
                    Integer.parseInt(p.get("birth_month")), Integer.parseInt(p.get("birth_day")));
        } catch (RuntimeException e) {
            a.birth = "";
        }
        accounts.put(a.id, a);
        return ok(o("data", user(a, true)));
    }

    private Reply updateProfile(Account me, Map<String, String> p) {
        String email = p.get("email");
        if (email != null) {
            Account other = byEmail(email);
            if (other != null && other != me)
                return fail(409, "e-mail already in use");
            if (!email.trim().matches(EMAIL))
                return fail(400, "e-mail is invalid");
        }
        if (p.containsKey("password")) {
            String error = passwordError(p);
            if (error != null)
                return fail(400, error);
            me.password = p.get("password");
        }
        // user_type is not changed here: an account keeps its role
        if (email != null)
            me.email = email.trim();
        if (p.containsKey("firstname"))
            me.firstname = p.get("firstname").trim();
        if (p.containsKey("lastname"))
            me.lastname = p.get("lastname").trim();
        me.rules = p.getOrDefault("rules", me.rules);
        me.rules2 = p.getOrDefault("rules-2", me.rules2);
        me.news = p.getOrDefault("news", me.news);
        me.stripeId = p.getOrDefault("stripe_id", me.stripeId);
        me.stripeCardId = p.getOrDefault("stripe_card_id", me.stripeCardId);
        me.stripeSubscriptionId = p.getOrDefault("stripe_subscription_id", me.stripeSubscriptionId);
        me.planId = p.getOrDefault("plan_id", me.planId);
        return ok(o("data", user(me, true)));
    }

    private static String passwordError(Map<String, String> p) {
        if (blank(p.get("password")))
            return "password is required";
        if (!p.get("password").equals(p.get("verifyPassword")))
            return "passwords differ";
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email.trim()))
                return a;
        return null;
    }

    private boolean online(Account a) {
        return a.type > PATIENT && (System.currentTimeMillis() - a.lastAlive < ALIVE_MILLIS || relay.consultants().contains(a.id));
    }

    private JsonObject user(Account a, boolean self) {
        JsonArray langs = new JsonArray();
        a.languages.forEach(langs::add);
        JsonArray specs = new JsonArray();
        a.specializations.forEach(specs::add);
        JsonObject j = o("id", a.id, "name", name(a), "firstname", a.firstname, "lastname", a.lastname,
                "title", a.title, "type", typeName(a.type, "en"), "type_id", a.type, "birth", a.birth, "sex", a.sex,
                "rating", a.rating, "is_employee", a.employee ? 1 : 0, "languages", langs,
                "specializations", specs, "categories", categories(a), "online", online(a),
                "currency", seed.getAsJsonObject("price").get("currency").getAsString());
        if (self) {
            put(j, "email", a.email);
            put(j, "stripe_id", a.stripeId);
            put(j, "stripe_card_id", a.stripeCardId);
            put(j, "stripe_subscription_id", a.stripeSubscriptionId);
            put(j, "plan_id", a.planId);
            // billing stays unpaid: no subscription is ever active
            put(j, "subscription_active", false);
        }
        return j;
    }

    private static String name(Account a) {
        return (a.firstname + " " + a.lastname).trim();
    }

    /** The name the app shows in chat: specialists with their title. */
    private static String displayName(Account a) {
        return a.type > PATIENT && !a.title.isEmpty() ? a.title + " " + name(a) : name(a);
    }

    private static String role(Account a) {
        return a.type > PATIENT ? "doctor" : "patient";
    }

    private String typeName(int type, String lang) {
        if (type == 0)
            return "admin";
        if (type == PATIENT)
            return "patient";
        for (JsonElement e : seed.getAsJsonArray("doctor_types"))
            if (e.getAsJsonObject().get("type_id").getAsInt() == type)
                return localized(e.getAsJsonObject().getAsJsonObject("name"), lang);
        return "specialist";
    }

    private String categories(Account a) {
        StringBuilder b = new StringBuilder();
        for (int s : a.specializations)
            b.append(b.length() > 0 ? ", " : "").append(typeName(s, "en"));
        return b.toString();
    }

    // endregion

    // region consultations

    private Reply createConsultation(Account me, String lang, Map<String, String> path, Map<String, String> p) {
        if (me.type != PATIENT)
            return fail(403, "only patients create consultations");
        String chatType = p.getOrDefault("chat_type", "video");
        if (!Arrays.asList("video", "audio", "chat").contains(chatType))
            return fail(400, "unknown chat_type " + chatType);
        Consult c = new Consult();
        c.id = nextConsult++;
        do {
            c.hash = token().substring(0, 16);
        } while (consults.containsKey(c.hash));
        c.patientId = me.id;
        c.status = STATUS_AWAITING_DOCTOR;
        c.specId = toInt(p.get("specialization_id"), 0);
        c.symptoms = p.getOrDefault("symptoms", "");
        c.lang = blank(p.get("lang")) ? lang : p.get("lang");
        c.chatType = chatType;
        c.patientType = p.getOrDefault("patient_type", "me");
        c.doctors = path.getOrDefault("doctors", "");
        c.created = System.currentTimeMillis();
        c.token = "token-" + token();
        c.sessionId = "session-" + c.hash;
        JsonObject price = seed.getAsJsonObject("price");
        c.price = price.get("consult_price").getAsFloat();
        if (freeFor(me)) {
            c.paymentType = "free";
            c.price = 0;
            c.paymentStatus = 1;
        } else if (plan(me) != null) {
            c.paymentType = "subscription";
            c.paymentStatus = 1;
        } else {
            c.paymentType = "braintree";
        }
        consults.put(c.hash, c);
        return ok(o("data", consult(c)));
    }

    private Reply sendRequest(Account me, Consult c, Map<String, String> p) {
        if (me.id != c.patientId)
            return fail(403, "not your consultation");
        if (c.status != STATUS_AWAITING_DOCTOR || c.canceled)
            return fail(409, "consultation is no longer awaiting a specialist");
        c.requested = true;
        c.iteration = toInt(p.get("i"), c.iteration + 1);
        int spec = toInt(p.get("specialization_id"), c.specId > PATIENT ? c.specId : -1);
        Reply r = ok(o("data", consult(c)));
        signal(r, Relay.CONSULTANTS, "consult_request", o("hash", c.hash, "docId", toInt(p.get("docId"), -1),
                "specialization_id", spec, "language", c.lang, "chat_id", c.chatType, "chat_type", c.chatType,
                "symptoms", c.symptoms, "uname", name(accounts.get(c.patientId)), "patient_type", c.patientType,
                "iteration", c.iteration));
        return r;
    }

    private Reply accept(Account me, Consult c) {
        if (me.type <= PATIENT)
            return fail(403, "only specialists accept consultations");
        if (c.status != STATUS_AWAITING_DOCTOR || c.canceled || c.doctorId != 0)
            return fail(409, "consultation was already taken or closed");
        c.doctorId = me.id;
        c.status = STATUS_ACCEPTED;
        Reply r = ok(o("data", consult(c)));
        JsonObject data = o("hash", c.hash, "doctor", o("id", me.id, "name", name(me), "title", me.title,
                "type", typeName(me.type, c.lang), "categories", categories(me)));
        signal(r, "/consult/" + c.hash, "consult_accept", data);
        signal(r, Relay.CONSULTANTS, "consult_accept", data);
        return r;
    }

    private Reply cancel(Account me, Consult c) {
        if (c.status == STATUS_CANCELED)
            return ok(o("data", consult(c)));
        if (c.status != STATUS_AWAITING_DOCTOR && c.status != STATUS_ACCEPTED && c.status != STATUS_PAID)
            return fail(409, "consultation can't be canceled in status " + c.status);
        c.status = STATUS_CANCELED;
        c.canceled = true;
        c.ended = System.currentTimeMillis();
        return canceled(me, c);
    }

    /** The consultation's channel and the specialists both hear that it was withdrawn. */
    private Reply canceled(Account me, Consult c) {
        Reply r = ok(o("data", consult(c)));
        signal(r, "/consult/" + c.hash, "consult_canceled", o("hash", c.hash, "uid", me.id));
        signal(r, Relay.CONSULTANTS, "consult_canceled", o("hash", c.hash, "uid", me.id));
        return r;
    }

    private Reply end(Account me, Consult c) {
        Reply r;
        if (c.status == STATUS_AWAITING_DOCTOR) {
            // the patient gave up waiting: the request is withdrawn from the specialists
            c.status = STATUS_NO_DOCTOR;
            c.ended = System.currentTimeMillis();
            r = canceled(me, c);
        } else if (c.status == STATUS_ACCEPTED || c.status == STATUS_PAID || c.status == STATUS_STARTED) {
            c.status = STATUS_COMPLETED;
            c.ended = System.currentTimeMillis();
            boolean byDoctor = me.id == c.doctorId;
            if (byDoctor)
                c.endedByDoctor = 1;
            else
                c.endedByPatient = 1;
            r = ok(o("data", consult(c)));
            signal(r, "/consult/" + c.hash, "consult_end", o("hash", c.hash, "uid", me.id));
        } else {
            // already closed: nothing changes
            r = ok(o("data", consult(c)));
        }
        return r;
    }

    private Reply upload(Account me, Consult c, Backend.Part part) {
        if (part == null)
            return fail(400, "no file in part qqfile");
        StoredFile f = new StoredFile();
        int id = nextFile++;
        f.name = blank(part.filename) ? "file" + id : part.filename.replaceAll(".*[/\\\\]", "");
        f.data = part.data;
        f.type = contentType(part);
        f.uname = displayName(me);
        files.put(id, f);
        c.files.add(id);
        String url = fileUrl(id);
        Reply r = ok(o("data", o("uname", f.uname, "filename", f.name, "download_url", url), "filename", f.name, "download_url", url));
        // values are url-encoded, as JSONParser.getMessage decodes them
        signal(r, "/consult/" + c.hash, "consult_file", o("hash", c.hash, "download_url", enc(url),
                "filename", enc(f.name), "uname", enc(f.uname), "urole", role(me)));
        return r;
    }

    private Reply history(Account me, boolean asDoctor, Map<String, String> p) {
        boolean notCanceled = "true".equals(p.get("not-canceled"));
        List<Consult> found = new ArrayList<>();
        for (Consult c : consults.values())
            if ((asDoctor ? c.doctorId : c.patientId) == me.id && !(notCanceled && c.canceled))
                found.add(0, c);
        JsonArray data = new JsonArray();
        for (Consult c : page(found, p))
            data.add(consult(c));
        return ok(o("data", data));
    }

    /**
     * Free while the seed allows a free first consultation and the patient had none accepted yet.
     */
    private boolean freeFor(Account me) {
        if (!seed.getAsJsonObject("price").get("free_first_consultation").getAsBoolean())
            return false;
        for (Consult c : consults.values())
            if (c.patientId == me.id && c.doctorId != 0)
                return false;
        return true;
    }

    private JsonObject plan(Account me) {
        if (me.stripeSubscriptionId.isEmpty())
            return null;
        for (JsonElement e : seed.getAsJsonArray("plans"))
            if (e.getAsJsonObject().get("id").getAsString().equals(me.planId))
                return e.getAsJsonObject();
        return null;
    }

    private Reply consultPrice(Account me) {
        // read with Gson by ConsultPriceObject from the top level of the answer
        JsonObject price = seed.getAsJsonObject("price");
        boolean free = freeFor(me);
        JsonObject j = o("price", price.get("consult_price"), "currency", price.get("currency"), "is_free", free);
        JsonObject plan = plan(me);
        if (plan != null) {
            int used = 0;
            for (Consult c : consults.values())
                if (c.patientId == me.id && c.doctorId != 0 && "subscription".equals(c.paymentType))
                    used++;
            put(j, "payment_type", "subscription");
            put(j, "consults_limit", plan.get("consults_limit").getAsString());
            put(j, "used_consults", used);
        } else {
            put(j, "payment_type", free ? "free" : "braintree");
        }
        return ok(j);
    }

    private boolean party(Account me, Consult c) {
        return me.id == c.patientId || (c.doctorId != 0 && me.id == c.doctorId);
    }

    private JsonObject consult(Consult c) {
        Account patient = accounts.get(c.patientId);
        Account doctor = accounts.get(c.doctorId);
        JsonArray list = new JsonArray();
        for (int id : c.files) {
            StoredFile f = files.get(id);
            list.add(o("uname", f.uname, "filename", f.name, "download_url", fileUrl(id)));
        }
        int type = c.specId > PATIENT && c.specId <= 9 ? c.specId : doctor != null ? doctor.type : PATIENT;
        JsonObject j = o("id", c.id, "hash", c.hash, "status", c.status, "is_canceled", c.canceled,
                "patient_id", c.patientId, "patient_name", name(patient), "patient_email", patient.email,
                "doctor_id", c.doctorId, "doctor_name", doctor == null ? "" : displayName(doctor),
                "specialization_id", c.specId, "type", type, "symptoms", c.symptoms, "lang", c.lang,
                "chat_type", c.chatType, "patient_type", c.patientType, "doctors", c.doctors,
                "date", date(c.created), "payment_status", c.paymentStatus, "payment_type", c.paymentType,
                "payment_time", "post", "price", c.price, "currency", seed.getAsJsonObject("price").get("currency"),
                "token", c.token, "session_id", c.sessionId, "ended_by_doctor", c.endedByDoctor,
                "ended_by_patient", c.endedByPatient, "iteration", c.iteration, "requested", c.requested,
                "files", list);
        if (c.started != 0) {
            put(j, "start_time", date(c.started));
            put(j, "end", endSeconds(c));
        }
        return j;
    }

    private long endSeconds(Consult c) {
        return c.started / 1000 + seed.getAsJsonObject("price").get("consultation_minutes").getAsLong() * 60;
    }

    /** ConsultationActivity reads "end" (seconds) from the top level of the answer. */
    private JsonObject withEnd(JsonObject j, Consult c) {
        if (c.started != 0)
            put(j, "end", endSeconds(c));
        return j;
    }

    private void signal(Reply r, String path, String type, JsonObject data) {
        r.signals.add(new String[] { path, o("type", type, "data", data).toString() });
    }

    // endregion

    // region files and pages

    synchronized Reply file(String id) {
        StoredFile f = files.get(toInt(id, -1));
        return f == null ? fail(404, "no such file") : raw(f.data, f.type);
    }

    synchronized Reply web(String lang, String page) {
        JsonObject pages = page.equals("faq") ? seed.getAsJsonObject("faq") : seed.getAsJsonObject("web").getAsJsonObject(page);
        return pages == null ? fail(404, "no such page") : raw(localized(pages, lang).getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    private String fileUrl(int id) {
        return base + "/files/" + id + "/" + enc(files.get(id).name);
    }

    /** The bytes decide first, then the name, then the part. */
    private static String contentType(Backend.Part part) {
        String type;
        try {
            type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(part.data));
        } catch (IOException e) {
            type = null;
        }
        if (type == null)
            type = URLConnection.guessContentTypeFromName(part.filename == null ? "" : part.filename);
        return type != null ? type : part.contentType != null ? part.contentType : "application/octet-stream";
    }

    // endregion

    // region helpers

    static Reply ok(JsonObject j) {
        JsonObject all = o("success", true);
        for (Map.Entry<String, JsonElement> e : j.entrySet())
            all.add(e.getKey(), e.getValue());
        return raw(all.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    static Reply fail(int status, String error) {
        Reply r = raw(o("success", false, "error", error).toString().getBytes(StandardCharsets.UTF_8), null);
        r.status = status;
        return r;
    }

    private static Reply raw(byte[] body, String type) {
        Reply r = new Reply();
        r.body = body;
        if (type != null)
            r.type = type;
        return r;
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2)
            put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    private static void put(JsonObject j, String key, Object v) {
        if (v == null)
            j.add(key, JsonNull.INSTANCE);
        else if (v instanceof JsonElement)
            j.add(key, (JsonElement) v);
        else if (v instanceof Number)
            j.addProperty(key, (Number) v);
        else if (v instanceof Boolean)
            j.addProperty(key, (Boolean) v);
        else
            j.addProperty(key, v.toString());
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int offset = Math.max(0, toInt(p.get("offset"), 0));
        int limit = toInt(p.get("limit"), -1);
        int to = limit < 0 ? list.size() : (int) Math.min((long) offset + limit, list.size());
        return offset >= to ? new ArrayList<T>() : list.subList(offset, to);
    }

    private static String localized(JsonObject texts, String lang) {
        JsonElement e = texts.has(lang) ? texts.get(lang) : texts.get("en");
        return e == null ? "" : e.getAsString();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    // endregion
}
