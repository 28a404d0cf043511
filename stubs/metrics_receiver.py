#!/usr/bin/env python3
"""Stand-in for the metrics HTTP endpoint that the library's publisher POSTs to.

It accepts the POSTed JSON array of metrics, prints one line per metric (name, value, tags) and
answers 200.

    python3 stubs/metrics_receiver.py PORT                          # plain HTTP
    python3 stubs/metrics_receiver.py PORT CERT KEY CLIENT_CERTS    # HTTPS requiring a client certificate

In the TLS mode it serves with its own PEM certificate and key, and accepts only clients whose
certificate CLIENT_CERTS (a PEM file) trusts.
"""
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Receiver(BaseHTTPRequestHandler):
    def do_POST(self):
        metrics = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        for metric in metrics:
            name = ".".join(metric.get("metricName", []))
            tags = json.dumps(metric.get("tags", {}), sort_keys=True)
            print(f"{name} = {metric.get('metricValue')} {tags}", flush=True)
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = HTTPServer(("localhost", int(sys.argv[1])), Receiver)
    if len(sys.argv) == 5:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(sys.argv[2], sys.argv[3])
        context.verify_mode = ssl.CERT_REQUIRED
        context.load_verify_locations(sys.argv[4])
        server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"Receiving metrics on port {sys.argv[1]}", flush=True)
    server.serve_forever()
