#!/usr/bin/env python3
"""Stand-in for the GeoNames web service, which can't be reached here: a small working replacement
of the two calls LocationPreference makes, answered from the places file beside it.

  GET /findNearbyPlaceNameJSON?lat=..&lng=..  -> {"geonames": [{"name", "countryCode", ...}]}
                                                 for the nearest place in places.csv
  GET /astergdemJSON?lat=..&lng=..            -> {"astergdem": metres}, the nearest place's elevation

Usage: python3 stubs/geonames/server.py [port]   (default 80, on 127.0.0.1)
The app's URLs name ws.geonames.org; the test JVM resolves it here through stubs/hosts.
"""
import csv
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.csv")) as f:
    PLACES = [dict(row, lat=float(row["lat"]), lng=float(row["lng"]), elevation=int(row["elevation"]))
              for row in csv.DictReader(f)]


def distance_km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        try:
            lat, lng = float(query["lat"][0]), float(query["lng"][0])
        except (KeyError, ValueError):
            return self.answer(400, {"status": {"message": "lat and lng are required", "value": 14}})
        place = min(PLACES, key=lambda p: distance_km(lat, lng, p["lat"], p["lng"]))
        if url.path == "/findNearbyPlaceNameJSON":
            self.answer(200, {"geonames": [{
                "name": place["name"], "countryCode": place["countryCode"],
                "lat": str(place["lat"]), "lng": str(place["lng"]),
                "distance": "%.3f" % distance_km(lat, lng, place["lat"], place["lng"])}]})
        elif url.path == "/astergdemJSON":
            self.answer(200, {"astergdem": place["elevation"], "lat": lat, "lng": lng})
        else:
            self.answer(404, {"status": {"message": "unknown service", "value": 11}})

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 80), Handler).serve_forever()
