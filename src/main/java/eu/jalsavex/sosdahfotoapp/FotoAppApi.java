/*
 * Wraps a remote service for the app. Each public method packs its arguments into a request body,
 * hands it to one of two senders and returns at once. Each sender runs one HTTPS exchange on a new
 * thread, collects the response bytes and status, and passes them with any error text to the
 * shared responseHandler field. That handler turns the raw result into a PhotoItem and hands it to
 * the caller's listener on the same worker thread, not on the caller's thread. The class keeps no
 * state between calls, so its methods need no particular call order.
 */
package eu.jalsavex.sosdahfotoapp;

import eu.jalsavex.sosdahfotoapp.models.ImageInfo;
import eu.jalsavex.sosdahfotoapp.models.PageSelectedListener;
import eu.jalsavex.sosdahfotoapp.models.PhotoItem;
import eu.jalsavex.sosdahfotoapp.models.PhotoLoadedListener;
import eu.jalsavex.sosdahfotoapp.models.PhotoSavedListener;
import eu.jalsavex.sosdahfotoapp.models.UploadCallback;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FotoAppApi
{
    public FotoAppApi()
    {
    }

    /**
     * Posts the credentials and unit details as one JSON object; the result reaches delegate
     * through responseHandler. It sends the same fields as getCaseList and differs only in the
     * endpoint.
     */
    public void login(int department_id, String department_pin, String unit_name,
                      String unit_mac, String product_name, String product_version,
                      int station_id, String truck_number, String password,
                      PhotoLoadedListener delegate)
    {
        JSONObject requestContent = new JSONObject();
        String apiUrl = "https://api.example/fotoapp/Login";

        try {
            // utworzenie zawartości body
            requestContent.put("DepartmentID", department_id);
            requestContent.put("DepartmentPIN", department_pin);
            requestContent.put("UnitName", unit_name);
            requestContent.put("UnitMAC", unit_mac);
            requestContent.put("ProductName", product_name);
            requestContent.put("ProductVersion", product_version);
            // StationID goes out as a JSON string while DepartmentID stays a JSON number; for
            // station_id 7 the body holds "StationID":"7".
            requestContent.put("StationID", String.valueOf(station_id));
            requestContent.put("TruckNumber", truck_number);
            requestContent.put("Password", password);
        }
        catch (Exception ex) {
            // If a put fails, the error is only printed, and the request is still sent with
            // whatever fields were added before the failure.
            ex.printStackTrace();
        }

        // Returns right after starting the worker thread; delegate is called later, from that
        // thread.
        sendRequest(apiUrl, "application/json; charset=utf-8", "POST", requestContent.toString(), delegate, responseHandler);
    }

    /**
     * Sends the same body as login to the case-list endpoint. responseHandler reads only Region,
     * Code and Message from "data", so nothing else in the reply is passed on to delegate.
     */
    public void getCaseList(int department_id, String department_pin, String unit_name,
                            String unit_mac, String product_name, String product_version,
                            int station_id, String truck_number, String password,
                            PhotoLoadedListener delegate)
    {
        JSONObject requestContent = new JSONObject();
        String apiUrl = "https://api.example/fotoapp/GetCaseList";

        try {
            // utworzenie zawartości body
            requestContent.put("DepartmentID", department_id);
            requestContent.put("DepartmentPIN", department_pin);
            requestContent.put("UnitName", unit_name);
            requestContent.put("UnitMAC", unit_mac);
            requestContent.put("ProductName", product_name);
            requestContent.put("ProductVersion", product_version);
            requestContent.put("StationID", String.valueOf(station_id));
            requestContent.put("TruckNumber", truck_number);
            requestContent.put("Password", password);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        sendRequest(apiUrl, "application/json; charset=utf-8", "POST", requestContent.toString(), delegate, responseHandler);
    }

    /**
     * Sends only the product and unit subset, with no station, truck or password fields.
     */
    public void verifyLicense(int department_id, String department_pin, String unit_name,
                              String unit_mac, String product_name, String product_version,
                              PhotoLoadedListener delegate)
    {
        JSONObject requestContent = new JSONObject();
        String apiUrl = "https://api.example/fotoapp/VerifyLicense";

        try {
            // utworzenie zawartości body
            requestContent.put("DepartmentID", department_id);
            requestContent.put("DepartmentPIN", department_pin);
            requestContent.put("UnitName", unit_name);
            requestContent.put("UnitMAC", unit_mac);
            requestContent.put("ProductName", product_name);
            requestContent.put("ProductVersion", product_version);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        sendRequest(apiUrl, "application/json; charset=utf-8", "POST", requestContent.toString(), delegate, responseHandler);
    }

    /**
     * Uploads the file and its metadata as one multipart/form-data body. The caller's
     * PhotoSavedListener is adapted so it receives the parsed PhotoItem together with this call's
     * photoName, filename, description and order_number. progressDelegate gets byte counts while
     * the body is written.
     */
    public void addFileLink(int department_id, String department_pin, String unit_name,
                            String unit_mac, String product_name, String product_version,
                            int station_id, String truck_number, String password,
                            int order_number, String description,
                            double latitude, double longitude, String photoName, String filename, byte[] fileBytes,
                            PhotoSavedListener delegate, PageSelectedListener progressDelegate)
    {
        String apiUrl = "https://api.example/fotoapp/AddFileLink";

        // A random UUID makes the boundary unlikely to occur inside a field or in the file bytes,
        // where it would cut that part short.
        String boundary = "Boundary-" + UUID.randomUUID().toString();
        String contentType = "multipart/form-data; boundary=" + boundary;

        // Starts empty, so if building the body throws, postData stays a zero-length array and an
        // empty body is still sent.
        byte[] postData = new byte[0];
        try {
            // utworzenie zawartości body
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // ** Metadane **
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            // Each text part has the same shape: a delimiter line, a Content-Disposition header
            // naming the field, a blank line, then the value ending in CRLF. Numbers are written
            // in their decimal string form, so latitude 52.1 becomes "52.1".
            outputStream.write("Content-Disposition: form-data; name=\"DepartmentID\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((department_id + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"DepartmentPIN\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((department_pin + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"UnitName\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((unit_name + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"UnitMAC\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((unit_mac + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"ProductName\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((product_name + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"ProductVersion\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((product_version + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"StationID\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((String.valueOf(station_id) + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"TruckNumber\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((truck_number + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"Password\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((password + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"OrderNumber\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((String.valueOf(order_number) + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"Description\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((description + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"Latitude\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((String.valueOf(latitude) + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Disposition: form-data; name=\"Longitude\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write((String.valueOf(longitude) + "\r\n").getBytes(StandardCharsets.UTF_8));

            // --> Dodanie bytów do strumienia danych <--

            outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            // The file part carries the caller's filename in its header, and the bytes follow as
            // application/octet-stream, written unchanged with no text encoding.
            outputStream.write(("Content-Disposition: form-data; name=\"Bytes\"; filename=\"" + filename + "\"\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            outputStream.write(fileBytes);
            // This CRLF ends the file data so that the closing delimiter starts on its own line.
            outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));

            // ** Koniec multipart/form-data

            outputStream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

            // The whole body is built in memory first, so its exact length is known for
            // fixed-length streaming in sendMultipartRequest.
            postData = outputStream.toByteArray();
            outputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The lambda captures photoName, filename, description and order_number, so the listener
        // gets this call's values even when several uploads run at once.
        sendMultipartRequest(apiUrl, contentType, "POST", postData,
                (item) -> delegate.onSaved(item, photoName, filename, description, order_number),
                responseHandler, progressDelegate);
    }

    /**
     * The delegate is called once per request. On an exception it receives an empty body, status 0
     * and the exception message, or the exception's name when it has no message.
     */
    private void sendRequest(String api, String contentType, String method, String postData, PhotoLoadedListener photoDelegate, UploadCallback delegate)
    {
        // A new thread is started for each call, and the method returns before the connection
        // opens.
        new Thread(() -> {
            String error = "";
            byte[] res = new byte[] {};
            int responseCode = 0;

            try {
                URL url = new URL(api);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                // Only POST and PUT send a body; for any other method both the output setup and
                // the write are skipped, and postData is ignored.
                if (method.equals("POST") || method.equals("PUT")) {
                    conn.setDoOutput(true);
                    // The length is counted in UTF-8 bytes, not chars, to match what the writer
                    // below emits. For example, "ł" is one char but two bytes. Fixed-length mode
                    // streams the body without the connection buffering it.
                    conn.setFixedLengthStreamingMode(postData.getBytes("UTF-8").length);
                }
                conn.setDoInput(true);

                conn.setRequestProperty("Content-Type", contentType);

                conn.setRequestMethod(method);
                // 2 * 60 * 1000 ms is two minutes, applied to connecting and again to each wait
                // for data.
                conn.setConnectTimeout(2 * 60 * 1000);
                conn.setReadTimeout(2 * 60 * 1000);

                // zapisanie body
                if (method.equals("POST") || method.equals("PUT")) {
                    final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    // The writer encodes postData as UTF-8, the same encoding used for the
                    // declared length above, and closing it flushes the bytes through the stream
                    // beneath.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                    writer.write(postData);
                    writer.close();
                    wr.close();
                }

                InputStream downloadedStream;
                // getResponseCode sends the request and waits for the status line. For any non-200
                // status the body is read from the error stream, so the server's error text still
                // reaches responseHandler.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
                    downloadedStream = conn.getInputStream();
                else
                    downloadedStream = conn.getErrorStream();

                BufferedInputStream bufferedInput = new BufferedInputStream(downloadedStream);

                ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                // Copy by chunk loop
                int len;
                // Reads up to 1024 bytes at a time until end of stream, so the whole response is
                // held in memory before the callback runs.
                while ((len = bufferedInput.read(buffer, 0, bufferSize)) != -1) {
                    outputBytes.write(buffer, 0, len);
                }

                res = outputBytes.toByteArray();

                bufferedInput.close();
                outputBytes.close();

                // responseCode is set only after the body has been read in full; an exception
                // before this point leaves it at 0, alongside a non-empty error.
                responseCode = conn.getResponseCode();
                conn.disconnect();
            }
            catch (Exception ex) {
                ex.printStackTrace();

                error = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            }

            // Runs on the worker thread once the try has finished, whether it succeeded or failed.
            delegate.onResponse(res, error, responseCode, photoDelegate);
        }).start();
    }

    /**
     * Performs the same exchange as sendRequest, but sends a ready byte array and reports upload
     * progress. The declared length is postData.length, with no encoding step.
     */
    private void sendMultipartRequest(String api, String contentType, String method, byte[] postData,
                                      PhotoLoadedListener photoDelegate, UploadCallback delegate,
                                      PageSelectedListener progressDelegate)
    {
        new Thread(() -> {
            String error = "";
            byte[] res = new byte[] {};
            int responseCode = 0;

            try {
                URL url = new URL(api);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                if (method.equals("POST") || method.equals("PUT")) {
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(postData.length);
                }
                conn.setDoInput(true);

                conn.setRequestProperty("Content-Type", contentType);

                conn.setRequestMethod(method);
                conn.setConnectTimeout(2 * 60 * 1000);
                conn.setReadTimeout(2 * 60 * 1000);

                // zapisanie body
                if (method.equals("POST") || method.equals("PUT")) {
                    OutputStream wr = conn.getOutputStream();
                    ByteArrayInputStream fileInputStream = new ByteArrayInputStream(postData, 0, postData.length);

                    // create a buffer of maximum size
                    int bufferSize = 1024;
                    int bytesRead;
                    byte[] buffer = new byte[bufferSize];

                    // write the body in chunks, reporting each chunk's size
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead != -1) {
                        wr.write(buffer, 0, bytesRead);
                        
                        // progressDelegate receives each chunk's size, not a running total; a
                        // 2500-byte body yields 1024, 1024 and 452. The counts cover the whole
                        // multipart body, metadata included, so their sum equals postData.length
                        // rather than fileBytes.length.
                        progressDelegate.onProgress(bytesRead);

                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    wr.close();
                    fileInputStream.close();
                }

                InputStream downloadedStream;
                // Splits on status exactly as sendRequest does, with 200 written as a literal.
                if (conn.getResponseCode() == 200)
                    downloadedStream = conn.getInputStream();
                else
                    downloadedStream = conn.getErrorStream();

                BufferedInputStream bufferedInput = new BufferedInputStream(downloadedStream);

                ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                // Copy by chunk loop
                int len;
                while ((len = bufferedInput.read(buffer, 0, bufferSize)) != -1) {
                    outputBytes.write(buffer, 0, len);
                }

                res = outputBytes.toByteArray();

                bufferedInput.close();
                outputBytes.close();

                responseCode = conn.getResponseCode();
                conn.disconnect();
            }
            catch (Exception ex) {
                ex.printStackTrace();

                error = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            }

            // photoDelegate here is the adapter lambda built in addFileLink, so the saved listener
            // is reached through photoLoaded.
            delegate.onResponse(res, error, responseCode, photoDelegate);
        }).start();
    }

    /**
     * This turns a raw result into a PhotoItem. succeeded is true only when the status is 200,
     * "data" is present and its Code is 1. error is empty on success.
     */
    private UploadCallback responseHandler = (photoBytes, error, statusCode, delegate) -> {
        // A new item is built for each response. info is set only on the 200 path that finds a
        // "data" object.
        PhotoItem item = new PhotoItem();

        // A transport error takes priority: neither the status nor the body is looked at.
        if (!error.equals("")) {
            item.error = error;
            item.succeeded = false;
        }
        else
        {
            try {

            if (statusCode == HttpsURLConnection.HTTP_OK) {
                // Ok -------------
                String dataString = new String(photoBytes, StandardCharsets.UTF_8);
                JSONObject jObject;
                jObject = new JSONObject(dataString);

                // optJSONObject returns null when "data" is absent or is not an object, and that
                // leads to the failure branch below, with info left unset.
                JSONObject jData = jObject.optJSONObject("data");
                if (jData != null) {
                    // A missing Region defaults to 0 and a missing Message to "".
                    int Region = jData.optInt("Region", 0);
                    int Code = jData.optInt("Code", 0);
                    String Message = jData.optString("Message", "");

                    ImageInfo imageData = new ImageInfo();
                    imageData.region = Region;
                    imageData.code = Code;
                    imageData.message = Message;

                    item.info = imageData;

                    // A missing Code defaults to 0 and therefore counts as a failure.
                    if (Code == 1) {
                        item.error = "";
                        item.succeeded = true;
                    } else {
                        item.error = "";
                        item.succeeded = false;
                    }
                } else {
                    // A 200 reply without a "data" object fails with an empty error. Callers can
                    // tell it apart from a Code other than 1 only because info is not set.
                    item.error = "";
                    item.succeeded = false;
                }
            }
            else if (statusCode == HttpsURLConnection.HTTP_INTERNAL_ERROR)
            {
                // Błąd -------------
                String dataString = new String(photoBytes, StandardCharsets.UTF_8);
                // For status 500, the error text comes from a top-level "data" value;
                // {"data":"Timeout"} gives "500 Timeout".
                JSONObject jObject = new JSONObject(dataString);

                String Data = jObject.optString("data", "");

                item.error = String.valueOf(statusCode) + " " + Data;
                item.succeeded = false;
            }
            else
            {
                // Inne błędy
                String dataString = new String(photoBytes, StandardCharsets.UTF_8);
                // Any other status, such as 404, reads a top-level "Message"; a 404 with
                // {"Message":"Not found"} gives "404 Not found".
                JSONObject jObject = new JSONObject(dataString);

                String Message = jObject.optString("Message", "");

                item.error = String.valueOf(statusCode) + " " + Message;
                item.succeeded = false;
            }

            }
            catch (Exception ex) {
                ex.printStackTrace();

                // Handles bodies that are not valid JSON, such as an HTML error page. The error
                // becomes the status followed by the parser's message.
                item.error = String.valueOf(statusCode) + " " + ex.getLocalizedMessage();
            }

        }

        // The listener is called once for each response, on the worker thread, whichever branch
        // ran.
        delegate.photoLoaded(item);
    };
}
