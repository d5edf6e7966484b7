"""Stand-in for the four servers the app talks to, which can't be had here, on https://127.0.0.1:443:

  models.example        model bundles at /m/<bundle>/ (Range requests get 206), built by bundle.py
  tts-server.example    POST /api/voice/phonemes: paragraphs -> cues (sentences) -> phone ids (bundle.g2p)
  bench.example         POST /api/voice/bench: benchmark reports
  crash-report.example  POST /api/voice/bench: crash reports

Each report body is kept as one line in <dir>/reports/<host>.jsonl. On start it makes a self-signed
certificate for those names, <dir>/trust.p12 (password changeit) and <dir>/hosts, for the JVM's
-Djavax.net.ssl.trustStore and -Djdk.net.hosts.file.

Usage: python3 stubs/server.py <dir>          serve until stopped
       python3 stubs/server.py <dir> --wait   wait until it answers
"""
import json
import os
import re
import socket
import ssl
import subprocess
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import bundle  # noqa: E402

NAMES = ["models.example", "tts-server.example", "bench.example", "crash-report.example"]
BUNDLES = ("base-v2pp-lora-20261011", "published-20261201")


def prepare(folder):
    os.makedirs(os.path.join(folder, "reports"), exist_ok=True)
    for name in os.listdir(os.path.join(folder, "reports")):
        os.remove(os.path.join(folder, "reports", name))
    cert, key, trust = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "trust.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=story-stubs",
                    "-keyout", key, "-out", cert, "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in NAMES)],
                   check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    with open(os.path.join(folder, "hosts"), "w") as f:
        f.write("127.0.0.1 " + " ".join(NAMES) + "\n")
    bundle.write(os.path.join(folder, "bundle"))
    return cert, key


class Handler(BaseHTTPRequestHandler):
    folder = "."

    def answer(self, status, body=b"", ctype="application/json", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def host(self):
        return (self.headers.get("Host") or "").split(":")[0]

    def do_GET(self):
        m = re.fullmatch(r"/m/([\w.-]+)/([\w.-]+)", self.path)
        if self.host() != "models.example" or not m or m.group(1) not in BUNDLES:
            return self.answer(404)
        bundle_id, name = m.groups()
        files = os.path.join(self.folder, "bundle")
        if name == "manifest.json":
            return self.answer(200, json.dumps(bundle.manifest(files, bundle_id)).encode())
        path = os.path.join(files, name)
        if not os.path.isfile(path):
            return self.answer(404)
        data = open(path, "rb").read()
        r = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range") or "")
        if r:
            start = int(r.group(1))
            if start >= len(data):
                return self.answer(416, headers=[("Content-Range", f"bytes */{len(data)}")])
            return self.answer(206, data[start:], "application/octet-stream",
                               [("Content-Range", f"bytes {start}-{len(data) - 1}/{len(data)}")])
        self.answer(200, data, "application/octet-stream")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            doc = json.loads(body)
        except ValueError:
            return self.answer(400)
        if self.host() == "tts-server.example" and self.path == "/api/voice/phonemes":
            paragraphs = doc.get("paragraphs") if isinstance(doc, dict) else None
            if not isinstance(paragraphs, list) or not all(isinstance(p, str) for p in paragraphs):
                return self.answer(400)
            out = [[{"phones": bundle.g2p(s)} for s in bundle.sentences(p)] for p in paragraphs]
            return self.answer(200, json.dumps({"paragraphs": out}).encode())
        if self.host() in ("bench.example", "crash-report.example") and self.path == "/api/voice/bench":
            with open(os.path.join(self.folder, "reports", self.host() + ".jsonl"), "a", encoding="utf-8") as f:
                f.write(json.dumps(doc, ensure_ascii=False) + "\n")
            return self.answer(200, b"{}")
        self.answer(404)


def main():
    folder = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target/stubs")
    if "--wait" in sys.argv:
        for _ in range(600):
            try:
                socket.create_connection(("127.0.0.1", 443), timeout=1).close()
                if os.path.exists(os.path.join(folder, "bundle", "ge.bin")):
                    return
            except OSError:
                pass
            time.sleep(0.1)
        sys.exit("stub server did not start")
    cert, key = prepare(folder)
    Handler.folder = folder
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stub server on https://127.0.0.1:443 for " + ", ".join(NAMES), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
