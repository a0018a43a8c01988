// window.candoDownload(blob, name) streams a Blob to the shell as attachment messages, one acked chunk at a time.
(() => {
  const post = message => window.candoAndroid.postMessage(JSON.stringify({type: 'attachment', ...message}));
  let waiting = null;
  let active = false;
  window.candoAttachmentAck = (id, seq, ok) => {
    if (waiting?.id === id && waiting.seq === seq) waiting.done(ok);
  };
  // Without an ack in 30 s (the shell's own timeout) the transfer counts as failed.
  const send = message => new Promise(resolve => {
    const timer = setTimeout(() => waiting.done(false), 30000);
    waiting = {id: message.id, seq: message.seq, done: ok => { clearTimeout(timer); waiting = null; resolve(ok); }};
    post(message);
  });
  const base64 = part => new Promise((resolve, reject) => {
    const reader = new FileReader();
    reader.onload = () => resolve(reader.result.slice(reader.result.indexOf(',') + 1));
    reader.onerror = reject;
    reader.readAsDataURL(part);
  });
  window.candoDownload = async (blob, name = blob.name) => {
    if (active) return post({op: 'busy'});
    active = true;
    const id = crypto.randomUUID();
    let seq = 0;
    try {
      if (!await send({op: 'begin', id, seq, size: blob.size, name: String(name ?? '')})) return false;
      for (let at = 0; at < blob.size; at += 65536) {
        if (!await send({op: 'chunk', id, seq: ++seq, data: await base64(blob.slice(at, at + 65536))})) return false;
      }
      return await send({op: 'end', id, seq: ++seq});
    } catch (_) {
      post({op: 'abort', id, seq});
      return false;
    } finally {
      active = false;
    }
  };
})();
