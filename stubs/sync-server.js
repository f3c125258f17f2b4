// Stand-in for the app's sync server (a CouchDB), not the real thing: runs pouchdb-server in
// memory on 127.0.0.1, on the port of the sync_server_url setting (src/main/res/values/sync.xml)
// or the port given as the first argument, and loads the seed documents of sync-seed/
// (<db>.json: the documents of database <db>; an attachment's "file" names a file in sync-seed/).
// Prints "sync server ready on <url>" once seeded; stops its server on SIGTERM/SIGINT.
const { spawn } = require('child_process');
const fs = require('fs');
const os = require('os');
const path = require('path');

const setting = fs.readFileSync(path.join(__dirname, '../src/main/res/values/sync.xml'), 'utf8')
  .match(/name="sync_server_url"[^>]*>([^<]+)</)[1];
const port = process.argv[2] || new URL(setting).port;
const url = `http://127.0.0.1:${port}/`;
const seedDir = path.join(__dirname, 'sync-seed');

// pouchdb-server writes its config.json and log.txt to its working directory
const work = fs.mkdtempSync(path.join(os.tmpdir(), 'sync-server-'));
const server = spawn(path.join(__dirname, 'node_modules/.bin/pouchdb-server'),
  ['--in-memory', '--port', port, '--host', '127.0.0.1', '--no-stdout-logs'],
  { cwd: work, stdio: ['ignore', 'ignore', 'inherit'] });
server.on('exit', (code) => process.exit(code === null ? 1 : code));
for (const sig of ['SIGTERM', 'SIGINT']) {
  process.on(sig, () => { server.kill(); process.exit(0); });
}

async function request(method, target, body) {
  const res = await fetch(url + target, {
    method, headers: { 'Content-Type': 'application/json' }, body: body && JSON.stringify(body),
  });
  if (!res.ok) throw new Error(`${method} ${target}: ${res.status} ${await res.text()}`);
  return res.json();
}

async function seed() {
  for (let i = 0; ; i++) {
    try { await request('GET', ''); break; } catch (e) {
      if (i > 300) throw e;
      await new Promise((r) => setTimeout(r, 100));
    }
  }
  for (const file of fs.readdirSync(seedDir).filter((f) => f.endsWith('.json'))) {
    const db = path.basename(file, '.json');
    const docs = JSON.parse(fs.readFileSync(path.join(seedDir, file), 'utf8'));
    for (const doc of docs) {
      for (const att of Object.values(doc._attachments || {})) {
        if (att.file) {
          att.data = fs.readFileSync(path.join(seedDir, att.file)).toString('base64');
          delete att.file;
        }
      }
    }
    await request('PUT', db);
    await request('POST', `${db}/_bulk_docs`, { docs });
  }
  console.log(`sync server ready on ${url}`);
}

seed().catch((e) => { console.error(e); server.kill(); process.exit(1); });
