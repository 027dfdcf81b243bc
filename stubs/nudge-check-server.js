// Stand-in for the app's server, which is not in this repository: answers
// GET /api/nudge-check?date=YYYY-MM-DD with {date, done, nudge} from a JSON file of days,
// {"YYYY-MM-DD": {"done": true, "nudge": false}, ...} (a day not listed is not done, nudge on).
// Usage: node stubs/nudge-check-server.js DAYS.json [PORT] ["Header-Name: value"]
// It listens on 127.0.0.1 (port 0 picks a free one) and prints the address it listens on. Given a
// header, a request without that value gets 401.
const fs = require('fs');
const http = require('http');

const [daysFile, port = '0', header] = process.argv.slice(2);
if (!daysFile) {
  console.error('usage: node stubs/nudge-check-server.js DAYS.json [PORT] ["Header-Name: value"]');
  process.exit(2);
}
const split = header ? header.indexOf(':') : -1;
const needName = split > 0 ? header.slice(0, split).trim().toLowerCase() : null;
const needValue = split > 0 ? header.slice(split + 1).trim() : null;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method !== 'GET' || url.pathname !== '/api/nudge-check') return send(res, 404, { error: 'not found' });
  if (needName && req.headers[needName] !== needValue) return send(res, 401, { error: 'unauthorized' });
  const date = url.searchParams.get('date') || '';
  if (!/^\d{4}-\d{2}-\d{2}$/.test(date)) return send(res, 400, { error: 'date must be YYYY-MM-DD' });
  // Read on each request, so edits to the file show at once.
  const day = JSON.parse(fs.readFileSync(daysFile, 'utf8'))[date] || {};
  send(res, 200, { date, done: day.done === true, nudge: day.nudge !== false });
});
server.listen(Number(port), '127.0.0.1', () => {
  console.log(`listening on http://127.0.0.1:${server.address().port}`);
});
