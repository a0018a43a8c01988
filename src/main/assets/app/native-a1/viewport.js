// Viewport: the shell relays WebView size changes as window 'resize' events, so the page needs nothing here.
