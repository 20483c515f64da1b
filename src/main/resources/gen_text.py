"""Writes the text table /s and the hero level table /pv.  Run from this folder: python3 gen_text.py

/s  (Game.loadStrings): two blocks, each  short count, int byte length of the strings that follow,
    then count strings in writeUTF form (2-byte length + UTF-8). Block 1 fills Game.texts (read by
    fixed index and through the index tables titleMenuTextIds, menuItems, stageTextIds, pickupCaptionIds,
    itemIds, charmIds, textIds and the hero line tables); block 2 fills Game.altTexts (dialogue lines,
    whose first two characters must be digits and are cut off, and the ending scroll at 54).
    Text formats the code parses: drawParagraph with breakAtBars=true breaks lines at '|'; drawTextBlock
    with glyph mode 1 draws only characters of "等级战魂完成时间生命魔力防御攻击经验值".
    Indexes no screen reads hold "未用".
/pv (Game.readLevelStats, Actor.updatePlayer / addExperience): one record per hero level
    (Actor.playerLevel 0..98), six big-endian ints:
    [0] level number (not read)   [1] experience to the next level (Actor.experienceNeeded)
    [2] max health   [3] max energy   [4] attack bonus (baseAttack, must be > 0)   [5] defense (baseDefense)
"""
import struct

T = {}


def put(first, *strings):
    for i, s in enumerate(strings):
        T[first + i] = s


# banner at y 270 through pendingTextIds[0]; main menu entries by titleMenuTextIds (entry 2 is a literal)
put(0, '滚动提示')
put(1, '按任意键继续')
put(2, '开始游戏', '帮助', '声音', '关于', '退出')
# glyph labels (mode 1): level on the character screens, tab 0 stat names, experience bar
put(12, '等级')
put(41, '防御', '攻击', '战魂')
put(45, '时间')
put(47, '生命')
put(49, '经验')
# save slot screen: bottom prompt, delete question
put(16, '5键进入 0键删除')
put(17, '删除此存档？')
# pause menu: title (wrap) and menuItems 25..28
put(21, '游戏暂停')
put(25, '继续游戏', '声音设置', '游戏帮助', '返回主菜单')
# sound screen: label, off, on
put(29, '声音', '关', '开')
# confirm boxes: back to main menu, go to the chosen map stage
put(52, '返回主菜单？')
put(86, '前往此地？')
# checkpoint save message: while saving, after saving
put(55, '正在保存…')
put(73, '保存成功')
# shop: tab headers, unit prices, amount boxes, soft key hints, questions, results
put(56, '购买', '出售')
put(84, '回收价', '单价')
put(76, '购买数量')
put(82, '出售数量')
put(79, '5键确定', '5键确定')
put(75, '确定购买？')
put(81, '确定出售？')
put(74, '购买成功！')
put(83, '出售成功！')
# character menu: use item, equip charm, fill slot, locked / empty slot, tab 2 hint, revive item
put(61, '使用此道具？', '镶嵌此符咒？', '选择符咒镶嵌？', '未开启', '空')
put(93, '8键进入符咒槽，4、6键换武器，5键镶嵌符咒')
put(98, '复活石在倒下时才能使用')
# credits scroll prompt (key 0 skips); revive question (two lines); next stage question
put(70, '按0键跳过')
put(95, '使用复活石复活？', '5键复活 右软键放弃')
put(97, '进入下一关？')
# tab 5 moves list (textIds): name (drawn in glyph mode 2) and description at name + 1
put(120, '招式：连斩', '连按5键砍出三连击')
put(122, '招式：上挑', '按2键后接5键向上挑击')
put(124, '招式：冲刺', '快速连按4或6键冲刺')
put(126, '招式：法术', '按7键消耗魔力施放法术')
put(128, '招式：必杀', '按0键放出必杀一击')
# map pages / save status (stageTextIds 0, 1) and stage names for progress 1..8 (stageTextIds[progress + 1])
put(130, '上篇', '下篇')
put(132, '第一关 荒村', '第二关 古林', '第三关 寒山', '第四关 魔窟',
    '第五关 血河', '第六关 雪原', '第七关 天门', '第八关 魔殿')
# about (scene 27) and help (scene 28) scroll, lines split at '|'
put(143, '关于|动作冒险游戏|斩妖除魔|收集战魂|强化武器|镶嵌符咒')
put(147, '游戏帮助|4、6键 左右移动|2键 跳跃|1、3键 斜跳|8键 跳下平台|5键 攻击|0键 必杀|'
    '7键 施放法术|*键 切换法术|#键 切换武器|左软键 暂停菜单|右软键 角色菜单')
# weapon upgrade screen: bottom hint; loading screen: title and bottom caption
put(144, '按0键注入战魂')
put(145, '小提示')
put(146, '载入中…')
# story text after the prologue (scene 198) and ending text (scene 152), wrapped by width
put(149, '序章结束。妖魔从魔殿涌出，村庄陷入火海。少年拿起青锋剑，踏上斩妖除魔之路。')
put(150, '魔殿崩塌，妖魔散去，天下重归太平。感谢游玩！')
# pickup banners through pickupCaptionIds (items, then charms by type and grade, then "full")
put(155, '获得大血瓶', '获得小血瓶')
put(174, '获得传送符', '获得生命果')
put(177, '获得复活石', '数量已满')
for first, kind in ((159, '攻击'), (171, '聚魂'), (162, '防御'), (168, '必杀'), (165, '吸血')):
    put(first, *['获得%s符咒%s' % (kind, g) for g in '一二三'])
# weapons 179 + 2w (name, description); w 2 and 3 fall on the item entries 183..186
put(179, '青锋剑', '初始武器，攻守平衡', '烈焰刀', '沉重的长刀，攻击力高')
put(187, '神魔剑', '传说中的神兵')
# items (itemIds): name, description; use order is heal 500, heal 300, map, max health, revive
put(183, '大血瓶', '恢复500点生命', '小血瓶', '恢复300点生命')
put(191, '传送符', '传送到地图上任意一关', '生命果', '生命上限增加50')
put(197, '复活石', '倒下时可原地复活')
# charms (charmIds): name, description; then short names 229 + k for the slots
for t, (kind, what, amounts) in enumerate((('攻击', '攻击力', '2 5 15'), ('聚魂', '额外战魂', '1 3 5'),
                                          ('防御', '防御力', '5 20 50'), ('必杀', '必杀伤害%', '2 5 10'),
                                          ('吸血', '吸血几率%', '1 2 5'))):
    for g, amount in enumerate(amounts.split()):
        k = t * 3 + g
        put(199 + 2 * k, '%s符咒%s' % (kind, '一二三'[g]), '镶嵌后%s增加%s' % (what, amount))
        put(229 + k, '%s+%s' % (kind, amount))
# loading hints 254 + random(0, 25), plain lines wrapped by width
put(254, *['提示%d：%s' % (i + 1, s) for i, s in enumerate((
    '按5键攻击', '按2键跳跃', '按0键放出必杀', '按7键施放法术', '按*键切换法术', '按#键切换武器',
    '左软键打开暂停菜单', '右软键打开角色菜单', '打倒妖魔可获得战魂', '战魂可在商店买道具',
    '战魂可用来强化武器', '武器升级可开启符咒槽', '符咒镶嵌在武器上生效', '生命过低时自动喝血瓶',
    '复活石可在倒下时复活', '传送符可回到地图', '生命果增加生命上限', '存档点可保存进度',
    '存档点会回满生命', '经验满了会升级', '升级后生命魔力回满', '魔力会慢慢恢复',
    '对话中按5键继续', '地图上可选已到过的关', '商店可出售多余道具', '祝你好运'))])
# weapon upgrade popups: not enough souls; level-up lines 312.. (+5 at the top level)
put(311, '战魂不足')
put(312, '升级成功！', '武器等级提升', '攻击力上升', '符咒槽增加一格', '可以镶嵌更多符咒',
    '继续注入战魂可再升级', '此武器可再升级')
put(322, '武器已达最高等级', '此武器已达最高等级')

# altTexts: dialogue lines (two digits, then the text; 5 or 0 pages on), 54 = ending scroll
ALT = {i: '00对话%d：剧情对白，按5键继续' % i for i in range(54)}
ALT[0] = '00店主：少侠，要买些道具吗？'        # the shopkeeper's talk in level 1 (0..1), then the shop
ALT[1] = '00店主：用战魂换，童叟无欺。'
ALT[2] = '00长老：少侠，你终于来了。'          # the closing talk in level 8 (2..4), then the scroll
ALT[3] = '00长老：魔殿之主已被封印。'
ALT[4] = '00长老：天下太平，多谢少侠！'
ALT[54] = '结局|魔殿崩塌|天下太平||感谢游玩'


def block(table):
    data = b''
    for i in range(max(table) + 1):
        s = table.get(i, '未用').encode('utf-8')
        data += struct.pack('>H', len(s)) + s
    return struct.pack('>hi', max(table) + 1, len(data)) + data


if __name__ == '__main__':
    with open('s', 'wb') as out:
        out.write(block(T) + block(ALT))
    with open('pv', 'wb') as out:
        for i in range(99):
            out.write(struct.pack('>6i', i + 1, 100 + 40 * i, 300 + 30 * i, 100 + 5 * i, 5 + 2 * i, 3 + i))
