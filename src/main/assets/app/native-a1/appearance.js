// Answers the shell's window.candoReportAppearance() with the page's colour scheme as an appearance message.
window.candoReportAppearance = () => {
  const scheme = getComputedStyle(document.documentElement).colorScheme;
  const mode = scheme === 'light' || scheme === 'dark' ? scheme : 'system';
  const dark = mode === 'dark' || (mode === 'system' && matchMedia('(prefers-color-scheme: dark)').matches);
  window.candoAndroid.postMessage(JSON.stringify({type: 'appearance', mode, dark}));
};
