#!/usr/bin/env python3
"""System update stand-in, part 1 of 2: a small release server for this machine.

Not the product's release service. It serves the files of one folder over plain HTTP on
127.0.0.1: latest.json, the description of the newest release (version, publishedAt, notes,
packageName, sha256, size), and the release package it names. With a token given, every request
must carry "Authorization: Bearer <token>".

Usage: release_server.py PORT FOLDER [TOKEN]
"""
import http.server
import sys
from functools import partial


class Handler(http.server.SimpleHTTPRequestHandler):
    token = None

    def do_GET(self):
        if self.token and self.headers.get('Authorization') != 'Bearer ' + self.token:
            self.send_error(401)
            return
        super().do_GET()

    def log_message(self, fmt, *args):
        sys.stderr.write('release-server: ' + fmt % args + '\n')


def main():
    port, folder = int(sys.argv[1]), sys.argv[2]
    Handler.token = sys.argv[3] if len(sys.argv) > 3 else None
    server = http.server.ThreadingHTTPServer(('127.0.0.1', port), partial(Handler, directory=folder))
    server.serve_forever()


if __name__ == '__main__':
    main()
