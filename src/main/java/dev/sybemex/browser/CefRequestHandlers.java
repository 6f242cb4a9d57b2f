/*
 * Supplies the CEF request handler that gates an embedded browser's traffic. Navigations and
 * resource loads whose URL MediaUrlValidator rejects are cancelled. Allowed YouTube and Twitch
 * requests get HostMatcher's headers plus a Referer, an Origin and a first-party cookie site.
 * Every non-null request goes to one shared resource handler, which serves the HTML that
 * WrapperUrls renders from memory and otherwise lets CEF load the resource itself. Missing or
 * unparseable URLs become the blank-page URI, never null.
 */
package dev.sybemex.browser;

import dev.sybemex.media.HostMatcher;
import dev.sybemex.media.MediaUrlValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;

final class CefRequestHandlers {
	/**
	 * The adapter has no fields, so one static instance serves every browser and request.
	 */
	private static final CefResourceRequestHandler resourceHandler = new CefResourceRequestHandlerAdapter() {
		@Override
		public CefResourceHandler getResourceHandler(final CefBrowser browser, final CefFrame frame, final CefRequest request) {
			// A null request is parsed as the blank-page URI; when WrapperUrls returns null, the
			// null result leaves loading to CEF.
			final String html = WrapperUrls.renderWrapper(parseUri(request == null ? null : request.getURL()));
			return html == null ? null : new BytesResourceHandler(html, "text/html");
		}

		@Override
		public boolean onBeforeResourceLoad(final CefBrowser browser, final CefFrame frame, final CefRequest request) {
			final URI requestUri = parseUri(request == null ? null : request.getURL());
			// Returning true cancels the request.
			if (!MediaUrlValidator.isAllowedMediaUrl(requestUri)) {
				return true;
			}

			// applyRequestHeaders always returns false, so an allowed request is never cancelled
			// here.
			return applyRequestHeaders(browser, request);
		}
	};

	private CefRequestHandlers() {
	}

	static CefRequestHandler createRequestHandler() {
		return new CefRequestHandlerAdapter() {
			@Override
			public boolean onBeforeBrowse(
				final CefBrowser browser,
				final CefFrame frame,
				final CefRequest request,
				final boolean userGesture,
				final boolean isRedirect
			) {
				final URI requestUri = parseUri(request == null ? null : request.getURL());
				// Returning true cancels the navigation.
				if (!MediaUrlValidator.isAllowedMediaUrl(requestUri)) {
					return true;
				}

				// Headers are applied at navigation time too; the result is ignored and returning
				// false lets the navigation proceed.
				applyRequestHeaders(browser, request);
				return false;
			}

			@Override
			public CefResourceRequestHandler getResourceRequestHandler(
				final CefBrowser browser,
				final CefFrame frame,
				final CefRequest request,
				final boolean isNavigation,
				final boolean isDownload,
				final String requestInitiator,
				final BoolRef disableDefaultHandling
			) {
				// parseUri never yields null, so every non-null request gets the shared
				// resourceHandler.
				return hasUrl(request) ? resourceHandler : null;
			}
		};
	}

	private static boolean applyRequestHeaders(final CefBrowser browser, final CefRequest request) {
		// A read-only request cannot be changed, so it passes through untouched.
		if (request == null || request.isReadOnly()) {
			return false;
		}

		final URI requestUri = parseUri(request.getURL());
		if (!isSupportedMediaUri(requestUri)) {
			return false;
		}

		// Copied into a LinkedHashMap so Referer and Origin can be added to a copy, after
		// HostMatcher's entries in insertion order.
		final Map<String, String> headers = new LinkedHashMap<>(HostMatcher.headersFor(requestUri));
		final String referer = resolveReferer(browser, requestUri);
		// A null or blank referer is neither set on the request nor added as a header.
		if (referer != null && !referer.isBlank()) {
			request.setReferrer(referer, CefRequest.ReferrerPolicy.REFERRER_POLICY_NEVER_CLEAR_REFERRER);
			headers.put("Referer", referer);
		}

		// Player and embed hosts are checked before general Twitch, so they win for any URI
		// matching both; putIfAbsent keeps an Origin that HostMatcher already supplied.
		if (HostMatcher.isYoutube(requestUri)) {
			request.setFirstPartyForCookies("https://www.youtube.com/");
			headers.putIfAbsent("Origin", "https://www.youtube.com");
		} else if (HostMatcher.isTwitchPlayer(requestUri) || HostMatcher.isTwitchEmbed(requestUri)) {
			request.setFirstPartyForCookies("https://player.twitch.tv/");
			headers.putIfAbsent("Origin", "https://player.twitch.tv");
		} else if (HostMatcher.isTwitch(requestUri)) {
			request.setFirstPartyForCookies("https://www.twitch.tv/");
			headers.putIfAbsent("Origin", "https://www.twitch.tv");
		}

		// Passing true to setHeaderByName overwrites any existing header with the same name.
		headers.forEach((name, value) -> request.setHeaderByName(name, value, true));
		return false;
	}

	private static boolean isSupportedMediaUri(final URI requestUri) {
		return HostMatcher.isYoutube(requestUri) || HostMatcher.isTwitch(requestUri);
	}

	private static boolean hasUrl(final CefRequest request) {
		if (request == null) {
			return false;
		}

		return parseUri(request.getURL()) != null;
	}

	private static String resolveReferer(final CefBrowser browser, final URI requestUri) {
		final URI browserUri = browser == null ? null : parseUri(browser.getURL());
		// The browser's current page is preferred as the referer when its scheme is http or https;
		// any other scheme falls through to a per-host default.
		if (browserUri != null && ("http".equalsIgnoreCase(browserUri.getScheme()) || "https".equalsIgnoreCase(browserUri.getScheme()))) {
			return browserUri.toASCIIString();
		}

		if (HostMatcher.isYoutube(requestUri)) {
			final String path = requestUri.getPath() == null ? "" : requestUri.getPath();
			// Example: "/embed/abc" splits into "", "embed", "abc", so parts[2] is abc and the
			// referer is the YouTube watch URL with v=abc. "/embed/" splits into only two parts,
			// because trailing empties are dropped, and gives the YouTube home page.
			if (path.startsWith("/embed/")) {
				final String[] parts = path.split("/");
				if (parts.length >= 3 && !parts[2].isBlank()) {
					return "https://www.youtube.com/watch?v=" + parts[2];
				}
			}

			return "https://www.youtube.com/";
		}

		if (HostMatcher.isTwitchPlayer(requestUri) || HostMatcher.isTwitchEmbed(requestUri)) {
			return "https://player.twitch.tv/";
		}

		// A URI that matches neither YouTube nor Twitch gets no referer.
		return HostMatcher.isTwitch(requestUri) ? "https://www.twitch.tv/" : null;
	}

	private static URI parseUri(final String value) {
		// Null, blank or malformed input maps to the blank-page URI, so callers never have to
		// check for null.
		if (value == null || value.isBlank()) {
			return URI.create("about:blank");
		}

		try {
			return new URI(value);
		} catch (URISyntaxException exception) {
			return URI.create("about:blank");
		}
	}
}
