// Memory Universe page: album name and a thumbnail grid from /catalog.json; LBF is the app bridge.
(function () {
  var grid = document.getElementById('grid');
  var album = document.getElementById('album');
  document.getElementById('back').onclick = function () { LBF.back(); };

  function dur(ms) {
    var s = Math.round(ms / 1000);
    return Math.floor(s / 60) + ':' + ('0' + s % 60).slice(-2);
  }

  function cell(it) {
    var d = document.createElement('div');
    d.className = 'cell';
    var img = document.createElement('img');
    img.loading = 'lazy';
    img.src = '/thumb/' + it.slot + '?s=256';
    d.appendChild(img);
    if (it.type === 'video') {
      var v = document.createElement('span');
      v.className = 'dur';
      v.textContent = '\u25B6 ' + dur(it.durMs);
      d.appendChild(v);
    }
    d.onclick = function () { LBF.open(it.slot); };
    return d;
  }

  function load() {
    fetch('/catalog.json').then(function (r) { return r.json(); }).then(function (c) {
      album.textContent = c.album;
      grid.textContent = '';
      c.items.forEach(function (it) { grid.appendChild(cell(it)); });
    });
  }

  window.universeShow = load;
  window.universeReload = load;
  load();
})();
