// Part of the Salesforce stand-in (not the real service): the Bulk API's query jobs (versions 1 and 2.0) on the stand-in's records.
package RalveLin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

/**
 * Part of the Salesforce stand-in (not the real service): the Bulk API's query jobs, run on the
 * stand-in's records. Version 1 under /services/async/<version>/job: create a job (query or
 * queryAll, with Sforce-Enable-PKChunking splitting the records by Id into chunk batches), add a
 * batch holding the query, read the job, the batch list, a batch's result ids and each result's
 * CSV (resultRows records a result), and close or abort the job. Version 2 under
 * /services/data/v<version>/jobs/query: create a job, read it, and read its CSV results a page at
 * a time with maxRecords and the Sforce-Locator. A batch or v2 job is Queued (UploadComplete),
 * then InProgress, then Completed (JobComplete), or Failed with a stateMessage (errorMessage) when
 * its query can't run, a step each time its job is read.
 */
public class SalesforceBulkApi {
    static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";
    private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\s+(\\w+)");

    final SalesforceStandIn standIn;
    final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
    /** The most records one v1 result holds. */
    int resultRows = 10000;
    private int counter = 0;

    static class Job {
        String id, operation, object, concurrencyMode, state = "Open";
        int chunkSize;
        final List<Batch> batches = new ArrayList<Batch>();
    }

    static class Batch {
        String id, state = "Queued", stateMessage;
        List<String[]> rows;
        String error;
        final List<String> resultIds = new ArrayList<String>();
    }

    /** An error answered with its HTTP status. */
    static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    SalesforceBulkApi(SalesforceStandIn standIn) {
        this.standIn = standIn;
    }

    void register(HttpServer server) {
        server.createContext("/services/async/", this::v1);
        server.createContext("/services/data/", this::v2);
    }

    private synchronized String newId(String prefix) {
        return String.format(Locale.ROOT, "%s%015d", prefix, ++counter);
    }

    private void v1(HttpExchange exchange) {
        String type = "application/xml", reply;
        int status = 200;
        try {
            if (!standIn.sessions.contains(exchange.getRequestHeaders().getFirst("X-SFDC-Session"))) {
                throw new Failure(400, "InvalidSessionId", "Invalid session id");
            }
            // /services/async/<version>/job[/<job>[/batch[/<batch>[/result[/<result>]]]]]
            String[] path = exchange.getRequestURI().getPath().split("/");
            boolean post = exchange.getRequestMethod().equals("POST");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.length == 5 && post) {
                Element info = SalesforceStandIn.parse(body);
                Job job = new Job();
                job.operation = SalesforceStandIn.text(info, "operation");
                job.object = SalesforceStandIn.text(info, "object");
                job.concurrencyMode = SalesforceStandIn.text(info, "concurrencyMode");
                if (!"query".equals(job.operation) && !"queryAll".equals(job.operation)) {
                    throw new Failure(400, "InvalidJob", "Invalid operation: " + job.operation);
                }
                if (standIn.objects.get(job.object.toLowerCase()) == null) {
                    throw new Failure(400, "InvalidJob", "Unable to find object: " + job.object);
                }
                String chunking = exchange.getRequestHeaders().getFirst("Sforce-Enable-PKChunking");
                if (chunking != null) {
                    job.chunkSize = Integer.parseInt(chunking.substring(chunking.indexOf("chunkSize=") + 10).trim());
                }
                job.id = newId("750");
                jobs.put(job.id, job);
                status = 201;
                reply = jobInfo(job);
            } else {
                Job job = path.length > 5 ? jobs.get(path[5]) : null;
                if (job == null) {
                    throw new Failure(400, "InvalidJob", "Unable to find job");
                }
                if (path.length == 6 && post) {
                    // The state in the body is stored without checks; the service accepts only
                    // Closed or Aborted here.
                    job.state = SalesforceStandIn.text(SalesforceStandIn.parse(body), "state");
                    reply = jobInfo(job);
                } else if (path.length == 6) {
                    // Each read of the job moves its batches one state on, so a client sees
                    // Queued, InProgress and then Completed over three reads, whereas the service
                    // runs batches on its own and polling doesn't drive them.
                    advance(job);
                    reply = jobInfo(job);
                } else if (path.length == 7 && post) {
                    String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                    if (!contentType.split(";")[0].trim().equalsIgnoreCase("text/csv")) {
                        throw new Failure(400, "InvalidBatch", "Unsupported content type: " + contentType);
                    }
                    status = 201;
                    reply = batchInfo(addBatches(job, body));
                } else if (path.length == 7) {
                    StringBuilder out = new StringBuilder("<batchInfoList xmlns=\"" + NS + "\">");
                    for (Batch batch : job.batches) {
                        out.append(batchInfo(batch).replace(" xmlns=\"" + NS + "\"", ""));
                    }
                    reply = out.append("</batchInfoList>").toString();
                } else {
                    Batch batch = job.batches.stream().filter(b -> b.id.equals(path[7])).findFirst()
                            .orElseThrow(() -> new Failure(400, "InvalidBatch", "Unable to find batch"));
                    if (!batch.state.equals("Completed")) {
                        throw new Failure(400, "InvalidBatch", "Batch not completed");
                    }
                    if (path.length == 9) {
                        StringBuilder out = new StringBuilder("<result-list xmlns=\"" + NS + "\">");
                        for (String id : batch.resultIds) {
                            out.append("<result>").append(id).append("</result>");
                        }
                        reply = out.append("</result-list>").toString();
                    } else {
                        int result = batch.resultIds.indexOf(path[9]);
                        if (result < 0) {
                            throw new Failure(400, "InvalidBatch", "Unable to find result");
                        }
                        type = "text/csv";
                        // Results are cut every resultRows records here; the service splits
                        // results by size.
                        reply = csv(batch.rows, result * resultRows, resultRows);
                    }
                }
            }
        } catch (Failure f) {
            status = f.status;
            reply = "<error xmlns=\"" + NS + "\"><exceptionCode>" + f.code + "</exceptionCode><exceptionMessage>"
                    + SalesforceStandIn.escape(f.getMessage()) + "</exceptionMessage></error>";
        } catch (Exception e) {
            status = 500;
            reply = "<error xmlns=\"" + NS + "\"><exceptionCode>ClientInputError</exceptionCode><exceptionMessage>"
                    + SalesforceStandIn.escape(String.valueOf(e)) + "</exceptionMessage></error>";
        }
        send(exchange, status, type.equals("text/csv") ? type : type + "; charset=UTF-8", type.equals("text/csv") ? reply
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply, null);
    }

    /**
     * The query's batch; under PK chunking it is NotProcessed and one batch a chunk of chunkSize
     * records, in Id order, runs the query on that chunk alone.
     */
    private Batch addBatches(Job job, String query) {
        Batch batch = newBatch(job);
        if (job.chunkSize <= 0) {
            run(batch, query, job.operation.equals("queryAll"));
            return batch;
        }
        batch.state = "NotProcessed";
        try {
            List<String[]> ids = standIn.query("SELECT Id FROM " + job.object + " ORDER BY Id", job.operation.equals("queryAll"));
            for (int i = 1; i < ids.size(); i += job.chunkSize) {
                String last = ids.get(Math.min(i + job.chunkSize, ids.size()) - 1)[0];
                Matcher from = FROM.matcher(query);
                String chunk = from.find() ? query.substring(0, from.start()) + "FROM (SELECT * FROM " + from.group(1)
                        + " WHERE Id >= ? AND Id <= ?) " + from.group(1) + query.substring(from.end()) : query;
                run(newBatch(job), chunk, job.operation.equals("queryAll"), ids.get(i)[0], last);
            }
        } catch (SQLException e) {
            batch.state = "Failed";
            batch.stateMessage = message(e);
        }
        return batch;
    }

    private Batch newBatch(Job job) {
        Batch batch = new Batch();
        batch.id = newId("751");
        job.batches.add(batch);
        return batch;
    }

    private void run(Batch batch, String query, boolean all, String... values) {
        try {
            // The query runs in H2 as SQL, so SOQL that H2 can't parse, such as LAST_N_DAYS:7,
            // fails here though the service would run it.
            batch.rows = standIn.query(query, all, values);
        } catch (SQLException e) {
            batch.error = message(e);
        }
    }

    private static String message(SQLException e) {
        // The failure text is H2's error with its SQL suffix cut, not the service's SOQL error
        // wording.
        return "InvalidBatch : Failed to process query: " + e.getMessage().split("; SQL statement")[0];
    }

    /** Moves each batch a step on: Queued to InProgress, then to Completed with its result ids, or Failed. */
    private void advance(Job job) {
        for (Batch batch : job.batches) {
            if (batch.state.equals("Queued")) {
                batch.state = "InProgress";
            } else if (batch.state.equals("InProgress") && batch.error != null) {
                batch.state = "Failed";
                batch.stateMessage = batch.error;
            } else if (batch.state.equals("InProgress")) {
                batch.state = "Completed";
                for (int i = 1; i == 1 || i < batch.rows.size(); i += resultRows) {
                    batch.resultIds.add(newId("752"));
                }
            }
        }
    }

    private String jobInfo(Job job) {
        int[] counts = new int[4];
        for (Batch batch : job.batches) {
            int state = List.of("Queued", "InProgress", "Completed", "Failed").indexOf(batch.state);
            if (state >= 0) {
                counts[state]++;
            }
        }
        // createdById is fixed and contentType is always CSV whatever the job asked for, and
        // members the service also returns, such as createdDate and apiVersion, are left out.
        return "<jobInfo xmlns=\"" + NS + "\"><id>" + job.id + "</id><operation>" + job.operation + "</operation><object>" + job.object
                + "</object><createdById>005000000000001AAA</createdById><state>" + job.state + "</state><concurrencyMode>"
                + job.concurrencyMode + "</concurrencyMode><contentType>CSV</contentType><numberBatchesQueued>" + counts[0]
                + "</numberBatchesQueued><numberBatchesInProgress>" + counts[1] + "</numberBatchesInProgress><numberBatchesCompleted>"
                + counts[2] + "</numberBatchesCompleted><numberBatchesFailed>" + counts[3] + "</numberBatchesFailed><numberBatchesTotal>"
                + job.batches.size() + "</numberBatchesTotal></jobInfo>";
    }

    private static String batchInfo(Batch batch) {
        return "<batchInfo xmlns=\"" + NS + "\"><id>" + batch.id + "</id><state>" + batch.state + "</state>"
                + (batch.stateMessage == null ? "" : "<stateMessage>" + SalesforceStandIn.escape(batch.stateMessage) + "</stateMessage>")
                + "<numberRecordsProcessed>" + (batch.state.equals("Completed") ? batch.rows.size() - 1 : 0) + "</numberRecordsProcessed></batchInfo>";
    }

    /** The header and count records from the first; every field quoted. */
    private static String csv(List<String[]> rows, int first, int count) {
        if (rows.size() == 1) {
            return "Records not found for this query";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.size(); i = i == 0 ? first + 1 : i + 1) {
            if (i > first + count) {
                break;
            }
            for (int c = 0; c < rows.get(i).length; c++) {
                String value = rows.get(i)[c];
                out.append(c > 0 ? "," : "").append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
            }
            out.append('\n');
        }
        return out.toString();
    }

    private void v2(HttpExchange exchange) {
        String reply, locator = null;
        int status = 200;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the token after the first space is checked and the scheme word before it is
            // ignored, where the service expects Bearer or OAuth.
            if (auth == null || !standIn.sessions.contains(auth.substring(auth.indexOf(' ') + 1))) {
                throw new Failure(401, "INVALID_SESSION_ID", "Session expired or invalid");
            }
            // /services/data/v<version>/jobs/query[/<job>[/results]]
            String[] path = exchange.getRequestURI().getPath().split("/");
            // A job list gets the not-found error, and a PATCH or DELETE on a job is answered as a
            // read, unlike the service, which lists, aborts and deletes jobs.
            if (path.length == 6 && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Job job = new Job();
                job.operation = json(body, "operation");
                String query = json(body, "query");
                Matcher from = FROM.matcher(query == null ? "" : query);
                if (!"query".equals(job.operation) && !"queryAll".equals(job.operation) || !from.find()) {
                    throw new Failure(400, "INVALIDJOB", "Invalid operation or query");
                }
                job.object = from.group(1);
                job.id = newId("750");
                run(newBatch(job), query, job.operation.equals("queryAll"));
                jobs.put(job.id, job);
                reply = jobJson(job);
            } else {
                Job job = path.length > 6 ? jobs.get(path[6]) : null;
                if (job == null) {
                    throw new Failure(404, "NOT_FOUND", "The requested resource does not exist");
                }
                Batch batch = job.batches.get(0);
                if (path.length == 7) {
                    advance(job);
                    reply = jobJson(job);
                } else if (!batch.state.equals("Completed")) {
                    throw new Failure(400, "INVALIDJOB", "Job " + job.id + " is not complete");
                } else {
                    String query = exchange.getRequestURI().getQuery();
                    int first = Integer.parseInt(param(query, "locator", "0"));
                    int count = Integer.parseInt(param(query, "maxRecords", "100000"));
                    reply = csv(batch.rows, first, count);
                    // The locator is the next record offset in plain digits; the service's locator
                    // is an opaque string.
                    locator = first + count < batch.rows.size() - 1 ? String.valueOf(first + count) : "null";
                    send(exchange, 200, "text/csv", reply, locator);
                    return;
                }
            }
        } catch (Failure f) {
            status = f.status;
            reply = "[{\"errorCode\":\"" + f.code + "\",\"message\":\"" + f.getMessage().replace("\"", "\\\"") + "\"}]";
        } catch (Exception e) {
            status = 500;
            reply = "[{\"errorCode\":\"UNKNOWN_EXCEPTION\",\"message\":\"" + String.valueOf(e).replace("\"", "\\\"") + "\"}]";
        }
        send(exchange, status, "application/json; charset=UTF-8", reply, null);
    }

    private static String jobJson(Job job) {
        Batch batch = job.batches.get(0);
        String state = batch.state.equals("Queued") ? "UploadComplete" : batch.state.equals("Completed") ? "JobComplete" : batch.state;
        return "{\"id\":\"" + job.id + "\",\"operation\":\"" + job.operation + "\",\"object\":\"" + job.object + "\",\"state\":\""
                + state + "\"" + (batch.stateMessage == null ? "" : ",\"errorMessage\":\"" + batch.stateMessage.replace("\"", "\\\"") + "\"")
                + "}";
    }

    /** A string member of a flat JSON object, unescaped, or null. */
    private static String json(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(body);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String param(String query, String name, String otherwise) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return otherwise;
    }

    static void send(HttpExchange exchange, int status, String type, String reply, String locator) {
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            if (locator != null) {
                exchange.getResponseHeaders().set("Sforce-Locator", locator);
            }
            exchange.sendResponseHeaders(status, body.length);
            out.write(body);
        } catch (Exception e) {
            exchange.close();
        }
    }
}
