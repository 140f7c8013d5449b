#!/usr/bin/env python3
"""Stand-in data: writes the menu/info folders the site stand-in (SiteServer) serves, under
stubs/site/data/menu/<section>_<tab>/: placeholder PNGs (one plain shape on a solid colour, previews
and big images of different sizes) and an items.json with each item's texts and file names.
Invented entries, not the bar's real menu.

    python3 stubs/site/make_menu.py
"""
import json
import os
import struct
import zlib

MENU_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "menu")

# folder -> items: (name, title, description, cost, weight, colour, shape, landscape)
FOLDERS = {
    "menu_bar": [
        ("beer", "Пиво светлое", "Разливное, нефильтрованное", "250 р.", "0,5 л", (230, 170, 30), "circle", True),
        ("mojito", "Мохито", "Ром, лайм, мята, содовая", "390 р.", "300 мл", (60, 170, 80), "triangle", False),
        ("mulled_wine", "Глинтвейн", "Красное вино, пряности, апельсин", "330 р.", "250 мл", (150, 30, 50), "square", True),
    ],
    "menu_kitchen": [
        ("caesar", "Салат Цезарь", "Курица, романо, гренки, соус", "420 р.", "250 г", (120, 180, 60), "diamond", True),
        ("pizza", "Пицца Маргарита", "Томаты, моцарелла, базилик", "560 р.", "450 г", (220, 80, 40), "circle", False),
        ("steak", "Стейк рибай", "Мраморная говядина, овощи гриль", "1290 р.", "300 г", (110, 60, 40), "square", True),
    ],
    "info_events": [
        ("battle", "Караоке-батл", "Каждую пятницу с 21:00", "", "", (70, 60, 170), "triangle", True),
        ("new_year", "Новогодняя ночь", "31 декабря, бронь столиков заранее", "", "", (30, 120, 160), "diamond", False),
    ],
    "info_photos": [
        ("hall", "Большой зал", "Сорок мест и две сцены", "", "", (90, 90, 100), "square", True),
        ("stage", "Сцена", "Свет, звук и два микрофона", "", "", (180, 50, 140), "circle", False),
        ("bar", "Барная стойка", "", "", "", (40, 40, 40), "diamond", True),
    ],
}


def png(path, width, height, colour, shape):
    """Solid background with one white shape in the middle, 8-bit RGB, no filter."""
    cx, cy, r = width / 2.0, height / 2.0, min(width, height) / 3.0
    rows = []
    for y in range(height):
        row = bytearray(b"\x00")
        for x in range(width):
            dx, dy = x + 0.5 - cx, y + 0.5 - cy
            if shape == "circle":
                inside = dx * dx + dy * dy <= r * r
            elif shape == "square":
                inside = abs(dx) <= r and abs(dy) <= r
            elif shape == "diamond":
                inside = abs(dx) + abs(dy) <= r
            else:  # triangle pointing up
                inside = -r <= dy <= r and abs(dx) <= (dy + r) / 2.0
            row += bytes((255, 255, 255)) if inside else bytes(colour)
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(b"".join(rows), 9)))
        f.write(chunk(b"IEND", b""))


def main():
    for folder, items in FOLDERS.items():
        target = os.path.join(MENU_DIR, folder)
        os.makedirs(target, exist_ok=True)
        listed = []
        for name, title, description, cost, weight, colour, shape, landscape in items:
            preview, big = name + "_preview.png", name + "_big.png"
            png(os.path.join(target, preview), *((120, 90) if landscape else (90, 120)), colour, shape)
            png(os.path.join(target, big), *((400, 300) if landscape else (300, 400)), colour, shape)
            listed.append({"name": name, "title": title, "description": description, "cost": cost,
                           "weight": weight, "preview": preview, "big": big})
        with open(os.path.join(target, "items.json"), "w", encoding="utf-8") as f:
            json.dump(listed, f, ensure_ascii=False, indent=1)
        print(target)


if __name__ == "__main__":
    main()
