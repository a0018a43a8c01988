/*
 * Hosts the main editor: a JavaScript-enabled WebView with its own profile, injected startup
 * scripts and a message channel, plus the file picker and Markdown export that run through
 * Android's activity-result launchers. Page messages go to the bridge as text or to the attachment
 * downloads as binary buffers. Shared flags such as ready, actionBusy, the login epoch and the
 * pending file callback link the web-view callbacks to the launcher results. Each new page load
 * resets them and invalidates the bridge, and a render-process crash leads to a delayed rebuild.
 */
package com.norbenor.os

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import kotlin.text.Charsets
import org.json.JSONObject

class MainActivity : ComponentActivity() {
	private lateinit var attachmentDownloads: AttachmentDownloads
	private var bridge: ShellBridge? = null
	private var exportPending = false
	/**
	 * The file chooser callback still waiting for an answer; every path ends by answering it once
	 * and clearing it.
	 */
	private var fileCallback: ValueCallback<Array<Uri>>? = null
	private var login: LoginSession? = null
	/**
	 * Captured when a bridge call starts and compared when the reply arrives, so a reply from
	 * before a login change is dropped.
	 */
	private var loginEpoch = 0
	private var menuId: String? = null

	private val exportDocument =
		registerForActivityResult(ActivityResultContracts.CreateDocument("text/markdown")) { uri ->
			val pending = exportPending
			// The flag is cleared first so a second result can never copy the same file twice.
			exportPending = false
			val source = exportFile
			// The copy only happens if this export is still the one pending and the editor is
			// ready with a page open; a cancelled picker gives a null uri and copies nothing.
			if (pending && ready && nativeNav.current() != null) {
				val copied = uri?.let { target -> runCatching { contentResolver.openOutputStream(target)?.use { out -> source.inputStream().use { it.copyTo(out) } } }.isSuccess } == true
				diagnostic = if (copied) "已开始保存 Markdown" else ""
			}
			// The temporary export file is always removed here, whether or not it was copied.
			source.delete()
			// Releases the lock that exportMarkdown took before calling the bridge.
			actionBusy = false
		}

	private val main = Handler(Looper.getMainLooper())
	private val recoveryBudget = RecoveryBudget()
	private val nativeNav = NativeNavigation()

	private val files =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
			val uri = result.data?.data
			// A cancelled pick or a missing uri is reported as null, so the page's file input can
			// finish.
			if (result.resultCode != RESULT_OK || uri == null) fileCallback?.onReceiveValue(null)
			else fileCallback?.onReceiveValue(arrayOf(uri))
			fileCallback = null
		}

	fun exportMarkdown() {
		// The menu target is read and the menu closed even when the export is then refused.
		val menuId = this.menuId ?: return
		menuInfo = null
		// Export is refused unless the menu still points at the page currently shown.
		if (!ready || actionBusy || nativeNav.currentId != menuId) return
		val bridge = this.bridge ?: return
		val loginEpoch = this.loginEpoch
		// Set before the asynchronous call; every exit from the callback below must clear it.
		actionBusy = true
		bridge.call("pageMarkdown", JSONObject().put("id", menuId)) { result ->
			val document = MarkdownDocument.parse(result.getOrNull())
			// Drop the reply if the activity, the editor or the login changed while it was pending
			if (isDestroyed || this.bridge !== bridge || this.loginEpoch != loginEpoch) {
				actionBusy = false
				return@call
			}
			if (document == null || !ready) {
				actionBusy = false
				diagnostic = "暂时无法导出，请等待笔记保存后重试"
				return@call
			}
			runCatching {
				// The text goes to a temporary file first, and the save-result callback copies it
				// to the chosen uri.
				exportFile.writeText(document.text, Charsets.UTF_8)
				// Must be true before launch, or the result callback would skip the copy.
				exportPending = true
				exportDocument.launch(document.name)
			}.onFailure {
				exportPending = false
				exportFile.delete()
				actionBusy = false
				diagnostic = "无法打开保存窗口，请重试"
			}
		}
	}

	/**
	 * Builds the editor WebView and wires all its handlers; the bridge and the downloads must
	 * exist before the page sends messages.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private fun makeBusiness(): WebView {
		val bundle = BundleLoader(this)
		val web = object : WebView(this) {}
		// A named profile keeps this view's cookies and storage apart from other WebViews.
		WebViewCompat.setProfile(web, "cando-business-v1")
		bridge = ShellBridge(web)
		web.settings.apply {
			javaScriptEnabled = true
			domStorageEnabled = true
			userAgentString = UserAgent.web(userAgentString)
			allowFileAccess = false
			allowContentAccess = true
			setSupportMultipleWindows(false)
		}
		WebViewCompat.getProfile(web)
			.cookieManager
			.setAcceptThirdPartyCookies(web, false)
		ServiceWorkers.block(web)
		// Only pages from the listed origin can post to the candoAndroid object.
		WebViewCompat.addWebMessageListener(
			web,
			"candoAndroid",
			setOf("https://os.workspace.example"),
		) { view, message, _, _, replyProxy ->
			if (view != web) {
				replyProxy.postMessage(JSONObject().apply { put("type", "error") }.toString())
				return@addWebMessageListener
			}
			// Binary buffers are attachment data; all other messages are bridge text, and an error
			// is posted back if there is no bridge.
			when (message.type == WebMessageCompat.TYPE_ARRAY_BUFFER) {
				true -> attachmentDownloads.intercept(
					message.arrayBuffer,
					replyProxy,
				)
				false -> bridge?.handle(message.data, replyProxy) ?: replyProxy.postMessage(
					JSONObject().apply { put("type", "error") }.toString(),
				)
			}
		}
		// Document-start scripts run before the page's own scripts, only on the allowed origin, in
		// the order they are registered.
		assets.open("app/native-a1/navigation.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf("https://os.workspace.example"))
		}
		assets.open("app/native-a1/download.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf("https://os.workspace.example"))
		}
		assets.open("app/native-a1/appearance.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf("https://os.workspace.example"))
		}
		// Tags the root element of the app page with shell attributes, including this run's
		// session id; if the element does not exist yet, a mutation observer retries and
		// disconnects once the tags are set.
		WebViewCompat.addDocumentStartJavaScript(
			web,
			"""
                (() => {
                  if (location.pathname !== '/app/' && location.pathname !== '/app/index.html') return;
                  const mark = () => {
                    if (!document.documentElement) return false;
                    document.documentElement.dataset.candoApp = 'android';
                    document.documentElement.dataset.appVersion = '0.4.1';
                    document.documentElement.dataset.candoAppVersion = '0.4.1+41';
                    document.documentElement.dataset.candoAppSession = '${runDiagnostics.session}';
                    document.documentElement.dataset.candoShellApi = '6';
                    document.documentElement.dataset.candoSentryEnv = 'android-release';
                    return true;
                  };
                  if (!mark()) { const observer = new MutationObserver(() => { if (mark()) observer.disconnect(); }); observer.observe(document, {childList: true}); }
                })();
            """.trimIndent(),
			setOf("https://os.workspace.example"),
		)
		assets.open("app/native-a1/offline.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf("https://os.workspace.example"))
		}
		assets.open("app/native-a1/viewport.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf("https://os.workspace.example"))
		}
		web.webChromeClient = object : WebChromeClient() {
			override fun onShowFileChooser(
				view: WebView,
				filePathCallback: ValueCallback<Array<Uri>>,
				params: FileChooserParams,
			) = if (
				view == business &&
				WebPolicy.app(view.url.orEmpty())
			) {
				// Any earlier callback is answered with null before it is replaced.
				fileCallback?.onReceiveValue(null)
				fileCallback = filePathCallback
				try {
					files.launch(
						params.createIntent().addCategory(Intent.CATEGORY_OPENABLE),
					)
				} catch (_: ActivityNotFoundException) {
					runDiagnostics.record(
						RuntimeEvent.FILE_PICKER_UNAVAILABLE,
						SystemClock.elapsedRealtime(),
					)
					diagnostic = "当前设备没有可用的文件选择器"
					fileCallback = null
					filePathCallback.onReceiveValue(null)
				}
				// True means this code now owns the callback; false lets the WebView cancel the
				// chooser itself.
				true
			} else false
		}
		val businessCookies = WebViewCompat.getProfile(web).cookieManager
		web.webViewClient =
			object : WebViewClient() {
				override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
					// Every new page load clears editor state and cancels pending downloads, picks
					// and bridge calls, so nothing carries over from the old page.
					if (view == business) {
						runDiagnostics.record(RuntimeEvent.EDITOR_LOADING, SystemClock.elapsedRealtime())
						webOverlay = false
						attachmentDownloads.interrupt()
						ready = false
						accessGate = null
						feOutdated = false
						editing = false
						readingMode = null
						clearEditorControls()
						menuInfo = null
						trashTarget = null
						nativeNav.suspended()
						fileCallback?.onReceiveValue(null)
						fileCallback = null
						bridge?.invalidate()
					}
				}

				override fun onPageFinished(view: WebView, url: String) {
					// Boot monitoring only starts for app URLs.
					if (view == business && WebPolicy.app(url)) {
						watchBoot(view)
					}
				}

				override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
					if (view == business && request.isForMainFrame) {
						when {
							// Returning true for every other case stops the load: a login URL
							// starts the native login, and other links open outside only after a
							// user tap, once ready, with no login shown.
							WebPolicy.app(request.url.toString()) -> return false
							ExternalLinks.login(request.url.toString()) -> beginLogin()
							request.hasGesture() && ready && !loginVisible -> openExternalLink(request.url.toString())
							else -> diagnostic = "请点击正文中的链接打开"
						}
					}
					return true
				}

				override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
					val scheme = request.url.scheme
					// Runs for every request, subframes included; local schemes always get a 403.
					if (scheme == "content" || scheme == "file") {
						return WebResourceResponse(
							"text/plain",
							"UTF-8",
							403,
							"Forbidden",
							emptyMap<String, String>(),
							"Blocked local navigation".toByteArray().inputStream(),
						)
					}
					if (request.isForMainFrame && !WebPolicy.app(request.url.toString())) {
						return WebResourceResponse(
							"text/plain",
							"UTF-8",
							403,
							"Forbidden",
							emptyMap<String, String>(),
							"Blocked navigation".toByteArray().inputStream(),
						)
					}
					// A main-frame load is refused with a 403 if the account binding cannot be
					// saved first.
					if (request.isForMainFrame && !bindBeforeOpen(businessCookies)) {
						stopUnboundEditor(view)
						return WebResourceResponse(
							"text/plain",
							"UTF-8",
							403,
							"Forbidden",
							emptyMap<String, String>(),
							"Account binding not saved".toByteArray().inputStream(),
						)
					}
					// Any other request is passed to the bundle loader.
					return bundle.intercept(request.url)
		}

				override fun onReceivedError(
					view: WebView,
					request: WebResourceRequest,
					failure: WebResourceError,
				) {
					// Only main-frame failures count, since a failed subresource leaves the page
					// usable.
					if (request.isForMainFrame) runOnUiThread {
						if (view == business) {
							runDiagnostics.record(RuntimeEvent.PAGE_LOAD_FAILED, SystemClock.elapsedRealtime())
							recovering = false
							error = "编辑器加载失败，请保留数据并重开应用"
						}
					}
				}

				override fun onRenderProcessGone(
					view: WebView,
					detail: RenderProcessGoneDetail,
				): Boolean {
					// Returning true for any view tells the system the crash was handled, so the
					// app process is not killed.
					if (view != business) return true
					runDiagnostics.record(RuntimeEvent.RENDERER_STOPPED, SystemClock.elapsedRealtime())
					dropBusiness(view)
					closeLogin(rendererGone = true)
					error = null
					diagnostic = "编辑器进程已停止，本机数据保留"
					// Recovery is automatic while the budget allows; after that the user must
					// retry by hand.
					if (recoveryBudget.allowAutomatic(SystemClock.elapsedRealtime())) {
						recovering = true
						status = "正在恢复编辑器…"
						// The editor is rebuilt after a half-second delay on the main looper, not
						// inside this callback.
						main.postDelayed({ recoverBusiness() }, 500L)
					} else {
						recovering = false
						error = "编辑器连续停止，已暂停自动恢复。可手动重试；请勿清除应用数据。"
					}
					return true
				}
			}
		return web
	}

}
