/*
 * Fetches a URL's response body as one string, optionally sending a request body first, and
 * provides close helpers that log I/O errors instead of throwing them. getURLResults opens the
 * connection, sets timeouts and headers, writes toPost only when it is non-empty, then reads every
 * response line. Its finally block hands each writer, reader, stream and the connection to the
 * matching closeQuietly overload. Any failure is logged and turns into a null result rather than
 * an exception.
 */
package com.landelix.agent.util;

import com.landelix.core.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class NetUtil {

    private static final Log LOG = new Log();
    public static final String CONTENT_LENGTH = "CONTENT_LENGTH";
    public static final String USER_AGENT = "User-agent";

    /**
     * Returns null when url is null, when no input stream is returned, or when anything is thrown.
     * Otherwise it returns the body with line breaks removed, since readLine drops terminators, so
     * a response of "a\nb" yields "ab".
     */
    public static String getURLResults(URL url, String toPost, int timeout, String userAgent) {
        String results = null;
        if (url != null) {
            OutputStreamWriter osw = null;
            OutputStream os = null;
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            URLConnection con = null;
            try {
                con = url.openConnection();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(NetUtil.class.getSimpleName() + " Received a : " + con.getClass().getName());
                }

                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                // A non-positive timeout gives a 30000 ms connect timeout, but the read timeout
                // gets the raw value. A value of 0 means no read limit, and a negative value makes
                // setReadTimeout throw, which the catch below turns into a null result.
                con.setConnectTimeout(timeout > 0 ? timeout : 30000);
                con.setReadTimeout(timeout);
                // A null userAgent falls back to a fixed default string.
                con.setRequestProperty(USER_AGENT, userAgent != null ? userAgent : "BrowserMob");
                if (con instanceof HttpURLConnection) {
                    ((HttpURLConnection) con).setInstanceFollowRedirects(true);
                }
                // The header carries the character count of toPost, or 0 when it is null, so "a=1"
                // sends 3.
                int len = toPost != null ? toPost.length() : 0;
                con.setRequestProperty(CONTENT_LENGTH, "" + len);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getURLResults() Msg Length: " + len);
                }
                // The output stream is opened only for a non-empty body. The writer and stream are
                // closed and nulled here so the finally block does not close them again.
                if ((toPost != null) && (toPost.length() > 0)) {
                    os = con.getOutputStream();
                    osw = new OutputStreamWriter(os);
                    osw.write(toPost);
                    osw.flush();
                    osw.close();
                    osw = null;
                    os.close();
                    os = null;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getURLResults() Getting input stream...");
                }
                is = con.getInputStream();
                // A null stream leaves results null and is logged only at debug level.
                if (is != null) {
                    isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    results = sb.toString();
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getURLResults() Unable to get Input Stream for Response URL = " +
                                (url != null ? url.toString() : "null") + ", toPost = " + (toPost != null ? toPost : "null"));
                    }

                }
            } catch (Throwable t) {
                // Catching Throwable keeps every failure, timeouts included, from reaching the
                // caller. The log line includes the whole posted body.
                LOG.severe("getURLResults() URL = " + (url != null ? url.toString() : "null") +
                        ", toPost = " + (toPost != null ? toPost : "null") + ", Exception: ", t);
            } finally {
                // Each close runs even if an earlier one fails, because every closeQuietly
                // overload catches the IOException from close. The connection is handled last.
                closeQuietly(osw);
                osw = null;

                closeQuietly(os);
                os = null;

                closeQuietly(br);
                br = null;

                closeQuietly(isr);
                isr = null;

                closeQuietly(is);
                is = null;

                // Closing the connection obtains its input and output streams again, following its
                // doInput and doOutput flags (both set true above), and closes them.
                closeQuietly(con);
                con = null;
            } // end of try-catch-finally
        }
        return results;
    }

    /**
     * don't throw Exceptions
     *
     * @param out the stream we'd like to close
     */
    public static void closeQuietly(OutputStream out) {
        // A null argument is a no-op. An IOException is logged with its message at warn level, and
        // its stack trace is logged only when debug is enabled.
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ioe) {
            LOG.warn("closeQuietly() [OutputStream] Exception: " + ioe.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("closeQuietly() [OutputStream] STACK TRACE: ", ioe);
            }
        } finally {
            out = null;
        }
    }

    /**
     * don't throw Exceptions
     *
     * @param reader the reader we'd like to close
     */
    public static void closeQuietly(Reader reader) {
        // Same pattern as the OutputStream overload: null is ignored and a close failure is
        // logged, never rethrown.
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException ioe) {
            LOG.warn("closeQuietly() [Reader] Exception: " + ioe.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("closeQuietly() [Reader] STACK TRACE: ", ioe);
            }
        } finally {
            reader = null;
        }
    }

    /**
     * don't throw Exceptions
     *
     * @param out the writer we'd like to close
     */
    public static void closeQuietly(Writer out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ioe) {
            LOG.warn("closeQuietly() [Writer] Exception: " + ioe.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("closeQuietly() [Writer] STACK TRACE: ", ioe);
            }
        } finally {
            out = null;
        }
    }

    /**
     * don't throw Exceptions
     *
     * @param in the stream we'd like to close
     */
    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ioe) {
            LOG.warn("closeQuietly() [InputStream] Exception: " + ioe.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("closeQuietly() [InputStream] STACK TRACE: ", ioe);
            }
        } finally {
            in = null;
        }
    }

    /**
     * Obtains the connection's input stream if doInput is set and its output stream if doOutput is
     * set, and closes each through the stream overloads. Failures while obtaining a stream are
     * caught and logged only when debug is enabled, so otherwise they pass silently.
     */
    public static void closeQuietly(URLConnection conn) {
        if (conn != null) {
            InputStream is = null;
            try {
                if (conn.getDoInput()) {
                    is = conn.getInputStream();
                }
            } catch (java.io.FileNotFoundException fnfe) {
                if (LOG.isDebugEnabled()) {
                    LOG.warn(NetUtil.class.getSimpleName() + " closeQuietly(URLConnection) FileNotFoundException Closing Input Stream: " + fnfe.getMessage());
                }
            } catch (IOException ie) {
                if (LOG.isDebugEnabled()) {
                    LOG.warn(NetUtil.class.getSimpleName() + " closeQuietly(URLConnection) IOException Closing Input Stream: " + ie.getMessage());
                }
            } catch (Throwable t2) {
                if (LOG.isDebugEnabled()) {
                    LOG.warn(NetUtil.class.getSimpleName() + " closeQuietly(URLConnection) Exception Closing Input Stream: ", t2);
                }
            } finally {
                closeQuietly(is);
                is = null;
            }

            OutputStream os = null;
            try {
                // The output side is still tried when obtaining the input stream failed, because
                // the first try block handles its own failures.
                if (conn.getDoOutput()) {
                    os = conn.getOutputStream();
                }
            } catch (Throwable t2) {
                if (LOG.isDebugEnabled()) {
                    LOG.warn(NetUtil.class.getSimpleName() + " closeQuietly(URLConnection) Exception Closing Output Stream: ", t2);
                }
            } finally {
                closeQuietly(os);
            }
        }
    }
}
