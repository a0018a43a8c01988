// Hands taps on links that leave the app's origin to the shell as externalLink messages.
document.addEventListener('click', event => {
  const link = event.target.closest?.('a[href]');
  if (!link || link.hasAttribute('download') || new URL(link.href).origin === location.origin) return;
  event.preventDefault();
  window.candoAndroid.postMessage(JSON.stringify({type: 'externalLink', url: link.href}));
}, true);
