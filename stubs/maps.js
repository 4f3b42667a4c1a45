// Replacement for Google's geocode and distance matrix APIs (express router mounted at /maps):
// GET /maps/api/geocode/json?address=..&key=.. looks the address up in the gazetteer of data.json
// (street line, else zip code, else city; status "OK" or "ZERO_RESULTS"), and
// GET /maps/api/distancematrix/json?origins=lat,lng&destinations=lat,lng&units=imperial&key=..
// answers the great-circle distance in metres. Replies have Google's JSON shape, cut to what the app reads.
const router = require('express').Router();
const GAZETTEER = require('./data.json').gazetteer;
const WORDS = { street: 'st', avenue: 'ave', boulevard: 'blvd', road: 'rd', drive: 'dr', california: 'ca', usa: '' };

const norm = (s) => ' ' + String(s || '').toLowerCase().replace(/[^a-z0-9]+/g, ' ').trim().split(' ')
  .map((w) => (w in WORDS ? WORDS[w] : w)).filter(Boolean).join(' ') + ' ';

function geocode(query) {
  const q = norm(query), zip = (/\b\d{5}\b/.exec(query) || [])[0];
  return GAZETTEER.find((e) => e.line && q.includes(norm(e.line)) && (!zip || zip === e.zip))
    || GAZETTEER.find((e) => !e.line && e.zip && e.zip === zip)
    || GAZETTEER.find((e) => !e.line && !e.zip && q.includes(norm(e.city)));
}

const result = (e) => ({ geometry: { location: { lat: e.lat, lng: e.lng } } });

router.get('/api/geocode/json', (req, res) => {
  if (!req.query.address) return res.json({ status: 'INVALID_REQUEST', results: [] });
  const e = geocode(req.query.address);
  res.json(e ? { results: [result(e)], status: 'OK' } : { results: [], status: 'ZERO_RESULTS' });
});

// A "lat,lng" pair.
const place = (text) => { const [lat, lng] = String(text).split(',').map(Number); return { lat, lng }; };

function metres(a, b) {
  const rad = Math.PI / 180, h = Math.sin((b.lat - a.lat) * rad / 2) ** 2
    + Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin((b.lng - a.lng) * rad / 2) ** 2;
  return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
}

router.get('/api/distancematrix/json', (req, res) => {
  const m = metres(place(req.query.origins), place(req.query.destinations));
  res.json({ rows: [{ elements: [{ distance: { value: m }, status: 'OK' }] }], status: 'OK' });
});

module.exports = router;
