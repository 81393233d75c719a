#!/usr/bin/env python3
"""A stand-in for the company's server, for running and testing the app.

Run it (the data file defaults to stubs/api_data.json, beside this script):

    python3 stubs/api_server.py [--port 8765] [--data stubs/api_data.json]

It listens on 127.0.0.1 only and answers the app's requests at the app's method paths
(e.g. /v1/devices.json), taking POST form or GET query parameters alike.  Every answer is
HTTP 200 with a JSON body; GET /outbox?number=N answers, as plain text, the last activation
link "sent" to N (the text message or e-mail the real server would send).

What it keeps: the companies, their users, settings and invoices live in the data file,
which is read on every request, so an edit shows on the next call.  In memory only: the
registered devices with their keys, the outbox of activation links, the roaming reports
and the travel requests.  It prints one line for each request it takes to stdout.
"""
import argparse, datetime, hashlib, hmac, json, os, re, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_PATH = os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json")

lock = threading.Lock()
devices = {}          # phone number -> HMAC key of the registered device
outbox = {}           # phone number -> last activation link sent to it
roaming_reports = []  # the status_change parameters received, oldest first
travel_requests = []  # the travel requests received, oldest first


def log(line):
    print(line, flush=True)


def load_data():
    with open(DATA_PATH, encoding="utf-8") as f:
        return json.load(f)


def find_user(data, number):
    """The (company, user) whose user has this number and is not deleted, else (None, None)."""
    for company in data["companies"]:
        for user in company["users"]:
            if str(user["number"]) == number and not user.get("_deleted"):
                return company, user
    return None, None


def company_info(company):
    return {"id": company["id"], "name": company["name"], "settings": company["settings"]}


def signature_for(key, path, params):
    """Lowercase hex HMAC-SHA256 over path?name=value&... (sorted by name, unencoded)."""
    pairs = sorted((name, value) for name, value in params.items() if name != "signature")
    message = path + "?" + "&".join(name + "=" + value for name, value in pairs)
    return hmac.new(key.encode("utf-8"), message.encode("utf-8"), hashlib.sha256).hexdigest()


def parse_utc(text):
    return datetime.datetime.strptime(text, "%Y-%m-%dT%H:%M:%SZ")


# --- Requests ---------------------------------------------------------------------------

def register(params, data):
    number = params.get("number", "")
    if not number:
        return {"error": "A phone number is required to register a device."}
    company, user = find_user(data, number)
    if user is None:
        return {"code": "404", "message": "This phone number is not registered with any company."}
    key = secrets.token_hex(16)
    link = "goautomobilehelp://activate?" + key
    with lock:
        devices[number] = key
        outbox[number] = link
    log(f"activation link: number={number} email={user['email']} link={link}")
    return {"message": f"An activation link has been sent to {user['email']}.",
            "company": company_info(company)}


def validate(params, company, user):
    return {"username": user["username"], "email": user["email"],
            "company": company_info(company),
            "count_data": user["count_data"], "days_left": user["days_left"]}


def contacts(params, company, user):
    since = params.get("since", "")
    if since:
        try:
            since_time = parse_utc(since)
        except ValueError:
            return {"error": f"since is not a UTC time like 2026-11-01T09:00:00Z: {since}"}
    result = []
    for other in company["users"]:
        if since and parse_utc(other["updated"]) <= since_time:
            continue
        if other.get("_deleted") and not since:
            continue
        contact = {key: other[key] for key in ("id", "username", "number", "email", "make")}
        if other.get("_deleted"):
            contact["_deleted"] = True
        result.append(contact)
    return {"contacts": result, "partial": "true" if since else "false"}


def last_invoice(params, company, user):
    if "invoice" not in user:
        return {"error": "No invoice is available for this device."}
    return user["invoice"]


def status_change(params, company, user):
    missing = [name for name in ("is_roaming", "latitude", "longitude") if not params.get(name)]
    if missing:
        return {"code": "1", "error": "The status report has no " + ", ".join(missing) + "."}
    if params["is_roaming"] not in ("1", "0"):
        return {"code": "1", "error": "is_roaming must be 1 or 0."}
    report = {name: value for name, value in params.items() if name != "signature"}
    with lock:
        roaming_reports.append(report)
    log(f"roaming report: number={params['number']} is_roaming={params['is_roaming']} "
        f"latitude={params['latitude']} longitude={params['longitude']}")
    return {"success": True}


def destination_problem(number, destination):
    """What is wrong with the destination numbered number, or None."""
    if not isinstance(destination, dict):
        return f"Destination {number} is not a JSON object."
    country = destination.get("country")
    if not isinstance(country, str) or not country.strip():
        return f"Destination {number} has no country."
    for key, label in (("start_date", "departure"), ("end_date", "return")):
        if not re.fullmatch(r"\d{4}-\d{2}-\d{2}", str(destination.get(key))):
            return f"The destination {country} has no {label} date (yyyy-MM-dd)."
    if destination["start_date"] > destination["end_date"]:
        return f"The destination {country} departs after its return date."
    return None


def travel_request(params, company, user):
    flags = [params.get(name) for name in ("using_voice", "using_text", "using_data")]
    if any(flag not in ("1", "0") for flag in flags):
        return {"error": "using_voice, using_text and using_data must each be 1 or 0."}
    try:
        destinations = json.loads(params.get("destinations", ""))
    except ValueError:
        return {"error": "destinations is not a JSON array."}
    if not isinstance(destinations, list) or not destinations:
        return {"error": "The travel request has no destinations."}
    for number, destination in enumerate(destinations, 1):
        problem = destination_problem(number, destination)
        if problem:
            return {"error": problem}
    with lock:
        travel_requests.append({"number": params["number"], "using_voice": flags[0],
                                "using_text": flags[1], "using_data": flags[2],
                                "destinations": destinations})
    log(f"travel request: number={params['number']} voice={flags[0]} text={flags[1]} "
        f"data={flags[2]} destinations={json.dumps(destinations, ensure_ascii=False)}")
    return {"success": True}


# Signed requests: the path pattern (c = company id, n = device number) and its handler.
SIGNED = [
    (r"/v1/companies/(?P<c>[^/]+)/devices/(?P<n>[^/]+)/validate\.json", validate),
    (r"/v1/companies/(?P<c>[^/]+)/contacts\.json", contacts),
    (r"/v1/companies/(?P<c>[^/]+)/devices/(?P<n>[^/]+)/last_invoice\.json", last_invoice),
    (r"/v1/companies/(?P<c>[^/]+)/devices/(?P<n>[^/]+)/status_change\.json", status_change),
    (r"/v1/companies/(?P<c>[^/]+)/devices/(?P<n>[^/]+)/travel_requests\.json", travel_request),
]


def device_problem(path, params, data, ids):
    """Why this signed request may not go on (a plain message), or None; with its company and user."""
    number = params.get("number", "")
    if not number:
        return "The request has no device number.", None, None
    with lock:
        key = devices.get(number)
    if key is None:
        return "This device is not registered. Please register it first.", None, None
    company, user = find_user(data, number)
    if user is None:
        return "This phone number is no longer registered with any company.", None, None
    expected = signature_for(key, path, params)
    if not hmac.compare_digest(params.get("signature", "").encode(), expected.encode()):
        return "The request's signature is not valid for this device.", None, None
    if ids["c"] != str(company["id"]):
        return f"This device does not belong to company {ids['c']}.", None, None
    if "n" in ids and ids["n"] != number:
        return "This request is for another device.", None, None
    return None, company, user


def answer(path, params):
    """The JSON answer (a dict) to a request."""
    try:
        if path == "/v1/devices.json":
            return register(params, load_data())
        for pattern, handler in SIGNED:
            match = re.fullmatch(pattern, path)
            if match:
                problem, company, user = device_problem(path, params, load_data(), match.groupdict())
                return {"error": problem} if problem else handler(params, company, user)
        return {"error": f"Unknown request: {path}"}
    except (OSError, ValueError, KeyError, TypeError) as e:
        return {"error": f"The server could not answer from its data file: {e!r}"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.take("")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.take(self.rfile.read(length).decode("utf-8", "replace"))

    def take(self, form):
        url = urlsplit(self.path)
        params = {}
        for text in (url.query, form):
            for name, values in parse_qs(text, keep_blank_values=True).items():
                params.setdefault(name, values[0])
        if url.path == "/outbox":
            with lock:
                text = outbox.get(params.get("number", ""), "")
            body, content_type, shown = text, "text/plain; charset=utf-8", json.dumps(text)
        else:
            body = shown = json.dumps(answer(url.path, params))
            content_type = "application/json; charset=utf-8"
        log(f"{self.command} {url.path} {json.dumps(params, ensure_ascii=False)} -> {shown}")
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass  # one line per request is printed by take()


def main():
    global DATA_PATH
    parser = argparse.ArgumentParser(description="Stand-in for the company's server.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=DATA_PATH)
    args = parser.parse_args()
    DATA_PATH = args.data
    sys.stdout.reconfigure(encoding="utf-8")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    log(f"api_server: listening on http://127.0.0.1:{args.port} with data {DATA_PATH}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
