/*
 * Hosts a video player page inside a locked-down WebView and drives it from Java. The page and its
 * scripts come from bundled assets under a fixed HTTPS asset origin. Cross-origin HTTPS media can
 * be fetched directly, or through a native transport on the "/shaka/media" route when custom
 * Referer or User-Agent headers are needed. After a single start call, a main-thread poll
 * evaluates page JavaScript every 300 ms. It sends the configuration until the page accepts it,
 * then forwards each changed state to the Listener and reports timeouts or errors through one
 * failure callback. Commands issued before the page is ready are dropped, except resize mode and
 * play/pause intent, which the poll reapplies.
 */
package com.velnorex.tv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Hosts Shaka Player playback from bundled assets inside a restricted WebView. */
@SuppressLint("SetJavaScriptEnabled")
public final class ShakaWebView extends WebView {

  /**
   * Receives raw player state objects, but only when the serialized state differs from the last
   * one sent.
   */
  public interface Listener {
    void onState(JSONObject state);

    /**
     * Called at most once, because fail sets the failed flag before calling it and returns early
     * once that flag is set.
     */
    void onFailure();
  }

  /**
   * Serves as both the page origin and the filter: permission requests and asset routes must match
   * it, and media URLs on this host are rejected.
   */
  private static final String ASSET_HOST = "appassets.androidplatform.net";
  private static final String PAGE_PATH = "/shaka/index.html";
  private static final String PAGE_URL = "https://" + ASSET_HOST + PAGE_PATH;
  private static final long POLL_MS = 300L;
  /**
   * Covers both page startup and the time until the first frame (or audio-only playback) appears.
   * play() can re-arm it after a pause.
   */
  private static final long INITIAL_LOAD_TIMEOUT_MS = 12_000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable poll = this::pollState;
  private Listener listener;
  private String pendingConfiguration;
  /**
   * Volatile because shouldInterceptRequest reads it off the UI thread while start and release
   * change it on the main thread.
   */
  @Nullable private volatile ShakaMediaTransport mediaTransport;
  private boolean pageReady;
  private boolean mediaReady;
  private boolean failed;
  private boolean released;
  private boolean rendererGone;
  private boolean evaluationPending;
  /**
   * Zero means start has not run yet. Any nonzero value makes later start calls no-ops.
   */
  private long deadline;
  private String resizeMode = "contain";
  private boolean playWhenReady = true;
  /**
   * Holds the last raw result string, so an identical poll result does not produce a duplicate
   * onState.
   */
  private String lastReportedState;

  /**
   * Disables focus, touch and accessibility, and turns off file, content and DOM storage access.
   * RendererAwareClient is chosen on API 26 and later, where onRenderProcessGone exists.
   */
  public ShakaWebView(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    setBackgroundColor(Color.BLACK);
    setFocusableInTouchMode(false);
    setFocusable(false);
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    WebSettings webSettings = getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
    webSettings.setAllowFileAccess(false);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setAllowContentAccess(false);
    webSettings.setDomStorageEnabled(false);
    webSettings.setGeolocationEnabled(false);
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);
    setWebViewClient(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new RendererAwareClient() : new AssetClient());
    setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onPermissionRequest(PermissionRequest request) {
            // Grants the request only when the player is live, the request comes from the asset
            // origin, and it asks for exactly one resource: protected media ID.
            String[] resources = request.getResources();
            if (released
                || failed
                || !isAssetOrigin(request.getOrigin())
                || resources.length != 1
                || !PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resources[0])) {
              request.deny();
              return;
            }
            request.grant(resources);
          }

          @Override
          public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true consumes every page console message so none reach the default log.
            return true;
          }
        });
  }

  /**
   * requestHeaders must be non-null; a null map throws inside the try and ends in fail(). For
   * example, {Referer: r} creates a native transport, sets nativeMedia to true and sends empty
   * headers to the page. {Authorization: a} sends that header to the page and sets nativeMedia to
   * false.
   */
  public void start(
      String url, Map<String, String> requestHeaders, @Nullable JSONObject clearKeys) {
    if (released || failed || deadline != 0) return;
    if (url == null || !isMediaUri(Uri.parse(url))) {
      fail();
      return;
    }
    try {
      JSONObject configuration = new JSONObject();
      configuration.put("url", url);
      for (String key : requestHeaders.keySet()) {
        if ("referer".equalsIgnoreCase(key) || "user-agent".equalsIgnoreCase(key)) {
          mediaTransport = new ShakaMediaTransport(url, requestHeaders);
          break;
        }
      }
      configuration.put("nativeMedia", mediaTransport != null);
      configuration.put("headers", new JSONObject(mediaTransport == null ? requestHeaders : Collections.emptyMap()));
      configuration.put("clearKeys", clearKeys == null ? new JSONObject() : clearKeys);
      pendingConfiguration = configuration.toString();
      // The deadline is set before loading so the first poll, posted immediately, already has a
      // timeout to check.
      deadline = SystemClock.uptimeMillis() + INITIAL_LOAD_TIMEOUT_MS;
      loadUrl(PAGE_URL);
      handler.post(poll);
    } catch (JSONException | RuntimeException exception) {
      fail();
    }
  }

  public void play() {
    // While paused before media is ready and after the page is ready, pollState suspends the
    // timeout. Resuming therefore starts a fresh 12-second window instead of failing at once on an
    // expired deadline.
    if (!playWhenReady && !mediaReady && deadline != 0) {
      deadline = SystemClock.uptimeMillis() + INITIAL_LOAD_TIMEOUT_MS;
    }
    playWhenReady = true;
    runCommand("player.play();");
  }

  public void pause() {
    playWhenReady = false;
    runCommand("player.pause();");
  }

  public void seekTo(double seconds) {
    // Written as !(seconds >= 0) so that NaN is rejected together with negative values. Infinity
    // is checked separately.
    if (!(seconds >= 0) || Double.isInfinite(seconds)) return;
    runCommand("player.seek(" + seconds + ");");
  }

  public void resize(String nextResizeMode) {
    if (!"contain".equals(nextResizeMode)
        && !"cover".equals(nextResizeMode)
        && !"fill".equals(nextResizeMode)) return;
    // Stored even before the page is ready, so pollState can send or reapply the latest mode.
    resizeMode = nextResizeMode;
    runCommand("player.resize(" + JSONObject.quote(nextResizeMode) + ");");
  }

  public void selectTrack(String kind, int index) {
    // Not remembered, so a track selection made before the page is ready is lost.
    runCommand("player.selectTrack(" + JSONObject.quote(kind) + "," + index + ");");
  }

  /**
   * Idempotent. The finally block detaches and destroys the view even if closing the transport
   * throws. stopLoading and onPause are skipped when the renderer process is already gone.
   */
  public void release() {
    if (released) return;
    released = true;
    listener = null;
    pendingConfiguration = null;
    handler.removeCallbacks(poll);
    ShakaMediaTransport transport = mediaTransport;
    mediaTransport = null;
    try {
      if (transport != null) transport.close();
      if (!rendererGone) {
        stopLoading();
        super.onPause();
      }
    } finally {
      if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
      destroy();
    }
  }

  /** Polls the page for player state, sending the pending configuration until the page accepts it. */
  private void pollState() {
    // The timeout applies until media is ready, unless the page is ready and playback is paused.
    // For example, a paused, ready page with no frame waits indefinitely, while an unready page
    // times out even when paused.
    if (released || failed) return;
    if (!mediaReady
        && (playWhenReady || !pageReady)
        && SystemClock.uptimeMillis() >= deadline) {
      fail(pageReady ? "FIRST_FRAME_TIMEOUT" : "WEB_PLAYER_STARTUP_TIMEOUT");
      return;
    }
    // Rescheduling happens before the evaluation, so polling continues while an evaluation is in
    // flight. evaluationPending then skips overlapping evaluations.
    handler.postDelayed(poll, POLL_MS);
    if (evaluationPending) return;
    // These snapshots let the callback compare what was sent against values changed while the
    // script ran.
    String configuration = pendingConfiguration;
    String layout = resizeMode;
    boolean wantsPlayback = playWhenReady;
    String preparation =
        configuration == null
            ? ""
            : "player.start(JSON.parse("
                + jsString(configuration)
                + "));player.resize("
                + JSONObject.quote(layout)
                + ");"
                + (wantsPlayback ? "" : "player.pause();");
    evaluationPending = true;
    try {
      evaluateJavascript(
      script(preparation + "return player.state();"),
      result -> {
        evaluationPending = false;
        if (released || failed) return;
        // A null result means the wrong page, or a missing player while the document is still
        // loading. That is treated as "keep waiting" until the page has once been ready, and as a
        // failure after that.
        if (result == null || "null".equals(result)) {
          if (pageReady) fail();
          return;
        }
        JSONObject state;
        try {
          state = new JSONObject(result);
        } catch (JSONException exception) {
          fail();
          return;
        }
        String status = state.optString("status");
        if (status.isEmpty() || "error".equals(status)) {
          String code = state.optString("errorCode");
          // Page-supplied codes are forwarded only if they match the pattern of 1 to 40 uppercase
          // letters, digits or underscores. Anything else becomes WEB_PLAYER_ERROR.
          fail(code.matches("[A-Z0-9_]{1,40}") ? code : "WEB_PLAYER_ERROR");
          return;
        }
        // The first valid state marks acceptance. The configuration stops being resent, and any
        // resize or play/pause change made during the in-flight evaluation is reapplied, now that
        // runCommand is allowed.
        if (!pageReady) {
          pageReady = true;
          pendingConfiguration = null;
          if (!layout.equals(resizeMode)) resize(resizeMode);
          if (wantsPlayback != playWhenReady) {
            if (playWhenReady) play();
            else pause();
          }
        }
        boolean hasVideo = state.optBoolean("firstFrame");
        boolean audioOnly = state.optBoolean("audioOnly");
        // An "ended" status that arrives before any frame, for a stream that is not audio-only,
        // counts as a failure rather than a normal end.
        if ("ended".equals(status) && !hasVideo && !audioOnly) {
          fail("ENDED_WITHOUT_VIDEO");
          return;
        }
        // mediaReady is sticky; once set, the startup timeout is disabled for good.
        mediaReady |= hasVideo || (audioOnly && "playing".equals(status));
        if (!failed && !released && !result.equals(lastReportedState)) {
          lastReportedState = result;
          listener.onState(state);
        }
      });
    } catch (RuntimeException exception) {
      fail();
    }
  }

  /** Wraps a script body so it only runs on the bundled player page. */
  private static String script(String body) {
    // Returns null off the page or while the player object is missing and loading. It reports
    // WEB_PLAYER_UNAVAILABLE if the document is complete without a player, and returns
    // {status:'error'} with no code if the body throws.
    return "(function(){if(location.href!==" + JSONObject.quote(PAGE_URL)
        + ")return null;var player=window.velnoRex;"
        + "if(!player)return document.readyState==='complete'?"
        + "{status:'error',errorCode:'WEB_PLAYER_UNAVAILABLE'}:null;"
        + "try{" + body + "}catch(e){return {status:'error'};}})()";
  }

  private static String jsString(String value) {
    // The configuration is embedded as a JavaScript string literal and then passed to JSON.parse.
    // U+2028 and U+2029 are escaped explicitly so they cannot act as line terminators inside that
    // literal.
    return JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
  }

  /**
   * Fire-and-forget, since the script result is ignored. Commands are dropped until pageReady.
   */
  private void runCommand(String body) {
    if (!pageReady || failed || released) return;
    try {
      evaluateJavascript(script(body), null);
    } catch (RuntimeException exception) {
      fail();
    }
  }

  private void fail() {
    fail("WEB_VIEW_ERROR");
  }

  private void fail(String reason) {
    if (released || failed) return;
    failed = true;
    // Only the reason is logged; the listener gets no code. listener is non-null here because
    // release clears it only after setting released.
    Log.d("ShakaWebView", "Playback error: " + reason);
    pendingConfiguration = null;
    handler.removeCallbacks(poll);
    listener.onFailure();
  }

  private static boolean isAssetOrigin(@Nullable Uri uri) {
    return uri != null && "https".equals(uri.getScheme()) && ASSET_HOST.equals(uri.getEncodedAuthority());
  }

  public static boolean isMediaUri(@Nullable Uri uri) {
    // The scheme is compared case-insensitively. URLs with user info, or with an empty host, are
    // refused.
    if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getEncodedUserInfo() != null) return false;
    String host = uri.getHost();
    return host != null && !host.isEmpty() && !ASSET_HOST.equalsIgnoreCase(host);
  }

  /**
   * An empty 404 is used for every blocked or unknown request.
   */
  private static WebResourceResponse notFound() {
    return new WebResourceResponse(
        "text/plain",
        "UTF-8",
        404,
        "Not Found",
        Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Swallows all touch input, so the page never receives gestures.
    return false;
  }

  private class AssetClient extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      if (!isAssetOrigin(uri)) {
        // Foreign URLs pass through to the network only as subresources that satisfy isMediaUri.
        // Foreign main-frame loads get a 404.
        return !request.isForMainFrame() && isMediaUri(uri) ? null : notFound();
      }
      String path = uri.getEncodedPath();
      if ("/shaka/media".equals(path)) {
        ShakaMediaTransport transport = mediaTransport;
        // Media requests go to the native transport when one exists, and get a 404 otherwise.
        return transport == null ? notFound() : transport.serve(request);
      }
      // Static assets accept only GET requests without a query string.
      if (!"GET".equals(request.getMethod()) || uri.getEncodedQuery() != null) return notFound();
      String assetPath;
      String mimeType;
      if (PAGE_PATH.equals(path)) {
        assetPath = "shaka/index.html";
        mimeType = "text/html";
      } else if ("/shaka/player.css".equals(path)) {
        assetPath = "shaka/player.css";
        mimeType = "text/css";
      } else if ("/shaka/player.js".equals(path)) {
        assetPath = "shaka/player.js";
        mimeType = "application/javascript";
      } else if ("/shaka/shaka-player.compiled.js".equals(path)) {
        assetPath = "shaka/shaka-player.compiled.js";
        mimeType = "application/javascript";
      } else return notFound();
      // The page path must load as the main frame, and the scripts and stylesheet must not, so
      // none of them can be navigated to as a page.
      if (request.isForMainFrame() != PAGE_PATH.equals(path)) return notFound();
      try {
        return new WebResourceResponse(mimeType, "UTF-8", getContext().getAssets().open(assetPath));
      } catch (IOException exception) {
        // Posted to the main handler because this callback runs off the UI thread, where player
        // state is not touched.
        handler.post(ShakaWebView.this::fail);
        return notFound();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Every navigation is cancelled; the page stays on the initial load only.
      return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Only errors on the player page itself count as failures; subresource errors are left to
      // the page.
      if (PAGE_URL.equals(failingUrl)) fail();
    }
  }
  private final class RendererAwareClient extends AssetClient {
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Set first so release skips stopLoading and onPause on the dead renderer. Returning true
      // reports the crash as handled, so the app process is not killed with it.
      rendererGone = true;
      try {
        fail();
      } finally {
        release();
      }
      return true;
    }
  }
}
