#!/usr/bin/env python3
"""Writes the definition tables (*.tbd) the game loads into src/main/resources.

Each table is a big-endian DataInputStream stream: int count, then the rows in exactly the
field order of its loader (GameCanvas.loadNpcDefs/loadMonsterDefs/loadEquipDefs/loadConsumableDefs/
loadPetDefs/loadStoneDefs, Companion.loadSkillDefs, RecordStore2). Comma lists ("CSV") always
hold at least their first number: an empty list makes the loaders' parseByte throw.

Actor art (all under /action/, .p image + .n animation, made by resgen/gen.py):
  zwj (hero; sheets zwj, zwj_chunyang, zwj_jdg), xz (pet, minigame companion), npc (NPCs),
  obj (objects, minigame pieces and cursor), drop (loot bag), soul (kill spark),
  mon (monsters, id 218 box), boss (bosses).

Run: python3 resgen/tables.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Table:
    def __init__(self):
        self.rows = []

    def row(self, fmt_values):
        """fmt_values: a list of (kind, value); kind is b/h/i (byte/short/int) or s (UTF)."""
        data = b""
        for kind, value in fmt_values:
            if kind == "s":
                raw = value.encode("utf-8")  # = Java's modified UTF-8 for BMP text without NUL
                assert "\0" not in value and len(raw) < 65536
                data += struct.pack(">H", len(raw)) + raw
            else:
                data += struct.pack(">" + kind, value)
        self.rows.append(data)

    def write(self, name):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(struct.pack(">i", len(self.rows)) + b"".join(self.rows))
        print("%-18s %3d rows" % (name, len(self.rows)))


# ---------------------------------------------------------------- tasks (/task.tbd)
# RecordStore2: UTF offer text; byte hero level needed; short exp reward; short gold reward.
TASKS = [
    ("村长：山里的野兽伤了村民，去消灭它们吧。", 1, 100, 50),
    ("村长：洞中出现了妖怪，你敢去看看吗？", 3, 300, 150),
    ("村长：魔头盘踞山顶，请为民除害！", 5, 600, 300),
]

# NPC task grid "taskId,role;..." (role 0 gives and takes, 1 gives, 2 takes). Every NPC
# (stage 1) grid is parsed when a task is accepted, so none may be empty; role 9 matches no
# marker, so NO_TASK leaves an NPC without one.
ELDER_TASKS = ";".join("%d,0" % t for t in range(len(TASKS)))
NO_TASK = "0,9"

# ---------------------------------------------------------------- npc.tbd
# loadNpcDefs: short id; UTF name (= .n base name, also the boss name shown); UTF description;
# UTF images "img[,pal];..."; byte type (stage: 0 hero, 1 NPC, 4 object, 5 monster, 6 boss,
# 8 pickup); UTF extra (task grid).
# Rows 0..63 have id == index: 23 minigame cursor, 25 loot bag (npcDefs[25]), 54 kill spark
# (npcDefs[54]), 62 minigame piece, 63 minigame companion. Rows 64.. are ids 200..233,
# parallel to enemy.tbd (its row i takes name/images/type from npc id 200 + i).
BOSSES = {202, 203, 206, 208, 212, 213, 216, 217, 220, 222, 233}
ENEMY_IDS = range(200, 234)


def actor(id):
    """(name, description, images, type, extra) of npc id."""
    if id == 0:
        return "npc", "村长", "npc", 1, ELDER_TASKS
    if id in (23, 62):
        return "obj", "小游戏" + ("光标" if id == 23 else "踏板"), "obj", 4, NO_TASK
    if id == 63:
        return "xz", "小昭", "xz", 4, NO_TASK
    if id == 25:
        return "drop", "掉落物品", "drop", 8, NO_TASK
    if id == 54:
        return "soul", "击杀光点", "soul", 8, NO_TASK
    if 55 <= id < 62:
        return "obj", "宝箱%d" % id, "obj", 4, NO_TASK
    if id < 64:
        return "npc", "村民%d" % id, "npc", 1, NO_TASK
    if id == 200:
        return "zwj", "张无忌", "zwj;zwj_chunyang;zwj_jdg", 0, NO_TASK
    if id in BOSSES:
        return "boss", "魔头%d" % id, "boss", 6, NO_TASK
    return "mon", "野兽%d" % id, "mon", 5, NO_TASK


npc = Table()
for id in list(range(64)) + list(ENEMY_IDS):
    name, desc, images, type, extra = actor(id)
    npc.row([("h", id), ("s", name), ("s", desc), ("s", images), ("b", type), ("s", extra)])

# ---------------------------------------------------------------- enemy.tbd
# loadMonsterDefs, meanings from MonsterDef: short id; int baseHp; int baseMp; short baseDefense;
# byte crit %; short dodge (1/100 %); int kill-exp rate %; byte skillEnergy; int gold;
# short hpGrowth; short mpGrowth; short defenseGrowth; short dodgeGrowth; int retarget interval;
# UTF skills "chance%,attackGrowth,baseAttack,range;..." (action 4+i; skill 0's range is also
# the aim spread); byte solid; byte facing rule; UTF loot "stoneId,chance%;..."; short sight.
# Units spawned without a level are level 0 (base - growth), so every base exceeds its growth.
HERO = dict(hp=200, mp=100, df=5, crit=5, dodge=300, exp=100, energy=30, gold=0,
            g=(30, 10, 2, 20), cd=10, skills="100,5,20,40", solid=0, loot="0,0", sight=100)
MONSTER = dict(hp=60, mp=0, df=2, crit=3, dodge=100, exp=100, energy=40, gold=10,
               g=(15, 0, 1, 0), cd=30, skills="50,2,15,40", solid=1,
               loot="0,30;2,20;4,20;6,10;8,10", sight=120)
BOSS = dict(hp=400, mp=0, df=5, crit=5, dodge=200, exp=300, energy=30, gold=100,
            g=(60, 0, 2, 0), cd=20, skills="40,3,20,60;30,3,25,80;30,3,30,100", solid=1,
            loot="1,30;3,30;5,30;7,20;9,20", sight=160)

enemy = Table()
for id in ENEMY_IDS:
    s = HERO if id == 200 else BOSS if id in BOSSES else MONSTER
    enemy.row([("h", id), ("i", s["hp"]), ("i", s["mp"]), ("h", s["df"]), ("b", s["crit"]),
               ("h", s["dodge"]), ("i", s["exp"]), ("b", s["energy"]), ("i", s["gold"])]
              + [("h", g) for g in s["g"]]
              + [("i", s["cd"]), ("s", s["skills"]), ("b", s["solid"]), ("b", 0),
                 ("s", s["loot"]), ("h", s["sight"])])

# ---------------------------------------------------------------- equip.tbd
# loadEquipDefs: byte kind (= index, saved by Equipment); UTF name; byte icon cell (zhuangbei.p);
# UTF weapon sheet (/action/<it>.p, hero images[1]); UTF icon name; int price;
# short hp, mp, attack, defense, dodge bonus; byte slot (0 weapon, 1 armour, 2 helmet, 3 charm);
# byte rarity; CSV ice "chance[,sec]"; CSV fire "chance[,sec[,dmg/s]]";
# CSV poison "chance[,sec[,dmg/s]]"; byte max level (strengthening caps flat bonuses below half).
# Row 0 is the new hero's weapon; rows 12..25 are boss drops. Weapon kind < 4 / < 8 / else picks
# the finisher sheet; kind 11 chains into the rebirth combo.
SLOT_NAMES = ["剑", "甲", "冠", "佩"]
equip = Table()
for k in range(26):
    slot = 0 if k < 12 else (k - 12) % 4
    grade = k if k < 12 else k - 10
    hp, mp, atk, df, dodge = [(0, 0, 5, 0, 0), (40, 0, 0, 3, 0), (20, 10, 0, 2, 0), (0, 20, 0, 0, 100)][slot]
    ice, fire, poison = "0", "0", "0"
    if k >= 12 and slot == 0:
        fire = "10,3,2"
    equip.row([("b", k), ("s", "%s%d" % (SLOT_NAMES[slot], k)), ("b", slot),
               ("s", "zwj_chunyang"), ("s", "zwj_chunyang"), ("i", 100 + 50 * grade),
               ("h", hp * (1 + grade // 4)), ("h", mp * (1 + grade // 4)),
               ("h", atk * (1 + grade // 2)), ("h", df * (1 + grade // 4)), ("h", dodge),
               ("b", slot), ("b", min(grade // 4, 3)),
               ("s", ice), ("s", fire), ("s", poison), ("b", 20 + 5 * grade)])

# ---------------------------------------------------------------- item.tbd
# loadConsumableDefs (Animation2): byte type (= index, saved by ItemBag); UTF name; byte category
# (0 HP food, 1 MP potion, 2 revive); UTF description; int price; byte heal HP %; byte attack
# buff %; byte MP restore %; byte defence buff %; short buff seconds; byte icon cell (shiwu.p).
# Rows 0..7 are level-graded drops (0/4 below level 10, 1/5 below 20, ...); 8 is the revive item
# a new game gives twice. The shop sells every row.
item = Table()
for k in range(9):
    if k < 4:
        row = (["馒头", "肉包", "烤鸡", "人参"][k], 0, "恢复体力", 20 + 40 * k, 20 + 20 * k, 5 * k, 0, 0)
    elif k < 8:
        row = (["清水", "茶", "酒", "灵芝"][k - 4], 1, "恢复灵力", 20 + 40 * (k - 4), 0, 0, 20 + 20 * (k - 4), 5 * (k - 4))
    else:
        row = ("九花玉露丸", 2, "生死关头体力和灵力全额恢复", 500, 0, 0, 0, 0)
    name, cat, desc, price, heal, atk, mp, df = row
    item.row([("b", k), ("s", name), ("b", cat), ("s", desc), ("i", price), ("b", heal),
              ("b", atk), ("b", mp), ("b", df), ("h", 30), ("b", k)])

# ---------------------------------------------------------------- pet.tbd
# loadPetDefs (ActionDef), row = pet level - 1: byte sortId; UTF portrait; UTF name (.n base);
# UTF images; short attack range; short energyCap (ticks between attacks); short fusion rate %;
# short defense; int hp; short dodge (1/100 %); byte crit %; short teleport distance;
# short attack; CSV "fire%[,fireSec[,fireDmg]]"; CSV "ice%[,iceSec]";
# CSV "poison%[,sec[,dmg]]"; byte element.
pet = Table()
for lv in range(1, 4):
    pet.row([("b", 99), ("s", "xz"), ("s", "xz"), ("s", "xz"), ("h", 40), ("h", 30),
             ("h", 40 + 20 * lv), ("h", 3 * lv), ("i", 100 + 100 * lv), ("h", 200), ("b", 5),
             ("h", 200), ("h", 10 + 10 * lv), ("s", "5,2,%d" % lv), ("s", "5,20"),
             ("s", "0"), ("b", 0)])

# ---------------------------------------------------------------- spriteStone.tbd
# loadStoneDefs (GemType), id = index; an even id fuses into id + 1: byte id; UTF name;
# UTF description; byte crit %; byte life steal %; CSV ice "chance[,sec]";
# CSV fire "chance[,sec[,dmg/s]]"; CSV poison "chance[,sec[,dmg/s]]"; int price.
stone = Table()
for k in range(10):
    colour, high = k // 2, k % 2
    v = 10 * (high + 1)
    crit, steal, ice, fire, poison = 0, 0, "0", "0", "0"
    if colour == 0:
        fire = "%d,3,%d" % (v, 2 + 2 * high)
    elif colour == 1:
        ice = "%d,%d" % (v, 2 + high)
    elif colour == 2:
        poison = "%d,3,%d" % (v, 2 + 2 * high)
    elif colour == 3:
        crit = v
    else:
        steal = 5 * (high + 1)
    name = ["赤", "冰", "毒", "暴", "血"][colour] + ["魂精", "魂晶"][high]
    stone.row([("b", k), ("s", name), ("s", "强化武器的魂精石"), ("b", crit), ("b", steal),
               ("s", ice), ("s", fire), ("s", poison), ("i", 100 + 200 * high)])

# ---------------------------------------------------------------- skill.tbd
# Companion.loadSkillDefs: byte kind; UTF name; UTF description; byte icon cell (skill_icon.p);
# short cooldown seconds; short energy cost; short power; byte flags; UTF data (comma list).
# 0..3 actives, 4..9 passives (+% hp, mp, attack, defence, dodge, crit; 9 is also the reflect
# chance), 10 the combo finisher. Data: [0] shakeSec,dodgeBonus,param; [1] heal %;
# [2] freeze sec; [3] fireSec,fireDmg; [4..9] %; [10] fireSec,fireDmg.
SKILLS = [
    ("天崩地裂", "震动大地，提升闪避", 10, 20, 0, "3,500,20"),
    ("回春术", "恢复体力", 15, 30, 0, "30"),
    ("冰封万里", "召唤冰雨攻击全体敌人", 20, 40, 80, "2"),
    ("烈焰旋风", "火焰旋风攻击全体敌人", 20, 40, 80, "3,5"),
    ("金刚体", "体力上限提升", 0, 0, 0, "10"),
    ("九阳神功", "灵力上限提升", 0, 0, 0, "10"),
    ("七伤拳", "攻击提升", 0, 0, 0, "10"),
    ("铁布衫", "防御提升", 0, 0, 0, "10"),
    ("梯云纵", "闪避提升", 0, 0, 0, "10"),
    ("乾坤大挪移", "暴击提升，有几率反弹伤害", 0, 0, 0, "10"),
    ("连环击", "连击终结技，灼烧敌人", 0, 0, 30, "2,3"),
]
skill = Table()
for k, (name, desc, cd, cost, power, data) in enumerate(SKILLS):
    skill.row([("b", k), ("s", name), ("s", desc), ("b", k), ("h", cd), ("h", cost),
               ("h", power), ("b", 0), ("s", data)])

task = Table()
for text, level, exp, gold in TASKS:
    task.row([("s", text), ("b", level), ("h", exp), ("h", gold)])

os.makedirs(OUT, exist_ok=True)
for table, name in [(npc, "npc.tbd"), (enemy, "enemy.tbd"), (equip, "equip.tbd"), (item, "item.tbd"),
                    (pet, "pet.tbd"), (stone, "spriteStone.tbd"), (skill, "skill.tbd"), (task, "task.tbd")]:
    table.write(name)
