#!/usr/bin/env python3
"""Stand-in of a board's voice page (a device), for runs on this machine: port 8080 on a loopback
address. It keeps its room, voice and auto-off state; a join takes the room from the hub stand-in
by its token, as the board's own voice client would.

usage: voicepage.py [--host 127.0.0.6] [--hub http://127.0.0.1:8777] [--device-id vp-1]"""
import argparse
import time

from standin import JsonHandler, call, serve

AUTO_OFF_CHOICES = (15, 30, 60, 120, 240)
page = {"room_id": None, "room_name": None, "voice_on": False, "auto_off_minutes": 60,
        "player_name": None, "on_since": None}


def version(h, body):
    return 200, {"service": "dart-room-ui", "name": page["name"], "api": 1, "device_id": page["device_id"]}


def status(h, body):
    off_in = None
    if page["voice_on"]:
        off_in = max(0, int(page["on_since"] + page["auto_off_minutes"] * 60 - time.time()))
    keys = ("room_id", "room_name", "voice_on", "auto_off_minutes", "player_name")
    return 200, dict({k: page[k] for k in keys}, off_in_s=off_in, reason=None, auto_off_blind=False)


def join(h, body):
    token, name = body.get("token", ""), body.get("name", "")
    code, reply = call(page["hub"] + "/api/voice/join",
                       {"token": token, "device_id": page["device_id"], "name": name})
    if code != 200:
        return code, {"message": "The hub refused token %s (%s)" % (token, reply.get("error"))}
    page.update(room_id=reply["room_id"], room_name=reply["room_name"], player_name=name)
    return 200, {"room": reply["room_name"]}


def connect(h, body):
    if not page["room_id"]:
        return 409, {"message": "Pick a room first"}
    page.update(voice_on=True, on_since=time.time())
    return 200, {}


def disconnect(h, body):
    page.update(voice_on=False, on_since=None)
    return 200, {}


def auto_off(h, body):
    minutes = body.get("minutes")
    if minutes not in AUTO_OFF_CHOICES:
        return 400, {"message": "auto-off is one of %s" % (AUTO_OFF_CHOICES,)}
    page.update(auto_off_minutes=minutes)
    return 200, {}


class VoicePage(JsonHandler):
    ROUTES = [
        ("GET", r"/api/version", version),
        ("GET", r"/status", status),
        ("POST", r"/join", join),
        ("POST", r"/connect", connect),
        ("POST", r"/disconnect", disconnect),
        ("POST", r"/api/voice/auto-off", auto_off),
    ]


if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("--host", default="127.0.0.6")
    args.add_argument("--hub", default="http://127.0.0.1:8777")
    args.add_argument("--device-id", default="vp-1")
    args.add_argument("--name", default="Board 7 voice")
    a = args.parse_args()
    page.update(hub=a.hub, device_id=a.device_id, name=a.name)
    serve(VoicePage, a.host, 8080).serve_forever()
