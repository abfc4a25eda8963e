#!/usr/bin/env python3
"""Stand-in for the two servers the relay talks to and that can't be reached here: WeChat's API
(third-party platform and official account) and the UCC customer-service API. It is not either
real server: it answers only the calls the relay makes, in the fields the relay reads, issuing
random tokens that it remembers and checks, and looking answers up in stubs/data.

It also plays WeChat's side of the pushes: a component_verify_ticket to /wx/author at start and
every stub.ticketInterval seconds, and, on request, a follower's message to /wx/api, both
encrypted as WeChat does. Control addresses (under /stub/):
  POST /stub/wechat/ticket            push a new verify ticket now
  POST /stub/wechat/message  (JSON)   a follower sends {openid, type, content | media_id |
                                      bizmsgmenuid | event, event_key, msgid}; answers the
                                      decrypted passive reply
  GET  /stub/wechat/inbox?openid=     the customer messages the follower received
  GET  /stub/ucc/dialogues            UCC's dialogues, their messages, scores and left messages
  POST /stub/settings        (JSON)   {wechat_token_lifetime, ucc_token_lifetime} in seconds
Usage: python3 stubs/standin.py [stubs/stub.properties]
"""
import base64, hashlib, json, os, re, secrets, struct, sys, threading, time, uuid
import urllib.parse, urllib.request
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.etree import ElementTree

from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

HERE = os.path.dirname(os.path.abspath(__file__))


def load_properties(path):
    props = {}
    for line in open(path, encoding="utf-8"):
        line = line.strip()
        if line and not line.startswith("#") and "=" in line:
            key, value = line.split("=", 1)
            props[key.strip()] = value.strip()
    return props


PROPS = load_properties(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "stub.properties"))


def params(name):
    return dict(re.findall(r"(\w+)\s*:\s*'([^']*)'", PROPS[name]))


APPID, SECRET, KEY, TOKEN = (params(n + ".params") for n in ("appid", "secret", "key", "token"))
SERVICE = PROPS["stub.service.url"]
AUTHORIZER = PROPS["stub.authorizerAppId"]
LIFETIME = {"wechat": int(PROPS["stub.wechat.tokenLifetime"]), "ucc": int(PROPS["stub.ucc.tokenLifetime"])}
FOLLOWERS = json.load(open(os.path.join(HERE, "data", "followers.json"), encoding="utf-8"))
QUESTIONS = json.load(open(os.path.join(HERE, "data", "questions.json"), encoding="utf-8"))

lock = threading.Lock()
tickets, pre_auth_codes, auth_codes, refresh_tokens = set(), set(), set(), set()
tokens = {"component": {}, "wechat": {}, "ucc": {}}  # kind -> token -> expiry time
media = {}  # media_id -> (file name, bytes)
inbox = {}  # openid -> customer messages
dialogues = {}  # context_id -> dialogue
for name in os.listdir(os.path.join(HERE, "data", "media")):
    media[name] = (name, open(os.path.join(HERE, "data", "media", name), "rb").read())


def issue(kind, lifetime):
    token = secrets.token_urlsafe(24)
    with lock:
        tokens[kind][token] = time.time() + lifetime
    return token


def token_state(kind, token):
    """None for a live token, else 'unknown' or 'expired'."""
    with lock:
        expiry = tokens[kind].get(token)
    if expiry is None:
        return "unknown"
    return "expired" if expiry < time.time() else None


# --- WeChat's message encryption -------------------------------------------------------------

AES_KEY = base64.b64decode(KEY["thirdParty"] + "=")


def aes(data, encrypt):
    cipher = Cipher(algorithms.AES(AES_KEY), modes.CBC(AES_KEY[:16]))
    worker = cipher.encryptor() if encrypt else cipher.decryptor()
    return worker.update(data) + worker.finalize()


def encrypt(msg):
    body = msg.encode()
    plain = os.urandom(16) + struct.pack(">I", len(body)) + body + APPID["thirdParty"].encode()
    pad = 32 - len(plain) % 32
    return base64.b64encode(aes(plain + bytes([pad]) * pad, True)).decode()


def decrypt(text):
    plain = aes(base64.b64decode(text), False)
    plain = plain[:-plain[-1]]
    length = struct.unpack(">I", plain[16:20])[0]
    if plain[20 + length:].decode() != APPID["thirdParty"]:
        raise ValueError("appid mismatch")
    return plain[20:20 + length].decode()


def signature(*parts):
    return hashlib.sha1("".join(sorted((TOKEN["thirdParty"],) + parts)).encode()).hexdigest()


def xml(fields):
    return "<xml>" + "".join("<%s><![CDATA[%s]]></%s>" % (k, v, k) for k, v in fields.items()) + "</xml>"


def xml_fields(text):
    return {child.tag: child.text or "" for child in ElementTree.fromstring(text)}


def push(path, query, plain):
    """Posts plain XML to the service encrypted as WeChat does; returns the answer body."""
    timestamp, nonce = str(int(time.time())), secrets.token_hex(5)
    encrypted = encrypt(plain)
    query = dict(query, timestamp=timestamp, nonce=nonce, encrypt_type="aes",
                 msg_signature=signature(timestamp, nonce, encrypted))
    body = xml({"ToUserName": "gh_" + AUTHORIZER, "Encrypt": encrypted}).encode()
    url = SERVICE + path + "?" + urllib.parse.urlencode(query)
    request = urllib.request.Request(url, body, {"Content-Type": "text/xml"})
    with urllib.request.urlopen(request, timeout=30) as response:
        return response.read().decode()


def push_ticket():
    ticket = "ticket@@@" + secrets.token_urlsafe(32)
    with lock:
        tickets.add(ticket)
    answer = push("/wx/author", {}, xml({"AppId": APPID["thirdParty"], "CreateTime": int(time.time()),
                                           "InfoType": "component_verify_ticket",
                                           "ComponentVerifyTicket": ticket}))
    return {"ticket": ticket, "answer": answer}


def ticket_loop():
    while True:
        try:
            push_ticket()
            time.sleep(int(PROPS["stub.ticketInterval"]))
        except OSError:
            time.sleep(2)  # the service is not up yet


def follower_message(m):
    fields = {"ToUserName": "gh_" + AUTHORIZER, "FromUserName": m["openid"],
              "CreateTime": int(time.time()), "MsgType": m["type"]}
    if m["type"] == "event":
        fields.update(Event=m["event"], EventKey=m.get("event_key", ""))
    else:
        fields["MsgId"] = m.get("msgid") or str(secrets.randbits(62))
        if m["type"] == "text":
            fields["Content"] = m.get("content", "")
            if m.get("bizmsgmenuid"):
                fields["bizmsgmenuid"] = m["bizmsgmenuid"]
        elif m["type"] in ("image", "voice", "video", "shortvideo"):
            fields["MediaId"] = m["media_id"]
    answer = push("/wx/api", {"appid": AUTHORIZER, "openid": m["openid"]}, xml(fields))
    if not answer:
        return ""
    envelope = xml_fields(answer)
    if envelope["MsgSignature"] != signature(envelope["TimeStamp"], envelope["Nonce"], envelope["Encrypt"]):
        raise ValueError("bad reply signature")
    return decrypt(envelope["Encrypt"])


# --- WeChat API ------------------------------------------------------------------------------

def error(code, msg):
    return {"errcode": code, "errmsg": msg}


def check(kind, token):
    state = token_state(kind, token)
    if state == "unknown":
        return error(40001, "invalid credential, access_token is invalid or not latest")
    if state == "expired":
        return error(42001, "access_token expired")
    return None


def component_token(q, body):
    if (body.get("component_appid"), body.get("component_appsecret")) != (APPID["thirdParty"], SECRET["thirdParty"]):
        return error(40013, "invalid appid or secret")
    if body.get("component_verify_ticket") not in tickets:
        return error(61006, "component ticket is invalid")
    return {"component_access_token": issue("component", LIFETIME["wechat"]), "expires_in": LIFETIME["wechat"]}


def pre_auth_code(q, body):
    code = "preauthcode@@@" + secrets.token_urlsafe(24)
    with lock:
        pre_auth_codes.add(code)
    return {"pre_auth_code": code, "expires_in": 1800}


def authorizer_tokens(refresh_token):
    with lock:
        refresh_tokens.add(refresh_token)
    return {"authorizer_appid": AUTHORIZER, "authorizer_access_token": issue("wechat", LIFETIME["wechat"]),
            "expires_in": LIFETIME["wechat"], "authorizer_refresh_token": refresh_token}


def query_auth(q, body):
    with lock:
        known = body.get("authorization_code") in auth_codes
        auth_codes.discard(body.get("authorization_code"))
    if not known:
        return error(61010, "invalid authorization_code")
    return {"authorization_info": authorizer_tokens("refreshtoken@@@" + secrets.token_urlsafe(24))}


def authorizer_token(q, body):
    if body.get("authorizer_appid") != AUTHORIZER or body.get("authorizer_refresh_token") not in refresh_tokens:
        return error(61023, "invalid refresh_token")
    return authorizer_tokens(body["authorizer_refresh_token"])


def official_token(q, body):
    if (q.get("appid"), q.get("secret")) != (APPID["wechat"], SECRET["wechat"]):
        return error(40013, "invalid appid or secret")
    return {"access_token": issue("wechat", LIFETIME["wechat"]), "expires_in": LIFETIME["wechat"]}


def custom_send(q, body):
    with lock:
        inbox.setdefault(body.get("touser"), []).append(body)
    return error(0, "ok")


def user_info(q, body):
    follower = FOLLOWERS.get(q.get("openid"))
    if follower is None:
        return {"subscribe": 0, "openid": q.get("openid")}
    return dict(follower, subscribe=1, openid=q.get("openid"))


COMPONENT_CALLS = {"/cgi-bin/component/api_create_preauthcode": pre_auth_code,
                   "/cgi-bin/component/api_query_auth": query_auth,
                   "/cgi-bin/component/api_authorizer_token": authorizer_token}
WECHAT_CALLS = {"/cgi-bin/message/custom/send": custom_send, "/cgi-bin/user/info": user_info}


# --- UCC API ---------------------------------------------------------------------------------

def ucc_error(code, msg):
    return {"error_code": code, "error_msg": msg}


def ucc_ok(data):
    return {"error_code": "ok", "data": data}


def question_named(text):
    return next((q for q in QUESTIONS["questions"] if q["name"] in (text or "")), None)


def common_list():
    return [{"name": q["name"]} for q in QUESTIONS["questions"]]


def ucc_call(path, f):
    if path == "/ucc/getToken":
        if (f.get("app_id"), f.get("app_secret")) != (APPID["ucc"], SECRET["ucc"]):
            return ucc_error("sys_err_01", "invalid app_id or app_secret")
        return ucc_ok({"accesss_token": issue("ucc", LIFETIME["ucc"]), "expires_in": LIFETIME["ucc"]})
    if token_state("ucc", f.get("access_token")):
        return ucc_error("sys_err_02", "access_token is invalid or expired")
    if path == "/ucc/initDialogue":
        context_id = uuid.uuid4().hex
        with lock:
            dialogues[context_id] = {"visitor_info": f.get("visitor_info"), "visitor_origin": f.get("visitor_origin"),
                                     "callback_url": f.get("callback_url"), "messages": [], "score": None, "sms": []}
        return ucc_ok({"context_id": context_id})
    dialogue = dialogues.get(f.get("context_id"))
    if dialogue is None:
        return ucc_error("sys_err_06", "context_id not found")
    if path == "/ucc/getCommonProble":
        return ucc_ok({"content": QUESTIONS["greeting"], "commonList": common_list()})
    try:
        content = json.loads(f.get("content") or "")
    except ValueError:
        content = {"msg_type": "text", "text": {"content": f.get("content")}}
    msg_type = content.get("msg_type")
    text = (content.get("text") or {}).get("content")
    with lock:
        dialogue["messages"].append(content)
        if msg_type == "satisfication":
            if dialogue["score"] is not None:
                return ucc_error("sys_17", "This dialogue has already been rated, thank you.")
            dialogue["score"] = text
        elif msg_type == "sendSMS":
            dialogue["sms"].append(text)
    question = question_named(text)
    if msg_type == "text" and question:
        return ucc_ok({"content": question["content"]})
    if msg_type == "common" and question:
        return ucc_ok({"content": question["content"], "commonList": common_list()})
    return ucc_ok({})


# --- HTTP ------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json", headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.handle_call(b"")

    def do_POST(self):
        self.handle_call(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def handle_call(self, raw):
        url = urllib.parse.urlsplit(self.path)
        path, q = url.path, dict(urllib.parse.parse_qsl(url.query))
        ctype = self.headers.get("Content-Type") or ""
        try:
            if path.startswith("/ucc/"):
                form = dict(q, **dict(urllib.parse.parse_qsl(raw.decode())))
                return self.send(200, ucc_call(path, form))
            if path.startswith("/stub/"):
                return self.control(path, q, raw)
            if path == "/cgi-bin/componentloginpage":
                return self.login_page(q)
            if path in ("/cgi-bin/media/upload", "/cgi-bin/media/get", "/http/cgi-bin/media/get"):
                return self.media(path, q, ctype, raw)
            body = json.loads(raw) if raw else {}
            if path == "/cgi-bin/component/api_component_token":
                return self.send(200, component_token(q, body))
            if path == "/cgi-bin/token":
                return self.send(200, official_token(q, body))
            if path in COMPONENT_CALLS:
                return self.send(200, check("component", q.get("component_access_token"))
                                 or COMPONENT_CALLS[path](q, body))
            if path in WECHAT_CALLS:
                return self.send(200, check("wechat", q.get("access_token")) or WECHAT_CALLS[path](q, body))
            self.send(404, error(-1, "no such call"))
        except (ValueError, KeyError, OSError) as e:
            self.send(500, error(-1, "%s: %s" % (type(e).__name__, e)))

    def login_page(self, q):
        with lock:
            known = q.get("pre_auth_code") in pre_auth_codes
            pre_auth_codes.discard(q.get("pre_auth_code"))
        if not known or q.get("component_appid") != APPID["thirdParty"]:
            return self.send(400, "invalid pre_auth_code", "text/plain")
        code = "authcode@@@" + secrets.token_urlsafe(24)
        with lock:
            auth_codes.add(code)
        target = q["redirect_uri"] + ("&" if "?" in q["redirect_uri"] else "?") + \
            urllib.parse.urlencode({"auth_code": code, "expires_in": 3600})
        self.send(302, "", "text/plain", [("Location", target)])

    def media(self, path, q, ctype, raw):
        failure = check("wechat", q.get("access_token"))
        if failure:
            return self.send(200, failure)
        if path.endswith("/cgi-bin/media/get"):
            found = media.get(q.get("media_id"))
            if found is None:
                return self.send(200, error(40007, "invalid media_id"))
            # WeChat hands out video only at its plain-http address, which /http/ stands for here
            if found[0].endswith(".mp4") and not path.startswith("/http/"):
                return self.send(200, error(40007, "video is downloaded over http"))
            return self.send(200, found[1], "application/octet-stream",
                             [("Content-disposition", 'attachment; filename="%s"' % found[0])])
        message = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
        part = next((p for p in message.iter_parts() if p.get_param("name", header="content-disposition") == "media"), None)
        if part is None:
            return self.send(200, error(41005, "media data missing"))
        media_id = secrets.token_urlsafe(16)
        with lock:
            media[media_id] = (part.get_filename() or media_id, part.get_payload(decode=True))
        self.send(200, {"type": q.get("type"), "media_id": media_id, "created_at": int(time.time())})

    def control(self, path, q, raw):
        if path == "/stub/wechat/ticket":
            return self.send(200, push_ticket())
        if path == "/stub/wechat/message":
            return self.send(200, follower_message(json.loads(raw)), "text/xml; charset=utf-8")
        if path == "/stub/wechat/inbox":
            with lock:
                return self.send(200, inbox.get(q.get("openid"), []))
        if path == "/stub/ucc/dialogues":
            with lock:
                return self.send(200, dialogues)
        if path == "/stub/settings":
            for kind, value in json.loads(raw).items():
                LIFETIME[kind.replace("_token_lifetime", "")] = int(value)
            return self.send(200, LIFETIME)
        self.send(404, error(-1, "no such control"))

    def log_message(self, fmt, *args):
        sys.stderr.write("standin: " + fmt % args + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(PROPS["stub.port"])), Handler)
    threading.Thread(target=ticket_loop, daemon=True).start()
    print("WeChat and UCC stand-ins on 127.0.0.1:%s" % PROPS["stub.port"], flush=True)
    server.serve_forever()
