#!/usr/bin/env python3
"""Stand-in for the GIF search service that GifSearchActivity talks to.

The real service can't be had here, so this serves a folder of GIF files instead:
  GET /search?q=word  -> {"results": [{"url": ..., "tiny_url": ...}, ...]}
                         files whose names contain every word of the query
                         (words split on non-alphanumerics, case-insensitive)
  GET /gifs/<name>    -> the file's bytes, Content-Type image/gif
  anything else       -> 404
URLs are built from the request's Host header. tiny_url is the same file as url.

Usage: python3 server.py [--port 8765] [--dir gifs]
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit


class Handler(BaseHTTPRequestHandler):
    gif_dir = None

    def gif_names(self):
        return sorted(n for n in os.listdir(self.gif_dir)
                      if n.lower().endswith('.gif') and os.path.isfile(os.path.join(self.gif_dir, n)))

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        parts = urlsplit(self.path)
        if parts.path == '/search':
            query = parse_qs(parts.query).get('q', [''])[0]
            words = [w for w in re.split(r'[^0-9a-z]+', query.lower()) if w]
            host = self.headers.get('Host') or 'localhost:%d' % self.server.server_port
            results = []
            for name in self.gif_names():
                if all(w in name.lower() for w in words):
                    url = 'http://%s/gifs/%s' % (host, quote(name))
                    results.append({'url': url, 'tiny_url': url})
            self.send(200, json.dumps({'results': results}).encode(), 'application/json')
        elif parts.path.startswith('/gifs/') and unquote(parts.path[6:]) in self.gif_names():
            with open(os.path.join(self.gif_dir, unquote(parts.path[6:])), 'rb') as f:
                self.send(200, f.read(), 'image/gif')
        else:
            self.send(404, b'Not found\n', 'text/plain')


def main():
    parser = argparse.ArgumentParser(description='Stand-in GIF search service.')
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--dir', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'gifs'))
    args = parser.parse_args()
    Handler.gif_dir = args.dir
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('Serving %s on port %d' % (args.dir, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == '__main__':
    main()
