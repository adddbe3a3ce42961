/*
 * Stands in for the school's server (a plain stand-in, not the real one), so that the app can be run and tested here.
 * Serves, on 127.0.0.1 only, the paths that the app calls, from one origin, and
 * computes every answer from its data file (SchoolData) and from what the app sent: OAuth tokens, sync lists newer
 * than "since", fees less their confirmed payments, registered payments, votes, suggestions, report files.
 * Usage: java ... com.dravator.softportals.stubs.server.SchoolServer [port] [data.json]
 * (defaults 8080 and stubs/school-server/data/sample.json); tests call start(0, dataFile) and stop().
 */
package com.dravator.softportals.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.dravator.softportals.stubs.server.SchoolData.*;

public class SchoolServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] WORK_TYPES = {"", "Homework", "Classwork", "Test", "Exam"};
    private static final String LOGIN_PAGE = "<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
            + "<h1>Sign in</h1><p>Your session has expired. Please sign in again.</p></body></html>";

    private final HttpServer server;
    private final ExecutorService executor;
    private final SchoolData data;

    private SchoolServer(HttpServer server, SchoolData data) {
        this.server = server;
        this.data = data;
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "school-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with the data of that JSON file. */
    public static SchoolServer start(int port, Path dataFile) {
        try {
            SchoolServer schoolServer = new SchoolServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0),
                    SchoolData.load(dataFile));
            schoolServer.server.start();
            return schoolServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The device (push) tokens stored for an account. */
    public List<String> getDeviceTokens(String email) {
        synchronized (data) {
            List<String> tokens = new ArrayList<>();
            for (JsonObject device : data.list("Devices")) {
                if (str(device, "Email").equalsIgnoreCase(email)) {
                    tokens.add(str(device, "Token"));
                }
            }
            return tokens;
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/school-server/data/sample.json");
        SchoolServer schoolServer = start(port, dataFile);
        System.out.println("School server stand-in listening on http://127.0.0.1:" + schoolServer.getPort()
                + " (data " + dataFile + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            synchronized (data) {
                reply = route(call);
            }
        } catch (RuntimeException e) {
            reply = Reply.message(500, "An error has occurred: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.fileName != null) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Call c) {
        String[] s = c.path.substring(1).split("/");
        switch (c.method + " " + c.path) {
            case "POST /token":
                return token(c);
            case "POST /api/account/forgotpassword":
                return forgotPassword(c);
            case "GET /api/title":
                return titles();
            case "POST /api/account/register":
                return register(c);
            case "GET /api/appversion":
                return Reply.json(200, copy((JsonObject) get(data.root(), "LatestVersion"),
                        "VersionCode", "VersionName", "UpdateMessage", "UpdateDeadline"));
        }
        if (!s[0].equals("api") && !s[0].equals("app") && !s[0].equals("file")) {
            return notFound(c);
        }
        c.account = data.accountOf(c.bearer);
        if (c.account == null) {
            return c.path.equals("/app/progressreport") ? Reply.html(200, LOGIN_PAGE)
                    : Reply.message(401, "Authorization has been denied for this request.");
        }
        switch (c.method + " " + c.path) {
            case "POST /api/account/changepassword":
                return changePassword(c);
            case "POST /api/device/subscriber":
                return saveDevice(c);
            case "GET /api/schoolwork/subscriber/assignment":
                return assignments(c);
            case "GET /api/ballot/subscriber":
                return ballots(c);
            case "POST /api/ballot/subscriber/vote":
                return vote(c);
            case "GET /api/reportsheet/subscriber":
                return reportSheets(c);
            case "GET /api/reportsheet/availability":
            case "GET /file/downloadresult":
                return reportSheet(c);
            case "GET /api/midtermreport/availability":
            case "GET /file/downloadmidtermreport":
                return midtermReport(c);
            case "GET /api/document/subscriber":
                return documents(c);
            case "GET /api/listofbooks/subscriber":
                return listsOfBooks(c);
            case "GET /app/ddoc":
                return documentFile(c);
            case "POST /api/suggestionbox":
                return suggest(c);
            case "GET /api/fee/unpaid/subscriber":
                return unpaidFees(c);
            case "GET /api/bank/subscriber":
            case "GET /api/paymentmode/subscriber":
                return banksOrModes(c);
            case "POST /api/payment/subscriber":
                return pay(c);
            case "POST /api/payment/subscriber/bulk":
                return payBulk(c);
            case "GET /api/payment/deposit/subscriber":
                return deposits(c);
            case "GET /file/downloadpaymentreceiptparent":
                return receipt(c);
            case "GET /app/progressreport":
                return progressReport(c);
        }
        if (c.method.equals("GET") && s.length == 4 && s[0].equals("api") && s[2].equals("subscriber")) {
            if (s[1].equals("hairstyle")) {
                return hairstyle(c, parseId(s[3]));
            } else if (s[3].matches("-?\\d+")) {
                return sync(c, s[1], Long.parseLong(s[3]));
            }
        }
        if (c.method.equals("GET") && c.path.startsWith("/api/feeitem/subscriber/student/") && s.length == 6) {
            return feeItems(c, parseId(s[4]), parseId(s[5]));
        }
        return notFound(c);
    }

    // Account, login and app

    private Reply token(Call c) {
        String grantType = c.param("grant_type");
        JsonObject token = null;
        if ("password".equals(grantType)) {
            JsonObject account = data.account(c.param("username"));
            if (account != null && Objects.equals(str(account, "Password"), c.param("password"))) {
                token = data.signIn(account, c.param("client_id"), c.param("device_id"));
            }
            return token != null ? Reply.json(200, token) : oauthError("invalid_grant", "The user name or password is incorrect.");
        } else if ("refresh_token".equals(grantType)) {
            token = data.refresh(c.param("refresh_token"), c.param("client_id"), c.param("device_id"));
            return token != null ? Reply.json(200, token) : oauthError("invalid_grant", "The refresh token is invalid or has expired.");
        }
        return oauthError("unsupported_grant_type", "The grant type is not supported.");
    }

    private Reply forgotPassword(Call c) {
        JsonObject account = data.account(c.param("Email"));
        if (account == null) {
            return Reply.message(400, "No account uses that e-mail address.");
        }
        account.addProperty("PasswordResetRequested", format(new Date()));
        return Reply.message(200, "Instructions to reset your password have been sent to " + str(account, "Email") + ".");
    }

    private Reply titles() {
        JsonArray out = new JsonArray();
        for (JsonObject title : data.list("Titles")) {
            out.add(copy(title, "TitleID", "Name"));
        }
        return Reply.json(200, out);
    }

    private Reply register(Call c) {
        JsonObject student = null;
        for (JsonObject candidate : data.list("Students")) {
            if (c.param("Pin") != null && c.param("Pin").trim().equalsIgnoreCase(str(candidate, "Pin"))) {
                student = candidate;
            }
        }
        String email = c.param("Email"), password = c.param("Password");
        String problem = student == null || data.isLinked(lng(student, "StudentID")) ? "The PIN is not valid or has already been used."
                : email == null || !email.contains("@") ? "A valid e-mail address is required."
                : data.account(email) != null ? "The e-mail address " + email + " is already taken."
                : password == null || password.length() < 6 ? "The password must be at least 6 characters long."
                : !password.equals(c.param("ConfirmPassword")) ? "The password and confirmation password do not match."
                : data.find("Titles", "TitleID", c.id("TitleID")) == null ? "Select a title."
                : isEmpty(c.param("FirstName")) || isEmpty(c.param("LastName")) ? "First and last names are required." : null;
        if (problem != null) {
            return Reply.message(400, problem);
        }
        JsonArray students = new JsonArray();
        students.add(lng(student, "StudentID"));
        String phone = c.param("PhoneNumber");
        data.add("Accounts", obj("Email", email.trim(), "Password", password, "TitleID", c.id("TitleID"),
                "FirstName", c.param("FirstName"), "LastName", c.param("LastName"), "MiddleName", c.param("MiddleName"),
                "PhoneNumber", phone, "Students", students));
        return Reply.json(200, obj("Approved", !bool(student, "NeedsApproval")));
    }

    private Reply changePassword(Call c) {
        String newPassword = c.param("NewPassword");
        String problem = !Objects.equals(c.param("OldPassword"), str(c.account, "Password")) ? "The current password is incorrect."
                : newPassword == null || newPassword.length() < 6 ? "The new password must be at least 6 characters long."
                : !newPassword.equals(c.param("ConfirmPassword")) ? "The new password and confirmation password do not match." : null;
        if (problem != null) {
            return Reply.message(400, problem);
        }
        c.account.addProperty("Password", newPassword);
        return Reply.message(200, "Your password has been changed.");
    }

    private Reply saveDevice(Call c) {
        String token = c.param("Token");
        if (isEmpty(token)) {
            return Reply.message(400, "The device token is required.");
        }
        String email = str(c.account, "Email");
        if (!getDeviceTokens(email).contains(token)) {
            data.add("Devices", obj("Email", email, "UserName", c.param("UserName"), "Token", token));
        }
        return Reply.message(200, "The device has been registered.");
    }

    // Sync lists: the account's items newer than "since"

    private Reply sync(Call c, String kind, long since) {
        JsonArray out = new JsonArray();
        switch (kind) {
            case "student":
                for (JsonObject student : data.children(c.account)) {
                    if (lng(student, "LastModified") > since) {
                        out.add(copy(student, "StudentID", "FirstName", "LastName", "MiddleName", "Status", "IsFormer", "IsActive",
                                "Center", "ClassName", "DepartmentName", "LastModified", "Picture"));
                    }
                }
                break;
            case "center":
                for (long centerId : data.centers(c.account)) {
                    JsonObject center = data.find("Centers", "CenterID", centerId);
                    if (center != null && lng(center, "LastModified") > since) {
                        out.add(copy(center, "CenterID", "Name", "Email", "PhoneNumbers", "Website", "Address", "LastModified",
                                "UsesBursary", "Logo64"));
                    }
                }
                break;
            case "message":
                for (JsonObject message : data.list("Messages")) {
                    if (lng(message, "TimeStamp") > since && data.centers(c.account).contains(lng(message, "Center"))) {
                        out.add(copy(message, "MessageID", "Title", "Body", "Center", "TimeSent", "TimeStamp"));
                    }
                }
                break;
            case "schoolwork":
                for (JsonObject work : data.list("SchoolWorks")) {
                    for (JsonElement score : array(work, "Scores")) {
                        JsonObject student = data.child(c.account, lng(score.getAsJsonObject(), "StudentID"));
                        if (lng(work, "TimeStamp") > since && student != null && only(c, student)) {
                            out.add(schoolWork(work, lng(student, "StudentID")));
                        }
                    }
                }
                break;
            case "tracker":
                for (JsonObject tracker : mine(c, "Trackers", since)) {
                    out.add(obj("StudentID", lng(tracker, "StudentID"), "Term1", data.term(lng(tracker, "TermID")),
                            "TrackedDate", str(tracker, "TrackedDate"), "TrackedWeek", lng(tracker, "TrackedWeek"),
                            "Details", str(tracker, "Details"), "TimeStamp", lng(tracker, "TimeStamp")));
                }
                break;
            case "latecomer":
                for (JsonObject comer : mine(c, "LateComers", since)) {
                    out.add(obj("StudentID", lng(comer, "StudentID"), "Term1", data.term(lng(comer, "TermID")),
                            "SchoolDate", str(comer, "SchoolDate"), "TimeIn", str(comer, "TimeIn"),
                            "TrackedWeek", lng(comer, "TrackedWeek"), "TimeStamp", lng(comer, "TimeStamp")));
                }
                break;
            case "incident":
                for (JsonObject incident : mine(c, "Incidents", since)) {
                    JsonObject row = copy(incident, "StudentID", "StudentName", "IncidentDate", "IncidentType", "Description",
                            "TermTitle", "Punishment", "Remarks", "TimeStamp");
                    row.addProperty("StudentName", fullName(data.child(c.account, lng(incident, "StudentID"))));
                    row.addProperty("TermTitle", data.termField(lng(incident, "TermID"), "Title"));
                    out.add(row);
                }
                break;
            case "payment":
                for (JsonObject payment : mine(c, "Payments", since)) {
                    out.add(payment(payment));
                }
                break;
            case "suggestionbox":
                for (JsonObject suggestion : data.list("Suggestions")) {
                    if (lng(suggestion, "TimeStamp") > since && str(c.account, "Email").equalsIgnoreCase(str(suggestion, "Email"))) {
                        out.add(copy(suggestion, "Title", "Suggestion", "TimeSent", "TimeStamp"));
                    }
                }
                break;
            default:
                return notFound(c);
        }
        return Reply.json(200, out);
    }

    /** One child's copy of a school work with the class statistics computed from all its scores. */
    private JsonObject schoolWork(JsonObject work, long studentId) {
        List<Double> scores = new ArrayList<>();
        Double score = null;
        for (JsonElement entry : array(work, "Scores")) {
            Double value = dblOrNull(entry.getAsJsonObject(), "Score");
            if (value != null) {
                scores.add(value);
            }
            if (lng(entry.getAsJsonObject(), "StudentID") == studentId) {
                score = value;
            }
        }
        Double passMark = dblOrNull(work, "PassMark");
        int higher = 0, passed = 0, above = 0, below = 0, atPar = 0;
        double sum = 0, highest = 0;
        for (double value : scores) {
            sum += value;
            highest = Math.max(highest, value);
            higher += score != null && value > score ? 1 : 0;
            if (passMark != null) {
                passed += value >= passMark ? 1 : 0;
                above += value > passMark ? 1 : 0;
                below += value < passMark ? 1 : 0;
                atPar += value == passMark ? 1 : 0;
            }
        }
        boolean stats = !scores.isEmpty(), passStats = stats && passMark != null;
        long termId = lng(work, "TermID");
        JsonObject subject = data.find("Subjects", "SubjectID", lng(work, "SubjectID"));
        return obj("SchoolWorkID", lng(work, "SchoolWorkID"), "Type", lng(work, "Type"), "StudentID", studentId,
                "Subject", obj("SubjectID", lng(work, "SubjectID"), "Name", str(subject, "Name")), "Term", data.term(termId),
                "WorkDate", str(work, "WorkDate"), "Title", str(work, "Title"), "Session", data.termField(termId, "Session"),
                "Score", score, "TotalMarks", dblOrNull(work, "TotalMarks"), "PassMark", passMark,
                "AverageScore", stats ? round(sum / scores.size()) : null, "HighestScore", stats ? highest : null,
                "Position", score != null ? higher + 1 : null, "TotalStudents", stats ? scores.size() : null,
                "PassedCount", passStats ? passed : null, "ScoresAbove", passStats ? above : null,
                "ScoresBelow", passStats ? below : null, "ScoresAtPar", passStats ? atPar : null,
                "TimeStamp", lng(work, "TimeStamp"));
    }

    private JsonObject payment(JsonObject payment) {
        JsonObject fee = data.find("Fees", "FeeID", lng(payment, "FeeID"));
        long status = lng(payment, "Status");
        long termId = has(payment, "TermID") ? lng(payment, "TermID") : lng(fee, "TermID");
        return obj("PaymentID", lng(payment, "PaymentID"), "StudentID", lng(payment, "StudentID"),
                "FeeName", fee != null ? str(fee, "FeeName") : "Deposit", "Amount", dbl(payment, "Amount"),
                "PaymentDate", str(payment, "PaymentDate"), "Status", status,
                "StatusName", status == 1 ? "Confirmed" : status == -1 ? "Failed" : status == -2 ? "Reversed" : "Pending",
                "TermTitle", data.termField(termId, "Title"), "Remarks", str(payment, "Remarks"),
                "TimeStamp", lng(payment, "TimeStamp"));
    }

    // Ballots

    private List<JsonObject> openBallots(JsonObject account) {
        List<JsonObject> open = new ArrayList<>();
        for (JsonObject ballot : data.list("Ballots")) {
            Date deadline = parseDate(str(ballot, "Deadline"));
            boolean voted = false;
            for (JsonElement vote : array(ballot, "Votes")) {
                voted |= str(account, "Email").equalsIgnoreCase(str(vote.getAsJsonObject(), "Email"));
            }
            if (!voted && (deadline == null || deadline.after(new Date())) && data.centers(account).contains(lng(ballot, "Center"))) {
                open.add(ballot);
            }
        }
        return open;
    }

    private Reply ballots(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject ballot : openBallots(c.account)) {
            JsonArray options = new JsonArray();
            for (JsonElement option : array(ballot, "Options")) {
                options.add(copy(option.getAsJsonObject(), "OptionID", "Option"));
            }
            out.add(obj("BallotID", lng(ballot, "BallotID"), "Question", str(ballot, "Question"),
                    "Deadline", str(ballot, "Deadline"), "Options", options));
        }
        return Reply.json(200, out);
    }

    private Reply vote(Call c) {
        for (JsonObject ballot : openBallots(c.account)) {
            if (lng(ballot, "BallotID") == c.id("BallotID")) {
                for (JsonElement option : array(ballot, "Options")) {
                    if (lng(option.getAsJsonObject(), "OptionID") == c.id("OptionID")) {
                        array(ballot, "Votes").add(obj("Email", str(c.account, "Email"), "OptionID", c.id("OptionID")));
                        return Reply.message(200, "Thank you for voting.");
                    }
                }
                return Reply.message(400, "That option does not belong to the ballot.");
            }
        }
        return Reply.message(403, "The ballot is closed or you have already voted.");
    }

    // Reports

    private Reply reportSheets(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject sheet : mine(c, "ReportSheets", Long.MIN_VALUE)) {
            out.add(obj("Title", data.termField(lng(sheet, "TermID"), "Title"), "IsResultAvailable", bool(sheet, "IsResultAvailable"),
                    "TermID", lng(sheet, "TermID")));
        }
        return Reply.json(200, out);
    }

    /** Availability (/api/reportsheet/availability) or the file (/file/DownloadResult) of a child's term result. */
    private Reply reportSheet(Call c) {
        for (JsonObject sheet : mine(c, "ReportSheets", Long.MIN_VALUE)) {
            if (lng(sheet, "StudentID") == c.id("StudentID") && lng(sheet, "TermID") == c.id("TermID")) {
                if (!bool(sheet, "IsResultAvailable")) {
                    return Reply.message(403, "The result of " + data.termField(c.id("TermID"), "Title") + " is not yet available.");
                }
                return c.path.startsWith("/file/") ? fileOf(sheet) : Reply.message(200, "The result is available.");
            }
        }
        return Reply.message(403, "No result was found for that student and term.");
    }

    /** Availability (a JSON string: the title) or the file of a child's newest available midterm report. */
    private Reply midtermReport(Call c) {
        JsonObject available = null;
        for (JsonObject report : mine(c, "MidtermReports", Long.MIN_VALUE)) {
            if (lng(report, "StudentID") == c.id("StudentID") && bool(report, "IsAvailable")
                    && (available == null || lng(report, "TermID") >= lng(available, "TermID"))) {
                available = report;
            }
        }
        if (available == null) {
            return Reply.message(403, "The midterm report is not yet available.");
        }
        return c.path.startsWith("/file/") ? fileOf(available) : Reply.json(200, new JsonPrimitive(str(available, "Title")));
    }

    private Reply progressReport(Call c) {
        JsonObject student = data.child(c.account, c.id("StudentID"));
        if (student == null) {
            return Reply.html(404, "<!DOCTYPE html><html><body><p>No such student.</p></body></html>");
        }
        List<JsonObject> works = new ArrayList<>();
        for (JsonObject work : data.list("SchoolWorks")) {
            for (JsonElement score : array(work, "Scores")) {
                if (lng(score.getAsJsonObject(), "StudentID") == lng(student, "StudentID")) {
                    works.add(schoolWork(work, lng(student, "StudentID")));
                }
            }
        }
        works.sort(Comparator.comparing((JsonObject w) -> lng(get(w, "Term").getAsJsonObject(), "TermID"))
                .thenComparing(w -> str(get(w, "Subject").getAsJsonObject(), "Name"))
                .thenComparing(w -> str(w, "WorkDate")));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Progress report</title><style>th{background:#ddd}</style></head><body>")
                .append("<h2>Progress report: ").append(escape(fullName(student))).append("</h2><p>").append(escape(str(student, "ClassName")))
                .append("</p><table border=\"1\"><tr><th>Term</th><th>Subject</th><th>Work</th><th>Title</th><th>Date</th>")
                .append("<th>Score</th><th>Out of</th><th>Pass mark</th><th>Class average</th><th>Position</th></tr>");
        for (JsonObject w : works) {
            html.append("<tr><td>").append(escape(str(get(w, "Term").getAsJsonObject(), "Title")))
                    .append("</td><td>").append(escape(str(get(w, "Subject").getAsJsonObject(), "Name")))
                    .append("</td><td>").append(WORK_TYPES[(int) Math.max(0, Math.min(4, lng(w, "Type")))])
                    .append("</td><td>").append(escape(str(w, "Title")))
                    .append("</td><td>").append(escape(String.valueOf(str(w, "WorkDate")).split("T")[0]))
                    .append("</td><td>").append(has(w, "Score") ? number(dbl(w, "Score")) : "Absent")
                    .append("</td><td>").append(number(dbl(w, "TotalMarks")))
                    .append("</td><td>").append(number(dbl(w, "PassMark")))
                    .append("</td><td>").append(number(dbl(w, "AverageScore")))
                    .append("</td><td>").append(has(w, "Position") ? lng(w, "Position") + " of " + lng(w, "TotalStudents") : "-")
                    .append("</td></tr>");
        }
        return Reply.html(200, html.append("</table></body></html>").toString());
    }

    // Content

    private boolean visible(JsonObject account, JsonObject document) {
        for (JsonObject student : data.children(account)) {
            if ((!has(document, "Center") || lng(document, "Center") == lng(student, "Center"))
                    && (isEmpty(str(document, "ClassName")) || str(document, "ClassName").equalsIgnoreCase(str(student, "ClassName")))) {
                return true;
            }
        }
        return false;
    }

    private Reply documents(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject document : data.list("Documents")) {
            if (visible(c.account, document)) {
                out.add(copy(document, "DocumentID", "Title", "Description", "FileName", "FileType", "ClassName", "TimeCreated", "TimeStamp"));
            }
        }
        return Reply.json(200, out);
    }

    private Reply listsOfBooks(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject list : data.list("ListsOfBooks")) {
            for (JsonObject student : data.children(c.account)) {
                if (lng(list, "Center") == lng(student, "Center") && str(student, "ClassName").equalsIgnoreCase(str(list, "ClassName"))) {
                    out.add(obj("DocumentID", lng(list, "DocumentID"), "StudentName", fullName(student), "ClassName", str(student, "ClassName"),
                            "BodyContent", str(list, "BodyContent"), "FileName", str(list, "FileName"), "FileType", str(list, "FileType")));
                }
            }
        }
        return Reply.json(200, out);
    }

    /** /app/ddoc?d=: the file of a document or list of books that the account may see. */
    private Reply documentFile(Call c) {
        for (String list : new String[]{"Documents", "ListsOfBooks"}) {
            JsonObject document = data.find(list, "DocumentID", c.id("d"));
            if (document != null && visible(c.account, document)) {
                return fileOf(document);
            }
        }
        return Reply.message(404, "No such document.");
    }

    private Reply assignments(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject assignment : mine(c, "Assignments", Long.MIN_VALUE)) {
            JsonObject subject = data.find("Subjects", "SubjectID", lng(assignment, "SubjectID"));
            out.add(obj("StudentID", lng(assignment, "StudentID"), "StudentName", fullName(data.child(c.account, lng(assignment, "StudentID"))),
                    "SubjectName", str(subject, "Name"), "Title", str(assignment, "Title"), "Questions", str(assignment, "Questions")));
        }
        return Reply.json(200, out);
    }

    /** This week's and next week's hairstyle (ISO week of the year) of the child's centre; the centre's list repeats. */
    private Reply hairstyle(Call c, long studentId) {
        JsonObject student = data.child(c.account, studentId);
        if (student == null) {
            return Reply.message(403, "No such student.");
        }
        List<JsonObject> styles = new ArrayList<>();
        for (JsonObject style : data.list("Hairstyles")) {
            if (lng(style, "Center") == lng(student, "Center")) {
                styles.add(style);
            }
        }
        styles.sort(Comparator.comparingLong(style -> lng(style, "WeekNumber")));
        LocalDate today = LocalDate.now();
        return Reply.json(200, obj("CurrentHairstyle", weekStyle(styles, today), "NextHairstyle", weekStyle(styles, today.plusWeeks(1))));
    }

    private JsonObject weekStyle(List<JsonObject> styles, LocalDate day) {
        int week = day.get(WeekFields.ISO.weekOfWeekBasedYear());
        JsonObject style = styles.isEmpty() ? null : styles.get((week - 1) % styles.size());
        for (JsonObject candidate : styles) {
            style = lng(candidate, "WeekNumber") == week ? candidate : style;
        }
        return style == null ? null : obj("WeekNumber", week, "HairstyleName", str(style, "HairstyleName"));
    }

    private Reply suggest(Call c) {
        long centerId = c.id("Center");
        if (!data.centers(c.account).contains(centerId)) {
            return Reply.message(400, "Choose the school the suggestion is for.");
        } else if (isEmpty(c.param("Title")) || isEmpty(c.param("Suggestion"))) {
            return Reply.message(400, "A title and a suggestion are required.");
        }
        long termId = lng(data.currentTerm(centerId), "TermID"), sent = 0;
        for (JsonObject suggestion : data.list("Suggestions")) {
            sent += str(c.account, "Email").equalsIgnoreCase(str(suggestion, "Email")) && lng(suggestion, "Center") == centerId
                    && lng(suggestion, "TermID") == termId ? 1 : 0;
        }
        long limit = lng(data.root(), "SuggestionLimitPerTerm");
        if (has(data.root(), "SuggestionLimitPerTerm") && sent >= limit) {
            return Reply.message(403, "You have reached the maximum of " + limit + " suggestions for this term.");
        }
        data.add("Suggestions", obj("Email", str(c.account, "Email"), "Center", centerId, "TermID", termId, "Title", c.param("Title"),
                "Suggestion", c.param("Suggestion"), "IsAnonymous", "true".equalsIgnoreCase(c.param("IsAnonymous")),
                "TimeSent", format(new Date()), "TimeStamp", data.stamp()));
        return Reply.message(200, "Thank you for your suggestion.");
    }

    // Fees and payments

    private Reply unpaidFees(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject fee : mine(c, "Fees", Long.MIN_VALUE)) {
            long termId = lng(fee, "TermID");
            if (data.balance(fee) > 0) {
                out.add(obj("FeeID", lng(fee, "FeeID"), "FeeName", str(fee, "FeeName"), "StudentID", lng(fee, "StudentID"),
                        "StudentName", fullName(data.child(c.account, lng(fee, "StudentID"))), "Balance", data.balance(fee),
                        "PartPaymentTotal", data.paid(lng(fee, "FeeID")), "Scholarship", dbl(fee, "Scholarship"),
                        "TermName", data.termField(termId, "Title"), "SessionName", data.termField(termId, "Session"),
                        "Deadline", str(fee, "Deadline"), "HasBreakDown", array(fee, "Items").size() > 0));
            }
        }
        return Reply.json(200, out);
    }

    private Reply feeItems(Call c, long studentId, long feeId) {
        JsonObject fee = data.find("Fees", "FeeID", feeId);
        JsonArray out = new JsonArray();
        if (fee != null && lng(fee, "StudentID") == studentId && data.child(c.account, studentId) != null) {
            for (JsonElement item : array(fee, "Items")) {
                JsonObject row = copy(item.getAsJsonObject(), "Name", "Amount", "IsOptional");
                row.addProperty("StudentID", studentId);
                out.add(row);
            }
        }
        return Reply.json(200, out);
    }

    /** The banks (?FeeID= or ?StudentID=) or payment modes (?StudentID=) of the child's centre. */
    private Reply banksOrModes(Call c) {
        boolean banks = c.path.startsWith("/api/bank/");
        long studentId = banks && c.id("FeeID") > 0 ? lng(data.find("Fees", "FeeID", c.id("FeeID")), "StudentID") : c.id("StudentID");
        JsonObject student = data.child(c.account, studentId);
        JsonArray out = new JsonArray();
        for (JsonObject item : data.list(banks ? "Banks" : "PaymentModes")) {
            if (student != null && (!has(item, "Center") || lng(item, "Center") == lng(student, "Center"))) {
                out.add(banks ? copy(item, "BankID", "Name", "AccountNumber", "AccountName")
                        : copy(item, "PaymentModeID", "Name", "Identifier", "UsesBank"));
            }
        }
        return Reply.json(200, out);
    }

    private Reply pay(Call c) {
        Map<Long, Double> feeAmounts = new LinkedHashMap<>();
        if (c.id("FeeID") > 0) {
            feeAmounts.put(c.id("FeeID"), c.amount("Amount"));
        }
        return registerPayment(c, feeAmounts);
    }

    private Reply payBulk(Call c) {
        Map<Long, Double> feeAmounts = new LinkedHashMap<>();
        JsonElement list = c.json == null ? null : get(c.json, "FeeAmounts");
        for (JsonElement feeAmount : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
            feeAmounts.merge(lng(feeAmount.getAsJsonObject(), "FeeID"), dbl(feeAmount.getAsJsonObject(), "Amount"), Double::sum);
        }
        return registerPayment(c, feeAmounts);
    }

    /** Checks a payment and stores it as pending payments: one per fee amount, and the rest of the amount as a deposit. */
    private Reply registerPayment(Call c, Map<Long, Double> feeAmounts) {
        JsonObject student = data.child(c.account, c.id("StudentID"));
        JsonObject mode = data.find("PaymentModes", "PaymentModeID", c.id("PaymentModeID"));
        JsonObject bank = data.find("Banks", "BankID", c.id("BankID"));
        String teller = c.param("TellerNumber") == null ? "" : c.param("TellerNumber").trim();
        String identifier = has(mode, "Identifier") ? str(mode, "Identifier") : "teller number";
        Date date = parseDate(c.param("PaymentDate"));
        double amount = c.amount("Amount"), allocated = 0;
        String problem = null;
        for (Map.Entry<Long, Double> feeAmount : feeAmounts.entrySet()) {
            JsonObject fee = data.find("Fees", "FeeID", feeAmount.getKey());
            allocated += feeAmount.getValue();
            if (fee == null || lng(fee, "StudentID") != c.id("StudentID") || feeAmount.getValue() <= 0) {
                problem = "Every fee paid must be one of the student's fees, with an amount greater than zero.";
            }
        }
        for (JsonObject payment : data.list("Payments")) {
            if (!teller.isEmpty() && teller.equalsIgnoreCase(str(payment, "TellerNumber"))) {
                problem = "The " + identifier + " " + teller + " has already been used.";
            }
        }
        problem = student == null ? "No such student."
                : amount <= 0 ? "The amount must be greater than zero."
                : mode == null ? "Choose a payment mode."
                : bool(mode, "UsesBank") && bank == null ? "Choose the bank the payment was made to."
                : teller.isEmpty() ? "The " + identifier + " is required."
                : date == null ? "The payment date is not valid."
                : date.after(new Date()) ? "The payment date cannot be in the future."
                : allocated > amount + 0.001 ? "The fee amounts add up to more than the amount paid." : problem;
        if (problem != null) {
            return Reply.message(403, problem);
        }
        if (amount - allocated > 0.001) {
            feeAmounts.put(0L, round(amount - allocated));
        }
        for (Map.Entry<Long, Double> feeAmount : feeAmounts.entrySet()) {
            JsonObject fee = data.find("Fees", "FeeID", feeAmount.getKey());
            long termId = fee != null ? lng(fee, "TermID") : lng(data.currentTerm(lng(student, "Center")), "TermID");
            data.add("Payments", obj("PaymentID", data.nextId("Payments", "PaymentID"), "StudentID", c.id("StudentID"),
                    "FeeID", feeAmount.getKey(), "TermID", termId, "Amount", feeAmount.getValue(), "PaymentDate", format(date),
                    "Status", 0, "TellerNumber", teller, "BankID", bool(mode, "UsesBank") ? c.id("BankID") : 0,
                    "PaymentModeID", c.id("PaymentModeID"), "Remarks", c.param("Remarks"), "TimeStamp", data.stamp()));
        }
        return Reply.message(200, "The payment has been registered and awaits confirmation.");
    }

    /** Per child: the stored deposits plus the confirmed payments made to no fee. */
    private Reply deposits(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject student : data.children(c.account)) {
            double amount = 0;
            for (JsonObject deposit : data.list("Deposits")) {
                amount += lng(deposit, "StudentID") == lng(student, "StudentID") ? dbl(deposit, "Amount") : 0;
            }
            for (JsonObject payment : data.list("Payments")) {
                amount += lng(payment, "StudentID") == lng(student, "StudentID") && lng(payment, "FeeID") == 0
                        && lng(payment, "Status") == 1 ? dbl(payment, "Amount") : 0;
            }
            if (amount > 0 && only(c, student)) {
                out.add(obj("StudentName", fullName(student), "Amount", round(amount)));
            }
        }
        return Reply.json(200, out);
    }

    private Reply receipt(Call c) {
        JsonObject payment = data.find("Payments", "PaymentID", c.id("PaymentID"));
        if (payment == null || data.child(c.account, lng(payment, "StudentID")) == null) {
            return Reply.message(404, "No such payment.");
        }
        return lng(payment, "Status") == 1 ? fileOf(payment) : Reply.message(403, "Only confirmed payments have a receipt.");
    }

    // Helpers

    /** The items of a list that belong to the account's children (and to ?StudentID= when given), newer than since. */
    private List<JsonObject> mine(Call c, String list, long since) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : data.list(list)) {
            JsonObject student = data.child(c.account, lng(item, "StudentID"));
            if (student != null && only(c, student) && lng(item, "TimeStamp") > since) {
                items.add(item);
            }
        }
        return items;
    }

    /** Whether the student passes the optional ?StudentID= filter (absent or 0 = all). */
    private static boolean only(Call c, JsonObject student) {
        return c.id("StudentID") <= 0 || c.id("StudentID") == lng(student, "StudentID");
    }

    /** The stored file named by the item's FileName, with the item's FileType (else the file's) as Content-Type. */
    private Reply fileOf(JsonObject item) {
        JsonObject file = data.file(str(item, "FileName"));
        if (file == null) {
            return Reply.message(404, "The file was not found.");
        }
        String type = has(item, "FileType") ? str(item, "FileType") : has(file, "FileType") ? str(file, "FileType") : "application/octet-stream";
        Reply reply = new Reply(200, type, Base64.getMimeDecoder().decode(str(file, "Content64")));
        reply.fileName = str(item, "FileName");
        return reply;
    }

    private static Reply notFound(Call c) {
        return Reply.message(404, "No HTTP resource was found that matches " + c.method + " " + c.path + ".");
    }

    private static Reply oauthError(String error, String description) {
        return Reply.json(400, obj("error", error, "error_description", description));
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One request: method, path ("//" collapsed, lower case), query/form/JSON keys (case-insensitive) and bearer token. */
    private static class Call {
        final String method, path;
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        JsonObject json;
        String bearer;
        JsonObject account;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String collapsed = ("/" + exchange.getRequestURI().getPath()).replaceAll("/+", "/").replaceAll("(.)/$", "$1");
            path = collapsed.toLowerCase(Locale.ROOT);
            readForm(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                json = JsonParser.parseString(body).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        params.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } else {
                readForm(body);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
                bearer = authorization.substring(7).trim();
            }
        }

        private void readForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }

        String param(String key) {
            return params.get(key);
        }

        long id(String key) {
            return params.containsKey(key) ? parseId(params.get(key)) : 0;
        }

        double amount(String key) {
            try {
                return Double.parseDouble(params.get(key).replace(",", "").trim());
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }

    /** One answer: status, Content-Type and body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String fileName;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement value) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply message(int status, String message) {
            return json(status, obj("Message", message));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }
}
