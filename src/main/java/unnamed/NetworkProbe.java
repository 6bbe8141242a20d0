/*
 * Tests a local SOCKS5 proxy port by tunnelling TLS connections through it, either to learn an
 * egress IP address or to time HTTP probes. runWithSocket opens a socket and keeps it in the
 * shared openSockets set under lock while a task runs on it. connectThroughSocks negotiates SOCKS5
 * and a TLS handshake on port 443. probeHttp and readLine send a GET and check the response head.
 * Deadlines are System.nanoTime values turned into socket timeouts by remainingTimeoutMs.
 * ensureNotCancelled aborts work when the caller's check fires or the shared generation value has
 * changed since the call began.
 */
package unnamed;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class NetworkProbe {
  public static final NetworkProbe INSTANCE = new NetworkProbe();
  /**
   * Read and compared under lock; any change between a probe's start and a later check makes
   * ensureNotCancelled throw.
   */
  public static long generation;
  public static final Object lock = new Object();
  /**
   * Sockets currently held by runWithSocket, added and removed only while holding lock.
   */
  public static final LinkedHashSet openSockets = new LinkedHashSet();
  /**
   * Ports with a delay measurement in progress; measureDelay refuses a second concurrent
   * measurement on the same port.
   */
  public static final LinkedHashSet activePorts = new LinkedHashSet();
  /**
   * Single thread that runs the close tasks scheduled by runWithSocket.
   */
  public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));

  public static long getGeneration() {
    synchronized (lock) {
      return generation;
    }
  }

  /**
   * Connects to the proxy on the loopback address at proxyPort, optionally authenticates with the
   * user and password pair in config, asks the proxy to CONNECT to host on port 443, then layers
   * TLS over the same socket. Reads go through a TimeoutInputStream built from the socket and
   * deadline. Any unexpected reply byte goes to Log2 and the method returns null.
   */
  public static SSLSocket connectThroughSocks(Socket socket, int proxyPort, Pair config, String host, long deadline, SSLSocketFactory sslFactory) throws IOException {
    socket.connect(new InetSocketAddress("127.0.0.1", proxyPort), remainingTimeoutMs(deadline));
    InputStream rawInput = socket.getInputStream();
    TimeoutInputStream timeoutInput = new TimeoutInputStream(socket, deadline, rawInput);
    DataInputStream input = new DataInputStream(timeoutInput);
    OutputStream output = socket.getOutputStream();
    // Method 0 is no authentication and 2 is username/password; the proxy must echo the same byte
    // back.
    byte method = (byte) (config == null ? 0 : 2);
    // SOCKS5 greeting offering a single method: no authentication or username/password
    output.write(new byte[]{(byte) 5, (byte) 1, method});
    output.flush();
    if (input.readUnsignedByte() == 5 && input.readUnsignedByte() == method) {
      if (config != null) {
        String user = (String) config.first;
        String password = (String) config.second;
        Charset charset = Encodings.DEFAULT;
        byte[] userBytes = user.getBytes(charset);
        userBytes.getClass();
        byte[] passwordBytes = password.getBytes(charset);
        passwordBytes.getClass();
        // Each field is sent after a single length byte, so both must be 1 to 255 bytes long.
        if (1 > userBytes.length || userBytes.length >= 256) {
          Log2.requireFailed("Failed requirement.");
          return null;
        }
        if (1 > passwordBytes.length || passwordBytes.length >= 256) {
          Log2.requireFailed("Failed requirement.");
          return null;
        }
        // Request layout is version 1, user length, user, password length, password; user "ab"
        // with password "xyz" gives 1,2,'a','b',3,'x','y','z'.
        byte[] authRequest = ByteArrays.concat(ByteArrays.concat(ByteArrays.concat(new byte[]{1, (byte) userBytes.length}, userBytes), new byte[]{(byte) passwordBytes.length}), passwordBytes);
        output.write(authRequest);
        output.flush();
        // The reply must be version 1 with status 0.
        if (!(input.readUnsignedByte() == 1 && input.readUnsignedByte() == 0)) {
          Log2.illegalState("Check failed.");
          return null;
        }
      }
      // For this host the CONNECT uses address type 1 with octets parsed from the part of the
      // jservice.panel.address property before ':'. Other hosts use type 3, a length-prefixed
      // ASCII name.
      if (host.equals("app.vendor.example")) {
        Iterable octets = Strings.split(Strings.substringBefore(System.getProperty("jservice.panel.address", ""), ':'), new char[]{'.'});
        ArrayList parsedOctets = new ArrayList(CollectionUtils.sizeOrDefault(octets));
        for (String octet : (Iterable<String>) octets) {
          // A value such as 200 casts to byte -56 but keeps the bit pattern 0xC8 on the wire.
          parsedOctets.add((byte) Integer.parseInt(octet));
        }
        byte[] addressBytes = new byte[parsedOctets.size()];
        int i = 0;
        for (Object b : parsedOctets) {
          addressBytes[i++] = ((Number) b).byteValue();
        }
        // Version 5, command 1, reserved 0, type 1, address, then port bytes 1 and 0xBB, which is
        // 443 big-endian (1*256+187).
        output.write(ByteArrays.concat(ByteArrays.concat(new byte[]{5, 1, 0, 1}, addressBytes), new byte[]{1, (byte) 0xBB}));
      } else {
        byte[] hostBytes = host.getBytes(Encodings.ASCII);
        hostBytes.getClass();
        output.write(ByteArrays.concat(ByteArrays.concat(new byte[]{5, 1, 0, 3, (byte) hostBytes.length}, hostBytes), new byte[]{1, (byte) 0xBB}));
      }
      output.flush();
      // The reply must be version 5, status 0 and reserved 0 before the bound address follows.
      if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0 || input.readUnsignedByte() != 0) {
        Log2.illegalState("Check failed.");
        return null;
      }
      int addressType = input.readUnsignedByte();
      // Length of the bound address in the reply, by address type
      int bndLen;
      switch (addressType) {
        case 1 -> bndLen = 4;
        case 3 -> bndLen = input.readUnsignedByte();
        case 4 -> bndLen = 16;
        default -> {
          Log2.illegalState("SOCKS address");
          return null;
        }
      }
      // Skips the bound address plus its two port bytes, so the next byte read is tunnelled data
      // and the TLS handshake starts cleanly.
      input.readFully(new byte[bndLen + 2]);
      // autoClose true makes closing the SSL socket also close the proxy socket; host is used for
      // name checking.
      Socket tunneled = sslFactory.createSocket(socket, host, 443, true);
      tunneled.getClass();
      SSLSocket sslSocket = (SSLSocket) tunneled;
      // The handshake and later reads get whatever time is left before deadline, capped at 10 s.
      sslSocket.setSoTimeout(remainingTimeoutMs(deadline));
      SSLParameters sslParameters = sslSocket.getSSLParameters();
      // HTTPS endpoint identification makes the handshake reject a certificate that does not match
      // host.
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      sslSocket.setSSLParameters(sslParameters);
      sslSocket.startHandshake();
      return sslSocket;
    } else {
      Log2.illegalState("Check failed.");
      return null;
    }
  }

  /**
   * Accepts only the usages general, gaming and iran-ip; any other value passes a fixed message to
   * Log2.requireFailed and returns null. Picks the host and path for the usage and runs an
   * EgressIpProbe through runWithSocket with a 5000 ms timeout, returning its string result.
   */
  public static String checkConnection(int port, Pair config, String usage, CancelSignal cancelSignal) throws IOException {
    SocketFactory factory = SSLSocketFactory.getDefault();
    factory.getClass();
    SSLSocketFactory sslFactory = (SSLSocketFactory) factory;
    usage.getClass();
    if (!Lists.listOf(new String[]{"general", "gaming", "iran-ip"}).contains(usage)) {
      Log2.requireFailed("\u0646\u0648\u0639 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
      return null;
    } else {
      String host = usage.equals("iran-ip") ? "app.vendor.example" : "api.ipify.org";
      String path = usage.equals("iran-ip") ? "/api/app/v1/diagnostics/ip" : "/";
      if (host.equals("")) {
        path.equals("/generate_204");
      }

      String result;
      // Both branches build the same probe; the second only confirms that the host and path pair
      // is the expected one.
      if (host.equals("api.ipify.org") && path.equals("/")) {
        result = (String) runWithSocket(5000L, cancelSignal, new EgressIpProbe(port, config, host, sslFactory, path));
      } else {
        if (!host.equals("app.vendor.example")) {
          Log2.requireFailed("Failed requirement.");
          return null;
        }

        path.equals("/api/app/v1/diagnostics/generate_204");
        if (!path.equals("/api/app/v1/diagnostics/ip")) {
          Log2.requireFailed("Failed requirement.");
          return null;
        }

        result = (String) runWithSocket(5000L, cancelSignal, new EgressIpProbe(port, config, host, sslFactory, path));
      }

      return result;
    }
  }

  /**
   * Sends one GET over the TLS socket and reads the response head through readLine. One shared
   * Counter caps the whole head at 16384 bytes. The result is true only when the status line is
   * HTTP/1.1 with expectedStatus and no Connection header lists close. A mismatched status fails
   * the check. So does any Transfer-Encoding header, or, for 204, a Content-Length other than 0.
   * The body is not read here.
   */
  public static boolean probeHttp(SSLSocket socket, String host, String path, int expectedStatus, boolean keepAlive, long deadline) throws IOException {
    String version = keepAlive ? "HTTP/1.1" : "HTTP/1.0";
    String connection = keepAlive ? "keep-alive" : "close";
    OutputStream outputStream = socket.getOutputStream();
    byte[] requestBytes = ("GET " + path + " " + version + "\r\nHost: " + host + "\r\nConnection: " + connection + "\r\n\r\n").getBytes(Encodings.ASCII);
    requestBytes.getClass();
    outputStream.write(requestBytes);
    socket.getOutputStream().flush();
    InputStream inputStream = socket.getInputStream();
    Counter counter = new Counter();
    // "HTTP/1.1 204 No Content" splits into [HTTP/1.1, 204, No, Content]; element 1 is compared
    // with expectedStatus as text.
    List statusLine = Strings.split(readLine(counter, socket, deadline, inputStream), new char[]{' '});
    if (statusLine.size() >= 2
            && Lists.listOf(new String[]{"HTTP/1.0", "HTTP/1.1"}).contains(statusLine.get(0))
            && Objects2.areEqual(statusLine.get(1), String.valueOf(expectedStatus))) {
      boolean persistent = Objects2.areEqual(statusLine.get(0), "HTTP/1.1");
      String line;
      // Header lines are read until the empty line that ends the head.
      while ((line = readLine(counter, socket, deadline, inputStream)).length() != 0) {
        if (Strings.startsWith(line, "Transfer-Encoding:", true)) {
          Log2.illegalState("Check failed.");
          return false;
        }
        if (Strings.startsWith(line, "Connection:", true)) {
          // "Connection: keep-alive, close" splits into " keep-alive" and " close"; trimming
          // matches close and clears persistent.
          List segments = Strings.split(Strings.substringAfter(line, ':'), new char[]{','});
          boolean hasClose = false;
          if (!segments.isEmpty()) {
            for (String segment : (List<String>) segments) {
              if (Objects2.areEqual(Strings.trim(segment).toString(), "close")) {
                hasClose = true;
                break;
              }
            }
          }
          if (hasClose) persistent = false;
        }
        if (expectedStatus == 204
                && Strings.startsWith(line, "Content-Length:", true)
                && !Objects2.areEqual(Strings.trim(Strings.substringAfter(line, ':')).toString(), "0")) {
          Log2.illegalState("Check failed.");
          return false;
        }
      }
      return persistent;
    } else {
      Log2.illegalState("Check failed.");
      return false;
    }
  }

  /**
   * Reads one byte at a time until LF and returns the text without a trailing CR. Each byte value
   * becomes one char of the same code. bytesRead is shared across calls, so the 16384 limit covers
   * every line read with the same counter.
   */
  public static final String readLine(Counter bytesRead, SSLSocket socket, long deadline, InputStream inputStream) throws IOException {
    StringBuilder buffer = new StringBuilder();
    while (true) {
      bytesRead.value++;
      if (bytesRead.value > 16384) {
        Log2.illegalState("Check failed.");
        return null;
      }
      // Resets the timeout before each read, so the total wait stays bounded by deadline rather
      // than by a fixed per-read timeout.
      socket.setSoTimeout(remainingTimeoutMs(deadline));
      int next = inputStream.read();
      // -1 means the peer closed before a full line arrived.
      if (next < 0) {
        Log2.illegalState("Check failed.");
        return null;
      }
      if (next == 10) {
        String line = buffer.toString();
        return Strings.removeSuffix(line, "\r");
      }
      buffer.append(((char) next));
    }
  }

  /**
   * Times probes through the proxy at port and returns a DelayResult for the first target that
   * yields a sample, using the smallest sample. The call has a 10 s budget, and each target gets a
   * slice of at most 5 s within it. Each attempt runs through runWithSocket with a
   * ProbeAttemptTask that shares the attempts counter, samples, log and flags with this loop.
   */
  public static DelayResult measureDelay(int port, Pair config, String usage, CancelCheck cancelCheck) throws IOException {
    SocketFactory factory = SSLSocketFactory.getDefault();
    factory.getClass();
    SSLSocketFactory sslFactory = (SSLSocketFactory) factory;
    usage.getClass();
    if (!Lists.listOf(new String[]{"general", "gaming", "iran-ip"}).contains(usage)) {
      Log2.requireFailed("\u0646\u0648\u0639 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
      return null;
    } else {
      List targets;
      if (usage.equals("iran-ip")) {
        targets = Lists.listOf(new ProbeTarget("main", "app.vendor.example", "/api/app/v1/diagnostics/generate_204"));
      } else {
        targets = Lists.listOf(new ProbeTarget[]{
                new ProbeTarget("gstatic", "", "/generate_204"),
                new ProbeTarget("google", "", "/generate_204")
        });
      }
      // A concurrent call on the same port throws IllegalStateException; the finally block removes
      // the port on every exit path.
      synchronized (lock) {
        if (!activePorts.add(port)) throw new IllegalStateException("Delay measurement already active on this port");
      }

      try {
        // Read once, so a generation change at any point during the run cancels it.
        long generationAtStart = getGeneration();
        long startNanos = System.nanoTime();
        long budgetDeadline = startNanos + TimeUnit.MILLISECONDS.toNanos(10000L);
        FlagHolder timedOut = new FlagHolder();
        List log = new ArrayList();

        for (ProbeTarget target : (List<ProbeTarget>) targets) {
          String host = target.host;

          ensureNotCancelled(generationAtStart, cancelCheck);
          // With 8 s of budget left the slice is 5 s; with 3 s left it is 3 s.
          long attemptDeadline = Math.min(budgetDeadline, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(5000L));
          Counter attempts = new Counter();
          List samples = new ArrayList();
          AtomicBoolean aborted = new AtomicBoolean(false);

          // Retries until two attempts are counted or this target's time slice runs out
          while (attempts.value < 2) {
            ensureNotCancelled(generationAtStart, cancelCheck);
            if (System.nanoTime() >= attemptDeadline) {
              timedOut.enabled = true;
              break;
            }
            Attempt attempt = new Attempt();
            attempt.deadline = attemptDeadline;
            try {
              long timeout = remainingTimeoutMs(attemptDeadline);
              runWithSocket(timeout, cancelCheck, new ProbeAttemptTask(attempts, generationAtStart, cancelCheck, attemptDeadline, timedOut, attempt, port, config, host, sslFactory, target, samples, log, aborted));
            } catch (Exception e) {
              ensureNotCancelled(generationAtStart, cancelCheck);
              // A socket timeout, an abort set by the task or a passed slice marks the run as
              // timed out. Other exceptions are swallowed and the loop tries again, but a
              // cancellation from the check above propagates.
              if (aborted.get() || e instanceof SocketTimeoutException || System.nanoTime() >= attempt.deadline) {
                timedOut.enabled = true;
              }
            }
          }
          ensureNotCancelled(generationAtStart, cancelCheck);
          // A target with no samples falls through to the next one.
          if (samples.isEmpty()) {
            continue;
          }
          Iterator sampleIterator = samples.iterator();
          if (!sampleIterator.hasNext()) {
            throw new NoSuchElementException();
          }
          // Takes the minimum by compareTo; samples [120, 95, 130] give 95.
          Comparable best = (Comparable) sampleIterator.next();
          while (sampleIterator.hasNext()) {
            Comparable candidate = (Comparable) sampleIterator.next();
            if (best.compareTo(candidate) > 0) {
              best = candidate;
            }
          }
          // Returning here means later targets are tried only when earlier ones gave no sample;
          // the third argument is true when the target host is empty, and the elapsed time is in
          // ms.
          return new DelayResult(((Number) best).longValue(), target.name, host.equals(""), samples.size(), attempts.value,
                  timedOut.enabled, (System.nanoTime() - startNanos) / 1000000L, CollectionUtils.toList(log));
        }
        // No target gave a sample: a timeout anywhere yields SocketTimeoutException, otherwise a
        // plain IOException.
        ensureNotCancelled(generationAtStart, cancelCheck);
        if (timedOut.enabled) {
          throw new SocketTimeoutException("Delay budget exhausted");
        }
        throw new IOException("Delay measurement failed");
      } finally {
        synchronized (lock) {
          activePorts.remove(port);
        }
      }
    }
  }

  public static String validatePublicIp(String input) {
    String address = Strings.trim(input).toString();
    List segments = Strings.split(address, new char[]{'.'});

    if (segments.size() == 4) {
      if (!segments.isEmpty()) {
        for (String segment : (List<String>) segments) {
          // Allows 0 or one to three digits without a leading zero, so 01 fails; 256 to 999 match
          // and are caught by the > 255 test.
          Pattern pattern = Pattern.compile("0|[1-9][0-9]{0,2}");
          pattern.getClass();
          segment.getClass();
          if (!pattern.matcher(segment).matches() || Integer.parseInt(segment) > 255) {
            Log2.requireFailed("Failed requirement.");
            return null;
          }
        }
      }

      int first = Integer.parseInt((String) segments.get(0));
      int second = Integer.parseInt((String) segments.get(1));

      if (!Lists.listOf(new Integer[]{0, 10, 127}).contains(first)
              && first < 224
              && (first != 169 || second != 254)
              && (first != 172 || 16 > second || second >= 32)
              && (first != 192 || second != 168)
              && (first != 100 || 64 > second || second >= 128)
              && (first != 198 || 18 > second || second >= 20)) {
        return address;
      } else {
        Log2.requireFailed("Failed requirement.");
        return null;
      }
    } else {
      Log2.requireFailed("Failed requirement.");
      return null;
    }
  }

  /**
   * Converts a nanoTime deadline into a millisecond timeout clamped to 1..10000; 2.5e9 ns left
   * gives 2500, and 300 µs left gives 1 because 0 would mean no timeout to setSoTimeout. A passed
   * deadline throws instead.
   */
  public static int remainingTimeoutMs(long deadline) throws SocketTimeoutException {
    long remaining = deadline - System.nanoTime();
    if (remaining <= 0L) {
      throw new SocketTimeoutException("Probe deadline");
    } else {
      long millis = remaining / 1000000L;
      return (int) (millis < 1L ? 1L : (millis > 10000L ? 10000L : millis));
    }
  }

  /**
   * Throws when the caller's check returns true or the generation differs from the value read at
   * start.
   */
  public static void ensureNotCancelled(long expectedGeneration, CancelCheck cancelCheck) {
    if ((Boolean) cancelCheck.compute() || getGeneration() != expectedGeneration) {
      throw new CancellationException("Probe cancelled");
    }
  }

  /**
   * Runs task on a fresh unconnected socket and closes the socket whether the task returns or
   * throws. timeoutMs must be 1..20000. The socket stays in openSockets while the task runs.
   */
  public static Object runWithSocket(long timeoutMs, CancelCheck cancelCheck, SocketTask task) throws IOException {
    if (1L > timeoutMs || timeoutMs >= 20001L) {
      Log2.requireFailed("Failed requirement.");
      return null;
    } else {
      long generationAtStart = getGeneration();
      Closeable socket = SocketChannel.open().socket();
      Object result;
      try {
        LinkedHashSet sockets = openSockets;
        Object monitor = lock;
        synchronized (monitor) {
          // Cancellation is checked before registering, so a cancelled run never starts its task.
          ensureNotCancelled(generationAtStart, cancelCheck);
          sockets.add(socket);
        }

        // Closes the socket if the task outlives its timeout
        Future timer = scheduler.schedule(new CloseTask(5, socket), timeoutMs, TimeUnit.MILLISECONDS);
        try {
          result = task.invoke(socket);
        } catch (Throwable t) {
          // On failure the timer is cancelled and the socket unregistered before rethrowing; the
          // outer catch then closes it.
          timer.cancel(false);
          synchronized (lock) {
            openSockets.remove(socket);
          }
          throw t;
        }
        timer.cancel(false);

        synchronized (monitor) {
          sockets.remove(socket);
        }
      } catch (Throwable t) {
        Closer2.closeFinally(socket, t);
        throw t;
      }
      // Reached only on success; the socket is closed before the result is returned.
      socket.close();
      return result;
    }
  }
}
