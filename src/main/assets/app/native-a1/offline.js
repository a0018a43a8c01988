// Offline: the shell serves /app/ from the APK or the installed update and refuses service workers, so the page needs nothing here.
