# Stand-in for the app's backend API (the /api/v1/ methods of its phoneapi, portal, voipapi and
# api hosts), which c2.android.JSONUtils reaches when the zolphone.api setting points here.
# Serves the data in data.json beside it; recharges and password resets change it in memory only.
# Run: python3 stubs/api/server.py [port [data file]]   (default 8089, 0 picks a free one)
import json
import os
import random
import string
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
LOCK = threading.Lock()


class ApiError(Exception):
    pass


def find_account(key, value):
    for account in DATA["accounts"]:
        if account[key] == value:
            return account
    raise ApiError("Unknown account " + value)


def parse_date(text):
    # The app sends the date unencoded, so its "+0200" arrives as " 0200".
    try:
        return datetime.strptime(text.replace(" ", "+"), "%Y-%m-%dT%H:%M:%S.%f%z")
    except ValueError:
        return None


def init(arg, body):
    return {"About": DATA["about"], "Port": str(DATA["sip_port"])}


def getmaintenancestatus(arg, body):
    return {"feedback": DATA["maintenance"]}


def getbalances(arg, body):
    try:
        pairs = json.loads(body)["Accounts"]
    except (ValueError, KeyError, TypeError):
        raise ApiError("Missing Accounts")
    balances = []
    for pair in pairs:
        for account in DATA["accounts"]:
            if account["crm_login"] == pair.get("login") and account["crm_password"] == pair.get("password"):
                balances.append({"Login": account["crm_login"], "Balance": account["balance"]})
    return balances


def getvoipbalance(arg, body):
    balance = find_account("voip_username", arg("SubscriberId"))["balance"]
    return {"feedback": ("-$%.2f" if balance < 0 else "$%.2f") % abs(balance)}


def getservicedetails(arg, body):
    return {"service": json.dumps(find_account("voip_username", arg("login"))["service"])}


def rechargevoucher(arg, body):
    login, password, pin = arg("login"), arg("password"), arg("pin")
    account = find_account("crm_login", login)
    if account["crm_password"] != password:
        raise ApiError("Wrong password for " + login)
    for voucher in DATA["vouchers"]:
        if voucher["pin"] == pin:
            if voucher["used"]:
                raise ApiError("This voucher has already been used")
            voucher["used"] = True
            account["balance"] = round(account["balance"] + voucher["amount"], 2)
            return {"amount": voucher["amount"], "balance": account["balance"]}
    raise ApiError("Invalid voucher pin")


def getknowledgebaseupdates(arg, body):
    since = parse_date(arg("date"))

    def newer(items):
        return [item for item in items if since is None or parse_date(item["updated"]) > since]
    return {"categories": newer(DATA["categories"]), "articles": newer(DATA["articles"])}


def gettariffs(arg, body):
    return DATA["tariffs"]


def resetvoippassword(arg, body):
    account = find_account("voip_username", arg("login"))
    account["voip_password"] = "".join(random.choice(string.ascii_letters + string.digits) for _ in range(10))
    return {"feedback": "Your new login details for " + account["voip_username"] + " have been sent to your email address."}


METHODS = {
    "POST": {"init": init, "getbalances": getbalances},
    "GET": {"getmaintenancestatus": getmaintenancestatus, "getvoipbalance": getvoipbalance,
            "getservicedetails": getservicedetails, "rechargevoucher": rechargevoucher,
            "getknowledgebaseupdates": getknowledgebaseupdates, "gettariffs": gettariffs,
            "resetvoippassword": resetvoippassword},
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer("")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8"))

    def answer(self, body):
        url = urlsplit(self.path)
        name = url.path[len("/api/v1/"):] if url.path.startswith("/api/v1/") else None
        method = METHODS[self.command].get(name)
        if method is None:
            return self.reply(404, {"success": False, "error": "Not found", "result": {"error": "Not found"}})
        query = parse_qs(url.query, keep_blank_values=True)

        def arg(key):
            if key not in query:
                raise ApiError("Missing parameter " + key)
            return query[key][0]
        try:
            with LOCK:
                reply = {"success": True, "result": method(arg, body)}
        except ApiError as e:
            reply = {"success": False, "error": str(e), "result": {"error": str(e)}}
        self.reply(200, reply)

    def reply(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8089), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
