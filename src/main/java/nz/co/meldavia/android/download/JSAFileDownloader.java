/*
 * Downloads an HTTP resource into a local file and reports DownloadEvent objects for start,
 * progress, stop, completion and error through a composite listener; it can also copy a text form
 * of the response headers and every body chunk to a stream the caller supplies. The public
 * download methods each pass defaults down to downloadResumable. That method opens the request
 * through openStream, checks the status, content type and Content-Range, and trims the target to
 * the server's starting byte. It then reads buffer-sized chunks and writes each one at its offset
 * with writeBytesAt. The state, stopRequested and the configuration fields are plain instance
 * fields that every call on the instance shares.
 */
package nz.co.meldavia.android.download;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;

/**
 * A class that manages the downloading of files.  It supports the following features:
 *
 *   - dispatches 'download_progress_update' events when a new chunk of content has been loaded
 *     from the download stream.  The progress is measured as a percentage of content loaded and
 *     uses the following threshold: download_progress_update events will never be sent out
 *     unless the progress is >= the previous progress + some constant amount.
 *
 *   - supports download resuming: if the resume flag passed to downloadResumable() is true and
 *     the download target (file.part when a temporary file is used, otherwise file) exists, the
 *     downloader will attempt to resume the download starting from the number of bytes already
 *     in that target.  Data is written to the target as each chunk is read.
 *
 *   - optionally downloads to a temporary file that is renamed when the download finishes.
 *     If the download did not finish, only the temporary file exists (which may or may not be used
 *     for resuming the download, depending on the resumable flag)
 *
 */
@SuppressWarnings("unused")
public class JSAFileDownloader
			extends Object
					implements JSAICompositeEventListener<JSAFileDownloader.DownloadEvent> {

  ////////////////////////////////////////////////////////////
  // NESTED TYPES
  ////////////////////////////////////////////////////////////

  public enum State {
    /**
     * NOT_STARTED is set by the constructor and STARTED on entry to downloadResumable. FINISHED is
     * set only after any rename succeeds, STOPPED_ON_REQUEST when the read loop ends because of
     * stopRequested, and STOPPED_ON_EXCEPTION in the catch block.
     */
    NOT_STARTED,
    STARTED,
    FINISHED,
    STOPPED_ON_REQUEST,
    STOPPED_ON_EXCEPTION,
  }

  /**
   * type is one of download_start, download_progress_update, download_stopped, download_complete
   * or download_error. progress is bytes held divided by total length, a fraction such as 0.5
   * rather than a percentage, and stays 0 for events built without it.
   */
  public static final class DownloadEvent extends JSAEvent {
    private String type;
    private double progress;
    private DownloadEvent(String type) {
      this.type = type;
    }
    private DownloadEvent(String type, double progress) {
      this.type = type;
      this.progress = progress;
    }
  }

  /**
   * Thrown when acceptedContentTypes is set and the response type is null or matches no entry, so
   * mContentType may be null.
   */
  public static final class InvalidContentTypeException extends Exception {
    private static final long serialVersionUID = 696814324888478685L;

    private String mContentType;
    private InvalidContentTypeException(String contentType) {
      super("invalid content type: " + contentType);
      mContentType = contentType;
    }
  }

  ////////////////////////////////////////////////////////////
  // PRIVATE MEMBERS
  ////////////////////////////////////////////////////////////

  private State state;

  /**
   * Checked before every read; once true, the loop exits, the partial file is kept and
   * downloadResumable returns false without throwing.
   */
  private boolean stopRequested;
  private final JSACompositeEventListener<DownloadEvent> eventListener;
  /**
   * Step between progress events as a fraction of the total; the default 0.05 gives at most one
   * event per 5% crossed.
   */
  private double progressThreshold;

  private boolean useTempFile;
  /**
   * When null, any content type is accepted; otherwise one entry must occur as a substring of the
   * response's Content-Type.
   */
  private String[] acceptedContentTypes;

  private int bufferSize;
  private JSALogger logger;

  /**
   * Both timeouts are in milliseconds and are cast to int for HttpURLConnection.
   */
  private long connectTimeout;
  private long readTimeout;

  public static class ContentRangeResponse {

    private static final Pattern CONTENT_RANGE_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    public final int start;
    public final int end;
    public final int total;

    /**
     * Instantiate new range.
     *
     * @param start
     *            the start.
     * @param end
     *            the end.
     * @param total
     *            the total.
     */
    public ContentRangeResponse(int start, int end, int total) {
      this.start = start;
      this.end = end;
      this.total = total;
    }

    /**
     * Parse range from given {@code Content-Range} header.
     *
     * @param contentRangeHeader e.g. {@code bytes 500-999/1234}
     * @return ContentRange object.
     */
    public static ContentRangeResponse parse(String contentRangeHeader) {
      Matcher matcher = CONTENT_RANGE_PATTERN.matcher(contentRangeHeader);
      if (!matcher.matches()) {
        throw new IllegalArgumentException();
      }

      // For "bytes 500-999/1234" this yields start 500, end 999 and total 1234; downloadResumable
      // reads only start and total.
      return new ContentRangeResponse(Integer.parseInt(matcher.group(1)),
                                      Integer.parseInt(matcher.group(2)),
                                      Integer.parseInt(matcher.group(3)));
    }

  }

  public static class InvalidClientProtocolException extends Exception {
    private static final long serialVersionUID = 1313139484597342991L;
    @Nullable
    private String mMessage;
    @Nullable
    private Throwable mThrowable;

    @Override
    @Nullable
    public String getMessage() {
      return mMessage;
    }
  }

  /**
   * Raised for any status other than 200 or 206; because it is not an IOException,
   * downloadResumable wraps it in one before it reaches the caller.
   */
  public static class InvalidResponseCodeException extends Exception {
    private static final long serialVersionUID = -5580179618184161632L;

    private final int mStatusCode;
    private String message;

    public InvalidResponseCodeException(final int statusCode,
                                        final @Nullable String msg) {
      mStatusCode = statusCode;
      message = msg;
    }

    @Override
    @Nullable
    public String getMessage() {
      return message;
    }
  }

  public interface NameValuePair {

  }

  public interface HeaderElement {

  }

  /**
   * Extra request headers; openStream applies each one with setRequestProperty before the request
   * is sent.
   */
  public interface Header {

    /**
     * Get the name of the Header.
     *
     * @return the name.
     */
    String getName();

    /**
     * Get the value.
     *
     * @return the value.
     */
    String getValue();

  }

  public static class BasicHeader implements Header{

    private String name;
    private String value;

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }

    @Override
    public String toString() {
      return "Header [" + name + " : " + value + "]";
    }
  }

  ////////////////////////////////////////////////////////////
  // PROPERTIES
  ////////////////////////////////////////////////////////////

  /**
   * Use a temporary file (with the '.part' extension) to hold the data during download;
   * it is renamed to the target file when the download completes.  In the case where a
   * download failed and the resumable flag was set to true during downloadResumable(),
   * attempts will be made to resume using this file.
   */
  public void setUseTempFile(boolean useTempFile) {
    this.useTempFile = useTempFile;
  }

  ////////////////////////////////////////////////////////////
  // LIFECYCLE
  ////////////////////////////////////////////////////////////

  public JSAFileDownloader() {
    // By default both timeouts are 30 s, events come in 5% steps and reads use a 1 KB buffer;
    // useTempFile stays false and acceptedContentTypes stays null, so any type passes.
    super();

    logger = JSAAndroidLogger.getInstance();
    connectTimeout = 30000;
    readTimeout = 30000;
    state = State.NOT_STARTED;
    progressThreshold = 0.05;
    bufferSize = 1024;
    eventListener = new JSACompositeEventListener<>();
  }

  @Override
  public boolean addEventListener(JSAOnEventListener<DownloadEvent> listener, boolean synchronous) {
    return eventListener.addEventListener(listener, synchronous);
  }

  @Override
  public boolean removeListener(JSAOnEventListener<DownloadEvent> listener) {
    return eventListener.removeListener(listener);
  }

  ////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  ////////////////////////////////////////////////////////////

  /**
   * Downloads without an output stream, without extra headers and without resuming.
   */
  public boolean download(@NonNull String from,
                          @NonNull File toFile)
                  throws IOException,
                         InvalidContentTypeException {
    return downloadToStream(from, toFile, null);
  }

  public boolean downloadToStream(@NonNull String from,
                                  @NonNull File toFile,
                                  @Nullable OutputStream outputStream)
                  throws IOException,
                         InvalidContentTypeException {
    return downloadWithHeaders(from, toFile, outputStream, null);
  }

  @SuppressLint("NewApi")
  public boolean downloadWithHeaders(@NonNull String from,
                                     @NonNull File toFile,
                                     @Nullable OutputStream outputStream,
                                     @Nullable List<? extends Header> headers)
                  throws IOException,
                         InvalidContentTypeException {
    // Resume is off, so the offset is 0 and no Range header is sent; an existing target is
    // truncated to zero length before writing.
    return downloadResumable(from, toFile, outputStream, headers, false);
  }

  @SuppressLint("NewApi")
  public boolean downloadResumable(@NonNull final String from,
                                   @NonNull final File toFile,
                                   @Nullable final OutputStream passedOutputStream,
                                   @Nullable List<? extends Header> headers,
                                   boolean partFileExists)
                  throws IOException,
                         InvalidContentTypeException {

    if (from == null || toFile == null) {
      throw new IllegalArgumentException("url and to properties must be non-null: "
                                           + from + ", "
                                           + toFile);
    }

    state = State.STARTED;
    InputStream inputStream = null;
    long contentLength;

    try {
      URL url = new URL(from);
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

      urlConnection.setConnectTimeout((int) connectTimeout);
      urlConnection.setReadTimeout((int) readTimeout);

      File destinationFile;

      if (useTempFile) {
        destinationFile = getPartFile(toFile);
      } else {
        destinationFile = toFile;
      }

      long offset = 0;

      // The last parameter acts as the resume flag: the byte count already in the target becomes
      // the requested start only when it is true and the file exists.
      if (partFileExists) {
        if (destinationFile.exists()) {
          offset = destinationFile.length();
        }
      }

      // The request is actually sent inside openStream; HttpURLConnection usually throws an
      // IOException from getInputStream for statuses of 400 and above, before the status check
      // below runs.
      inputStream = openStream(urlConnection, from, headers, offset);

      int mStatusCode = urlConnection.getResponseCode();

      // 200 means the server sent the whole body and 206 means only the requested range; anything
      // else, such as an unfollowed redirect, is rejected.
      boolean okay = mStatusCode == HttpURLConnection.HTTP_OK;
      boolean partial = mStatusCode == HttpURLConnection.HTTP_PARTIAL;
      if (!okay && !partial)
        throw new InvalidResponseCodeException(mStatusCode, "invalid response");

      String contentType = urlConnection.getContentType();

      if (contentType == null) {
        contentType = null;
      }

      if (acceptedContentTypes != null) {
        if (contentType == null || !matchesContentType(contentType)) {
          throw new InvalidContentTypeException(contentType);
        }
      }

      // The text header block is written before any body bytes, so the stream receives headers
      // first and then raw content.
      if (passedOutputStream != null) {
        writeResponseHeaders(urlConnection, passedOutputStream);
      }

      String rangeHeader = urlConnection.getHeaderField("Content-Range");

      ContentRangeResponse range = null;
      if (rangeHeader != null) {
        range = ContentRangeResponse.parse(rangeHeader);
      }
      // A 206 reply is unusable without Content-Range; a 200 reply that carries one is still
      // parsed and used.
      if (partial && range == null) {
        throw new IllegalStateException("range invalid");
      }

      // The total length comes from Content-Range when present, otherwise from Content-Length.

      if (range != null) {
        // Content-Range gives the full resource size, whereas Content-Length on a 206 counts only
        // the remaining bytes; getContentLength returns -1 when the length is unknown.
        contentLength = range.total;
      } else {
        contentLength = urlConnection.getContentLength();
      }

      // Without Content-Range the body starts at byte 0, so a 200 reply to a Range request
      // restarts the download from the beginning.
      long initialByte = 0;
      if (range != null)
        initialByte = range.start;

      // The requested offset is checked against the total: 2000 bytes already on disk with a total
      // of 1234 throws. The check is skipped when the length is -1.
      if (contentLength >= 0 && offset > contentLength) {
        throw new IllegalStateException("initial byte: " + offset +
                                        "greater than content length: " +
                                        contentLength);
      }

      // From here on, offset follows what the server actually sends, not what was requested.
      offset = initialByte;

      // Cuts off anything past the server's start, so the file holds exactly the prefix that
      // precedes the incoming bytes; writeBytesAt writes only at or before the current end.
      if (destinationFile.length() > offset) {
        RandomAccessFile truncated = new RandomAccessFile(destinationFile, "rw");
        try {
          truncated.setLength(offset);
        } finally {
          truncated.close();
        }
      }

      byte[] bytes = new byte[bufferSize];
      int lengthRead;

      eventListener.onEvent(new DownloadEvent("download_start", 0.0));

      // Next progress level that must be reached before another download_progress_update fires.
      double progressThresholdSum = progressThreshold;
      double entryProgress;

      while (!stopRequested) {
        lengthRead = inputStream.read(bytes);
        if (lengthRead == -1) {
          // An early end of stream throws FileNotFoundException, an IOException that is rethrown
          // unchanged; with an unknown length (-1), any end of stream counts as success.
          if (contentLength >= 0 && offset != contentLength) {
            throw new FileNotFoundException("input stream incomplete");
          }
          break;
        }

        // Each chunk opens, seeks, writes and closes the file, so bytes already written survive a
        // later failure, and that is what a resumed download builds on.
        if (!writeBytesAt(destinationFile, bytes, (int) offset, lengthRead)) {
          throw new IllegalStateException("failure to write bytes to disk: " + destinationFile);
        }

        if (passedOutputStream != null) {
          passedOutputStream.write(bytes, 0, lengthRead);
          passedOutputStream.flush();
        }

        offset += lengthRead;

        // With an unknown length of -1 the ratio is negative, so no progress events fire; with a
        // length of 0, double division gives Infinity rather than an exception.
        entryProgress = (double) offset / contentLength;

        if (entryProgress < progressThresholdSum)
          continue;

        eventListener.onEvent(new DownloadEvent("download_progress_update", entryProgress));

        // Rounds up to the next whole step: with a step of 0.05 and progress 0.123, (int)(2.46) +
        // 1 = 3 gives a next level of 0.15, so one large chunk that crosses several steps fires
        // only one event.
        progressThresholdSum = progressThreshold * ((int) (entryProgress / progressThreshold) + 1);
      }

      if (stopRequested) {
        state = State.STOPPED_ON_REQUEST;
        eventListener.onEvent(new DownloadEvent("download_stopped", (double) offset / contentLength));

        return false;
      }

      // rename part file if necessary

      if (useTempFile && destinationFile != null) {
        // A failed rename leaves the .part file in place, fires download_error and returns false
        // while state stays STARTED.
        if (!destinationFile.renameTo(toFile)) {
          eventListener.onEvent(new DownloadEvent("download_error"));
          return false;
        }
      }

      state = State.FINISHED;
      eventListener.onEvent(new DownloadEvent("download_complete", 1.0));

      return true;
    } catch (Exception e) {
      // Every failure sets the state and fires download_error before rethrowing;
      // InvalidContentTypeException and IOException pass through unchanged, and anything else is
      // wrapped in an IOException. The cause is attached only on API 9 and up, where that
      // constructor exists.
      state = State.STOPPED_ON_EXCEPTION;
      eventListener.onEvent(new DownloadEvent("download_error"));

      if (e instanceof InvalidContentTypeException) {
        throw (InvalidContentTypeException) e;
      }
      if (e instanceof IOException) {
        throw (IOException) e;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        throw new IOException(e);
      } else {
        throw new IOException(e.getMessage());
      }
    } finally {
      // On every path the input stream is closed and the caller's stream is flushed and closed, so
      // that stream cannot be reused afterwards; failures here are only logged.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          logger.log("JSAFileDownloader", "error closing input stream", e);
        }
      }

      if (passedOutputStream != null) {
        try {
          passedOutputStream.flush();
        } catch (Exception e) {
          logger.log("JSAFileDownloader", "error flushing output stream", e);
        }

        try {
          passedOutputStream.close();
        } catch (Exception e) {
          logger.log("JSAFileDownloader", "error closing output stream", e);
        }
      }
    }
  }

  /**
   * For example, /data/x.zip maps to /data/x.zip.part, which lets callers find or delete a
   * leftover temporary file.
   */
  public File getPartFile(File file) {
    return new File(getPartPath(file.getAbsolutePath()));
  }

  ////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  ////////////////////////////////////////////////////////////

  protected InputStream openStream(@NonNull HttpURLConnection urlConnection, @NonNull String from, @Nullable List<? extends Header> headers, long offset) throws InvalidClientProtocolException, IOException {


    // Caller headers are set first, so Range and Connection set below replace any caller values
    // with the same name.
    if (headers != null) {
      for (Header header : headers) {
        urlConnection.setRequestProperty(header.getName(), header.getValue());
      }
    }
    if (offset != 0) {
      // Asks for an open-ended range, for example "bytes=2000-" to fetch everything from byte 2000
      // on.
      urlConnection.setRequestProperty("Range", "bytes=" + offset + "-");
    }

    urlConnection.setRequestProperty("Connection", "close");


    // getInputStream connects and sends the request, so every request property must be set before
    // this call.
    return urlConnection.getInputStream();
  }

  @Deprecated
  protected String getPartPath(String absolutePath) {
    return absolutePath + ".part";
  }

  private boolean matchesContentType(String contentType) {
    if (acceptedContentTypes != null) {

      for (String acceptedContentType : acceptedContentTypes) {
        // Matching is a case-sensitive substring test, so "text/html; charset=utf-8" matches the
        // entry "text/html".
        if (contentType.contains(acceptedContentType)) {
          return true;
        }
      }

      return false;
    }

    return true;
  }

  private static boolean writeBytesAt(File file, byte[] bytes, int offset, int length) throws IOException {
    if (bytes == null) {
      throw new IllegalArgumentException("bytes invalid");
    }

    if (offset < 0) {
      throw new IllegalArgumentException("invalid offset: " + offset);
    }

    if (length < 0) {
      throw new IllegalArgumentException("invalid count: " + length);
    }

    // Refuses any write that would leave a gap: the file must exist unless offset is 0, and offset
    // may not pass its current length. An offset equal to the length appends, and "rw" mode
    // creates a missing file.
    if (!file.exists() && offset != 0) {
      return false;
    }

    // make sure the file is at least as large as offset
    if (offset > file.length()) {
      return false;
    }


    RandomAccessFile f = new RandomAccessFile(file, "rw");

    try {
      f.seek(offset);
      f.write(bytes, 0, length);
    } finally {
      f.close();
    }

    return true;
  }

  private void writeResponseHeaders(HttpURLConnection connection, OutputStream writer) throws IOException {
    StringBuilder responseLineMutable = new StringBuilder();


    int mStatusCode = connection.getResponseCode();
    String mStatusMessage = connection.getResponseMessage();
    // The status line is always labelled HTTP/1.1 whatever version the server used.
    responseLineMutable.append("HTTP/1.1")
                       .append(" ")
                       .append(Integer.toString(mStatusCode))
                       .append(" ")
                       .append(mStatusMessage)
                       .append("\n");
    for (Map.Entry<String, List<String>> x : connection.getHeaderFields().entrySet()) {
      // Each value is a List, so it is written with its toString form, for example "Content-Type:
      // [text/html]".
      responseLineMutable.append(x.getKey()).append(": ").append(x.getValue()).append("\n");
    }
    responseLineMutable.append("\n");

    // The blank line appended above ends the header block; getBytes uses the platform default
    // charset.
    byte[] lineBytes = responseLineMutable.toString().getBytes();
    writer.write(lineBytes, 0, lineBytes.length);
  }
}
