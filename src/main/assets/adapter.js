// The page side of BrowserController: injected at document start, behind its prelude, into the top
// frame of the Instagram pages. It reports the page to the app through
// window.webkit.messageHandlers.insta3 and obeys the app through window.__insta3.
(() => {
  if (window.top !== window || window.__insta3) return;
  const newID = () => crypto.randomUUID();
  const refused = path => /^\/(explore|reels?)(\/|$)/.test(path);
  const reason = path => /^\/reels?(\/|$)/.test(path) ? 'reelSequence' : 'refusedPath';
  const adLabels = ['Sponsored', 'Patrocinado', 'Publicidade'];
  const mediaIDs = new WeakMap();
  const hidden = new Set();
  let pageID = newID();
  let href = location.href;
  // Each video allowed on this page, with the source it was allowed for.
  let allowed = new WeakMap();
  let waiting = null;
  let hideAds = false;

  const post = (type, extra) => window.webkit.messageHandlers.insta3.postMessage(
    Object.assign({version: 1, type, pageID, url: location.href}, extra));
  const source = video => (video.currentSrc || video.src || mediaIDs.get(video)).slice(0, 4096);
  const pauseAll = () => document.querySelectorAll('video').forEach(video => video.pause());

  // A route of its own gets a new page id; a refused one is reported instead.
  const moved = () => {
    if (location.href === href) return;
    href = location.href;
    if (refused(location.pathname)) return post('blocked', {reason: reason(location.pathname)});
    pageID = newID();
    allowed = new WeakMap();
    waiting = null;
    post('route');
  };
  for (const name of ['pushState', 'replaceState']) {
    const original = history[name];
    history[name] = function (state, title, url) {
      const target = url == null ? location : new URL(url, location.href);
      if (refused(target.pathname)) return post('blocked', {reason: reason(target.pathname)});
      original.apply(this, arguments);
      moved();
    };
  }
  window.addEventListener('popstate', moved);

  window.addEventListener('click', event => {
    const link = event.target.closest && event.target.closest('a[href]');
    if (!link || link.host !== location.host || !refused(link.pathname)) return;
    event.preventDefault();
    event.stopImmediatePropagation();
    post('blockedLink');
  }, true);

  document.addEventListener('play', event => {
    const video = event.target;
    if (!(video instanceof HTMLVideoElement) || allowed.get(video) === source(video)) return;
    video.pause();
    if (!mediaIDs.has(video)) mediaIDs.set(video, newID());
    waiting = video;
    post('gate', {mediaID: mediaIDs.get(video), fingerprint: source(video)});
  }, true);

  const sponsored = article => [...article.querySelectorAll('span, a')].some(
    label => label.childElementCount === 0 && adLabels.includes(label.textContent.trim()));
  const showAds = () => {
    hidden.forEach(article => article.style.removeProperty('display'));
    hidden.clear();
  };
  const hideNewAds = () => document.querySelectorAll('article').forEach(article => {
    if (hidden.has(article) || !sponsored(article)) return;
    article.style.setProperty('display', 'none', 'important');
    hidden.add(article);
  });
  const observer = new MutationObserver(() => {
    if (waiting && !waiting.isConnected) {
      waiting = null;
      post('cancel');
    }
    if (hideAds) hideNewAds();
  });
  observer.observe(document, {childList: true, subtree: true});
  const heartbeat = setInterval(() => post('heartbeat'), 3000);

  window.__insta3 = {
    pause: pauseAll,
    resolve(page, media, fingerprint, allowedNow) {
      const video = [...document.querySelectorAll('video')].find(each => mediaIDs.get(each) === media);
      if (video === waiting) waiting = null;
      if (!allowedNow || page !== pageID || !video || source(video) !== fingerprint) return;
      allowed.set(video, fingerprint);
      video.play().catch(() => {});
    },
    setAds(hide) {
      hideAds = hide;
      if (hide) hideNewAds(); else showAds();
    },
    suspend() {
      clearInterval(heartbeat);
      observer.disconnect();
      pauseAll();
    },
  };

  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', () => post('ready'), {once: true});
  } else post('ready');
})();
