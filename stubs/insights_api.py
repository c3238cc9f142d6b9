"""Stand-in for Red Hat's sign-in (sso.redhat.com) and inventory (console.redhat.com) servers.
Sign-in is a plain stand-in: any non-empty refresh token is accepted.
Usage: python3 stubs/insights_api.py PORT HOSTS_FILE  (PORT 0 picks a free one; prints the port)"""
import json, re, secrets, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

hosts = json.load(open(sys.argv[2]))
byid = {h["id"]: h for h in hosts}
tokens = set()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/auth/realms/redhat-external/protocol/openid-connect/token":
            return self.reply(404, {"error": "not found"})
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        if not form.get("refresh_token", [""])[0]:
            return self.reply(400, {"error": "invalid_grant"})
        token = secrets.token_hex(16)
        tokens.add(token)
        self.reply(200, {"access_token": token, "token_type": "Bearer"})

    def do_GET(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or auth[7:] not in tokens:
            return self.reply(401, {"error": "unauthorized"})
        url = urlparse(self.path)
        profiles = re.fullmatch(r"/api/inventory/v1/hosts/([^/]+)/system_profile", url.path)
        if profiles:
            ids = [i for i in profiles.group(1).split(",") if i in byid]
            return self.reply(200, {"results": [{"id": i, "system_profile": byid[i]["system_profile"]} for i in ids]})
        if url.path != "/api/inventory/v1/hosts":
            return self.reply(404, {"error": "not found"})
        query = parse_qs(url.query)
        page, per_page = int(query.get("page", ["1"])[0]), int(query.get("per_page", ["50"])[0])
        results = [{k: v for k, v in h.items() if k != "system_profile"} for h in hosts[(page - 1) * per_page:page * per_page]]
        if page > 1 and not results:
            return self.reply(404, {"error": "page out of range"})
        self.reply(200, {"count": len(results), "results": results})


server = HTTPServer(("localhost", int(sys.argv[1])), Handler)
print(server.server_port, flush=True)
server.serve_forever()
