// Storage probe: reads this origin's own IndexedDB marker, writes it when missing, and reports {ok, restored}.
onmessage = () => {
  const open = indexedDB.open('cando_storage_probe', 1);
  open.onupgradeneeded = () => open.result.createObjectStore('probe');
  open.onerror = () => postMessage({ok: false});
  open.onsuccess = () => {
    const tx = open.result.transaction('probe', 'readwrite');
    const store = tx.objectStore('probe');
    const read = store.get('marker');
    let restored = false;
    read.onsuccess = () => {
      restored = read.result != null;
      if (!restored) store.put(new Date().toISOString(), 'marker');
    };
    tx.oncomplete = () => postMessage({ok: true, restored});
    tx.onerror = tx.onabort = () => postMessage({ok: false});
  };
};
