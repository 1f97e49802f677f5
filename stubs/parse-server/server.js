// The local Parse backend: the real parse-server from npm, on the PostgreSQL that start.sh runs.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const path = require('path');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT || 1337);
ParseServer.startApp({
  appId: process.env.PARSE_APP_ID || 'tipbetting',
  masterKey: process.env.PARSE_MASTER_KEY || 'tipbetting-master',
  databaseURI: process.env.DATABASE_URI,
  serverURL: `http://127.0.0.1:${port}/parse`,
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  allowClientClassCreation: true,
  auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
});
