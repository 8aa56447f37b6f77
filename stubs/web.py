"""Stand-in for the apk server's web side: Python's http.server serving stubs/www on
127.0.0.1:80. It sends at most 64 KB a second, like a school's link, so that a user of the
start command can watch a download in the download manager and stop it."""
import functools
import http.server
import os
import time


class Handler(http.server.SimpleHTTPRequestHandler):
    def copyfile(self, source, outputfile):
        while True:
            chunk = source.read(16384)
            if not chunk:
                break
            outputfile.write(chunk)
            time.sleep(0.25)


www = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")
server = http.server.ThreadingHTTPServer(("127.0.0.1", 80), functools.partial(Handler, directory=www))
server.serve_forever()
