#!/usr/bin/env python3
"""Stand-in data: builds the song catalogue database the app ships in its assets, and (with --new)
the newer catalogue the site stand-in offers for the update job. Both are invented catalogue
entries, not the bar's real catalogue.

    python3 stubs/site/make_catalogue.py          -> src/main/assets/databases/karaoke.sqlite
    python3 stubs/site/make_catalogue.py --new    -> stubs/site/data/karaoke_new.sqlite

The "sections" rows are computed with SQLite's own ordering (BINARY collation), the same ordering
the app's provider uses for "author,title" and "title, author".
"""
import os
import sqlite3
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
ASSET_DB = os.path.join(ROOT, "src", "main", "assets", "databases", "karaoke.sqlite")
NEW_DB = os.path.join(ROOT, "stubs", "site", "data", "karaoke_new.sqlite")

# (karaoke_id, author, title, type, back_vocal)
SONGS = [
    (1012, "ABBA", "Dancing Queen", None, 1),
    (1013, "ABBA", "Money, Money, Money", None, 1),
    (1107, "Adele", "Rolling in the Deep", None, 0),
    (1230, "Beatles", "Yesterday", None, 0),
    (1231, "Beatles", "Let It Be", None, 1),
    (1315, "Bon Jovi", "It's My Life", None, 0),
    (1402, "Elton John & Kiki Dee", "Don't Go Breaking My Heart", "DUET", 0),
    (1418, "Elvis Presley", "Love Me Tender", None, 0),
    (1455, "Eminem", "Lose Yourself", "RAP", 0),
    (1520, "Frank Sinatra", "My Way", None, 0),
    (1633, "Gloria Gaynor", "I Will Survive", None, 1),
    (1840, "Michael Jackson", "Billie Jean", None, 0),
    (2001, "Queen", "Bohemian Rhapsody", None, 1),
    (2002, "Queen", "We Are the Champions", None, 0),
    (2315, "Whitney Houston", "I Will Always Love You", None, 0),
    (10204, "Авраам Руссо и Кристина Орбакайте", "Любовь, которой больше нет", "DUET", 0),
    (10311, "Алла Пугачёва", "Айсберг", None, 0),
    (10312, "Алла Пугачёва", "Миллион алых роз", None, 1),
    (10450, "Ария", "Беспечный ангел", None, 0),
    (10533, "Баста", "Сансара", "RAP", 1),
    (10627, "Валерий Меладзе", "Салют, Вера", None, 0),
    (10710, "Владимир Высоцкий", "Кони привередливые", None, 0),
    (10815, "Григорий Лепс", "Рюмка водки на столе", None, 0),
    (10902, "ДДТ", "Осень", None, 0),
    (11020, "Земфира", "Хочешь?", None, 0),
    (11134, "Ирина Аллегрова", "Императрица", None, 1),
    (11201, "Кино", "Группа крови", None, 0),
    (11202, "Кино", "Звезда по имени Солнце", None, 0),
    (11250, "Король и Шут", "Кукла колдуна", None, 0),
    (11318, "Леонид Агутин", "Хоп хей ла ла лей", None, 1),
    (11340, "Любэ", "Конь", None, 0),
    (11422, "Машина времени", "Поворот", None, 0),
    (11460, "Мумий Тролль", "Владивосток 2000", None, 0),
    (11517, "Натали", "Ветер с моря дул", None, 1),
    (11655, "Руки Вверх", "Крошка моя", None, 0),
    (11708, "Сплин", "Выхода нет", None, 0),
    (11742, "Татьяна Буланова", "Не плачь", None, 0),
    (11890, "Чайф", "Аргентина - Ямайка 5:0", None, 0),
    (12003, "Юрий Антонов", "Крыша дома твоего", None, 1),
    (12110, "Юрий Шатунов", "Белые розы", None, 0),
]

# Songs that only the newer catalogue (--new) has.
NEW_SONGS = [
    (2410, "Ed Sheeran", "Shape of You", None, 0),
    (2455, "Imagine Dragons", "Believer", None, 1),
    (2507, "Nirvana", "Smells Like Teen Spirit", None, 0),
    (12240, "Звери", "Районы-кварталы", None, 0),
    (12305, "Полина Гагарина", "Кукушка", None, 1),
]

SORTS = {"author": "author,title", "title": "title, author"}


def build(path, songs):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("""
        CREATE TABLE android_metadata (locale TEXT);
        CREATE TABLE karaoke_tracks (_id INTEGER PRIMARY KEY, karaoke_id INTEGER, title TEXT, author TEXT,
            favorite INTEGER DEFAULT 0, type TEXT, searchtext TEXT, back_vocal INTEGER DEFAULT 0);
        CREATE TABLE sections (_id INTEGER PRIMARY KEY, title TEXT, "index" INTEGER, field TEXT, "order" TEXT);
        CREATE TABLE requests (karaoke_id INTEGER, date_added TEXT, comment TEXT, executed INTEGER DEFAULT 0,
            sort_order INTEGER, table_num INTEGER, table_sort_order INTEGER);
    """)
    db.execute("INSERT INTO android_metadata (locale) VALUES (?)", ("en_US",))
    for karaoke_id, author, title, type_, back_vocal in songs:
        db.execute("INSERT INTO karaoke_tracks (karaoke_id, title, author, favorite, type, searchtext, back_vocal)"
                   " VALUES (?, ?, ?, 0, ?, ?, ?)",
                   (karaoke_id, title, author, type_, (author + " " + title).lower(), back_vocal))
    for field, order_by in SORTS.items():
        # one row per first letter, at the row where that letter starts in the provider's order
        seen = set()
        rows = db.execute("SELECT %s FROM karaoke_tracks ORDER BY %s" % (field, order_by)).fetchall()
        for position, (value,) in enumerate(rows):
            letter = value[0]
            if letter not in seen:
                seen.add(letter)
                db.execute('INSERT INTO sections (title, "index", field, "order") VALUES (?, ?, ?, ?)',
                           (letter, position, field, "asc"))
    db.execute("PRAGMA user_version=1")
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    if "--new" in sys.argv[1:]:
        build(NEW_DB, SONGS + NEW_SONGS)
        print(NEW_DB)
    else:
        build(ASSET_DB, SONGS)
        print(ASSET_DB)
