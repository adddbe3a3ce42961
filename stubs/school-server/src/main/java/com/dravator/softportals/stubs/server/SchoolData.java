/*
 * Stands in for the school's server (a plain stand-in, not the real one): the data side.
 * Holds the JSON data file in memory (lists of accounts, centres, students, terms, school work, payments, ...),
 * the sessions that /token issues, and the look-ups, sums and JSON helpers that SchoolServer's handlers share.
 * Data keys are read case-insensitively; what the app posts changes this memory only, never the file.
 */
package com.dravator.softportals.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SchoolData {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String[] FORM_DATE_FORMATS = {"MMMM d, yyyy", "MMMM d yyyy", "EEEE, MMMM d, yyyy",
            "d MMMM yyyy", "d MMMM, yyyy", "EEEE d MMMM yyyy"};

    private final JsonObject root;
    private final Map<String, String[]> sessions = new HashMap<>(); // access token -> {e-mail, expiry in epoch ms}
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> e-mail
    private long lastStamp;

    SchoolData(JsonObject root) {
        this.root = root;
        lastStamp = highestStamp(root);
    }

    static SchoolData load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new SchoolData(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    JsonObject root() {
        return root;
    }

    /** The items of a top-level list of the data (an empty list is added when the data has none). */
    List<JsonObject> list(String name) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : array(root, name)) {
            items.add(item.getAsJsonObject());
        }
        return items;
    }

    void add(String name, JsonObject item) {
        array(root, name).add(item);
    }

    JsonObject find(String name, String key, long id) {
        for (JsonObject item : list(name)) {
            if (lng(item, key) == id) {
                return item;
            }
        }
        return null;
    }

    long nextId(String name, String key) {
        long max = 0;
        for (JsonObject item : list(name)) {
            max = Math.max(max, lng(item, key));
        }
        return max + 1;
    }

    /** A TimeStamp (epoch ms) newer than every stamp of the data and every stamp given before. */
    long stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return lastStamp;
    }

    private static long highestStamp(JsonElement element) {
        long max = 0;
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                max = Math.max(max, highestStamp(item));
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                boolean isStamp = entry.getKey().equalsIgnoreCase("TimeStamp") || entry.getKey().equalsIgnoreCase("LastModified");
                max = Math.max(max, isStamp ? lng(element.getAsJsonObject(), entry.getKey()) : highestStamp(entry.getValue()));
            }
        }
        return max;
    }

    // Accounts and sessions

    JsonObject account(String email) {
        for (JsonObject account : list("Accounts")) {
            if (email != null && email.trim().equalsIgnoreCase(str(account, "Email"))) {
                return account;
            }
        }
        return null;
    }

    /** Issues fresh access and refresh tokens to the account, as the OAuth token document. */
    JsonObject signIn(JsonObject account, String clientId, String deviceId) {
        long lifetime = has(root, "TokenLifetimeSeconds") ? lng(root, "TokenLifetimeSeconds") : 86400;
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        String email = str(account, "Email");
        sessions.put(accessToken, new String[]{email, String.valueOf(System.currentTimeMillis() + lifetime * 1000)});
        refreshTokens.put(refreshToken, email);
        return obj("access_token", accessToken, "token_type", "bearer", "expires_in", lifetime,
                "refresh_token", refreshToken, "client_id", clientId, "device_id", deviceId, "userName", email);
    }

    /** Swaps a refresh token (used once) for fresh tokens; null when the refresh token is unknown. */
    JsonObject refresh(String refreshToken, String clientId, String deviceId) {
        JsonObject account = refreshToken == null ? null : account(refreshTokens.remove(refreshToken));
        return account == null ? null : signIn(account, clientId, deviceId);
    }

    /** The account of a valid, unexpired access token, else null. */
    JsonObject accountOf(String accessToken) {
        String[] session = accessToken == null ? null : sessions.get(accessToken);
        if (session == null || System.currentTimeMillis() > Long.parseLong(session[1])) {
            return null;
        }
        return account(session[0]);
    }

    // Students, centres, terms

    List<JsonObject> children(JsonObject account) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonElement id : array(account, "Students")) {
            JsonObject student = find("Students", "StudentID", id.getAsLong());
            if (student != null) {
                children.add(student);
            }
        }
        return children;
    }

    /** The account's child with that id, else null. */
    JsonObject child(JsonObject account, long studentId) {
        for (JsonObject student : children(account)) {
            if (lng(student, "StudentID") == studentId) {
                return student;
            }
        }
        return null;
    }

    boolean isLinked(long studentId) {
        for (JsonObject account : list("Accounts")) {
            for (JsonElement id : array(account, "Students")) {
                if (id.getAsLong() == studentId) {
                    return true;
                }
            }
        }
        return false;
    }

    Set<Long> centers(JsonObject account) {
        Set<Long> centers = new LinkedHashSet<>();
        for (JsonObject student : children(account)) {
            centers.add(lng(student, "Center"));
        }
        return centers;
    }

    static String fullName(JsonObject student) {
        return student == null ? null : (str(student, "FirstName") + " " + str(student, "LastName"));
    }

    /** The wire Term {TermID, Title, Center}, or null for an unknown term. */
    JsonObject term(long termId) {
        JsonObject term = find("Terms", "TermID", termId);
        return term == null ? null : obj("TermID", termId, "Title", str(term, "Title"), "Center", lng(term, "Center"));
    }

    String termField(long termId, String key) {
        return str(find("Terms", "TermID", termId), key);
    }

    /** The newest term (highest TermID) of a centre, or null. */
    JsonObject currentTerm(long centerId) {
        JsonObject current = null;
        for (JsonObject term : list("Terms")) {
            if (lng(term, "Center") == centerId && (current == null || lng(term, "TermID") > lng(current, "TermID"))) {
                current = term;
            }
        }
        return current;
    }

    // Fees

    /** The sum of the fee's confirmed (Status 1) payments. */
    double paid(long feeId) {
        double paid = 0;
        for (JsonObject payment : list("Payments")) {
            if (lng(payment, "FeeID") == feeId && lng(payment, "Status") == 1) {
                paid += dbl(payment, "Amount");
            }
        }
        return round(paid);
    }

    double balance(JsonObject fee) {
        return round(dbl(fee, "Amount") - dbl(fee, "Scholarship") - paid(lng(fee, "FeeID")));
    }

    /** A stored file {FileType, Content64} of the data's "Files" by name, or null. */
    JsonObject file(String name) {
        JsonElement files = get(root, "Files");
        JsonElement file = files == null || name == null ? null : get(files.getAsJsonObject(), name);
        return file == null ? null : file.getAsJsonObject();
    }

    // Dates

    static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** Parses a data date (yyyy-MM-dd'T'HH:mm:ss or yyyy-MM-dd) or, leniently, a form date such as "January 5, 2024" or "Jan 5, 2024". */
    static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : new String[]{DATE_FORMAT, "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        String date = text.replace(".", " ").replace(",", ", ").replaceAll("\\s+", " ").replace(" ,", ",").trim();
        for (String pattern : FORM_DATE_FORMATS) {
            for (Locale locale : new Locale[]{Locale.US, Locale.getDefault()}) {
                ParsePosition position = new ParsePosition(0);
                Date parsed = new SimpleDateFormat(pattern, locale).parse(date, position);
                if (parsed != null && position.getIndex() == date.length()) {
                    return parsed;
                }
            }
        }
        return null;
    }

    // JSON helpers (keys matched case-insensitively)

    static JsonElement get(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(key);
        if (value == null) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    value = entry.getValue();
                }
            }
        }
        return value == null || value.isJsonNull() ? null : value;
    }

    static boolean has(JsonObject object, String key) {
        return get(object, key) != null;
    }

    static String str(JsonObject object, String key) {
        JsonElement value = get(object, key);
        return value == null ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static long lng(JsonObject object, String key) {
        try {
            JsonElement value = get(object, key);
            return value == null ? 0 : value.getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Double dblOrNull(JsonObject object, String key) {
        try {
            JsonElement value = get(object, key);
            return value == null ? null : value.getAsDouble();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double dbl(JsonObject object, String key) {
        Double value = dblOrNull(object, key);
        return value == null ? 0 : value;
    }

    static boolean bool(JsonObject object, String key) {
        return "true".equalsIgnoreCase(str(object, key));
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** The array under that key, added to the object when it has none. */
    static JsonArray array(JsonObject object, String key) {
        JsonElement value = get(object, key);
        if (value == null) {
            value = new JsonArray();
            object.add(key, value);
        }
        return value.getAsJsonArray();
    }

    /** A new object of key/value pairs; null values stay as JSON null. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], tree(keysAndValues[i + 1]));
        }
        return object;
    }

    /** A new object with those keys (spelt as given) copied from the source. */
    static JsonObject copy(JsonObject source, String... keys) {
        JsonObject object = new JsonObject();
        for (String key : keys) {
            JsonElement value = get(source, key);
            object.add(key, value == null ? JsonNull.INSTANCE : value.deepCopy());
        }
        return object;
    }

    static JsonElement tree(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }
}
