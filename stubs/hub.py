#!/usr/bin/env python3
"""Stand-in of the hub (the venue's server), for runs on this machine. It keeps rooms, tokens,
sign-in sessions, radio streams and board ownership from hub-data.json, and answers the API that
the README lists: voice joins (carrying LiveKit URL and token strings), the player's rooms, room
tokens, radio streams, and board pairing. POST /api/session stands in for the sign-in page.

usage: hub.py [--host 127.0.0.1] [--port 8777] [--data hub-data.json]"""
import argparse
import json
import os
import secrets
import threading
import time

from standin import JsonHandler, serve

CODE_TTL_S = 600
lock = threading.Lock()
data = {}
sessions = {}      # cookie value -> player
devices = {}       # room id -> set of device ids in the room
codes = {}         # pair code -> (player, expiry)
claims = {}        # rig id -> pair code the board claimed with


def player_of(h):
    return sessions.get(h.cookie("dr_session") or "")


def room_by(key, value):
    return next((r for r in data["rooms"] if r[key] == value), None)


def join_reply(room, body):
    device, name = body.get("device_id", ""), body.get("name", "")
    if not name:
        return 400, {"error": "name required"}
    present = devices.setdefault(room["id"], set())
    if device not in present and len(present) >= room["max_devices"]:
        return 403, {"error": "room_full", "max_devices": room["max_devices"]}
    present.add(device)
    token = "lk-%s-%s" % (room["id"], secrets.token_hex(8))
    return 200, {"room_id": room["id"], "room_name": room["name"],
                 "livekit": {"url": data["livekit_url"], "token": token}}


def sign_in(h, body):
    player = body.get("player")
    if player not in data["players"]:
        return 401, {"error": "unknown_player"}
    cookie = secrets.token_hex(16)
    sessions[cookie] = player
    return 200, {"player": player}, [("Set-Cookie", "dr_session=%s; Path=/" % cookie)]


def join(h, body):
    token = (body.get("token") or "").strip()
    if not token:
        return 400, {"error": "token required"}
    room = room_by("token", token.upper())
    return join_reply(room, body) if room else (404, {"error": "unknown_token"})


def own_room(h, room_id):
    player = player_of(h)
    if not player:
        return None, (401, {"error": "signed_out"})
    room = room_by("id", room_id)
    if not room or room["owner"] != player:
        return None, (404, {"error": "not_your_room"})
    return room, None


def join_room(h, body, room_id):
    room, refused = own_room(h, room_id)
    return refused or join_reply(room, body)


def room_token(h, body, room_id):
    room, refused = own_room(h, room_id)
    return refused or (200, {"token": room["token"]})


def my_rooms(h, body):
    player = player_of(h)
    if not player:
        return 401, {"error": "signed_out"}
    return 200, {"rooms": [{"id": r["id"], "name": r["name"]} for r in data["rooms"] if r["owner"] == player]}


def leave(h, body):
    devices.get(body.get("room_id", ""), set()).discard(body.get("device_id", ""))
    return 200, {}


def radio(h, body, room_id):
    return (200, {"streams": data["radio"]}) if room_by("id", room_id) else (404, {"error": "no_room"})


def pair_code(h, body):
    player = player_of(h)
    if not player:
        return 401, {"error": "signed_out"}
    code = "%06d" % secrets.randbelow(10 ** 6)
    codes[code] = (player, time.time() + CODE_TTL_S)
    return 200, {"code": code}


def claim(h, body):
    """Called by a board's bridge with the code the phone handed it."""
    rig, code = body.get("rig_id", ""), body.get("code", "")
    if rig not in data["boards"]:
        return 404, {"error": "unknown_board"}
    entry = codes.get(code)
    if not entry or entry[1] < time.time():
        return 410, {"error": "expired"}
    claims[rig] = code
    return 200, {"state": "claimed"}


def confirm(h, body, rig):
    player = player_of(h)
    if not player:
        return 401, {"error": "signed_out"}
    owner = data["boards"].get(rig, "missing")
    if owner == "missing":
        return 404, {"error": "unknown_board"}
    if owner not in (None, player):
        return 409, {"error": "owned"}
    entry = codes.get(claims.get(rig, ""))
    if not entry or entry[0] != player or entry[1] < time.time():
        return 410, {"error": "expired"}
    data["boards"][rig] = player
    return 200, {}


def board(h, body, rig):
    if rig not in data["boards"]:
        return 404, {"error": "unknown_board"}
    return 200, {"linked": data["boards"][rig] is not None}


class Hub(JsonHandler):
    def _handle(self, method):
        with lock:
            super()._handle(method)

    ROUTES = [
        ("POST", r"/api/session", sign_in),
        ("POST", r"/api/voice/join", join),
        ("POST", r"/api/voice/rooms/([^/]+)/join", join_room),
        ("POST", r"/api/voice/rooms/([^/]+)/token", room_token),
        ("GET", r"/api/voice/rooms/([^/]+)/radio", radio),
        ("POST", r"/api/voice/leave", leave),
        ("GET", r"/api/me/rooms", my_rooms),
        ("POST", r"/api/boards/pair-codes", pair_code),
        ("POST", r"/api/boards/claims", claim),
        ("POST", r"/api/boards/([^/]+)/confirm", confirm),
        ("GET", r"/api/boards/([^/]+)", board),
    ]


if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("--host", default="127.0.0.1")
    args.add_argument("--port", type=int, default=8777)
    args.add_argument("--data", default=os.path.join(os.path.dirname(__file__), "hub-data.json"))
    a = args.parse_args()
    with open(a.data) as f:
        data.update(json.load(f))
    serve(Hub, a.host, a.port).serve_forever()
