// Local stand-in servers for the app, in one Node process on 127.0.0.1:1337 (started by stubs/start):
// Parse Server at /parse (users, sessions, installations; PostgreSQL on 127.0.0.1:54329),
// the cloud API replacement at /cloud (cloud.js) and the Google maps replacement at /maps (maps.js).
const path = require('path'), express = require('express');
const LOGS = path.join(__dirname, '.run', 'logs');
process.env.PARSE_SERVER_LOGS_FOLDER = LOGS; // read when parse-server loads, before the config below
const { ParseServer } = require('parse-server');

const URL = 'http://127.0.0.1:1337/parse';
const authProvider = { module: path.join(__dirname, 'auth.js') };
const parse = new ParseServer({
  appId: 'baodimsum',
  masterKey: 'baodimsum-master',
  appName: 'Bao Dim Sum',
  databaseURI: process.env.DATABASE_URI || 'postgres://wl@127.0.0.1:54329/wl',
  serverURL: URL,
  publicServerURL: URL,
  mountPath: '/parse',
  logsFolder: LOGS,
  verifyUserEmails: false,
  emailAdapter: { module: path.join(__dirname, 'mail.js') },
  auth: { facebook: authProvider, google: authProvider },
});

parse.start().then(() => {
  const app = express();
  app.use('/parse', parse.app);
  app.use('/cloud', express.json(), require('./cloud'));
  app.use('/maps', require('./maps'));
  app.listen(1337, '127.0.0.1', () => console.log('stubs listening on http://127.0.0.1:1337'));
}).catch((e) => { console.error(e); process.exit(1); });
