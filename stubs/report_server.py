#!/usr/bin/env python3
"""Stand-in for the report server that the app logs in to; the real server is not this project's.

    python3 stubs/report_server.py PORT [DATA_FILE]

Reads the accounts and each account suite's answers and report pages from DATA_FILE
(report_data.json beside this file). POST /login (form: suite, user, password) checks the
account and answers {"session": ...}; every GET needs that session in the Session header and
answers the path's entry of the session's own suite: JSON for an object, HTML for a page."""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'report_data.json')
with open(DATA_FILE, encoding='utf-8') as f:
    DATA = json.load(f)
SESSIONS = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind='application/json'):
        data = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', kind + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != '/login':
            return self.answer(404, {'error': 'not found'})
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))
        login = {key: form.get(key, [''])[0] for key in ('suite', 'user', 'password')}
        if login not in DATA['accounts']:
            return self.answer(403, {'error': 'wrong account suite, user name or password'})
        session = secrets.token_hex(16)
        SESSIONS[session] = login['suite']
        self.answer(200, {'session': session})

    def do_GET(self):
        suite = SESSIONS.get(self.headers.get('Session'))
        if suite is None:
            return self.answer(401, {'error': 'not logged in'})
        entry = DATA['suites'][suite].get(self.path)
        if entry is None:
            return self.answer(404, {'error': 'not found'})
        self.answer(200, entry, 'text/html' if isinstance(entry, str) else 'application/json')


if __name__ == '__main__':
    ThreadingHTTPServer(('localhost', int(sys.argv[1])), Handler).serve_forever()
